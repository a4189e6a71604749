// Stand-in for the app's gone server: what it holds, in memory (users, questions, answers, favourites, bindings, files) plus its reference data files.
package cn.lorrelix.mama.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

	public static class User {
		int uid;
		String username, password, email = "", hash = newToken(), avatar = "";
		/** Due date or baby birthday, yyyy-MM-dd, or 0000-00-00 when none. */
		String bday = "0000-00-00";
		int cityid = 2;
		long lastlogin = now();
		/** Unread counts since the last reset: new answers to my questions, new questions asked to me. */
		int newAnswer, newAsked;
		List<Question> favorites = new ArrayList<Question>();
		/** The "last bind" record of an account made by newUserBind*, replayed by finalLogin. */
		String bbType = "", connectToken = "";
		long bindTime;
	}

	public static class Question {
		int id, ageid, cityid, cid1, cid2;
		User author, to;
		String title, description, status = "1";
		long creattime = now();
		List<Answer> answers = new ArrayList<Answer>();
	}

	public static class Answer {
		int aid;
		Question question;
		/** null for a guest. */
		User author;
		String content, comment;
		long creattime = now(), adopttime;
	}

	public static class Cat {
		int id, parent;
		String name;
		String[] keywords;
	}

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final List<Question> questions = new ArrayList<Question>();
	final List<Answer> answers = new ArrayList<Answer>();
	/** "weibo:<id>", "qq:<openid>", "wx:<unionid>" to the account. */
	final Map<String, User> bindings = new HashMap<String, User>();
	/** Push device token to the account it was registered with (null before login). */
	final Map<String, User> devices = new HashMap<String, User>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** The pictures of the reference data (data/files), served like uploaded files. */
	final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	/** WeChat stand-in: access and refresh tokens to openid. */
	final Map<String, String> wxAccess = new HashMap<String, String>(), wxRefresh = new HashMap<String, String>();

	final Map<Integer, String> stages = new LinkedHashMap<Integer, String>();
	final Map<Integer, String> cities = new LinkedHashMap<Integer, String>();
	final List<Cat> cats = new ArrayList<Cat>();
	final List<String[]> articles, hotwords, announcements;
	final String[] version;

	public Store(Path dir) throws IOException {
		for (String[] r : rows(dir.resolve("stages.tsv"))) {
			stages.put(Integer.parseInt(r[0]), r[1]);
		}
		for (String[] r : rows(dir.resolve("cities.tsv"))) {
			cities.put(Integer.parseInt(r[0]), r[1]);
		}
		for (String[] r : rows(dir.resolve("categories.tsv"))) {
			Cat c = new Cat();
			c.id = Integer.parseInt(r[0]);
			c.parent = Integer.parseInt(r[1]);
			c.name = r[2];
			c.keywords = r.length > 3 ? r[3].split(",") : new String[0];
			cats.add(c);
		}
		articles = rows(dir.resolve("articles.tsv"));
		hotwords = rows(dir.resolve("hotwords.tsv"));
		announcements = rows(dir.resolve("announcements.tsv"));
		version = rows(dir.resolve("version.tsv")).get(0);
		try (DirectoryStream<Path> pics = Files.newDirectoryStream(dir.resolve("files"))) {
			for (Path p : pics) {
				pictures.put(p.getFileName().toString(), Files.readAllBytes(p));
			}
		}
	}

	private static List<String[]> rows(Path file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	User newUser(String username) {
		User u = new User();
		u.uid = users.size() + 1;
		u.username = username;
		users.put(u.uid, u);
		return u;
	}

	User user(String uid) {
		return users.get(MamaServer.num(uid));
	}

	User userByName(String username) {
		for (User u : users.values()) {
			if (u.username.equals(username)) {
				return u;
			}
		}
		return null;
	}

	User userByHash(String hash) {
		for (User u : users.values()) {
			if (u.hash.equals(hash)) {
				return u;
			}
		}
		return null;
	}

	/** The account bound to a third-party id, made on first use with the given name prefix. */
	User thirdParty(String key, String prefix) {
		User u = bindings.get(key);
		if (u == null) {
			u = newUser(prefix);
			u.username = prefix + u.uid;
			bindings.put(key, u);
		}
		return u;
	}

	boolean bound(User u, String kind) {
		for (Map.Entry<String, User> e : bindings.entrySet()) {
			if (e.getValue() == u && e.getKey().startsWith(kind + ":")) {
				return true;
			}
		}
		return false;
	}

	Question question(String qid) {
		int id = MamaServer.num(qid);
		return id >= 1 && id <= questions.size() ? questions.get(id - 1) : null;
	}

	Answer answer(String aid) {
		int id = MamaServer.num(aid);
		return id >= 1 && id <= answers.size() ? answers.get(id - 1) : null;
	}

	Question addQuestion(User author, User to, String title, String description, Cat cat) {
		Question q = new Question();
		q.id = questions.size() + 1;
		q.author = author;
		q.to = to;
		q.title = title;
		q.description = description;
		q.ageid = ageid(author);
		q.cityid = author.cityid;
		q.cid1 = cat.parent;
		q.cid2 = cat.id;
		questions.add(q);
		return q;
	}

	Answer addAnswer(Question q, User author, String content, String comment) {
		Answer a = new Answer();
		a.aid = answers.size() + 1;
		a.question = q;
		a.author = author;
		a.content = content;
		a.comment = comment;
		answers.add(a);
		q.answers.add(a);
		return a;
	}

	/** Stores an uploaded picture and gives its file name, with the extension its bytes show. */
	String addFile(String prefix, byte[] data) {
		String ext = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' ? "png"
				: data.length > 3 && data[0] == 'G' && data[1] == 'I' ? "gif"
				: data.length > 2 && data[0] == 'B' && data[1] == 'M' ? "bmp" : "jpg";
		String name = prefix + (files.size() + 1) + "." + ext;
		files.put(name, data);
		return name;
	}

	/** The category of a child id, or null. */
	Cat cat(String id) {
		for (Cat c : cats) {
			if (c.parent != 0 && String.valueOf(c.id).equals(id)) {
				return c;
			}
		}
		return null;
	}

	/** The first child category one of whose keywords the text holds, else the child without keywords. */
	Cat classify(String text) {
		Cat rest = null;
		for (Cat c : cats) {
			if (c.parent == 0) {
				continue;
			}
			for (String k : c.keywords) {
				if (!k.isEmpty() && text.contains(k)) {
					return c;
				}
			}
			if (c.keywords.length == 0 || c.keywords[0].isEmpty()) {
				rest = c;
			}
		}
		return rest;
	}

	/** The stage of a due date or birthday, the way the app's TimeUtil.getStage counts it. */
	int ageid(User u) {
		if (u.bday.equals("0000-00-00")) {
			return 0;
		}
		long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(u.bday));
		if (days > 0) {
			double month = (280 - days) / 28.0;
			return Math.min(10, (int) Math.ceil(month == 0 ? 1 : month));
		}
		double month = -days / 30.0;
		int stage = (int) Math.round(month < 0.5 ? 1 : month) + 10;
		return stage < 46 ? stage : stage <= 52 ? 46 : Math.min(52, 47 + (stage - 53) / 6);
	}

	String age(int ageid) {
		return ageid == 0 ? "备孕" : stages.get(ageid);
	}

	String city(int cityid) {
		String name = cities.get(cityid);
		return name == null ? "" : name;
	}

	int questionsOf(User u) {
		int n = 0;
		for (Question q : questions) {
			n += q.author == u ? 1 : 0;
		}
		return n;
	}

	int askedTo(User u) {
		int n = 0;
		for (Question q : questions) {
			n += q.to == u ? 1 : 0;
		}
		return n;
	}

	int answered(User u) {
		int n = 0;
		for (Question q : questions) {
			n += answeredBy(q, u) ? 1 : 0;
		}
		return n;
	}

	boolean answeredBy(Question q, User u) {
		for (Answer a : q.answers) {
			if (a.author == u) {
				return true;
			}
		}
		return false;
	}

	int adopted(User u) {
		int n = 0;
		for (Answer a : answers) {
			n += a.author == u && a.adopttime > 0 ? 1 : 0;
		}
		return n;
	}

	/** 聪明豆: 1 for each question, 2 for each answer, 1 for each of my questions resolved by adopting. */
	int credits(User u) {
		int n = 0;
		for (Question q : questions) {
			n += q.author == u ? ("2".equals(q.status) ? 2 : 1) : 0;
		}
		for (Answer a : answers) {
			n += a.author == u ? 2 : 0;
		}
		return n;
	}
}
