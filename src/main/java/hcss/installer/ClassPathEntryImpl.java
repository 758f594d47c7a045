/*
 * Value holder for a class-path entry's path and its sources, native library and javadoc
 * locations, which are all set once at construction. Each location is normalized so that
 * backslashes become forward slashes. toString always lists the path and lists the other three
 * only when they are non-null.
 */
package hcss.installer;

import hcss.common.ClassPathEntry;

/**
 * Class Path Entry for a given project.
 *
 */
public class ClassPathEntryImpl implements ClassPathEntry
{
	private String _path;
	private String _sources;
	private String _nativelib;
	private String _javadoc;

	public ClassPathEntryImpl(String path, String sources, String nativelib, String javadoc) {
		_path = toPath(path);
		_sources = toPath(sources);
		_nativelib = toPath(nativelib);
		_javadoc = toPath(javadoc);
	}

	/**
	 * Null and empty strings are returned unchanged; otherwise "lib\a.jar" becomes "lib/a.jar".
	 */
	private String toPath(String string) {
		if ((string == null) || (string.length() == 0)) return string;
		return string.replace('\\', '/');
	}

	@Override
	public String getJavadoc() {
		return _javadoc;
	}

	@Override
	public String getNative() {
		return _nativelib;
	}

	@Override
	public String getPath() {
		return _path;
	}

	@Override
	public String getSources() {
		return _sources;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("ClassPathEntry{");
		b.append("path=").append(getPath());

		// An empty string is not null, so it is still printed, as "nativelib=" with nothing after
		// it.
		if (getNative() != null) b.append(',').append("nativelib=").append(getNative());

		if (getSources() != null) b.append(',').append("sources=").append(getSources());

		if (getJavadoc() != null) b.append(',').append("javadoc=").append(getJavadoc());

		b.append('}');

		return b.toString();
	}
}
