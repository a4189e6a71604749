/*
 * Makes a QuestionsList item Parcelable so it can travel between Activities. writeToParcel
 * flattens the ten inherited fields through their getters, and CREATOR rebuilds a new instance
 * through the setters.
 */
package cn.lorrelix.mama.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.lorrelix.mama.jb.QuestionsList;

/**
 * 在Activity之间传递的问题, extra "question"
 */
public class QuestionListParcel extends QuestionsList implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is id, title, description, author, authorid, avatar, age, city, creattime,
		// answers. createFromParcel must read in exactly this order, or values land in the wrong
		// fields.
		dest.writeInt(getId());
		dest.writeString(getTitle());
		dest.writeString(getDescription());
		dest.writeString(getAuthor());
		dest.writeString(getAuthorid());
		dest.writeString(getAvatar());
		dest.writeString(getAge());
		dest.writeString(getCity());
		dest.writeString(getCreattime());
		dest.writeInt(getAnswers());
	}

	public static final Parcelable.Creator<QuestionListParcel> CREATOR = new Parcelable.Creator<QuestionListParcel>() {

		@Override
		public QuestionListParcel createFromParcel(Parcel source) {
			// A fresh instance is filled through the setters, so no state is shared with the
			// object that was sent.
			QuestionListParcel item = new QuestionListParcel();
			item.setId(source.readInt());
			item.setTitle(source.readString());
			item.setDescription(source.readString());
			item.setAuthor(source.readString());
			item.setAuthorid(source.readString());
			item.setAvatar(source.readString());
			item.setAge(source.readString());
			item.setCity(source.readString());
			item.setCreattime(source.readString());
			item.setAnswers(source.readInt());
			return item;
		}

		@Override
		public QuestionListParcel[] newArray(int size) {
			return new QuestionListParcel[size];
		}
	};
}
