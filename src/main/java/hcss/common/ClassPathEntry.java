package hcss.common;

/**
 * A jar or folder on the class path, with its optional sources, native libraries and javadoc.
 */
public interface ClassPathEntry {
    /**
     * The jar or folder itself; the other three getters give its companions.
     */
    String getPath();
    String getSources();
    String getNative();
    String getJavadoc();
}
