/*
 * Data holder for one question list item, with getter and setter pairs that store and return
 * values unchanged. QuestionListParcel extends it to carry a question between Activities, so a
 * field added here is carried across only if it is also written and read there.
 */
package cn.lorrelix.mama.jb;

/**
 * 问题列表项
 */
public class QuestionsList {

	private int id;
	private String title;
	private String author;
	/**
	 * Kept as a String, unlike Answer's int authorid; QuestionListParcel moves it with writeString
	 * and readString.
	 */
	private String authorid;
	private String avatar;
	private String age;
	private String creattime;
	private String city;
	/**
	 * A count, carried as an int by QuestionListParcel.
	 */
	private int answers;
	private String description;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorid() {
		return authorid;
	}

	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getCreattime() {
		return creattime;
	}

	public void setCreattime(String creattime) {
		this.creattime = creattime;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getAnswers() {
		return answers;
	}

	public void setAnswers(int answers) {
		this.answers = answers;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
