package hcss;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.JDialog;

import stubs.RepositoryServer;

/**
 * The built jar, the sample repository and its server, for the tests.
 */
public final class Sample {

    /**
     * Resolved against the working directory when the class loads, so tests must run from the
     * project root after the jar is built.
     */
    public static final File JAR = new File("target/hcss.installer-2.2.0.jar").getAbsoluteFile();
    public static final File REPOSITORY = new File("stubs/repository").getAbsoluteFile();
    public static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /** The requests the servers were asked, in order */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

    public record Result(int code, String out) {
    }

    /**
     * Serves the folder as the repository server stand-in does, on a free port of 127.0.0.1.
     */
    public static int serve(File folder) throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes its default. The server is
        // never stopped here and lives until the JVM exits.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        RepositoryServer handler = new RepositoryServer(folder);
        server.createContext("/", exchange -> {
            // Recorded before the handler runs, so a request whose handling fails is still listed.
            REQUESTS.add(exchange.getRequestURI().toString());
            handler.handle(exchange);
        });
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * A copy of the sample repository that a test may change.
     */
    public static File copy(File target) throws IOException {
        // Files.walk gives a folder before its contents, so each folder exists before files are
        // copied into it. Files.copy fails on an existing file, so target must not already hold
        // these files.
        try (Stream<Path> paths = Files.walk(REPOSITORY.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving the relative path as a string works even if target is on another file
                // system than the repository. The root itself maps to target.
                Path to = target.toPath().resolve(REPOSITORY.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to);
                }
            }
        }
        return target;
    }

    /**
     * A repository cache in dir that downloads from the sample repository folder.
     */
    public static File cache(File dir) throws IOException {
        dir.mkdirs();
        // toURI ends an existing folder with a slash, for example file:/p/stubs/repository/, and
        // this strips it.
        String url = REPOSITORY.toURI().toString().replaceAll("/$", "");
        write(new File(dir, "repository.xml"), "<repositories><repository url=\"" + url + "\"/></repositories>");
        return dir;
    }

    /**
     * Runs the installer jar in dir through the server on the port, with its cache in dir/cache
     * and installing into dir.
     */
    public static Result install(File dir, int port, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-jar", JAR.getPath()));
        command.addAll(List.of(args));
        // The proxy options send the installer's requests through the server on the port, so
        // REQUESTS records them.
        command.addAll(List.of("--proxyHost=127.0.0.1", "--proxyPort=" + port, "--cache=" + new File(dir, "cache"), "--dir=" + dir));
        return run(dir, "", command.toArray(new String[0]));
    }

    /**
     * Runs the command in dir with the input; the result holds its exit code and its output and
     * error text.
     */
    public static Result run(File dir, String input, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // The input is written and the stream closed, so the process reads to the end instead of
        // waiting for more.
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // Reading before waiting keeps a full output pipe from stalling the process.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new Result(process.exitValue(), out);
    }

    /**
     * The components of the type in the container, depth first.
     */
    public static List<Component> components(Container container, Class<?> type) {
        List<Component> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(component);
            }
            // Matching containers are searched too, so a match comes before the matches nested in
            // it.
            if (component instanceof Container) {
                found.addAll(components((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Waits for a shown dialog whose components include one of the type.
     */
    public static JDialog dialog(Class<?> holding) throws Exception {
        // 200 tries of 50 ms give the dialog about ten seconds to appear.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                // isShowing skips hidden or disposed dialogs left by earlier tests.
                if (window instanceof JDialog && window.isShowing() && !components((Container) window, holding).isEmpty()) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + holding.getSimpleName() + " in " + Arrays.toString(Window.getWindows()));
    }

    public static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    public static void write(File file, String text) throws IOException {
        // The file needs a parent path; missing parent folders are created.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
