/*
 * Steps through the database panel in the panels package, then the older one in this package, with
 * a default server and database name given as variables. The newer panel starts unticked and needs
 * both fields once ticked. The older one starts ticked with the defaults, keeps its state in
 * USE_VERSANT, and needs a server name while ticked.
 */
package alvolio.ia.installer.customcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.api.pub.CustomCodePanel;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Test;

public class VersantSettingsPanelIT {

    @Test
    public void bothPanelsSetTheDatabaseServerAndName() throws Exception {
        Wizard wizard = new Wizard("DEFAULT_DATABASE_SERVER=db.example", "DEFAULT_DATABASE=hsh")
                .start(alvolio.ia.installer.customcode.panels.VersantSettingsPanel.class, VersantSettingsPanel.class);
        CustomCodePanel panel = (CustomCodePanel) wizard.runner.getStep();
        JCheckBox use = wizard.find(JCheckBox.class, 0);
        JTextField server = wizard.find(JTextField.class, 0);
        JTextField name = wizard.find(JTextField.class, 1);
        assertFalse(use.isSelected());
        assertTrue(wizard.nextEnabled());

        wizard.click(use);
        assertFalse(wizard.nextEnabled());
        // okToContinue agrees with the state of the Next button.
        assertFalse(panel.okToContinue());
        wizard.type(server, "dbserver.example");
        assertFalse(wizard.nextEnabled());
        wizard.type(name, "hsh");
        assertTrue(wizard.nextEnabled());
        assertTrue(panel.okToContinue());
        assertEquals("dbserver.example", wizard.variable("var.database.server"));
        assertEquals("hsh", wizard.variable("var.database.name"));
        // Unticking empties the server variable and allows continuing again.
        wizard.click(use);
        assertEquals("", wizard.variable("var.database.server"));
        assertTrue(panel.okToContinue());
        wizard.click(use);
        wizard.type(server, "dbserver.example");
        wizard.type(name, "hsh");
        wizard.next();

        // the older panel starts from the defaults given
        use = wizard.find(JCheckBox.class, 0);
        server = wizard.find(JTextField.class, 0);
        assertTrue(use.isSelected());
        assertEquals("db.example", server.getText());
        assertEquals("db.example", wizard.variable("var.database.server"));
        assertEquals("hsh", wizard.variable("var.database.name"));
        assertEquals("TRUE", wizard.variable("USE_VERSANT"));
        // An empty server name turns Next off while the box is ticked; unticking turns it back on.
        wizard.type(server, "");
        assertFalse(wizard.nextEnabled());
        wizard.click(use);
        assertEquals("FALSE", wizard.variable("USE_VERSANT"));
        assertTrue(wizard.nextEnabled());
        wizard.next();
        // The two panels were the only steps, so none remains.
        assertNull(wizard.runner.getStep());
    }
}
