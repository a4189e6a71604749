package cn.lorrelix.mama.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 在Activity之间传递的问题, extra "question"
 */
public class QuestionListParcel implements Parcelable {

	private int id;
	private String title;
	private String description;
	private String author;
	private String authorid;
	private String avatar;
	private String age;
	private String city;
	private String creattime;
	private int answers;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCreattime() {
		return creattime;
	}

	public void setCreattime(String creattime) {
		this.creattime = creattime;
	}

	public int getAnswers() {
		return answers;
	}

	public void setAnswers(int answers) {
		this.answers = answers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(author);
		dest.writeString(authorid);
		dest.writeString(avatar);
		dest.writeString(age);
		dest.writeString(city);
		dest.writeString(creattime);
		dest.writeInt(answers);
	}

	public static final Parcelable.Creator<QuestionListParcel> CREATOR = new Parcelable.Creator<QuestionListParcel>() {

		@Override
		public QuestionListParcel createFromParcel(Parcel source) {
			QuestionListParcel item = new QuestionListParcel();
			item.id = source.readInt();
			item.title = source.readString();
			item.description = source.readString();
			item.author = source.readString();
			item.authorid = source.readString();
			item.avatar = source.readString();
			item.age = source.readString();
			item.city = source.readString();
			item.creattime = source.readString();
			item.answers = source.readInt();
			return item;
		}

		@Override
		public QuestionListParcel[] newArray(int size) {
			return new QuestionListParcel[size];
		}
	};
}
