package hcss.common;

import java.io.File;
import java.io.IOException;

/**
 * A local cache of items (descriptors, jars, archives) filled from remote repositories.
 */
public interface Repository {

    /**
     * Returns the cached file of the item, downloading it first if it is not cached.
     */
    File getItem(String item) throws IOException;
    /**
     * Same as getItem(item), with download progress going to the monitor given.
     */
    File getItem(String item, ProgressMonitor monitor) throws IOException;

    /**
     * Item name of a project descriptor.
     */
    String project2item(String id, String track, String build);
    /**
     * Takes the same id, track and build as project2item.
     */
    Project getProject(String id, String track, String build) throws IOException;
    Module getModule(String id, String group, String version) throws IOException;

    /**
     * True if the item is in the local cache.
     */
    boolean isLocal(String item);
    void setProgressMonitor(ProgressMonitor monitor);

    /**
     * Downloads the installer index again.
     */
    void syncInstaller();
}
