/*
 * Stand-in for the repository and update server that the installer reaches over HTTP
 * (repository.php, latest.php): serves a repository folder on 127.0.0.1. Runs reach it through
 * the proxy settings, so it answers requests whatever host they name.
 *
 *   java -cp <stand-in classes> stubs.RepositoryServer <repository folder> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class RepositoryServer implements HttpHandler {

	private final File root;

	public RepositoryServer(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", new RepositoryServer(new File(args[0])));
		server.start();
		System.out.println("Serving " + args[0] + " on 127.0.0.1:" + args[1]);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		query = query == null ? "" : query;
		File file = null;
		String text = null;
		if (path.endsWith("/repository.php") && query.startsWith("item=")) {
			file = new File(root, query.substring(5).replaceFirst("^/+", ""));
		} else if (path.endsWith("/latest.php") && query.startsWith("track=")) {
			text = latest(query.substring(6));
		} else if (path.endsWith("/latest.php")) {
			text = "";
		}
		if (file != null && file.isFile()) {
			exchange.sendResponseHeaders(200, file.length());
			InputStream in = new FileInputStream(file);
			OutputStream out = exchange.getResponseBody();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
		} else if (text != null) {
			byte[] bytes = text.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

	/**
	 * The latest build of the track under projects/[project]/[track]/, or null if there is none.
	 * Numeric builds compare as numbers.
	 */
	private String latest(String track) {
		String latest = null;
		File[] projects = new File(root, "projects").listFiles();
		for (File project : projects == null ? new File[0] : projects) {
			String[] builds = new File(project, track).list();
			for (String build : builds == null ? new String[0] : builds) {
				if (latest == null || compare(build, latest) > 0) {
					latest = build;
				}
			}
		}
		return latest == null ? null : latest + "\n";
	}

	private static int compare(String a, String b) {
		if (a.matches("\\d+") && b.matches("\\d+")) {
			return Long.valueOf(a).compareTo(Long.valueOf(b));
		}
		return a.compareTo(b);
	}
}
