/*
 * Stand-in for the game platform's server (a game's server with sign-in and billing; not rebuilt).
 * It runs on the JDK's HTTP server bound to loopback, keeps its state in memory and answers the
 * SDK's calls as a JSON object of strings: error_code "0" with the data, or a non-zero error_code
 * with error_message. Its pages are plain HTML. As a billing stand-in it keeps every order unpaid
 * until a test's own call to pay(orderId).
 */
package com.calvolor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routes every request through one synchronized handler that merges query and body parameters
 * (body keys override query keys), checks the caller by member_id and member_safecode, and
 * dispatches on the path without its leading slash. Guest members and orders draw their ids from
 * one shared counter, so an order id never equals a member id. An order keeps every request
 * parameter, and payment/transaction reports it only once pay has marked it paid, signing the
 * answer with a SHA-256 hex digest of the map's text. Paths under update/ serve the file
 * registered by addGame, and start must run before any request is handled, since file_url, the
 * form action and the links are built from baseUrl.
 */
public class PlatformServer {
	/** Device codes activated, in order. */
	public final List<String> activations = new ArrayList<String>();
	/** Member ids whose game login was reported, in order. */
	public final List<String> logins = new ArrayList<String>();

	private final Map<String, Map<String, String>> games = new HashMap<String, Map<String, String>>();
	private final Map<String, byte[]> updateFiles = new HashMap<String, byte[]>();
	private final Map<String, Map<String, String>> members = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private String baseUrl;

	/** updateKind 0: the update may be skipped; 1: it must be taken. */
	public synchronized PlatformServer addGame(String gameNo, String latestVersion, String updateDesc, int updateKind,
			byte[] updateFile) {
		Map<String, String> game = new HashMap<String, String>();
		game.put("latest_version", latestVersion);
		game.put("update_desc", updateDesc);
		game.put("update_kind", Integer.toString(updateKind));
		games.put(gameNo, game);
		updateFiles.put(gameNo, updateFile);
		return this;
	}

	/** Starts on a free loopback port and returns the base URL, ending in "/". */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
	}

	/** Marks an order paid: only a test's own call does this. */
	public synchronized void pay(String orderId) {
		orders.get(orderId).put("status", "paid");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), p);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> member = members.get(p.get("member_id"));
		boolean signedIn = member != null && member.get("member_safecode").equals(p.get("member_safecode"));
		switch (path) {
		case "game_server/check": {
			Map<String, String> game = games.get(p.get("game_no"));
			if (game == null) {
				json(exchange, error("1", "unknown game"));
			} else {
				Map<String, String> data = ok(game);
				data.put("file_url", baseUrl + "update/" + p.get("game_no"));
				json(exchange, data);
			}
			break;
		}
		case "activate_user/add":
			activations.add(p.get("device_code"));
			json(exchange, ok(null));
			break;
		case "game_user/login":
			logins.add(p.get("member_id"));
			json(exchange, ok(null));
			break;
		case "member/auto_add": {
			if (!games.containsKey(p.get("game_no"))) {
				json(exchange, error("1", "unknown game"));
				break;
			}
			String id = Integer.toString(nextId.getAndIncrement());
			Map<String, String> added = new LinkedHashMap<String, String>();
			added.put("member_id", id);
			added.put("member_username", "guest" + id);
			added.put("member_safecode", token());
			added.put("member_game_token", token());
			added.put("game_no", p.get("game_no"));
			added.put("spread_channel", p.get("spread_channel"));
			members.put(id, added);
			json(exchange, ok(added));
			break;
		}
		case "member/login_page":
			page(exchange, "登录", "<form method=\"get\" action=\"" + baseUrl + "member/login\">"
					+ field("hidden", "game_no", p) + field("hidden", "spread_channel", p) + field("hidden", "can_dismiss", p)
					+ field("text", "username", p) + field("password", "password", p)
					+ "<input type=\"submit\" value=\"登录\"></form>");
			break;
		case "member/login": {
			Map<String, String> found = null;
			for (Map<String, String> m : members.values()) {
				if (m.get("member_username").equals(p.get("username")) && m.get("member_safecode").equals(p.get("password"))) {
					found = m;
				}
			}
			if (found == null) {
				redirect(exchange, "http://login_error?error_message=" + encode("用户名或密码错误"));
			} else {
				redirect(exchange, baseUrl + "member/center?member_id=" + encode(found.get("member_id"))
						+ "&member_username=" + encode(found.get("member_username"))
						+ "&member_safecode=" + encode(found.get("member_safecode"))
						+ "&member_game_token=" + encode(found.get("member_game_token")));
			}
			break;
		}
		case "payment/order": {
			if (!signedIn || !member.get("game_no").equals(p.get("game_no"))) {
				redirect(exchange, "http://order_error?error_message=" + encode("用户验证失败"));
				break;
			}
			String orderId = Integer.toString(nextId.getAndIncrement());
			Map<String, String> order = new HashMap<String, String>(p);
			order.put("order_id", orderId);
			order.put("status", "unpaid");
			orders.put(orderId, order);
			String data = "out_trade_no=\"" + orderId + "\"&subject=\"" + p.get("product_name") + "\"&total_fee=\""
					+ p.get("order_amount") + "\"";
			page(exchange, "支付", link("http://alipay?data=" + encode(data) + "&sign=" + encode(digest(data)), "支付宝")
					+ link(baseUrl + "payment/status/success?order_id=" + orderId, "已支付")
					+ link(baseUrl + "payment/status/failed?error_message=" + encode("交易失败"), "取消"));
			break;
		}
		case "payment/list_page": {
			StringBuilder list = new StringBuilder();
			for (Map<String, String> order : orders.values()) {
				if (signedIn && order.get("member_id").equals(p.get("member_id"))) {
					list.append("<p>").append(escape(order.get("order_id") + " " + order.get("product_name") + " "
							+ order.get("order_amount") + " " + order.get("status"))).append("</p>");
				}
			}
			page(exchange, "订单", list.toString());
			break;
		}
		case "payment/transaction": {
			Map<String, String> order = orders.get(p.get("order_id"));
			if (!signedIn || order == null || !order.get("member_id").equals(p.get("member_id"))
					|| !"paid".equals(order.get("status"))) {
				json(exchange, error("2", "transaction not found"));
				break;
			}
			Map<String, String> data = ok(null);
			data.put("transaction_id", "T" + order.get("order_id"));
			data.put("game_order_id", order.get("game_order_id"));
			data.put("member_id", order.get("member_id"));
			data.put("game_user_id", member.get("member_username"));
			data.put("game_no", order.get("game_no"));
			data.put("server_no", order.get("server_no"));
			data.put("channel", member.get("spread_channel"));
			data.put("method", "alipay");
			data.put("amount", order.get("order_amount"));
			data.put("status", order.get("status"));
			data.put("product_id", order.get("product_id"));
			data.put("currency", order.get("order_currency"));
			data.put("ext_info", order.get("order_ext"));
			data.put("sig", digest(data.toString()));
			json(exchange, data);
			break;
		}
		case "payment/status/success":
			page(exchange, "支付成功", "");
			break;
		case "payment/status/failed":
			page(exchange, "支付失败", escape(p.get("error_message")));
			break;
		default:
			byte[] file = path.startsWith("update/") ? updateFiles.get(path.substring(7)) : null;
			if (file == null) {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "application/vnd.android.package-archive", file);
			}
		}
	}

	private static void parse(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static Map<String, String> ok(Map<String, String> data) {
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("error_code", "0");
		if (data != null) answer.putAll(data);
		return answer;
	}

	private static Map<String, String> error(String code, String message) {
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("error_code", code);
		answer.put("error_message", message);
		return answer;
	}

	private String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static String digest(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String field(String type, String name, Map<String, String> p) {
		return "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + escape(p.get(name)) + "\">";
	}

	private static String link(String href, String text) {
		return "<p><a href=\"" + escape(href) + "\">" + text + "</a></p>";
	}

	private static void json(HttpExchange exchange, Map<String, String> answer) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void page(HttpExchange exchange, String title, String body) throws IOException {
		String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
		send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/plain", new byte[0]);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
