/*
 * Lets the user type a question of up to 50 counted characters, by hand or by speech recognition,
 * attach a photo from the camera or album, and submit it. With a picture path set,
 * PhotoCompressUtil.UploadData posts the getMap form plus the picture and reports to
 * onUploadListener. Without one, CommitAsyncTask posts the same form on a background thread. On
 * status "1", both paths open RelatedQuestionActivity with the title and qid, then clear the text.
 * A keyboard-change listener measures the visible window and posts to myHandler, which resizes the
 * middle area and the edit field.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.common.InputMethodImageView;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.PhotoCompressUtil;
import cn.lorrelix.mama.util.PicUploadUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;
import cn.lorrelix.mama.util.UploadTask;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class AskActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, RecognizerDialogListener {

	private RecognizerDialog iatDialog;
	private TextView textCounter;
	private EditText mContentEt;
	private ImageView mPicIv;
	private Button mBackBtn, mPublishBtn;
	/**
	 * Upper bound on calculateLength of the text; calculateLength counts every char as one, so
	 * this allows 50 characters.
	 */
	private static final int MAX_COUNT = 50;
	private TextView mTitle;
	private Dialog mPicDg;
	private ImageButton mShareIb, mPicIb, mVoiceIb;
	private View mPicDialogView, mShareDialogView;
	private Dialog mShareDg;
	private RadioGroup buttomBar;
	private RadioButton mBtnAsk;
	private RadioButton btnMy;
	/**
	 * Set only when the sampled preview copy could not be made; submission reads mPicPath, not
	 * this.
	 */
	private FileBody mPicFileBody;
	/**
	 * A non-empty value makes submission take the multipart upload path instead of
	 * CommitAsyncTask.
	 */
	private String mPicPath;
	private View guideView;
	private String mQid;
	/**
	 * Written in doInBackground on a worker thread and read in onPostExecute on the UI thread.
	 */
	private String msgStr;
	// 用于计算高度
	private int oldTotal = 0;
	/**
	 * Visible height below the header, recomputed on every keyboard change and compared with
	 * oldTotal.
	 */
	private int total = 0;
	/**
	 * Height applied to the middle area; oldDistance holds the last value sent to the handler, so
	 * unchanged measurements cause no relayout.
	 */
	private int distance = 0;
	private int oldDistance = 0;
	private RelativeLayout mMiddle;
	private View mHeader, mBottom;
	private InputMethodImageView mInputIV;
	private RelativeLayout mBar;
	private Handler myHandler;
	/**
	 * Height given to the edit field: distance minus the toolbar height.
	 */
	private int mEditTextHeight = 0;
	/**
	 * Stays true until a non-zero oldTotal has been measured, so the keyboard-free baseline is
	 * captured once.
	 */
	private boolean flag = true;
	/**
	 * Lets the back button hide the keyboard on the first tap instead of leaving the screen.
	 */
	private boolean isPopupKeyboard = false;

	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String REDIRECT_URL = "http://www.sina.com";

	private static final String TAG = "AskActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_layout);
		// mPicPath is restored after init, so a camera result arriving in a recreated activity can
		// still find the file.
		init();
		if (savedInstanceState != null)
			mPicPath = savedInstanceState.getString("picPath");
	}

	// The camera may outlive this screen, so the path its result is read from is kept.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picPath", mPicPath);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume and removed in onStop; the two calls must stay paired.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.send.data");

		registerReceiver(UserInfoReceiver, intentFilter);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		unregisterReceiver(UserInfoReceiver);
		super.onStop();
	}

	private void init() {
		// The recognizer uses the app id string resource, the "sms" engine and 16 kHz audio; it
		// reports back through onResults because this activity is its listener.
		iatDialog = new RecognizerDialog(this, "appid="
				+ getString(R.string.app_id));
		iatDialog.setListener(this);
		iatDialog.setEngine("sms", null, null);
		iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);

		mBackBtn = (Button) findViewById(R.id.left_button);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.launch_quastion_label);
		mPublishBtn = (Button) findViewById(R.id.right_button);
		mPublishBtn.setText(R.string.submit_label);
		mPublishBtn.setVisibility(View.VISIBLE);
		mContentEt = (EditText) findViewById(R.id.contentEt);
		mContentEt.addTextChangedListener(watchlistener);
		textCounter = (TextView) findViewById(R.id.text_counter);
		setLeftCount();
		mPicIv = (ImageView) findViewById(R.id.pic_iv);
		mVoiceIb = (ImageButton) findViewById(R.id.voice);
		mPicIb = (ImageButton) findViewById(R.id.picture_ib);
		mShareIb = (ImageButton) findViewById(R.id.share_ib);
		// Sharing stays disabled until the text watcher sees at least one character.
		mShareIb.setEnabled(false);

		mBackBtn.setOnClickListener(this);
		mPublishBtn.setOnClickListener(this);
		mPicIb.setOnClickListener(this);
		mShareIb.setOnClickListener(this);
		mVoiceIb.setOnClickListener(this);
		buttomBar = (RadioGroup) findViewById(R.id.bottom_radio_group);
		mBtnAsk = (RadioButton) findViewById(R.id.btnAsk);
		buttomBar.setOnCheckedChangeListener(this);
		btnMy = (RadioButton) findViewById(R.id.btnMine);
		if (TimeUtil.isNewMessageExist(this))
			btnMy.setBackgroundResource(R.drawable.tab_btn_my_new_bg);

		guideView = findViewById(R.id.guide_layout);
		// On the first visit the guide overlay is shown and the edit field made unfocusable, so
		// the keyboard cannot open under it. Tapping the guide restores focus and clears the
		// preference, so the guide appears only once.
		if (PfConfig.getInstance(this).getFirstInAsk()) {
			guideView.setVisibility(View.VISIBLE);
			mContentEt.setFocusableInTouchMode(false);
			mContentEt.setFocusable(false);
			guideView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					guideView.setVisibility(View.GONE);
					mContentEt.setFocusableInTouchMode(true);
					mContentEt.setFocusable(true);
					mContentEt.requestFocus();
					PfConfig.getInstance(AskActivity.this)
							.setFirstInAsk(false);
				}
			});
		}

		// dialog
		LayoutInflater inflater = LayoutInflater.from(this);
		// Both dialog views are inflated once and reused; their buttons route into onClick by id,
		// along with the toolbar buttons.
		mPicDialogView = inflater.inflate(R.layout.dialog_select_pic, null);
		mShareDialogView = inflater.inflate(R.layout.dialog_share, null);
		Button paiBtn = (Button) mPicDialogView.findViewById(R.id.paiBtn);
		Button selectBtn = (Button) mPicDialogView.findViewById(R.id.selectBtn);
		Button picCancel = (Button) mPicDialogView
				.findViewById(R.id.piccancel);

		Button tecentBtn = (Button) mShareDialogView
				.findViewById(R.id.tencentBtn);
		Button weChatBtn = (Button) mShareDialogView
				.findViewById(R.id.wechatBtn);
		Button sinaBtn = (Button) mShareDialogView.findViewById(R.id.sinaBtn);
		Button shareCancel = (Button) mShareDialogView
				.findViewById(R.id.sharecancel);

		paiBtn.setOnClickListener(this);
		selectBtn.setOnClickListener(this);
		picCancel.setOnClickListener(this);

		tecentBtn.setOnClickListener(this);
		weChatBtn.setOnClickListener(this);
		shareCancel.setOnClickListener(this);
		sinaBtn.setOnClickListener(this);

		mBtnAsk.setBackgroundResource(R.drawable.btn_ask_on);

		mInputIV = (InputMethodImageView) findViewById(R.id.transparet);
		mHeader = findViewById(R.id.header);
		mBottom = findViewById(R.id.bottom_layout);
		mMiddle = (RelativeLayout) findViewById(R.id.middle);
		mBar = (RelativeLayout) findViewById(R.id.toolbar_layout);
		// Message 1 applies the latest distance as the middle area's height, placed below the
		// header, and mEditTextHeight as the edit field's height. The change is posted rather than
		// applied inside the layout callback.
		myHandler = new Handler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					RelativeLayout.LayoutParams oParams = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, distance);
					oParams.addRule(RelativeLayout.BELOW, R.id.header);
					mMiddle.setLayoutParams(oParams);

					RelativeLayout.LayoutParams oParams2 = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, mEditTextHeight);

					mContentEt.setLayoutParams(oParams2);

					break;

				}
				super.handleMessage(msg);
			}
		};

		mInputIV.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {

			@Override
			public void onInputMethodUIChange(int bottom) {

				// Filled with the window area not covered by system bars or the soft keyboard.
				Rect rect = new Rect();
				getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(rect);
				if (mMiddle != null) {
					total = 0;
					int topHeight = mHeader.getHeight();
					int bottomHeight = mBottom.getHeight();
					int barHeight = mBar.getHeight();
					// 设置一个flag，只有第一次进入页面才得到oldtotal原始值
					if (flag) {
						// Example with no keyboard: rect top 50, bottom 1280, header 100, bottom
						// tabs 120 gives oldTotal = 1280-100-120-50 = 1010.
						oldTotal = rect.bottom - topHeight - bottomHeight
								- rect.top;
					}
					// A zero result means the views were not measured yet, so the baseline is
					// retried on the next call.
					if (oldTotal != 0) {
						flag = false;
					}
					// With the same numbers, total = 1280-100-50 = 1130, which exceeds oldTotal by
					// exactly the tab height 120. That means no keyboard, so distance = 1010. If a
					// keyboard lowers rect.bottom to 780, total = 630, the difference is -380, and
					// distance = 630 with isPopupKeyboard set.
					total = rect.bottom - topHeight - rect.top;
					if (total - oldTotal == bottomHeight) {
						distance = oldTotal;
					} else {
						distance = total;
						isPopupKeyboard = true;
					}

					mEditTextHeight = distance - barHeight;

					// Only a non-zero distance that differs from the last one sent is posted.
					if (distance != 0 && oldDistance != distance) {
						oldDistance = distance;
						Message msg = new Message();
						msg.what = 1;
						myHandler.sendMessage(msg);
					}

				}

			}

		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.voice:
			iatDialog.show();

			break;
		case R.id.picture_ib:
			MobclickAgent.onEvent(this, "uploud_pic");
			// The picture dialog is built on first use; afterwards the same dialog is reshown and
			// pinned to the bottom.
			if (null == mPicDg) {
				mPicDg = DialogUtil.getInstance().showDialog(this,
						mPicDialogView, R.style.MamaDialog);
			} else {
				if (!mPicDg.isShowing()) {
					mPicDg.show();
					mPicDg.getWindow().setGravity(Gravity.BOTTOM);
				}
			}
			break;
		case R.id.share_ib:
			MobclickAgent.onEvent(this, "share");
			Bundle bundle = new Bundle();

			// The share screen receives the text plus a suffix, and the picture path or an empty
			// string.
			bundle.putString(
					"content",
					mContentEt.getText().toString()
							+ getResources().getString(R.string.share_suffix));
			if (TextUtils.isEmpty(mPicPath)) {
				bundle.putString("path", "");
			} else {
				bundle.putString("path", mPicPath);
			}

			IntentUtil.redirect(this, MyShareActivity.class, false,
					bundle);
			break;
		case R.id.paiBtn:
			if (null != mPicDg && mPicDg.isShowing()) {
				mPicDg.dismiss();
			}
			// The camera helper returns the path the photo will be written to, which request code
			// 0 in onActivityResult later reads.
			mPicPath = PicUploadUtil.startGetPicFromPai(this);
			break;
		case R.id.selectBtn:
			if (null != mPicDg && mPicDg.isShowing()) {
				mPicDg.dismiss();
			}
			// The album path is known only from the returned intent, read under request code 1.
			PicUploadUtil.startGetPicFromPhotoAlbum(this);
			break;
		case R.id.piccancel:
			if (null != mPicDg && mPicDg.isShowing()) {
				mPicDg.dismiss();
			}
			break;
		case R.id.wechatBtn:
			if (null != mShareDg && mShareDg.isShowing()) {
				mShareDg.dismiss();
			}
			break;
		case R.id.sharecancel:
			if (null != mShareDg && mShareDg.isShowing()) {
				mShareDg.dismiss();
			}
			break;
		case R.id.left_button:
			MobclickAgent.onEvent(this, "Cancel");
			// The first tap with the keyboard up only hides it; a tap without it leaves for the
			// first page.
			if (isPopupKeyboard) {
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				im.hideSoftInputFromWindow(
						getCurrentFocus().getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				isPopupKeyboard = false;
			} else {
				IntentUtil.redirect(this, FirstPageActivityNew.class, true, null);
			}
			break;
		case R.id.right_button:
			// 下面这里是点击发布按钮
			if (mContentEt.getText().toString() != null
					&& !mContentEt.getText().toString().equals("")) {
				if (mContentEt.getText().toString().length() < 2) {
					ToastUtil.show(this, "提交的问题不得少于2个字");
				} else {
					DialogUtil.getInstance().showProgressBar(this,
							"提交中,请稍后...");
					MobclickAgent.onEvent(this, "Submit");
					if (!TextUtils.isEmpty(mPicPath)) {
						PhotoCompressUtil.UploadData(
								MamaConfig.getSubmitQuestion(), "pic", getMap(),
								mPicPath, onUploadListener);
					} else {
						new CommitAsyncTask()
								.execute(1);
					}
				}
			} else {
				Toast.makeText(this, "提交的问题不能为空", Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

	private class CommitAsyncTask extends
			AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean isSuccess = false;
			TreeMap<String, String> tmpMap = getMap();
			String result = HttpUtils.post(MamaConfig.getSubmitQuestion(),
					tmpMap);
			if (result != null) {
				if (result.equals("connecting failed")) {
					msgStr = "网络超时，请重新提交";
				}
			}
			if (result != null) {
				try {
					// The reply is expected to hold errmsg.msg, a status where "1" means success,
					// and optionally data.qid. A missing errmsg throws before status is read,
					// leaving isSuccess false.
					JSONObject jo = new JSONObject(result);
					JSONObject errorObject = jo.getJSONObject("errmsg");
					msgStr = errorObject.getString("msg");
					String status = jo.getString("status");
					if ("1".equals(status)) {
						isSuccess = true;
						JSONObject data = jo.getJSONObject("data");
						if (!data.isNull("qid")) {
							mQid = data.getString("qid");

						}
					} else {
						msgStr = jo.getJSONObject("errmsg").getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return isSuccess;
		};

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread. On success, the title is read into the bundle before the
			// field is cleared, and the keyboard is hidden on either outcome.
			DialogUtil.getInstance().dismissProgressBar();
			if (result) {
				ToastUtil.showInCenter(AskActivity.this, "提问成功，获取聪明豆1个");
				Bundle bundle = new Bundle();
				bundle.putString("title", mContentEt.getText().toString());
				bundle.putString("qid", mQid);
				bundle.putBoolean("isFromAsk", true);
				MobclickAgent.onEvent(AskActivity.this, "Related problems");
				IntentUtil.redirect(AskActivity.this,
						RelatedQuestionActivity.class, false, bundle);
				mContentEt.setText("");
			} else {
				ToastUtil.show(AskActivity.this, msgStr);
			}

			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(
					getCurrentFocus().getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		};

	}

	/**
	 * Decodes with RGB_565, 2 bytes per pixel instead of 4 for ARGB_8888, and marks the pixels
	 * purgeable and input-shareable.
	 */
	private static Bitmap getBitmap(InputStream is) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		return BitmapFactory.decodeStream(is, null, opt);
	}

	public static Bitmap getBitmap(File file) throws Throwable {
		// The stream is closed after decoding, and the bitmap is returned to the caller.
		FileInputStream fis = new FileInputStream(file);
		Bitmap bm = getBitmap(fis);
		fis.close();
		return bm;
	}

	public static Bitmap getBitmap(String path) throws Throwable {
		return getBitmap(new File(path));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("AskActivity=>onActivityResult", "requestCode:" + requestCode);
		// Anything other than RESULT_OK, or a request code other than 0 (camera) or 1 (album),
		// shows the failure toast.
		if (Activity.RESULT_OK != resultCode
				|| (0 != requestCode && 1 != requestCode)) {

			Toast.makeText(this, getString(R.string.get_pic_failly),
					Toast.LENGTH_SHORT).show();
		} else if (0 == requestCode) {
			try {
				File file = new File(mPicPath);
				// If the camera left no file at the saved path, the most recent picture on the
				// device is used instead.
				if (!file.exists()) {
					mPicPath = PicUploadUtil.getMostRecentPicturePath(this);
				}
				// The preview is taken from a copy sampled toward 100x100. mPicPath still points
				// at the full picture, from which UploadData makes the smaller copy it posts.
				File newFile = PhotoCompressUtil.decodeSampledBitmapFromPath(
						mPicPath, 100, 100);
				// When the sampled copy exists, the preview comes from it. Otherwise the full
				// picture is previewed and its FileBody kept in mPicFileBody.
				if (null != newFile) {
					FileBody filebody = PicUploadUtil.handlePic(newFile
							.getAbsolutePath());
					mPicIv.setVisibility(View.VISIBLE);
					try (InputStream in = filebody.getInputStream()) {
						mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
					}
				} else {
					mPicFileBody = PicUploadUtil.handlePic(mPicPath);
					if (mPicFileBody != null) {
						mPicIv.setVisibility(View.VISIBLE);
						try (InputStream in = mPicFileBody.getInputStream()) {
							mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else if (1 == requestCode) {
			// The album picture's path comes from the returned intent; the preview then follows
			// the same sampled-copy-or-full-picture choice as the camera branch.
			mPicPath = PicUploadUtil.getPhotoAlbumPath(data, this);
			mPicIv.setVisibility(View.VISIBLE);
			try {
				File newFile = PhotoCompressUtil.decodeSampledBitmapFromPath(
						mPicPath, 100, 100);
				if (newFile != null) {
					FileBody filebody = PicUploadUtil.handlePic(newFile
							.getAbsolutePath());
					try (InputStream in = filebody.getInputStream()) {
						mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
					}
				} else {
					mPicFileBody = PicUploadUtil.handlePic(mPicPath);
					try (InputStream in = mPicFileBody.getInputStream()) {
						mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives the multipart upload's reply; it parses the same JSON shape as CommitAsyncTask.
	 */
	UploadTask.OnUploadListener onUploadListener = new UploadTask.OnUploadListener() {

		@Override
		public void onResult(String result) {
			// An empty reply skips parsing, but the progress bar is still dismissed below.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					String msg = json.getJSONObject("errmsg").getString("msg");
					String status = json.getString("status");
					if ("1".equals(status)) {
						ToastUtil.showInCenter(AskActivity.this, "提问成功，获取聪明豆1个");
						JSONObject data = json.getJSONObject("data");
						// Navigation happens only when data has a qid; status "1" without one
						// shows just the success toast.
						if (!data.isNull("qid")) {
							mQid = data.getString("qid");
							Bundle bundle = new Bundle();

							bundle.putString("qid", mQid + "");
							bundle.putString("title", mContentEt.getText()
									.toString());

							bundle.putBoolean("isFromAsk", true);
							MobclickAgent.onEvent(AskActivity.this,
									"Related problems");
							IntentUtil.redirect(AskActivity.this,
									RelatedQuestionActivity.class, false,
									bundle);
							mContentEt.setText("");
						}
					} else {
						ToastUtil.show(AskActivity.this, msg);
						InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(getCurrentFocus()
								.getApplicationWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DialogUtil.getInstance().dismissProgressBar();
				}
			}
			DialogUtil.getInstance().dismissProgressBar();
		}

		@Override
		public void onProgress(int progress) {

		}

		@Override
		public void onFail() {
			// A failed upload dismisses the progress bar and asks the user to retry.
			DialogUtil.getInstance().dismissProgressBar();
			ToastUtil.show(AskActivity.this, "网络错误，请重试");
		}
	};

	private TreeMap<String, String> getMap() {
		String hash = PfConfig.getInstance(this).getLoginToken();
		// TreeMap iterates keys in sorted order, so TokenUtil.getToken sees the fields in a fixed
		// order.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		map.put("hash", hash);
		map.put("title", mContentEt.getText().toString());
		map.put("description", "");
		map.put("cid1", "");
		map.put("cid2", "");
		map.put("ageid", "0");
		map.put("cityid", "");
		// Milliseconds since the epoch; getMap is called on each submit, so every request carries
		// a fresh time.
		map.put("t", new Date().getTime() + "");
		// The token is computed before it is inserted, so it is not part of its own input.
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	private TextWatcher watchlistener = new TextWatcher() {
		private int editStart;
		private int editEnd;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Enables sharing as soon as the field holds one character and disables it again when
			// the field is emptied.
			if (mContentEt.getText().length() >= 1) {
				mShareIb.setBackgroundResource(R.drawable.btn_share);
				mShareIb.setEnabled(true);
			} else {
				mShareIb.setBackgroundResource(R.drawable.btn_share_unabled);
				mShareIb.setEnabled(false);
			}

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			editStart = mContentEt.getSelectionStart();
			editEnd = mContentEt.getSelectionEnd();
			// 先去掉监听器，否则会出现栈溢出
			mContentEt.removeTextChangedListener(watchlistener);

			// 设置总字数
			while (calculateLength(s.toString()) > MAX_COUNT) {
				// 当输入字符个数超过限制的大小时，进行截断操作
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			// Puts the cursor back where the trimming left it.
			mContentEt.setSelection(editStart);

			// 恢复监听器
			mContentEt.addTextChangedListener(watchlistener);

			// Refreshes the remaining-count label after trimming, so it never goes below zero from
			// typing.
			setLeftCount();
		}
	};

	private long calculateLength(CharSequence c) {
		double len = 0;
		// Both branches add 1, so the result equals the char count. For example, "ab你" gives 3.
		for (int i = 0; i < c.length(); i++) {
			int tmp = c.charAt(i);
			if (tmp > 0 && tmp < 0x7f) {
				len += 1;
			} else {
				len += 1;
			}
		}
		return Math.round(len);
	}

	private void setLeftCount() {
		// Shows MAX_COUNT minus the current count; 12 characters shows 38.
		textCounter.setText(getResources().getString(
				R.string.word_limit_label,
				(int) (MAX_COUNT - getInputCount())));
	}

	private long getInputCount() {
		return calculateLength(mContentEt.getText().toString());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reads the group's checked button and redirects to that tab's activity; the ask tab has
		// no case, since this screen is it.
		int mCheckedId = buttomBar.getCheckedRadioButtonId();
		switch (mCheckedId) {
		case R.id.btnFirst:
			IntentUtil.redirect(this, FirstPageActivityNew.class, true, null);
			break;
		case R.id.btnSearch:
			IntentUtil.redirect(this, SearchActivity.class, true, null);
			break;
		case R.id.btnAnswer:
			IntentUtil.redirect(this, AnswerActivity.class, true, null);
			break;
		case R.id.btnMine:
			IntentUtil.redirect(this, HomeActivity.class, true, null);
			break;
		}
	}

	private BroadcastReceiver UserInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Either extra flag being true marks the "mine" tab as having news; nothing here
			// clears the mark.
			if (intent.getAction().equals("action.send.data")) {
				Bundle bundle = intent.getExtras();
				boolean isNewAnswer = bundle.getBoolean("isNewAnswer");
				boolean isNewAsk = bundle.getBoolean("isNewAskMe");
				if (isNewAnswer || isNewAsk) {
					btnMy.setBackgroundResource(R.drawable.tab_btn_my_new_bg);
				}
			}
		}
	};

	@Override
	public void onEnd(SpeechError arg0) {
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		// The dialog is closed on the first delivery; every segment in the batch is joined before
		// appending.
		if (iatDialog.isShowing()) {
			iatDialog.dismiss();
		}
		StringBuilder builder = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			builder.append(recognizerResult.text);
		}

		// The cursor goes to the end first, so the length limit cuts the heard text.
		mContentEt.setSelection(mContentEt.length());
		mContentEt.append(builder);
		// Moves the cursor to the end again after the heard text is appended.
		mContentEt.setSelection(mContentEt.length());
	}

}
