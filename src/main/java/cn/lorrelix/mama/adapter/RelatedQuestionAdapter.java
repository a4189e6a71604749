/*
 * Lists related questions, one recycled row per QuestionsList item, with the row's views held in a
 * ViewHolder stored as its tag. Each getView fills the texts, loads the avatar through FinalBitmap
 * and sets two click listeners. The avatar opens the login screen, the user's own home or another
 * user's page. The row body passes sendData(position) to QuestionDetailsActivity.
 */
package cn.lorrelix.mama.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrelix.mama.common.AdapterBase;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.jb.QuestionsList;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.ui.HomeActivity;
import cn.lorrelix.mama.ui.LoginActivity;
import cn.lorrelix.mama.ui.OtherUser;
import cn.lorrelix.mama.ui.QuestionDetailsActivity;
import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class RelatedQuestionAdapter extends AdapterBase<ArrayList<QuestionsList>>{
	
	private String TAG = "RelatedQuestionAdapter";
	private ArrayList<QuestionsList> mList;
	private LayoutInflater mInflater;
	private Context mcontext;
	private String uid;
	public RelatedQuestionAdapter(Context context, ArrayList<QuestionsList> list) {
		super(list);
		mList = list;
		mInflater = LayoutInflater.from(context);
		mcontext = context;
		// uid is read here and again at each avatar click, so a later login is seen there.
		uid = PfConfig.getInstance(mcontext).getLoginUid();
	}
	
	/**
	 * Adapter-level holder, reassigned on every getView; the listeners never read it.
	 */
	ViewHolder viewHolder = null;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		QuestionsList item = mList.get(position);
		String authorid = item.getAuthorid();
		final String author = item.getAuthor();
		// New rows are inflated and given a holder as tag; recycled rows reuse it. Every field
		// below is therefore set on each call, replacing the earlier item's values.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.question_ty, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.relative = (RelativeLayout)convertView.findViewById(R.id.relative);
			
			viewHolder.avatar = (ImageView)convertView.findViewById(R.id.avatar_iv);
			viewHolder.city = (TextView)convertView.findViewById(R.id.city_tv);
			viewHolder.age= (TextView)convertView.findViewById(R.id.age_tv);
			viewHolder.title= (TextView)convertView.findViewById(R.id.title_tv);
			viewHolder.answers= (TextView)convertView.findViewById(R.id.answers_tv);
			viewHolder.author= (TextView)convertView.findViewById(R.id.author_tv);
			viewHolder.creattime= (TextView)convertView.findViewById(R.id.creattime_tv);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		viewHolder.city.setText(item.getCity());
		viewHolder.age.setText(TimeUtil.getAgeName(item.getAge()));
		viewHolder.title.setText(item.getTitle());
		viewHolder.answers.setText(item.getAnswers()+"");
		viewHolder.author.setText(item.getAuthor());
		viewHolder.creattime.setText(TimeUtil.calculatePastTime(item.getCreattime()));
		// bitmap1 and finalBitmap are fields overwritten on each call. The default avatar is
		// decoded again every time and used for both loading and failure.
		bitmap1 = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.user1);
		finalBitmap = FinalBitmap.create(mcontext);
		finalBitmap.display(viewHolder.avatar, item.getAvatar(), bitmap1, bitmap1);
		viewHolder.avatar.setOnClickListener(new OnClickListener() { //点击问题的用户头像时，出现OtherUser页面
				
			@Override
			public void onClick(View v) {
		
				// An empty token sends the user to the login screen instead of a profile, after
				// clearing SharedData.isFromExit.
				if(TextUtils.isEmpty(PfConfig
						.getInstance(mcontext)
						.getLoginToken())){
					ToastUtil.show(mcontext,"请先登录，才能才看用户信息");
					SharedData.isFromExit = false;
					IntentUtil.redirect(mcontext,LoginActivity.class, false,
							null);
				}else {
					Bundle bundle = new Bundle();
					bundle.putString("authorid", authorid);
					bundle.putString("author", author);
					// Read again at click time, so the comparison uses whoever is logged in at
					// that moment.
					uid = PfConfig.getInstance(mcontext).getLoginUid();
					if(uid.equals(authorid)) {
						//自己主页
						IntentUtil.redirect(mcontext, HomeActivity.class, false, null);
					} else {
						IntentUtil.redirect(mcontext, OtherUser.class, false, bundle);
					}
					
				}
			}
		});
		viewHolder.relative.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A recycled row gets a new listener on each bind, so the captured position always
				// matches the question the row currently shows.
				Bundle bundle = sendData(position);
				IntentUtil.redirect(mcontext, QuestionDetailsActivity.class, false, bundle);
			}
		});
		return convertView;
	}
	class ViewHolder{
		RelativeLayout relative;
		ImageView avatar;
		TextView city;
		TextView age;
		TextView title;
		TextView answers;
		TextView author;
		TextView creattime;
	}
	FinalBitmap finalBitmap;
	Bitmap bitmap1 ;
	
	/**
	 * Copies nine summary fields into a new QuestionListParcel under the key "question"; the
	 * description is not set here.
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
}
