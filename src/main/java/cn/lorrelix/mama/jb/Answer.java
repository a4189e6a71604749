/*
 * Plain data holder for one answer. Each private field is read and written only through its getter
 * and setter pair, with no checks, defaults or conversion, so whatever a caller sets, null
 * included, comes back unchanged. The two times are kept in different shapes: createtime as text
 * and adopttime as a long number.
 */
package cn.lorrelix.mama.jb;

/**
 * 回答
 */
public class Answer {

	private String age;
	private String city;
	private String author;
	/**
	 * Held as an int here, while QuestionsList keeps its authorid as a String.
	 */
	private int authorid;
	private int answerid;
	private String avatar;
	private String content;
	private String createtime;
	private long adopttime;

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getAuthorid() {
		return authorid;
	}

	public void setAuthorid(int authorid) {
		this.authorid = authorid;
	}

	public int getAnswerid() {
		return answerid;
	}

	public void setAnswerid(int answerid) {
		this.answerid = answerid;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public long getAdopttime() {
		return adopttime;
	}

	public void setAdopttime(long adopttime) {
		this.adopttime = adopttime;
	}
}
