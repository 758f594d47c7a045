/*
 * A shared ProgressMonitor that ignores every report; newChild returns the same instance, so
 * nested progress also reports nothing.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;

public class NullProgressMonitor implements ProgressMonitor {

    private static NullProgressMonitor _instance;

    private NullProgressMonitor() {};

    public synchronized static NullProgressMonitor getInstance() {
        if (_instance == null) {
            _instance = new NullProgressMonitor();
        }
        return _instance;
    }

    public void done() {
    }

    public ProgressMonitor newChild(String label, long delta, long total) {
        return this;
    }

    public void worked(long amount) {
    }

    public void setLabel(String label) {
    }

    public void setTotalWork(long amount) {
    }
}
