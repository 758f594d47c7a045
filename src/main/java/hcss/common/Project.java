package hcss.common;

import java.io.IOException;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * A buildable project with its bundle document and module and project dependencies.
 */
public interface Project {
    String getName();
    String getTrack();
    String getBuild();

    /**
     * Bundle document.  Do not modify!
     */
    Document getBundle();

    /**
     * $depends + $modules
     */
    Set<Module> getAllModules() throws IOException;

    /**
     * $modules
     */
    Set<Module> getModules() throws IOException;

    /**
     * $depends
     */
    Set<Project> getProjects() throws IOException;

    /**
     * Java version required to build this project
     */
    Version getJavaVersion();
}
