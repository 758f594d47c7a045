/*
 * Runs ProjectSizes twice. The first run points the proxy at a port with no listener and expects a
 * dialog about needing a server connection, plus zero sizes. The second run uses the repository
 * server and expects each feature's download size, in MBs, in the class's static fields.
 */
package alvolio.ia.installer.customcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hcss.Sample;

import java.net.ServerSocket;

import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectSizesIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void sizesEachFeatureOrSaysTheServerIsUnreachable() throws Exception {
        String[] variables = {"TRACK_NR=10.0", "BUILD_NR=100", "ia_installer.cacheDir=" + temp.getRoot()};
        // The socket only reserves a free port and is closed at once, so connections to that port
        // are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("proxyHost", "127.0.0.1");
            System.setProperty("proxyPort", String.valueOf(closed.getLocalPort()));
        }
        new Wizard(variables).start(ProjectSizes.class);
        JTextArea message = (JTextArea) Sample.components(Sample.dialog(JTextArea.class), JTextArea.class).get(0);
        assertTrue(message.getText().contains("requires an active connection to a server"));
        // When the server can't be reached, the sizes are formatted as 0.00 MBs.
        assertEquals("0.00 MBs", ProjectSizes.DOWNLOAD_SIZE_HIFI_DP_MBs);

        // The second run keeps the same variables and only points the proxy at the live server.
        System.setProperty("proxyPort", String.valueOf(Sample.serve(Sample.REPOSITORY)));
        new Wizard(variables).start(ProjectSizes.class);
        // each size counts the feature's own modules, less what the projects it includes count
        assertEquals("0.01 MBs", ProjectSizes.DOWNLOAD_SIZE_COMMON_MBs);
        assertEquals("0.06 MBs", ProjectSizes.DOWNLOAD_SIZE_HIFI_DP_MBs);
        assertEquals("0.04 MBs", ProjectSizes.DOWNLOAD_SIZE_SPIRE_DP_MBs);
        assertEquals("0.03 MBs", ProjectSizes.DOWNLOAD_SIZE_PACS_DP_MBs);
        assertEquals("0.02 MBs", ProjectSizes.DOWNLOAD_SIZE_HIFI_ICC_MBs);
        assertEquals("0.01 MBs", ProjectSizes.DOWNLOAD_SIZE_SPIRE_ICC_MBs);
    }
}
