package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's feed, site and member servers on 127.0.0.1:80. Every reply is computed
 * from the request and stubs/catalogue.txt (path overridable with -Dstubserver.catalogue=...).
 * Member-service accounts, lists and submitted reviews are kept in memory.
 */
public class StubServer {

	record Cat(int id, int parent, String name, boolean products) {}
	record Retailer(int id, String name, String rating) {}
	record Store(int retailer, String name, String address, String postcode, String city, String phone, String email, double lat, double lng) {}
	record Offer(int retailer, BigDecimal price, BigDecimal shipping, String stock) {}
	record Filter(int cat, String key, String display, String source, boolean guide) {}
	record Cur(String code, BigDecimal rate, int scale) {}

	static class Product {
		int id, cat, popularity;
		String man, name, avg, ean, desc;
		List<Offer> offers = new ArrayList<>();
		Map<String, Map<String, String>> props = new LinkedHashMap<>();
		List<String[]> hist = new ArrayList<>(), xrevs = new ArrayList<>(), urevs = new ArrayList<>();
	}

	static class FavList {
		int id;
		String user, name, country, created;
		Map<String, List<String>> items = new LinkedHashMap<>();
	}

	static final Map<Integer, Cat> cats = new LinkedHashMap<>();
	static final Map<Integer, Retailer> retailers = new HashMap<>();
	static final List<Store> stores = new ArrayList<>();
	static final Map<Integer, Product> products = new LinkedHashMap<>();
	static final List<Filter> filters = new ArrayList<>();
	static final Map<String, String[]> users = new LinkedHashMap<>(); // email -> id, email, password, name
	static final Map<Integer, FavList> lists = new LinkedHashMap<>();
	static int nextUser = 1, nextList = 1;
	/** The parameters of every member-service request, in order, for a run to look at. */
	public static final Queue<Map<String, String>> memberRequests = new ConcurrentLinkedQueue<>();
	static HttpServer server;

	public static void main(String[] args) throws Exception {
		ensureStarted();
		if (server == null) {
			System.out.println("Port 80 is already in use; a stub server may already be running.");
			return;
		}
		System.out.println("Stub server listening on 127.0.0.1:80");
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Starts the server in daemon threads unless this JVM runs it already or the port is taken. */
	public static synchronized void ensureStarted() {
		if (server != null) {
			return;
		}
		try {
			load();
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 50);
			s.createContext("/", StubServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes its daemon flag from the thread that starts it.
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
		} catch (BindException e) {
			// Another class loader or process already serves the port.
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void load() throws IOException {
		if (!products.isEmpty()) {
			return;
		}
		for (String line : Files.readAllLines(Paths.get(System.getProperty("stubserver.catalogue", "stubs/catalogue.txt")), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
				case "cat", "pcat" -> cats.put(num(f[1]), new Cat(num(f[1]), num(f[2]), f[3], f[0].equals("pcat")));
				case "ret" -> retailers.put(num(f[1]), new Retailer(num(f[1]), f[2], f[3]));
				case "store" -> stores.add(new Store(num(f[1]), f[2], f[3], f[4], f[5], f[6], f[7], Double.parseDouble(f[8]), Double.parseDouble(f[9])));
				case "prod" -> {
					Product p = new Product();
					p.id = num(f[1]); p.cat = num(f[2]); p.man = f[3]; p.name = f[4];
					p.popularity = num(f[5]); p.avg = f[6]; p.ean = f[7]; p.desc = f[8];
					products.put(p.id, p);
				}
				case "props" -> {
					for (int i = 2; i < f.length; i++) {
						String[] g = f[i].split(":", 2);
						Map<String, String> m = products.get(num(f[1])).props.computeIfAbsent(g[0], k -> new LinkedHashMap<>());
						for (String kv : g[1].split(";")) {
							m.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
						}
					}
				}
				case "offers" -> {
					for (String o : f[2].split(",")) {
						String[] v = o.split(":");
						products.get(num(f[1])).offers.add(new Offer(num(v[0]), new BigDecimal(v[1]), new BigDecimal(v[2]), v[3]));
					}
				}
				case "hist" -> {
					for (String h : f[2].split(",")) {
						products.get(num(f[1])).hist.add(h.split(":"));
					}
				}
				case "xrev" -> products.get(num(f[1])).xrevs.add(Arrays.copyOfRange(f, 2, f.length));
				case "urev" -> products.get(num(f[1])).urevs.add(Arrays.copyOfRange(f, 2, f.length));
				case "filter" -> filters.add(new Filter(num(f[1]), f[2], f[3], f[4], f[5].equals("y")));
				case "user" -> addUser(f[1], f[2], f[3]);
				default -> throw new IOException("Unknown catalogue line: " + line);
			}
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		byte[] body;
		String type;
		int code = HttpURLConnection.HTTP_OK;
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getRawPath();
			boolean feed = path.equals("/feed") || path.equals("/Feed.jsp");
			Map<String, String> p = form(ex.getRequestURI().getRawQuery(), feed ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
			if ("POST".equals(ex.getRequestMethod())) {
				form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8).forEach(p::putIfAbsent);
			}
			if (host.startsWith("img.") || path.endsWith(".png")) {
				// The same solid square for every image, in a colour that follows the address.
				CRC32 crc = new CRC32();
				crc.update(path.getBytes(StandardCharsets.UTF_8));
				body = png(64, 64, (int) crc.getValue() & 0xFFFFFF);
				type = "image/png";
			} else if (feed) {
				body = feed(p, host).getBytes(StandardCharsets.ISO_8859_1);
				type = "text/xml; charset=ISO-8859-1";
			} else if (path.endsWith("/searchSuggestion.php")) {
				body = suggestions(p.getOrDefault("id", "")).getBytes(StandardCharsets.UTF_8);
				type = "text/xml; charset=UTF-8";
			} else if (path.startsWith("/api/")) {
				memberRequests.add(p);
				body = member(path.substring(5), p, host).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=UTF-8";
			} else {
				body = ("<html><head><title>" + esc(host) + "</title></head><body><h1>" + esc(host) + "</h1><p>" + esc(path)
						+ "</p></body></html>").getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=UTF-8";
			}
		} catch (Exception e) {
			code = HttpURLConnection.HTTP_INTERNAL_ERROR;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	// ---- Feed -----------------------------------------------------------------------------------

	static String feed(Map<String, String> p, String host) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		Set<Integer> cs = catIds(p.get("categories"));
		if (p.containsKey("showTopLevel") || p.containsKey("hierarchy")) {
			int parent = p.containsKey("hierarchy") ? num(p.get("hierarchy")) : 0;
			x.append("<CategoryTree>");
			for (Cat c : cats.values()) {
				if (c.parent == parent) {
					String tag = c.products ? "ProductCategory" : "Category";
					x.append('<').append(tag).append("><ID>").append(c.id).append("</ID><Name>").append(esc(c.name)).append("</Name></").append(tag).append('>');
				}
			}
			return x.append("</CategoryTree>").toString();
		}
		List<Product> inCats = products.values().stream().filter(pr -> cs == null || cs.contains(pr.cat)).collect(Collectors.toList());
		Map<String, Set<String>> chosen = chosen(p);
		if ("filters".equals(p.get("show"))) {
			x.append("<filters>");
			for (Filter f : filtersFor(cs, false)) {
				x.append("<filter><name>").append(esc(f.display)).append("</name><options>");
				options(f, inCats).forEach((name, value) -> x.append("<option><name>").append(esc(name)).append("</name><value>").append(value).append("</value></option>"));
				x.append("</options></filter>");
			}
			return x.append("</filters>").toString();
		}
		if ("1".equals(p.get("guide"))) {
			x.append("<guide><questions>");
			for (Filter f : filtersFor(cs, true)) {
				Set<String> sel = chosen.getOrDefault(f.key, Set.of());
				List<Product> base = inCats.stream().filter(pr -> matches(pr, chosen, f.key)).collect(Collectors.toList());
				StringBuilder q = new StringBuilder();
				options(f, inCats).forEach((name, value) -> {
					long n = base.stream().filter(pr -> value.equals(token(f.key, pr))).count();
					if (n > 0 || sel.contains(value)) {
						q.append("<filter display=\"").append(esc(name)).append("\" showCount=\"").append(n).append("\" selected=\"")
								.append(sel.contains(value) ? 1 : 0).append("\" value=\"").append(value).append("\" image=\"http://img.valterio.com/guide/")
								.append(value).append(".png\" attr=\"").append(f.key).append("\"/>");
					}
				});
				// A question without filters would leave the app's thumbnail list null, so it is left out.
				if (q.length() > 0) {
					x.append("<question name=\"").append(f.key).append("\" display=\"").append(esc(f.display)).append("\" attr=\"").append(f.key)
							.append("\" choosed=\"").append(!sel.isEmpty()).append("\"><filters>").append(q).append("</filters></question>");
				}
			}
			return x.append("</questions></guide>").toString();
		}

		Cur cur = currency(host);
		List<Product> list;
		if (p.containsKey("products")) {
			list = Arrays.stream(p.get("products").split(",")).map(s -> products.get(num(s))).filter(Objects::nonNull).collect(Collectors.toList());
		} else {
			String[] words = p.getOrDefault("query", "").toLowerCase().trim().split("\\s+");
			BigDecimal min = p.containsKey("price_min") ? new BigDecimal(p.get("price_min")) : null;
			BigDecimal max = p.containsKey("price_max") ? new BigDecimal(p.get("price_max")) : null;
			list = inCats.stream()
					.filter(pr -> Arrays.stream(words).allMatch(w -> (pr.name + " " + pr.man + " " + pr.desc + " " + pr.ean).toLowerCase().contains(w)))
					.filter(pr -> matches(pr, chosen, null))
					.filter(pr -> min == null || amount(lowest(pr), cur).compareTo(min) >= 0)
					.filter(pr -> max == null || amount(lowest(pr), cur).compareTo(max) <= 0)
					.collect(Collectors.toList());
			Comparator<Product> order = switch (p.getOrDefault("sortproducts", "popularity")) {
				case "name" -> Comparator.comparing(pr -> pr.name.toLowerCase());
				case "price" -> Comparator.comparing(StubServer::lowest);
				case "score" -> Comparator.comparing((Product pr) -> new BigDecimal(pr.avg)).reversed();
				default -> Comparator.comparingInt((Product pr) -> pr.popularity).reversed();
			};
			list.sort(order);
		}
		x.append("<valterio-feed currency=\"").append(cur.code).append("\" total=\"").append(list.size()).append("\">");
		if ("1".equals(p.get("showcategorymatches"))) {
			Map<Integer, Long> counts = list.stream().collect(Collectors.groupingBy(pr -> pr.cat, LinkedHashMap::new, Collectors.counting()));
			x.append("<matching-categories>");
			counts.entrySet().stream().sorted(Map.Entry.<Integer, Long>comparingByValue().reversed()).forEach(e -> x.append("<matching-category count=\"")
					.append(e.getValue()).append("\"><id>").append(e.getKey()).append("</id><name>").append(esc(cats.get(e.getKey()).name)).append("</name></matching-category>"));
			x.append("</matching-categories>");
		}
		int start = p.containsKey("startproducts") ? num(p.get("startproducts")) : 0;
		int limit = p.containsKey("limit") ? num(p.get("limit")) : 1000;
		x.append("<products>");
		for (Product pr : list.subList(Math.min(start, list.size()), Math.min(start + limit, list.size()))) {
			product(x, pr, p, host, cur);
		}
		return x.append("</products></valterio-feed>").toString();
	}

	static void product(StringBuilder x, Product pr, Map<String, String> p, String host, Cur cur) {
		String site = host.startsWith("feed.") ? "www." + host.substring(5) : "www.valterio.at";
		String country = country(host);
		BigDecimal high = pr.offers.stream().map(Offer::price).max(Comparator.naturalOrder()).orElseThrow();
		x.append("<product><id>").append(pr.id).append("</id><name>").append(esc(pr.name)).append("</name><manufacturer>").append(esc(pr.man))
				.append("</manufacturer><description>").append(esc(pr.desc)).append("</description><category-id>").append(pr.cat)
				.append("</category-id><category>").append(esc(cats.get(pr.cat).name)).append("</category><image-url>http://img.valterio.com/product/")
				.append(pr.id).append(".png</image-url><lowest-price currency=\"").append(cur.code).append("\">").append(money(lowest(pr), cur))
				.append("</lowest-price><highest-price currency=\"").append(cur.code).append("\">").append(money(high, cur))
				.append("</highest-price><number-of-retailers>").append(pr.offers.size()).append("</number-of-retailers><popularity><average>")
				.append(pr.avg).append("</average></popularity>");
		if ("1".equals(p.get("show_user_reviews"))) {
			x.append("<rating type=\"consumer\"><num-ratings>").append(pr.urevs.size()).append("</num-ratings></rating>");
		}
		if ("1".equals(p.get("show_expert_reviews"))) {
			x.append("<rating type=\"professional\"><num-ratings>").append(pr.xrevs.size()).append("</num-ratings></rating>");
		}
		// prices=N gives up to N offers (absent: all); sortprices orders them by price (8: with shipping).
		int maxOffers = p.containsKey("prices") ? num(p.get("prices")) : Integer.MAX_VALUE;
		if (maxOffers > 0) {
			List<Offer> offers = new ArrayList<>(pr.offers);
			if (p.containsKey("sortprices")) {
				offers.sort(Comparator.comparing("8".equals(p.get("sortprices")) ? (Offer o) -> o.price.add(o.shipping) : Offer::price));
			}
			x.append("<retailers>");
			for (Offer o : offers.subList(0, Math.min(maxOffers, offers.size()))) {
				Retailer r = retailers.get(o.retailer);
				x.append("<retailer><id>").append(r.id).append("</id><name>").append(esc(r.name)).append("</name><logo width=\"88\">http://img.valterio.com/logo/")
						.append(r.id).append(".png</logo><link>http://").append(site).append("/go/").append(r.id).append('-').append(pr.id)
						.append("/</link><price currency=\"").append(cur.code).append("\">").append(money(o.price, cur))
						.append("</price><price-with-shipping-min currency=\"").append(cur.code).append("\">").append(money(o.price.add(o.shipping), cur))
						.append("</price-with-shipping-min><stock-info>").append(esc(o.stock)).append("</stock-info><rating>").append(r.rating).append("</rating></retailer>");
			}
			x.append("</retailers>");
		}
		if ("properties".equals(p.get("show"))) {
			x.append("<properties>");
			pr.props.forEach((group, m) -> {
				x.append("<group><name>").append(esc(group)).append("</name>");
				m.forEach((k, v) -> x.append("<property><name>").append(esc(k)).append("</name><value>").append(esc(v)).append("</value></property>"));
				x.append("</group>");
			});
			x.append("</properties>");
		}
		if ("1".equals(p.get("historyprice")) && !pr.hist.isEmpty()) {
			x.append("<historyprices start=\"").append(pr.hist.get(0)[0]).append("\" end=\"").append(pr.hist.get(pr.hist.size() - 1)[0]).append("\">");
			for (String[] h : pr.hist) {
				x.append("<price date=\"").append(h[0]).append("\" currency=\"").append(cur.code).append("\">").append(money(new BigDecimal(h[1]), cur)).append("</price>");
			}
			x.append("</historyprices>");
		}
		if (p.containsKey("nr_local_stores")) {
			double lat = Double.parseDouble(p.getOrDefault("lat", "0")), lng = Double.parseDouble(p.getOrDefault("lng", "0"));
			List<Store> near = stores.stream().filter(s -> pr.offers.stream().anyMatch(o -> o.retailer == s.retailer))
					.sorted(Comparator.comparingDouble(s -> km(lat, lng, s))).limit(num(p.get("nr_local_stores"))).collect(Collectors.toList());
			x.append("<localstores total=\"").append(near.size()).append("\">");
			for (Store s : near) {
				x.append("<localstore><retailer-id>").append(s.retailer).append("</retailer-id><retailer-name>").append(esc(s.name))
						.append("</retailer-name><address>").append(esc(s.address)).append("</address><postcode>").append(esc(s.postcode))
						.append("</postcode><postalcity>").append(esc(s.city)).append("</postalcity><phoneNr>").append(esc(s.phone))
						.append("</phoneNr><email>").append(esc(s.email)).append("</email>");
				if ("true".equals(p.get("show_coordinates"))) {
					x.append("<longitude>").append(s.lng).append("</longitude><latitude>").append(s.lat).append("</latitude>");
				}
				x.append("<distance>").append(String.format(Locale.US, "%.1f km", km(lat, lng, s))).append("</distance></localstore>");
			}
			x.append("</localstores>");
		}
		// Full reviews only for the review pages, which ask for a range (revstart, revcount).
		int from = p.containsKey("revstart") ? num(p.get("revstart")) - 1 : 0;
		int count = p.containsKey("revcount") ? num(p.get("revcount")) : 0;
		if (count > 0 && "1".equals(p.get("show_expert_reviews"))) {
			x.append("<expertreviews>");
			for (int i = Math.max(from, 0); i < Math.min(from + count, pr.xrevs.size()); i++) {
				String[] r = pr.xrevs.get(i);
				x.append("<expertreview><expert><id>").append(i + 1).append("</id><name>").append(esc(r[0])).append("</name><logo>http://img.valterio.com/expert/")
						.append(slug(r[0])).append(".png</logo></expert><review><id>").append(pr.id).append('-').append(i + 1).append("</id><title>").append(esc(r[1]))
						.append("</title><link>http://").append(site).append("/expert-review/").append(pr.id).append('-').append(i + 1).append("/</link><country>")
						.append(country).append("</country><language>").append(language(country)).append("</language><date>").append(r[2])
						.append("</date><rating><value>").append(r[3]).append("</value><maxvalue>").append(r[4]).append("</maxvalue></rating><summary>")
						.append(esc(r[5])).append("</summary><verdict>").append(esc(r[6])).append("</verdict><pros>");
				for (String s : r[7].split(";")) x.append("<pro>").append(esc(s)).append("</pro>");
				x.append("</pros><cons>");
				for (String s : r[8].split(";")) x.append("<con>").append(esc(s)).append("</con>");
				x.append("</cons></review></expertreview>");
			}
			x.append("</expertreviews>");
		}
		if (count > 0 && "1".equals(p.get("show_user_reviews"))) {
			x.append("<userreviews>");
			synchronized (StubServer.class) {
				for (int i = Math.max(from, 0); i < Math.min(from + count, pr.urevs.size()); i++) {
					String[] r = pr.urevs.get(i);
					x.append("<userreview><id>").append(pr.id).append('-').append(i + 1).append("</id><country>").append(esc(r[1])).append("</country><username>")
							.append(esc(r[0])).append("</username><items>");
					String[][] items = {{"Score", r[2] + "/5", "score"}, {"Title", r[3], "string"}, {"Summary", r[4], "string"}, {"Pros", r[5], "string"}, {"Cons", r[6], "string"}};
					for (String[] it : items) {
						x.append("<item><title>").append(it[0]).append("</title><answer>").append(esc(it[1])).append("</answer><answertype>").append(it[2]).append("</answertype></item>");
					}
					x.append("</items></userreview>");
				}
			}
			x.append("</userreviews>");
		}
		x.append("</product>");
	}

	/** The given category ids and all their descendants; null when none are given. */
	static Set<Integer> catIds(String param) {
		if (param == null || param.isBlank()) {
			return null;
		}
		Set<Integer> ids = Arrays.stream(param.split(",")).map(StubServer::num).collect(Collectors.toCollection(HashSet::new));
		for (boolean grew = true; grew; ) {
			grew = false;
			for (Cat c : cats.values()) {
				grew |= ids.contains(c.parent) && ids.add(c.id);
			}
		}
		return ids;
	}

	static List<Filter> filtersFor(Set<Integer> cs, boolean guideOnly) {
		Map<String, Filter> byKey = new LinkedHashMap<>();
		for (Filter f : filters) {
			if (cs != null && cs.contains(f.cat) && (f.guide || !guideOnly)) {
				byKey.putIfAbsent(f.key, f);
			}
		}
		return new ArrayList<>(byKey.values());
	}

	/** The source value of filter key for a product, e.g. "Acme" for "brand"; null if it has none. */
	static String sourceValue(String key, Product pr) {
		Filter f = filters.stream().filter(fl -> fl.key.equals(key)).findFirst().orElse(null);
		if (f == null) {
			return null;
		}
		if (f.source.equals("manufacturer")) {
			return pr.man;
		}
		return pr.props.values().stream().map(m -> m.get(f.source)).filter(Objects::nonNull).findFirst().orElse(null);
	}

	/** Filter values have the form key-slug, e.g. "brand-acme" or "os-zen-os". */
	static String token(String key, Product pr) {
		String v = sourceValue(key, pr);
		return v == null ? null : key + "-" + slug(v);
	}

	static Map<String, String> options(Filter f, List<Product> list) {
		Map<String, String> m = new TreeMap<>();
		for (Product pr : list) {
			String v = sourceValue(f.key, pr);
			if (v != null) {
				m.put(v, token(f.key, pr));
			}
		}
		return m;
	}

	/** Chosen filter values from every filter_N parameter, grouped by key. */
	static Map<String, Set<String>> chosen(Map<String, String> p) {
		Map<String, Set<String>> m = new HashMap<>();
		p.forEach((k, v) -> {
			if (k.startsWith("filter_")) {
				for (String t : v.split(",")) {
					if (t.contains("-")) {
						m.computeIfAbsent(t.substring(0, t.indexOf('-')), key -> new HashSet<>()).add(t);
					}
				}
			}
		});
		return m;
	}

	/** Values of one key are alternatives; different keys must all match. skipKey is ignored. */
	static boolean matches(Product pr, Map<String, Set<String>> chosen, String skipKey) {
		return chosen.entrySet().stream().allMatch(e -> e.getKey().equals(skipKey) || e.getValue().contains(token(e.getKey(), pr)));
	}

	static BigDecimal lowest(Product pr) {
		return pr.offers.stream().map(Offer::price).min(Comparator.naturalOrder()).orElseThrow();
	}

	static Cur currency(String host) {
		if (host.endsWith(".se")) return new Cur("SEK", new BigDecimal("11.5"), 0);
		if (host.endsWith(".dk")) return new Cur("DKK", new BigDecimal("7.45"), 0);
		if (host.endsWith(".co.uk")) return new Cur("GBP", new BigDecimal("0.85"), 2);
		return new Cur("EUR", BigDecimal.ONE, 2);
	}

	static BigDecimal amount(BigDecimal eur, Cur cur) {
		return eur.multiply(cur.rate).setScale(cur.scale, RoundingMode.HALF_UP).setScale(2);
	}

	static String money(BigDecimal eur, Cur cur) {
		return amount(eur, cur).toPlainString();
	}

	static double km(double lat, double lng, Store s) {
		double dLat = Math.toRadians(s.lat - lat), dLng = Math.toRadians(s.lng - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(s.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Country code of a host, as in the favourite-list abbreviations: at dk fr de se uk. */
	static String country(String host) {
		return host.endsWith(".co.uk") ? "uk" : host.substring(host.lastIndexOf('.') + 1);
	}

	static String language(String country) {
		return switch (country) {
			case "dk" -> "da";
			case "fr" -> "fr";
			case "se" -> "sv";
			case "uk" -> "en";
			default -> "de";
		};
	}

	// ---- Site -----------------------------------------------------------------------------------

	static String suggestions(String text) {
		String t = text.toLowerCase().trim();
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><suggestions><f n=\"Keyword.txt\">");
		if (!t.isEmpty()) {
			Set<String> words = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			for (Product pr : products.values()) {
				words.add(pr.man);
				words.add(pr.name);
			}
			words.stream().filter(w -> w.toLowerCase().contains(t)).sorted(Comparator.comparing((String w) -> !w.toLowerCase().startsWith(t)))
					.limit(10).forEach(w -> x.append("<pn>").append(esc(w)).append("</pn>"));
		}
		return x.append("</f></suggestions>").toString();
	}

	// ---- Member service -------------------------------------------------------------------------

	static String[] addUser(String email, String password, String name) {
		String[] u = {String.valueOf(nextUser++), email, password, name};
		users.put(email.toLowerCase(), u);
		return u;
	}

	static String[] userById(String id) {
		return users.values().stream().filter(u -> u[0].equals(id)).findFirst().orElse(null);
	}

	static String status(int status, String message) {
		return "{\"status\":" + status + ",\"message\":\"" + jesc(message) + "\"}";
	}

	static synchronized String member(String op, Map<String, String> p, String host) {
		String[] user = userById(p.getOrDefault("userId", p.getOrDefault("uid", "")));
		FavList list = lists.get(p.containsKey("listId") ? num(p.get("listId")) : -1);
		if (list != null && user != null && !list.user.equals(user[0])) {
			list = null;
		}
		switch (op) {
			case "registration": {
				String email = p.get("email"), password = p.get("password"), name = p.get("username");
				if (email == null || password == null || name == null || email.isEmpty() || password.isEmpty() || name.isEmpty()) return status(200, "Missing parameter");
				if (users.containsKey(email.toLowerCase())) return status(201, "Email already registered");
				String[] u = addUser(email, password, name);
				return "{\"status\":100,\"userId\":\"" + u[0] + "\",\"message\":\"Account created, an activation mail was sent\"}";
			}
			case "login": {
				String[] u = users.get(String.valueOf(p.get("email")).toLowerCase());
				if (u == null) return status(202, "Unknown email");
				if (!u[2].equals(p.get("password"))) return status(203, "Wrong password");
				return "{\"status\":100,\"userId\":\"" + u[0] + "\",\"userName\":\"" + jesc(u[3]) + "\"}";
			}
			case "get-my-lists": {
				if (user == null) return status(204, "Unknown user");
				String country = p.get("country");
				return "{\"status\":100,\"lists\":[" + lists.values().stream().filter(l -> l.user.equals(user[0]) && (country == null || country.equals(l.country)))
						.map(StubServer::listJson).collect(Collectors.joining(",")) + "]}";
			}
			case "create-my-list": {
				if (user == null) return status(204, "Unknown user");
				String name = p.get("listName"), country = p.getOrDefault("country", "");
				if (name == null || name.isEmpty()) return status(200, "Missing parameter");
				if (lists.values().stream().anyMatch(l -> l.user.equals(user[0]) && l.country.equals(country) && l.name.equals(name))) return status(205, "A list with that name exists");
				FavList l = new FavList();
				l.id = nextList++; l.user = user[0]; l.name = name; l.country = country;
				l.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				lists.put(l.id, l);
				return "{\"status\":100,\"listId\":\"" + l.id + "\"}";
			}
			case "delete-my-list": {
				if (user == null) return status(204, "Unknown user");
				if (list == null) return status(206, "Unknown list");
				lists.remove(list.id);
				return status(100, "List deleted");
			}
			case "insert-my-list-item": {
				if (user == null) return status(204, "Unknown user");
				if (list == null) return status(206, "Unknown list");
				String pid = p.get("pid"), cid = p.get("cid");
				if (pid == null || cid == null) return status(200, "Missing parameter");
				List<String> ids = list.items.computeIfAbsent(cid, k -> new ArrayList<>());
				if (!ids.contains(pid)) ids.add(pid);
				return status(100, "Item added");
			}
			case "delete-my-list-item": {
				if (user == null) return status(204, "Unknown user");
				if (list == null) return status(206, "Unknown list");
				String pid = p.get("productId");
				boolean removed = list.items.values().stream().map(ids -> ids.remove(pid)).reduce(false, Boolean::logicalOr);
				list.items.values().removeIf(List::isEmpty);
				return removed ? status(100, "Item removed") : status(207, "Item not in list");
			}
			case "review": {
				if (user == null) return status(204, "Unknown user");
				Product pr = products.get(p.containsKey("pid") ? num(p.get("pid")) : -1);
				if (pr == null) return status(208, "Unknown product");
				int rating = num(p.getOrDefault("rating", "0"));
				if (rating < 1 || rating > 5 || p.get("title") == null || p.get("summary") == null) return status(200, "Missing parameter");
				pr.urevs.add(new String[]{user[3], country(host), String.valueOf(rating), p.get("title"), p.get("summary"),
						p.getOrDefault("strengths", ""), p.getOrDefault("weaknesses", "")});
				return status(100, "Review saved");
			}
			default:
				return status(404, "Unknown method " + op);
		}
	}

	/** Keys as FavoriteList reads them; items maps category ids to product ids ({} when empty). */
	static String listJson(FavList l) {
		String items = l.items.entrySet().stream().map(e -> "\"" + e.getKey() + "\":["
				+ e.getValue().stream().map(v -> "\"" + jesc(v) + "\"").collect(Collectors.joining(",")) + "]").collect(Collectors.joining(",", "{", "}"));
		int count = l.items.values().stream().mapToInt(List::size).sum();
		return "{\"ID\":\"" + l.id + "\",\"UserID\":\"" + l.user + "\",\"Name\":\"" + jesc(l.name) + "\",\"Country\":\"" + jesc(l.country)
				+ "\",\"ProductCount\":\"" + count + "\",\"CreatedDate\":\"" + l.created + "\",\"items\":" + items + "}";
	}

	// ---- Helpers --------------------------------------------------------------------------------

	/** Query or form parameters; the first value of a repeated name wins. */
	static Map<String, String> form(String raw, Charset cs) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				if (!kv.isEmpty()) {
					int i = kv.indexOf('=');
					m.putIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), cs), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), cs));
				}
			}
		}
		return m;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String slug(String s) {
		return s.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	/** XML text and attribute escaping; non-ASCII as character references so any declared encoding holds. */
	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&' -> b.append("&amp;");
				case '<' -> b.append("&lt;");
				case '>' -> b.append("&gt;");
				case '"' -> b.append("&quot;");
				case '\'' -> b.append("&apos;");
				default -> b.append(c > 126 ? "&#" + (int) c + ";" : String.valueOf(c));
			}
		}
		return b.toString();
	}

	static String jesc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 || c > 126 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.toString();
	}

	/** A solid RGB PNG of the given size. */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) {
						z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			new DataOutputStream(ihdr).writeInt(w);
			new DataOutputStream(ihdr).writeInt(h);
			ihdr.write(new byte[]{8, 2, 0, 0, 0});
			chunk(d, "IHDR", ihdr.toByteArray());
			chunk(d, "IDAT", raw.toByteArray());
			chunk(d, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
