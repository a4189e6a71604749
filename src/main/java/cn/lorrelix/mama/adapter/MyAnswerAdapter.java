/*
 * Feeds a list view that shows one question above the answers to it. Position 0 is a header built
 * from the QuestionListParcel, and each later position shows mList entry position - 1. The header
 * shows author, age, city, time, title and avatar, splits an inline image out of the description
 * through displayPhoto, and links to related questions, the author's page and an enlarged photo
 * dialog. Each answer row shows its author data and marks adopted answers. Answers by mUid also
 * get an edit button that opens MyAnswerEditActivity. Both holder fields and the aid and hash
 * fields are instance state overwritten on each bind or click.
 */
package cn.lorrelix.mama.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrelix.mama.common.AdapterBase;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.jb.Answer;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.ui.HomeActivity;
import cn.lorrelix.mama.ui.LoginActivity;
import cn.lorrelix.mama.ui.MyAnswerEditActivity;
import cn.lorrelix.mama.ui.OtherUser;
import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.ui.RelatedQuestionActivity;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class MyAnswerAdapter extends AdapterBase<ArrayList<Answer>> {
	private static final String TAG = "[MamaAsk]AnswerAdapter";
	/**
	 * The same list is passed to the base class; getView indexes it with position - 1 because the
	 * header takes position 0.
	 */
	private ArrayList<Answer> mList;
	private QuestionListParcel mQuestion;
	private LayoutInflater mInflater;
	private String mMsgAdopt = "";
	/**
	 * viewHolder and viewHolder2 are reassigned on every getView call, so code that reads them
	 * later sees the holder built most recently.
	 */
	ViewHolderMyQuestion viewHolder = null;
	ViewHolderMyQuestionContent viewHolder2 = null;
	private Context mcontext;
	/**
	 * mQid goes to RelatedQuestionActivity as a string, and mUid is compared with each answer's
	 * author id to decide which rows get the edit button.
	 */
	private int mQid;
	private String mUid;
	/**
	 * aid and hash are only set inside the edit button's click handler, just before they are put
	 * into the bundle.
	 */
	private int aid;
	private String hash;
	private int queid;

	public MyAnswerAdapter(Context context, ArrayList<Answer> list,
			QuestionListParcel question, int qid, String uid) {
		super(list);
		this.mList = list;
		this.mQuestion = question;
		mInflater = LayoutInflater.from(context);
		mcontext = context;
		this.mQid = qid;
		this.mUid = uid;
	}

	@Override
	public int getCount() {
		// One extra row is counted for the question header: with 3 answers getCount returns 4, and
		// position 1 maps to mList.get(0).
		return mList.size() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header is inflated anew on every call, and its holder is only stored as the tag,
		// never read back from convertView.
		if (position == 0) {
			convertView = mInflater.inflate(
					R.layout.item_my_question_details_content, null);
			viewHolder2 = new ViewHolderMyQuestionContent();
			viewHolder2.mUserIconIv = (ImageView) convertView
					.findViewById(R.id.user_icon);
			viewHolder2.mUserNameTv = (TextView) convertView
					.findViewById(R.id.user_name);
			viewHolder2.mPregnancyTv = (TextView) convertView
					.findViewById(R.id.user_pregnancy);
			viewHolder2.mLocationTv = (TextView) convertView
					.findViewById(R.id.user_location);
			viewHolder2.mTimeTv = (TextView) convertView
					.findViewById(R.id.answer_time);
			viewHolder2.mQuestionTitleTv = (TextView) convertView
					.findViewById(R.id.question_title);
			viewHolder2.mQuestionDescriptionTv = (TextView) convertView
					.findViewById(R.id.question_description);
			viewHolder2.mRelativeQuestionBut = (Button) convertView
					.findViewById(R.id.relative_question_button);
			viewHolder2.mEditBtn = (Button) convertView
					.findViewById(R.id.btn_edit);

			viewHolder2.mPhoto = (ImageView) convertView
					.findViewById(R.id.question_photo);
			// The drawing cache lets the photo click take the bitmap already on screen instead of
			// loading it again.
			viewHolder2.mPhoto.setDrawingCacheEnabled(true);

			convertView.setTag(viewHolder2);

			viewHolder2.mUserNameTv.setText(mQuestion.getAuthor());
			viewHolder2.mPregnancyTv.setText((TimeUtil
					.getAgeName(mQuestion.getAge())));
			viewHolder2.mLocationTv.setText(mQuestion.getCity());
			viewHolder2.mTimeTv.setText(TimeUtil.sToDate(mQuestion
					.getCreattime()));
			viewHolder2.mQuestionTitleTv.setText(mQuestion.getTitle());
			// The user1 drawable fills both placeholder bitmaps of display, so it shows while the
			// avatar URL loads and if loading fails.
			FinalBitmap finalBitmap = FinalBitmap.create(mcontext);
			Bitmap bitmap1 = BitmapFactory.decodeResource(
					mcontext.getResources(), R.drawable.user1);
			finalBitmap.display(viewHolder2.mUserIconIv,
					mQuestion.getAvatar(), bitmap1, bitmap1);
			
			
			// A blank description hides the description text, and displayPhoto is then not called,
			// so the photo view is not made visible here.
			if (TextUtils.isEmpty(mQuestion.getDescription().toString().trim())) {
				viewHolder2.mQuestionDescriptionTv.setVisibility(View.GONE);
			} else {
				// &nbsp; entities become spaces before displayPhoto looks for an <img src=...> tag
				// in the text.
				displayPhoto(mQuestion.getDescription().toString().trim()
						.replace("&nbsp;", " "), viewHolder2.mPhoto,
						finalBitmap, viewHolder2.mQuestionDescriptionTv);
			}
			viewHolder2.mRelativeQuestionBut
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							// qid is sent as a string built from the int mQid.
							bundle.putString("qid", mQid + "");
							bundle.putString("title", mQuestion.getTitle());
							bundle.putBoolean("isFromAsk", false);
							IntentUtil.redirect(mcontext,
									RelatedQuestionActivity.class, false,
									bundle);
						}
					});
			viewHolder2.mUserIconIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PfConfig config = PfConfig.getInstance(mcontext);
					// With no login token the user gets a toast and is sent to LoginActivity
					// instead, with SharedData.isFromExit cleared first.
					if (TextUtils.isEmpty(config.getLoginToken())) {
						ToastUtil.show(mcontext, "请先登录，才能才看用户信息");
						SharedData.isFromExit = false;
						IntentUtil.redirect(mcontext, LoginActivity.class,
								false, null);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("authorid", mQuestion.getAuthorid());
						bundle.putString("author", mQuestion.getAuthor());
						String uid = PfConfig.getInstance(mcontext)
								.getLoginUid();
						// Tapping one's own avatar opens HomeActivity without extras, and any
						// other author opens OtherUser with authorid and author.
						if (mQuestion.getAuthorid().equals(uid)) {
							IntentUtil.redirect(mcontext, HomeActivity.class,
									false, null);
						} else {
							IntentUtil.redirect(mcontext, OtherUser.class,
									false, bundle);
						}
					}
				}
			});
			// The header's edit button is always hidden in this adapter.
			viewHolder2.mEditBtn.setVisibility(View.GONE);
			viewHolder2.mPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// viewHolder2 is read when clicked, so this takes the photo of the most
					// recently built header.
					Bitmap mPhothoBitmap = viewHolder2.mPhoto
							.getDrawingCache();
					// The cast requires the adapter's context to be an Activity.
					DialogUtil.showPicDialog((Activity) mcontext, mPhothoBitmap);
				}
			});
		} else {
			// Clearing convertView makes every answer row inflate a new layout, so a recycled
			// header view is never filled as an answer row, and the null check below always
			// passes.
			convertView = null;
			final Answer item = mList.get(position - 1);
			// Appending an empty string turns the author id into a String so the avatar click can
			// compare it with the login uid.
			final String authorid = item.getAuthorid() + "";
			final String author = item.getAuthor();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.my_answer_list_item,
						null);
				viewHolder = new ViewHolderMyQuestion();
				viewHolder.avatar = (ImageView) convertView
						.findViewById(R.id.avatar_iv);
				viewHolder.city = (TextView) convertView
						.findViewById(R.id.city_tv);
				viewHolder.age = (TextView) convertView
						.findViewById(R.id.age_tv);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.content);
				viewHolder.author = (TextView) convertView
						.findViewById(R.id.author_tv);
				viewHolder.creattime = (TextView) convertView
						.findViewById(R.id.creattime_tv);
				viewHolder.mAdoptBtn = (Button) convertView
						.findViewById(R.id.btn_adopt);
				viewHolder.mAdoptedImage = (ImageView) convertView
						.findViewById(R.id.img_adopted);
				viewHolder.mMainBody = (RelativeLayout) convertView
						.findViewById(R.id.main_body);
				convertView.setTag(viewHolder);
			}
			FinalBitmap finalBitmap = FinalBitmap.create(mcontext);
			Bitmap bitmap1 = BitmapFactory.decodeResource(
					mcontext.getResources(), R.drawable.user1);
			finalBitmap.display(viewHolder.avatar, item.getAvatar(), bitmap1,
					bitmap1);
			// This uses the same routing as the header avatar, but without the login-token check.
			viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("authorid", authorid + "");
					bundle.putString("author", author);
					String uid = PfConfig
							.getInstance(mcontext).getLoginUid();
					if (authorid.equals(uid)) {
						IntentUtil.redirect(mcontext, HomeActivity.class,
								false, null);
					} else {
						IntentUtil.redirect(mcontext, OtherUser.class, false,
								bundle);
					}
				}
			});

			viewHolder.city.setText(TimeUtil.getCityName(item.getCity()));
			// A row whose content is the %notapplicable% marker is hidden but still filled below,
			// and it still counts in getCount.
			if (item.getContent().equals("%notapplicable%")) {
				convertView.setVisibility(View.GONE);
			}
			viewHolder.age.setText(TimeUtil.getAgeName(item.getAge()));
			viewHolder.content.setText(item.getContent().replaceAll(
					"&nbsp;", " "));
			viewHolder.author.setText(item.getAuthor());
			viewHolder.creattime.setText(TimeUtil.calculatePastTime(item
					.getCreatetime()));
			// A non-zero adopt time shows the adopted badge and the adopted background; both
			// branches set both views.
			if (item.getAdopttime() != 0) {
				viewHolder.mAdoptedImage.setVisibility(View.VISIBLE);
				viewHolder.mMainBody
						.setBackgroundResource(R.drawable.list_answer_bg_adopted);
			} else {
				viewHolder.mAdoptedImage.setVisibility(View.GONE);
				viewHolder.mMainBody
						.setBackgroundResource(R.drawable.list_answer_bg);
			}
			// Only answers whose author id string equals mUid get the button, and it is relabeled
			// with edit_btn_text.
			if ((item.getAuthorid() + "").equals(mUid)) {
				viewHolder.mAdoptBtn.setVisibility(View.VISIBLE);
				viewHolder.mAdoptBtn.setText(mcontext.getResources().getString(
						R.string.edit_btn_text));
				viewHolder.mAdoptBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click sends the answer id, the current login token as hash, the raw
						// content with &nbsp; still in it, and the question parcel; only this
						// redirect passes true to IntentUtil.redirect.
						aid = item.getAnswerid();
						PfConfig config = PfConfig.getInstance(mcontext);
						hash = config.getLoginToken();
						Bundle bundle = new Bundle();
						bundle.putString("aid", aid + "");
						bundle.putString("hash", hash);
						bundle.putString("content", item.getContent());
						bundle.putParcelable("question", mQuestion);
						IntentUtil.redirect(mcontext,
								MyAnswerEditActivity.class, true, bundle);
					}
				});
			} else {
				viewHolder.mAdoptBtn.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Shows the text before an inline <img src=...> tag in des and loads the image into iv, while
	 * text without such a tag goes to des unchanged. Example: for Hi<img src="a/b.png">, tag is
	 * <img src="a/b.png", .png starts at index 13, substring(9, 18) gives "a/b.png" with its
	 * quotes, photoUrl becomes a/b.png, and des gets Hi.
	 */
	public void displayPhoto(String str, ImageView iv, FinalBitmap fb,
			TextView des) {
		if (str.contains("<img src=") && str.contains(">")) {
			// quoted image path from the first <img src=...> tag
			String photoPath = "000";
			// Extensions are tried in the order png, jpg, gif, bmp. The first one found in the tag
			// (str from "<img src=" up to its ">", so not in the text around it) ends the path.
			// The +9 skips "<img src=", and the +4+1 keeps the closing quote.
			String tag = str.substring(str.indexOf("<img src=")).split(">")[0];
			if (tag.contains(".png")) {
				photoPath = tag.substring(9, tag.indexOf(".png") + 4 + 1);
			} else if (tag.contains(".jpg")) {
				photoPath = tag.substring(9, tag.indexOf(".jpg") + 4 + 1);
			} else if (tag.contains(".gif")) {
				photoPath = tag.substring(9, tag.indexOf(".gif") + 4 + 1);
			} else if (tag.contains(".bmp")) {
				photoPath = tag.substring(9, tag.indexOf(".bmp") + 4 + 1);
			}
			// This drops the first and last character, the quotes kept by the substring above.
			String photoUrl = photoPath.substring(1, photoPath.length() - 1);
			iv.setVisibility(View.VISIBLE);
			// When the lengths are equal, des keeps its text and only the image loads; otherwise
			// des gets the text up to the first <, so text after the tag is not shown.
			if (str.length() != photoPath.length()) {
				String text = str.substring(0, str.indexOf("<"));
				des.setText(text);
				fb.display(iv, photoUrl);
			} else {
				fb.display(iv, photoUrl);
			}
		} else {
			des.setText(str);
		}
	}

	/**
	 * Holder for an answer row; the btn_adopt view is used as the edit button.
	 */
	class ViewHolderMyQuestion {
		ImageView avatar;
		TextView city;
		TextView age;
		TextView content;
		TextView author;
		TextView creattime;
		Button mAdoptBtn;
		ImageView mAdoptedImage;
		RelativeLayout mMainBody;
	}

	/**
	 * Holder for the question header row at position 0.
	 */
	class ViewHolderMyQuestionContent {
		ImageView mUserIconIv;
		TextView mUserNameTv;
		TextView mPregnancyTv;
		TextView mLocationTv;
		TextView mTimeTv;
		TextView mQuestionTitleTv;
		TextView mQuestionDescriptionTv;
		Button mRelativeQuestionBut;
		Button mEditBtn;
		ImageView mPhoto;
	}
}
