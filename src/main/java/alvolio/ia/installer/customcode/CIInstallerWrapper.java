package alvolio.ia.installer.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import hcss.Installer;
import hcss.common.InstallFilter;
import hcss.common.Installation;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.filter.CmdLineReportFilter;
import hcss.filter.InstallDocItem;
import hcss.filter.InstallProjects;
import hcss.filter.InstallSourceItem;
import hcss.filter.InstallTestItem;
import hcss.filter.UnpackSourceItem;
import hcss.installer.CmdLineDownloadProgressMonitor;
import hcss.installer.InstallationImpl;
import hcss.installer.RepositoryImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * This class wraps the Continuous Integration/Build (CIB) installer, and 
 * inserts additional necessary patches after the relevant installation 
 * files are created.  
 */
public class CIInstallerWrapper extends CustomCodeAction implements ProgressMonitor {
	// Estimated time (ms) that the total install process takes
	private final long TOTAL_TIME_NEEDED = 6000;

	// The required Java permanent generation size (MB)
	private final String permSize = "256m";

	// The user release build number, without spaces
	private String userReleaseBuildNr;

	// The Full Path to the installation directory (with no trailing /)
	private String installDirFullPath;
	// The Parent directory of the installation directory (with no trailing /)
	private String installParentDir;
	// The directory in which to install HIPE into
	private String installDir;

	// Optional Track Nr.
	private String trackNr;

	// Optional Build Nr.
	private String buildNr;

	// The release version written as 'hcss.release.user'
	private String hipeVersion;

	// Name of the project to install
	private String projectName;

	// The JVM max memory string, eg 512m
	private String javaHeapSize;

	private String dbServer;
	private String dbName;

	private String proxyHost;
	private String proxyPort;
	private String proxyUser;
	private String proxyPassword;

	// If the source folder should be installed
	private boolean installSrc;

	// If a Versant server and database are configured
	private boolean useVersant;

	private boolean setProxy = false;

	private String cacheDir = null;

	// Projects to exclude from the installation
	Set<String> excludedProjectsSet = new HashSet<String>();

	// Various variables set by the caller
	private InstallerProxy ip;
	/**
	 * Set only by uninstall, and never read during install.
	 */
	private UninstallerProxy up;
	private InstallerVariables installerVariables;

	/**
	 * Used when setLabel receives null.
	 */
	private static final String LABEL = "Progress";

	@Override
	public void install(InstallerProxy ip) throws InstallException {
		this.ip = ip;
		installerVariables = new InstallerVariables(ip);

		readPropsFromInstallerProxy();

		// First, perform the install portion.
		try {
			// Any failure records an error report and returns without throwing, so later steps are
			// skipped. The caller reads CI_INSTALLER_WRAPPER_ERROR instead.
			install();
		} catch (Exception e) {
			createErrorReport(ip, "ERROR installing HIPE - CIB installer threw an exception", e);
			return;
		}

		// Then patch the property files, in this order:
		// 1. installed.properties 2. $HOME/.hcss/hipe.props
		// 3. Then move 'bin' directory to 'apps' directory
		//
		// Create the patch for the 'installed.properties' file
		ArrayList<String> patch = createInstalledPropsPatchStr();

		// Then patch the file
		File installedPropsFile = new File(installDirFullPath, "installed.properties");
		try {
			// installed.properties only exists once install() has run, so patching must come after
			// it.
			patchPropFile(installedPropsFile, patch);
		} catch (Throwable e) {
			createErrorReport(ip, "ERROR installing HIPE - Error patching '" + installedPropsFile + "'", e);
			return;
		}

		// And patch '$HOME/.hcss/hipe.props' if necessary
		File hipePropsFile = new File(ip.substitute("$USER_HOME$$/$.hcss") + File.separatorChar + "hipe.props");

		try {
			// Does it contain the JVM max memory property with a different value?
			if (isPatchingOfHipePropsNeeded(hipePropsFile)) {
				// Create the patch string array
				patch = createHipePropsPatchStr();

				// Then patch the file
				patchPropFile(hipePropsFile, patch);
			}
		} catch (Throwable e) {
			createErrorReport(ip, "ERROR installing HIPE - Error patching '" + hipePropsFile + "'", e);
			return;
		}

		// Lastly, move /<TOP>/<installDir>/bin to /<TOP>/<installDir>/apps
		try {
			// Runs last, so a failed patch leaves the bin directory untouched.
			moveBinDirectory(new File(installDirFullPath, "bin"), new File(installDirFullPath, "apps"));
		} catch (Exception e) {
			createErrorReport(ip, "ERROR installing HIPE - Error moving bin directory", e);
			return;
		}

		// "0" is set only when every step has succeeded; createErrorReport sets "1".
		ip.setVariable("CI_INSTALLER_WRAPPER_ERROR", "0");
		return;
	}


	private void createErrorReport(InstallerProxy ip, String preambleMsg, Throwable e) {

		// Print in STDERR
		System.err.println("\n" + preambleMsg);
		e.printStackTrace(System.err);

		// Build the error report
		String errTxt = preambleMsg + "\n\n";

		// First do error 'e'
		errTxt += e.getMessage() + "\n";
		StackTraceElement[] stackElems = e.getStackTrace();
		for (StackTraceElement stackElem : stackElems) {
			errTxt += "\t" + stackElem.toString() + "\n";
		}

		// Then, walk the entire stack trace
		while (e.getCause() != null) {
			errTxt += "Caused by: " + e.getCause().getMessage() + "\n";
			stackElems = e.getCause().getStackTrace();
			for (StackTraceElement stackElem : stackElems) {
				errTxt += "\t" + stackElem.toString() + "\n";
			}
			e = e.getCause();
		}

		// Lookup the error service
		CustomError error = (CustomError) ip.getService(CustomError.class);

		// Set the error message
		error.appendError("ERROR installing HIPE", 97 /*'a'*/);
		error.setLogDescription(errTxt);
		error.log();

		// Set the error check flag
		ip.setVariable("CI_INSTALLER_WRAPPER_ERROR", "1");
	}


	private void install() throws IOException, URISyntaxException {

		// Set the JAVA_HOME
		System.setProperty("java.home", ip.substitute("$JAVA_HOME$"));

		// Find the install jar
		CodeSource codeSource = Installer.class.getProtectionDomain().getCodeSource();
		// This is the location of the jar holding Installer. toURI is needed because new File
		// requires a file: URI and decodes escaped characters such as spaces.
		URL installJarUrl = codeSource.getLocation();
		File installJar = new File(installJarUrl.toURI());

		// Create the install filter and set many of the common inputs
		InstallFilter installFilter = new CmdLineReportFilter();

		// Install the installation documentation?
		InstallDocItem installDoc = new InstallDocItem(true);

		// Install main and test source code?
		InstallSourceItem installMainSource = new InstallSourceItem(installSrc, Installation.Dist.MAIN);
		InstallSourceItem installTestSource = new InstallSourceItem(false, Installation.Dist.TEST);

		// Install the tests?
		InstallTestItem installTestItem = new InstallTestItem(false);

		// Unpack source and test *.tar.gz files main and test source code?
		// Just hard code this
		UnpackSourceItem unpackMainSource = new UnpackSourceItem(installSrc, Installation.Dist.MAIN);
		UnpackSourceItem unpackTestSource = new UnpackSourceItem(false, Installation.Dist.TEST);

		// Install or exclude the project?
		InstallProjects installProjects = new InstallProjects(new ArrayList<String>(excludedProjectsSet), false);

		// And add everything to the filter
		installFilter.setInstallItemFilters(installDoc, installTestItem, installMainSource, installTestSource, unpackMainSource, unpackTestSource, installProjects);

		// Set up the repository using the cache directory
		Repository repository = new RepositoryImpl(cacheDir);

		// Setup the ProgressMonitor
		ProgressMonitor pm = new CmdLineDownloadProgressMonitor("Connect repositories", CmdLineDownloadProgressMonitor.Unit.KB);
		repository.setProgressMonitor(pm);

		// Download the project information
		pm.setLabel("Downloading project information");
		Project project = repository.getProject(projectName, trackNr, buildNr);
		pm.setLabel("Downloaded all project information");
		pm.done();

		// Set up a new progress monitor and configure the Hipe Installer
		repository.setProgressMonitor(null);
		InstallationImpl installationImpl = new InstallationImpl(installJar);
		// During the install phase this object is the monitor, so its progress reaches the
		// installer UI through ip.
		installationImpl.setProgressMonitor(this);
		installationImpl.setInstallFilter(installFilter);

		// Install Hipe into a sub-directory of 'installParentDir' named
		// installDir
		installationImpl.install(project, new File(installParentDir), installDir);
		// Forces the final 100% after installation returns.
		setLabel("Installation complete");
		done();
	}


	private void readPropsFromInstallerProxy() {
		System.out.println("Configuring the installer wrapper");

		// The Hipe version to install
		userReleaseBuildNr = installerVariables.getUserReleaseBuildNrNoSpace();
		System.out.println("User Release: " + userReleaseBuildNr);

		// Set the installDir. Used after creating the final property files, to 
		// move the /<installDir>/bin to /<installDir>/apps.
		installDirFullPath = installerVariables.getUserInstallDir();
		System.out.println("Installation Directory: " + installDirFullPath);

		// Split into the parent directory and the directory name, which are
		// passed to the CIB to install in 'installParentDir/installDir'
		installParentDir = installDirFullPath.substring(0, installDirFullPath.lastIndexOf(File.separatorChar));
		installDir = installDirFullPath.substring(installDirFullPath.lastIndexOf(File.separatorChar) + 1);

		trackNr = installerVariables.getTrackNr();
		System.out.println("Track: " + trackNr);

		buildNr = installerVariables.getBuildNr();
		System.out.println("Build: " + buildNr);

		// The release version to write into the properties
		hipeVersion = installerVariables.getHipeVersion();
		System.out.println("Hipe Version: " + hipeVersion);

		// The repository cache directory
		cacheDir = stripQuotes(installerVariables.getRepositoryCacheDir());
		System.out.println("Repository directory: " + cacheDir);

		setProjectName(installerVariables.getChosenInstallFeatureList());

		// Install the source code?
		installSrc = Boolean.parseBoolean(installerVariables.getInstallSource());
		System.out.println("Install Source Code: " + installSrc);

		// Set the JVM size
		javaHeapSize = stripQuotes(installerVariables.getJavaVmMemoryMax()) + "m";
		System.out.println("Java Heap Size: " + javaHeapSize);

		// Look up the database server and database name
		dbServer = stripQuotes(installerVariables.getDatabaseServer());
		dbName = stripQuotes(installerVariables.getDatabaseName());

		// Should we use VOS?
		if (!dbServer.equals("") && !dbName.equals("")) {
			useVersant = true;
			System.out.println("Versant Server: " + dbServer);
			System.out.println("Versant DB: " + dbName);
		} else {
			useVersant = false;
		}

		// Do the Proxy dance, lookup variables
		proxyHost = installerVariables.getProxyHost();
		proxyPort = installerVariables.getProxyPort();
		proxyUser = installerVariables.getProxyUser();
		proxyPassword = installerVariables.getProxyPassword();

		System.out.println();

		// The literal "NULL" is treated the same as an unset host.
		if ((proxyHost != null) && !proxyHost.equals("") && !proxyHost.equals("NULL")) {
			//Set all of the properties needed by the Installer
			setProxy = true;
			setProxySettings();
		}
	}


	@SuppressWarnings("unchecked")
	private void setProxySettings() {

		System.getProperties().put(installerVariables.getProxyHostVariableName(), proxyHost);
		System.getProperties().put(installerVariables.getProxyPortVariableName(), proxyPort);
		System.getProperties().put(installerVariables.getProxyUserVariableName(), proxyUser);
		System.getProperties().put(installerVariables.getProxyPasswordVariableName(), proxyPassword);

		System.out.println("Setting the proxy server");
		System.out.println("proxyHost = " + proxyHost);
		System.out.println("proxyPort = " + proxyPort);
		System.out.println("proxyUser = " + proxyUser);
		System.out.println("proxyPassword = ********");

		System.out.println();
	}


	/**
	 * This method removes the leading and tailing quotes from a string. It is
	 * needed because we use -Dfl=<VALUE> and <VALUE> can have quotes in it.
	 */
	private String stripQuotes(String str) {
		// Strings of two characters or fewer come back unchanged, so a bare pair of quotes is not
		// emptied. Each end is stripped independently: "\"abc" becomes "abc".
		if (str.length() <= 2)
			return str;

		if (str.charAt(0) == '"')
			str = str.substring(1);

		if (str.charAt(str.length() - 1) == '"')
			str = str.substring(0, str.length() - 1);

		return str;
	}


	/**
	 * This method creates the installed.properties patch string array.
	 * @return
	 */
	private ArrayList<String> createInstalledPropsPatchStr() {
		ArrayList<String> patch = new ArrayList<String>();

		// Is this RC?
		if (userReleaseBuildNr.indexOf("RC") >= 0) {
			patch.add("hcss.hipe.release.check=false");
		} else {
			patch.add("hcss.hipe.release.check=true");
		}

		// Set python path
		patch.add("hcss.interpreter.python.path={${var.hcss.dir}/data/,${var.hcss.dir}/scripts/}");

		// Set var.pcss.dir, spire.build and var.hifi.dir
		patch.add("var.pcss.dir=${var.hcss.dir}");
		patch.add("spire.build=file:${var.hcss.dir}");
		patch.add("var.hifi.dir=${var.hcss.dir}");

		// Set the Windows Title
		patch.add("hcss.hipe.windowTitle=HIPE");

		// Set the Welcome message with the corrected release version.
		patch.add("hcss.hipe.welcomeSubtitle=<font color='#ff0000' size='+1'>HIPE Version: "
				+ userReleaseBuildNr + "</font>");

		// Set the user release version
		patch.add("hcss.release.user=" + this.hipeVersion);

		// Set the JVM size
		patch.add(installerVariables.getJavaVmMemoryMaxVariableName() + "=" + javaHeapSize);

		// Set the JVM PermSize
		patch.add("java.vm.options=-XX:PermSize=" + permSize);

		// Now set the repository cache dir
		if (cacheDir != null) {
			String stagingDir = cacheDir;
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				// Backslash is the escape character in properties files, so each one is doubled.
				// For example, C:\cache is written as C:\\cache and reads back as C:\cache.
				stagingDir = stagingDir.replace("\\", "\\\\");
			}
			patch.add(installerVariables.getRepositoryCacheDirVariableName() + "=" + stagingDir);
		}

		// And the optional Versant Server and Database
		if (useVersant) {
			patch.add(installerVariables.getDatabaseServerVariableName() + "=@" + dbServer);
			// The ${var.database.server} reference is written literally and expanded when the
			// properties are read.
			patch.add(installerVariables.getDatabaseDevelVariableName() + "=" + dbName + "${var.database.server}");
		}

		// The Proxy server settings
		if (setProxy) {
			patch.add(installerVariables.getProxyHostVariableName() + "=" + proxyHost);
			patch.add(installerVariables.getProxyPortVariableName() + "=" + proxyPort);
			patch.add(installerVariables.getProxyUserVariableName() + "=" + proxyUser);
			patch.add(installerVariables.getProxyPasswordVariableName() + "=" + proxyPassword);
		}

		// Update hipe?
		if (userReleaseBuildNr.indexOf("RC") < 0) {
			String ftpUrl = "ftp://ftp.installer-mirror.example/pub/hipe_installers/";

			// Data model (32 or 64 bit) of the running JVM
			String optionalVersion = System.getProperty("sun.arch.data.model");
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				// sun.arch.data.model is typically "32" or "64", giving for example "Windows64".
				// The Mac path carries no bitness.
				patch.add("hcss.release.installer=" + ftpUrl + "v%VER_D%/Windows" + optionalVersion + "/VM/HIPE_%VER_U%_INSTALLER.exe");
				// Four backslashes in source become two in the file, which reads back as one
				// separator.
				patch.add("hcss.release.install=%PATH%\\\\HIPE_%VER_U%_INSTALLER.exe");
			} else if (System.getProperty("os.name").toLowerCase().contains("linux")) {
				patch.add("hcss.release.installer=" + ftpUrl + "v%VER_D%/Linux" + optionalVersion + "/VM/HIPE_%VER_U%_INSTALLER.bin");
				patch.add("hcss.release.install=%PATH%/HIPE_%VER_U%_INSTALLER.bin");
			} else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
				patch.add("hcss.release.installer=" + ftpUrl + "v%VER_D%/MacOSX/HIPE_%VER_U%_INSTALLER.zip");
				patch.add("hcss.release.install=unzip -d %PATH% %PATH%/HIPE_%VER_U%_INSTALLER.zip ; chmod a+x "
						+ "%PATH%/HIPE_%VER_U%_INSTALLER.app/Contents/MacOS/HIPE_%VER_U%_INSTALLER ; "
						+ "%PATH%/HIPE_%VER_U%_INSTALLER.app/Contents/MacOS/HIPE_%VER_U%_INSTALLER");
			}
		}

		return patch;
	}

	/**
	 * Checks if the specified 'hipe.props' file has the JVM max memory 
	 * property defined with a value different from the user input.
	 * @param hipePropFile The $HOME/.hcss/hipe.props file to examine
	 * @return 'true' only if hipe.props exists and contains the JVM max 
	 * memory property with a value that doesn't match the user input JVM 
	 * max; 'false' otherwise.
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	private boolean isPatchingOfHipePropsNeeded(File hipePropsFile) throws FileNotFoundException, IOException {

		// A missing file or a missing key means no patch. Only an existing, differing value gets
		// overridden.
		if (hipePropsFile.exists()) {
			Properties props = new Properties();
			FileInputStream stream = new FileInputStream(hipePropsFile);
			try {
				props.load(stream);
			} finally {
				stream.close();
			}

			if (props.containsKey(installerVariables.getJavaVmMemoryMaxVariableName())) {
				String jvmMax = props.getProperty(installerVariables.getJavaVmMemoryMaxVariableName());
				// This is a plain text comparison with the "m"-suffixed user value, so "1g" and
				// "1024m" count as different.
				if (jvmMax.equals(javaHeapSize)) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		}

		return false;
	}


	/**
	 * This method creates the hipe.props patch string array.
	 * @return
	 */
	private ArrayList<String> createHipePropsPatchStr() {
		ArrayList<String> patch = new ArrayList<String>();

		// Set the JVM size
		patch.add(installerVariables.getJavaVmMemoryMaxVariableName() + "=" + javaHeapSize);

		return patch;
	}

	// Builds the set of excluded projects from the chosen install features
	// and sets the project name.
	private void setProjectName(String chosenInstallFeatureList) {
		// Features are matched by substring. A list containing "HIFI_ICC" also contains "HIFI", so
		// choosing it keeps both the hifi dp and icc projects.
		System.out.println("Chosen Install Feature is: " + chosenInstallFeatureList);

		// These are always excluded.
		excludedProjectsSet.add("hcss.apps");
		excludedProjectsSet.add("hcss.services");
		excludedProjectsSet.add("hcss.hscops");
		excludedProjectsSet.add("ext.hscops");

		// HIFI projects
		if (chosenInstallFeatureList.indexOf("HIFI") < 0) {
			excludedProjectsSet.add("hcss.dp.hifi");
			excludedProjectsSet.add("hcss.icc.hifi");
		} else {
			if (chosenInstallFeatureList.indexOf("HIFI_ICC") < 0) {
				excludedProjectsSet.add("hcss.icc.hifi");
			}
		}

		// PACS projects
		if (chosenInstallFeatureList.indexOf("PACS") < 0) {
			excludedProjectsSet.add("hcss.dp.pacs");
			excludedProjectsSet.add("hcss.icc.pacs");
		} else {
			if (chosenInstallFeatureList.indexOf("PACS_ICC") < 0) {
				excludedProjectsSet.add("hcss.icc.pacs");
			}
		}

		// SPIRE projects
		if (chosenInstallFeatureList.indexOf("SPIRE") < 0) {
			excludedProjectsSet.add("hcss.dp.spire");
			excludedProjectsSet.add("hcss.icc.spire");
		} else {
			if (chosenInstallFeatureList.indexOf("SPIRE_ICC") < 0) {
				excludedProjectsSet.add("hcss.icc.spire");
			}
		}

		System.out.print("Excluded projects set includes: {");
		for (String excludedProject : excludedProjectsSet) {
			System.out.print(" " + excludedProject);
		}
		System.out.println(" }");

		// Set the global scope project name
		projectName = "hcss";
	}


	/**
	 * This method writes the specified patch to the specified file.
	 * @param file
	 * @param patch
	 * @throws IOException 
	 */
	private void patchPropFile(File file, ArrayList<String> patch) throws IOException {
		// Write the patch
		BufferedWriter buffWriter = new BufferedWriter(new FileWriter(file, true));

		// FileWriter opens in append mode. When Properties loads the file, a later duplicate key
		// wins, so the appended values override earlier entries for the same key.
		buffWriter.write("#### Patched by the User Installer (CIInstallerWrapper) on " + (new Date()) + " ####");
		buffWriter.newLine();
		for (String line : patch) {
			buffWriter.write(line);
			buffWriter.newLine();
		}
		buffWriter.write("#### End of patch by User Installer (CIInstallerWrapper) ####");
		buffWriter.newLine();

		// Close the writer
		buffWriter.flush();
		buffWriter.close();
	}

	/**
	 * This method deletes all sub-directories (except 'jre') from the install
	 * directory used by CIInstallerWrapper. 
	 */
	@Override
	public void uninstall(UninstallerProxy up) throws InstallException {
		// Set the global scope up
		this.up = up;

		// Find the install directory
		installDirFullPath = this.up.substitute("$USER_INSTALL_DIR$");

		// And delete it all, except for 'jre'
		File installDir = new File(installDirFullPath);

		// Deletes every top-level entry except one named exactly "jre".
		for (String f : installDir.list()) {
			if (!f.equals("jre")) {
				deleteDir(new File(installDir, f));
			}
		}
	}


	/**
	 * This method is called to delete the entire sub-directory tree of the
	 * installDir specified.
	 * @param installDir
	 * @return A boolean value indicating if the deletion occurred successfully.
	 */
	private boolean deleteDir(File installDir) {
		if (installDir.isDirectory()) {
			for (String f : installDir.list()) {
				File child = new File(installDir, f);
				// Stops at the first child that cannot be deleted, leaving the remaining siblings
				// in place.
				if (!deleteDir(child)) {
					System.err.println("Failed deleting " + child.toString());
					return false;
				}
			}
		}

		// Reached for plain files directly, and for directories only after all their children are
		// gone.
		boolean success = installDir.delete();
		if (!success)
			System.err.println("Failed deleting " + installDir.toString());

		return success;
	}

	@Override public long getEstimatedTimeToInstall(InstallerProxy proxy) {
		return TOTAL_TIME_NEEDED;
	}

	@Override public String getUninstallStatusMessage() {
		return "CIInstallerWrapper";
	}

	@Override public String getInstallStatusMessage() {
		return "CIInstallerWrapper";
	}


	/**
	 * ProgressMonitor implementation that prints a text progress bar and
	 * updates the installer's progress.
	 */

	private static char DEL = 8;
	private String progressLabel = "Downloading and installing";
	private long workDone, workTotal;
	private int percentDone;

	private ArrayList<Long> timeStampsArray = new ArrayList<Long>();
	private ArrayList<Long> workDoneArray = new ArrayList<Long>();

	@Override public void done() {
		workDone = workTotal;
		percentDone = 100;
		backspace(4);
		printWork();
		System.out.println();
	}

	/**
	 * Children share this monitor's counters instead of keeping their own.
	 */
	@Override public ProgressMonitor newChild(String label, long work, long totalWork) {
		return this;
	}

	@Override public void setLabel(String label) {
		System.out.println();
		if (label == null) {
			label = LABEL;
		}

		if (label.length() > 74) {
			// Keeps the label within the 74-column field printLabel pads to: 20 chars, "..." and
			// the last 51 chars make exactly 74.
			label = label.substring(0, 20) + "..." + label.substring(label.length() - 51);
		}
		progressLabel = label;
		printLabel();
		printWork();
	}

	/**
	 * Starting a new total resets done work and percentage.
	 */
	@Override public void setTotalWork(long total) {
		workTotal = total;
		workDone = 0;
		percentDone = 0;
	}

	@Override public void worked(long work) {
		// Zero or negative increments are ignored.
		if (work <= 0) {
			return;
		}
		workDone += work;
		// Progress is redrawn only after it advances by at least one whole percent. For example,
		// workDone 250 of workTotal 1000 gives 25, and a further 5 units (25.5%) still gives 25,
		// so nothing is printed.
		int done = (int) (workDone * 100 / workTotal);
		if (done - percentDone < 1) {
			return;
		}
		percentDone = done;
		// Erases the four characters printPork's "%3d%%" wrote (for example " 25%") so the new
		// percentage overwrites them in place.
		backspace(4);
		printWork();
	}

	private void printLabel() {
		System.out.printf("%-74s ", progressLabel);
		showProgress();
	}

	private void printWork() {
		System.out.printf("%3d%%", percentDone);
		showProgress();
	}

	private void showProgress() {

		// Set the download progress
		long currentTime = System.currentTimeMillis();
		// These lists grow on every redraw and share indices: entry i of each belongs to the same
		// moment.
		timeStampsArray.add(currentTime);
		workDoneArray.add(workDone);
		ip.setProgressPercentage(percentDone);

		String statusLabel = progressLabel;
		// Drops everything up to the first ']'. For example, "[2/5] Fetching" becomes " Fetching".
		if (statusLabel.indexOf("]") >= 0) {
			statusLabel = statusLabel.substring(statusLabel.indexOf("]") + 1);
		}

		String timeRemaining = calculateRemainingTime((int) (workTotal - workDone),
				timeStampsArray, workDoneArray);

		ip.setProgressStatusText(timeRemaining + " " + statusLabel);
		// Relies on DisableCancelButton.setupUI having run first to set gui.
		DisableCancelButton.gui.setExitButtonEnabled(false);
	}


	/**
	 * This method given an interval of timestamps, and that amount of work remaining
	 * for some task, will return the remaining amount of time that that task is expected to take.
	 * @param workRemaining The amount of work that must be completed.
	 * @param timeStamps An array list of timestamps.
	 * @param workDoneAL An array list of the work done at each timestamp.
	 */
	private String calculateRemainingTime(int workRemaining,
			ArrayList<Long> timeStamps, ArrayList<Long> workDoneAL) {
		// At least three samples (two intervals) are needed before an estimate is attempted.
		if (timeStamps.size() <= 2) {
			return ("Waiting for remaining download time estimation.");
		}

		int coefExclusive = 500;
		int coefInclusive = coefExclusive;

		double totalTime = 0;
		double totalWork = 0;

		// We start at the most recent table entry and work backwards in time,
		// giving older intervals a linearly decreasing weight.
		for (int i = timeStamps.size() - 1, j = 0; (i > 0) && (j < coefInclusive); i--, j++) {
			double timeInterval = timeStamps.get(i) - timeStamps.get(i - 1);
			// Interval j back from the newest gets weight 1 - j/1000. j=0 weighs 1.0, and j=499
			// (the oldest of at most 500 intervals used) weighs 0.501.
			totalTime = totalTime + timeInterval * (1 - (j * (1.0 / (coefExclusive * 2))));
			double workInterval = workDoneAL.get(i) - workDoneAL.get(i - 1);
			totalWork = totalWork + (workInterval * (1 - (j * (1.0 / (coefExclusive * 2)))));
		}

		String str = "";
		// Ensure that we actually have some positive indications of work completion.
		if (totalTime > 0) {
			// The rate is work units per millisecond, so the result is in milliseconds. For
			// example, 2000 units over 1000 ms is 2 per ms, and 10000 units remaining gives 5000
			// ms, shown as "5 sec".
			long estimatedRemaining = (long) (workRemaining / (totalWork / totalTime));
			if (estimatedRemaining > 0) {
				str = formatTime((int) (estimatedRemaining / 1000)) + " remaining.";
			}
		}
		return str;
	}


	private String formatTime(int time) {
		int seconds = (time % 60);
		int minutes = ((time / 60) % 60);
		// Hours wrap at 24, so whole days are dropped. 3725 s gives "1 hrs, 2 min, 5 sec", and 0 s
		// gives an empty string.
		int hours = ((time / 3600) % 24);

		String str = "";
		if (hours > 0) {
			str = str + hours + " hrs";
		}
		if ((minutes > 0) && (hours > 0)) {
			str = str + ", " + minutes + " min";
		} else if ((minutes > 0) && (hours == 0)) {
			str = str + minutes + " min";
		}
		if ((seconds > 0) && ((hours > 0) || (minutes > 0))) {
			str = str + ", " + seconds + " sec";
		} else if ((seconds > 0) && (hours == 0) && (minutes == 0)) {
			str = str + seconds + " sec";
		}
		return str;
	}

	private void backspace(int times) {
		for (int i = 0; i < times; i++) {
			System.out.print(DEL);
		}
	}

	private void moveBinDirectory(File binDir, File appsDir) throws InstallationException {
		if (binDir.exists() && binDir.isDirectory()) {
			// Rename bin to apps
			boolean success = binDir.renameTo(appsDir);
			if (success) {
				System.out.println("Success renaming bin directory from: '" + binDir.toString() + "' to: '" + appsDir.toString() + "'");
			} else {
				System.err.println("ERROR renaming bin directory from '" + binDir.toString() + "' to '" + appsDir.toString() + "'");
				throw new InstallationException("ERROR renaming bin directory from '" + binDir.toString() + "' to '" + appsDir.toString() + "'");
			}

			// Finally, recreate an empty bin directory
			success = binDir.mkdir();
			if (success) {
				System.out.println("Directory '" + binDir + "' recreated empty");
			} else {
				System.err.println("ERROR recreating directory '" + binDir + "' empty");
				throw new InstallationException("ERROR recreating directory '" + binDir + "' empty");
			}
		} else {
			System.err.println("ERROR moving '" + binDir + "' to '" + appsDir + "'");
			System.err.println("Directory '" + binDir + "' does not exist");
			throw new InstallationException("Directory '" + binDir + "' does not exist");
		}
	}


	/**
	 * Thrown when the bin directory cannot be moved or recreated.
	 */
	private class InstallationException extends Exception {
		private static final long serialVersionUID = 1L;

		public InstallationException(String message) {
			super(message);
		}
	}
}
