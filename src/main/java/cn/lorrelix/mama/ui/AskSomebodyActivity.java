/*
 * Lets the user write a short question to one recipient and submit it, optionally with a picture,
 * using the hash, to_uid and author extras read in onCreate. A watcher caps the text at MAX_COUNT
 * characters and also toggles the share button and the remaining-count label; voice results are
 * appended to the same field. A picture comes back through onActivityResult and is kept as
 * mPicPath. On submit, a set path sends the form through PhotoCompressUtil to onUploadListener,
 * otherwise CommitAsyncTask posts getMap. A layout listener resizes the middle area and the input
 * when the soft keyboard changes the visible window, and its isPopupKeyboard flag makes the back
 * button close the keyboard before it finishes the screen.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.common.InputMethodImageView;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.PhotoCompressUtil;
import cn.lorrelix.mama.util.PicUploadUtil;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向某人提问的Activity
 */
public class AskSomebodyActivity extends Activity implements View.OnClickListener,
		RecognizerDialogListener {
	private static final String TAG = "[MamaAsk]AskSomebodyActivity";
	private Button mBackBtn;//返回  
	private TextView mTitle;//标题
	private Button mPublishBtn;//提交
	private EditText mContentEt;//输入的内容
	private ImageView mPicIv;//图片对象  
	private ImageButton mPicIb;//添加图片按钮
	private ImageButton mShareIb;//分享
	private ImageButton mVoiceIb;//声音识别对象
	private View btn_line;
	private Dialog mPicDg;//来自相册或拍摄对话框
	private View mPicDialogView;//添加图片View 
	private FileBody mPicFileBody;
	private String mPicPath;//图片路径
	private RecognizerDialog iatDialog;//声音识别提示
	private String hash;
	private String toUid;
	private String msgStr;
	private String author;
	private TextView textCounter;
	/**
	 * Cap enforced by afterTextChanged through calculateLength, and the base of the
	 * remaining-count label.
	 */
	private static final int MAX_COUNT = 50;

	private InputMethodImageView mInputIV;
	private View mHeader;
	private RelativeLayout mMiddle,mBar;
	private Handler myHandler;
	/**
	 * Visible height below the header, measured while flag is still true; the baseline that
	 * keyboard pop-up is detected against.
	 */
	private int oldTotal=0;
	private int total=0;
	/**
	 * Last total posted to myHandler, so the layout is reapplied only when the height actually
	 * changes.
	 */
	private int oldDistance=0;
	private int mEditTextHeight=0;
	/**
	 * Stays true until the first non-zero baseline is recorded in oldTotal.
	 */
	private boolean flag=true;
	/**
	 * Set by the layout listener when the visible height differs from the baseline, and cleared
	 * only by the back button, which then hides the keyboard instead of finishing.
	 */
	private boolean isPopupKeyboard=false; //弹出键盘

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_question_edit_layout);
		Bundle bundle = getIntent().getExtras();
		hash = bundle.getString("hash");
		toUid = bundle.getString("to_uid");
		author = bundle.getString("author");
		init();
		// Runs after init, which never touches mPicPath, so the restored value is the one
		// onActivityResult reads after recreation.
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
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Voice input dialog; its results come back to onResults because this activity is
		// registered as the listener.
		iatDialog = new RecognizerDialog(this, "appid="
				+ getString(R.string.app_id));
		iatDialog.setListener(this);
		iatDialog.setEngine("sms", null, null);
		iatDialog.setSampleRate(SpeechConfig.RATE.rate16k); 

		mBackBtn = (Button) findViewById(R.id.left_button);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(author);
		mPublishBtn = (Button) findViewById(R.id.right_button);
		mPublishBtn.setText(R.string.submit);
		mPublishBtn.setVisibility(View.VISIBLE);
		mContentEt = (EditText) findViewById(R.id.contentEt);
		mContentEt.addTextChangedListener(watchlistener);
		textCounter = (TextView) findViewById(R.id.text_counter);
		// Must come after the textCounter lookup; with empty text the label shows 50 left.
		setLeftCount();
		mPicIv = (ImageView) findViewById(R.id.pic_iv);
		mPicIb = (ImageButton) findViewById(R.id.picture_ib);
		mShareIb = (ImageButton) findViewById(R.id.share_ib);
		mVoiceIb = (ImageButton) findViewById(R.id.voice);
		btn_line = findViewById(R.id.btn_line);
		mVoiceIb.setVisibility(View.VISIBLE);
		mPicIb.setVisibility(View.VISIBLE);
		mShareIb.setVisibility(View.VISIBLE);
		btn_line.setVisibility(View.VISIBLE);
		// Share stays disabled until the watcher sees at least one character.
		mShareIb.setEnabled(false);
		mBackBtn.setOnClickListener(this);
		mPublishBtn.setOnClickListener(this);
		mPicIb.setOnClickListener(this);
		mShareIb.setOnClickListener(this);
		mVoiceIb.setOnClickListener(this);
		// Inflated once and reused each time the picture dialog is shown; its three buttons are
		// routed to onClick.
		mPicDialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_select_pic, null);
		Button paiBtn = (Button) mPicDialogView.findViewById(R.id.paiBtn);
		Button selectBtn = (Button) mPicDialogView
				.findViewById(R.id.selectBtn);
		Button picCancel = (Button) mPicDialogView
				.findViewById(R.id.piccancel);
		paiBtn.setOnClickListener(this);
		selectBtn.setOnClickListener(this);
		picCancel.setOnClickListener(this);

		mInputIV = (InputMethodImageView) findViewById(R.id.transparet);
		mHeader=findViewById(R.id.header);
		mMiddle=(RelativeLayout)findViewById(R.id.middle);
		mBar=(RelativeLayout)findViewById(R.id.toolbar_layout);
		// Created on the main thread, so handleMessage applies the sizes there: message 1 sets the
		// middle area to total and the text field to mEditTextHeight.
		myHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				//按可见区域调整中间布局和输入框的高度
				switch (msg.what) {
				case 1:
					LinearLayout.LayoutParams oParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,total);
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
				Rect rect= new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);  //取得窗口可见区域
				if(mMiddle==null) return;
				total=0;
				int topHeight=mHeader.getHeight();  //标题栏高度  
				int barHeight=mBar.getHeight();
				if(flag){  //软件盘默认隐藏的
					oldTotal=rect.bottom-topHeight-rect.top;  //软键盘未弹出时的高度
				}
				if(oldTotal!=0){
					flag=false;
				}
				// Example: a visible frame from top 50 to bottom 1280 with a 100 header gives
				// total 1130; with a 120 bar the field gets 1010.
				total=rect.bottom-topHeight-rect.top;  //total的高度 
				if(total!=oldTotal){
					isPopupKeyboard=true;
				}
				mEditTextHeight=total-barHeight;
				if(total!=0){
					// Posts only when total changed since the last post, so repeated callbacks
					// with the same height cause no relayout.
					if(oldDistance!=total){
						oldDistance=total;
						Message msg=new Message();
						msg.what=1;
						myHandler.sendMessage(msg);
					}
				}
			}
		});

	}

	/**
	 * 各种事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.voice:
			iatDialog.show();
			break;
		case R.id.picture_ib:
			// The first press builds and shows the dialog through DialogUtil; later presses reshow
			// the same dialog anchored to the bottom.
			if (mPicDg == null) {
				mPicDg = DialogUtil.getInstance().showDialog(this,  
						mPicDialogView, R.style.MamaDialog);
			} else if(!mPicDg.isShowing()){
				mPicDg.show();
				mPicDg.getWindow().setGravity(Gravity.BOTTOM);
			} 
			break;
		case R.id.share_ib:
			Bundle bundle = new Bundle();
			bundle.putString("content", mContentEt.getText().toString()
					+ getResources().getString(R.string.share_suffix));
			// The share screen receives an empty path, not null, when no picture was chosen.
			if (TextUtils.isEmpty(mPicPath)) {
				bundle.putString("path", "");
			} else {
				bundle.putString("path", mPicPath);
			}
			IntentUtil.redirect(this, MyShareActivity.class, false, bundle); 
			// 页面跳转的时候需要将数据带过去
			break;
		case R.id.paiBtn:
			if (mPicDg != null && mPicDg.isShowing()) {
				mPicDg.dismiss();
			}
			// The returned path is kept so the request-code-0 branch of onActivityResult knows
			// which file to read.
			mPicPath = PicUploadUtil.startGetPicFromPai(this);
			break;
		case R.id.selectBtn:
			if (mPicDg != null && mPicDg.isShowing()) {
				mPicDg.dismiss();
			}
			PicUploadUtil.startGetPicFromPhotoAlbum(this);
			break;
		case R.id.piccancel:
			if (mPicDg != null && mPicDg.isShowing()) {
				mPicDg.dismiss();
			}
			break;
		case R.id.left_button:
			if(isPopupKeyboard){
				InputMethodManager im =( InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(getCurrentFocus() .getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				isPopupKeyboard=false;
			}else{
				finish();	
			}
			break;
		case R.id.right_button:
			// toString never returns null, so only the empty and one-character checks reject
			// input; the upper cap is already enforced by the watcher.
			if (mContentEt.getText().toString() == null
			|| mContentEt.getText().toString().equals("")) {
				Toast.makeText(this, "问题不能为空", Toast.LENGTH_SHORT).show();
			} else if (mContentEt.getText().toString().length() < 2) {
				ToastUtil.show(this, "提交的问题不得少于2个字");
			} else {
				DialogUtil.getInstance().showProgressBar(this, "提交中,请稍后...");
				// With a picture, the multipart upload reports to onUploadListener; otherwise
				// CommitAsyncTask posts the plain form. Either callback dismisses the progress bar
				// shown above.
				if (!TextUtils.isEmpty(mPicPath)) {
					PhotoCompressUtil.UploadData(MamaConfig.getAskSbUrl(),"pic", getMap(), mPicPath,onUploadListener);
				} else {
					// The Integer argument is not read by doInBackground.
					new CommitAsyncTask().execute(1);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 拍照或从相册选图返回后处理图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("AskActivity=>onActivityResult", "requestCode:" + requestCode);
		// A non-OK result, or any request code other than 0 or 1, falls through to the failure
		// toast.
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == 0 || requestCode == 1)) {
			if (requestCode == 1) {
				mPicPath = PicUploadUtil.getPhotoAlbumPath(data, this);
				mPicIv.setVisibility(View.VISIBLE);
				try {
 					// A downsampled copy is tried first for the preview; when it comes back null,
 					// the original path is used and its FileBody kept in mPicFileBody.
 					File newFile = PhotoCompressUtil.decodeSampledBitmapFromPath(mPicPath, 100, 100);
					if (newFile != null) {
						FileBody filebody = PicUploadUtil.handlePic(newFile.getAbsolutePath());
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
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else if (requestCode == 0) {
				mPicIv.setVisibility(View.VISIBLE);
				try {
					File file = new File(mPicPath);
					// If the expected file is missing, the path from getMostRecentPicturePath
					// replaces mPicPath for both the preview and a later upload.
					if(!file.exists()) {
						mPicPath = PicUploadUtil.getMostRecentPicturePath(this);
					}
					File newFile = PhotoCompressUtil.decodeSampledBitmapFromPath(mPicPath, 100, 100);
					if (newFile != null) {
						FileBody filebody = PicUploadUtil.handlePic(newFile.getAbsolutePath());
						try (InputStream in = filebody.getInputStream()) {
							mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
						}
					} else {
						mPicFileBody = PicUploadUtil.handlePic(mPicPath);
						try (InputStream in = mPicFileBody.getInputStream()) {
							mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.get_pic_failly),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 获取提交问题的参数Map
	 */
	private TreeMap<String, String> getMap() {
		// TreeMap keeps the keys in sorted order.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		map.put("hash", hash);
		map.put("title", mContentEt.getText().toString());
		map.put("description", "");
		map.put("cid1", "");
		map.put("cid2", "");
		map.put("ageid", "0");
		map.put("cityid", "");
		map.put("to_uid", toUid);
		// Millisecond timestamp taken on every call, so each submission gets a fresh token.
		map.put("t", new Date().getTime() + "");
		// The token is computed from the other ten entries before it is added, so it is not part
		// of its own input; any new parameter must be put above this line to be covered.
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}
	private class CommitAsyncTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			TreeMap<String, String> map = getMap();
			boolean isSuccess = false;
			String result = HttpUtils.post(MamaConfig.getAskSbUrl(), map);
			// A "connecting failed" reply sets the timeout message and then fails JSON parsing, so
			// that message survives and false is returned.
			if (result != null && result.equals("connecting failed")) {
				msgStr = "网络超时，请重新提交";
			}
			if (result != null) {
				try {
					JSONObject jo = new JSONObject(result);
					// errmsg.msg is read before status, so a reply without errmsg throws, leaving
					// isSuccess false and msgStr unchanged.
					JSONObject errorObject = jo.getJSONObject("errmsg");
					msgStr = errorObject.getString("msg");
					String status = jo.getString("status");
					if ("1".equals(status)) {
						isSuccess = true;
					} else {	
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
			Toast.makeText(AskSomebodyActivity.this, msgStr, Toast.LENGTH_SHORT).show();
			if (result) {
				mContentEt.setText("");
				finish();
			}
			InputMethodManager im =( InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(getCurrentFocus() .getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 上传图片后的回调       
	 */
	UploadTask.OnUploadListener onUploadListener = new UploadTask.OnUploadListener() {
		@Override
		public void onResult(String result) {
			// An empty result shows no toast and only dismisses the progress bar.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					String msg = json.getJSONObject("errmsg").getString("msg");
					ToastUtil.show(AskSomebodyActivity.this, msg);
					String status = json.getString("status");
					if ("1".equals(status)) {
						JSONObject data = json.getJSONObject("data");
						// Success also needs a non-null qid in data before the screen closes.
						if (!data.isNull("qid")) {
							mContentEt.setText("");
							finish();
						}
					} else {
						InputMethodManager im =( InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(getCurrentFocus() .getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
			DialogUtil.getInstance().dismissProgressBar(); 
			ToastUtil.show(AskSomebodyActivity.this, "上传失败"); 
		} 
	};
  
	/**
	 * 字长截取监听
	 */
	private TextWatcher watchlistener = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (mContentEt.getText().length() >= 1) {
				mShareIb.setBackgroundResource(R.drawable.btn_share);
				mShareIb.setEnabled(true);
			} else {
				mShareIb.setBackgroundResource(R.drawable.btn_share_unabled);
				mShareIb.setEnabled(false);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Trims backwards from the cursor until the text fits. Example: 49 characters with the
			// cursor at the end, paste 3 to get 52; two passes delete positions 51 and 50, leaving
			// 50.
			editStart = mContentEt.getSelectionStart();
			editEnd = mContentEt.getSelectionEnd();
			// Detached during the edits so the deletions do not re-enter this method.
			mContentEt.removeTextChangedListener(watchlistener);
			while (calculateLength(s.toString()) > MAX_COUNT) { 
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			mContentEt.setSelection(editStart);
			mContentEt.addTextChangedListener(watchlistener);
			setLeftCount();

		}
	};

	/**
	 * Both branches add 1, so the result equals the number of UTF-16 chars; "ab你" gives 3.
	 */
	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = c.charAt(i);
			if (tmp > 0 && tmp < 127) { // 0-127为英文字符
				len += 1;
			} else {
				len += 1;
			}
		}
		return Math.round(len);
	}

	/**
	 * 文本限制
	 */
	private void setLeftCount() {
		// Example: with 12 characters entered, the label shows 38.
		textCounter.setText(getResources().getString(R.string.word_limit_label,
				(int) (MAX_COUNT - getInputCount())));
	}

	private long getInputCount() {
		return calculateLength(mContentEt.getText().toString());
	}

	/**
	 * 声音识别的回调函数
	 */
	@Override
	public void onEnd(SpeechError arg0) {
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean arg1) {
		if (iatDialog.isShowing()) {
			iatDialog.dismiss();
		}

		StringBuilder builder = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			builder.append(recognizerResult.text);
		}
		// Recognized text is appended at the end, with the cursor put there first, so the watcher
		// trims the heard text to 50.
		mContentEt.setSelection(mContentEt.length());
		mContentEt.append(builder);
		mContentEt.setSelection(mContentEt.length());
	}
}
