/*
 * Stands in for the portal's servers, which can't be had here: the web servers of every host in
 * stubs/hosts (http://portal.example and the others, port 80) and the portal's FTP server that
 * takes uploads (Apache FtpServer, port FTP_PORT, one user). The JVM maps the hosts to this machine
 * with -Djdk.net.hosts.file=stubs/hosts.
 *
 * A request is answered, by its Host header and path, by:
 * 1. an endpoint registered with endpoint(host, path, Endpoint) (PortalServices registers /ws/...,
 *    PortalPages the pages that answer forms);
 * 2. else the file PAGES/<host>/<path> (committed pages), then FILES/<host>/<path> (files the
 *    portal keeps while it runs; the FTP user's home is FILES/portal.example, so uploads land in
 *    FILES/portal.example/upload/); a folder answers with its index.xhtml, index.html or
 *    index.php; the content type comes from the extension; Range asks get 206 and Content-Range;
 * 3. else 404.
 * start() starts both servers once per JVM (the tests and stubs/phone call it).
 */
package portal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * start() registers the endpoints of PortalServices and PortalPages and binds the JDK server to a
 * free loopback port. It then opens port 80 through front(), whose relay threads rewrite only the
 * request line before copying bytes both ways, and starts the FTP server last. handle() looks up
 * an endpoint by the lower-cased host plus the path and falls back to file() and sendFile(). Any
 * exception becomes a 500 that carries the exception's text.
 */
public class PortalServer {
	public static final String HOST = "portal.example";
	public static final int HTTP_PORT = 80;
	public static final int FTP_PORT = 2121;
	public static final String FTP_USER = "alleto";
	public static final String FTP_PASSWORD = "up7310";
	/** Committed pages: PAGES/<host>/<path>. */
	public static final File PAGES = new File("stubs/pages");
	/** Files the portal keeps while it runs: FILES/<host>/<path>. */
	public static final File FILES = new File("target/portal");
	/** The FTP user's home, served as http://portal.example/. */
	public static final File FTP_HOME = new File(FILES, HOST);

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final Map<String, Endpoint> mEndpoints = new ConcurrentHashMap<String, Endpoint>();
	private static boolean mStarted = false;

	/** Computes the answer to one request; null answers 404. */
	public interface Endpoint {
		Answer answer(Request request) throws Exception;
	}

	/** What a request asks: host (no port), path, method, parameters of the query and of a form post. */
	public static class Request {
		public final String host;
		public final String path;
		public final String method;
		public final Map<String, String> params;
		public final Headers headers;
		/** The request body as sent (a form post's, multipart included). */
		public final byte[] body;

		Request(String host, String path, String method, Map<String, String> params, Headers headers, byte[] body) {
			this.host = host;
			this.path = path;
			this.method = method;
			this.params = params;
			this.headers = headers;
			this.body = body;
		}

		public String param(String name) {
			return params.get(name);
		}

		public String header(String name) {
			return headers.getFirst(name);
		}
	}

	public static class Answer {
		public final int status;
		public final String type;
		public final byte[] body;
		/** Headers sent with the answer, e.g. Set-Cookie. */
		public final Map<String, String> headers = new HashMap<String, String>();

		public Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	public static Answer text(Object text) {
		return new Answer(200, "text/plain; charset=UTF-8", String.valueOf(text).getBytes(StandardCharsets.UTF_8));
	}

	public static Answer html(String html) {
		return new Answer(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** Adds or replaces the answer to http://host/path (any query). */
	public static void endpoint(String host, String path, Endpoint endpoint) {
		mEndpoints.put(host + path, endpoint);
	}

	public static synchronized void start() {
		// The property tells a second class loader (another Robolectric sandbox) of this JVM that
		// the ports are taken already.
		if (mStarted || System.getProperty("portal.server") != null) return;
		try {
			PortalServices.register();
			PortalPages.register();
			FTP_HOME.mkdirs();
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			http.createContext("/", PortalServer::handle);
			http.setExecutor(Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "portal-http");
				thread.setDaemon(true);
				return thread;
			}));
			http.start();
			front(http.getAddress().getPort());
			startFtp();
		} catch (Exception e) {
			throw new IllegalStateException("portal stand-in: " + e, e);
		}
		mStarted = true;
		System.setProperty("portal.server", "started");
	}

	/**
	 * Port 80. The JDK's server refuses a request line whose path starts with "//", as the feedback
	 * address of the app has; this front merges the leading slashes, as web servers do, and relays
	 * the connection to the server on port inner.
	 */
	private static void front(int inner) throws IOException {
		ServerSocket front = new ServerSocket(HTTP_PORT);
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket client = front.accept();
					Socket server = new Socket(InetAddress.getLoopbackAddress(), inner);
					relay(client.getInputStream(), server.getOutputStream(), server, false);
					relay(server.getInputStream(), client.getOutputStream(), client, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "portal-front");
		accept.setDaemon(true);
		accept.start();
	}

	/**
	 * Copies from in to out on its own thread; at the end, closes socket, or only its output. The
	 * request side (close false) merges the leading slashes of the request line's path first.
	 */
	private static void relay(InputStream in, OutputStream out, Socket socket, boolean close) {
		Thread thread = new Thread(() -> {
			try {
				if (!close) {
					ByteArrayOutputStream line = new ByteArrayOutputStream();
					for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) line.write(b);
					out.write((line.toString("ISO-8859-1").replaceFirst("^(\\S+ )/+", "$1/") + "\n").getBytes(StandardCharsets.ISO_8859_1));
				}
				in.transferTo(out);
			} catch (IOException e) {
				// the other side closed
			} finally {
				try {
					if (close)
						socket.close();
					else
						socket.shutdownOutput();
				} catch (IOException e) {
					// closed already
				}
			}
		}, "portal-relay");
		thread.setDaemon(true);
		thread.start();
	}

	private static void startFtp() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(FTP_PORT);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(FTP_USER);
		user.setPassword(FTP_PASSWORD);
		user.setHomeDirectory(FTP_HOME.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		factory.setUserManager(users);
		factory.createServer().start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null) host = exchange.getRequestURI().getHost();
			host = host.replaceFirst(":\\d+$", "").toLowerCase();
			String path = exchange.getRequestURI().getPath();
			Endpoint endpoint = mEndpoints.get(host + path);
			if (endpoint != null) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				Answer answer = endpoint.answer(new Request(host, path, exchange.getRequestMethod(), params(exchange, body), exchange.getRequestHeaders(), body));
				if (answer != null) {
					for (Map.Entry<String, String> header : answer.headers.entrySet())
						exchange.getResponseHeaders().set(header.getKey(), header.getValue());
					send(exchange, answer.status, answer.type, answer.body);
					return;
				}
			} else {
				File file = file(host, path);
				if (file != null) {
					sendFile(exchange, file);
					return;
				}
			}
			send(exchange, 404, "text/plain", "404 Not Found".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
		} finally {
			exchange.close();
		}
	}

	private static Map<String, String> params(HttpExchange exchange, byte[] body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		decode(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			decode(new String(body, StandardCharsets.ISO_8859_1), params);
		return params;
	}

	private static void decode(String query, Map<String, String> params) {
		if (query == null) return;
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static File file(String host, String path) {
		if (path.contains("..")) return null;
		for (File root : new File[] { PAGES, FILES }) {
			File file = new File(new File(root, host), path);
			if (file.isDirectory())
				for (String index : new String[] { "index.xhtml", "index.html", "index.php" })
					if (new File(file, index).isFile()) return new File(file, index);
			if (file.isFile()) return file;
		}
		return null;
	}

	private static String type(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (extension) {
		case "html": case "htm": case "xhtml": case "php": return "text/html; charset=UTF-8";
		case "css": return "text/css";
		case "txt": return "text/plain; charset=UTF-8";
		case "png": return "image/png";
		case "gif": return "image/gif";
		case "jpg": case "jpeg": return "image/jpeg";
		case "apk": return "application/vnd.android.package-archive";
		default: return "application/octet-stream";
		}
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		long length = file.length();
		long start = 0;
		long end = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = RANGE.matcher(range == null ? "" : range.trim());
		if (matcher.matches()) {
			start = Long.parseLong(matcher.group(1));
			if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
			if (start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(exchange, 416, "text/plain", new byte[0]);
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = end - start + 1;
		exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
		try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
			input.seek(start);
			byte[] buffer = new byte[8192];
			while (count > 0) {
				int read = input.read(buffer, 0, (int) Math.min(buffer.length, count));
				if (read < 0) break;
				output.write(buffer, 0, read);
				count -= read;
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(body);
			}
		}
	}
}
