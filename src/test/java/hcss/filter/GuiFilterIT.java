/*
 * Opens the GuiFilter table for the seven install items of module hcss.core. It checks what the
 * table shows while filter blocks on its own thread, and that the thread ends once OK is clicked.
 */
package hcss.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hcss.Sample;
import hcss.common.InstallItem;
import hcss.common.Installation;
import hcss.installer.RepositoryImpl;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GuiFilterIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void showsTheFilteredItemsUntilOk() throws Exception {
        RepositoryImpl repository = new RepositoryImpl(Sample.cache(temp.getRoot()).getPath());
        List<InstallItem> items = new ArrayList<>(repository.getModule("hcss.core", "hcss", "10.0.100").getInstallItems());
        GuiFilter filter = new GuiFilter();
        // Row 1 is the main sources jar, turned off here. Row 6 is the unpacked test sources,
        // which is off by default but turned on by InstallTestItem(true).
        filter.setInstallItemFilters(new InstallSourceItem(false, Installation.Dist.MAIN), new InstallTestItem(true));
        Thread shown = new Thread(() -> filter.filter(items));
        shown.start();

        JDialog dialog = Sample.dialog(JTable.class);
        JTable table = (JTable) Sample.components(dialog, JTable.class).get(0);
        assertEquals(items.size(), table.getRowCount());
        assertEquals("hcss.core-src.jar", table.getValueAt(1, 3));
        assertEquals("src", table.getValueAt(1, 2));
        assertFalse(items.get(1).getEnabled());
        assertTrue(items.get(6).getEnabled());
        // Column 0 holds the enabled flag, column 2 the type and column 3 the id.
        assertEquals(false, table.getValueAt(1, 0));
        assertEquals(true, table.getValueAt(6, 0));
        // MB, as the header says: the sample jars are over a KB and under a MB
        assertEquals(0L, table.getValueAt(0, 5));
        assertTrue(shown.isAlive());

        JButton ok = null;
        // Keeps the last button whose text is OK.
        for (Component button : Sample.components(dialog, JButton.class)) {
            ok = ((JButton) button).getText().equals("OK") ? (JButton) button : ok;
        }
        // The click runs on the event thread; the filtering thread then has five seconds to end.
        SwingUtilities.invokeAndWait(ok::doClick);
        shown.join(5000);
        assertFalse(shown.isAlive());
    }
}
