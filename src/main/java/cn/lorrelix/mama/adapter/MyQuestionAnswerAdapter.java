/*
 * Shows one question and its answers in a single list, and lets the asker adopt one answer.
 * getCount adds one row, so position 0 is a header built from the QuestionListParcel and position
 * n shows answer n-1. An adopt click copies the answer id, login token, question id, the row's
 * parent view, the button and the position into fields, then starts CommitAdoptAsyncTask. The task
 * reads those fields through getAdoptMap and posts the signed map. On success it restyles the
 * stored row and sets isAdoptSuccess and mStatus, so later getView calls and clicks see the
 * adoption.
 */
package cn.lorrelix.mama.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.common.AdapterBase;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.jb.Answer;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.ui.HomeActivity;
import cn.lorrelix.mama.ui.LoginActivity;
import cn.lorrelix.mama.ui.MyQuestionEditActivity;
import cn.lorrelix.mama.ui.OtherUser;
import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.ui.RelatedQuestionActivity;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自己问题的 回答列表，自己发布的问题详情
 */
public class MyQuestionAnswerAdapter extends AdapterBase<ArrayList<Answer>>{
	
	private static final String TAG = "MyQuestionAnswerAdapter";
	
	/**
	 * Same list given to the base class; answer rows index it with position - 1.
	 */
	private ArrayList<Answer> mList;
	private QuestionListParcel mQuestion;
	private LayoutInflater mInflater;
	private Context mcontext;
	private int mQid ;

	
	/**采纳数据*/
	private String mMsgAdopt = "";
	/**
	 * Question status from the caller. The adopt click treats "2" as solved and "其他" as closed,
	 * and a successful adopt sets it to "2".
	 */
	private String mStatus = "";
	/**是否采纳成功*/
	private boolean isAdoptSuccess = false;
	/**被选项位置*/
	private int positionAdopt = 0;
	/**
	 * aid, hash and queid are written by the adopt click just before the task starts, and read by
	 * getAdoptMap on the background thread.
	 */
	private int aid; //回复ID
	private String hash;//当前用户token
	private int queid; //问题Id
	/**
	 * Each adopt click overwrites these two, and onPostExecute restyles whatever was stored last.
	 */
	private View itemAdopt;
	private Button mAdoptedBtn = null;//采纳按钮
	
	/**
	 * qid is kept apart from the parcel; the adopt request and the related-question screen send
	 * this value.
	 */
	public MyQuestionAnswerAdapter(Context context, ArrayList<Answer> list, QuestionListParcel question, int qid,String status) {
		super(list);
		mList = list;
		mQuestion = question;
		mInflater = LayoutInflater.from(context);
		mcontext = context;
		mQid = qid;
		mStatus = status;
	}

	@Override
	public int getCount() {
		// One extra row holds the question header at position 0, so an empty answer list still
		// shows the header.
		return mList.size() + 1;
	}
	
	/**
	 * Holders are adapter fields, not locals; listeners that read viewHolder2 at click time get
	 * the header holder built most recently.
	 */
	ViewHolderMyQuestion viewHolder = null;
	ViewHolderMyQuestionContent viewHolder2 = null;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// view starts as null and convertView is never read, so both kinds of row are inflated
		// anew on every call.
		View view = null;
		if(position == 0) { //第一条的内容是问题内容和详情，第二条后才为 答案列表
			view = mInflater.inflate(R.layout.item_my_question_details_content, null);
			viewHolder2 = new ViewHolderMyQuestionContent();
			
			viewHolder2.mUserIconIv = (ImageView)view.findViewById(R.id.user_icon);
			viewHolder2.mUserNameTv = (TextView)view.findViewById(R.id.user_name);
			viewHolder2.mPregnancyTv = (TextView)view.findViewById(R.id.user_pregnancy);
			viewHolder2.mLocationTv = (TextView)view.findViewById(R.id.user_location);
			viewHolder2.mTimeTv = (TextView)view.findViewById(R.id.answer_time);
			viewHolder2.mQuestionTitleTv = (TextView)view.findViewById(R.id.question_title);
			viewHolder2.mQuestionDescriptionTv = (TextView)view.findViewById(R.id.question_description);
			viewHolder2.mRelativeQuestionBut = (Button)view.findViewById(R.id.relative_question_button);
			viewHolder2.mEditBtn = (Button) view.findViewById(R.id.btn_edit);

			viewHolder2.mPhoto = (ImageView) view.findViewById(R.id.question_photo);
			
			// Lets the photo click take the rendered bitmap from getDrawingCache for the preview
			// dialog.
			viewHolder2.mPhoto.setDrawingCacheEnabled(true);

			view.setTag(viewHolder2);
			
			viewHolder2.mUserNameTv.setText(mQuestion.getAuthor());
			viewHolder2.mPregnancyTv.setText(TimeUtil.getAgeName(mQuestion.getAge())); //怀孕阶段
			viewHolder2.mLocationTv.setText(mQuestion.getCity()); //城市，所在地
			viewHolder2.mTimeTv.setText(TimeUtil.sToDate(mQuestion.getCreattime())); //回复时间
			viewHolder2.mQuestionTitleTv.setText(mQuestion.getTitle()); //问题标题
			FinalBitmap finalBitmp = FinalBitmap.create(mcontext);
			// The default avatar is shown both while loading and when the download fails.
			Bitmap bitmap = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.user1);
			finalBitmp.display(viewHolder2.mUserIconIv, mQuestion.getAvatar(), bitmap, bitmap);

			//问题正文，有图片的显示图片，无图片不显示
			//正文有数据
			if (TextUtils.isEmpty(mQuestion.getDescription().toString().trim())) {
				// A blank description hides the text view, and displayPhoto is not called.
				viewHolder2.mQuestionDescriptionTv.setVisibility(View.GONE);
			} else {
				// &nbsp; entities become spaces before the image tag is looked for.
				displayPhoto(mQuestion.getDescription().toString().trim().replace("&nbsp;", " "), viewHolder2.mPhoto, finalBitmp, viewHolder2.mQuestionDescriptionTv);
			}
			
			//相关提问
			viewHolder2.mRelativeQuestionBut.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("qid", String.valueOf(mQid));
					bundle.putString("title", mQuestion.getTitle());
					bundle.putBoolean("isFromAsk", false);
					IntentUtil.redirect( 
							mcontext,
							RelatedQuestionActivity.class,false,bundle);
				}
			});
			
			//编辑
			viewHolder2.mEditBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putParcelable("question", mQuestion);
					IntentUtil.redirect( 
							mcontext,
							MyQuestionEditActivity.class,true,bundle);
				}
			});

			//用户信息，点击处理
			viewHolder2.mUserIconIv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty login token sends the user to the login screen instead of a
					// profile, after clearing SharedData.isFromExit.
					if(TextUtils.isEmpty(PfConfig
							.getInstance(mcontext)
							.getLoginToken())){
						ToastUtil.show(mcontext,"请先登录，才能才看用户信息");
						SharedData.isFromExit = false;
						IntentUtil.redirect(mcontext,LoginActivity.class, false,
								null);
					}else {
						Bundle bundle = new Bundle();
						bundle.putString("authorid", mQuestion.getAuthorid());
						bundle.putString("author", mQuestion.getAuthor());
						String uid = PfConfig.getInstance(mcontext).getLoginUid();
						// The asker's own id opens HomeActivity without a bundle; any other id
						// opens OtherUser with authorid and author.
						if(mQuestion.getAuthorid().equals(uid)) {
							//他人主页或者自己主页
							IntentUtil.redirect(mcontext, HomeActivity.class, false, null);
						} else {
							IntentUtil.redirect(mcontext, OtherUser.class, false, bundle);
						}
						
					}
				}
			});
			
			//问题里的图片点击放大预览
			viewHolder2.mPhoto.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//弹出图片显示dialog
					Bitmap mPhothoBitmap = viewHolder2.mPhoto.getDrawingCache();
					// The cast requires the adapter to have been built with an Activity context.
					DialogUtil.showPicDialog((Activity) mcontext, mPhothoBitmap);
				}
			});
			
			
		} else {
			// Answer rows are offset by one because position 0 is the header; for example,
			// position 3 shows mList.get(2).
			final Answer item = mList.get(position - 1);
			final String authorid = String.valueOf(item.getAuthorid());
			final String author = item.getAuthor();
			
			//回答列表
			if (view == null) {
				view = mInflater.inflate(R.layout.my_answer_list_item, null);
				viewHolder = new ViewHolderMyQuestion();
				viewHolder.avatar = (ImageView) view.findViewById(R.id.avatar_iv);
				viewHolder.city = (TextView) view.findViewById(R.id.city_tv);
				viewHolder.age = (TextView) view.findViewById(R.id.age_tv);
				viewHolder.content = (TextView) view.findViewById(R.id.content);
				viewHolder.author = (TextView) view.findViewById(R.id.author_tv);
				viewHolder.creattime = (TextView) view.findViewById(R.id.creattime_tv);
				//采纳
				viewHolder.mAdoptBtn = (Button) view.findViewById(R.id.btn_adopt);
				
				//采纳显示 图标
				viewHolder.mAdoptedImage = (ImageView) view.findViewById(R.id.img_adopted);
				//采纳后显示背景图片
				viewHolder.mMainBody = (RelativeLayout) view.findViewById(R.id.main_body);
				
				view.setTag(viewHolder);
			}
			FinalBitmap finalBitmap = FinalBitmap.create(mcontext);
			Bitmap bitmap1 = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.user1);
			finalBitmap = FinalBitmap.create(mcontext);
			finalBitmap.display(viewHolder.avatar, item.getAvatar(), bitmap1, bitmap1);
			// Unlike the header avatar, this click opens a profile without checking the login
			// token.
			viewHolder.avatar.setOnClickListener(new OnClickListener() { //点击回答者头像时，进入其主页
						
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("authorid", String.valueOf(authorid));
					bundle.putString("author", author);
					String uid = PfConfig.getInstance(mcontext).getLoginUid();
					if(authorid.equals(uid)) {
						//他人主页或者自己主页
						IntentUtil.redirect(mcontext, HomeActivity.class, false, null);
					} else {
						IntentUtil.redirect(mcontext, OtherUser.class, false, bundle);
					}
				}
			});
			
			viewHolder.city.setText(TimeUtil.getCityName(item.getCity()));
			
			//%notapplicable%情况隐藏回复
			if(item.getContent().equals("%notapplicable%")){
				// Rows whose content is the marker "%notapplicable%" still take a position but are
				// hidden. The view is fresh on each call, so GONE never carries over to another
				// answer.
				view.setVisibility(View.GONE);
			}
			viewHolder.age.setText(TimeUtil.getAgeName(item.getAge()));
			viewHolder.content.setText(item.getContent().replaceAll("&nbsp;", " "));
			viewHolder.author.setText(item.getAuthor());
			viewHolder.creattime.setText(TimeUtil.calculatePastTime(item.getCreatetime()));
			
			//adopttime 为0表示未采纳，其他数值为已采纳
			if (item.getAdopttime() != 0) {
				viewHolder.mAdoptedImage.setVisibility(View.VISIBLE);
				viewHolder.mMainBody.setBackgroundResource(R.drawable.list_answer_bg_adopted);
				viewHolder.mAdoptBtn.setEnabled(false);
			} else {
				//其它所有
				viewHolder.mAdoptedImage.setVisibility(View.GONE);
				viewHolder.mMainBody.setBackgroundResource(R.drawable.list_answer_bg);
				viewHolder.mAdoptBtn.setEnabled(true);
			}
			//已采纳成功 ，当前选择项 等于 本选项时改背景
			if (positionAdopt != 0 && isAdoptSuccess && positionAdopt == position) {
				// Covers an adoption made in this session that the Answer data does not record.
				// positionAdopt is never 0 for an answer because 0 is the header, so this keeps
				// the adopted style when the row is rebuilt.
				viewHolder.mAdoptedImage.setVisibility(View.VISIBLE);
				viewHolder.mMainBody.setBackgroundResource(R.drawable.list_answer_bg_adopted);
				viewHolder.mAdoptBtn.setEnabled(false);
			}
		

			//采纳
			viewHolder.mAdoptBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The status checks run before any request; only other statuses store the
					// target and start the task.
					if(mStatus.equals("2"))
					{
						ToastUtil.show(mcontext, "亲，该问题已解决，请勿重复采纳");
					}
					else if(mStatus.equals("其他"))
					{
						ToastUtil.show(mcontext, "亲，该问题已关闭，无法采纳");
					}
					else
					{
					aid = item.getAnswerid();
					hash = PfConfig.getInstance(mcontext).getLoginToken();
					queid = mQid;
					// The button's parent is kept so onPostExecute can find main_body and
					// img_adopted in the same row.
					itemAdopt = (View) v.getParent();
					mAdoptedBtn = (Button) v; 
					// Stored so getView can match this row after a successful adopt.
					positionAdopt = position;
					
					//提交采纳
					new CommitAdoptAsyncTask().execute(1);
					}
				}
			});
		
			
		}
		
		return view;
	}
	
	
	/**
	 * 采纳请求参数，附带签名token
	 * @return
	 */
	private TreeMap<String, String> getAdoptMap(){
		// TreeMap keeps the keys sorted (aid, flat, hash, qid, t). The token is computed before it
		// is added, so it covers only these five entries.
		TreeMap<String, String> map = new TreeMap<String, String>(); 
		map.put("flat", "1");
		// t is the current time in milliseconds.
		map.put("t", new Date().getTime() + "");
		map.put("aid", aid +"");
		map.put("hash", hash);
		map.put("qid", queid + "");
		
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		
		return map;
	}
	
	
	class ViewHolderMyQuestion{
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
	
	class ViewHolderMyQuestionContent{
		ImageView mUserIconIv;
		TextView mUserNameTv;
		TextView mPregnancyTv;
		TextView mLocationTv;
		TextView mTimeTv;
		TextView mQuestionTitleTv;
		TextView mQuestionDescriptionTv;
		Button mEditBtn;
		
	    Button mRelativeQuestionBut;
	      
	      ImageView mPhoto;
	}
	
	/**
	 * 匹配问题描述中的图片 &lt;img src=...&gt;，显示图片和其前面的文字
	 * 
	 * @param content
	 */
	public void displayPhoto(String content, ImageView iv, FinalBitmap finalBitmp, TextView des) {
		if (content.contains("<img src=") && content.contains(">")) {
			// If the tag has none of the four extensions, photoPath stays "000" and photoUrl
			// becomes "0".
			String photoPath = "000";
			// 只在图片标签里找扩展名，不找它前后的文字
			String tag = content.substring(content.indexOf("<img src=")).split(">")[0];
			if (tag.contains(".png")) {
				photoPath = tag.substring(9, tag.indexOf(".png") + 5);
			} else if (tag.contains(".jpg")) {
				photoPath = tag.substring(9, tag.indexOf(".jpg") + 5);
			} else if (tag.contains(".gif")) {
				photoPath = tag.substring(9, tag.indexOf(".gif") + 5);
			} else if (tag.contains(".bmp")) {
				photoPath = tag.substring(9, tag.indexOf(".bmp") + 5);
			}

			// 去掉' '
			String photoUrl = photoPath.substring(1,
					photoPath.length() - 1);

			iv.setVisibility(View.VISIBLE);
			// When the content is more than the path, the text before the first "<" goes to des
			// (for the example above, "看"). Otherwise des is not set.
			if (content.length() != photoPath.length()) {
				// 去掉 图片路径 剩下的是文字，
				String text = content
						.substring(0, content.indexOf("<"));
				des.setText(text);
				finalBitmp.display(iv, photoUrl);
			} else {
				finalBitmp.display(iv, photoUrl);
			}
		} else {
			// Without an image tag, the whole content is shown as text and iv is left as it is.
			des.setText(content);
		}
	}
	
	
	/**
	 * 提交采纳
	 *
	 */
	private class CommitAdoptAsyncTask extends AsyncTask<Integer, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			DialogUtil.getInstance().showProgressBar(mcontext, "");
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			TreeMap<String, String> map = new TreeMap<String, String>();
			
			//获取带签名的请求参数
			map = getAdoptMap();
			boolean isSuccess = false;
			// A null result leaves isSuccess false and mMsgAdopt at its earlier value, which
			// starts empty.
			String result = HttpUtils.post(MamaConfig.getAdoptAnswerUrl(), map);
			if (result != null) {
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.getString("status");
					if ("1".equals(status)) {
						isSuccess = true;
						mMsgAdopt = "采纳成功";
						// Setting mStatus to "2" makes later adopt clicks show the already-solved
						// toast instead of posting again.
						mStatus = "2";
					} else {
						// A status other than "1" takes errmsg.msg as the message. A JSONException
						// is only printed, so the task returns false.
						JSONObject errmsg = jo.getJSONObject("errmsg");
						mMsgAdopt = errmsg.getString("msg");
						isSuccess = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return isSuccess;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			DialogUtil.getInstance().dismissProgressBar();
			// The message toast shows for both outcomes.
			Toast.makeText(mcontext, mMsgAdopt, Toast.LENGTH_SHORT).show();
			if(result){
				//刷新当前列表项的背景，显示采纳图标，禁止按钮
				itemAdopt.findViewById(R.id.main_body).setBackgroundResource(R.drawable.list_answer_bg_adopted);
				itemAdopt.findViewById(R.id.img_adopted).setVisibility(View.VISIBLE);
				mAdoptedBtn.setEnabled(false);
				ToastUtil.showInCenter(mcontext, "问题采纳成功：获取得聪明豆1个");
				isAdoptSuccess = true;
			}
		}
	}
}
