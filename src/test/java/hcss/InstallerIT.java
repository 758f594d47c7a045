/*
 * Runs the installer jar as a separate process through Sample.install, against one repository
 * server started for the whole class. It checks the files an install writes: library and
 * environment settings, shell sources, properties, documentation, data and launch scripts. Other
 * tests cover the profile options, asking the server for the latest build, the installer updating
 * or relaunching itself, line-based progress with --child, and usage, warnings and errors.
 */
package hcss;

import static hcss.Sample.install;
import static hcss.Sample.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hcss.common.Spec;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import hcss.Sample.Result;

/**
 * The command-line installer, run from its jar against the repository server stand-in.
 */
public class InstallerIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Port shared by every test. A test that changes repository content copies the repository and
     * serves the copy on a port of its own.
     */
    private static int port;

    @BeforeClass
    public static void serve() throws Exception {
        port = Sample.serve(Sample.REPOSITORY);
    }

    @Test
    public void installsTheUserProfileOnceWithEnvironmentAndExecutables() throws Exception {
        File dir = temp.getRoot();
        Result result = install(dir, port, "hcss", "10.0", "100");
        // The process output is the assertion message, so a failure shows what the installer
        // printed.
        assertEquals(result.out(), 0, result.code());
        assertTrue(result.out().contains("Volume:"));

        File home = new File(dir, "hcss-10.0.100");
        // Modules are cached under modules/group/name/version. The native path of sample.lib
        // depends on the os and arch that Spec reports for the running platform.
        File lib = new File(dir, "cache/modules/ext/sample.lib/1.0");
        Spec spec = Spec.getInstance();
        String libraries = read(new File(home, "installed.userlibraries"));
        assertTrue(libraries.contains("path=\"" + new File(dir, "cache/modules/hcss/hcss.core/10.0.100/hcss.core.jar").getCanonicalPath() + "\""));
        assertTrue(libraries.contains("nativelibpaths=\"" + lib.getCanonicalPath() + "/unpacked/native/" + spec.getOs() + "/" + spec.getArch() + "\""));
        assertTrue(libraries.contains("key=\"SAMPLE_LIB_HOME\" value=\"" + lib.getCanonicalPath() + "/unpacked\""));
        assertTrue(new File(lib, "unpacked/alvolio/lib/Greeting.class").exists());
        assertTrue(read(new File(lib, "sample.lib.jar.unpacked")).contains("archive=sample.lib.jar"));
        // The win32 variant of the library must be absent.
        assertFalse(new File(lib, "sample.lib-win32.jar").exists());
        assertTrue(read(new File(home, "source.sh")).contains("SAMPLE_LIB_HOME="));
        assertTrue(read(new File(home, "source.csh")).contains("setenv SAMPLE_LIB_HOME"));
        assertTrue(read(new File(home, "source.csh")).contains("\nif (! $?CLASSPATH) setenv CLASSPATH \"\"\n"));
        // With no options, the default heap of 512m is written.
        assertTrue(read(new File(home, "installed.properties")).contains("java.vm.memory.max=512m"));
        assertTrue(read(new File(home, "project.xml")).contains("installer-version=\"2.2.0\""));
        assertTrue(new File(home, "doc/index.html").exists());
        assertTrue(new File(home, "data/hifi.icc/table.txt").exists());
        // The default profile installs neither sources nor tests.
        assertFalse(new File(home, "src").exists());
        assertFalse(new File(home, "test").exists());
        assertTrue(new File(home, "bin/launcher.jar").exists());
        assertTrue(new File(home, "bin/_launch.sh").canExecute());
        // the script's main class starts a continuation line
        assertTrue(read(new File(home, "bin/hello")).contains("\"hello\" \"alvolio.core.Hello\""));
        assertFalse(new File(home, "bin/prepare").exists());

        // A second install of the same project into the same folder is reported as already
        // installed.
        result = install(dir, port, "hcss", "10.0", "100");
        assertTrue(result.out().contains("Already installed"));
    }

    @Test
    public void profileOptionsChooseTheItems() throws Exception {
        File dir = temp.getRoot();
        // --name picks the install folder, --developer adds sources and test jars, and --doc=no
        // drops the documentation. The two excludes drop a whole project and one module;
        // data/spire.icc stays, so only hcss.spire's own data goes.
        Result result = install(dir, port, "hcss", "10.0", "100", "--developer", "--unpack", "--doc=no", "--name=dev",
                "--exclude-project=hcss.dp.pacs", "--exclude-module=hcss.spire");
        assertEquals(result.out(), 0, result.code());
        File home = new File(dir, "dev");
        assertTrue(new File(home, "src/alvolio/core/Hello.java").exists());
        assertTrue(new File(home, "test/src/alvolio/core/HelloCheck.java").exists());
        assertTrue(read(new File(home, "installed.userlibraries")).contains("hcss.core-test.jar"));
        assertTrue(read(new File(home, "installed.userlibraries")).contains("source=\""));
        assertFalse(new File(home, "doc").exists());
        assertFalse(new File(home, "data/pacs").exists());
        assertFalse(new File(home, "data/spire").exists());
        assertTrue(new File(home, "data/spire.icc").exists());
    }

    @Test
    public void withoutABuildTheServerNamesTheLatest() throws Exception {
        // With a track but no build, the installer asks latest.php for the build number, which is
        // 100 here.
        Result result = install(temp.getRoot(), port, "hcss.dp.core", "10.0", "--sync-installer=no");
        assertEquals(result.out(), 0, result.code());
        assertTrue(result.out().contains("latest.php?track=10.0"));
        assertTrue(new File(temp.getRoot(), "hcss.dp.core-10.0.100/project.xml").exists());
    }

    @Test
    public void syncTellsTheServerThenUpdatesOrRelaunchesTheInstaller() throws Exception {
        // REQUESTS records the URLs the server received; clearing it limits the check to this
        // test's requests.
        Sample.REQUESTS.clear();
        install(temp.newFolder("plain"), port, "hcss.dp.spire", "10.0", "100");
        Spec spec = Spec.getInstance();
        // A plain install reports its project, platform and installer version to the update
        // service.
        assertTrue(Sample.REQUESTS.contains("http://updates.example/latest.php?project=hcss.dp.spire-10.0.100&os="
                + spec.getOs() + "&arch=" + spec.getArch() + "&installer=2.2.0"));

        File repository = Sample.copy(temp.newFolder("repository"));
        int changed = Sample.serve(repository);
        // The copy now announces installer 2.3.0, packed as a zip that holds the current jar under
        // the new name.
        Sample.write(new File(repository, ".index/latest"), "hcss.installer.version=2.3.0\n");
        new File(repository, ".index/installer").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(repository, ".index/installer/hcss.installer-2.3.0.zip").toPath()))) {
            zip.putNextEntry(new ZipEntry("hcss.installer-2.3.0.jar"));
            zip.write(Files.readAllBytes(Sample.JAR.toPath()));
        }
        File installer = temp.newFolder("installer");
        File jar = new File(installer, Sample.JAR.getName());
        Files.copy(Sample.JAR.toPath(), jar.toPath());
        File dir = temp.newFolder("update");
        Result result = Sample.run(dir, "", Sample.JAVA, "-jar", jar.getPath(), "hcss.dp.spire", "10.0", "100",
                "--proxyHost=127.0.0.1", "--proxyPort=" + changed, "--cache=" + new File(dir, "cache"), "--dir=" + dir);
        // Exit code 2 means the installer stopped after upgrading itself. It put the new jar
        // beside the running one and installed nothing.
        assertEquals(result.out(), 2, result.code());
        assertTrue(result.out().contains("STOPPED: Upgraded installer 2.2.0->2.3.0"));
        assertTrue(new File(installer, "hcss.installer-2.3.0.jar").exists());
        assertFalse(new File(dir, "hcss.dp.spire-10.0.100").exists());

        // With --sync-installer=no, the same repository installs normally.
        result = install(dir, changed, "hcss.dp.spire", "10.0", "100", "--sync-installer=no");
        assertEquals(result.out(), 0, result.code());

        File project = new File(repository, "projects/hcss.dp.spire/10.0/100/project.xml");
        // The project now asks for installer 2.1.0 while the index names 2.2.0, so the installer
        // downloads 2.1.0 into the cache and relaunches with it. That jar is the current one,
        // whose main rejects a file whose name doesn't carry its own version.
        Sample.write(project, read(project).replace("installer-version=\"2.2.0\"", "installer-version=\"2.1.0\""));
        Files.copy(Sample.JAR.toPath(), new File(repository, ".index/installer/hcss.installer-2.1.0.jar").toPath());
        Sample.write(new File(repository, ".index/latest"), "hcss.installer.version=2.2.0\n");
        dir = temp.newFolder("relaunch");
        result = install(dir, changed, "hcss.dp.spire", "10.0", "100");
        assertTrue(result.out().contains("Re-launching as hcss.installer-2.1.0"));
        // the downloaded jar's own main ran, and refused its name
        assertTrue(result.out().contains("ERROR: jar:" + new File(dir, "cache/.index/installer/hcss.installer-2.1.0.jar").getCanonicalPath() + " is not version 2.2.0"));
    }

    @Test
    public void childReportsProgressAsLines() throws Exception {
        // --child makes the installer print label=, totalWork= and worked= lines for a parent
        // process, with no backspaces.
        Result result = install(temp.getRoot(), port, "hcss.dp.hifi", "10.0", "100", "--child");
        assertEquals(result.out(), 0, result.code());
        assertTrue(result.out().contains("\nlabel=Installing: hcss.dp.hifi-10.0.100\n"));
        assertTrue(result.out().contains("\ntotalWork="));
        assertTrue(result.out().contains("\nworked="));
        assertFalse(result.out().contains("\b"));
        // a parent summing the work done reaches the total, not twice it
        long worked = result.out().lines().filter(line -> line.startsWith("worked=")).mapToLong(line -> Long.parseLong(line.substring(7))).sum();
        // The greedy regex takes the number from the last totalWork line. The sum of all worked
        // amounts must not exceed it: totalWork=1000 with worked=600 and worked=400 passes, while
        // a total of 1200 fails.
        assertTrue(result.out(), worked <= Long.parseLong(result.out().replaceAll("(?s).*\ntotalWork=(\\d+)\n.*", "$1")));
    }

    @Test
    public void helpWarningsAndErrors() throws Exception {
        File dir = temp.getRoot();
        // Only the project name is given, so the usage text and an argument-count error are
        // printed and the exit code is 1.
        Result result = install(dir, port, "hcss");
        assertEquals(1, result.code());
        assertTrue(result.out().contains("--exclude-project=NAME"));
        assertTrue(result.out().contains("ERROR: wrong number of arguments!"));

        // An unknown option is only a warning; --help prints usage and exits with 0.
        result = install(dir, port, "hcss", "10.0", "100", "--bogus", "--help");
        assertEquals(0, result.code());
        assertTrue(result.out().contains("WARNING: ignoring unknown option: bogus"));
        assertTrue(result.out().contains("Usage: java -jar hcss.installer"));

        // An unknown project fails with a message naming the repository path it looked for.
        result = install(dir, port, "missing", "10.0", "100");
        assertTrue(result.code() != 0);
        assertTrue(result.out().contains("Could not find 'projects/missing/10.0/100/project.xml' in any repository"));

        File repository = Sample.copy(temp.newFolder("repository"));
        File project = new File(repository, "projects/hcss.dp.core/10.0/100/project.xml");
        // Requiring jdk 99 makes the installer refuse to run with exit code 1, reporting the
        // version as 99.0.0.
        Sample.write(project, read(project).replace("<jdk version=\"1.6\"/>", "<jdk version=\"99\"/>"));
        result = install(dir, Sample.serve(repository), "hcss.dp.core", "10.0", "100");
        assertEquals(1, result.code());
        assertTrue(result.out().contains("ERROR: project requires java 99.0.0 but you are running java"));
    }
}
