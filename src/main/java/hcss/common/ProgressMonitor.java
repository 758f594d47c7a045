package hcss.common;

/**
 * Receives the progress of downloads and installation steps, in units of work such as bytes.
 */
public interface ProgressMonitor {
    void done();
    /**
     * A sub-monitor for one step, counting towards this monitor's total.
     */
    ProgressMonitor newChild(String label, long work, long totalWork);
    void worked(long amount);
    void setLabel(String label);
    void setTotalWork(long amount);
}
