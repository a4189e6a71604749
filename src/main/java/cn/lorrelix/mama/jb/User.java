/*
 * Data holder for a user's profile: name, avatar, city, stage fields (ageid, age, bday) and
 * several counters. Every setter stores its argument as given and every getter returns it, with no
 * validation, so null strings and negative counts pass straight through.
 */
package cn.lorrelix.mama.jb;

/**
 * 用户信息
 */
public class User {

	private String username;
	private String avatar;
	private String city;
	private int credits;
	/**
	 * ageid and age are two separate strings; setting one does not change the other.
	 */
	private String ageid;
	/**
	 * questions, answers and toquestions are independent counts; none of them is derived from
	 * another here.
	 */
	private int questions;
	private int answers;
	private int toquestions;
	private int favorites;
	private String age;
	private int caina;
	/**
	 * The birthday stays as text; no date parsing happens in this class.
	 */
	private String bday;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getCredits() {
		return credits;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}

	public String getAgeid() {
		return ageid;
	}

	public void setAgeid(String ageid) {
		this.ageid = ageid;
	}

	public int getQuestions() {
		return questions;
	}

	public void setQuestions(int questions) {
		this.questions = questions;
	}

	public int getAnswers() {
		return answers;
	}

	public void setAnswers(int answers) {
		this.answers = answers;
	}

	public int getToquestions() {
		return toquestions;
	}

	public void setToquestions(int toquestions) {
		this.toquestions = toquestions;
	}

	public int getFavorites() {
		return favorites;
	}

	public void setFavorites(int favorites) {
		this.favorites = favorites;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setCaina(int caina) {
		this.caina = caina;
	}

	public String getBday() {
		return bday;
	}

	public void setBday(String bday) {
		this.bday = bday;
	}
}
