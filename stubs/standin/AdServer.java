/*
 * Stand-in for the ad server (Constants.DOMAIN_ADS, set through the property caldaza.ads.domain):
 * an HTTP server on 127.0.0.1 that answers get_popup and get_offer_wall for the game's ads api
 * key, serves the banners and icons it names, and records each postback.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one shared HTTP server on a free loopback port and serves ad JSON, banner and icon images
 * from it. Its /api/ handler passes every request to the synchronized answer. get_popup and
 * get_offer_wall return JSON, or an empty object unless the form's api_key equals API_KEY. Their
 * banner and icon URLs point back at PNG and GIF images made in memory when the server is built,
 * and each banner checksum is the MD5 of the full image bytes, so the halved popup bytes served
 * after setPopupCorrupt no longer match. The test switches and the postback list share one lock
 * with the setters, getPostbacks and reset.
 */
public class AdServer {
	/**
	 * The ads api key that the game platform's settings give to the game.
	 */
	public static final String API_KEY = "ads-kmten-key";
	public static final String POPUP_PACKAGE = "com.example.dragonquest";
	public static final String FEATURED_PACKAGE = "com.example.skyracer";
	public static final String GAME_PACKAGE = "mobi.caldaza.kmten";

	private static AdServer instance;

	private final HttpServer server;
	private final String baseUrl;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final List<String[]> postbacks = new ArrayList<String[]>();
	private boolean popupGif;
	private boolean popupCorrupt;
	private boolean bannersMissing;
	private String popupOpenUrl;

	public static synchronized AdServer start() throws IOException {
		if (instance == null) {
			instance = new AdServer();
		}
		return instance;
	}

	private AdServer() throws IOException {
		files.put("/api/banner/popup.png", png(new Color(200, 40, 40), 320, 480));
		files.put("/api/banner/popup.gif", gif(new Color[] { Color.BLUE, Color.YELLOW }, 160, 240));
		files.put("/api/banner/featured.png", png(new Color(40, 160, 60), 640, 240));
		files.put("/api/icon/app.png", png(new Color(240, 160, 0), 64, 64));

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	/**
	 * The value for the system property caldaza.ads.domain.
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Serve a GIF banner in the popup instead of a PNG.
	 */
	public synchronized void setPopupGif(boolean popupGif) {
		this.popupGif = popupGif;
	}

	/**
	 * A popup that opens this URL instead of an app's store page; null for the app.
	 */
	public synchronized void setPopupOpenUrl(String popupOpenUrl) {
		this.popupOpenUrl = popupOpenUrl;
	}

	/**
	 * Serve the popup banner cut short, so its bytes no longer match the checksum.
	 */
	public synchronized void setPopupCorrupt(boolean popupCorrupt) {
		this.popupCorrupt = popupCorrupt;
	}

	/**
	 * Answer 404 for the popup's and the offer wall's banners.
	 */
	public synchronized void setBannersMissing(boolean bannersMissing) {
		this.bannersMissing = bannersMissing;
	}

	/**
	 * Back to the plain popup, with no postbacks recorded.
	 */
	public synchronized void reset() {
		popupGif = false;
		popupCorrupt = false;
		bannersMissing = false;
		popupOpenUrl = null;
		postbacks.clear();
	}

	/**
	 * The postbacks received so far, each {name, installed}; the name is the postback URL's last
	 * part: "popup", "featured" or the package name of an offer wall app.
	 */
	public synchronized List<String[]> getPostbacks() {
		return new ArrayList<String[]>(postbacks);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = PlatformServer.readForm(exchange);
		if (path.equals("/api/get_popup")) {
			PlatformServer.send(exchange, 200, "application/json", popup(form).toString().getBytes("UTF-8"));
		} else if (path.equals("/api/get_offer_wall")) {
			PlatformServer.send(exchange, 200, "application/json", offerWall(form).toString().getBytes("UTF-8"));
		} else if (path.startsWith("/api/postback/")) {
			postbacks.add(new String[] { path.substring("/api/postback/".length()), form.get("installed") });
			PlatformServer.send(exchange, 200, "application/json", "{\"status\":\"1\"}".getBytes("UTF-8"));
		} else if (files.containsKey(path) && !(bannersMissing && path.startsWith("/api/banner/"))) {
			byte[] bytes = files.get(path);
			if (popupCorrupt && path.startsWith("/api/banner/popup.")) {
				bytes = Arrays.copyOf(bytes, bytes.length / 2);
			}
			PlatformServer.send(exchange, 200, path.endsWith(".gif") ? "image/gif" : "image/png", bytes);
		} else {
			PlatformServer.send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		}
	}

	private JSONObject popup(Map<String, String> form) {
		JSONObject popup = new JSONObject();
		if (!API_KEY.equals(form.get("api_key"))) {
			return popup;
		}
		String banner = popupGif ? "/banner/popup.gif" : "/banner/popup.png";
		try {
			popup.put("banner_url", baseUrl + banner);
			popup.put("banner_checksum", md5(files.get("/api" + banner)));
			popup.put("postback_url", baseUrl + "/postback/popup");
			if (popupOpenUrl != null) {
				popup.put("open_url", popupOpenUrl);
			} else {
				popup.put("package_name", POPUP_PACKAGE);
			}
			popup.put("status", "1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return popup;
	}

	private JSONObject offerWall(Map<String, String> form) {
		JSONObject wall = new JSONObject();
		if (!API_KEY.equals(form.get("api_key"))) {
			return wall;
		}
		try {
			JSONObject featured = new JSONObject();
			featured.put("banner_url", baseUrl + "/banner/featured.png");
			featured.put("banner_checksum", md5(files.get("/api/banner/featured.png")));
			featured.put("name", "Sky Racer");
			featured.put("package_name", FEATURED_PACKAGE);
			featured.put("downloaded", "1500000");
			featured.put("postback_url", baseUrl + "/postback/featured");
			// The server sends the featured app as a JSON string, not an object.
			wall.put("featured", featured.toString());

			JSONArray normal = new JSONArray();
			normal.put(app("Fruit Farm", "com.example.fruitfarm", "250000"));
			normal.put(app("KM Ten", GAME_PACKAGE, "5000"));
			normal.put(app("Puzzle Land", "com.example.puzzleland", "98000"));
			wall.put("normal", normal);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return wall;
	}

	private JSONObject app(String name, String packageName, String downloaded) throws Exception {
		JSONObject app = new JSONObject();
		app.put("app_icon", baseUrl + "/icon/app.png");
		app.put("name", name);
		app.put("downloaded", downloaded);
		app.put("package_name", packageName);
		app.put("postback_url", baseUrl + "/postback/" + packageName);
		return app;
	}

	private static String md5(byte[] bytes) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
		return String.format("%032x", new BigInteger(1, digest));
	}

	private static BufferedImage solid(Color colour, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, colour.getRGB());
			}
		}
		return image;
	}

	static byte[] png(Color colour, int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(solid(colour, width, height), "png", out);
		return out.toByteArray();
	}

	/**
	 * An animated GIF, one frame for each colour, half a second each, looping.
	 */
	private static byte[] gif(Color[] colours, int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		writer.setOutput(stream);
		writer.prepareWriteSequence(null);
		for (int i = 0; i < colours.length; i++) {
			BufferedImage image = solid(colours[i], width, height);
			IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
			String format = metadata.getNativeMetadataFormatName();
			IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
			IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
			control.setAttribute("disposalMethod", "none");
			control.setAttribute("userInputFlag", "FALSE");
			control.setAttribute("transparentColorFlag", "FALSE");
			control.setAttribute("delayTime", "50");
			control.setAttribute("transparentColorIndex", "0");
			root.appendChild(control);
			if (i == 0) {
				IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
				loop.setAttribute("applicationID", "NETSCAPE");
				loop.setAttribute("authenticationCode", "2.0");
				loop.setUserObject(new byte[] { 1, 0, 0 });
				IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
				extensions.appendChild(loop);
				root.appendChild(extensions);
			}
			metadata.setFromTree(format, root);
			writer.writeToSequence(new IIOImage(image, null, metadata), null);
		}
		writer.endWriteSequence();
		stream.close();
		return out.toByteArray();
	}
}
