// Stands in for the game platform's server that LibService calls at URLs.SERVER: answers every call from
// the request and its in-memory state, seeded from stubs/platform-data.json (or the path in -Dstub.data).
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {

	static class Account { long id; String name, password, imei, mobile, question1, answer1, question2, answer2, nickName, photoUrl, cc; }
	static class Session { String ss, imei; long userId; }
	static class Server { long serverId; String name; }
	static class Game { long id; String name, icon, unit, message; boolean prepay; int rate; List<Server> servers; }
	static class Bag { String name, iconUrl, descrip, use; int gameId, serverId, type, given; List<String> cards; Map<Long, String> claimed; }
	static class App { String name, icon, content, file, packages, version, gmType; int size, isHot; long seed, updateTime; List<String> images; }
	static class Msg { int id, isView, sendDel, takeDel; long from, to, time; String content; }
	static class Push { String appid, link, title, content; int type; }
	static class Data { List<Account> accounts; List<Session> sessions; List<Game> games; List<Bag> giftBags; List<App> apps; List<Msg> messages; List<Push> push; Map<String, String> pages; }

	/** One recorded payment order; the stand-in never marks it paid. */
	public static class Order {
		public String orderId, account, extraInfo, notifyUrl, cardNum, via;
		public double amount;
		public long gameId, serverId;
		public int payApiId;
		public boolean prepay;
		public volatile boolean paid;
	}

	static class Refusal extends RuntimeException {
		final int code;
		Refusal(int code, String message) { super(message); this.code = code; }
	}

	static class Html {
		final String text;
		Html(String text) { this.text = text; }
	}

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private final Data data;
	private final byte[] icon;
	private final Set<String> images = new HashSet<String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> smsByMobile = new HashMap<String, String>();
	private final Map<String, String> smsBySession = new HashMap<String, String>();
	private final Map<String, String> verifiedBySession = new HashMap<String, String>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final List<String> exits = new ArrayList<String>();
	private final Random random = new Random();
	private int nextMsgId, nextOrder;
	private HttpServer http;
	private ExecutorService executor;

	private PlatformServer(File dataFile) throws IOException {
		Reader in = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8);
		try {
			data = GSON.fromJson(in, Data.class);
		} finally {
			in.close();
		}
		icon = Files.readAllBytes(new File(dataFile.getAbsoluteFile().getParentFile(), "icon.png").toPath());
		for (Account a : data.accounts) images.add(a.photoUrl);
		for (Game g : data.games) images.add(g.icon);
		for (Bag b : data.giftBags) {
			images.add(b.iconUrl);
			b.claimed = new HashMap<Long, String>();
		}
		for (App a : data.apps) {
			images.add(a.icon);
			images.addAll(a.images);
			// Each app's download is filled with random bytes from its own seed, to the listed
			// size, where the real platform serves the actual package file; the same seed always
			// gives the same bytes, so full and ranged downloads of one file agree.
			byte[] bytes = new byte[a.size];
			new Random(a.seed).nextBytes(bytes);
			files.put(a.file, bytes);
		}
		for (Msg m : data.messages) nextMsgId = Math.max(nextMsgId, m.id);
	}

	public static PlatformServer start(int port) throws IOException {
		PlatformServer s = new PlatformServer(new File(System.getProperty("stub.data", "stubs/platform-data.json")));
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.executor = Executors.newFixedThreadPool(8);
		s.http.setExecutor(s.executor);
		final PlatformServer self = s;
		s.http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				self.handle(ex);
			}
		});
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	// ---- test hooks
	/** While a test holds this lock, file ranges wait before they are sent, as on a slow line. */
	public final Object slowLine = new Object();
	/** While a test holds this lock, a whole file (asked for its size) waits before it is sent. */
	public final Object slowSize = new Object();

	public synchronized String lastSmsCode(String mobile) {
		return smsByMobile.get(mobile);
	}

	public synchronized Map<String, Order> orders() {
		return new LinkedHashMap<String, Order>(orders);
	}

	/** The sessions (ss) of the game-exit notices received, in order. */
	public synchronized List<String> exits() {
		return new ArrayList<String>(exits);
	}

	public static void main(String[] a) throws IOException {
		PlatformServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8090);
		System.out.println(s.url());
	}

	// ---- transport
	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			String method = ex.getRequestMethod();
			if ("GET".equals(method) && files.containsKey(path)) {
				synchronized (ex.getRequestHeaders().containsKey("Range") ? slowLine : slowSize) {
				}
				sendFile(ex, path, files.get(path));
				return;
			}
			if ("GET".equals(method) && images.contains(path)) {
				// Every known image path, whether a photo, a game icon or an app screenshot, gets
				// the same icon.png bytes, whereas the real platform returns each image's own
				// picture.
				send(ex, 200, "image/png", icon);
				return;
			}
			Map<String, String> p = params(ex);
			Object r;
			synchronized (this) {
				r = route(method, path, p, ex.getRequestHeaders().getFirst("Accept"));
			}
			if (r instanceof Html) {
				send(ex, 200, "text/html; charset=UTF-8", ((Html) r).text.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=UTF-8", r == null ? new byte[0] : GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Refusal e) {
			send(ex, e.code, "application/json; charset=UTF-8", GSON.toJson(obj("message", e.getMessage())).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=UTF-8", GSON.toJson(obj("message", "服务器错误")).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void sendFile(HttpExchange ex, String path, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + path.substring(path.lastIndexOf('/') + 1) + "\"");
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
			send(ex, 200, "application/vnd.android.package-archive", bytes);
			return;
		}
		long len = bytes.length, from, to;
		if (m.group(1).isEmpty()) {
			from = Math.max(0, len - Long.parseLong(m.group(2)));
			to = len - 1;
		} else {
			from = Long.parseLong(m.group(1));
			to = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
		}
		if (from >= len || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
			ex.sendResponseHeaders(416, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(206, to - from + 1);
		OutputStream out = ex.getResponseBody();
		out.write(bytes, (int) from, (int) (to - from + 1));
		out.close();
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
			parse(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parse(String query, Map<String, String> p) {
		if (query == null) return;
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- routes
	private Object route(String method, String path, Map<String, String> p, String accept) {
		String key = p.containsKey("ss") ? p.get("ss") : "";
		boolean get = "GET".equals(method), post = "POST".equals(method);
		if (get && data.pages.containsKey(path)) return new Html(data.pages.get(path));
		if (post && path.equals("user/verify")) {
			checkPassword(p.get("name"), p.get("password"));
			verifiedBySession.put(key, p.get("name"));
			return null;
		}
		if (post && path.startsWith("user/exists/")) {
			account(path.substring("user/exists/".length()));
			return true;
		}
		if (post && path.equals("user/mobile")) {
			String name = verifiedBySession.get(key);
			Account a = name != null ? account(name) : user(p);
			String mobile = mobile(p.get("mobile"));
			for (Account o : data.accounts) {
				if (o != a && mobile.equals(o.mobile)) throw new Refusal(403, "该手机号已绑定其他帐号");
			}
			useCode(mobile, p.get("verifyCode"));
			a.mobile = mobile;
			return null;
		}
		if (get && path.equals("vcode/sms")) {
			String mobile = mobile(p.get("mobile"));
			if ("2".equals(p.get("type")) && byMobile(mobile) == null) throw new Refusal(404, "该手机号未绑定帐号");
			String code = String.format("%06d", random.nextInt(1000000));
			smsByMobile.put(mobile, code);
			smsBySession.put(key, code);
			// The code is only printed to standard output and kept for lastSmsCode, rather than
			// texted to the phone as the real platform does.
			System.out.println("[SMS " + mobile + "] 您的验证码是" + code + "，请勿告诉他人。");
			return "验证码已发送";
		}
		if (post && path.equals("vcode/sms")) {
			String code = smsBySession.get(key);
			if (code == null || !code.equals(p.get("verifyCode"))) throw new Refusal(400, "验证码错误");
			return null;
		}
		if (post && path.equals("password/protection")) {
			Account a = checkPassword(p.get("name"), p.get("password"));
			String q1 = p.get("question1"), a1 = p.get("answer1"), q2 = p.get("question2"), a2 = p.get("answer2");
			if (empty(q1) || empty(a1) || empty(q2) || empty(a2)) throw new Refusal(400, "请填写两个密保问题及答案");
			a.question1 = q1;
			a.answer1 = a1;
			a.question2 = q2;
			a.answer2 = a2;
			return null;
		}
		if (get && path.equals("password/protection")) {
			Account a = account(p.get("userName"));
			if (empty(a.question1)) throw new Refusal(404, "该帐号未设置密保问题");
			return obj("name", a.name, "question1", a.question1, "question2", a.question2);
		}
		if (get && path.equals("password/accounts_of_imei")) {
			Session s = session(p);
			List<String> names = new ArrayList<String>();
			for (Account a : data.accounts) {
				if (s.imei.equals(a.imei)) names.add(a.name);
			}
			return names;
		}
		if (post && path.equals("password/protection_verify")) {
			checkAnswers(p);
			return null;
		}
		if (post && path.equals("password/mobile_verify")) {
			boundAccount(p.get("name"), p.get("mobile"));
			return null;
		}
		if (post && path.equals("password/reset_by_password")) {
			Account a = checkPassword(p.get("name"), p.get("password"));
			if (empty(p.get("newPassword"))) throw new Refusal(400, "请输入新密码");
			return newPassword(a, p.get("newPassword").toLowerCase());
		}
		if (post && path.equals("password/reset_by_mobile")) {
			Account a = boundAccount(p.get("name"), p.get("mobile"));
			requirePassword(p);
			useCode(a.mobile, p.get("verifyCode"));
			return newPassword(a, md5(p.get("password")));
		}
		if (post && path.equals("password/reset_by_imei")) {
			Session s = session(p);
			Account a = account(p.get("name"));
			if (!s.imei.equals(a.imei)) throw new Refusal(403, "该帐号未绑定本设备");
			requirePassword(p);
			return newPassword(a, md5(p.get("password")));
		}
		if (post && path.equals("password/reset_by_protection")) {
			Account a = checkAnswers(p);
			requirePassword(p);
			return newPassword(a, md5(p.get("password")));
		}
		if (get && path.equals("apps")) {
			List<Object> list = new ArrayList<Object>();
			for (App a : page(data.apps, p)) {
				list.add(obj("name", a.name, "icon", a.icon, "content", a.content, "downinfo", obj("url", url() + a.file,
						"packages", a.packages, "appSize", size(a.size), "version", a.version, "gmType", a.gmType,
						"updateTime", a.updateTime, "isHot", a.isHot, "images", a.images)));
			}
			return list;
		}
		if (path.equals("message") || path.startsWith("message/")) return message(method, path, p);
		if (get && path.equals("heartbeat")) {
			long uid = user(p).id;
			int count = 0;
			for (Msg m : data.messages) {
				if (m.to == uid && m.isView == 0 && m.takeDel == 0) count++;
			}
			return obj("msgCount", count);
		}
		if (path.equals("gamecard") || path.startsWith("gamecard/")) return gamecard(get, path, p);
		if (path.startsWith("pay/")) return pay(method, path, p, accept);
		if (get && path.startsWith("push/")) {
			for (Push d : data.push) {
				if (d.appid.equals(path.substring("push/".length()))) {
					return obj("type", d.type, "link", d.link.startsWith("http") ? d.link : url() + d.link, "title", d.title, "content", d.content);
				}
			}
			throw new Refusal(404, "暂无推送消息");
		}
		if (post && path.equals("sdk/notify/exit")) {
			System.out.println("[exit] game exit, session " + key);
			exits.add(key);
			return null;
		}
		throw new Refusal(404, "请求的内容不存在");
	}

	private Object message(String method, String path, Map<String, String> p) {
		long uid = user(p).id;
		if ("POST".equals(method) && path.equals("message")) {
			Account to = byId(number(p.get("tkU"), -1));
			if (to == null) throw new Refusal(404, "用户不存在");
			if (empty(p.get("cn"))) throw new Refusal(400, "消息内容不能为空");
			Msg m = new Msg();
			m.id = ++nextMsgId;
			m.from = uid;
			m.to = to.id;
			m.content = p.get("cn");
			m.time = System.currentTimeMillis();
			data.messages.add(m);
			return obj("message", msg(m));
		}
		if ("GET".equals(method) && path.equals("message")) {
			Map<Long, Msg> latest = new LinkedHashMap<Long, Msg>();
			for (Msg m : newestFirst(uid, -1, -1)) {
				long other = m.from == uid ? m.to : m.from;
				if (!latest.containsKey(other)) latest.put(other, m);
			}
			return records(page(new ArrayList<Msg>(latest.values()), p));
		}
		if ("GET".equals(method) && path.equals("message/dialog")) {
			long other = number(p.get("u"), -1);
			List<Msg> list = page(newestFirst(uid, other, -1), p);
			Object answer = records(list);
			for (Msg m : data.messages) {
				if (m.from == other && m.to == uid) m.isView = 1;
			}
			return answer;
		}
		if ("GET".equals(method) && path.equals("message/readCount")) {
			List<Msg> list = newestFirst(uid, number(p.get("talkMan"), -1), (int) number(p.get("isView"), 0));
			List<Msg> unread = new ArrayList<Msg>();
			for (Msg m : list) {
				if (m.to == uid) unread.add(m);
			}
			Object answer = records(unread);
			for (Msg m : unread) m.isView = 1;
			return answer;
		}
		if ("DELETE".equals(method) && path.equals("message/one")) {
			for (String id : (p.containsKey("ids") ? p.get("ids") : "").split(",")) {
				Msg m = ownMessage(uid, id);
				long other = m.from == uid ? m.to : m.from;
				for (Msg d : data.messages) {
					if (d.from == uid && d.to == other) d.sendDel = 1;
					if (d.to == uid && d.from == other) d.takeDel = 1;
				}
			}
			return null;
		}
		if ("DELETE".equals(method)) {
			Msg m = ownMessage(uid, path.substring("message/".length()));
			if (m.from == uid) m.sendDel = 1;
			if (m.to == uid) m.takeDel = 1;
			return null;
		}
		throw new Refusal(404, "请求的内容不存在");
	}

	private Object gamecard(boolean get, String path, Map<String, String> p) {
		if (get && path.equals("gamecard")) {
			List<Object> list = new ArrayList<Object>();
			for (Game g : data.games) {
				for (Bag b : data.giftBags) {
					if (b.gameId == g.id) {
						list.add(obj("id", g.id, "name", g.name, "icon", g.icon));
						break;
					}
				}
			}
			return obj("gamecard", list);
		}
		Account user = sessionUser(p.get("ss"));
		if (get && path.equals("gamecard/list")) {
			Game g = game(number(p.get("gameId"), -1));
			List<Bag> bags = new ArrayList<Bag>();
			for (Bag b : data.giftBags) {
				if (b.gameId == g.id) bags.add(b);
			}
			return bags(page(bags, p), user);
		}
		if (get && path.equals("gamecard/search")) {
			String title = p.containsKey("title") ? p.get("title").trim().toLowerCase() : "";
			if (title.isEmpty()) throw new Refusal(400, "请输入搜索关键字");
			List<Bag> bags = new ArrayList<Bag>();
			for (Bag b : data.giftBags) {
				if (b.name.toLowerCase().contains(title) || game(b.gameId).name.toLowerCase().contains(title)) bags.add(b);
			}
			return bags(page(bags, p), user);
		}
		if (get && path.equals("gamecard/give")) {
			if (user == null) throw new Refusal(401, "请先登录");
			Bag bag = null;
			for (Bag b : data.giftBags) {
				if (b.gameId == number(p.get("game"), -1) && b.serverId == number(p.get("server"), -1) && b.type == number(p.get("type"), -1)) bag = b;
			}
			if (bag == null) throw new Refusal(404, "礼包不存在");
			// the client shows a refusal of a claim from total.status (name other than "success", msg[0])
			if (bag.claimed.containsKey(user.id)) return cardAnswer("fail", "您已领取过该礼包", null);
			if (bag.cards.isEmpty()) return cardAnswer("fail", "礼包已发完", null);
			String card = bag.cards.remove(0);
			bag.given++;
			bag.claimed.put(user.id, card);
			return cardAnswer("success", "领取成功", card);
		}
		throw new Refusal(404, "请求的内容不存在");
	}

	// payApiId as SDK_PayApi: 0 alipay app, 1 alipay wap, 2 tenpay wap, 3 unionpay app, 4 paypal, 5 yeepay phone card
	private Object pay(String method, String path, Map<String, String> p, String accept) {
		if ("GET".equals(method) && path.equals("pay/gameList")) {
			List<Object> list = new ArrayList<Object>();
			for (Game g : data.games) {
				if (g.prepay || !"true".equals(p.get("prpay"))) list.add(obj("id", g.id, "name", g.name));
			}
			return list;
		}
		if ("GET".equals(method) && path.startsWith("pay/server/")) {
			List<Object> list = new ArrayList<Object>();
			for (Server s : game(number(path.substring("pay/server/".length()), -1)).servers) {
				list.add(obj("serverId", s.serverId, "name", s.name));
			}
			return obj("serverList", list);
		}
		if ("GET".equals(method) && path.equals("pay/check_role")) {
			Account a = account(p.get("account"));
			server(game(number(p.get("gameId"), -1)), number(p.get("serverId"), -1));
			return a.nickName;
		}
		if ("GET".equals(method) && path.equals("pay/recharge")) {
			Game g = game(number(p.get("gameId"), -1));
			return obj("gameName", g.name, "setting", obj("rate", g.rate, "unit", g.unit, "message", g.message),
					"maxDollor", 99999, "minDollor", 0.01, "maxRmb", 99999, "minRmb", 1);
		}
		if ("POST".equals(method) && path.equals("pay/recharge")) {
			// HTML page when Accept asks for text/html and not JSON (HucnWebActivity's WebView.postUrl), else PayResult JSON (HttpManager sends no Accept)
			boolean web = accept != null && accept.contains("text/html") && !accept.contains("application/json");
			Order o = new Order();
			o.amount = decimal(p.get("amount"));
			o.gameId = number(p.get("gameId"), -1);
			o.serverId = number(p.get("serverId"), 0);
			o.prepay = "true".equals(p.get("prepay"));
			o.payApiId = (int) number(p.get("payApiId"), -1);
			Account payer = sessionUser(p.get("ss"));
			o.account = !empty(p.get("account")) ? p.get("account") : payer != null ? payer.name : null;
			o.extraInfo = p.get("extraInfo");
			o.notifyUrl = p.get("notifyUrl");
			o.cardNum = p.get("cardNum");
			o.via = web ? "web" : "api";
			Game g = game(o.gameId);
			if (!(o.amount > 0)) throw new Refusal(400, "充值金额错误");
			if (o.payApiId < 0 || o.payApiId > 5) throw new Refusal(400, "不支持的支付方式");
			if (o.payApiId == 5 && (empty(o.cardNum) || empty(p.get("cardKey")))) throw new Refusal(400, "请输入充值卡卡号和密码");
			o.orderId = "P" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++nextOrder);
			orders.put(o.orderId, o);
			String info = "orderId=" + o.orderId + "&amount=" + o.amount + "&subject=" + g.name;
			if (!web) return obj("orderId", o.orderId, "message", info);
			String back = url() + "pay/callback?orderId=" + o.orderId + "&success=" + o.paid;
			return new Html("<html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"3;url=" + back
					+ "\"><title>支付</title></head><body><h3>" + esc(g.name) + " 充值</h3><p>订单号：" + o.orderId + "</p><p>金额："
					+ o.amount + " 元</p><p>" + (o.paid ? "已支付" : "未支付") + "</p><a href=\"" + back + "\">返回</a></body></html>");
		}
		if ("GET".equals(method) && path.equals("pay/callback")) {
			Order o = order(p.get("orderId"));
			return new Html("<html><head><meta charset=\"utf-8\"><title>支付结果</title></head><body><p>订单号：" + o.orderId + "</p><p>"
					+ (o.paid ? "支付成功" : "未支付") + "</p></body></html>");
		}
		if ("POST".equals(method) && path.equals("pay/paypal/verify")) {
			Order o = order(p.get("orderId"));
			return obj("orderId", o.orderId, "message", o.paid ? "支付成功" : "未支付");
		}
		throw new Refusal(404, "请求的内容不存在");
	}

	// ---- state helpers
	private Account account(String name) {
		for (Account a : data.accounts) {
			if (a.name.equals(name)) return a;
		}
		throw new Refusal(404, "帐号不存在");
	}

	private Account byId(long id) {
		for (Account a : data.accounts) {
			if (a.id == id) return a;
		}
		return null;
	}

	private Account byMobile(String mobile) {
		for (Account a : data.accounts) {
			if (mobile.equals(a.mobile)) return a;
		}
		return null;
	}

	private Session session(Map<String, String> p) {
		for (Session s : data.sessions) {
			if (s.ss.equals(p.get("ss"))) return s;
		}
		throw new Refusal(401, "请先登录");
	}

	private Account sessionUser(String ss) {
		for (Session s : data.sessions) {
			if (s.ss.equals(ss)) return byId(s.userId);
		}
		return null;
	}

	private Account user(Map<String, String> p) {
		return byId(session(p).userId);
	}

	private Account checkPassword(String name, String password) {
		for (Account a : data.accounts) {
			if (a.name.equals(name) && password != null && a.password.equals(md5(password))) return a;
		}
		throw new Refusal(401, "帐号或密码错误");
	}

	private Account checkAnswers(Map<String, String> p) {
		Account a = account(p.get("name"));
		if (empty(a.answer1) || !a.answer1.equals(p.get("answer1")) || (!empty(p.get("answer2")) && !a.answer2.equals(p.get("answer2")))) {
			throw new Refusal(400, "密保答案错误");
		}
		return a;
	}

	private Account boundAccount(String name, String mobile) {
		Account a = account(name);
		if (a.mobile == null || !a.mobile.equals(mobile)) throw new Refusal(403, "该手机号未绑定此帐号");
		return a;
	}

	private static String mobile(String mobile) {
		if (mobile == null || !mobile.matches("1\\d{10}")) throw new Refusal(400, "手机号格式错误");
		return mobile;
	}

	private void useCode(String mobile, String code) {
		if (code == null || !code.equals(smsByMobile.get(mobile))) throw new Refusal(400, "验证码错误");
		smsByMobile.remove(mobile);
	}

	private static void requirePassword(Map<String, String> p) {
		if (empty(p.get("password"))) throw new Refusal(400, "请输入新密码");
	}

	private Object newPassword(Account a, String md5) {
		a.password = md5;
		a.cc = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		return obj("cc", a.cc);
	}

	private Game game(long id) {
		for (Game g : data.games) {
			if (g.id == id) return g;
		}
		throw new Refusal(404, "游戏不存在");
	}

	private static Server server(Game g, long id) {
		for (Server s : g.servers) {
			if (s.serverId == id) return s;
		}
		throw new Refusal(404, "游戏区服不存在");
	}

	private Order order(String orderId) {
		Order o = orders.get(orderId);
		if (o == null) throw new Refusal(404, "订单不存在");
		return o;
	}

	private Msg ownMessage(long uid, String id) {
		for (Msg m : data.messages) {
			if (String.valueOf(m.id).equals(id.trim()) && ((m.from == uid && m.sendDel == 0) || (m.to == uid && m.takeDel == 0))) return m;
		}
		throw new Refusal(404, "消息不存在");
	}

	/** The caller's messages not deleted on its side, newest first; other and isView are filters when not -1. */
	private List<Msg> newestFirst(long uid, long other, int isView) {
		List<Msg> list = new ArrayList<Msg>();
		for (int i = data.messages.size() - 1; i >= 0; i--) {
			Msg m = data.messages.get(i);
			boolean mine = (m.from == uid && m.sendDel == 0) || (m.to == uid && m.takeDel == 0);
			if (mine && (other == -1 || m.from == other || m.to == other) && (isView == -1 || m.isView == isView)) list.add(m);
		}
		Collections.sort(list, new java.util.Comparator<Msg>() {
			@Override
			public int compare(Msg a, Msg b) {
				return a.time != b.time ? (a.time < b.time ? 1 : -1) : b.id - a.id;
			}
		});
		return list;
	}

	private Map<String, Object> records(List<Msg> list) {
		List<Object> out = new ArrayList<Object>();
		for (Msg m : list) out.add(msg(m));
		return obj("pageBean", obj("recordList", out));
	}

	private Map<String, Object> msg(Msg m) {
		return obj("id", m.id, "content", m.content, "time", m.time, "isView", m.isView, "sendUser", userJson(m.from),
				"takeUser", userJson(m.to), "sendDel", m.sendDel, "takeDel", m.takeDel);
	}

	private Map<String, Object> userJson(long id) {
		Account a = byId(id);
		return a == null ? obj("id", id) : obj("id", a.id, "account", a.name, "nickName", a.nickName, "photoUrl", a.photoUrl);
	}

	private Map<String, Object> bags(List<Bag> bags, Account user) {
		List<Object> out = new ArrayList<Object>();
		for (Bag b : bags) {
			String card = user == null ? null : b.claimed.get(user.id);
			int total = b.given + b.cards.size();
			out.add(obj("name", b.name, "iconUrl", b.iconUrl, "descrip", b.descrip, "use", b.use, "card", card,
					"part", total == 0 ? 100.0 : b.given * 100.0 / total, "already", card != null,
					"gameId", b.gameId, "serverId", b.serverId, "type", b.type));
		}
		return obj("pageBean", obj("recordList", out));
	}

	private static Map<String, Object> cardAnswer(String status, String message, String card) {
		List<Object> cards = new ArrayList<Object>();
		if (card != null) cards.add(obj("card", card));
		return obj("total", obj("status", obj("name", status, "msg", Collections.singletonList(message)), "gamecard", cards));
	}

	/** pN is the page number from 1, tN the page size. */
	private static <T> List<T> page(List<T> list, Map<String, String> p) {
		int pN = (int) Math.max(1, number(p.get("pN"), 1)), tN = (int) number(p.get("tN"), 10);
		if (tN < 1) tN = 10;
		int from = Math.min(list.size(), (pN - 1) * tN);
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + tN)));
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static long number(String s, long otherwise) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static double decimal(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty() || "null".equals(s);
	}

	private static String size(int bytes) {
		return bytes >= 1024 * 1024 ? String.format("%.1fMB", bytes / 1048576.0) : (bytes / 1024) + "KB";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
