/*
 * Checks that the exit button is disabled while the CIInstallerWrapper action installs from the
 * repository served by Sample.serve, and enabled again once the action ends.
 */
package alvolio.ia.installer.customcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.api.pub.CustomCodeAction;

import hcss.Sample;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DisableCancelButtonIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void exitIsDisabledWhileTheInstallRuns() throws Exception {
        // The JVM proxy properties send the install's downloads to the local repository server.
        System.setProperty("proxyHost", "127.0.0.1");
        System.setProperty("proxyPort", String.valueOf(Sample.serve(Sample.REPOSITORY)));
        Wizard wizard = new Wizard(Wizard.installing(temp.getRoot()));
        List<String> exit = new ArrayList<>();
        // Each change of the exit button's enabled property is recorded together with whether a
        // custom code action was the current step. This lets one list assert both the order and
        // the timing of the two changes.
        wizard.runner.exit.addPropertyChangeListener("enabled", event ->
                exit.add(event.getNewValue() + (wizard.runner.getStep() instanceof CustomCodeAction ? " installing" : " after")));
        wizard.start(DisableCancelButton.class, CIInstallerWrapper.class);

        assertEquals("0", wizard.variable("CI_INSTALLER_WRAPPER_ERROR"));
        assertEquals(List.of("false installing", "true after"), exit);
        assertTrue(wizard.runner.exit.isEnabled());
    }
}
