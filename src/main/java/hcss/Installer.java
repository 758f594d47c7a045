package hcss;

import hcss.common.InstallFilter;
import hcss.common.Installation;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Spec;
import hcss.common.Util;
import hcss.common.Version;
import hcss.filter.CmdLineReportFilter;
import hcss.filter.InstallDocItem;
import hcss.filter.InstallModules;
import hcss.filter.InstallProjects;
import hcss.filter.InstallSourceItem;
import hcss.filter.InstallTestItem;
import hcss.filter.UnpackSourceItem;
import hcss.installer.ClientProgressMonitor;
import hcss.installer.CmdLineDownloadProgressMonitor;
import hcss.installer.CmdLinePercentProgressMonitor;
import hcss.installer.InstallationImpl;
import hcss.installer.NullProgressMonitor;
import hcss.installer.RepositoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The installer "main", converts command line arguments into a
 * well structured call to the installer itself, downloads and then
 * passes flow to <code>hcss.installer.InstallationImpl</code>
 * the installer. The purpose of this class is to
 * <ul>
 * <li> assess integrity of the installer jar file (is it the right jar?) </li>
 * <li> parse command line arguments</li>
 * <li> setup monitors for output</li>
 * <li> setup the repository (again some parsing of command line arguments)</li>
 * <li> assess version of, and self-update installer if necessary</li>
 * <li> setup the installer with filter and progress-/message reporting objects </li>
 * <li> download project XML files from the repository</li>
 * <li> re-launch self (!) as a different version (if the project requires it) </li>
 * <li> call the installer to carry out installation</li>
 * </ul>
 * The hcss Installer parses command line arguments with
 * very simple rules.
 *
 * <ul>
 *
 * <li> a <strong>token</strong> is an argument without any <code>--</code></li>
 *
 * <li> any other argument starts with 2 hyphens, <code>--</code>,
 * possibly followed by an assignment by means of an equal sign. Examples are:
 * <code>--src</code>,
 * <code>--src=yes</code></li>
 *
 * <li> certain options also accept short-hand aliases of the type
 *  <code>--key</code>, which is accepted as the
 *  equivalent of <code>--key=yes</code>.
 * </ul>
 *
 * The following roughly describe the copy & paste manual:
 * <code>
 * <pre>
 *   (1) java -jar installer.jar project track [build]  Initiate a profile download.
 *                                                       The build defaults to "latest".
 *                                                       For example:
 *                                                       java -jar installer.jar myproject mytrack
 *                                                       You can switch to a developer
 *                                                       download profile with
 *
 *                                                       java -jar installer.jar myproject mytrack --developer
 *
 *   (2) Download options.
 *       other option           Example                   Description
 *       ----------------       ----------------          -------------
 *       user                   --user                    Download class files, resources and javadocs,
 *                                                        no source code and no unit tests.
 *
 *       developer              --developer               Install all source code and unit tests,
 *                                                        no javadocs.
 *
 *       child                  --child                   This option enables batch processing.
 *                                                        The installer does not print progress itself, but
 *                                                        reports it through a client progress monitor.
 *
 *       dir=...               --dir=/opt/hcss/try          Install in this directory
 *
 *       (proxyHost, proxyPort, proxyUser, proxyPassword)  define system properties for defining proxy
 *
 *       name=...               --name=mytest               install in a subdirectory named after "mytest"
 *
 *       cache=...              --cache=/opt/hcss/cache/    define a cache directory for the repository
 *
 *       exclude-module=...     --exclude-module=...        modify the profile to EXCLUDE the contents of a module.
 *                                                        May be given several times.
 *
 *       exclude-project=...    --exclude-project=...       modify the profile to EXCLUDE the contents of a project.
 *                                                        May be given several times.
 *
 *       sync-installer=no      --sync-installer=no         dont sync installer (dangerous)
 *
 *       (   src=no                                          install no source code
 *       )            --src=yes                              install source code
 *                    --src
 *
 *       (   doc=no                                          install no javadocs
 *       )            --doc=yes                              install javadocs
 *                    --doc
 *
 *       (   test=no                                         install no unit tests
 *       )            --test                                 install test.
 *                    --test=yes
 *
 *       (   unpack=no                                       Install jars and resources
 *       )            --unpack                               unpack source code in an expanded folder
 *                    --unpack=yes                           rather than as source jar files. Will set
 *                                                           src=yes.
 *
 *       help                   --help                      print the help text and exit
 *
 * </pre>
 * </code>
 */

public class Installer
{
    //------------------------------------- Static data ---------------------------

    /** Directory containing the installer jar */
    private static File INSTALLER_PATH = null;

    /**
     * This one address serves both the latest build lookup (?track=) and the download report in
     * exchange() (?project=).
     */
    private static String LATEST = "http://updates.example/latest.php";

    /** Terminate the program with the given exit code */
    private static void exit(int code)
    {
        System.exit(code);
    }

    /** Report error and exit */
    private static void error(String message)
        throws IOException
    {
        error(message,null);
    }

    /** Report error and exit */
    private static void error(String message,Exception exception)
        throws IOException
    {
        // The help text is printed before every error, so the message ends up last, just above the
        // exit.
        help();
        System.err.println();
        System.err.println("ERROR: " + message);
        if(exception!=null)
        {
            System.err.println();
            exception.printStackTrace(System.err);
        }
        System.err.println();
        exit(1);
    }

    /** Print help message */
    private static void help()
        throws IOException
    {
        String name = hcss.Installer.class.getSimpleName() + ".help";
        // The help text is the resource "Installer.help" loaded from the same package as this
        // class.
        Util.copy(hcss.Installer.class.getResourceAsStream(name),System.err,NullProgressMonitor.getInstance());
        System.err.println();
    }

    /** Report warning */
    private static void warning(String message)
        throws IOException
    {
        System.err.println();
        System.err.println("WARNING: " + message);
        System.err.println();
    }

    /** Issue a message and stop execution */
    private static void bailOut(String message)
        throws IOException
    {
        System.err.println();
        System.err.println("STOPPED: " + message);
        System.err.println();
        exit(2);
    }

    /**
     * Parses the command line arguments and then invokes
     * hcss.installer.InstallationImpl
     */
    public static void main(String[] arguments)
        throws Exception
    {
        // The code source location is the jar this class was loaded from; after a re-launch it is
        // the downloaded installer jar, so the checks below then apply to that jar.
        URL url = hcss.Installer.class.getProtectionDomain().getCodeSource().getLocation();

        File jar = null;
        try
        {
            // Converting through a URI decodes escaped characters such as spaces in the path,
            // which the raw URL text would keep as %20.
            jar = new File(url.toURI());
        }
        catch(URISyntaxException ex)
        {
            error("malformed URI? " + url,ex);
        }

        // Running from a class directory instead of a jar is rejected here, before any arguments
        // are looked at.
        if(!jar.exists() || jar.isDirectory())
            error("installer is not a JAR file? " + url);

        // This must run before update() can be reached, because it sets INSTALLER_PATH, the
        // directory a newer installer is unpacked into.
        checkIntegrity(jar);

        //------------------------------ parse args --------------

        List<String> options = new LinkedList<String>();
        List<String> tokens  = new LinkedList<String>();

        // Options lose their leading "--" here, so the checks below compare against "src",
        // "dir=..." and so on.
        for(String argument : arguments)
            if(argument.startsWith("--"))
                options.add(argument.substring(2));
            else
                tokens.add(argument);

        // Only two or three tokens are allowed: project, track and an optional build.
        if(tokens.size()<2 || tokens.size()>3)
            error("wrong number of arguments!");

        String prj = tokens.get(0);
        String typ = tokens.get(1);
        // "latest" is resolved to a concrete build by fetchLatest() once all options are parsed.
        String bld = (tokens.size()==3) ? tokens.get(2) : "latest";

        /* -------- initialize download profile defaults ------------------- */

        InstallFilter filter = new CmdLineReportFilter();

        boolean downloadSrc = false;
        boolean downloadTest = false;
        boolean unpack = false;
        boolean downloadDoc = true;
        boolean sync = true;
        boolean childProcess = false;

        List<String> excluded_modules = new LinkedList<String>();
        List<String> excluded_projects = new LinkedList<String>();
        String uniqueTargetDir = null;
        String cacheDir = null;
        File targetDir = new File(".");

        /* -------- now parse the individual args ---------------------------- */

        for(String arg : options)
        {
            // Options are applied in the order given and later ones win, so "--developer --doc"
            // installs javadocs too, while "--doc --developer" does not.
            if(arg.equals("user"))
            {
                downloadTest = false;
                downloadSrc = false;
                unpack = false;
                downloadDoc = true;
            }

            else if(arg.equals("developer"))
            {
                downloadTest = true;
                downloadSrc = true;
                unpack = false;
                downloadDoc = false;
            }

            else if(arg.equals("child"))
            {
                childProcess = true;
            }

            else if(arg.startsWith("dir="))
                targetDir = new File(arg.substring(4));

            else if(arg.indexOf("proxyPort=")>-1)
            {
                // The system property name is everything before the first '=', so "--proxyHost=h"
                // sets proxyHost=h and "--http.proxyHost=h" sets http.proxyHost=h, because the
                // match may be anywhere in the option.
                int pos = arg.indexOf('=');
                System.getProperties().put(arg.substring(0,pos),arg.substring(pos+1));
            }

            else if(arg.indexOf("proxyHost=")>-1)
            {
                int pos = arg.indexOf('=');
                System.getProperties().put(arg.substring(0,pos),arg.substring(pos+1));
            }

            else if(arg.indexOf("proxyPassword=")>-1)
            {
                int pos = arg.indexOf('=');
                System.getProperties().put(arg.substring(0,pos),arg.substring(pos+1));
            }

            else if(arg.indexOf("proxyUser=")>-1)
            {
                int pos = arg.indexOf('=');
                System.getProperties().put(arg.substring(0,pos),arg.substring(pos+1));
            }

            else if(arg.indexOf("name=")==0)
                uniqueTargetDir = arg.substring(arg.indexOf('=')+1);

            else if(arg.indexOf("cache=")==0)
                cacheDir = arg.substring(arg.indexOf('=')+1);

            else if(arg.indexOf("exclude-project=")==0)
                excluded_projects.add(arg.substring(arg.indexOf('=')+1));

            else if(arg.indexOf("exclude-module=")==0)
                excluded_modules.add(arg.substring(arg.indexOf('=')+1));

            else if(arg.equals("sync-installer=yes") || arg.equals("sync-installer"))
                sync = true;

            else if(arg.equals("sync-installer=no") )
                sync = false;

            else if(arg.equals("src=yes") || arg.equals("src"))
                downloadSrc = true;

            else if(arg.equals("src=no"))
                downloadSrc = false;

            else if(arg.equals("doc=yes") || arg.equals("doc"))
                downloadDoc = true;

            else if(arg.equals("doc=no"))
                downloadDoc = false;

            else if(arg.equals("test=yes") || arg.equals("test"))
                downloadTest = true;

            else if(arg.equals("test=no"))
                downloadTest = false;

            else if(arg.equals("unpack=yes") || arg.equals("unpack"))
            {  unpack = true;
               // Unpacking needs the source jars, so this option turns source download on as well.
               downloadSrc = true;
            }

            else if(arg.equals("unpack=no"))
                unpack = false;

            else if(arg.equals("help"))
            {
                // Help exits with code 0 right away; options after it are never applied.
                help();
                exit(0);
            }

            else
            {
                // Unknown options only warn, so a mistyped option still lets the installation go
                // ahead without it.
                warning("ignoring unknown option: " + arg);
            }

        }

        /* ------------ now do some coherence checking for arguments ------------ */

        if(unpack)
            downloadSrc = true;

        /* -------------- by now, proceed with actual installation ---------------*/

        if(bld.equals("latest"))
            bld = fetchLatest(typ);

        ProgressMonitor monitor = null;

        Repository repository = new RepositoryImpl(cacheDir);

        // updateInstaller() may unpack a newer installer and exit with code 2, in which case
        // nothing below runs.
        if(sync)
        {
           repository.syncInstaller();
           updateInstaller(repository,prj,typ,bld);
        }

        // Check if we need to re-run the installer
        if(sync)
        {
            // The project index names the installer version the project needs; a missing attribute
            // reads as an empty string in DOM and falls back to the minimum below.
            Document indexDoc = Util.loadXml(repository.getItem(repository.project2item(prj, typ, bld)));
            Element rootNode = indexDoc.getDocumentElement();
            String installerVersionNum = rootNode.getAttribute("installer-version");
            if (installerVersionNum.length() == 0)
            {
              installerVersionNum = "2.0.3"; // Just set to a minimum if not found
            }
            Version requiredVersion = Version.parse(installerVersionNum);
            // Any difference counts, older as well as newer, so a project can pin the installer to
            // an exact version.
            if (requiredVersion.compareTo(Version.CURRENT) == 0)
            {
              // We already have it so just go ahead
            }
            else
            {
              System.out.println("This project requires hcss.installer-" + requiredVersion + " to be used.");
              // Download it to the local area
              String item = ".index/installer/hcss.installer-" + requiredVersion + ".jar";
              URL installerUrl = repository.getItem(item).toURI().toURL();
              // A null parent leaves only the bootstrap loader above it, so the Installer class
              // and its helpers come from the downloaded jar and not from the running one.
              URLClassLoader urlClassLoader = new URLClassLoader( new URL [] { installerUrl } , null);
              Class newInstallerClazz = urlClassLoader.loadClass(hcss.Installer.class.getName());
              // Now invoke the main
              System.out.println("Re-launching as hcss.installer-" + requiredVersion);
              // The array is wrapped in Object[] so reflection passes it as the single String[]
              // argument instead of spreading it into separate arguments.
              newInstallerClazz.getMethod("main", String[].class).invoke(null,  new Object[] {toReloadedArgs(arguments)});
              // Done
              return;
            }
        }

        // Continue with the install

        //-------------------------- download project info ------------------------

        if(childProcess)
            monitor = new ClientProgressMonitor(System.out);
        else
            monitor = new CmdLineDownloadProgressMonitor("Connect repositories",CmdLineDownloadProgressMonitor.Unit.KB);

        // The repository reports progress on the project downloads in getProject() through this
        // monitor; it is detached again before installing.
        repository.setProgressMonitor(monitor);
        monitor.setLabel("Downloading project information");

        Project project = repository.getProject(prj,typ,bld);

        // An exit for too old a JVM happens only after the project information has been
        // downloaded, since the required version comes from the project.
        checkVersion(project);

        monitor.setLabel("Downloaded all project information");

        // In child mode the same client monitor is kept for the install phase and is finished only
        // once at the end.
        if(!childProcess)
            monitor.done();

        // -------------------------- actually install the damn thing --------------

        repository.setProgressMonitor(null);

        if(!childProcess)
            monitor = new CmdLinePercentProgressMonitor("Download and install modules");

        // Test sources need both src and test, and unpacking needs src, so tests are unpacked only
        // when src, test and unpack are all set.
        InstallDocItem         idoc = new InstallDocItem(downloadDoc);
        InstallSourceItem      isrc = new InstallSourceItem(downloadSrc,Installation.Dist.MAIN);
        InstallSourceItem      itst = new InstallSourceItem(downloadSrc && downloadTest,Installation.Dist.TEST);
        InstallTestItem        jtst = new InstallTestItem(downloadTest);
        UnpackSourceItem       unpk = new UnpackSourceItem(downloadSrc && unpack, Installation.Dist.MAIN);
        UnpackSourceItem       tunp = new UnpackSourceItem(downloadSrc && downloadTest && unpack, Installation.Dist.TEST);
        InstallModules         mods = new InstallModules(excluded_modules,false);
        InstallProjects        prjs = new InstallProjects(excluded_projects,false);

        filter.setInstallItemFilters(idoc,jtst,isrc,itst,unpk,tunp,mods,prjs);

        Installation install = new InstallationImpl(jar);
        install.setProgressMonitor(monitor);
        install.setInstallFilter(filter);

        // Install the project, subject to the filters above
        install.install(project,targetDir,uniqueTargetDir);

        monitor.setLabel("Installation complete");

        monitor.done();
    }

    /** Copy the arguments and append an option that disables installer synchronisation */
    private static Object toReloadedArgs(String[] arguments)
    {
      // One slot larger, for the appended option.
      String [] newArguments = new String[arguments.length + 1];
      // Copy existing
      for(int i=0; i < arguments.length; ++i)
      {
         newArguments[i] = arguments[i];
      }
      // Appended last so it overrides any sync option the user gave, since later options win; the
      // re-launched installer then skips syncing and cannot re-launch itself again.
      newArguments[arguments.length] = "--sync-installer=no";
      return newArguments;
    }

    /** Determine latest build for project */
    private static String fetchLatest(String type)
        throws IOException
    {
        // This value is returned only if error() comes back, because error() exits with code 1.
        String build = "UNKNOWN";

        try
        {
          URL url = new URL(LATEST + "?track="+type);
          System.out.println(url.toString());

          LineNumberReader reader =
              new LineNumberReader(new InputStreamReader(url.openStream()));

          // Only the first line of the response is taken as the build name.
          build = reader.readLine();

          reader.close();

          // An empty response gives null here and ends in the same error exit as a failed
          // download.
          if(build==null)
              throw new IOException("the server named no build");
        }
        catch(IOException ex)
        {
          error("Could not download latest build information for track=" + type + ". Reason: " + ex.getMessage(),ex);
        }

        return build;
    }

    /**
     * Validate that the running JVM satisfies the
     * Java version required by the project
     */
    private static void checkVersion(Project project)
        throws IOException
    {
        Version javaRequired = project.getJavaVersion();
        Version javaRunning  = Spec.getInstance().getSpecVersion();

        // Only a required version above the running one fails; equal versions pass.
        if(javaRequired.compareTo(javaRunning)>0)
        {
            error("project requires java " + javaRequired + " but you are running java " + javaRunning);
        }


    }

    /**
     * Validate that the jar file is as expected
     */
    private static void checkIntegrity(File jar)
        throws IOException
    {
        // For example "hcss.installer-2.0.3.jar" becomes "hcss.installer-2.0.3", and the text
        // after the last '-' gives version 2.0.3, which must equal the running version.
        String  name   = jar.getName().replace(".jar","");
        Version file  = Version.parse(name.substring(name.lastIndexOf('-')+1));

        if(!Version.CURRENT.equals(file))
            error("jar:" + jar + " is not version " + Version.CURRENT);

        INSTALLER_PATH = jar.getParentFile();

        System.out.println("Running installer version [" + Version.CURRENT + "]");
        System.out.println("Install specification " + Spec.getInstance());
        System.out.println();
    }

    /**
     * Tell server which project we download.
     * This is a courtesy: If this fails, we carry on quietly.
     */
    private static void exchange(String project, String track, String build)
    {
        // For example project "myproject", track "mytrack" and build "42" give
        // "?project=myproject-mytrack.42" followed by the os, arch and installer parameters.
        StringBuilder query = new StringBuilder(LATEST);

        Spec spec = Spec.getInstance();

        query.append("?project=").append(project).append('-').append(track).append('.').append(build);

        query.append("&os=").append(spec.getOs());
        query.append("&arch=").append(spec.getArch());
        query.append("&installer=").append(Version.CURRENT);

        InputStream pipe = null;

        try
        {
            URL         url = new URL(query.toString());

            pipe = url.openStream();

            if(pipe!=null)
            {
                // The reply is read to the end and thrown away; only the request itself matters.
                byte[] discard = new byte[1024];

                while(pipe!=null && pipe.read(discard)>=0)
                    ;
            }

        }
        catch(IOException x)
        {
            // ignore

        }
        finally
        {
            try
            {   if(pipe!=null)
                    pipe.close();
            }
            catch(IOException x)
            {
                // ignore again
            }
        }
    }

    /**
     * Load Properties from ".index/latest" and if it contains a property named
     * hcss.installer.version, check whether it is newer than the running installer.
     * In that case, start the autoupdate.
     */
    private static Properties updateInstaller(Repository repository, String project, String track, String build)
        throws IOException
    {
        // Any failure in exchange() is swallowed, so the report never stops the sync.
        exchange(project,track,build);

        File latestFile = repository.getItem(".index/latest");

        Properties latest = new Properties();

        // The ".index/latest" item is read in Java properties format.
        FileInputStream stream = new FileInputStream(latestFile);

        try
        {
            latest.load(stream);
        }
        finally
        {
            stream.close();
        }

        String expected = latest.getProperty("hcss.installer.version");

        if(expected!=null)
        {
            Version upgradedVersion = Version.parse(expected);

            // Only a strictly newer version triggers the self-update; an older listed version is
            // ignored here.
            if(upgradedVersion.compareTo(Version.CURRENT)>0)
                update(repository,upgradedVersion);
        }

        return latest;
    }

    /**
     * Unpack a newer installer next to the current one and stop
     */
    private static void update(Repository repository, Version version)
        throws IOException
    {
        // Extract the new installer
        Util.unpack(repository.getItem(".index/installer/hcss.installer-" + version + ".zip"), INSTALLER_PATH, NullProgressMonitor.getInstance());

        // Exit code 2 tells the caller the installer replaced itself and has to be started again;
        // error() uses 1 and help uses 0.
        bailOut("Upgraded installer " + Version.CURRENT + "->" + version + ": Please start again!");
    }
}
