/*
 * Shows one featured post passed in by the launching intent, with its title and body, plus one
 * optional inline image. The body is split around the first [img]...[/img] tag: the URL between
 * the tags goes to the image view, and the text around it goes to the text view. Buttons open
 * related questions, open sharing, or close the screen.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrelix.mama.jb.MamaNecessary;
import cn.lorrelix.mama.util.IntentUtil;

import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalBitmap;

public class MamaNecessaryDetailActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "MamaNecessaryDetailActivity";
	private TextView detail_title;
	private TextView detail_content;
	private Button detail_btn;
	private Button right_button;
	private Button store_btn;
	private Button left_button;
	private TextView title;
	private ImageView detail_iv; 
	/**精帖实体类*/
	private MamaNecessary mamaNecessary;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mama_necessary_details);
		init();
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Needs the launching intent to carry a parcelable MamaNecessary under the key "question". The
	 * fields read below depend on it being there.
	 */
	public void init(){
		detail_title = (TextView) findViewById(R.id.detail_title);
		detail_content = (TextView) findViewById(R.id.detail_content);
		title = (TextView) findViewById(R.id.title);
		detail_btn = (Button) findViewById(R.id.detail_btn);
		left_button = (Button) findViewById(R.id.left_button);
		right_button = (Button) findViewById(R.id.right_button);
		store_btn = (Button)findViewById(R.id.store_btn);
		detail_iv = (ImageView) findViewById(R.id.detail_iv);
		detail_btn.setOnClickListener(this);
		left_button.setOnClickListener(this);
		right_button.setOnClickListener(this);
		store_btn.setOnClickListener(this);
		
		mamaNecessary = getIntent().getParcelableExtra("question");
		String content = mamaNecessary.getContent();
		String subject = mamaNecessary.getTitle();
		
		detail_title.setText(subject);
		FinalBitmap finalBitmap = FinalBitmap.create(this);
		// The post body has to be split before display, because it may embed an image URL inside
		// [img] tags.
		getPhotoAndText(content, finalBitmap, detail_iv,detail_content);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.detail_btn:
			Bundle bundle = new Bundle();
			// The numeric id is turned into a string by appending an empty string.
			bundle.putString("qid", mamaNecessary.getId() + "");
			bundle.putString("title", mamaNecessary.getTitle());
			bundle.putBoolean("isFromAsk",false);
			IntentUtil.redirect(this, RelatedQuestionActivity.class, false, bundle);
			break;
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button://分享
			Bundle bund = new Bundle();
			bund.putString("content", mamaNecessary.getTitle());
			IntentUtil.redirect(this, MyShareActivity.class, false, bund);
			break;
			default:
				break;
		}
	}
	
	/**
	 * Only the first [img] and the first [/img] are used. Example: "ab[img]x.png[/img]cd" gives
	 * the URL "x.png" (index 2+5=7 up to 12) and the text "abcd" (the head "ab" plus the part from
	 * 12+6=18). Without both tags, the whole content is shown and the image view's visibility is
	 * left as it is.
	 */
	public void getPhotoAndText(String content, FinalBitmap finalBitmap, ImageView iv, TextView tv) {
		if (content.contains("[img]") && content.contains("[/img]")) {
			iv.setVisibility(View.VISIBLE);
			String head = content.substring(0, content.indexOf("[img]"));
			String photoPath = content.substring(content.indexOf("[img]")+5,content.indexOf("[/img]"));
			finalBitmap.display(iv, photoPath);
			tv.setText(head + content.substring(content.indexOf("[/img]") + 6));
		}else{
			tv.setText(content);
		}
	}
	
}
