/*
 * Reads a module descriptor XML and turns it into install items that fetch, unpack or register the
 * module's files. The constructor takes the group, version and id from the first description
 * element and builds the repository prefix that every item name is appended to. getInstallItems
 * rebuilds its items from the document on every call: group "ext" goes through getLibraryItems and
 * every other group through getBuildItems. Installing an item fetches files through the Repository
 * and either hands them to the Installation or records paths in the main and test holders, the
 * _classpath set or the _environment map. getClassPath and getEnvironment later read that shared
 * state, so items should be installed before either is read.
 */
package hcss.installer;

import hcss.common.ClassPathEntry;
import hcss.common.InstallItem;
import hcss.common.Installation;
import hcss.common.Module;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Spec;
import hcss.common.Util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModuleImpl implements Module {
    /**
     * Values matched against a jar element's type attribute in getBuildItems to decide how that
     * jar is installed.
     */
    private static final String BIN = "bin";
    private static final String DOC = "doc";
    private static final String SRC = "src";
    private static final String RESOURCES = "resources";

    /**
     * Parsed descriptor, kept so that each getInstallItems call can scan its children again and
     * build new item objects.
     */
    private final Document _document;
    /**
     * Parent directory of the descriptor; toPath substitutes it for %plugindir%, and library jars
     * write their .unpacked marker files here.
     */
    private final File     _directory;
    private final Repository _repository;
    /**
     * Repository-relative prefix ending in a slash; for example group "core", id "util" and
     * version "1.2" give "modules/core/util/1.2/", so an item name "util.jar" is looked up as
     * "modules/core/util/1.2/util.jar".
     */
    private final String   _prefix;

    private final String   _group;
    private final String   _version;
    private final String   _name;
    private final File     _file;
    /**
     * Insertion order is kept, so classpath order follows install order; archive items add entries
     * here when installed, and getClassPath adds the main and test jars while the set is still
     * empty.
     */
    private final Set<ClassPathEntry> _classpath  = new LinkedHashSet<ClassPathEntry>();
    /**
     * Filled by environment items when they are installed; an install with a key already present
     * replaces its value.
     */
    private final Map<String,String>  _environment = new HashMap<String,String>();

    /**
     * Canonical paths of one binary jar and its source jar, set by the bin and src build items
     * when they are installed; null until then.
     */
    private static class JarItem {
        String path   = null;
        String source = null;
    }

    /**
     * main receives items whose dist is MAIN; test receives items with any other dist.
     */
    private JarItem main = new JarItem();
    private JarItem test = new JarItem();
    private Project _project;

    /**
     * Loads the descriptor at once, so a missing or malformed file fails here with the IOException
     * from Util.loadXml.
     */
    public ModuleImpl(Repository repository, File descriptor ) throws IOException {
        _repository  = repository;
        _file     = descriptor;
        _directory = _file.getParentFile();
        _document = Util.loadXml(_file);

        Element    rootElement = _document.getDocumentElement();

        //loop through children to locate the description element
        String    group   = null;
        String    version = null;
        String    id      = null;

        // The break keeps only the first description element. With none, the three fields stay
        // null, and string concatenation then writes the text "null" into the prefix; a missing
        // attribute gives an empty string, as DOM getAttribute does.
        for (Element child : Util.elements(rootElement)) {
            final String childName = child.getNodeName();
            if (childName.equals("description")) {
                group       = child.getAttribute("group");
                version     = child.getAttribute("version");
                id          = child.getAttribute("id");
                break;
            }
        }

        _group   = group;
        _version = version;
        _name    = id;
        _prefix  =            "modules/" +
                   _group     + "/" +
                   _name      + "/" +
                   _version   + "/";
   }

    public String getGroup() {
        return _group;
    }

    public String getName() {
        return _name;
    }

    public String getVersion() {
        return _version;
    }

    public String toString() {
        return "module{"+getGroup() + "," + getName() + "," + getVersion() + "}";
    }

    /**
     * Resolves the name under this module's prefix; the repository returns its local copy and
     * downloads the item first when it is not cached.
     */
    private File getItem(String item, ProgressMonitor monitor)
        throws IOException {

       return
         _repository.getItem(_prefix + item, monitor);
    }

    /**
     * Only checks whether the prefixed item is already in the local repository; nothing is
     * downloaded.
     */
    private boolean hasItem(String item) {
        return _repository.isLocal(_prefix + item);
    }

    /**
     * An empty attribute maps to null, so optional archive attributes become null classpath
     * fields. Backslashes are replaced after substitution, so those in the canonical directory are
     * converted as well; for example "%plugindir%\lib" with directory /opt/m gives "/opt/m/lib".
     */
    private String toPath(String path) throws IOException {

        if (path.length() == 0) {
            return null;
        }

        return
            path
            .replace("%plugindir%",   _directory.getCanonicalPath())
            .replace("%os%",            Spec.getInstance().getOs().toString())
            .replace("%arch%",          Spec.getInstance().getArch().toString())
            .replace('\\', '/');
    }

    /**
     * Every plug-in descriptor associates a resource with an architecture
     * and an operating system.
     */
    private boolean isCompatible(Element element) {
        // A missing os or arch attribute arrives as an empty string and is passed on to Spec
        // unchanged.
        String     os      = element.getAttribute("os");
        String     arch    = element.getAttribute("arch");
        return Spec.getInstance().isCompatible(os, arch);
    }

    public Set<ClassPathEntry> getClassPath() {
        // Built lazily, only while the set is empty. Once it holds any entry, including one added
        // by an archive item, later changes to main or test no longer reach the returned set.
        if (_classpath.size() == 0) {
            if (main.path != null) {
                _classpath.add(new ClassPathEntryImpl(main.path,
                                                      main.source,
                                                      null,
                                                      null));
            }
            if (test.path != null) {
                _classpath.add(new ClassPathEntryImpl(test.path,
                                                      test.source,
                                                      null,
                                                      null));
            }
        }

        return _classpath;
    }

    /**
     * The group alone chooses between the two descriptor layouts; only the exact group "ext" is
     * read as a library.
     */
    public Set<InstallItem> getInstallItems() {

        if (getGroup().equals("ext")) {
            return getLibraryItems();
        }

        return getBuildItems();
    }

    public Map<String,String> getEnvironment() {
        // Returns a copy, so callers cannot change the module's own map.
        return new HashMap<String,String>(_environment);
    }


    /**
     * Inner rather than static, so subclasses can reach getItem, hasItem, main and test, and
     * getModule can return the enclosing module. _default keeps the enabled flag given at
     * construction, and reset restores it.
     */
    private abstract class AbstractInstallItem implements InstallItem {

        private  boolean  _enabled;
        private final boolean  _default;
        private final String   _name;
        private final String   _type;
        private final Installation.Dist _dist;
        private final long     _size;

        public AbstractInstallItem(String name, String type, Installation.Dist dist, long size, boolean enabled) {
            _name    = name;
            _type    = type;
            _dist    = dist;
            _size    = size;
            _enabled = enabled;
            _default = enabled;
        }

        public String getId() {
            return _name;
        }

        public Module getModule() {
            return ModuleImpl.this;
        }

        public Installation.Dist getDist() {
            return _dist;
        }

        public final void reset() {
            _enabled = _default;
        }

        public boolean getEnabled() {
            return _enabled;
        }

        public long getSize() {
            return _size;
        }

        public String getType() {
            return _type;
        }

        public void setEnabled(boolean value) {
            _enabled = value;
        }

        /**
         * Equal when id, type and dist match, so in the item set a second jar element with the
         * same name, type and dist is dropped and the first one is kept.
         */
        public boolean equals(Object object) {
            if (object instanceof InstallItem) {
                InstallItem other = (InstallItem)object;
                return getId().equals(other.getId()) &&
                       getType().equals(other.getType()) &&
                       getDist().equals(other.getDist());
            }

            return false;
        }

        public int hashCode() {
            int result = 13;
            result = 31 * result + getId().hashCode();
            result = 31 * result + getType().hashCode();
            result = 31 * result + getDist().hashCode();
            return 0;
        }
    }

    /**
     * Only jar children whose dist attribute parses become items; others are skipped. A doc or
     * resources jar is unpacked, a bin jar records main.path or test.path, and a src jar records
     * main.source or test.source and also adds a second item that unpacks it.
     */
    private Set<InstallItem> getBuildItems() {
        final Set<InstallItem> installItems = new LinkedHashSet<InstallItem>();

        for (Element child : Util.elements(_document.getDocumentElement())) {
            final Installation.Dist dist = Installation.Dist.parse(child.getAttribute("dist"));
            if (dist == null) continue;

            if (child.getNodeName().equals("jar")) {

                final String  type     = child.getAttribute("type");
                final String  name     = child.getAttribute("name");
                final String  sizeStr  = child.getAttribute("size");
                // A missing size counts as 0; text that is not a number makes Long.parseLong throw
                // NumberFormatException, which stops the whole scan.
                final long    size     = sizeStr.length() > 0 ? Long.parseLong(sizeStr) : 0;

                if (type.equals(DOC) || type.equals(RESOURCES)) {
                    // Work is twice the size because the jar is both downloaded and unpacked; for
                    // example size 1000 gives 2000.
                    installItems.add(new AbstractInstallItem(name, type, dist, size, true) {
                        public void install(Installation installation) throws IOException {
                            if (!getEnabled()) return;

                            File file =
                            getItem(name, installation.getProgressMonitor());
                            installation.unpack(file, dist);
                        }
                        public boolean isDownloaded() {
                            return hasItem(name);
                        }
                        public long workInvolved() {
                            return 2 * size;
                        }
                    });
                } else if (type.equals(BIN)) {
                    installItems.add(new AbstractInstallItem(name, type, dist, size, true) {
                        public void install(Installation installation) throws IOException {
                            if (!getEnabled()) return;
                            File file =
                                getItem(name, installation.getProgressMonitor());
                            // The jar is only fetched and its canonical path recorded;
                            // getClassPath turns it into a classpath entry, so the work is the
                            // size alone.
                            if (dist.equals(Installation.Dist.MAIN)) {
                                main.path   = file.getCanonicalPath();
                            }
                            else {
                                test.path   = file.getCanonicalPath();
                            }
                        }

                        public boolean isDownloaded() {
                            return hasItem(name);
                        }
                        
                        public long workInvolved() {
                            return size;
                        }
                    });
                } else if(type.equals(SRC)) {
                    // Records the source jar so getClassPath can attach it to the binary jar of
                    // the same dist.
                    installItems.add(new AbstractInstallItem(name, type, dist, size, true) {
                        public void install(Installation installation) throws IOException {
                            if (!getEnabled()) return;
                            File file =
                                getItem(name,   installation.getProgressMonitor());
                            if (dist.equals(Installation.Dist.MAIN)) {
                                main.source = file.getCanonicalPath();
                            }
                            else {
                                test.source = file.getCanonicalPath();
                            }
                        }
                        public boolean isDownloaded() {
                            return hasItem(name);
                        }
                        public long workInvolved() {
                            return size;
                        }
                    });
                    // Companion item for the same jar with type "src.unpack", disabled by default,
                    // so sources are unpacked only when a user enables it. The different type
                    // keeps it from being equal to the src item above. It fetches silently through
                    // NullProgressMonitor, and isDownloaded returns true so it never counts as
                    // pending download. workInvolved returns the jar size captured from the
                    // element, not the 0 given as size.
                    installItems.add(new AbstractInstallItem(name, type + ".unpack", dist, 0, false) {
                        public void install(Installation installation) throws IOException {
                            if (!getEnabled()) return;
                            File file =
                                getItem(name,   NullProgressMonitor.getInstance());

                            installation.unpack(file, dist, SRC);
                        }
                        public boolean isDownloaded() {
                            return true;
                        }
                        public long workInvolved() {
                            return size;
                        }
                    });

                }
            }
        }

        return installItems;
    }

    /**
     * Reads jar, archive and environment children; any other element is ignored. The os and arch
     * attributes do not exclude a jar; they only decide whether it starts enabled.
     */
    private Set<InstallItem> getLibraryItems() {
        final Set<InstallItem> installItems = new LinkedHashSet<InstallItem>();

        for (Element child : Util.elements(_document.getDocumentElement())) {

            InstallItem installItem = null;

            if (child.getNodeName().equals("jar")) {
                final boolean compatible =
                    isCompatible(child);

                final String unpack =
                    child.getAttribute("unpack");

                final String type     = child.getAttribute("type");
                final String name     = child.getAttribute("name");
                final String sizeStr  = child.getAttribute("size");
                final long   size     = sizeStr.length() > 0 ? Long.parseLong(sizeStr) : 0;
                // For a jar with no parsable dist, continue moves on to the next child before the
                // add at the end of the loop.
                final Installation.Dist dist = Installation.Dist.parse(child.getAttribute("dist"));
                if (dist == null) continue;

                // Starts enabled only when the element's os and arch match the running platform,
                // and reset returns it to that state.
                installItem = new AbstractInstallItem(name,type,dist,size,compatible) {

                    public void install(Installation installation) throws IOException {
                        if (!getEnabled()) return;
                        File file =
                            getItem(name, installation.getProgressMonitor());
                        // A nonempty unpack attribute names the target directory. A marker file
                        // "<jar name>.unpacked" in the module directory records archive and
                        // location, and while it exists later installs skip the unpack.
                        if (unpack.length() > 0) {
                            File   unpacked =
                                new File(_directory, file.getName() + ".unpacked");

                            if (!unpacked.exists()) {
                                // Placeholders in the unpack attribute are substituted first, and
                                // the directory tree is created before unpacking into it.
                                File   path     = new File(toPath(unpack));
                                path.mkdirs();
                                Util.unpack(file,  path, installation.getProgressMonitor());
                                // The marker is written only after Util.unpack returns, so an
                                // unpack that throws leaves no marker and is tried again on the
                                // next install.
                                PrintStream stream =
                                    new PrintStream(unpacked);

                                stream.println("archive="  + file.getName());
                                stream.println("location=" + path);
                                stream.close();
                            }
                            else {
                                // When unpacking is skipped, the jar's length is still reported as
                                // work in place of the unpack step.
                                installation.getProgressMonitor().worked(file.length());
                            }
                        }
                    }

                    public boolean isDownloaded() {
                        return hasItem(name);
                    }

                    public long workInvolved() {
                        // Doubles the work when the jar is also unpacked; for example size 500
                        // gives 1000, and size 500 without unpack gives 500.
                        return unpack.length() > 0 ? 2 * size : size;
                    }
                };

            }
            else if (child.getNodeName().equals("archive")) {

                // An archive element downloads nothing; installing it adds one classpath entry
                // built from these attributes with placeholders substituted, and an empty
                // attribute becomes a null field.
                final String path   = child.getAttribute("path");
                final String source = child.getAttribute("source");
                final String natlib = child.getAttribute("nativelibpaths");
                final String javdoc = child.getAttribute("javadoc");

                installItem = new InstallItem() {

                    private final boolean  _default = true;
                    private       boolean  _enabled = true;

                    public Module getModule() {
                        return ModuleImpl.this;
                    }

                    // Every archive item shares this id, type and dist, so equals also compares
                    // hashCode, which includes the four attribute values and tells entries with
                    // different paths apart.
                    public String getId() {
                        return "archive entry";
                    }

                    public Installation.Dist getDist() {
                        return Installation.Dist.LIB;
                    }

                    public boolean getEnabled() {
                        return _enabled;
                    }

                    public long getSize() {
                        return 0;
                    }


                    public String getType() {
                        return "bin";
                    }

                    public void install(Installation installation) throws IOException {
                        if (!getEnabled()) return;

                        ClassPathEntryImpl entry =
                            new ClassPathEntryImpl(
                                toPath(path),
                                toPath(source),
                                toPath(natlib),
                                toPath(javdoc));
                        _classpath.add(entry);
                    }

                    public boolean isDownloaded() {
                        return true;
                    }

                    public void reset() {
                        _enabled = true;
                    }

                    public void setEnabled(boolean value) {
                        _enabled = true;
                    }

                    public long workInvolved() {
                        return 0;
                    }

                    public boolean equals(Object object) {
                        if (object instanceof InstallItem) {
                            InstallItem other = (InstallItem)object;
                            return Util.isEqual(getId(), other.getId()) &&
                                   Util.isEqual(getType(), other.getType()) &&
                                   Util.isEqual(getDist(), other.getDist()) &&
                                   hashCode() == other.hashCode();
                        }

                        return false;
                    }

                    public int hashCode() {
                        // Combines the fixed id, type and dist with all four raw attribute
                        // strings, before any placeholder substitution.
                        return Util.hashCode(getId(), getType(), getDist(), path, source, natlib, javdoc);
                    }
                };
            }
            else if (child.getNodeName().equals("environment")) {

                // An environment element becomes an item that, when installed, stores key mapped
                // to the value with placeholders substituted; an empty value is stored as null.
                final String elmKey = child.getAttribute("key");
                final String elmVal = child.getAttribute("value");

                installItem = new InstallItem() {

                    private final boolean  _default = true;
                    private       boolean  _enabled = true;

                    public Module getModule() {
                        return ModuleImpl.this;
                    }

                    public String getId() {
                        return "environment entry";
                    }

                    public Installation.Dist getDist() {
                        return Installation.Dist.LIB;
                    }

                    public boolean getEnabled() {
                        return _enabled;
                    }

                    public long getSize() {
                        return 0;
                    }


                    public String getType() {
                        return "bin";
                    }

                    public void install(Installation installation) throws IOException {
                        if (!getEnabled()) return;

                        // Writes into the map that getEnvironment copies, so this must run before
                        // getEnvironment is read for the value to appear.
                        _environment.put(elmKey, toPath(elmVal));
                    }

                    public boolean isDownloaded() {
                        return true;
                    }

                    public void reset() {
                        _enabled = true;
                    }

                    public void setEnabled(boolean b) {
                        _enabled = true;
                    }

                    public long workInvolved() {
                        return 0;
                    }

                    public boolean equals(Object object) {
                        if (object instanceof InstallItem) {
                            InstallItem other = (InstallItem)object;
                            return Util.isEqual(getId(), other.getId()) &&
                                   Util.isEqual(getType(), other.getType()) &&
                                   Util.isEqual(getDist(), other.getDist()) &&
                                   hashCode() == other.hashCode();
                        }

                        return false;
                    }

                    public int hashCode() {
                        // Key and value are part of the hash, so two environment elements differ
                        // only when one of them does.
                        return Util.hashCode(getId(), getType(), getDist(), elmKey,elmVal);
                    }
                };
            }

            // Elements with other names leave installItem null and add nothing.
            if (installItem != null) {
                installItems.add(installItem);
            }
        }

        return installItems;
    }

    public Project getProject() {
        return _project;
    }

    public void setProject(Project project) {
        // Any second call throws, even when it passes the same project again.
        if (_project != null) {
            throw new IllegalStateException(
                "Can not assign a different project '"+ project
                + "' to module '"+this+"' as it already has assigned project '"
                + _project + "'");
        }
        _project = project;
    }
}
