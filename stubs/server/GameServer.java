/*
 * Stand-in for the game's servers (ta.server.example, ta.example, events.example), which are not
 * rebuilt: one small HTTP server on loopback, serving from a data folder. The app reaches it
 * through the JVM's http.proxyHost/http.proxyPort settings, so every request arrives here with its
 * full URL and no URL in the app changes.
 *
 *   java stubs/server/GameServer.java PORT DATA_DIR
 *
 * /ta/diff?version=V              the parts of DATA_DIR/diff.json that still apply, or an empty
 *                                 answer (no update)
 * /ta/bundle/download?bundle_id=X a zip of DATA_DIR/bundles/X/, entries named bundles/X/...
 * /ta/preview/bundles?bundle_id=X a zip of that bundle's preview images
 * /ta/preview/plans?plan_id=P     a zip of DATA_DIR/purchase/P.png
 * /ta/users/..., /events/...      200
 *
 * Every request is printed on standard output.
 *
 * diff.json is the update the app merges: one JSON object with two parts, either may be left out.
 * The version part is "global_version" with the app_data lists it changes or adds ("bundle_group",
 * "plan", "game_param", ...: entries with a new name are added, the others replaced); it is answered
 * while its global_version is above the version the app asks with. The coin part is "ucb_id" with
 * "coin_balance", "daily_bonus" and "tapjoy_coins"; it is answered until /ta/users/update_coins
 * arrives with that ucb_id (remembered while the server runs).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer {

	private static final List<String> COIN_PART = List.of("ucb_id", "coin_balance", "daily_bonus", "tapjoy_coins");

	private final File data;
	/** The ucb_ids that the app has acknowledged through /ta/users/update_coins. */
	private final Set<String> paid = new HashSet<String>();

	GameServer(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		GameServer server = new GameServer(new File(args[1]));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", server::handle);
		http.start();
		System.out.println("Game server stand-in on 127.0.0.1:" + port + " serving " + args[1]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			if (exchange.getRequestMethod().equals("POST")) {
				query.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			System.out.println(exchange.getRequestMethod() + " " + path + " " + query);
			System.out.flush();
			if (path.equals("/ta/diff")) {
				File diff = new File(data, "diff.json");
				String answer = diff.exists() ? answer(Files.readString(diff.toPath()), Integer.parseInt(query.get("version"))) : "";
				send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/ta/bundle/download")) {
				String bundle = query.get("bundle_id");
				sendZip(exchange, "bundles/" + bundle + "/", new File(data, "bundles/" + bundle), null);
			} else if (path.equals("/ta/preview/bundles")) {
				String bundle = query.get("bundle_id");
				sendZip(exchange, "bundles/" + bundle + "/", new File(data, "bundles/" + bundle), "_preview");
			} else if (path.equals("/ta/preview/plans")) {
				String plan = query.get("plan_id") + ".png";
				File image = new File(data, "purchase/" + plan);
				sendZip(exchange, "purchase/", image.exists() ? image.getParentFile() : image, plan);
			} else if (path.startsWith("/ta/users/") || path.startsWith("/events/")) {
				if (path.equals("/ta/users/update_coins") && query.containsKey("ucb_id")) {
					paid.add(query.get("ucb_id"));
				}
				send(exchange, 200, new byte[0]);
			} else {
				send(exchange, 404, new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	/** The members of the diff that still apply to an app at version, as one JSON object; "" for none. */
	private String answer(String diff, int version) {
		Map<String, String> members = members(diff);
		boolean newer = members.containsKey("global_version") && Integer.parseInt(value(members.get("global_version"))) > version;
		boolean unpaid = members.containsKey("ucb_id") && !paid.contains(value(members.get("ucb_id")));
		StringJoiner answer = new StringJoiner(", ", "{", "}").setEmptyValue("");
		for (Map.Entry<String, String> member : members.entrySet()) {
			if (COIN_PART.contains(member.getKey()) ? unpaid : newer) {
				answer.add(member.getValue());
			}
		}
		return answer.toString();
	}

	/** The top-level members of a JSON object, each as its text ("key": value), by key. */
	private static Map<String, String> members(String json) {
		Map<String, String> members = new LinkedHashMap<String, String>();
		int depth = 0;
		int start = 0;
		boolean inString = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
				continue;
			}
			if (c == '"') {
				inString = true;
			} else if (c == '{' || c == '[') {
				if (++depth == 1) {
					start = i + 1;
				}
			} else if ((c == ',' && depth == 1) || ((c == '}' || c == ']') && --depth == 0)) {
				String member = json.substring(start, i).trim();
				if (!member.isEmpty()) {
					members.put(member.substring(1, member.indexOf('"', 1)), member);
				}
				start = i + 1;
			}
		}
		return members;
	}

	private static String value(String member) {
		return member.substring(member.indexOf(':') + 1).trim();
	}

	/**
	 * The folder's files whose names contain filter (all for null) as one zip, folders first;
	 * 404 when there are none.
	 */
	private void sendZip(HttpExchange exchange, String prefix, File folder, String filter) throws IOException {
		File[] files = folder.listFiles(file -> file.isFile() && (filter == null || file.getName().contains(filter)));
		if (files == null || files.length == 0) {
			send(exchange, 404, new byte[0]);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String folders = "";
			for (String part : prefix.split("/")) {
				folders += part + "/";
				zip.putNextEntry(new ZipEntry(folders));
				zip.closeEntry();
			}
			for (File file : files) {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		send(exchange, 200, bytes.toByteArray());
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] keyValue = pair.split("=", 2);
				values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}
}
