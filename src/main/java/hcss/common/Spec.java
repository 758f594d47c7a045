/*
 * Detects the operating system, processor architecture and Java version from system properties
 * once per JVM and exposes them through one shared instance. The constructor maps os.name and
 * os.arch onto fixed enum values and refuses anything it cannot map; the other methods turn names
 * back into those enums and test whether an os/arch requirement fits this machine.
 */
package hcss.common;

public final class Spec {

    public enum OS { windows, linux, solaris, osx }
    public enum ARCH { x86, x86_64, sparc, sparcv9 }

    /**
     * Built during class initialisation, so an unsupported platform makes the first use of Spec
     * fail instead of returning an instance.
     */
    private static final Spec _instance = new Spec();

    private Spec() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("linux")) {
            _os = OS.linux;
        } else if (os.contains("windows")) {
            _os = OS.windows;
        } else if (os.contains("sunos")) {
            _os = OS.solaris;
        } else if (os.contains("mac os") || os.contains("darwin")) {
            _os = OS.osx;
        } else {
            throw new IllegalStateException("unsupported operating system: " + os);
        }

        String arch = System.getProperty("os.arch").toLowerCase();
        // Suffix tests accept several spellings: x86, i386 and i686 all end in 86, while amd64 and
        // x86_64 both end in 64.
        if (arch.endsWith("86")) {
            _arch = ARCH.x86;
        } else if (arch.endsWith("64")) {
            _arch = ARCH.x86_64;
        } else if (arch.endsWith("sparcv9")) {
            _arch = ARCH.sparcv9;
        } else if (arch.endsWith("sparc")) {
            _arch = ARCH.sparc;
        } else {
            throw new IllegalStateException("unsupported architecture: " + arch);
        }
    }

    public static Spec getInstance() {
        return _instance;
    }

    private OS _os;
    private ARCH _arch;
    /**
     * Field initialisers run before the constructor body even though they appear after it; a
     * specification version of 1.8 parses to 1.8.0.
     */
    private Version _spec   = Version.parse(System.getProperty("java.specification.version"));
    private String _full = System.getProperty("java.version");

    public OS getOs() { return _os; }
    public ARCH getArch() { return _arch; }
    /**
     * Returns null for an unknown or differently cased name.
     */
    public ARCH toArch(String name) {
        for (ARCH arch : ARCH.values()) {
            if (arch.toString().equals(name)) { return arch; }
        }
        return null;
    }
    public OS toOs(String name) {
        for (OS os : OS.values()) {
            if (os.toString().equals(name)) { return os; }
        }
        return null;
    }

    @Deprecated
    public Version getVersion() { return getSpecVersion(); }

    public Version getSpecVersion() { return _spec; }
    public String getFullVersion() { return _full; }


    /**
     * An empty os or arch means no requirement: on a linux x86_64 machine ("", "x86_64") matches
     * but ("windows", "") does not.
     */
    public boolean isCompatible(String os, String arch) {
        return (os.length() == 0 || os.equals(getOs().toString()))
            && (arch.length() == 0 || arch.equals(getArch().toString()));
    }

    public String toString() {
        return "os=" + getOs()
            + ", arch=" + getArch()
            + ", spec=" + getSpecVersion()
            + ", version=" + getFullVersion();
    }
}
