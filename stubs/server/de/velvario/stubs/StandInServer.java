package de.velvario.stubs;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the servers the app reaches over the network, which cannot be had here: the area
 * analysis (analysis.example), Google Places (maps.googleapis.com), Google geocoding
 * (maps.google.com) and the shop backend (mobile.shop.example). A small HTTP/1.1 server on
 * 127.0.0.1:443 (TLS) and 127.0.0.1:80 that hands each request to the handler of its Host header.
 * The request line is read as it comes, since the area analysis request carries raw JSON.
 */
public final class StandInServer {

	public interface Handler {
		Response handle(Request request) throws Exception;
	}

	public static final class Request {
		public final String method, host, path, rawQuery;
		/** URL-decoded (UTF-8) query parameters. */
		public final Map<String, String> query;
		/** Header names in lower case. */
		public final Map<String, String> headers;
		public final byte[] body;

		Request(String method, String target, Map<String, String> headers, byte[] body) {
			this.method = method;
			this.headers = headers;
			this.body = body;
			final int q = target.indexOf('?');
			path = q < 0 ? target : target.substring(0, q);
			rawQuery = q < 0 ? "" : target.substring(q + 1);
			query = decodeForm(rawQuery);
			final String h = headers.containsKey("host") ? headers.get("host") : "";
			host = h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		}

		public String cookie(String name) {
			final String cookies = headers.get("cookie");
			if (cookies != null) {
				for (String c : cookies.split(";")) {
					final String[] kv = c.trim().split("=", 2);
					if (kv[0].equals(name)) {
						return kv.length > 1 ? kv[1] : "";
					}
				}
			}
			return null;
		}

		/**
		 * The query parameters plus the fields of a multipart/form-data or
		 * application/x-www-form-urlencoded body.
		 */
		public Map<String, String> fields() {
			final Map<String, String> res = new LinkedHashMap<>(query);
			final String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
			final Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (type.startsWith("application/x-www-form-urlencoded")) {
				res.putAll(decodeForm(new String(body, StandardCharsets.UTF_8)));
			} else if (type.startsWith("multipart/form-data") && boundary.find()) {
				// Parts are split on the raw bytes (ISO-8859-1 keeps them), values decoded as UTF-8.
				final String raw = new String(body, StandardCharsets.ISO_8859_1);
				for (String part : raw.split("--" + Pattern.quote(boundary.group(1)))) {
					final int split = part.indexOf("\r\n\r\n");
					final Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
					if (split > 0 && name.find() && name.start() < split) {
						final String value = part.substring(split + 4).replaceFirst("\r\n$", "");
						res.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1),
								StandardCharsets.UTF_8));
					}
				}
			}
			return res;
		}
	}

	public static final class Response {
		final int status;
		final String contentType;
		final byte[] body;
		final List<String[]> headers = new ArrayList<>();

		private Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Response of(int status, String contentType, byte[] body) {
			return new Response(status, contentType, body);
		}

		public static Response text(int status, String contentType, String body) {
			return new Response(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}

		/** Adds a header; several Set-Cookie headers may be added. */
		public Response header(String name, String value) {
			headers.add(new String[] { name, value });
			return this;
		}
	}

	private static final Map<String, Handler> HANDLERS = new HashMap<>();
	/**
	 * Key of the JVM-wide entry (in the system properties) through which the listening sockets hand
	 * each connection to the class loader that called start() last: each Robolectric sandbox has its
	 * own copy of these classes, and a test reads the state of its own copy.
	 */
	private static final String ENTRY = StandInServer.class.getName();

	private StandInServer() {
	}

	/**
	 * Starts serving, once per JVM, and makes this class loader's handlers answer from now on. When
	 * the ports are taken by another process, that one serves, and nothing is done.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void start() {
		if (HANDLERS.isEmpty()) {
			HANDLERS.put("analysis.example", new AnalysisServer());
			HANDLERS.put("maps.googleapis.com", new PlacesServer());
			HANDLERS.put("maps.google.com", new GeocodingServer());
			HANDLERS.put("mobile.shop.example", new ShopBackend());
		}
		final Consumer<Socket> mine = socket -> daemon(() -> answer(socket));
		synchronized (System.getProperties()) {
			AtomicReference<Consumer<Socket>> entry = (AtomicReference<Consumer<Socket>>) System.getProperties()
					.get(ENTRY);
			if (entry == null) {
				entry = new AtomicReference<>(mine);
				try {
					final KeyStore keyStore = KeyStore.getInstance("JKS");
					try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
						keyStore.load(in, "changeit".toCharArray());
					}
					final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(keyStore, "changeit".toCharArray());
					final SSLContext tls = SSLContext.getInstance("TLS");
					tls.init(kmf.getKeyManagers(), null, null);
					final InetAddress local = InetAddress.getByName("127.0.0.1");
					serve(tls.getServerSocketFactory().createServerSocket(443, 50, local), entry);
					serve(new ServerSocket(80, 50, local), entry);
				} catch (BindException e) {
					// another process serves
					return;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				System.getProperties().put(ENTRY, entry);
			}
			entry.set(mine);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	private static void serve(final ServerSocket server, final AtomicReference<Consumer<Socket>> entry) {
		daemon(() -> {
			while (true) {
				try {
					final Socket socket = server.accept();
					entry.get().accept(socket);
				} catch (IOException e) {
					System.err.println("StandInServer: " + e);
				}
			}
		});
	}

	private static void daemon(Runnable run) {
		final Thread thread = new Thread(run, "StandInServer");
		thread.setDaemon(true);
		thread.start();
	}

	private static void answer(Socket socket) {
		try (Socket s = socket) {
			final InputStream in = new BufferedInputStream(s.getInputStream());
			final String line = readLine(in);
			final Map<String, String> headers = new HashMap<>();
			for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
				final int colon = h.indexOf(':');
				// A repeated header keeps only its last value, whereas HTTP reads repeated fields
				// as one comma-joined list.
				headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
				// Any trailer fields after the last chunk are left unread. The connection closes
				// after the answer anyway.
				for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0;
						n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
					copy(in, body, n);
					readLine(in);
				}
			} else if (headers.containsKey("content-length")) {
				copy(in, body, Integer.parseInt(headers.get("content-length")));
			}
			// Method and target: the target runs to the last space, whatever it holds.
			final Request request = new Request(line.substring(0, line.indexOf(' ')),
					line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' ')), headers, body.toByteArray());
			Response response;
			try {
				final Handler handler = HANDLERS.get(request.host);
				response = handler == null ? null : handler.handle(request);
			} catch (Exception e) {
				e.printStackTrace();
				response = Response.text(500, "text/plain", String.valueOf(e));
			}
			if (response == null) {
				response = Response.text(404, "text/plain", "not found: " + request.host + request.path);
			}
			// The reason phrase is only OK or Error, not the standard phrase for the status. Every
			// answer closes the connection, so there is no keep-alive.
			final StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status)
					.append(response.status < 400 ? " OK" : " Error").append("\r\nContent-Type: ")
					.append(response.contentType).append("\r\nContent-Length: ").append(response.body.length)
					.append("\r\nConnection: close\r\n");
			for (String[] h : response.headers) {
				head.append(h[0]).append(": ").append(h[1]).append("\r\n");
			}
			final OutputStream out = s.getOutputStream();
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.write(response.body);
			out.flush();
		} catch (Exception e) {
			System.err.println("StandInServer: " + e);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("connection closed");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
		final byte[] buf = new byte[n];
		for (int read = 0, r; read < n; read += r) {
			if ((r = in.read(buf, read, n - read)) < 0) {
				throw new IOException("connection closed");
			}
		}
		out.write(buf, 0, n);
	}

	/** An ordered JSON object from alternating keys and values. */
	static Map<String, Object> obj(Object... keyValues) {
		final Map<String, Object> res = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			res.put((String) keyValues[i], keyValues[i + 1]);
		}
		return res;
	}

	/** Random numbers fixed by the values; the seed is spread, as close seeds start alike. */
	static Random random(Object... values) {
		return new Random(Arrays.hashCode(values) * 0x9E3779B97F4A7C15L);
	}

	/** A 200 answer holding the value as JSON. */
	static Response json(Object value) {
		return Response.text(200, "application/json; charset=UTF-8", new Gson().toJson(value));
	}

	private static Map<String, String> decodeForm(String form) {
		final Map<String, String> res = new LinkedHashMap<>();
		for (String pair : form.split("&")) {
			if (pair.length() > 0) {
				final String[] kv = pair.split("=", 2);
				res.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}
		return res;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			// not encoded (e.g. a raw '%'): taken as it is
			return s;
		}
	}
}
