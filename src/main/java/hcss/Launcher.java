/*
 * Launches a Java program in a child JVM. It merges property files from the installation
 * directory, a system-wide directory and the user's home. It builds the child command line from
 * memory defaults, configured JVM options and the caller's arguments, and builds CLASSPATH and the
 * native library path from an XML library list. main finds the installation directory from the
 * launcher JAR's location and calls launch, which runs loadProperties before anything reads
 * properties. The child's output and error are copied by two Output threads and standard input is
 * forwarded by an Input thread, and the launcher then exits with the child's exit code.
 */
package hcss;

import hcss.common.Spec;
import hcss.common.Util;
import hcss.installer.NullProgressMonitor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * This class is an utility to launch java programs. It handles environment
 * variables CLASSPATH and LD_LIBRARY_PATH and sets up a specific JVM environment
 * (e.g. memory settings). It launches the JVM and redirects its output/input.
 * 
 * @see hcss.Installer
 */
public class Launcher {
    private File _hcssdir;

    private Properties _properties;

    /**
     * Holds only the canonical paths of installed.properties files that exist, joined with the
     * platform path separator; user .props files are loaded but not listed here.
     */
    private StringBuilder _propertyPath;

    /**
     * Every property file that was found, most recently loaded first, so findProperty meets the
     * file whose value won before the files it overrode.
     */
    private LinkedList<File> _propertyFiles;

    private Launcher(File hcssdir) {
        // Path of the HCSS installation directory
        _hcssdir = hcssdir;
        // Collected configuration properties
        _properties = null;
        // Path of property files
        _propertyPath = null;
        // Property files
        _propertyFiles = new LinkedList<File>();
    }

    /**
     * Argument list in which a later -Xmx, -Xms, -Xss or -XX:name option replaces an earlier one
     * of the same kind in place instead of being appended; adding -Xmx256m and then -Xmx1g leaves
     * a single -Xmx1g where -Xmx256m stood.
     */
    private static class UniqueList extends LinkedList<String> {

        private static final long serialVersionUID = 1L;
        /**
         * One matcher is reset for each string it checks, so it holds per-call state; the list is
         * only used from one thread here.
         */
        private Matcher _m;
        {
            // Group 1 is the option's kind: mx, ms, ss, or for -XX options the text after -X up to
            // any '=', e.g. X:PermSize from -XX:PermSize=32m; entries sharing group 1 count as
            // duplicates.
            String regex = "^-X(mx|ms|ss|X:[^=]+).*$";
            _m = Pattern.compile(regex).matcher("");
        }

        public UniqueList() {
        }

        @Override
        public boolean add(String arg) {
            String group;
            // Only options matching the pattern are compared with existing entries; anything else
            // is appended.
            if (_m.reset(arg).matches()) {
                group = _m.group(1);
                ListIterator<String> it = listIterator();
                while (it.hasNext()) {
                    if (_m.reset(it.next()).matches()) {
                        if (group.equals(_m.group(1))) {
                            // Since each kind is kept once, overwriting the first match is enough,
                            // and the earlier position is kept.
                            it.set(arg);
                            return true;
                        }
                    }
                }
            }
            return super.add(arg);
        }

        @Override
        public boolean addAll(Collection<? extends String> c) {
            for (String item : c) {
                if (!add(item))
                    return false;
            }
            return true;
        }
    }

    /**
     * Tool to manage environment variables: CLASSPATH and LD_LIBRARY_PATH.
     *
     * Your CLASSPATH and LD_LIBRARY_PATH are considered when calling the
     * constructor. They are enriched when calling {@link #addArchive(String, String)}.
     */
    private static class EnvBuilder {

        /**
         * Accumulated class path and native library path, seeded from values already in the
         * environment map.
         */
        private final StringBuilder _cp, _ld;

        private final Map<String, String> _env;

        /**
         * On Windows native libraries are found through Path rather than LD_LIBRARY_PATH.
         */
        private final String CP, LD;

        public EnvBuilder(Map<String, String> env) {
            Spec spec = Spec.getInstance();
            boolean windows = spec.getOs().equals(Spec.OS.windows);
            CP = "CLASSPATH";
            LD = windows ? "Path" : "LD_LIBRARY_PATH";
            // The map is kept, not copied, so changes reach the process builder's environment.
            _env = env;
            _cp = new StringBuilder();
            _ld = new StringBuilder();
            String value = null;
            if ((value = env.get(CP)) != null) {
                _cp.append(value);
            }
            if ((value = env.get(LD)) != null) {
                _ld.append(value);
            }
        }

        /**
         * Appends each non-empty path, adding a separator only when something is already there;
         * null and empty values are ignored, which covers absent DOM attributes, read as empty
         * strings.
         */
        public void addArchive(String path, String nativelibpath) {
            if (path != null && path.length() > 0) {
                if (_cp.length() > 0)
                    _cp.append(File.pathSeparatorChar);
                _cp.append(path);
            }
            if (nativelibpath != null && nativelibpath.length() > 0) {
                if (_ld.length() > 0)
                    _ld.append(File.pathSeparatorChar);
                _ld.append(nativelibpath);
            }
        }

        public void addVariable(String key, String value) {
            _env.put(key, value);
        }

        /**
         * With overwrite false a value already set by the user is kept and a warning is printed
         * instead.
         */
        public void addVariable(String key, String value, boolean overwrite) {
            String old = _env.get(key);
            if (overwrite || old == null) {
                addVariable(key, value);
            } else {
                warning("Environment variable [" + key + "] already set by you to [" + old + "]. Trust you know what you are doing!");
            }
        }

        /**
         * Must run after all archives are added; only then are the built paths written back, and
         * an empty path leaves its variable untouched.
         */
        public void complete() {
            if (_cp.length() > 0)
                _env.put(CP, _cp.toString());
            if (_ld.length() > 0)
                _env.put(LD, _ld.toString());
        }
    }

    /**
     * Returns its argument unchanged; every argument and path handed to the child passes through
     * it.
     */
    private String rework(String v) {
        return v;
    }

    private String getPropertyPath() {
        return _propertyPath.toString();
    }

    /**
     * Looks in the loaded property files first, then in this JVM's system properties, then falls
     * back to dfl; loadProperties must have run, since _properties starts null.
     */
    private String getProperty(String name, String dfl) {
        return _properties.getProperty(name, System.getProperty(name, dfl));
    }

    /**
     * Expects at least two arguments: args[0] only selects the user's <prg>.props file, while
     * args[1] selects <profile>.props and, with every later argument, is passed to the child.
     */
    private List<String> loadProperties(String[] args) throws IOException {
        List<String> args_ = new LinkedList<String>();
        String prg = args[0];
        String profile = args[1];

        // Split options
        int front = 0;
        // Example: for p a -Xmx1g b the result is -Xmx1g a b; a bare -D stays among the program
        // arguments because the length test applies to it.
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            // -X and -D options are moved to the front, before the program arguments, so that the
            // child JVM reads them as JVM options. They keep the order they were given in.
            if (arg.startsWith("-X") || arg.startsWith("-D") && arg.length() > 2)
                args_.add(front++, rework(arg));
            else
                args_.add(rework(arg));
        }

        // Properties are loaded once per Launcher; later files override keys of earlier ones, so
        // the order runs from installation defaults to the most specific user file.
        if (_properties == null) {
            // Property collection
            _properties = new Properties();
            // Property path
            _propertyPath = new StringBuilder();
            // Load property files
            {
                // Only the two installed.properties files (record true) appear in the property
                // path given to the child.
                loadPropertyFile(new File(_hcssdir, "installed.properties"), true);
                loadPropertyFile(new File("/etc/hcss/", "installed.properties"), true);
                loadPropertyFile(new File(System.getProperty("user.home"), ".hcss/user.props"), false);
                loadPropertyFile(new File(System.getProperty("user.home"), ".hcss/" + profile + ".props"), false);
                loadPropertyFile(new File(System.getProperty("user.home"), ".hcss/" + prg + ".props"), false);
            }
        }

        return args_;

    }

    /**
     * Missing files are skipped silently; the stream is closed even if loading fails, and the
     * exception then propagates.
     */
    private void loadPropertyFile(File file, boolean record) throws IOException {
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            try {
                _properties.load(fis);
            } finally {
                fis.close();
            }
            _propertyFiles.addFirst(file);
            if (record) {
                if (_propertyPath.length() > 0)
                    _propertyPath.append(File.pathSeparatorChar);
                _propertyPath.append(file.getCanonicalPath());
            }
        }
    }

    /**
     * Never returns normally: it ends this JVM through System.exit with the child's exit code, or
     * through error.
     */
    private void launch(String[] args) throws IOException {

        // Load properties
        List<String> args_ = loadProperties(args);

        // Library configuration
        File uf = new File(_hcssdir, "installed.userlibraries");
        // error prints help and exits, so nothing below runs without the library file.
        if (!uf.exists())
            error("Cannot find library configuration: " + uf);

        // Property paths
        String propertyPath;
        {
            // A path list from HCSS_PROPS is appended after the recorded installation files.
            String extPropertyPath = System.getenv("HCSS_PROPS");
            if (extPropertyPath == null) {
                // Use only predefined properties
                propertyPath = getPropertyPath();
            } else {
                // Add user properties to predefined properties
                propertyPath = getPropertyPath() + File.pathSeparatorChar + extPropertyPath;
            }
        }

        // Paths
        File java_home = new File(System.getProperty("java.home"));
        File bin = new File(java_home, "bin");
        // The child runs on the same Java installation as this launcher.
        File java = new File(bin, "java");

        // Command line arguments
        List<String> cmd_ = new UniqueList();
        cmd_.add(java.getAbsolutePath());
        // Defaults come first so options from java.vm.options and from the caller, added later,
        // replace them through UniqueList.
        cmd_.add("-Xms" + getProperty("java.vm.memory.min", "64m"));
        cmd_.add("-Xmx" + getProperty("java.vm.memory.max", "256m"));
        cmd_.add("-XX:PermSize=" + getProperty("java.vm.memory.perm.min", "32m"));
        cmd_.add("-XX:MaxPermSize=" + getProperty("java.vm.memory.perm.max", "128m"));
        cmd_.add("-Duser.dir=" + System.getProperty("user.dir"));
        cmd_.add("-Duser.home=" + System.getProperty("user.home"));
        cmd_.addAll(getJvmOptions());
        cmd_.add("-Dvar.hcss.dir=" + rework(_hcssdir.getCanonicalPath()));
        cmd_.add("-Dproperty.path=" + rework(propertyPath));
        // The caller's -X and -D options lead args_, so they land before the program arguments and
        // override both earlier groups.
        cmd_.addAll(args_);

        // Build the process
        ProcessBuilder pbld = new ProcessBuilder(cmd_);
        // The environment must be finished before start, which hands the child the builder's
        // environment as it is at that moment.
        EnvBuilder env = new EnvBuilder(pbld.environment());
        convert(uf, env);
        env.complete();
        Process proc = pbld.start();

        // Redirect output
        Thread out = new Output(proc.getInputStream(), System.out);
        // Standard error gets its own copying thread, like standard output, so the child cannot
        // block on either full pipe.
        Thread err = new Output(proc.getErrorStream(), System.err);
        Input in = new Input(System.in, proc.getOutputStream());
        out.start();
        err.start();
        in.start();

        // Return code
        try {
            final int rc = proc.waitFor();
            // Stopping takes effect only after the input thread's current read returns.
            in.setStopCondition();
            // The wait is bounded because the input thread may still be waiting for input;
            // output threads are fully joined so that no child output is lost before exit.
            in.join(200);
            out.join();
            err.join();

            // A -1 exit code prompts a hint that the child may have failed to start for lack of
            // memory.
            if (rc == -1)
                reportMemoryIssue();

            System.exit(rc);
        } catch (InterruptedException e) {
            throw new IllegalStateException("interrupted execution!", e);
        }
    }

    /**
     * Points the user to the file whose java.vm.memory.max setting is in effect, falling back to
     * installed.properties when none is identified or reading fails.
     */
    private void reportMemoryIssue() {
        String pname = "java.vm.memory.max";
        File pfile = null;
        try {
            pfile = findProperty(pname);
        } catch (IOException e) {
        }
        if (pfile == null) {
            pfile = new File(_hcssdir, "installed.properties");
        }
        System.out.println("If you see this and your application did not start, you may have allocated too");
        System.out.println("much memory for this application (currently set to " + getProperty(pname, "256m") + ").");
        System.out.println();
        System.out.println("To remedy this, please try allocating less memory by changing the last occurence of");
        System.out.println("'" + pname + "' property in file:");
        System.out.println("  " + pfile.getAbsolutePath());
        System.out.println();
        System.out.println("For more information, please see:");
        System.out.println("  http://wiki.example/twiki/bin/view/Public/HipeKnownIssues#HIPE_cannot_start_the_JVM_cannot");
    }

    /**
     * Reads files newest first into one collection and returns the first that defines p, which is
     * the file whose value getProperty sees; null if none does.
     */
    private File findProperty(String p) throws IOException {
        Properties props = new Properties();
        for (File f : _propertyFiles) {
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                props.load(fis);
                fis.close();
                if (props.containsKey(p))
                    return f;
            }
        }
        return null;
    }

    /**
     * Splits java.vm.options on runs of whitespace; an empty or absent value yields no options.
     */
    private List<String> getJvmOptions() {
        List<String> jvmOptions = new LinkedList<String>();
        String value = getProperty("java.vm.options", "");
        if (value.length() > 0) {
            String[] options = value.split("\\s+");
            for (String item : options)
                jvmOptions.add(item);
        }
        return jvmOptions;
    }

    /**
     * Walks two levels: each child of the root holds archive and environment elements, applied in
     * document order so class path entries keep that order.
     */
    private void convert(File uf, EnvBuilder env) throws IOException {
        for (Element item : Util.elements(Util.loadXml(uf).getDocumentElement())) {
            convert(item, env);
        }
    }

    /**
     * Other element names are ignored; environment entries never replace a variable already set.
     */
    private void convert(Element prj, EnvBuilder env) throws IOException {
        for (Element item : Util.elements(prj)) {
            if (item.getNodeName().equals("archive")) {
                String jarpath = item.getAttribute("path");
                String nativePath = item.getAttribute("nativelibpaths");
                env.addArchive(jarpath, nativePath);
            } else if (item.getNodeName().equals("environment")) {
                String key = item.getAttribute("key");
                String value = item.getAttribute("value");
                env.addVariable(key, value, false);
            }
        }
    }

    /**
     * The installation directory is the parent of the directory holding the JAR with Installer, so
     * a/b/launcher.jar gives a.
     */
    public static void main(String[] args) throws IOException {

        // Get launcher archive
        URL url = Installer.class.getProtectionDomain().getCodeSource().getLocation();
        File jar = null;

        try {
            jar = new File(url.toURI());
        } catch (URISyntaxException e) {
            error("malformed URI? " + url, e);
        }

        // Validate core archive
        if (!jar.exists() || jar.isDirectory()) {
            error("launcher is not a JAR file? " + url);
        }
        // Program name and profile are both required by loadProperties.
        if (args.length < 2) {
            error("Missing arguments!");
        }
        // Run
        new Launcher(jar.getParentFile().getParentFile()).launch(args);
    }

    private static void warning(String message) {
        System.err.println("WARNING: " + message);
    }

    private static void error(String message) throws IOException {
        error(message, null);
    }

    /**
     * Prints the message, the help resource Launcher.help found next to Installer, and any stack
     * trace, then exits with status 1, so callers can rely on it not returning.
     */
    private static void error(String message, Exception e) throws IOException {
        System.err.println("ERROR: " + message);
        System.err.println();
        String name = Launcher.class.getSimpleName() + ".help";
        Util.copy(Installer.class.getResourceAsStream(name), System.err, NullProgressMonitor.getInstance());
        if (e != null) {
            System.err.println();
            e.printStackTrace(System.err);
        }
        System.err.println();
        System.exit(1);
    }

    /**
     * Forwards standard input to the child byte by byte, flushing after each so interactive input
     * reaches the child at once.
     */
    private static class Input extends Thread {

        protected InputStream ls_in;

        protected BufferedOutputStream ls_out;

        /**
         * volatile because the main thread clears it while this thread reads it.
         */
        protected volatile boolean keepRunning = true;

        public Input(InputStream ls_in, OutputStream ls_out) {
            this.ls_in = ls_in;
            if (ls_out instanceof BufferedOutputStream) {
                this.ls_out = (BufferedOutputStream) ls_out;
            } else {
                this.ls_out = new BufferedOutputStream(ls_out);
            }
        }

        public void setStopCondition() {
            this.keepRunning = false;
        }

        public void run() {
            // A PrintStream passes each byte on as it is.
            PrintStream ps = new PrintStream(ls_out);
            int data;
            try {
                // read() blocks until input comes; the launcher ends when the child does, without
                // waiting for a read still pending here.
                while (this.keepRunning && (data = ls_in.read()) != -1) {
                    ps.write(data);
                    ps.flush();
                }
                // At the end of input the child's input is closed, so the child sees the end too.
                ps.close();
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }
    }
    
    /**
     * Copies a child stream in whole lines where it can: bytes after the last newline are held
     * back until the line completes, the buffer fills or the stream ends.
     */
    private final static class Output extends Thread {

        private final static int SIZE = 8192;

        private InputStream _is;

        private PrintStream _ps;

        /**
         * _bytes receives reads and keeps the pending partial line in its first _off bytes;
         * _buffer is the spare array swapped in by shift.
         */
        private byte[] _bytes;

        private byte[] _buffer;

        private int _off;

        public Output(InputStream is, PrintStream ps) {
            this(is, ps, SIZE);
        }


        public Output(InputStream is, PrintStream ps, int size) {
            _is = is;
            _ps = ps;
            _bytes = new byte[size];
            _buffer = new byte[size];
            _off = 0;
        }


        @Override
        public void run() {
            try {
                int n = 0;
                // Reads continue after held-back bytes, so n plus _off counts the valid bytes in
                // _bytes.
                while ((n = _is.read(_bytes, _off, _bytes.length - _off)) != -1) {
                    if (n == 0)
                        continue;
                    n += _off;
                    writeIfNecessary(next(n), n);
                }
                // A last line without a newline is written when the stream ends.
                if (_off > 0)
                    write(_off);
            } catch (IOException e) {
                // Can be thrown if the stream has been closed
            }
        }


        /**
         * Example, size 8 and _off 0: reading ab\ncd gives n 5, next returns 3, ab\n is written,
         * cd moves to the front with _off 2; with no newline a full buffer is written whole,
         * otherwise bytes stay pending.
         */
        private void writeIfNecessary(int next, int n) {
            if (next == -1) {
                if (n == _bytes.length) {
                    write(n);
                    n = 0;
                }
                _off = n;
            } else {
                write(next);
                shift(next, n);
            }
        }


        /**
         * Scans only newly read bytes from the end, since held-back bytes contain no newline;
         * returns the count through the last newline, or -1.
         */
        private int next(int n) {
            for (int i = n - 1; i >= _off; i--) {
                if (_bytes[i] == 10)
                    return i + 1;
            }
            return -1;
        }


        /**
         * Copies the unwritten tail to the start of the spare array and swaps the arrays, avoiding
         * a new allocation.
         */
        private void shift(int n1, int n2) {
            for (int i = 0, s = n2 - n1; i < s; i++)
                _buffer[i] = _bytes[i + n1];
            byte[] buffer = _bytes;
            _bytes = _buffer;
            _buffer = buffer;
            _off = n2 - n1;
        }


        private void write(int n) {
            // Locks on the class, not the instance, so the stdout and stderr copiers never write
            // at the same moment.
            synchronized (Output.class) {
                _ps.write(_bytes, 0, n);
            }
        }
    }
}
