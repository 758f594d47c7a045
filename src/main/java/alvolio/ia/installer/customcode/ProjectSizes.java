/*
 * Runs as an installer custom code action that estimates how much each selectable project would
 * still have to download, and publishes the results as text in public static fields. install reads
 * the track, build and cache-directory variables and probes the repository server with one
 * connect. Only if that connect succeeds does it build a repository and sum item sizes per
 * project. Each project's items go through a fixed set of filters, only enabled items not yet
 * downloaded are counted, and each total is reduced by the size of a base project so shared
 * content is not counted twice. Byte totals become two-decimal megabyte strings.
 */
package alvolio.ia.installer.customcode;

import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;
import hcss.common.Installation;
import hcss.common.Module;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.filter.InstallDocItem;
import hcss.filter.InstallSourceItem;
import hcss.filter.InstallTestItem;
import hcss.filter.UnpackSourceItem;
import hcss.installer.RepositoryImpl;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;

public class ProjectSizes extends CustomCodeAction {
    /**
     * Byte totals from the last calculation. The ICC totals are computed by subtracting the DP
     * values stored here, so their assignment order in calculateDownloadSizes matters.
     */
    private static long DOWNLOAD_SIZE_COMMON = 0;
    private static long DOWNLOAD_SIZE_HIFI_DP = 0;
    private static long DOWNLOAD_SIZE_HIFI_ICC = 0;
    private static long DOWNLOAD_SIZE_PACS_DP = 0;
    private static long DOWNLOAD_SIZE_SPIRE_DP = 0;
    private static long DOWNLOAD_SIZE_SPIRE_ICC = 0;

    /**
     * Display strings derived from the byte totals; they read 0.00 MBs until a calculation
     * succeeds and otherwise keep their last value.
     */
    public static String DOWNLOAD_SIZE_COMMON_MBs = "0.00 MBs";
    public static String DOWNLOAD_SIZE_HIFI_DP_MBs = "0.00 MBs";
    public static String DOWNLOAD_SIZE_HIFI_ICC_MBs = "0.00 MBs";
    public static String DOWNLOAD_SIZE_PACS_DP_MBs = "0.00 MBs";
    public static String DOWNLOAD_SIZE_PACS_ICC_MBs = "0.00 MBs";
    public static String DOWNLOAD_SIZE_SPIRE_DP_MBs = "0.00 MBs";
    public static String DOWNLOAD_SIZE_SPIRE_ICC_MBs = "0.00 MBs";

    private InstallerVariables installerVariables;

    public void install(InstallerProxy proxy) throws InstallException {
        try {
            //variables
            installerVariables = new InstallerVariables(proxy);
            // The proxy serves as the VariableAccess, so these values come from the running
            // installer.
            String trackNr = installerVariables.getTrackNr();
            String buildNr = installerVariables.getBuildNr();
            // Surrounding double quotes are removed before calculateDownloadSizes tests the value
            // as a directory path.
            String repositoryCacheDir = stripQuotes(installerVariables
                    .getRepositoryCacheDir());
            // check server connection
            if (checkServer(trackNr, buildNr)) {
                // Sizes are calculated only after a successful connect; on failure the size
                // strings stay as they were.
                calculateDownloadSizes(repositoryCacheDir, trackNr, buildNr);
            }
        } catch (IOException e) {
            // Collection failures are only printed to standard output; install then returns
            // normally and the installer continues with the current size strings.
            e.printStackTrace(System.out);
        }
    }

    /**
     * Returns true only if a connection to the core project's project.xml for this track and build
     * opens; any IOException instead shows an error dialog, logs to standard error and returns
     * false.
     */
    private boolean checkServer(String trackNr, String buildNr) {
        // Try to connect to the repository server for the core project of this track/build
        String urlHttp =
                "http://alvolio.esac.esa.int/hcss/repository.php?item=projects/hcss.dp.core/"
                        + trackNr + "/" + buildNr + "/project.xml";
        try {
            URL url = new URL(urlHttp);
            URLConnection connection = url.openConnection();
            // Only opening the connection is tested; the response content is never read, and the
            // connection is closed again.
            connection.connect(); //just connect and throw exceptions if cannot connect
            ((HttpURLConnection) connection).disconnect();

            return true;
        } catch (IOException e) {
            ZGStandardDialog dialog =
                    new ZGStandardDialog(
                            "Error while connecting to the server",
                            "This installer requires an active connection to a server. There was an error while trying to connect to that server. You might not have an internet connection or the server may be experiencing problems. Please check you internet connection first. You may also be behind a proxy server. In this case in a later step you could set the proxy configuration. If a connection is not possible at the present time, please try again later");
            dialog.setVisible(true);
            System.err.println("Error trying to connect to the CIB server: "+e.getMessage());
            return false;
        }
    }

    @Override
    public void uninstall(UninstallerProxy proxy) throws InstallException {
    }

    @Override
    public String getInstallStatusMessage() {
        return "ProjectSizes";
    }

    @Override
    public String getUninstallStatusMessage() {
        return "ProjectSizes";
    }

    private void calculateDownloadSizes(String repositoryCacheDir,
            String trackNr, String buildNr) throws IOException {
        // work out how big the download will be for each project we may download.
        // The cache is only used if it is configured and writable.
        if (repositoryCacheDir == null || repositoryCacheDir.equals("")
                || repositoryCacheDir.equalsIgnoreCase("NULL")
                || !new File(repositoryCacheDir).canWrite()) {
            // Null, empty, the text NULL in any case, or a path that cannot be written all turn
            // the cache off by passing null to RepositoryImpl. A path that does not exist also
            // counts, since canWrite then returns false.
            repositoryCacheDir = null;
        }
        Repository repository;
        try {
            repository = new RepositoryImpl(repositoryCacheDir);
        } catch (Exception e) {
            // If the repository cannot be created, the method returns before any size field is
            // touched.
            e.printStackTrace(System.out);
            return;
        }

        // calculateDownloadSize runs all six filters in this array order on an item before it
        // reads that item's enabled state.
        InstallItemFilter[] installItemFilter =
            { new InstallDocItem(true), new InstallTestItem(false),
                new InstallSourceItem(true, Installation.Dist.MAIN),
                new InstallSourceItem(false, Installation.Dist.TEST),
                new UnpackSourceItem(true, Installation.Dist.MAIN),
                new UnpackSourceItem(false, Installation.Dist.TEST) };

        // do not count dependent projects which are already counted in another size
        DOWNLOAD_SIZE_COMMON = calculateDownloadSize(
                collectProjectItems("hcss.dp.core", trackNr, buildNr, repository), installItemFilter);
        // Each extension subtracts the base it includes: the HIFI, SPIRE and PACS DP totals
        // subtract the core, and the ICC totals subtract the matching DP value, so the DP lines
        // must run first. With a 40 MB core and a 55 MB SPIRE DP total, SPIRE DP becomes 15 MB. A
        // result is negative when a project totals less than its base.
        DOWNLOAD_SIZE_HIFI_DP =
            (calculateDownloadSize(collectProjectItems("hcss.dp.hifi", trackNr, buildNr, repository),
                    installItemFilter)) - DOWNLOAD_SIZE_COMMON;
        DOWNLOAD_SIZE_SPIRE_DP =
            (calculateDownloadSize(collectProjectItems("hcss.dp.spire", trackNr, buildNr, repository),
                    installItemFilter)) - DOWNLOAD_SIZE_COMMON;
        // The subtracted value is the stored DP figure, already net of the core: continuing the
        // example, a SPIRE ICC total of 70 MB gives 70 - 15 = 55 MB.
        DOWNLOAD_SIZE_SPIRE_ICC =
            (calculateDownloadSize(collectProjectItems("hcss.icc.spire", trackNr, buildNr, repository),
                    installItemFilter)) - DOWNLOAD_SIZE_SPIRE_DP;
        DOWNLOAD_SIZE_HIFI_ICC =
            (calculateDownloadSize(collectProjectItems("hcss.icc.hifi", trackNr, buildNr, repository),
                    installItemFilter)) - DOWNLOAD_SIZE_HIFI_DP;
        DOWNLOAD_SIZE_PACS_DP =
            (calculateDownloadSize(collectProjectItems("hcss.dp.pacs", trackNr, buildNr, repository),
                    installItemFilter)) - DOWNLOAD_SIZE_COMMON;
        // Bytes are divided by 1024 * 1024 as a double and rounded to two places with HALF_EVEN,
        // and toPlainString avoids exponent notation; e.g. 1572864 bytes gives 1.50 MBs.
        DOWNLOAD_SIZE_COMMON_MBs =
            new BigDecimal(DOWNLOAD_SIZE_COMMON / (1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN)
                    .toPlainString() + " MBs";
        DOWNLOAD_SIZE_HIFI_DP_MBs =
            new BigDecimal(DOWNLOAD_SIZE_HIFI_DP / (1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN)
                    .toPlainString() + " MBs";
        DOWNLOAD_SIZE_HIFI_ICC_MBs =
            new BigDecimal(DOWNLOAD_SIZE_HIFI_ICC / (1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN)
                    .toPlainString() + " MBs";
        DOWNLOAD_SIZE_PACS_DP_MBs =
            new BigDecimal(DOWNLOAD_SIZE_PACS_DP / (1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN)
                    .toPlainString() + " MBs";
        DOWNLOAD_SIZE_SPIRE_DP_MBs =
            new BigDecimal(DOWNLOAD_SIZE_SPIRE_DP / (1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN)
                    .toPlainString() + " MBs";
        DOWNLOAD_SIZE_SPIRE_ICC_MBs =
            new BigDecimal(DOWNLOAD_SIZE_SPIRE_ICC / (1024.0 * 1024.0)).setScale(2, RoundingMode.HALF_EVEN)
                    .toPlainString() + " MBs";
    }

    /**
     * Filtering is a full pass before summing, so every item has been through all filters when its
     * enabled state is read; an empty list gives 0.
     */
    private long calculateDownloadSize(List<InstallItem> itemList, InstallItemFilter[] installItemFilter ) {

        for (InstallItem item : itemList) {
            for (InstallItemFilter filter : installItemFilter) {
                filter.filter(item);
            }
        }

        long itemSize = 0;
        for (InstallItem item : itemList) {
            if (!item.isDownloaded() && item.getEnabled()) {
                itemSize += item.getSize();
            }
        }

        return itemSize;

    }

    private List<InstallItem> collectProjectItems(String projectName,
            String trackNr, String buildNr, Repository repository)
                    throws IOException {
        // Sub-project items are added before the project's own, and nothing removes repeats, so an
        // item appearing in several modules is counted each time.
        Project project = repository.getProject(projectName, trackNr, buildNr);
        List<InstallItem> itemList = new LinkedList<InstallItem>();
        for (Project subproject : project.getProjects()) {
            addLocalItems(itemList, subproject);
        }
        addLocalItems(itemList, project);

        return itemList;
    }

    private void addLocalItems(List<InstallItem> itemList, Project project)
            throws IOException {
        // Does not descend into the given project's own sub-projects; only the levels chosen by
        // collectProjectItems are included.
        for (Module module : project.getModules()) {
            itemList.addAll(module.getInstallItems());
        }
    }

    private String stripQuotes(String dirName){
        // Values of two characters or fewer come back unchanged. Longer values lose one leading
        // and one trailing double quote independently, e.g. "/opt/cache" becomes /opt/cache, and a
        // value with only a leading quote loses just that one. A null argument throws
        // NullPointerException here.
        if(dirName.length() <= 2)
            return dirName;

        if (dirName.charAt(0) == '"')
            dirName = dirName.substring(1);
        if (dirName.charAt(dirName.length() -1) == '"')
            dirName = dirName.substring(0, dirName.length() - 1);

        return dirName;
    }

}
