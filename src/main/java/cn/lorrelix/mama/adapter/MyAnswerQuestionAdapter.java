/*
 * Feeds a list of questions, one row each, showing city, age name, title, answer count, author,
 * elapsed time and an avatar loaded through FinalBitmap. Rows are reused through the ViewHolder
 * stored as each view's tag. A tap on the row copies the question into a QuestionListParcel via
 * sendData and opens MyAnswerQuestionDetailsActivity with it. A tap on the avatar opens
 * HomeActivity when the author is the logged-in user and OtherUser otherwise.
 */
package cn.lorrelix.mama.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrelix.mama.common.AdapterBase;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.jb.QuestionsList;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.ui.HomeActivity;
import cn.lorrelix.mama.ui.MyAnswerQuestionDetailsActivity;
import cn.lorrelix.mama.ui.OtherUser;
import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.TimeUtil;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class MyAnswerQuestionAdapter extends AdapterBase<ArrayList<QuestionsList>> {
	private ArrayList<QuestionsList> mList;
	private LayoutInflater mInflater;
	/**
	 * The login uid is read at construction and overwritten on every avatar click.
	 */
	private String uid;
	/**
	 * viewHolder, bitmap1 and finalBitmap are fields reassigned on each getView; the listeners use
	 * the final locals and position instead.
	 */
	ViewHolder viewHolder = null;
	private Context mcontext;
	Bitmap bitmap1;
	FinalBitmap finalBitmap;

	public MyAnswerQuestionAdapter(Context context, ArrayList<QuestionsList> mlist) {
		super(mlist);
		mList = mlist;
		mInflater = LayoutInflater.from(context);
		mcontext = context;
		// The avatar click reads the uid again, so a later login change is seen.
		uid = PfConfig.getInstance(mcontext).getLoginUid();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final QuestionsList item = mList.get(position);
		final String author = item.getAuthor();
		final String authorid = item.getAuthorid();

		// A new row is inflated only when there is no view to recycle; otherwise the tag gives
		// back the views found earlier.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.question_ty, null);
			viewHolder = new ViewHolder();
			viewHolder.relative = (RelativeLayout) convertView.findViewById(R.id.relative);
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar_iv);
			viewHolder.city = (TextView) convertView.findViewById(R.id.city_tv);
			viewHolder.age = (TextView) convertView.findViewById(R.id.age_tv);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title_tv);
			viewHolder.answers = (TextView) convertView.findViewById(R.id.answers_tv);
			viewHolder.author = (TextView) convertView.findViewById(R.id.author_tv);
			viewHolder.creattime = (TextView) convertView.findViewById(R.id.creattime_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.city.setText(item.getCity());
		viewHolder.age.setText(TimeUtil.getAgeName(item.getAge()));
		viewHolder.title.setText(item.getTitle());
		// The count becomes a string so setText shows it as text instead of taking the int as a
		// resource id.
		viewHolder.answers.setText(item.getAnswers() + "");
		viewHolder.author.setText(item.getAuthor());
		viewHolder.creattime.setText(TimeUtil.calculatePastTime(item.getCreattime()));

		// The user1 drawable is decoded on each bind and used for both the loading and the failed
		// placeholder.
		bitmap1 = BitmapFactory.decodeResource(mcontext.getResources(),
				R.drawable.user1);
		finalBitmap = FinalBitmap.create(mcontext);
		finalBitmap.display(viewHolder.avatar, item.getAvatar(),
				bitmap1, bitmap1);
		viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
				// Both tests use the current login uid. A match opens HomeActivity, and otherwise
				// OtherUser gets authorid and author.
				uid = PfConfig.getInstance(mcontext).getLoginUid();
				if (uid.equals(authorid)) {
					IntentUtil.redirect(mcontext, HomeActivity.class, false, null);
				} else {
						Bundle bundle = new Bundle();
						bundle.putString("authorid", authorid + "");
						bundle.putString("author", author);
						String uid = PfConfig.getInstance(mcontext).getLoginUid();
					if (authorid.equals(uid)) {
						IntentUtil.redirect(mcontext, HomeActivity.class, false,null);
					} else {
						IntentUtil.redirect(mcontext, OtherUser.class, false,bundle);
					}
				}
			}
		});

		viewHolder.relative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// position is captured when the row is bound, while sendData reads mList only at
				// click time.
				Bundle bundle = sendData(position);
				IntentUtil.redirect(mcontext, MyAnswerQuestionDetailsActivity.class,
						false, bundle);
			}
		});

		return convertView;
	}

	/**
	 * Copies id, age, author, author id, answer count, avatar, title, city and creation time from
	 * mList.get(position) into a new QuestionListParcel. The parcel is stored under the key
	 * question, the same key MyAnswerAdapter's edit button uses.
	 */
	public Bundle sendData(int position) {
		Bundle bundle = new Bundle();
		QuestionListParcel mQuestion = new QuestionListParcel();
		QuestionsList question = mList.get(position);
		mQuestion.setId(question.getId());
		mQuestion.setAge(question.getAge());
		mQuestion.setAuthor(question.getAuthor());
		mQuestion.setAuthorid(question.getAuthorid());
		mQuestion.setAnswers(question.getAnswers());
		mQuestion.setAvatar(question.getAvatar());
		mQuestion.setTitle(question.getTitle());
		mQuestion.setCity(question.getCity());
		mQuestion.setCreattime(question.getCreattime());
		bundle.putParcelable("question", mQuestion);
		return bundle;
	}

	class ViewHolder {
		ImageView avatar;
		TextView city;
		TextView age;
		TextView title;
		TextView answers;
		TextView creattime;
		TextView author;
		RelativeLayout relative;
	}
}
