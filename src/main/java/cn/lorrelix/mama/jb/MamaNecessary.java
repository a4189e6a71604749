/*
 * Data holder for one entry with id, title, sub_title and content, which can be put into an Intent
 * or Bundle as a Parcelable. writeToParcel and CREATOR.createFromParcel must handle the same four
 * values in the same order: first id as an int, then the three strings.
 */
package cn.lorrelix.mama.jb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 妈妈必备 (sub_title是列表中文章上方的小标题)
 */
public class MamaNecessary implements Parcelable {

	private int id;
	private String title;
	private String sub_title;
	private String content;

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

	public String getSub_title() {
		return sub_title;
	}

	public void setSub_title(String sub_title) {
		this.sub_title = sub_title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the read order in createFromParcel, so a new field has to be added
		// at the same position in both.
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(sub_title);
		dest.writeString(content);
	}

	public static final Parcelable.Creator<MamaNecessary> CREATOR = new Parcelable.Creator<MamaNecessary>() {

		@Override
		public MamaNecessary createFromParcel(Parcel source) {
			// A fresh object is filled field by field, so it shares no state with the one that was
			// written.
			MamaNecessary item = new MamaNecessary();
			item.id = source.readInt();
			item.title = source.readString();
			item.sub_title = source.readString();
			item.content = source.readString();
			return item;
		}

		@Override
		public MamaNecessary[] newArray(int size) {
			return new MamaNecessary[size];
		}
	};
}
