// Stand-in for the app's server (genieApplication.URL_PREFIX), which can't be had here. JDK only.
// It answers the commands the app sends (GetSettings, Genie_GetAppInfo, Genie_GetRecommendations,
// Genie_RequestRescrape, Genie_ReportApps) and serves icons, all computed from categories.json and
// catalog.tsv beside it. Start: java stubs/server/GenieServer.java [port]   (from the project root)
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class GenieServer {
	static final Path DATA = Path.of("stubs", "server");

	/** One app of the catalog. */
	record App(String packageName, String name, String category, String developer, int installs, int rating, String description) {
	}

	private final String mCategoriesJSON;
	/** Each category's name, and the name of the grid that shows its apps (its bucket of recommendations). */
	private final Map<String, String> mBuckets = new HashMap<String, String>();
	private final Map<String, App> mCatalog = new LinkedHashMap<String, App>();
	private HttpServer mServer;
	/** Every request, one line each, as it was logged. */
	public final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	public GenieServer() throws IOException {
		mCategoriesJSON = Files.readString(DATA.resolve("categories.json"));
		Map<String, Map<String, String>> categories = new LinkedHashMap<String, Map<String, String>>();
		Matcher m = Pattern.compile("\\{[^}]*\\}").matcher(mCategoriesJSON);
		while (m.find()) {
			Map<String, String> fields = new HashMap<String, String>();
			Matcher f = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?([^\",}]*)").matcher(m.group());
			while (f.find()) {
				fields.put(f.group(1), f.group(2).trim());
			}
			categories.put(fields.get("id"), fields);
		}
		// A leaf category's grid shows the apps of its sub-categories too, so they go in its bucket.
		for (Map<String, String> category : categories.values()) {
			Map<String, String> parent = categories.get(category.get("parent_id"));
			boolean parentIsLeaf = parent != null && "true".equals(parent.get("leaf"));
			mBuckets.put(category.get("en"), parentIsLeaf ? parent.get("en") : category.get("en"));
		}
		for (String line : Files.readAllLines(DATA.resolve("catalog.tsv"))) {
			if (line.startsWith("#") || line.isBlank()) {
				continue;
			}
			String[] f = line.split("\t");
			mCatalog.put(f[0], new App(f[0], f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6]));
		}
	}

	/** Binds to 127.0.0.1; port 0 takes a free port. */
	public GenieServer start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		return this;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GenieServer server = new GenieServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("GenieServer on http://127.0.0.1:" + server.getPort() + "/es/s/Ctrl");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/icons/") && path.endsWith(".png")) {
				String pkg = path.substring("/icons/".length(), path.length() - 4);
				log("icon " + pkg);
				App app = mCatalog.get(pkg);
				if (app == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, "image/png", icon(pkg));
				}
				return;
			}
			if (!path.endsWith("/CP") || !ex.getRequestMethod().equals("POST")) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).trim();
			String query = new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8);
			int added = query.indexOf("&av=");
			log(added >= 0 ? query.substring(0, added) : query);
			Map<String, String> params = parse(query);
			String iconBase = "http://" + ex.getRequestHeaders().getFirst("Host") + "/icons/";
			String reply = reply(params, iconBase);
			send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			log("bad request: " + e);
			send(ex, 400, "text/plain", new byte[0]);
		}
	}

	private String reply(Map<String, String> params, String iconBase) {
		String command = params.getOrDefault("Command", "");
		List<String> pns = list(params.get("pns"));
		switch (command) {
			case "GetSettings":
				return "{\"status\":0,\"categories\":" + mCategoriesJSON.trim() + "}";
			case "Genie_GetAppInfo": {
				List<String> apps = new ArrayList<String>();
				for (String pkg : pns) {
					App app = mCatalog.get(pkg);
					apps.add(app == null ? "{\"PackageName\":" + q(pkg) + ",\"Status\":1}" : appJSON(app, iconBase, null));
				}
				return "{\"status\":0,\"genieapps\":[" + String.join(",", apps) + "]}";
			}
			case "Genie_GetRecommendations": {
				Set<String> left = new HashSet<String>(pns);
				left.addAll(list(params.get("bpns")));
				if ("1".equals(params.get("popup"))) {
					App of = pns.isEmpty() ? null : mCatalog.get(pns.get(0));
					List<String> apps = new ArrayList<String>();
					for (App app : mCatalog.values()) {
						if (of != null && app.category().equals(of.category()) && !left.contains(app.packageName())) {
							apps.add(appJSON(app, iconBase, new int[] { contribution(of, app), 0 }));
						}
					}
					return "{\"status\":0,\"recosForPopup\":[" + String.join(",", apps) + "]}";
				}
				Map<String, List<String>> buckets = new LinkedHashMap<String, List<String>>();
				for (App app : mCatalog.values()) {
					if (left.contains(app.packageName())) {
						continue;
					}
					App strongest = null;
					int score = 0;
					int strongestScore = 0;
					for (String pkg : pns) {
						App recommender = mCatalog.get(pkg);
						if (recommender != null && recommender.category().equals(app.category())) {
							int c = contribution(recommender, app);
							score += c;
							if (c > strongestScore) {
								strongest = recommender;
								strongestScore = c;
							}
						}
					}
					if (strongest == null) {
						continue;
					}
					String bucket = mBuckets.getOrDefault(app.category(), "Genie");
					String json = appJSON(app, iconBase, new int[] { score, strongestScore }).replaceFirst("\\}$",
							",\"PackageNameOfStrongestRecommender\":" + q(strongest.packageName()) + "}");
					buckets.computeIfAbsent(bucket, k -> new ArrayList<String>()).add(json);
				}
				List<String> parts = new ArrayList<String>();
				buckets.forEach((bucket, apps) -> parts.add(q(bucket) + ":[" + String.join(",", apps) + "]"));
				return "{\"status\":0,\"recos\":{" + String.join(",", parts) + "}}";
			}
			case "Genie_RequestRescrape":
			case "Genie_ReportApps":
				return "{\"status\":0}";
			default:
				return "{\"status\":1}";
		}
	}

	/** How much one app that the user has speaks for another of its category. */
	private static int contribution(App recommender, App app) {
		return app.rating() * 10 + Integer.toString(recommender.installs()).length();
	}

	private static String appJSON(App app, String iconBase, int[] scores) {
		StringBuilder sb = new StringBuilder("{\"PackageName\":").append(q(app.packageName()))
				.append(",\"Status\":0,\"Name\":").append(q(app.name()))
				.append(",\"Description\":").append(q(app.description()))
				.append(",\"Category\":").append(q(app.category()))
				.append(",\"Developer\":").append(q(app.developer()))
				.append(",\"InstallCount\":").append(app.installs())
				.append(",\"Rating\":").append(app.rating())
				.append(",\"IconURL\":").append(q(iconBase + app.packageName() + ".png"));
		if (scores != null) {
			sb.append(",\"Score\":").append(scores[0]).append(",\"ScoreFromStrongestRecommender\":").append(scores[1]);
		}
		return sb.append("}").toString();
	}

	/** A solid square in a colour taken from the package name. */
	private static byte[] icon(String pkg) throws IOException {
		BufferedImage image = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((pkg.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
		for (int y = 0; y < 72; y++) {
			for (int x = 0; x < 72; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static List<String> list(String csv) {
		List<String> items = new ArrayList<String>();
		if (csv != null) {
			for (String item : csv.split(",")) {
				if (!item.isEmpty()) {
					items.add(item);
				}
			}
		}
		return items;
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private void log(String line) {
		mRequests.add(line);
		System.out.println("[GenieServer] " + line);
	}
}
