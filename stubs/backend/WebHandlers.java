// Replacement backend (stand-in) for the app's server: its plain HTTP services (system message, service message pages, cell-ID JSON service, placeholder images).
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

class WebHandlers {

	/** GET .../SystemMessage.txt: the state's system message, empty when none. */
	static void systemMessage(HttpExchange ex) throws IOException {
		String text;
		State state = BackendServer.state();
		synchronized (state) {
			text = state.systemMessage;
		}
		BackendServer.reply(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static final String SERVICE_MESSAGE = "/servicemessage";

	/** GET /servicemessage?id=KEY: a plain page of the service message with that key (its title), else 404. */
	static void serviceMessage(HttpExchange ex) throws IOException {
		String title;
		State state = BackendServer.state();
		synchronized (state) {
			title = state.serviceMessages.get(parameter(ex.getRequestURI().getQuery(), "id", ""));
		}
		if (title == null) {
			BackendServer.reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		title = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String page = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>";
		BackendServer.reply(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * POST /put stores the body's location for its first cell tower; POST /get answers
	 * {"location":{"latitude":..,"longitude":..}} for a stored tower, else 404.
	 */
	static void cellId(HttpExchange ex) throws IOException {
		String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String tower = number(json, "mobile_country_code") + ":" + number(json, "mobile_network_code") + ":"
				+ number(json, "location_area_code") + ":" + number(json, "cell_id");
		State state = BackendServer.state();
		double[] where;
		synchronized (state) {
			if (ex.getRequestURI().getPath().endsWith("/put")) {
				state.cellTowers.put(tower, new double[] { Double.parseDouble(number(json, "latitude")),
						Double.parseDouble(number(json, "longitude")) });
				BackendServer.reply(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			where = state.cellTowers.get(tower);
		}
		if (where == null) {
			BackendServer.reply(ex, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
		} else {
			String body = "{\"location\":{\"latitude\":" + where[0] + ",\"longitude\":" + where[1] + "}}";
			BackendServer.reply(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The first value of a JSON member with a number (or digit string) value; "" when absent. */
	private static String number(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?(-?[0-9.]+(?:[eE][-+]?[0-9]+)?)").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	/** .../map.ashx?lat=..&lon=..&w=..&h=..: a plain map tile of w x h pixels (PNG). */
	static void mapImage(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		int w = Integer.parseInt(parameter(query, "w", "90"));
		int h = Integer.parseInt(parameter(query, "h", "90"));
		BackendServer.reply(ex, 200, "image/png", image(w, h, new Color(0xE8, 0xE4, 0xD8), "png"));
	}

	/** .../picture and other image paths: a plain grey photo (JPEG). */
	static void picture(HttpExchange ex) throws IOException {
		BackendServer.reply(ex, 200, "image/jpeg", image(100, 100, Color.GRAY, "jpg"));
	}

	private static String parameter(String query, String name, String otherwise) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return otherwise;
	}

	private static byte[] image(int w, int h, Color colour, String format) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, colour.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}
}
