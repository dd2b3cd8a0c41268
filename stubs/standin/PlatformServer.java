/*
 * Stand-in for the game platform's server: game settings, accounts and sessions, the login,
 * payment and dashboard pages, the menu's icons, receipts, players' characters and push
 * registrations. It runs on 127.0.0.1 on a free port and answers HTTPS with the self-signed
 * certificate for 127.0.0.1 in platform.p12 (password "standin"), which it makes this JVM trust;
 * its game settings, menu and products are in platform.json beside it.
 * Pages that answer a login carry the mobLoginSuccess params in
 * <script id="mobLoginSuccess" type="application/json">, as the page's JavaScript hands them on.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one shared HTTPS server on a free loopback port, using the key in platform.p12, and points
 * this JVM's trust-store system properties at the same file. Requests under /plf/ go to the
 * synchronized route, which reads the form body, finds the game by the caldaza-appkey header and
 * the account by the session token in caldaza-token. Any exception becomes a 500 reply. A login
 * makes the account the first time its prefixed login name is seen, with ids counting up from
 * 10001, and each login adds a new random token; its HTML reply and page buttons call
 * MobAppSDK.mobAppSDKexecute. A Google receipt needs a valid SHA1withRSA signature under the
 * game's public key and a product that platform.json knows. A PayPal receipt needs a PayPalLedger
 * payment whose amount equals the product's price. Both give an order priced in cents. Other paths
 * serve an icon whose colour is set by its menu position, or a 404. reset reloads platform.json
 * with {base} filled in and clears accounts and sessions.
 */
public class PlatformServer {
	private static PlatformServer INSTANCE;

	private final HttpServer server;
	private final String base;
	private JSONObject data;
	private final HashMap<String, JSONObject> accountsByLogin = new HashMap<String, JSONObject>();
	private final HashMap<String, JSONObject> accountsById = new HashMap<String, JSONObject>();
	private final HashMap<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private boolean dashboardEnabled;
	private boolean showAds;

	public static synchronized PlatformServer start() throws IOException {
		if (INSTANCE == null) {
			INSTANCE = new PlatformServer();
		}
		return INSTANCE;
	}

	private PlatformServer() throws IOException {
		server = https();
		base = "https://127.0.0.1:" + server.getAddress().getPort() + "/plf";
		reset();
		server.createContext("/plf/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					reply(exchange, 500, "text/plain", String.valueOf(e));
				}
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/**
	 * An HTTPS server with the key in platform.p12, whose certificate the JVM's trust store now
	 * holds, as a device that trusts the platform's certificate.
	 */
	private static HttpsServer https() throws IOException {
		try {
			char[] password = "standin".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = PlatformServer.class.getResourceAsStream("platform.p12");
			keys.load(in, password);
			in.close();
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			System.setProperty("javax.net.ssl.trustStore",
					new File(PlatformServer.class.getResource("platform.p12").toURI()).getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "standin");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			return server;
		} catch (Exception e) {
			throw new IOException("platform.p12", e);
		}
	}

	/**
	 * Host and port, the value of the setting caldaza.domain.
	 */
	public String getDomain() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Forgets accounts and sessions and takes the settings from platform.json again.
	 */
	public synchronized void reset() {
		try {
			InputStream in = PlatformServer.class.getResourceAsStream("platform.json");
			data = new JSONObject(new String(readAll(in), "UTF-8").replace("{base}", base));
			in.close();
		} catch (Exception e) {
			throw new IllegalStateException("platform.json", e);
		}
		accountsByLogin.clear();
		accountsById.clear();
		sessions.clear();
		dashboardEnabled = data.optBoolean("enable_dashboard");
		showAds = data.optBoolean("show_ads");
	}

	/**
	 * The server no longer knows the game with that key.
	 */
	public synchronized void forgetGame(String appKey) throws JSONException {
		data.getJSONObject("games").remove(appKey);
	}

	public synchronized void setDashboardEnabled(boolean enabled) {
		dashboardEnabled = enabled;
	}

	public synchronized void setShowAds(boolean show) {
		showAds = show;
	}

	public synchronized void setNotification(int menuId, boolean show) throws JSONException {
		data.getJSONArray("ntf").put(new JSONObject().put("id", menuId).put("noti", show));
	}

	/**
	 * An account as the server keeps it: account_id, user_name, and what was tied to it
	 * (facebook_id, google_account, character, gcm_reg_id); null when unknown.
	 */
	public synchronized JSONObject getAccount(String accountId) {
		return accountsById.get(accountId);
	}

	private synchronized void route(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().substring("/plf".length());
		Map<String, String> form = readForm(exchange);
		JSONObject game = data.getJSONObject("games").optJSONObject(header(exchange, "caldaza-appkey"));
		JSONObject account = sessions.get(header(exchange, "caldaza-token"));

		if ("/Oauthv2/getInfoBeforeAuthenv2.json".equals(path)) {
			reply(exchange, 200, "application/json", game == null ? "" : game.getJSONObject("info").toString());
		} else if ("/Oauthv2/getInfoAfterAuthenv2.json".equals(path)) {
			reply(exchange, 200, "application/json", infoAfterAuth(account).toString());
		} else if ("/Oauthv2/saveCharacter.json".equals(path)) {
			if (account != null) {
				account.put("character", new JSONObject().put("area_id", header(exchange, "caldaza-area-id"))
						.put("area_name", header(exchange, "caldaza-area-name"))
						.put("role_id", header(exchange, "caldaza-role-id"))
						.put("role_name", header(exchange, "caldaza-role-name")));
			}
			replyStatus(exchange, account != null);
		} else if ("/Oauthv2/saveGCM.json".equals(path)) {
			if (account != null) {
				account.put("gcm_reg_id", form.get("reg_id"));
			}
			replyStatus(exchange, account != null);
		} else if ("/users".equals(path)) {
			reply(exchange, 200, "text/html", page("Login",
					button("mobLoginGuest", "{}", "Play as guest") + button("mobLoginStartFb", "{}", "Facebook")
							+ button("mobLoginGooglePlay", "{}", "Google Play")
							+ button("mobLoginStartGg", "{}", "Google")));
		} else if ("/users/reveiceMacAddress".equals(path)) {
			String mac = form.get("mac_address");
			boolean valid = mac != null && GcmServer.sha1(mac + "abc").equals(form.get("key"));
			loginReply(exchange, valid ? login("device:" + mac, "guest") : null);
		} else if ("/users/reveiceAccessTokenV2".equals(path)) {
			String facebookId = userOfToken("fb.", form.get("access_token"));
			loginReply(exchange, facebookId == null ? null : login("facebook:" + facebookId, "fb_" + facebookId));
		} else if ("/users/updateFromFacebookV2".equals(path)) {
			String facebookId = userOfToken("fb.", form.get("token"));
			if (account != null && facebookId != null) {
				account.put("facebook_id", facebookId);
				accountsByLogin.put("facebook:" + facebookId, account);
			}
			loginReply(exchange, account == null || facebookId == null ? null : session(account));
		} else if ("/users/login_googlePlay".equals(path)) {
			String email = form.get("emailGP");
			loginReply(exchange, email == null ? null : login("google:" + email, email));
		} else if ("/users/login_google".equals(path)) {
			String email = userOfToken("gg.", form.get("id_token"));
			loginReply(exchange, email == null ? null : login("google:" + email, email));
		} else if ("/payments/pay".equals(path)) {
			String state = query(exchange, "state");
			reply(exchange, 200, "text/html", page("Payment" + (state == null ? "" : " - state " + state),
					button("mobPaymentStartIAP", new JSONObject().put("product_id", "gold_100")
							.put("payload", state == null ? "" : state).toString(), "Google Play: 100 gold")
							+ button("mobPaymentStartPayPal", "{\"amount\":\"0.99\",\"currency\":\"USD\",\"item\":\"gold_100\"}",
									"PayPal: 100 gold")));
		} else if ("/payments/googleRetrieveReceipt.json".equals(path)) {
			reply(exchange, 200, "application/json", googleReceipt(game, account, exchange, form).toString());
		} else if ("/payments/paypalRetrieveReceipt.json".equals(path)) {
			reply(exchange, 200, "application/json", paypalReceipt(account, exchange, form).toString());
		} else if (path.startsWith("/dashboard/") && data.getJSONObject("pages").has(path.substring(11))) {
			JSONObject dashboardPage = data.getJSONObject("pages").getJSONObject(path.substring(11));
			StringBuilder buttons = new StringBuilder();
			JSONArray commands = dashboardPage.getJSONArray("commands");
			for (int i = 0; i < commands.length(); i++) {
				JSONObject command = commands.getJSONObject(i);
				buttons.append(button(command.getString("command"), command.getJSONObject("params").toString(),
						command.getString("command")));
			}
			reply(exchange, 200, "text/html", page(dashboardPage.getString("title"), buttons.toString()));
		} else {
			int icon = menuIcon(base + path);
			if (icon >= 0) {
				float hue = icon / (float) data.getJSONArray("menu").length();
				send(exchange, 200, "image/png", AdServer.png(Color.getHSBColor(hue, 0.7f, 0.9f), 64, 64));
			} else {
				reply(exchange, 404, "text/plain", "Not found");
			}
		}
	}

	/**
	 * The place in the menu of the entry whose horizontal_icon is that url, or -1.
	 */
	private int menuIcon(String url) throws JSONException {
		JSONArray menu = data.getJSONArray("menu");
		for (int i = 0; i < menu.length(); i++) {
			if (url.equals(menu.getJSONObject(i).optString("horizontal_icon"))) {
				return i;
			}
		}
		return -1;
	}

	private JSONObject infoAfterAuth(JSONObject account) throws JSONException {
		if (account == null) {
			return new JSONObject().put("saveLogin", "false");
		}
		JSONObject user = new JSONObject().put("account_id", account.getString("account_id"))
				.put("user_name", account.getString("user_name")).put("mobpoint_total", "0");
		return new JSONObject().put("saveLogin", "true")
				.put("userInfo", new JSONObject().put("user", user).toString())
				.put("menu", data.getJSONArray("menu").toString()).put("enable_dashboard", dashboardEnabled)
				.put("ntf", data.getJSONArray("ntf").toString()).put("show_ads", showAds ? 1 : 0);
	}

	/**
	 * The account that the login names, made on its first login, with a new session.
	 */
	private JSONObject login(String login, String userName) throws JSONException {
		JSONObject account = accountsByLogin.get(login);
		if (account == null) {
			account = new JSONObject().put("account_id", String.valueOf(10001 + accountsById.size()))
					.put("user_name", userName);
			accountsById.put(account.getString("account_id"), account);
			accountsByLogin.put(login, account);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, account);
		return session(account).put("maccess_token", token);
	}

	private JSONObject session(JSONObject account) throws JSONException {
		for (Map.Entry<String, JSONObject> session : sessions.entrySet()) {
			if (session.getValue() == account) {
				return new JSONObject()
						.put("User", new JSONObject().put("account_id", account.getString("account_id"))
								.put("username", account.getString("user_name")))
						.put("maccess_token", session.getKey()).put("token_expire", "86400");
			}
		}
		return null;
	}

	private void loginReply(HttpExchange exchange, JSONObject params) throws IOException {
		if (params == null) {
			reply(exchange, 403, "text/html", page("Login failed", ""));
		} else {
			reply(exchange, 200, "text/html", page("Welcome", "<script id=\"mobLoginSuccess\" type=\"application/json\">"
					+ params + "</script><script>MobAppSDK.mobAppSDKexecute('mobLoginSuccess', "
					+ "document.getElementById('mobLoginSuccess').textContent);</script>"));
		}
	}

	/**
	 * The user named by a token that a sign-in stand-in issued: prefix, user, a dot, random hex.
	 */
	private static String userOfToken(String prefix, String token) {
		if (token == null || !token.startsWith(prefix) || token.lastIndexOf('.') <= prefix.length()) {
			return null;
		}
		return token.substring(prefix.length(), token.lastIndexOf('.'));
	}

	private JSONObject googleReceipt(JSONObject game, JSONObject account, HttpExchange exchange,
			Map<String, String> form) throws Exception {
		String purchaseData = form.get("purchase_data");
		String signature = form.get("signature");
		if (account == null || game == null || purchaseData == null || signature == null) {
			return new JSONObject().put("error", "Invalid receipt");
		}
		String publicKey = new JSONObject(game.getJSONObject("info").getString("google_iab")).getString("public_key");
		PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(key);
		verifier.update(purchaseData.getBytes("UTF-8"));
		boolean valid;
		try {
			valid = verifier.verify(Base64.getMimeDecoder().decode(signature));
		} catch (Exception e) {
			valid = false;
		}
		JSONObject purchase = new JSONObject(purchaseData);
		JSONObject product = data.getJSONObject("products").optJSONObject(purchase.optString("productId"));
		if (!valid || product == null) {
			return new JSONObject().put("error", "The receipt was refused");
		}
		return order(account, exchange, purchase.getString("orderId"), purchase.getString("productId"), product,
				purchase.optString("developerPayload"));
	}

	private JSONObject paypalReceipt(JSONObject account, HttpExchange exchange, Map<String, String> form)
			throws Exception {
		JSONObject confirmation = new JSONObject(form.containsKey("confirmation") ? form.get("confirmation") : "{}");
		String paymentId = confirmation.optJSONObject("response") == null ? null
				: confirmation.getJSONObject("response").optString("id");
		JSONObject payment = paymentId == null ? null : PayPalLedger.find(paymentId);
		JSONObject product = payment == null ? null
				: data.getJSONObject("products").optJSONObject(payment.optString("short_description"));
		if (account == null || product == null || !product.getString("price").equals(payment.optString("amount"))) {
			return new JSONObject().put("error", "The payment was refused");
		}
		return order(account, exchange, paymentId, payment.getString("short_description"), product, "");
	}

	private JSONObject order(JSONObject account, HttpExchange exchange, String orderId, String productId,
			JSONObject product, String state) throws JSONException {
		String cents = String.valueOf(Math.round(Double.parseDouble(product.getString("price")) * 100));
		return new JSONObject().put("user_id", account.getString("account_id")).put("order_id", orderId)
				.put("order_product", productId).put("order_info", product.getString("info"))
				.put("order_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.put("platform_price", cents).put("game_price", product.getString("gold")).put("state", state)
				.put("game_role_id", header(exchange, "caldaza-role-id"))
				.put("game_area_id", header(exchange, "caldaza-area-id")).put("is_sandbox", "1");
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
				+ "</body></html>";
	}

	private static String button(String command, String params, String label) {
		return "<p><button onclick='MobAppSDK.mobAppSDKexecute(\"" + command + "\", " + JSONObject.quote(params)
				+ ")'>" + label + "</button></p>";
	}

	private static void replyStatus(HttpExchange exchange, boolean ok) throws IOException {
		reply(exchange, 200, "application/json", "{\"status\":" + ok + "}");
	}

	private static void reply(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		send(exchange, code, contentType + "; charset=UTF-8", body.getBytes("UTF-8"));
	}

	static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String header(HttpExchange exchange, String name) {
		String value = exchange.getRequestHeaders().getFirst(name);
		return value == null ? "" : value;
	}

	private static String query(HttpExchange exchange, String name) throws IOException {
		return parseForm(exchange.getRequestURI().getRawQuery()).get(name);
	}

	static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		return parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"));
	}

	private static Map<String, String> parseForm(String text) throws IOException {
		HashMap<String, String> form = new HashMap<String, String>();
		if (text != null && text.length() > 0) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
