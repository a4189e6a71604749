/*
 * Lets the user edit the text of an existing answer and submit the change to the server. onCreate
 * reads the answer id, hash, current text and parent question from the intent extras, and init
 * wires the views, the picture-picker dialog and a keyboard listener. That listener measures the
 * visible window and posts message 1 to myHandler, which resizes the middle area and the text box.
 * Pressing submit checks the text, then runs CommitAsyncTask, which posts parameters signed by
 * getMap and returns to the question details screen on success.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.common.InputMethodImageView;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.PhotoUtil;
import cn.lorrelix.mama.util.PicUploadUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TreeMap;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAnswerEditActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "[MamaAsk]" + MyAnswerEditActivity.class.getSimpleName();
	private static final int MAX_COUNT = 50;
	// 视图
	private Button mBackBtn;
	private TextView mTitle;
	private Button mPublishBtn;
	private EditText mContentEt;
	private TextView textCounter;
	private ImageView mPicIv;
	private Dialog mPicDg;
	private View mPicDialogView;
	private View mHeader;
	private RelativeLayout mMiddle;
	private RelativeLayout mBar;
	private InputMethodImageView mInputIV;
	/**
	 * Keyboard-resize state: oldTotal keeps the first nonzero visible height, total and
	 * mEditTextHeight hold the latest computed sizes for myHandler, and oldDistance is the last
	 * total sent, so an unchanged height is not posted twice.
	 */
	private int oldTotal = 0;
	private int total = 0;
	private int oldDistance = 0;
	private int mEditTextHeight = 0;

	private String mContent;
	/**
	 * True until the first nonzero visible height has been captured in oldTotal.
	 */
	private boolean flag = true;
	private String photoPath = null;

	// 内部数据
	private String mAid;
	/**
	 * Picture file path. For the camera it is set before the capture starts, and for the album it
	 * is set in onActivityResult.
	 */
	private String mPicPath;
	private FileBody mPicFileBody;
	/**
	 * Read from the intent but not sent; getMap declares its own local hash from the login token,
	 * which hides this field.
	 */
	private String hash;
	/**
	 * Passed back to the details screen on back and after a successful submit, so that screen can
	 * show the same question.
	 */
	QuestionListParcel mQuestion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_question_edit_layout);
		Bundle bundle = this.getIntent().getExtras();
		// Every extra is read without a null check, and init calls mContent.length(), so the
		// "content" extra must be present.
		mAid = bundle.getString("aid");
		hash = this.getIntent().getExtras().getString("hash");
		mContent = this.getIntent().getExtras().getString("content");
		mQuestion = getIntent().getParcelableExtra("question");
		init();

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

	private void init() {
		// 视图init
		mBackBtn = (Button) findViewById(R.id.left_button);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.edit_answer);
		mPublishBtn = (Button) findViewById(R.id.right_button);
		mPublishBtn.setText(R.string.submit);
		mPublishBtn.setVisibility(View.VISIBLE);
		mContentEt = (EditText) findViewById(R.id.contentEt);
		// The watcher is attached before setText, so it also sees the prefilled text.
		mContentEt.addTextChangedListener(watchlistener);
		mContentEt.setText(mContent);
		// Puts the cursor after the prefilled answer so the user can keep typing at the end.
		mContentEt.setSelection(mContent.length());
		mContentEt.setHint("请输入您的回答");
		textCounter = (TextView) findViewById(R.id.text_counter);
		textCounter.setVisibility(View.GONE);
		mPicIv = (ImageView) findViewById(R.id.pic_iv);
		// 绑定监听
		mBackBtn.setOnClickListener(this);
		mPublishBtn.setOnClickListener(this);

		// 选择图片界面

		mPicDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_pic, null);
		Button paiBtn = (Button) mPicDialogView.findViewById(R.id.paiBtn);
		Button selectBtn = (Button) mPicDialogView.findViewById(R.id.selectBtn);
		Button picCancel = (Button) mPicDialogView.findViewById(R.id.piccancel);
		paiBtn.setOnClickListener(MyAnswerEditActivity.this);
		selectBtn.setOnClickListener(MyAnswerEditActivity.this);
		picCancel.setOnClickListener(MyAnswerEditActivity.this);

		// 输入法监听
		mInputIV = (InputMethodImageView) findViewById(R.id.transparet);
		mHeader = findViewById(R.id.header);
		mMiddle = (RelativeLayout) findViewById(R.id.middle);
		mBar = (RelativeLayout) findViewById(R.id.toolbar_layout);
		mBar.setVisibility(View.GONE);

		// Applies the sizes computed by the keyboard listener. It runs later from the message
		// queue, not inside the listener callback.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// mMiddle gets LinearLayout params and the text box gets RelativeLayout
					// params, so their parents must be those layout types.
					LinearLayout.LayoutParams oParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, total);
					RelativeLayout.LayoutParams oParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mEditTextHeight);
					mMiddle.setLayoutParams(oParams);
					mContentEt.setLayoutParams(oParams2);
					break;
				}
				super.handleMessage(msg);
			}
		};

		mInputIV.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {
			public void onInputMethodUIChange(int delta) {
				int toolbh = 0;
				if (null != mMiddle) {
					toolbh = mMiddle.getHeight();
				}

				Rect r = new Rect();
				// The visible frame excludes the area covered by the soft keyboard. For example,
				// top 50, bottom 1900 and a 120 px header give total = 1900 - 120 - 50 = 1730.
				getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				if (null != mMiddle) {
					total = 0;
					int topHeight = mHeader.getHeight();
					int barHeight = mBar.getHeight();
					if (flag)
						oldTotal = r.bottom - topHeight - r.top;
					if (oldTotal != 0)
						flag = false;

					total = r.bottom - topHeight - r.top;
					// The text box gets the middle height minus the toolbar height, e.g. 1730 -
					// 100 = 1630.
					mEditTextHeight = total - barHeight;
					// Posts only when the height is nonzero and differs from the last one sent, so
					// repeated callbacks with the same frame cause no relayout.
					if (total != 0 && oldDistance != total) {
						oldDistance = total;
						Message msg = new Message();
						msg.what = 1;
						myHandler.sendMessage(msg);
					}
				}
			}

		});
	}

	private Handler myHandler;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.picture_ib:

			// The dialog is built once through DialogUtil. Later clicks reshow the same instance
			// and pin it to the bottom of the window.
			if (mPicDg == null) {
				mPicDg = DialogUtil.getInstance().showDialog(MyAnswerEditActivity.this, mPicDialogView, R.style.MamaDialog);
			} else {
				if (!mPicDg.isShowing()) {
					mPicDg.show();
					mPicDg.getWindow().setGravity(Gravity.BOTTOM);
				}
			}

			break;
		case R.id.share_ib:

			Bundle bund = new Bundle();
			// Shares the current text with the share suffix appended, plus the picture path, or an
			// empty string when no picture was chosen.
			bund.putString("content", new StringBuilder(mContentEt.getText().toString()).append(getResources().getString(R.string.share_suffix)).toString());
			if (TextUtils.isEmpty(mPicPath)) {
				bund.putString("path", "");
			} else {
				bund.putString("path", mPicPath);
			}
			IntentUtil.redirect(this, MyShareActivity.class, false, bund);
			break;

		case R.id.paiBtn:
			if (mPicDg != null) {
				if (mPicDg.isShowing()) {
					mPicDg.dismiss();
				}
			}
			// The camera path is stored now because onActivityResult with request code 0 reads
			// mPicPath and does not take it from the result intent.
			mPicPath = PicUploadUtil.startGetPicFromPai(MyAnswerEditActivity.this);
			break;
		case R.id.selectBtn:
			if (mPicDg != null) {
				if (mPicDg.isShowing()) {
					mPicDg.dismiss();
				}
			}
			PicUploadUtil.startGetPicFromPhotoAlbum(MyAnswerEditActivity.this);
			break;
		case R.id.piccancel:
			if (mPicDg != null) {
				if (mPicDg.isShowing()) {
					mPicDg.dismiss();
				}
			}
			break;
		case R.id.left_button:
			Bundle bundle = new Bundle();
			bundle.putParcelable("question", mQuestion);
			// Returns to the question details screen with the same question, passing true to
			// IntentUtil.redirect.
			IntentUtil.redirect(this, MyAnswerQuestionDetailsActivity.class, true, bundle);
			break;
			
		case R.id.right_button:
			// Blank text is rejected, and text equal to the original extra counts as unchanged.
			// Only other text shows the progress bar and starts the upload task.
			if (mContentEt.getText().toString()==null ||"".equals(mContentEt.getText().toString())) {
				Toast.makeText(MyAnswerEditActivity.this, "提交的回答不能为空", Toast.LENGTH_SHORT).show();
			}else if (mContentEt.getText().toString().equals(mContent)) {
				Toast.makeText(MyAnswerEditActivity.this, "您未做任何修改", Toast.LENGTH_SHORT).show();
				
			}else{
				DialogUtil.getInstance().showProgressBar(MyAnswerEditActivity.this, "提交中,请稍后...");
				// The argument 1 is ignored by doInBackground.
				new CommitAsyncTask().execute(1);
			}
			

			break;
		}
	}

	public void getPhotoPath() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				photoPath = PhotoUtil.getPhotoPath(MyAnswerEditActivity.this);
			}
		}).start();
	}

	private String getImagePath() {
		try {
			String path = Environment.getExternalStorageDirectory() + "/pic.jpg";
			File imageFile = new File(path);
			if (!imageFile.exists()) {
				imageFile.createNewFile();
			}
			Bitmap bitmap = BitmapFactory.decodeFile(mPicPath);
			FileOutputStream fos = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();

			return path;

		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e("AskActivity=>onActivityResult", "requestCode:" + requestCode);
		// requestCode 1: 相册选图, 0: 拍照
		if (resultCode != Activity.RESULT_OK || !(requestCode == 1 || requestCode == 0)) {
			Toast.makeText(this, getString(R.string.get_pic_failly), Toast.LENGTH_SHORT).show();
		} else {
			if (requestCode == 1) {
				// For the album, the path comes from the result intent. It is then processed by
				// PicUploadUtil.handlePic, and the file body's stream is decoded for the preview.
				mPicPath = PicUploadUtil.getPhotoAlbumPath(data, this);
				mPicFileBody = PicUploadUtil.handlePic(mPicPath);
				mPicIv.setVisibility(View.VISIBLE);
				try (InputStream in = mPicFileBody.getInputStream()) {
					mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if (requestCode == 0) {
				mPicFileBody = PicUploadUtil.handlePic(mPicPath);
				mPicIv.setVisibility(View.VISIBLE);
				try (InputStream in = mPicFileBody.getInputStream()) {
					mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * A TreeMap keeps the keys in sorted order when TokenUtil.getToken reads them. The token is
	 * computed before it is added, so it is not part of its own input.
	 */
	private TreeMap<String, String> getMap() {
		String hash = PfConfig.getInstance(this).getLoginToken();
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		map.put("content", mContentEt.getText().toString());
		map.put("aid", mAid);
		map.put("hash", hash);
		// The millisecond timestamp changes the map, and so the token, on each call.
		map.put("t", "" + (new Date()).getTime());
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	private class CommitAsyncTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			TreeMap<String, String> map = getMap();
			boolean isSuccess = false;
			String result = HttpUtils.post(MamaConfig.getEditAnswer(), map);
			if (result != null) {
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.getString("status");
					if ("1".equals(status)) {
						isSuccess = true;
					} else {
						JSONObject errmsg = jo.getJSONObject("errmsg");
						String msg = errmsg.getString("msg");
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
			// The progress bar shown by onClick is dismissed on both outcomes, before the toast.
			DialogUtil.getInstance().dismissProgressBar();
			if (result) {
				Toast.makeText(MyAnswerEditActivity.this, "更新回答成功", Toast.LENGTH_SHORT).show();
				Bundle bundle = new Bundle();
				bundle.putParcelable("question", mQuestion);
				IntentUtil.redirect(MyAnswerEditActivity.this, MyAnswerQuestionDetailsActivity.class, true, bundle);
				// After redirecting back on success, the box is cleared. The soft keyboard is
				// hidden in both the success and failure cases.
				mContentEt.setText("");
			} else {
				Toast.makeText(MyAnswerEditActivity.this, "更新失败，请重试", Toast.LENGTH_SHORT).show();
			}
			InputMethodManager imm = (InputMethodManager) MyAnswerEditActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mContentEt.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private TextWatcher watchlistener = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 1;
			} else {
				len++;
			}
		}
		return Math.round(len);
	}

	private long getInputCount() {
		return calculateLength(mContentEt.getText().toString());
	}

}
