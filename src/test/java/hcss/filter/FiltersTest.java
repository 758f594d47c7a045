/*
 * Checks that CmdLineReportFilter applies its item filters in order to the install items of the
 * sample project hcss 10.0 100. The @Before method gathers the items from each included project's
 * modules first, then from hcss's own modules. enabled() lists the items that are still on as "id
 * type dist", so one assertEquals checks both which items are on and their order.
 */
package hcss.filter;

import static org.junit.Assert.assertEquals;

import hcss.Sample;
import hcss.common.InstallItem;
import hcss.common.Installation.Dist;
import hcss.common.Module;
import hcss.common.Project;
import hcss.installer.RepositoryImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FiltersTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Items of the projects hcss includes, then its own, as an install collects them */
    private final List<InstallItem> items = new ArrayList<>();

    @Before
    public void items() throws Exception {
        // Sample.cache writes a repository.xml that points at the sample repository folder, so the
        // project loads without a server.
        Project project = new RepositoryImpl(Sample.cache(temp.getRoot()).getPath()).getProject("hcss", "10.0", "100");
        for (Project included : project.getProjects()) {
            for (Module module : included.getModules()) {
                items.addAll(module.getInstallItems());
            }
        }
        for (Module module : project.getModules()) {
            items.addAll(module.getInstallItems());
        }
    }

    /** "id type dist" of each enabled item */
    private List<String> enabled() {
        List<String> enabled = new ArrayList<>();
        for (InstallItem item : items) {
            if (item.getEnabled()) {
                enabled.add(item.getId() + " " + item.getType() + " " + item.getDist());
            }
        }
        return enabled;
    }

    @Test
    public void eachFilterSetsOnlyItsItemsAndTheLastOneWins() throws Exception {
        CmdLineReportFilter filter = new CmdLineReportFilter();
        // The first InstallSourceItem(false, MAIN) is undone by the last InstallSourceItem(true,
        // MAIN), so main sources stay on. The other filters turn off docs, tests, the two named
        // modules and the hcss.icc.hifi project, and turn on the unpacking of main sources.
        filter.setInstallItemFilters(new InstallDocItem(false), new InstallTestItem(false), new InstallSourceItem(false, Dist.MAIN),
                new UnpackSourceItem(true, Dist.MAIN), new InstallModules(List.of("hcss.spire", "hcss.pacs"), false),
                new InstallProjects(List.of("hcss.icc.hifi"), false), new InstallSourceItem(true, Dist.MAIN));
        filter.filter(items);
        assertEquals(List.of("hcss.core.jar bin main", "hcss.core-src.jar src main", "hcss.core-src.jar src.unpack main",
                "hcss.core-resources.jar resources main", "sample.lib.jar bin main", "archive entry bin lib",
                "environment entry bin lib", "hcss.hifi-resources.jar resources main", "hcss.spire.icc-resources.jar resources main"), enabled());

        // reset returns each item to its starting state, so the second set of filters does not
        // build on the first.
        for (InstallItem item : items) {
            item.reset();
        }
        filter.setInstallItemFilters(new InstallTestItem(true), new InstallSourceItem(false, Dist.TEST), new UnpackSourceItem(false, Dist.TEST),
                new InstallModules(List.of("sample.lib"), false), new InstallProjects(List.of("hcss.dp.core", "hcss"), false));
        // A disabled filter leaves the items as reset, which here is 14 enabled.
        filter.setEnabled(false);
        filter.filter(items);
        assertEquals(14, enabled().size());
        filter.setEnabled(true);
        // Turning off the projects hcss.dp.core and hcss and the module sample.lib leaves the
        // resources jars and the lib entries listed below.
        filter.filter(items);
        // the ext module's archive and environment entries stay enabled
        assertEquals(List.of("archive entry bin lib", "environment entry bin lib", "hcss.hifi-resources.jar resources main",
                "hcss.spire-resources.jar resources main", "hcss.pacs-resources.jar resources main",
                "hcss.hifi.icc-resources.jar resources main", "hcss.spire.icc-resources.jar resources main"), enabled());
    }
}
