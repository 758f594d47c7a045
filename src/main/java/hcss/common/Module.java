package hcss.common;

import java.util.Map;
import java.util.Set;

/**
 * A versioned part of a project, with its class path, environment and install items.
 */
public interface Module {
    String getName();
    String getGroup();
    String getVersion();

    /**
     * Class path entries, complete once the install items have been installed.
     */
    Set<ClassPathEntry> getClassPath();

    /**
     * Environment variables, complete once the install items have been installed.
     */
    Map<String, String> getEnvironment();
    /**
     * Installing these items completes what getClassPath and getEnvironment return.
     */
    Set<InstallItem> getInstallItems();
    Project getProject();
    /**
     * Links the module back to the project that holds it.
     */
    void setProject(Project project);
}
