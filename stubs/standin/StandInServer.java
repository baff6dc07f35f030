/*
 * Stand-in for the pay platform and the update service, on 127.0.0.1 at the port given:
 *   java -cp target/classes standin.StandInServer PORT [PACKAGE_FILE VERSION]
 * /order/create makes an order with a new order_id and the orderInfo for the pay task;
 * /order/status answers status 1 (unpaid) for every order it made (only a test may mark one paid:
 * status 0) and -1 for any other. /update/query offers PACKAGE_FILE, with its size and MD5, when
 * VERSION is newer than the asking app's; /update/package serves that file.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The constructor hashes the package and starts the server at once; every request goes through
 * handle, which reads the raw query or, lacking one, the body as form data, picks the reply by
 * path and answers through send. Replies are flat JSON objects whose values are all strings, as
 * json builds them. paid is static, so its marks are shared by every instance, while orders
 * belongs to one; /update/package without a package falls through to the 404.
 */
public class StandInServer {
	static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> orders = Collections.synchronizedSet(new HashSet<String>());
	private final HttpServer server;
	private final byte[] pkg;
	private final String pkgName;
	private final String version;
	private String md5 = "";

	public static void main(String[] args) throws Exception {
		StandInServer s = new StandInServer(Integer.parseInt(args[0]), args.length > 2 ? new File(args[1]) : null,
				args.length > 2 ? args[2] : null);
		System.out.println("listening on http://127.0.0.1:" + s.port());
	}

	public StandInServer(int port, File pkgFile, String version) throws Exception {
		this.pkg = pkgFile == null ? null : Files.readAllBytes(pkgFile.toPath());
		this.pkgName = pkgFile == null ? null : pkgFile.getName();
		this.version = version;
		if (pkg != null)
			for (byte b : MessageDigest.getInstance("MD5").digest(pkg))
				md5 += String.format("%02x", b);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> p = parse(query != null ? query
				: new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String reply;
		switch (ex.getRequestURI().getPath()) {
		case "/order/create":
			if (p.getOrDefault("orderid", "").isEmpty()) {
				reply = json("code", "1", "message", "no orderid");
				break;
			}
			String id = "P" + (orders.size() + 1);
			orders.add(id);
			reply = json("code", "0", "order_id", id, "orderInfo", "out_trade_no=" + id + "&subject="
					+ p.get("productid") + "&body=" + p.get("extend") + "&buyer=" + p.get("userid"));
			break;
		case "/order/status":
			String order = p.get("order_id");
			if (!orders.contains(order))
				reply = json("status", "-1", "message", "unknown order", "order_id", order);
			else if (paid.contains(order))
				reply = json("status", "0", "message", "paid", "order_id", order);
			else
				reply = json("status", "1", "message", "unpaid", "order_id", order);
			break;
		case "/update/query":
			if (pkg != null && compare(version, p.get("version")) > 0)
				reply = json("update", "1", "version", version, "name", pkgName, "size", "" + pkg.length, "md5", md5,
						"url", "http://127.0.0.1:" + port() + "/update/package");
			else
				reply = json("update", "0");
			break;
		case "/update/package":
			if (pkg != null) {
				send(ex, 200, pkg);
				return;
			}
		default:
			send(ex, 404, json("message", "not found").getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, reply.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				map.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String json(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":\"")
					.append(String.valueOf(kv[i + 1]).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return sb.append('}').toString();
	}

	/**
	 * Compares dotted versions part by part as numbers.
	 */
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}
}
