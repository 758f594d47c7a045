/*
 * Tests of InstallationImpl and of the install items built from the sample repository, read
 * through a cache whose repository.xml Sample.cache writes. One test installs whole projects into
 * one folder and checks what a repeated install keeps. The others check the items of a library
 * module and of hcss.core.
 */
package hcss.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hcss.Sample;
import hcss.common.ClassPathEntry;
import hcss.common.InstallItem;
import hcss.common.Module;
import hcss.common.Spec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallationImplTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aProjectWithoutExecutablesInstallsAndIsThenDetectedAsInstalled() throws Exception {
        RepositoryImpl repository = new RepositoryImpl(Sample.cache(temp.newFolder("cache")).getPath());
        File dir = temp.newFolder("install");
        // The launcher jar given here is copied into bin of the installed project, even though
        // this project has no executables.
        InstallationImpl installation = new InstallationImpl(temp.newFile("launcher.jar"));
        installation.install(repository.getProject("hcss.icc.spire", "10.0", "100"), dir, "same");
        File home = new File(dir, "same");
        assertTrue(Sample.read(new File(home, "project.xml")).contains("id=\"hcss.icc.spire\""));
        assertTrue(new File(home, "bin/launcher.jar").exists());
        assertFalse(new File(home, "old").exists());

        File mark = new File(home, "mark");
        mark.createNewFile();
        // Installing the same project again leaves files it did not write, such as mark, in place.
        installation.install(repository.getProject("hcss.icc.spire", "10.0", "100"), dir, "same");
        assertTrue(mark.exists());
        // another project in the same folder replaces what is there
        installation.install(repository.getProject("hcss.dp.spire", "10.0", "100"), dir, "same");
        assertFalse(mark.exists());
        assertTrue(Sample.read(new File(home, "project.xml")).contains("id=\"hcss.dp.spire\""));
    }

    @Test
    public void libraryItemsFollowThePlatformAndSubstitutePaths() throws Exception {
        RepositoryImpl repository = new RepositoryImpl(Sample.cache(temp.getRoot()).getPath());
        Module module = repository.getModule("sample.lib", "ext", "1.0");
        // Module files lie under modules/<group>/<id>/<version> of the cache, and the module
        // reports them as canonical paths.
        String plugindir = new File(temp.getRoot(), "modules/ext/sample.lib/1.0").getCanonicalPath();
        List<InstallItem> items = new ArrayList<>(module.getInstallItems());
        assertEquals(4, items.size());
        assertTrue(items.get(0).getEnabled());
        // The first item counts its size twice as work, so a 1000-byte item reports 2000.
        assertEquals(2 * items.get(0).getSize(), items.get(0).workInvolved());
        assertFalse("a jar for another platform", items.get(1).getEnabled());
        // The last two items are installed while disabled and with a null monitor; the class path
        // and environment checked below then hold paths inside the module's folder.
        for (InstallItem item : items.subList(2, 4)) {
            item.setEnabled(false);
            item.install(null);
        }
        ClassPathEntry entry = module.getClassPath().iterator().next();
        assertEquals(plugindir + "/sample.lib.jar", entry.getPath());
        Spec spec = Spec.getInstance();
        // Native libraries come from unpacked/native/<os>/<arch> for the running platform, so the
        // assertion holds on any OS.
        assertEquals(plugindir + "/unpacked/native/" + spec.getOs() + "/" + spec.getArch(), entry.getNative());
        assertEquals(Map.of("SAMPLE_LIB_HOME", plugindir + "/unpacked"), module.getEnvironment());
    }

    @Test
    public void buildItemsOfAModule() throws Exception {
        RepositoryImpl repository = new RepositoryImpl(Sample.cache(temp.getRoot()).getPath());
        List<String> items = new ArrayList<>();
        // Main items come before test items, and only the src.unpack items are off by default.
        for (InstallItem item : repository.getModule("hcss.core", "hcss", "10.0.100").getInstallItems()) {
            items.add(item.getType() + " " + item.getDist() + " " + item.getEnabled());
        }
        assertEquals(List.of("bin main true", "src main true", "src.unpack main false", "resources main true",
                "bin test true", "src test true", "src.unpack test false"), items);
    }
}
