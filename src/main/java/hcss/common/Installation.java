/*
 * Declares the contract for installing a project module into a directory and unpacking archive
 * files for one distribution kind, with an install filter and progress monitor supplied through
 * setters.
 */
package hcss.common;

import java.io.File;
import java.io.IOException;

public interface Installation {
    public static enum Dist {
        MAIN("main"),
        TEST("test"),
        LIB ("lib");

        private final String _text;

        Dist(String text) {
            _text = text;
        }

        public String toString() {
            return _text;
        }

        /**
         * Matches the lower-case label exactly; any other text, including null, gives null.
         */
        public static Dist parse(String text) {
            for (Dist dist: Dist.values()) {
                if (dist.toString().equals(text)) { return dist; }
            }
            return null;
        }
    }

    void setInstallFilter(InstallFilter filter);
    void setProgressMonitor(ProgressMonitor progress);
    ProgressMonitor getProgressMonitor();

    void install(Project project, File dir, String module) throws IOException;
    void unpack(File file, Dist dist) throws IOException;
    void unpack(File file, Dist dist, String module) throws IOException;
}
