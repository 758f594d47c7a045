/*
 * Drives AdvancedConfigurationPanel through Wizard. It checks that the cache directory field, its
 * choose and reset buttons, the install-source box and the heap size combo each write their
 * installer variable, and that Next is enabled only for an acceptable heap size. A second test
 * shows that a panel class listed twice in a row builds new fields for each showing.
 */
package alvolio.ia.installer.customcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alvolio.ia.installer.customcode.panels.AdvancedConfigurationPanel;

import hcss.Sample;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdvancedConfigurationPanelIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void setsRepositoryHeapSizeAndSourceVariables() throws Exception {
        File home = temp.getRoot();
        // Only USER_HOME is given, so the cache directory falls back to .hcss.d/repository under
        // that home.
        Wizard wizard = new Wizard("USER_HOME=" + home).start(AdvancedConfigurationPanel.class);
        JTextField repository = wizard.find(JTextField.class, 0);
        String fallback = home + "/.hcss.d/repository";
        assertEquals(fallback, repository.getText());
        assertEquals(fallback, wizard.variable("ia_installer.cacheDir"));
        // The raw variable holds $/$ in place of each separator, while substitution through
        // Wizard.variable yields the plain path compared above.
        assertTrue(wizard.runner.getVariable("ia_installer.cacheDir").toString().contains("$/$.hcss.d$/$repository"));

        File chosen = temp.newFolder("chosen");
        JButton choose = wizard.find(JButton.class, 1);
        // invokeLater rather than invokeAndWait, because the click opens a modal file chooser that
        // holds the event thread until it closes. The test thread must stay free to find that
        // dialog and approve a folder.
        SwingUtilities.invokeLater(choose::doClick);
        JFileChooser chooser = (JFileChooser) Sample.components(Sample.dialog(JFileChooser.class), JFileChooser.class).get(0);
        Wizard.edt(() -> {
            chooser.setSelectedFile(chosen);
            chooser.approveSelection();
        });
        Wizard.flush();
        assertEquals(chosen.getPath(), wizard.variable("ia_installer.cacheDir"));
        // Button 0 puts the cache directory back to the fallback under USER_HOME.
        wizard.click(wizard.find(JButton.class, 0));
        assertEquals(fallback, wizard.variable("ia_installer.cacheDir"));

        JCheckBox source = wizard.find(JCheckBox.class, 0);
        assertEquals("true", wizard.variable("installSource"));
        wizard.click(source);
        assertEquals("false", wizard.variable("installSource"));

        @SuppressWarnings("unchecked")
        JComboBox<Object> heap = wizard.find(JComboBox.class, 0);
        assertEquals(heap.getSelectedItem().toString(), wizard.variable("java.vm.memory.max") + " MBs");
        // Index 3 is the 1024 MBs entry. Index 0, used below, is the custom size entry that makes
        // the combo editable.
        Wizard.edt(() -> heap.setSelectedIndex(3));
        assertEquals("1024", wizard.variable("java.vm.memory.max"));
        assertTrue(wizard.nextEnabled());

        // Custom Size: only digits, at least 512, at most the last size listed
        Wizard.edt(() -> heap.setSelectedIndex(0));
        assertTrue(heap.isEditable());
        assertFalse(wizard.nextEnabled());
        JTextComponent editor = (JTextComponent) heap.getEditor().getEditorComponent();
        // 300 is below the 512 floor, so the variable takes it but Next stays off. 1500 lies
        // between the floor and the largest listed size, so Next turns on.
        wizard.type(editor, "300");
        assertEquals("300", wizard.variable("java.vm.memory.max"));
        assertFalse(wizard.nextEnabled());
        wizard.type(editor, "1500");
        assertEquals("1500", wizard.variable("java.vm.memory.max"));
        assertTrue(wizard.nextEnabled());
        wizard.type(editor, "");
        assertFalse(wizard.nextEnabled());

        // The last entry, with " MBs" removed, is the upper bound. If it were 2048, the typed text
        // would be 20481 and exceed it.
        String max = heap.getItemAt(heap.getItemCount() - 1).toString().replace(" MBs", "");
        // Typing past the bound opens a modal message, so the typing runs on its own thread. The
        // test finds the dialog by its JTextArea and presses Accept, after which the variable
        // holds the maximum.
        new Thread(() -> {
            try {
                wizard.type(editor, max + "1");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        JButton accept = (JButton) Sample.components(Sample.dialog(JTextArea.class), JButton.class).get(0);
        assertEquals("Accept", accept.getText());
        wizard.click(accept);
        Wizard.flush();
        assertEquals(max, wizard.variable("java.vm.memory.max"));
        assertTrue(wizard.nextEnabled());
    }

    @Test
    public void aPanelUsedTwiceBuildsItsOwnFieldsEachTime() throws Exception {
        // Each panel class appears twice in a row. Each loop pass compares the first text field of
        // one showing with that of the repeat, then moves on to the next pair.
        Wizard wizard = new Wizard(Wizard.installing(temp.getRoot())).start(AdvancedConfigurationPanel.class,
                AdvancedConfigurationPanel.class, ProxySettingsPanel.class, ProxySettingsPanel.class,
                VersantSettingsPanel.class, VersantSettingsPanel.class,
                alvolio.ia.installer.customcode.panels.VersantSettingsPanel.class,
                alvolio.ia.installer.customcode.panels.VersantSettingsPanel.class);
        for (int pair = 0; pair < 4; pair++) {
            JTextField first = wizard.find(JTextField.class, 0);
            wizard.next();
            assertNotSame(first, wizard.find(JTextField.class, 0));
            wizard.next();
        }
        // After the eighth Next no step remains.
        assertNull(wizard.runner.getStep());
    }
}
