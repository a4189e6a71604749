// Stand-in for the app's gone server: answers every URL MamaConfig gives, from what it holds in memory.
package cn.lorrelix.mama.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import cn.lorrelix.mama.server.Store.Answer;
import cn.lorrelix.mama.server.Store.Cat;
import cn.lorrelix.mama.server.Store.Question;
import cn.lorrelix.mama.server.Store.User;

public class MamaServer {
	private static MamaServer running;

	final Store store;
	/** The base URL the app is given; picture and avatar URLs start with it. */
	private final String base;
	/** While set, every request is answered 503, as if the server were gone. */
	volatile boolean down;
	/** Tests: the path whose next request gets cannedAnswer instead of its own answer. */
	volatile String cannedPath, cannedAnswer;

	public MamaServer(String base, int port) throws IOException {
		this.base = base;
		store = new Store(Paths.get(System.getProperty("mama.server.data", "stubs/server/data")));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::exchange);
		http.start();
	}

	/** Starts the server at the port of the "mama.server" base URL, once. */
	public static synchronized MamaServer ensureStarted() {
		if (running == null) {
			String base = System.getProperty("mama.server", "http://localhost:8089");
			int port = URI.create(base).getPort();
			try {
				running = new MamaServer(base, port < 0 ? 80 : port);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return running;
	}

	public static void main(String[] args) throws IOException {
		String base = args.length > 0 ? "http://localhost:" + args[0] : System.getProperty("mama.server", "http://localhost:8089");
		running = new MamaServer(base, URI.create(base).getPort());
		System.out.println(base);
	}

	private void exchange(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type = "application/json; charset=utf-8";
		int code = 200;
		if (down) {
			ex.sendResponseHeaders(503, -1);
			ex.close();
			return;
		}
		try {
			if (path.startsWith("/files/")) {
				body = store.files.getOrDefault(path.substring(7), store.pictures.get(path.substring(7)));
				type = path.endsWith(".apk") ? "application/vnd.android.package-archive"
						: "image/" + path.substring(path.lastIndexOf('.') + 1).replace("jpg", "jpeg");
				if (body == null) {
					body = new byte[0];
					code = 404;
				}
			} else if (path.equals(cannedPath)) {
				cannedPath = null;
				body = cannedAnswer.getBytes(StandardCharsets.UTF_8);
			} else {
				Forms f = new Forms(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"),
						ex.getRequestBody().readAllBytes());
				Object answer = signed(path, f) ? route(path, f) : fail(-1, "签名错误");
				if (answer == null) {
					answer = fail(1, "接口不存在");
					code = 404;
				}
				body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			body = Json.write(fail(1, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
			code = 500;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A request with a "token" field must carry the MD5 of its other text fields, k=v&... in key order, plus the secret. */
	private static boolean signed(String path, Forms f) {
		String token = f.fields.get("token");
		if (token == null) {
			return true;
		}
		String secret = path.equals("/mamaRequired") ? "lorrelix-ask-2"
				: path.matches("/(newUserBind|existUserBind)(Weibo|Qq)|/uploadAvatar") ? "lorrelix-ask-3" : "lorrelix-ask-1";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : f.fields.entrySet()) {
			if (!e.getKey().equals("token")) {
				sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return md5(sb + secret).equals(token);
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object route(String path, Forms f) {
		switch (path) {
		case "/register": return register(f);
		case "/login": return login(f);
		case "/loginWeibo": return thirdPartyLogin("weibo:" + f.get("uid"), "微博用户");
		case "/loginQq": return thirdPartyLogin("qq:" + f.get("openid"), "QQ用户");
		case "/loginWX": return thirdPartyLogin("wx:" + (f.get("unionid").isEmpty() ? f.get("openid") : f.get("unionid")), "微信用户");
		case "/finalLogin": return finalLogin(f);
		case "/newUserBindWeibo": return newUserBind(f, "weibo:" + f.get("weibo_uid"), "此微博已经绑定啦");
		case "/newUserBindQq": return newUserBind(f, "qq:" + f.get("openid"), "此QQ已经绑定啦");
		case "/existUserBindWeibo": return existUserBind(f, "weibo:" + f.get("weibo_uid"), "此微博已经绑定啦");
		case "/existUserBindQq": return existUserBind(f, "qq:" + f.get("openid"), "此QQ已经绑定啦");
		case "/pushDevice":
			store.devices.put(f.get("send_token"), store.userByHash(f.get("hash")));
			return ok("设备注册成功", map());
		case "/userInfo": return userInfo(f);
		case "/updateBirthday": return updateBirthday(f);
		case "/uploadAvatar": return uploadAvatar(f);
		case "/cityList": return cityList();
		case "/stage": return stage();
		case "/cate": return cate();
		case "/hotKeywords": return hotKeywords(f);
		case "/sameAge":
		case "/motherAskReadNext":
			return list(f, "psize", q -> q.ageid == num(f.get("ageid")));
		case "/sameCity": return list(f, "psize", q -> q.cityid == num(f.get("cityid")));
		case "/mamaRequired": return mamaRequired(f);
		case "/answerLibrary": {
			String status = f.get("status");
			return list(f, "limit", q -> q.cid2 == num(f.get("cid2")) && (status.equals("0") || status.equals(q.status)));
		}
		case "/aboutMe": {
			String ckey = f.get("ckey");
			return list(f, "psize", q -> q.ageid == num(f.get("ageid"))
					&& (ckey.isEmpty() || ckey.equals("0") || ckey.equals(String.valueOf(q.cid1))));
		}
		case "/askMe": {
			User u = store.user(f.get("touid"));
			return list(f, "psize", q -> u != null && q.to == u);
		}
		case "/myAsk": {
			User u = store.user(f.get("userid"));
			return list(f, "psize", q -> q.author == u);
		}
		case "/myAnswer": {
			User u = store.user(f.get("userid"));
			return list(f, "psize", q -> u != null && store.answeredBy(q, u));
		}
		case "/myCollection": return myCollection(f);
		case "/searchQueList": return searchQueList(f);
		case "/relatedQuestion": return relatedQuestion(f);
		case "/answerDetail": return answerDetail(f);
		case "/addAnswer": return addAnswer(f);
		case "/storageQuestion": return storageQuestion(f);
		case "/adoptAnswer": return adoptAnswer(f);
		case "/submitQuestion": return submitQuestion(f, "");
		case "/askSb": return submitQuestion(f, f.get("to_uid"));
		case "/editQuestion": return editQuestion(f);
		case "/editAnswer": return editAnswer(f);
		case "/newMsg": return newMsg(f);
		case "/countReset": return countReset(f);
		case "/globalMsg": return globalMsg();
		case "/version":
			return ok("获取成功", map("version", store.version[0], "description", store.version[1], "url", abs(store.version[2])));
		case "/sns/oauth2/access_token":
			// Any non-empty code is accepted, as often as it is sent, and appid and secret are not
			// checked, unlike WeChat, where a code works once and a wrong appid or secret gives an
			// errcode.
			return f.get("code").isEmpty() ? map("errcode", 40029, "errmsg", "invalid code") : wxToken("o" + md5(f.get("code")).substring(0, 27));
		case "/sns/oauth2/refresh_token": {
			String openid = store.wxRefresh.get(f.get("refresh_token"));
			return openid == null ? map("errcode", 40030, "errmsg", "invalid refresh_token") : wxToken(openid);
		}
		case "/sns/userinfo": return wxUserInfo(f);
		default: return null;
		}
	}

	// ---- envelope and helpers

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> ok(String msg, Object data) {
		return map("status", 1, "errno", 0, "errmsg", map("errno", 0, "msg", msg), "message", msg, "data", data);
	}

	static Map<String, Object> fail(int errno, String msg) {
		return map("status", 0, "errno", errno, "errmsg", map("errno", errno, "msg", msg), "message", msg, "data", map());
	}

	static Map<String, Object> expired() {
		return fail(-2, "登录已过期，请重新登录");
	}

	/** A number sent as text; -1 when it is empty or not a number. */
	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private String abs(String url) {
		return url.startsWith("/") ? base + url : url;
	}

	private String username(User u) {
		return u == null ? "游客" : u.username;
	}

	// ---- accounts

	private Object register(Forms f) {
		String username = f.get("username");
		if (username.trim().isEmpty()) {
			return fail(1, "用户名不能为空");
		}
		if (f.get("password").isEmpty()) {
			return fail(1, "密码不能为空");
		}
		if (!f.get("password").equals(f.get("confirm_password"))) {
			return fail(1, "两次输入的密码不一致");
		}
		if (store.userByName(username) != null) {
			return fail(1, "用户名已存在");
		}
		User u = store.newUser(username);
		u.password = f.get("password");
		u.email = f.get("email");
		return ok("注册成功", map("uid", String.valueOf(u.uid), "hash", u.hash, "username", u.username));
	}

	private Object login(Forms f) {
		User u = store.userByName(f.get("username"));
		if (u == null || !f.get("password").equals(u.password)) {
			return fail(1, "用户名或密码错误");
		}
		return ok("登录成功", loginData(u));
	}

	private Object thirdPartyLogin(String key, String prefix) {
		if (key.endsWith(":")) {
			return fail(1, "授权失败，请重试");
		}
		return ok("登录成功", loginData(store.thirdParty(key, prefix)));
	}

	private Object finalLogin(Forms f) {
		User u = store.user(f.get("uid"));
		if (u == null || u.connectToken.isEmpty() || !u.connectToken.equals(f.get("connect_token"))) {
			return fail(1, "登录失败，请重新登录");
		}
		return ok("登录成功", loginData(u));
	}

	/** What every login answers; lastlogin is the time of the login before this one. */
	private Map<String, Object> loginData(User u) {
		int ageid = store.ageid(u);
		Map<String, Object> data = map("uid", String.valueOf(u.uid), "hash", u.hash, "username", u.username,
				"ageid", String.valueOf(ageid), "age", store.age(ageid), "city", store.city(u.cityid),
				"cityid", String.valueOf(u.cityid), "baby_age", u.bday, "lastlogin", u.lastlogin,
				"connect_qq", store.bound(u, "qq"), "connect_weibo", store.bound(u, "weibo"));
		u.lastlogin = Store.now();
		return data;
	}

	private Object newUserBind(Forms f, String key, String boundMsg) {
		String username = f.get("username");
		if (key.endsWith(":")) {
			return fail(1, "绑定失败，请重试");
		}
		if (store.bindings.containsKey(key)) {
			return fail(1, boundMsg);
		}
		if (username.trim().isEmpty()) {
			return fail(1, "用户名不能为空");
		}
		if (store.userByName(username) != null) {
			return fail(1, "用户名已存在");
		}
		String bday = birthday(f.get("bb_birthday"));
		if (bday == null) {
			return fail(1, "日期格式错误");
		}
		User u = store.newUser(username);
		u.bday = bday;
		u.bbType = f.get("bb_type");
		u.connectToken = Store.newToken();
		u.bindTime = Store.now();
		String cityname = f.get("cityname").replaceAll("市$", "");
		for (Map.Entry<Integer, String> c : store.cities.entrySet()) {
			if (c.getValue().equals(cityname)) {
				u.cityid = c.getKey();
			}
		}
		store.bindings.put(key, u);
		return ok("注册成功", map("uid", String.valueOf(u.uid), "username", u.username, "bb_type", u.bbType,
				"bb_birthday", u.bday, "avatar", u.avatar, "connect_token", u.connectToken, "time", String.valueOf(u.bindTime)));
	}

	private Object existUserBind(Forms f, String key, String boundMsg) {
		User u = store.user(f.get("uid"));
		if (u == null) {
			return fail(1, "用户不存在");
		}
		if (key.endsWith(":")) {
			return fail(1, "绑定失败，请重试");
		}
		User other = store.bindings.get(key);
		if (other != null && other != u) {
			return fail(1, boundMsg);
		}
		store.bindings.put(key, u);
		return ok("绑定成功", map());
	}

	private Object userInfo(Forms f) {
		if (store.userByHash(f.get("hash")) == null) {
			return expired();
		}
		User u = store.user(f.get("uid"));
		if (u == null) {
			return fail(1, "用户不存在");
		}
		int ageid = store.ageid(u);
		return ok("获取成功", map("uid", String.valueOf(u.uid), "username", u.username, "avatar", u.avatar,
				"credits", store.credits(u), "city", store.city(u.cityid), "cityid", String.valueOf(u.cityid),
				"ageid", String.valueOf(ageid), "age", store.age(ageid), "bday", u.bday,
				"questions", store.questionsOf(u), "answers", store.answered(u), "caina", store.adopted(u),
				"favorites", u.favorites.size(), "toquestions", store.askedTo(u)));
	}

	/** "0" (no date) or a y-M-d date as yyyy-MM-dd; null when it is neither. */
	private static String birthday(String s) {
		if (s.equals("0")) {
			return "0000-00-00";
		}
		try {
			return LocalDate.parse(s, DateTimeFormatter.ofPattern("y-M-d")).toString();
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	private Object updateBirthday(Forms f) {
		User u = store.userByHash(f.get("hash"));
		if (u == null) {
			return expired();
		}
		String bday = birthday(f.get("bb_birthday"));
		if (bday == null) {
			return fail(1, "日期格式错误");
		}
		u.bday = bday;
		int ageid = store.ageid(u);
		return ok("宝宝生日设置成功", map("bday", u.bday, "ageid", String.valueOf(ageid), "age", store.age(ageid)));
	}

	private Object uploadAvatar(Forms f) {
		User u = store.user(f.get("uid"));
		if (u == null) {
			return fail(1, "用户不存在");
		}
		byte[] pic = f.files.get("upload");
		if (pic == null) {
			return fail(1, "请选择头像");
		}
		u.avatar = base + "/files/" + store.addFile("avatar", pic);
		return ok("头像上传成功", map("avatar", u.avatar));
	}

	// ---- reference data

	private Object cityList() {
		Map<String, Object> data = map();
		for (Map.Entry<Integer, String> c : store.cities.entrySet()) {
			data.put(String.valueOf(c.getKey()), map("name", c.getValue(), "id", String.valueOf(c.getKey())));
		}
		return ok("获取成功", data);
	}

	private Object stage() {
		Map<String, Object> data = map();
		for (Map.Entry<Integer, String> s : store.stages.entrySet()) {
			data.put(String.valueOf(s.getKey()), map("name", s.getValue(), "ageid", String.valueOf(s.getKey())));
		}
		return ok("获取成功", data);
	}

	private Object cate() {
		Map<String, Object> data = map();
		for (Cat p : store.cats) {
			if (p.parent == 0) {
				Map<String, Object> child = map();
				for (Cat c : store.cats) {
					if (c.parent == p.id) {
						child.put(String.valueOf(c.id), map("name", c.name, "id", String.valueOf(c.id)));
					}
				}
				data.put(String.valueOf(p.id), map("name", p.name, "id", String.valueOf(p.id), "child", child));
			}
		}
		return ok("获取成功", data);
	}

	private Object hotKeywords(Forms f) {
		int ageid = num(f.get("ageid"));
		List<Object> words = new ArrayList<Object>();
		for (String[] r : store.hotwords) {
			if (ageid >= num(r[0]) && ageid <= num(r[1])) {
				for (String w : r[2].split(",")) {
					words.add(map("zh_name", w));
				}
			}
		}
		return ok("获取成功", words);
	}

	/** Up to prepage (at most 10) articles of the week nearest to the one asked for, keyed "0".."9". */
	private Object mamaRequired(Forms f) {
		int week = num(f.get("week"));
		int nearest = -1;
		for (String[] a : store.articles) {
			int w = num(a[1]);
			if (nearest < 0 || Math.abs(w - week) < Math.abs(nearest - week)) {
				nearest = w;
			}
		}
		int max = Math.min(10, num(f.get("prepage")) < 1 ? 10 : num(f.get("prepage")));
		Map<String, Object> data = map();
		for (String[] a : store.articles) {
			if (num(a[1]) == nearest && data.size() < max) {
				data.put(String.valueOf(data.size()), map("id", num(a[0]), "title", a[2], "sub_title", a[3], "content", a[4].replace("[img]/", "[img]" + base + "/")));
			}
		}
		return ok("获取成功", data);
	}

	// ---- question lists

	/** One list item, with every key any list reader takes. */
	private Map<String, Object> item(Question q) {
		List<Object> latest = new ArrayList<Object>();
		if (!q.answers.isEmpty()) {
			Answer a = q.answers.get(q.answers.size() - 1);
			latest.add(map("author", username(a.author), "time", a.creattime, "content", a.content));
		}
		return map("id", q.id, "title", q.title, "author", q.author.username, "authorid", String.valueOf(q.author.uid),
				"avatar", q.author.avatar, "age", store.age(q.ageid), "ageid", q.ageid, "creattime", q.creattime,
				"city", store.city(q.cityid), "cityid", String.valueOf(q.cityid), "answers", q.answers.size(),
				"status", q.status, "answer", latest);
	}

	/** One page of items, under both "List" and "list", with maxpage, curpage, nums and totalRows. */
	private Map<String, Object> page(List<?> all, Forms f, String sizeKey) {
		int size = num(f.get(sizeKey)) < 1 ? 10 : num(f.get(sizeKey));
		int page = Math.max(1, num(f.get("page")));
		List<Object> items = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
			Object o = all.get(i);
			items.add(o instanceof Question ? item((Question) o) : answerItem((Answer) o));
		}
		return map("List", items, "list", items, "maxpage", Math.max(1, (all.size() + size - 1) / size),
				"curpage", page, "nums", all.size(), "totalRows", all.size());
	}

	private List<Question> newestFirst(Predicate<Question> which) {
		List<Question> found = new ArrayList<Question>();
		for (int i = store.questions.size() - 1; i >= 0; i--) {
			if (which.test(store.questions.get(i))) {
				found.add(store.questions.get(i));
			}
		}
		return found;
	}

	private Object list(Forms f, String sizeKey, Predicate<Question> which) {
		return ok("获取成功", page(newestFirst(which), f, sizeKey));
	}

	private Object myCollection(Forms f) {
		User u = store.user(f.get("authorid"));
		List<Question> favorites = new ArrayList<Question>(u == null ? List.of() : u.favorites);
		Collections.reverse(favorites);
		return ok("获取成功", page(favorites, f, "psize"));
	}

	/** Text before any picture tag. */
	private static String text(Question q) {
		return q.description.contains("<") ? q.description.substring(0, q.description.indexOf('<')) : q.description;
	}

	private Object searchQueList(Forms f) {
		String keyword = f.get("keyword").trim();
		String param = f.get("param");
		List<Question> found = newestFirst(q -> (q.title.contains(keyword) || text(q).contains(keyword))
				&& (!param.equals("bestanswer") || q.status.equals("2")));
		if (param.equals("answer")) {
			found.sort(Comparator.comparingInt((Question q) -> q.answers.size()).reversed());
		}
		return ok("获取成功", page(found, f, "psize"));
	}

	/** Questions of the same category as the question (or must-know article) qid names. */
	private Object relatedQuestion(Forms f) {
		Question q = store.question(f.get("qid"));
		int cat = q == null ? -1 : q.cid2;
		for (String[] a : store.articles) {
			if (q == null && a[0].equals(f.get("qid"))) {
				cat = store.classify(a[2] + a[4]).id;
			}
		}
		int cid2 = cat;
		List<Question> found = newestFirst(o -> o != q && o.cid2 == cid2);
		if (found.isEmpty()) {
			return fail(1, "暂无相关问题");
		}
		return ok("获取成功", page(found, f, "pSize"));
	}

	// ---- question detail and actions

	private Map<String, Object> answerItem(Answer a) {
		User u = a.author;
		return map("aid", a.aid, "qid", a.question.id, "authorid", u == null ? 0 : u.uid, "author", username(u),
				"avatar", u == null ? "" : u.avatar, "age", u == null ? "" : store.age(store.ageid(u)),
				"city", u == null ? "" : store.city(u.cityid), "content", a.content, "comment", a.comment,
				"creattime", a.creattime, "adopttime", a.adopttime);
	}

	private Object answerDetail(Forms f) {
		Question q = store.question(f.get("qid"));
		if (q == null) {
			return fail(1, "问题不存在");
		}
		User viewer = store.userByHash(f.get("hash"));
		List<Answer> answers = new ArrayList<Answer>(q.answers);
		Collections.reverse(answers);
		return ok("获取成功", map("id", q.id, "title", q.title, "description", q.description, "status", q.status,
				"isfavorite", viewer != null && viewer.favorites.contains(q) ? 1 : 0, "answerlist", page(answers, f, "psize")));
	}

	private Object addAnswer(Forms f) {
		Question q = store.question(f.get("qid"));
		if (q == null) {
			return fail(1, "问题不存在");
		}
		User u = store.user(f.get("vestid"));
		if (u == null && !f.get("vestid").isEmpty()) {
			return fail(1, "用户不存在");
		}
		if (f.get("content").trim().isEmpty()) {
			return fail(1, "回答内容不能为空");
		}
		Answer a = store.addAnswer(q, u, f.get("content"), f.get("comment"));
		if (q.author != u) {
			q.author.newAnswer++;
		}
		return ok("回答成功", map("aid", a.aid));
	}

	private Object storageQuestion(Forms f) {
		User u = store.userByHash(f.get("hash"));
		if (u == null) {
			return expired();
		}
		Question q = store.question(f.get("qid"));
		if (q == null) {
			return fail(1, "问题不存在");
		}
		if (u.favorites.contains(q)) {
			return fail(1, "您已经收藏过这个问题了");
		}
		u.favorites.add(q);
		return ok("收藏成功", map());
	}

	private Object adoptAnswer(Forms f) {
		User u = store.userByHash(f.get("hash"));
		if (u == null) {
			return expired();
		}
		Question q = store.question(f.get("qid"));
		if (q == null) {
			return fail(1, "问题不存在");
		}
		if (q.author != u) {
			return fail(1, "只有提问者才能采纳回答");
		}
		if (q.status.equals("2")) {
			return fail(1, "该问题已经采纳过回答了");
		}
		Answer a = store.answer(f.get("aid"));
		if (a == null || a.question != q) {
			return fail(1, "回答不存在");
		}
		a.adopttime = Store.now();
		q.status = "2";
		return ok("采纳成功", map());
	}

	/** Also /askSb, which addresses the question to the user toUid names (submitQuestion ignores to_uid). */
	private Object submitQuestion(Forms f, String toUid) {
		User u = store.userByHash(f.get("hash"));
		if (u == null) {
			return expired();
		}
		String title = f.get("title").trim();
		if (title.isEmpty()) {
			return fail(1, "问题不能为空");
		}
		User to = store.user(toUid);
		if (to == null && !toUid.isEmpty()) {
			return fail(1, "用户不存在");
		}
		String description = f.get("description");
		byte[] pic = f.files.get("pic");
		if (pic != null) {
			description += "<img src=\"" + base + "/files/" + store.addFile("pic", pic) + "\">";
		}
		Cat cat = store.cat(f.get("cid2"));
		Question q = store.addQuestion(u, to, title, description, cat != null ? cat : store.classify(title + description));
		if (to != null) {
			to.newAsked++;
		}
		return ok("提问成功", map("qid", String.valueOf(q.id)));
	}

	/** Changes the title; the description only when one is sent (the app sends ""). */
	private Object editQuestion(Forms f) {
		User u = store.userByHash(f.get("hash"));
		if (u == null) {
			return expired();
		}
		Question q = store.question(f.get("qid"));
		if (q == null) {
			return fail(1, "问题不存在");
		}
		if (q.author != u) {
			return fail(1, "只能修改自己的问题");
		}
		if (f.get("title").trim().isEmpty()) {
			return fail(1, "问题不能为空");
		}
		q.title = f.get("title").trim();
		if (!f.get("description").isEmpty()) {
			q.description = f.get("description");
		}
		return ok("更新问题成功", map("qid", String.valueOf(q.id)));
	}

	private Object editAnswer(Forms f) {
		User u = store.userByHash(f.get("hash"));
		if (u == null) {
			return expired();
		}
		Answer a = store.answer(f.get("aid"));
		if (a == null) {
			return fail(1, "回答不存在");
		}
		if (a.author != u) {
			return fail(1, "只能修改自己的回答");
		}
		if (f.get("content").trim().isEmpty()) {
			return fail(1, "回答内容不能为空");
		}
		a.content = f.get("content");
		return ok("更新回答成功", map("aid", a.aid));
	}

	// ---- messages

	/** The counts go under errmsg.data, where the app reads them (and under data as well). */
	private Object newMsg(Forms f) {
		User u = store.userByHash(f.get("hash"));
		if (u == null) {
			return expired();
		}
		Map<String, Object> counts = map("answer", u.newAnswer, "asked", u.newAsked, "total", u.newAnswer + u.newAsked);
		Map<String, Object> answer = ok("获取成功", counts);
		answer.put("errmsg", map("errno", 0, "msg", "获取成功", "data", counts));
		return answer;
	}

	private Object countReset(Forms f) {
		User u = store.userByHash(f.get("hash"));
		if (u == null) {
			return expired();
		}
		String type = f.get("type");
		if (!type.matches("[012]")) {
			return fail(1, "参数错误");
		}
		if (!type.equals("2")) {
			u.newAsked = 0;
		}
		if (!type.equals("1")) {
			u.newAnswer = 0;
		}
		return ok("清除成功", map());
	}

	/** The current announcement as a bare object, or {} when there is none. */
	private Object globalMsg() {
		if (store.announcements.isEmpty()) {
			return map();
		}
		String[] a = store.announcements.get(store.announcements.size() - 1);
		return map("id", a[0], "authorid", a[1], "title", a[2], "link", a[3], "message", a[4], "dateline", a[5]);
	}

	// ---- WeChat stand-in, in WeChat's own shapes

	private Object wxToken(String openid) {
		String access = Store.newToken(), refresh = Store.newToken();
		store.wxAccess.put(access, openid);
		store.wxRefresh.put(refresh, openid);
		return map("access_token", access, "expires_in", 7200, "refresh_token", refresh, "openid", openid,
				"scope", "snsapi_userinfo", "unionid", unionid(openid));
	}

	private static String unionid(String openid) {
		return "u" + md5(openid).substring(0, 27);
	}

	private Object wxUserInfo(Forms f) {
		String openid = store.wxAccess.get(f.get("access_token"));
		if (openid == null || !openid.equals(f.get("openid"))) {
			return map("errcode", 40001, "errmsg", "invalid credential");
		}
		return map("openid", openid, "nickname", "微信用户" + openid.substring(1, 5), "sex", 0, "language", "zh_CN",
				"city", "", "province", "", "country", "CN", "headimgurl", "", "privilege", List.of(), "unionid", unionid(openid));
	}
}
