/*
 * A stand-in for the upload server that HttpUploader talks to, which is outside this project.
 * It serves one local folder (URL path /x/y is <folder>/x/y) on 127.0.0.1:
 *   HEAD        200 with Content-Length = the file's size, 200 for a folder, 404 when absent
 *   GET  <dir>/?command=mkdir&filename=a/b/   creates <dir>/a/b, body "200 <message>"
 *   POST <dir>?contentRangeBegin=N            multipart/form-data, one file part: the named file in
 *               <dir> keeps its first N bytes and continues with the part's data
 * With a user and a password every request needs that Basic login, else 401. With --read-only,
 * mkdir and POST change nothing and answer "500 No rights".
 *
 * Requests are served one at a time, in the order they come.
 *
 * Run: java stubs/UploadServer.java <port> <folder> [<user> <password>] [--read-only]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

	private static Path root;
	private static String login;
	private static boolean readOnly;

	public static void main(String[] args) throws IOException {
		List<String> rest = new ArrayList<String>(Arrays.asList(args));
		readOnly = rest.remove("--read-only");
		if (rest.size() != 2 && rest.size() != 4) {
			System.err.println("usage: java stubs/UploadServer.java <port> <folder> [<user> <password>] [--read-only]");
			System.exit(2);
		}
		root = Paths.get(rest.get(1)).toAbsolutePath().normalize();
		if (rest.size() == 4) {
			login = "Basic " + Base64.getEncoder().encodeToString((rest.get(2) + ":" + rest.get(3)).getBytes(StandardCharsets.UTF_8));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(rest.get(0))), 0);
		server.createContext("/", UploadServer::handle);
		server.start();
		System.out.println("Upload server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + root);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			Path target = root.resolve("." + ex.getRequestURI().getPath()).normalize();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			System.out.println(method + " " + ex.getRequestURI());
			if (login != null && !login.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"upload\"");
				reply(ex, 401, "401 Login required");
			} else if (!target.startsWith(root)) {
				reply(ex, 403, "403 Outside the served folder");
			} else if (method.equals("HEAD")) {
				if (Files.isRegularFile(target)) {
					ex.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(target)));
					ex.sendResponseHeaders(200, -1);
				} else {
					ex.sendResponseHeaders(Files.isDirectory(target) ? 200 : 404, -1);
				}
			} else if (method.equals("GET") && "mkdir".equals(query.get("command"))) {
				if (readOnly) {
					reply(ex, 200, "500 No rights");
				} else {
					Files.createDirectories(target.resolve("./" + query.get("filename")).normalize());
					reply(ex, 200, "200 Folder created");
				}
			} else if (method.equals("POST")) {
				if (readOnly) {
					ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
					reply(ex, 200, "500 No rights");
				} else if (!Files.isDirectory(target)) {
					reply(ex, 404, "404 No such folder");
				} else {
					long begin = Long.parseLong(query.getOrDefault("contentRangeBegin", "0"));
					String name = receive(ex, target, begin);
					reply(ex, 200, "200 Uploaded " + name);
				}
			} else {
				reply(ex, 400, "400 Not understood");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "500 " + e);
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	/**
	 * Reads the multipart body's one file part and writes its data into folder, after the first
	 * begin bytes of the file it names. Data is written as it arrives, so a broken-off upload
	 * leaves what came, to be resumed.
	 */
	private static String receive(HttpExchange ex, Path folder, long begin) throws IOException {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
		if (!m.find()) {
			throw new IOException("not multipart/form-data");
		}
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		InputStream in = new BufferedInputStream(ex.getRequestBody());
		String name = null;
		for (String line = readLine(in); !line.isEmpty() || name == null; line = readLine(in)) {
			Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
			if (f.find()) {
				name = Paths.get(f.group(1)).getFileName().toString();
			}
		}
		try (RandomAccessFile out = new RandomAccessFile(folder.resolve(name).toFile(), "rw")) {
			out.setLength(begin);
			out.seek(begin);
			byte[] buf = new byte[65536 + delimiter.length];
			int n = 0;
			while (true) {
				int r = in.read(buf, n, buf.length - n);
				if (r < 0) {
					throw new IOException("body ended before the closing boundary");
				}
				n += r;
				int at = indexOf(buf, n, delimiter);
				if (at >= 0) {
					out.write(buf, 0, at);
					break;
				}
				int keep = Math.min(n, delimiter.length - 1);
				out.write(buf, 0, n - keep);
				System.arraycopy(buf, n - keep, buf, 0, keep);
				n = keep;
			}
		}
		in.transferTo(OutputStream.nullOutputStream());
		return name;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new IOException("body ended in the part's headers");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static int indexOf(byte[] buf, int length, byte[] what) {
		outer:
		for (int i = 0; i + what.length <= length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (buf[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
