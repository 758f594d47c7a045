/*
 * Installs a project into a directory named after its name, track and build, and records the
 * result so a repeat install of the same build is skipped. install runs the steps in order: start
 * wipes the directory and opens a properties file, csh and sh environment scripts and an Eclipse
 * user-library document; installItems lets each install item call back into unpack; addReferences
 * appends classpath and environment entries; repairBindir rebuilds bin with launcher wrappers;
 * finish saves everything and clears the state. The transient fields hold that state only during
 * one install call, so unpack relies on the directories install has set.
 */
package hcss.installer;

import hcss.common.ClassPathEntry;
import hcss.common.InstallFilter;
import hcss.common.InstallItem;
import hcss.common.Installation;
import hcss.common.Module;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Spec;
import hcss.common.Util;
import hcss.common.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstallationImpl implements Installation {

    /**
     * Writers and DOM nodes opened by start and released by finish; addEnvironment and
     * addClassPath write to all of them at once.
     */
    private transient PrintStream _props;
    private transient PrintStream _csh;
    private transient PrintStream _sh;
    private transient Element     _entry;
    private transient Document    _libraries;

    /**
     * _main is the install root; _test is its subdirectory named by Dist.TEST, so test files sit
     * inside the main tree.
     */
    private transient File        _test;
    private transient File        _main;

    /**
     * Optional; when set it receives the collected item list before any work is counted or done.
     */
    private InstallFilter _filter;

    private ProgressMonitor _monitor;

    /**
     * Copied into the new bin directory as launcher.jar during repairBindir.
     */
    private File _jar;

    public InstallationImpl(File jar) {
        _jar = jar;
        // Goes through the setter so the monitor is never null and later calls need no null
        // checks.
        setProgressMonitor(null);
    }

    public ProgressMonitor getProgressMonitor() {
        return _monitor;
    }

    public void setProgressMonitor(ProgressMonitor monitor) {
        _monitor = monitor;
        if (_monitor == null) {
            _monitor = NullProgressMonitor.getInstance();
        }
    }

    public void unpack(File archive, Dist d) throws IOException {
        unpack(archive, d, null);
    }

    /**
     * Only MAIN and TEST are accepted; any other distribution throws before anything is created. A
     * non-null target is nested under the chosen root, e.g. target "lib" with MAIN gives
     * <_main>/lib. The mkdirs result is not checked.
     */
    public void unpack(File archive, Dist d, String target) throws IOException {
        File dir = null;
        if (d.equals(Dist.MAIN)) {
            dir = _main;
        } else if (d.equals(Dist.TEST)) {
            dir = _test;
        } else {
            throw new IOException("not allowed to unpack '" + archive + "' of distribution " + d);
        }
        if (target != null) {
            dir = new File(dir, target);
        } 
        if (!dir.exists()) {
            dir.mkdirs();
        }
        _monitor.setLabel("Installing[" + d + "] " + archive.getName());
        Util.unpack(archive, dir, _monitor);
    }

    public void setInstallFilter(InstallFilter filter) {
        _filter = filter;
    }

    /**
     * The directory name defaults to name-track.build, e.g. project "core", track "2", build "15"
     * gives "core-2.15". Both checked exception types are rewrapped as IOException naming the
     * project, with the original kept as the cause.
     */
    public void install(Project project, File dir, String name) throws IOException {
        String pdir = project.getName() + "-" + project.getTrack() + "." + project.getBuild();
        if (name == null) {
            name = pdir;
        }
        _main = new File(dir, name);
        _test = new File(_main, Dist.TEST.toString());

        _monitor.setLabel("Installing: " + pdir);
        _monitor.setLabel("Location:   " + _main);

        // Must run before start, because start deletes the directory holding project.xml.
        if (isInstalled(project)) {
            _monitor.setTotalWork(100L);
            _monitor.setLabel("Already installed");
            _monitor.done();
            return;
        }

        try {
            start();
            installItems(project);
            addReferences(project);
            // The parent's references are written before the children's, while installItems
            // collects child items before the parent's.
            for (Project child : project.getProjects()) {
                addReferences(child);
            }
            repairBindir();
            finish(project);
        } catch (IOException e) {
            IOException ioe = new IOException("Could not install project: " + project);
            ioe.initCause(e);
            throw ioe;
        } catch (ParserConfigurationException pce) {
            IOException ioe = new IOException("Could not install project: " + project);
            ioe.initCause(pce);
            throw ioe;
        }
        _monitor.setLabel("Installed: " + pdir);
    }

    /**
     * Reports installed only if project.xml exists and its root's id, track and build attributes
     * all equal the project's values; any mismatch leads to a full reinstall.
     */
    private boolean isInstalled(Project p) throws IOException {
        File f = new File(_main, "project.xml");
        if (!f.exists()) {
            return false;
        }

        Document doc = Util.loadXml(f);
        Element root = doc.getDocumentElement();
        boolean same = p.getName().equals(root.getAttribute("id"));
        same = same && p.getTrack().equals(root.getAttribute("track"));

        return same && p.getBuild().equals(root.getAttribute("build"));
    }

    /**
     * The filter may change the list in place. The total counts only enabled items, yet install is
     * called on every item, so each item handles its own enabled flag.
     */
    private void installItems(Project project) throws IOException {
        List<InstallItem> items = new LinkedList<InstallItem>();
        for (Project pj : project.getProjects()) {
            collectItems(items, pj);
        }
        collectItems(items, project);

        if (_filter != null) {
            _filter.filter(items);
        }

        long total = 0;
        for (InstallItem item : items) {
            if (item.getEnabled()) {
                total += item.workInvolved();
            }
        }
        _monitor.setTotalWork(total);

        for (InstallItem item : items) {
            item.install(this);
        }
    }

    /**
     * Renaming bin to old lets fresh wrappers be written into an empty bin while the old scripts
     * are still read for their main classes; old is removed at the end, so scripts without a
     * recognised class disappear.
     */
    private void repairBindir() throws IOException {
        System.out.println();
        System.out.println("Preparing executables");

        File bin = new File(_main, "bin");
        File old = new File(_main, "old");
        // Without a bin directory the rename fails; an empty old directory is made instead.
        bin.renameTo(old);
        old.mkdirs();
        bin.mkdirs();

        InputStream is = new FileInputStream(_jar);
        OutputStream os = new FileOutputStream(new File(bin, "launcher.jar"));
        try {
            Util.copy(is, os, NullProgressMonitor.getInstance());
        } finally {
            is.close();
            os.close();
        }

        // The platform, not the file set, decides whether .bat or shell wrappers are generated.
        if (Spec.getInstance().getOs().equals(Spec.OS.windows)) {
            repairBindirWindows(old, bin);
        } else {
            repairBindirUnix(old, bin);
        }

        Util.remove(old);
    }

    /**
     * Wrappers are made only for plain files ending in .bat; _launch.bat, which every wrapper
     * calls, is then written from a classpath resource.
     */
    private void repairBindirWindows(File src, File dest) throws IOException {
        for (File file : src.listFiles()) {
            if (!file.isDirectory() && file.getName().endsWith(".bat")) {
                createWinExecutable(file, dest);
            }
        }
        File launch = new File(dest, "_launch.bat");
        resource2exe("hcss/installer/windows.bat", launch);
    }

    /**
     * Every plain file not ending in .bat gets a wrapper; afterwards _launch.sh is written and the
     * whole bin directory passed to chmod.
     */
    private void repairBindirUnix(File src, File dest) throws IOException {
        for (File file : src.listFiles()) {
            if (!file.isDirectory() && !file.getName().endsWith(".bat")) {
                createUnixExecutable(file, dest);
            }
        }
        File launch = new File(dest, "_launch.sh");
        resource2exe("hcss/installer/unix.sh", launch);
        chmod(dest);
    }

    /**
     * Copies a classpath resource line by line, replacing each literal ${java.home} with the
     * running JVM's home, so the launcher uses the same Java as the installer. println writes the
     * platform line separator, not the resource's own. A missing resource raises IOException
     * before dest is created.
     */
    private void resource2exe(String name, File dest) throws IOException {
        String javaHome = System.getProperty("java.home");
        InputStream is = getClass().getClassLoader().getResourceAsStream(name);
        if (is == null) {
            throw new IOException("resource not found: " + name);
        }
        PrintStream out = new PrintStream(dest);
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));
        String line = reader.readLine();
        while (line != null) {
            out.println(line.replace("${java.home}", javaHome));
            line = reader.readLine();
        }
        is.close();
        out.close();
    }

    /**
     * The wrapper keeps the script's file name and execs _launch.sh from its own directory with
     * the script name, the main class and all arguments. A null class means no wrapper is written.
     */
    private void createUnixExecutable(File src, File dest) throws IOException {
        String src_orig = src.getName();

        String main = extractClass(src);
        if (main == null) {
            System.out.println("  ... removing not useful binary: " + src_orig);
            return;
        }

        File target = new File(dest, src_orig);
        PrintStream out = new PrintStream(target);
        out.println("#!/bin/sh");
        out.println("appdir=`dirname \"$0\"`");
        out.println("exec \"${appdir}/_launch.sh\" \"" + src_orig + "\" \"" + main + "\" \"$@\"");
        out.close();
    }

    /**
     * Every ".bat" in the name is removed to get the title, e.g. "viewer.bat" gives "viewer".
     * %~dp0 expands to the wrapper's own directory, so _launch.bat is found wherever bin lives.
     */
    private void createWinExecutable(File src, File dest) throws IOException {
        String src_orig = src.getName();

        String main = extractClass(src);
        if (main == null) {
            System.out.println("  ... removing not useful binary: " + src_orig);
            return;
        }

        File target = new File(dest, src_orig);
        String app = src_orig.replace(".bat", "");

        PrintStream out = new PrintStream(target);
        out.println("@echo off");
        out.println("title " + app);
        out.println("call \"%~dp0_launch.bat\""
                    + " \"" + app + "\""
                    + " \"" + main + "\""
                    + " %*");
        out.close();
    }

    /**
     * Returns the token starting at "alvolio." on the first line containing it, ending at the next
     * space or line end; null if no line matches. Example: "java -cp x alvolio.tools.Main -v"
     * yields "alvolio.tools.Main".
     */
    private String extractClass(File src) throws IOException {
        InputStreamReader in = new InputStreamReader(new FileInputStream(src));
        LineNumberReader reader = new LineNumberReader(in);
        String ret = null;
        try {
            String line = reader.readLine();
            while (line != null) {
                int start = line.lastIndexOf("alvolio.");
                // lastIndexOf picks the rightmost match on the line, which may start the line.
                if (start >= 0) {
                    int end = line.indexOf(" ", start);
                    // indexOf gives -1 when no space follows, which is below start, so the token
                    // runs to the end of the line.
                    if (end < start) {
                        end = line.length();
                    }
                    ret = line.substring(start, end);
                    break;
                } else {
                    line = reader.readLine();
                }
            }
        } finally {
            reader.close();
        }
        return ret;
    }

    /**
     * Needs _entry, which startProjectClasspath creates, so it is only called between the begin
     * and end markers of addReferences. Values are wrapped in double quotes without escaping.
     */
    private void addEnvironment(String key, String value) {
        Element var = _libraries.createElement("environment");
        var.setAttribute("key", key);
        var.setAttribute("value", value);
        _entry.appendChild(var);
        _csh.println("setenv " + key + " \"" + value + "\"");
        _sh.println(key + "=\"" + value + "\"");
        _sh.println("export " + key);
    }

    /**
     * Each path is appended after a colon, e.g. "/opt/a.jar" gives
     * CLASSPATH="${CLASSPATH}:/opt/a.jar" in source.sh. Native paths are appended to
     * LD_LIBRARY_PATH the same way; javadoc and sources only become XML attributes.
     */
    private void addClassPath(ClassPathEntry entry) {
        Element arch = _libraries.createElement("archive");
        arch.setAttribute("path", entry.getPath());
        _csh.println("setenv CLASSPATH \"${CLASSPATH}:" + entry.getPath() + "\"");
        _sh.println("CLASSPATH=\"${CLASSPATH}:" + entry.getPath() + "\"");

        if (entry.getNative() != null) {
            arch.setAttribute("nativelibpaths", entry.getNative());
            _csh.println("setenv LD_LIBRARY_PATH \"${LD_LIBRARY_PATH}:" + entry.getNative() + "\"");
            _sh.println("LD_LIBRARY_PATH=\"${LD_LIBRARY_PATH}:" + entry.getNative() + "\"");
        }

        if (entry.getJavadoc() != null) {
            arch.setAttribute("javadoc", entry.getJavadoc());
        }

        if (entry.getSources() != null) {
            arch.setAttribute("source", entry.getSources());
        }
        _entry.appendChild(arch);
    }

    /**
     * Reached only when isInstalled was false, so any existing content at the target, such as
     * another build, is deleted first.
     */
    private void start() throws ParserConfigurationException, IOException {
        if (_main.exists()) {
            _monitor.setLabel("Cleaning directory: " + _main.getName());
            Util.remove(_main);
            _monitor.setLabel("Re-using directory: " + _main.getName());
        }
        _main.mkdirs();

        // The canonical path lets the scripts point HCSS_PROPS at this file from any working
        // directory.
        File props = new File(_main, "installed.properties");
        _props = new PrintStream(props);

        _props.println("# auto-generated by installer");
        _props.println("java.vm.memory.min=64m");
        _props.println("java.vm.memory.max=512m");
        _props.println("java.vm.memory.perm.min=32m");
        _props.println("java.vm.memory.perm.max=128m");

        // The root element and version attribute form the Eclipse user-library format that finish
        // saves as installed.userlibraries.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        _libraries = docBuilder.newDocument();
        Element root = _libraries.createElement("eclipse-userlibraries");
        root.setAttribute("version", "2");
        _libraries.appendChild(root);

        _csh = new PrintStream(new File(_main, "source.csh"));
        _csh.println("#!/bin/csh");
        _csh.println("# auto-generated by installer");
        // The csh and sh scripts only set HCSS_PROPS, CLASSPATH and LD_LIBRARY_PATH when they are
        // unset (sh also when empty), so values already in the environment take priority and the
        // later appends extend them.
        _csh.println("if (! $?HCSS_PROPS) setenv HCSS_PROPS \"" + props.getCanonicalPath() + "\"");
        _csh.println("if (! $?CLASSPATH) setenv CLASSPATH \"\"");
        _csh.println("if (! $?LD_LIBRARY_PATH) setenv LD_LIBRARY_PATH \"\"");
        _csh.println();

        _sh = new PrintStream(new File(_main, "source.sh"));
        _sh.println("#!/bin/sh");
        _sh.println("# auto-generated by installer");
        _sh.println("test -z \"${HCSS_PROPS}\" && HCSS_PROPS=\"" + props.getCanonicalPath() + "\" && export HCSS_PROPS");
        _sh.println("test -z \"${CLASSPATH}\" && CLASSPATH= && export CLASSPATH");
        _sh.println("test -z \"${LD_LIBRARY_PATH}\" && LD_LIBRARY_PATH= && export LD_LIBRARY_PATH");
        _sh.println();
    }

    /**
     * Since start removed the directory, project.xml is rewritten here after the other steps have
     * succeeded, and its presence is what isInstalled checks next time. The project bundle is
     * stamped with the installer version first.
     */
    private void finish(Project project) throws IOException {
        _main.mkdirs();

        File libraries = new File(_main, "installed.userlibraries");
        Util.saveXml(_libraries, libraries);

        Document doc = project.getBundle();
        Element e = doc.getDocumentElement();
        e.setAttribute("installer-version", Version.CURRENT.toString());

        File pxml = new File(_main, "project.xml");
        Util.saveXml(doc, pxml);

        // The state is cleared so a later install call starts from nothing; the scripts and
        // properties are flushed when closed.
        _main = null;
        _test = null;
        _libraries = null;
        _entry = null;
        if (_sh != null) {
            _sh.close();
        }
        if (_csh != null) {
            _csh.close();
        }
        if (_props != null) {
            _props.close();
        }
    }

    /**
     * Only the first call creates the library element, so all projects' archives land in one
     * library named after the first project, the one being installed. The comment markers are
     * still written for every project.
     */
    private void startProjectClasspath(String name) {
        if (_entry == null) {
            _entry = _libraries.createElement("library");
            _entry.setAttribute("name", name);
            _entry.setAttribute("systemlibrary", "false");
            _libraries.getDocumentElement().appendChild(_entry);
        }
        _csh.println("# --- BEGIN Project " + name);
        _sh.println("# --- BEGIN Project " + name);
    }

    private void endProjectClasspath(String name) {
        _csh.println("# --- END Project " + name);
        _csh.println();
        _sh.println("# --- END Project " + name);
        _sh.println();
    }

    private void collectItems(List<InstallItem> items, Project p) throws IOException {
        for (Module mod : p.getModules()) {
            items.addAll(mod.getInstallItems());
        }
    }

    /**
     * The name uses the same name-track.build format as the default directory; for each module its
     * classpath entries are written before its environment entries.
     */
    private void addReferences(Project p) throws IOException {
        String name = p.getName() + '-' + p.getTrack() + '.' + p.getBuild();
        startProjectClasspath(name);

        for (Module mod : p.getModules()) {
            for (ClassPathEntry entry : mod.getClassPath()) {
                addClassPath(entry);
            }

            for (Map.Entry<String, String> entry : mod.getEnvironment().entrySet()) {
                addEnvironment(entry.getKey(), entry.getValue());
            }
        }

        endProjectClasspath(name);
    }

    /**
     * The OS check means the call does nothing on Windows.
     */
    private void chmod(File dir) throws IOException {
        if (!Spec.getInstance().getOs().equals(Spec.OS.windows)) {
           Util.chmod(dir);
        }
    }
}
