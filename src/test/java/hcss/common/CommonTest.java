/*
 * Unit tests for Version parsing and ordering, the platform check of Spec, and Util.unpack of zip
 * archives. The unpack test builds archives with the zip helper in a JUnit temporary folder. It
 * unpacks them into temp/out with a monitor that sums the work it is told, then checks which files
 * exist and which entries are refused.
 */
package hcss.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void versionsParseAndOrder() {
        // An empty string parses to 0.0.0, and missing parts are filled with zeros, so "1.6" reads
        // as 1.6.0.
        assertEquals(new Version(0, 0, 0), Version.parse(""));
        assertEquals(Version.CURRENT, Version.parse("2.2.0"));
        assertEquals("1.6.0", Version.parse("1.6").toString());
        assertEquals("2.1.0.rc1", Version.parse("2.1.0.rc1").toString());
        // Parts compare as numbers, not as text: 10 > 9 makes 1.10 newer, and 17 > 1 makes "17"
        // newer than 1.8; a trailing part such as ".a" ranks above the same version without it.
        assertTrue(Version.parse("1.10").compareTo(Version.parse("1.9")) > 0);
        assertTrue(Version.parse("2.2.1").compareTo(Version.CURRENT) > 0);
        assertTrue(Version.parse("2.2.0.a").compareTo(Version.CURRENT) > 0);
        assertTrue(Version.parse("17").compareTo(Version.parse("1.8")) > 0);
    }

    @Test
    public void platformCompatibility() {
        Spec spec = Spec.getInstance();
        String os = spec.getOs().toString();
        String arch = spec.getArch().toString();
        // An empty OS or architecture matches any platform; the lines below pick a value that
        // differs from the running one.
        assertTrue(spec.isCompatible("", ""));
        assertTrue(spec.isCompatible(os, arch));
        assertFalse(spec.isCompatible(os.equals("windows") ? "linux" : "windows", ""));
        assertFalse(spec.isCompatible("", arch.equals("sparc") ? "x86" : "sparc"));
    }

    @Test
    public void unpackSkipsMetaInfAndRefusesEntriesOutsideTheTarget() throws Exception {
        File target = new File(temp.getRoot(), "out");
        File archive = zip("META-INF/MANIFEST.MF", "dir/", "dir/file", "no/dir/entry");
        long[] worked = {0};
        Util.unpack(archive, target, new hcss.installer.CmdLinePercentProgressMonitor("") {
            @Override
            public void worked(long amount) {
                worked[0] += amount;
            }
        });
        assertTrue(new File(target, "dir/file").isFile());
        assertTrue(new File(target, "no/dir/entry").isFile());
        assertFalse(new File(target, "META-INF").exists());
        // The amounts reported add up to the archive file's length in bytes.
        assertEquals(archive.length(), worked[0]);

        // an archive with no entries: only the end of its central directory
        File empty = temp.newFile();
        // ZipOutputStream throws when it is closed with no entry written, so these bytes are
        // written directly; unpacking them must not throw.
        Files.write(empty.toPath(), new byte[] {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Util.unpack(empty, target, hcss.installer.NullProgressMonitor.getInstance());

        // "../out2/evil" lands in a sibling whose path text begins with the target's path "…/out",
        // and it is refused too.
        for (String outside : new String[] {"../evil", "../out2/evil"}) {
            try {
                Util.unpack(zip(outside), target, hcss.installer.NullProgressMonitor.getInstance());
                fail(outside);
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("lies outside of"));
            }
        }
        assertFalse(new File(temp.getRoot(), "evil").exists());
        assertFalse(new File(temp.getRoot(), "out2").exists());
    }

    /**
     * Each file entry holds its own name as bytes, while a name ending in "/" is a directory entry
     * with no data.
     */
    private File zip(String... entries) throws IOException {
        File file = temp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
            }
        }
        return file;
    }
}
