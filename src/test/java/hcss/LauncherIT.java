/*
 * Installs hcss.dp.core, then runs its bin/hello wrapper, which starts the application in a child
 * JVM. It checks how arguments are split, the order of JVM options, that stdin is passed on, the
 * environment and native paths, and the exit code. It also checks the error when the library
 * configuration file is missing.
 */
package hcss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import hcss.Sample.Result;

/**
 * An installed application, started through its bin/ wrapper.
 */
public class LauncherIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The 60 second timeout ends the test if the launched process never returns.
     */
    @Test(timeout = 60000)
    public void runsTheApplicationInAChildJvm() throws Exception {
        File dir = temp.getRoot();
        assertEquals(0, Sample.install(dir, Sample.serve(Sample.REPOSITORY), "hcss.dp.core", "10.0", "100").code());
        File home = new File(dir, "hcss.dp.core-10.0.100");
        File properties = new File(home, "installed.properties");
        Files.writeString(properties.toPath(), "java.vm.options=-XX:+IgnoreUnrecognizedVMOptions -Xmx300m -Xss2m\n", StandardOpenOption.APPEND);

        // Arguments starting with -D or -X go to the JVM, so the program sees only read and there.
        // -Xmx400m takes the place of the -Xmx300m from the properties, which had taken the place
        // of the default, and both -Dx values are kept in order.
        Result result = Sample.run(dir, "a caf\u00e9 line\n", new File(home, "bin/hello").getPath(), "read", "-Dexit=3", "there", "-Xmx400m",
                "-Dx=first", "-Dx=second");
        // The child's exit code, 3 as set through -Dexit, is returned by the wrapper.
        assertEquals(result.out(), 3, result.code());
        assertTrue(result.out().contains("Hello read there\n"));
        // the input is passed on as it is, up to its end
        assertTrue(result.out().contains("read=a caf\u00e9 line\n"));
        assertTrue(result.out().contains("done\n"));
        // defaults first, java.vm.options replace them in place, then the moved command-line options
        assertTrue(result.out(), result.out().contains("jvm=[-Xms64m, -Xmx400m, -XX:PermSize=32m, -XX:MaxPermSize=128m, -Duser.dir="));
        assertTrue(result.out().contains(", -XX:+IgnoreUnrecognizedVMOptions, -Xss2m, -Dvar.hcss.dir=" + home.getCanonicalPath()
                + ", -Dproperty.path=" + properties.getCanonicalPath() + ", -Dexit=3, -Dx=first, -Dx=second]"));
        assertTrue(result.out().contains("var.hcss.dir=" + home.getCanonicalPath() + "\n"));
        // The unpacked sample.lib provides both SAMPLE_LIB_HOME and a native library folder below
        // it.
        File lib = new File(dir, "cache/modules/ext/sample.lib/1.0/unpacked").getCanonicalFile();
        assertTrue(result.out().contains("SAMPLE_LIB_HOME=" + lib + "\n"));
        assertTrue(result.out().contains(lib + "/native/"));

        // Without installed.userlibraries, the launcher stops with exit code 1, an error and its
        // usage text.
        Files.delete(new File(home, "installed.userlibraries").toPath());
        result = Sample.run(dir, "", new File(home, "bin/hello").getPath());
        assertEquals(1, result.code());
        assertTrue(result.out().contains("ERROR: Cannot find library configuration"));
        assertTrue(result.out().contains("Usage: java -cp <install>/bin/launcher.jar hcss.Launcher"));
    }
}
