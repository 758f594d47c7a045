package hcss.common;

import java.io.IOException;

/**
 * One installable part of a module, such as a jar, a source archive or a documentation bundle.
 * Filters decide whether it is enabled; a disabled item installs nothing.
 */
public interface InstallItem {
    Installation.Dist getDist();
    boolean getEnabled();
    String getId();
    Module getModule();
    long getSize();
    String getType();
    /**
     * Installs nothing when the item is disabled; any read, download or write failure surfaces as
     * IOException.
     */
    void install(Installation installation) throws IOException;
    boolean isDownloaded();
    void setEnabled(boolean value);

    /**
     * Work this item adds to the installation's total.
     */
    long workInvolved();

    /**
     * Restores the enabled state the item was created with.
     */
    void reset();
}
