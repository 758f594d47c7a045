/*
 * Enters a proxy in ProxySettingsPanel and checks when Next is enabled. It also checks that
 * unticking clears the fields and variables, and that going back keeps the entries. Then it runs
 * the install through that proxy and looks for host, port and user in the installed.properties it
 * writes.
 */
package alvolio.ia.installer.customcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import alvolio.ia.installer.customcode.panels.VersantSettingsPanel;
import hcss.Sample;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxySettingsPanelIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theInstallGoesThroughTheProxyEntered() throws Exception {
        // no proxy is set for this JVM: only the panel's proxy reaches the server stand-in
        String port = String.valueOf(Sample.serve(Sample.REPOSITORY));
        File dir = temp.getRoot();
        Wizard wizard = new Wizard(Wizard.installing(dir)).start(ProxySettingsPanel.class, VersantSettingsPanel.class,
                DisableCancelButton.class, CIInstallerWrapper.class);
        JCheckBox required = wizard.find(JCheckBox.class, 0);
        JTextField host = wizard.find(JTextField.class, 0);
        JTextField[] others = {wizard.find(JTextField.class, 1), wizard.find(JTextField.class, 2), wizard.find(JTextField.class, 3)};
        assertTrue(wizard.nextEnabled());
        // The host field stays disabled until the proxy box is ticked, and Next is allowed with no
        // proxy.
        assertFalse(host.isEnabled());

        wizard.click(required);
        assertFalse(wizard.nextEnabled());
        wizard.type(host, "127.0.0.1");
        wizard.type(others[0], port);
        wizard.type(others[1], "user");
        // A user without a password keeps Next off; the password completes the entry.
        assertFalse(wizard.nextEnabled());
        wizard.type(others[2], "secret");
        assertTrue(wizard.nextEnabled());
        assertEquals("127.0.0.1", wizard.variable("proxyHost"));
        assertEquals("secret", wizard.variable("proxyPassword"));

        // Unticking empties the host field and sets the proxy variables to the literal NULL.
        wizard.click(required);
        assertTrue(wizard.nextEnabled());
        assertEquals("", host.getText());
        assertEquals("NULL", wizard.variable("proxyHost"));
        assertEquals("NULL", wizard.variable("proxyPort"));

        wizard.click(required);
        wizard.type(host, "127.0.0.1");
        wizard.type(others[0], port);
        wizard.type(others[1], "user");
        wizard.type(others[2], "secret");
        wizard.next();
        // back and forth keeps what was entered
        Wizard.edt(wizard.runner.previous::doClick);
        assertEquals("127.0.0.1", host.getText());
        assertTrue(wizard.nextEnabled());
        wizard.next().next();

        assertEquals("0", wizard.variable("CI_INSTALLER_WRAPPER_ERROR"));
        // The three keys must appear on consecutive lines in this order, with the port the
        // repository server was started on.
        assertTrue(Sample.read(new File(dir, "hipe/installed.properties")).contains("\nproxyHost=127.0.0.1\nproxyPort=" + port + "\nproxyUser=user\n"));
    }
}
