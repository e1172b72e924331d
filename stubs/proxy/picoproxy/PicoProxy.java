/*
 * Stand-in for the PicoFinance proxy server, which can't be had. It answers the
 * MIDlet's POSTs to /Pico/ from the data files in stubs/data (quotes, stats,
 * headlines, HTML pages, images, media), reading each request as ServerRequest
 * and PicoFinance write it and writing the reply PicoFinance reads back, and it
 * serves the media files by GET for the media player.
 * Run: java picoproxy.PicoProxy [port [data folder]]; port 0 takes a free one,
 * and the port it listens on (127.0.0.1) is printed.
 */
package picoproxy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PicoProxy {

	// message types read by PicoFinance.showArticle
	static final int TEXT = 1, IMAGE = 3, LINK = 4, TITLE = 5, CLIENT_ID = 8, OPEN_URL = 9, FORM_START = 10,
			FORM_FIELD = 11, FORM_END = 12, PHONE = 13, MEDIA = 14, SELECT = 16, ALERT = 20, TITLE_SUFFIX = 21, GAUGE = 22;

	/** A request as received: the header values it carried and its own fields. */
	public static final class Request {
		public int type;
		public String sessionId;
		public final List<String> strings = new ArrayList<>();
		public int width, height;
		public boolean images;
		public int imageMode;
		public final List<Object> fields = new ArrayList<>();
	}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;
	private final File data;
	private final AtomicInteger sessions = new AtomicInteger();
	// where the reply pauses, as the network would, so that the page is on screen before an alert comes
	private final List<Integer> pauses = new ArrayList<>();

	public PicoProxy(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/Pico/", this::answer);
		server.createContext("/media/", this::media);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		PicoProxy proxy = new PicoProxy(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println(proxy.port());
	}

	/** The quotes as quotes.txt holds them now. */
	private Map<String, String[]> quotes() throws IOException {
		Map<String, String[]> quotes = new LinkedHashMap<>();
		for (String line : lines("quotes.txt")) {
			String[] q = line.split("\\|");
			quotes.put(q[0], q);
		}
		return quotes;
	}

	private List<String> lines(String name) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(new File(data, name).toPath()))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				lines.add(line);
		return lines;
	}

	private byte[] file(String folder, String url) {
		try {
			return Files.readAllBytes(new File(new File(data, folder), url.substring(url.lastIndexOf('/') + 1)).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	private void media(HttpExchange ex) throws IOException {
		byte[] body = file("media", ex.getRequestURI().getPath());
		ex.getResponseHeaders().set("Content-Type", ex.getRequestURI().getPath().endsWith(".wav") ? "audio/x-wav" : "video/mpeg");
		send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body);
	}

	private void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		int from = 0;
		for (int at : pauses) {
			out.write(body, from, at - from);
			out.flush();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			from = at;
		}
		pauses.clear();
		out.write(body, from, body.length - from);
		out.close();
	}

	private void answer(HttpExchange ex) throws IOException {
		DataInputStream in = new DataInputStream(ex.getRequestBody());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Request r = new Request();
		int status = 200;
		try {
			readHeader(in, r);
			if (r.sessionId.isEmpty())
				ex.getResponseHeaders().set("X-PICOSID", "PS" + sessions.incrementAndGet());
			requests.add(r);
			reply(r, in, new DataOutputStream(body), "http://" + ex.getRequestHeaders().getFirst("Host"));
		} catch (IOException e) {
			status = 400;
			body.reset();
			pauses.clear();
		}
		send(ex, status, body.toByteArray());
	}

	/** Reads the header field by field as ServerRequest.sendRequest writes it. */
	private static void readHeader(DataInputStream in, Request r) throws IOException {
		if (in.readInt() != 36 || in.readInt() != 1 || in.readInt() != 70)
			throw new IOException("not a PicoFinance request");
		r.sessionId = in.readUTF();
		for (int i = 0; i < 5; i++)			// platform, profiles, configuration, locale, encoding
			r.strings.add(in.readUTF());
		in.readBoolean();
		in.readInt();
		r.width = in.readInt();
		r.height = in.readInt();
		in.readInt();
		in.readInt();
		r.images = in.readBoolean();
		r.imageMode = in.readByte();
		r.type = in.readByte();
		for (int n = in.readInt(); n > 0; n--)
			r.strings.add(in.readUTF());
		for (int i = 0; i < 3; i++)			// handshake properties, jar size
			r.strings.add(in.readUTF());
		in.readBoolean();
		r.strings.add(in.readUTF());
		for (int i = 0; i < 6; i++)
			in.readBoolean();
		in.readInt();
		for (int i = 0; i < 3; i++)			// handshake references, time zone
			r.strings.add(in.readUTF());
		in.readInt();
		in.readInt();
		in.readByte();
	}

	private String utf(DataInputStream in, Request r) throws IOException {
		String s = in.readUTF();
		r.fields.add(s);
		return s;
	}

	private void reply(Request r, DataInputStream in, DataOutputStream out, String host) throws IOException {
		switch (r.type) {
		case 31: {
			utf(in, r);
			byte[] splash = file("images", "splash.png");
			out.writeInt(splash.length);
			out.write(splash);
			break;
		}
		case 38: {
			int mode = in.readInt();
			r.fields.add(mode);
			Map<String, String[]> quotes = quotes();
			for (int n = in.readInt(); n > 0; n--) {
				String[] q = quotes.get(utf(in, r));
				if (q == null) {
					out.writeByte(1);
					out.writeUTF("N/A");
					out.writeUTF("N/A");
					continue;
				}
				Map<String, String> v = values(q);
				out.writeByte(Double.compare(Double.parseDouble(q[3]), 0) + 1);
				String[] shown = { v.get("change"), v.get("percent"), v.get("price"), v.get("price") + " " + v.get("percent"),
						v.get("bid"), v.get("ask") };
				out.writeUTF(shown[mode]);
				out.writeUTF(v.get("price") + " " + v.get("change"));
			}
			break;
		}
		case 39:
			out.writeBoolean(quotes().containsKey(utf(in, r).toUpperCase()));
			break;
		case 40: {
			String query = URLDecoder.decode(utf(in, r), "UTF-8").toLowerCase();
			for (String[] q : quotes().values())
				if (q[0].toLowerCase().contains(query) || q[1].toLowerCase().contains(query))
					out.writeUTF(q[0] + " " + q[1]);
			break;
		}
		case 29: {
			String feed = utf(in, r);
			in.readInt();
			in.readInt();
			in.readBoolean();
			String symbol = feed.substring(feed.indexOf("s=") + 2);
			for (String line : lines("headlines.txt")) {
				String[] h = line.split("\\|");
				if (h[0].equalsIgnoreCase(symbol)) {
					out.writeUTF(h[1]);
					out.writeUTF(h[2]);
					out.writeBoolean(false);
				}
			}
			break;
		}
		case 41: {
			String symbol = utf(in, r);
			String[] q = quotes().get(symbol);
			Map<String, String> v = q == null ? new HashMap<String, String>() : values(q);
			StringBuilder page = new StringBuilder("<title>" + (q == null ? symbol : q[1] + " (" + symbol + ")") + "</title>");
			List<String> stats = lines("stats.txt");
			for (int i = 0; i < stats.size(); i++) {
				boolean on = in.readBoolean();
				r.fields.add(on);
				String[] s = (stats.get(i) + " ").split("\\|");
				if (on && i == 0)
					page.append("<img src=\"http://pico.example/images/chart.png\">");
				else if (on)
					page.append("<br>" + s[0] + ": " + v.getOrDefault(s[1].trim(), "N/A"));
			}
			convert(page.toString(), out, host);
			break;
		}
		case 43: {
			utf(in, r);
			String headline = utf(in, r);
			String link = utf(in, r);
			Matcher p = Pattern.compile("<p>(.*?)</p>", Pattern.DOTALL).matcher(page(link, new ArrayList<String>()));
			convert("<title>" + headline + "</title>" + (p.find() ? p.group(1).replaceAll("<[^>]*>", "") : "")
					+ "<p><a href=\"hl:" + link + "\">Full article</a>", out, host);
			break;
		}
		case 32:
			utf(in, r);
			// fall through: the article's URL follows as loadUrl writes it
		case 5: {
			List<String> received = new ArrayList<>();
			String url = loadUrl(in, r, received);
			convert(page(url, received), out, host);
			break;
		}
		case 10: {
			String action = utf(in, r);
			List<String> received = new ArrayList<>();
			received.add("POST " + action);
			decode(utf(in, r), received);
			convert(page(action, received), out, host);
			break;
		}
		case 49: {
			String url = loadUrl(in, r, new ArrayList<String>());
			in.readInt();
			in.readUTF();
			convert(page(url, new ArrayList<String>()), out, host);
			break;
		}
		case 17: {
			in.readBoolean();
			byte[] image = file("images", utf(in, r));
			in.readInt();
			in.readUTF();
			out.writeBoolean(image != null);
			if (image != null) {
				out.writeInt(image.length);
				out.write(image);
			}
			break;
		}
		default:
			throw new IOException("unknown request type " + r.type);
		}
	}

	private static Map<String, String> values(String[] q) {
		Map<String, String> v = new HashMap<>();
		String[] keys = { "symbol", "name", "price", "change", "bid", "ask", "open", "high", "low", "volume", "yearLow",
				"yearHigh", "exchange" };
		for (int i = 0; i < keys.length; i++)
			v.put(keys[i], q[i]);
		double price = Double.parseDouble(q[2]), change = Double.parseDouble(q[3]);
		v.put("change", String.format("%+.2f", change));
		v.put("percent", String.format("%+.2f%%", change * 100 / (price - change)));
		v.put("range", q[8] + " - " + q[7]);
		v.put("yearRange", q[10] + " - " + q[11]);
		v.put("previous", String.format("%.2f", price - change));
		v.put("fromLow", String.format("%+.2f", price - Double.parseDouble(q[10])));
		v.put("fromHigh", String.format("%+.2f", price - Double.parseDouble(q[11])));
		return v;
	}

	/** Reads a URL as PicoFinance.loadUrl writes it; an event:// URL carries each form's action and query. */
	private String loadUrl(DataInputStream in, Request r, List<String> received) throws IOException {
		String url = utf(in, r);
		if (url.startsWith("event://")) {
			received.add("Event " + url);
			for (int n = in.readInt(), i = 1; i <= n; i++) {
				received.add("Form " + i + " " + utf(in, r));
				decode(utf(in, r), received);
			}
		} else if (url.indexOf('?') != -1) {
			received.add("GET " + url.substring(0, url.indexOf('?')));
			decode(url.substring(url.indexOf('?') + 1), received);
		}
		return url;
	}

	private static void decode(String query, List<String> received) throws IOException {
		for (String pair : query.split("&"))
			if (!pair.isEmpty())
				received.add(URLDecoder.decode(pair.replaceFirst("=", " = "), "UTF-8"));
	}

	/** The HTML page for a URL: what a form or event sent, an image, or the page file of that name. */
	private String page(String url, List<String> received) {
		if (!received.isEmpty())
			return "<title>Received</title><p>" + String.join("<br>", received.toArray(new String[0])).replaceAll("<(?!br>)", "");
		if (url.endsWith(".png"))
			return "<title>Image</title><img src=\"" + url + "\">";
		byte[] html = file("pages", url);
		return html != null ? new String(html) : "<title>Not found</title><p>No page at " + url;
	}

	private static Map<String, String> attributes(String s) {
		Map<String, String> a = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)(?:=\"([^\"]*)\")?").matcher(s);
		while (m.find())
			a.put(m.group(1).toLowerCase(), m.group(2) == null ? "" : m.group(2));
		return a;
	}

	/** Converts an HTML page into the messages that PicoFinance.showArticle reads. */
	private void convert(String html, DataOutputStream out, String host) throws IOException {
		Matcher m = Pattern.compile("<(/?)(\\w+)([^>]*)>|([^<]+)").matcher(html);
		int style = 0;
		String open = null;
		Map<String, String> openAttributes = null, group = null;
		StringBuilder text = new StringBuilder();
		List<String[]> options = new ArrayList<>();
		while (m.find()) {
			if (m.group(4) != null) {
				String t = m.group(4).replaceAll("\\s+", " ");
				if (open != null)
					text.append(t);
				else if (!t.trim().isEmpty()) {
					out.writeByte(TEXT);
					out.writeByte(style);
					out.writeByte(0);
					out.writeUTF(t);
				}
				continue;
			}
			String tag = m.group(2).toLowerCase();
			Map<String, String> a = attributes(m.group(3));
			if (m.group(1).isEmpty()) {
				switch (tag) {
				case "title": case "suffix": case "clientid": case "alert": case "a": case "option":
					open = tag;
					openAttributes = a;
					text.setLength(0);
					break;
				case "b":
					style |= 1;
					break;
				case "i":
					style |= 2;
					break;
				case "p": case "br":
					out.writeByte(TEXT);
					out.writeByte(0);
					out.writeByte(0);
					out.writeUTF("\n");
					break;
				case "radio": case "checkbox": case "select":
					group = a;
					options.clear();
					break;
				case "img":
					image(out, a.get("src").split(","), a.containsKey("external"), a.getOrDefault("href", ""));
					break;
				case "form":
					out.writeByte(FORM_START);
					out.writeUTF(a.get("action"));
					out.writeBoolean("post".equalsIgnoreCase(a.get("method")));
					break;
				case "input":
					field(out, a);
					break;
				case "gauge":
					out.writeByte(GAUGE);
					out.writeUTF(a.get("label"));
					out.writeInt(Integer.parseInt(a.get("max")));
					out.writeInt(Integer.parseInt(a.get("value")));
					break;
				case "openurl":
					out.writeByte(OPEN_URL);
					out.writeUTF(a.get("href"));
					break;
				case "media":
					out.writeByte(MEDIA);
					out.writeUTF(a.get("src").startsWith("/") ? host + a.get("src") : a.get("src"));
					break;
				}
				continue;
			}
			if (tag.equals("b"))
				style &= ~1;
			else if (tag.equals("i"))
				style &= ~2;
			else if (tag.equals("form"))
				out.writeByte(FORM_END);
			else if (tag.equals("radio") || tag.equals("checkbox")) {
				out.writeByte(FORM_FIELD);
				out.writeByte(tag.equals("radio") ? 5 : 7);
				out.writeInt(options.size());
				for (String[] o : options) {
					out.writeUTF(group.get("name"));
					out.writeUTF(o[0]);
					out.writeUTF(o[1]);
					out.writeBoolean(o[2] != null);
				}
				out.writeUTF("");
			} else if (tag.equals("select")) {
				out.writeByte(SELECT);
				out.writeInt(options.size());
				out.writeBoolean(group.containsKey("multiple"));
				out.writeUTF(group.get("name"));
				for (String[] o : options) {
					out.writeUTF(o[1]);
					out.writeUTF(o[0]);
					out.writeBoolean(o[2] != null);
				}
			} else if (tag.equals(open)) {
				String t = text.toString().trim();
				open = null;
				if (tag.equals("title") || tag.equals("suffix") || tag.equals("clientid")) {
					out.writeByte(tag.equals("title") ? TITLE : tag.equals("suffix") ? TITLE_SUFFIX : CLIENT_ID);
					out.writeUTF(tag.equals("suffix") ? text.toString() : t);
				} else if (tag.equals("alert")) {
					pauses.add(out.size());
					out.writeByte(ALERT);
					out.writeInt(openAttributes.containsKey("title") ? 1 : 0);
					out.writeUTF(t);
					if (openAttributes.containsKey("title"))
						out.writeUTF(openAttributes.get("title"));
				} else if (tag.equals("option"))
					options.add(new String[] { openAttributes.get("value"), t, openAttributes.get("selected") });
				else if (openAttributes.get("href").startsWith("tel:")) {
					out.writeByte(PHONE);
					out.writeUTF(t);
					out.writeUTF(openAttributes.get("href"));
				} else {
					out.writeByte(LINK);
					out.writeBoolean(openAttributes.containsKey("external"));
					out.writeUTF(t);
					out.writeUTF(openAttributes.get("href"));
					out.writeByte(style);
					out.writeByte(0);
				}
			}
		}
	}

	private void image(DataOutputStream out, String[] sources, boolean external, String link) throws IOException {
		out.writeByte(IMAGE);
		out.writeBoolean(sources.length > 1);
		out.writeBoolean(external);
		if (sources.length == 1) {
			byte[] image = file("images", sources[0]);
			out.writeInt(image.length);
			out.write(image);
		}
		out.writeUTF(sources[0]);
		out.writeUTF(link);
		if (sources.length > 1) {
			out.writeInt(sources.length);
			for (String source : sources) {
				byte[] image = file("images", source);
				out.writeInt(500);
				out.writeInt(image.length);
				out.write(image);
			}
		}
	}

	private void field(DataOutputStream out, Map<String, String> a) throws IOException {
		String type = a.get("type");
		out.writeByte(FORM_FIELD);
		if (type.equals("image")) {
			byte[] image = file("images", a.get("src"));
			out.writeByte(3);
			out.writeBoolean(true);
			out.writeInt(image.length);
			out.write(image);
			out.writeUTF(a.get("alt"));
			return;
		}
		out.writeByte(type.equals("text") ? 1 : type.equals("password") ? 2 : type.equals("submit") ? 3 : 4);
		if (type.equals("submit"))
			out.writeBoolean(false);
		out.writeUTF(a.get(type.equals("submit") ? "value" : "name"));		// a button shows its label
		if (type.equals("hidden"))
			out.writeUTF(a.get("value"));
		else
			out.writeInt(Integer.parseInt(a.getOrDefault("size", "20")));
		out.writeUTF(type.equals("hidden") || type.equals("submit") ? "" : a.getOrDefault("value", ""));
		if (type.equals("submit")) {
			out.writeUTF(a.get("name"));
			out.writeUTF(a.getOrDefault("formaction", ""));
		} else if (type.equals("text"))
			out.writeBoolean(true);
	}

}
