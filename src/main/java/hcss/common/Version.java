/*
 * Represents a dotted version of three numbers and an optional free-text remainder, parsed from
 * strings and ordered part by part. The numbers and remainder are final, and the string form is
 * built once on first request and cached.
 */
package hcss.common;

public class Version implements Comparable<Version> {
    public static final Version CURRENT = new Version(2, 2, 0);

    private final int _major;
    private final int _minor;
    private final int _patch;
    private final String _rest;

    public Version(int major, int minor, int patch) {
        this(major, minor, patch, "");
    }

    public Version(int major, int minor, int patch, String rest) {
        _major = major;
        _minor = minor;
        _patch = patch;
        _rest = (rest == null) ? "" : rest;
    }

    public int getMajor() { return _major; }
    public int getMinor() { return _minor; }
    public int getPatch() { return _patch; }
    public String getRest() { return _rest; }

    /**
     * Splits on dots into at most four parts, defaulting missing numbers to 0 and keeping further
     * dots in the remainder: "1.6" gives 1.6.0 and "2.2.0.beta.1" gives remainder "beta.1". Null
     * or empty yields 0.0.0; a non-numeric number part throws NumberFormatException.
     */
    public static Version parse(String version) {
        if (version == null || version.length() == 0) {
            return new Version(0, 0, 0);

        } else {
            String[] parts = version.split("\\.", 4);

            int major = Integer.parseInt(parts[0]);
            int minor = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
            int patch = (parts.length > 2) ? Integer.parseInt(parts[2]) : 0;
            String rest = (parts.length > 3) ? parts[3] : "";

            return new Version(major, minor, patch, rest);
        }
    }

    private String _string = null;

    public String toString() {
        if (_string == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(_major).append('.').append(_minor).append('.').append(_patch);
            if (_rest.length() > 0) { sb.append('.').append(_rest); }
            _string = sb.toString();
        }
        return _string;
    }

    /**
     * Equality follows compareTo, so two versions are equal exactly when all four parts match.
     */
    public boolean equals(Object o) {
        return (o != null && o instanceof Version)
            && (this.compareTo((Version) o) == 0);
    }

    public int compareTo(Version other) {
        if (this.getMajor() < other.getMajor()) {
            return -1;
        } else if (this.getMajor() > other.getMajor()) {
            return 1;
        }
        if (this.getMinor() < other.getMinor()) {
            return -1;
        } else if (this.getMinor() > other.getMinor()) {
            return 1;
        }
        if (this.getPatch() < other.getPatch()) {
            return -1;
        } else if (this.getPatch() > other.getPatch()) {
            return 1;
        }
        // Remainders compare as plain strings: an empty remainder sorts first, so 1.0.0 precedes
        // 1.0.0.a, and "10" sorts before "9".
        return this.getRest().compareTo(other.getRest());
    }
}
