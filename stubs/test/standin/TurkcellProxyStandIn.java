/*
 * Stand-in for the Turkcell SDK's proxy server (turkcellsdk.proxy): a small HTTP server on loopback.
 * Under /TurkcellSDKProxyServer1/InAppPurchase/ it answers PurchaseManager's calls as JSON
 * {errorCode, errorMsg, remoteData}: GetAssetsList and GetAssetInfo from its own assets, GetCaptcha
 * a drawn PNG of a new code, BuyAsset checks asset and code and then refuses (nobody pays here)
 * unless a test sets `paid`, LogAssetActivation records a bought asset. Under
 * /TurkcellSDKProxyServer1/TurkcellID/ it serves the Turkcell ID pages.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TurkcellProxyStandIn {
	public static final String ROOT = "/TurkcellSDKProxyServer1/";
	/** Segments a-g of each digit, and where each is drawn: x, y, width, height. */
	private static final String[] DIGITS = { "1111110", "0110000", "1101101", "1111001", "0110011", "1011011", "1011111",
			"1110000", "1111111", "1111011" };
	private static final int[][] SEGMENTS = { { 2, 0, 8, 2 }, { 10, 2, 2, 10 }, { 10, 14, 2, 10 }, { 2, 24, 8, 2 },
			{ 0, 14, 2, 10 }, { 0, 2, 2, 10 }, { 2, 12, 8, 2 } };
	private static TurkcellProxyStandIn msProxy;

	/** Assets on sale: guid, name, type, price. */
	public final List<String[]> assets = new CopyOnWriteArrayList<>(List.of(
			new String[] { "edos.month", "EDOS one month", "subscription", "9.90 TL" },
			new String[] { "edos.year", "EDOS one year", "subscription", "59.90 TL" }));
	/** Every call received, as "Path query", in order; and the assets bought and activated. */
	public final List<String> calls = new CopyOnWriteArrayList<>();
	public final List<String> bought = new CopyOnWriteArrayList<>();
	public final List<String> activated = new CopyOnWriteArrayList<>();
	/** For tests only: BuyAsset succeeds. */
	public volatile boolean paid;
	/** The code the last captcha showed. */
	public volatile String captcha;

	private final HttpServer mServer;
	private final Random mRandom = new Random();

	private TurkcellProxyStandIn() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext(ROOT, this::handle);
		mServer.start();
	}

	/** The proxy, started once for the JVM on a free port. */
	public static synchronized TurkcellProxyStandIn get() {
		if (msProxy == null) {
			try {
				msProxy = new TurkcellProxyStandIn();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return msProxy;
	}

	public String address() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String call = exchange.getRequestURI().getPath().substring(ROOT.length());
			String query = exchange.getRequestURI().getRawQuery();
			calls.add(call + " " + LmsStandIn.nz(query));
			Map<String, String> p = LmsStandIn.parse(query);
			if (call.startsWith("TurkcellID/")) {
				String page = "<html><body><h1>Turkcell ID</h1><p>" + LmsStandIn.escape(call.substring(11)) + " for "
						+ LmsStandIn.escape(p.get("app_id")) + "</p></body></html>";
				LmsStandIn.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			} else if (call.equals("InAppPurchase/GetCaptcha")) {
				captcha = String.format("%04d", mRandom.nextInt(10000));
				LmsStandIn.send(exchange, 200, "image/png", draw(captcha));
			} else if (call.equals("AssetImage")) {
				String[] asset = asset(p.get("g"));
				LmsStandIn.send(exchange, asset == null ? 404 : 200, "image/png", asset == null ? new byte[0]
						: draw(asset[3].replaceAll("[^0-9]", "")));
			} else {
				JSONObject answer = answer(call, p);
				byte[] body = (answer == null ? "Not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
				LmsStandIn.send(exchange, answer == null ? 404 : 200, "application/json", body);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			exchange.close();
		}
	}

	private JSONObject answer(String call, Map<String, String> p) throws JSONException {
		JSONObject data = new JSONObject().put("e", "0").put("r", "");
		String[] asset = asset(p.get("assetGuid"));
		switch (call) {
		case "InAppPurchase/GetAssetsList":
			JSONArray list = new JSONArray();
			for (String[] a : assets) {
				list.put(describe(a, new JSONObject()));
			}
			data.put("A", list);
			break;
		case "InAppPurchase/GetAssetInfo":
			if (asset == null) {
				return reply(data.put("e", "3").put("r", "No such asset"));
			}
			describe(asset, data);
			break;
		case "InAppPurchase/BuyAsset":
			if (asset == null) {
				data.put("e", "3").put("r", "No such asset");
			} else if (captcha == null || !captcha.equals(p.get("captcha"))) {
				data.put("e", "2").put("r", "Wrong security code");
			} else if (!paid) {
				data.put("e", "1").put("r", "Payment refused");
			} else {
				bought.add(asset[0]);
			}
			captcha = null;
			break;
		case "InAppPurchase/LogAssetActivation":
			if (asset == null || !bought.contains(asset[0])) {
				return reply(data.put("e", "4").put("r", "Not bought"));
			}
			activated.add(asset[0]);
			break;
		default:
			return null;
		}
		return reply(data);
	}

	private static JSONObject reply(JSONObject remoteData) throws JSONException {
		return new JSONObject().put("errorCode", 0).put("errorMsg", "").put("remoteData", remoteData);
	}

	private JSONObject describe(String[] asset, JSONObject into) throws JSONException {
		return into.put("iL", address() + ROOT + "AssetImage?g=" + asset[0]).put("n", asset[1]).put("t", asset[2])
				.put("p", asset[3]).put("g", asset[0]);
	}

	private String[] asset(String guid) {
		for (String[] asset : assets) {
			if (asset[0].equals(guid)) {
				return asset;
			}
		}
		return null;
	}

	/** The digits drawn in seven segments, black on white, as a PNG. */
	private static byte[] draw(String digits) throws IOException {
		BufferedImage image = new BufferedImage(16 * digits.length() + 4, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		for (int i = 0; i < digits.length(); i++) {
			String on = DIGITS[digits.charAt(i) - '0'];
			for (int s = 0; s < SEGMENTS.length; s++) {
				if (on.charAt(s) == '1') {
					g.fillRect(4 + 16 * i + SEGMENTS[s][0], 2 + SEGMENTS[s][1], SEGMENTS[s][2], SEGMENTS[s][3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
