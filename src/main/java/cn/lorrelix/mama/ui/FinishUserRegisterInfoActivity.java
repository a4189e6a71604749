/*
 * Collects the user's pregnancy stage, expected date and location at the end of registration and
 * saves them to PfConfig. The four stage buttons share one PregnancyStageListener, which
 * highlights the tapped button, saves the matching stage label right away and changes the date
 * prompt. The save button then stores the two text fields exactly as typed and redirects to
 * LoginActivity, passing come_from_stage as false. init looks views up in the layout set by
 * onCreate, so it has to run after setContentView.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.util.IntentUtil;

import com.umeng.analytics.MobclickAgent;

public class FinishUserRegisterInfoActivity extends Activity {
	
	private Button mSaveBtn;
	private Button mPrepareBtn;
	private Button mBeingBtn;
	private Button mHaveBabyBtn;
	private Button mOtherBtn;
	private EditText mExpectedDateEt;
	private EditText mLocationEt;
	private TextView mStageRemindTv;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_user_register_infomation_layout);
		
		// Every field is assigned here; the click listeners rely on these references, so they must
		// not be used before onCreate has finished.
		init();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so that the analytics session covers exactly the time this
		// screen is in the foreground.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void init() {
		mStageRemindTv = (TextView) findViewById(R.id.stage_remind_tv);
		mExpectedDateEt = (EditText) findViewById(R.id.expected_date_et);
		mLocationEt = (EditText) findViewById(R.id.location_et);
		
		// One listener instance serves all four stage buttons and tells them apart by view id.
		View.OnClickListener listener = new PregnancyStageListener();
		mPrepareBtn = (Button) findViewById(R.id.prepareBtn);
		mPrepareBtn.setOnClickListener(listener);
		mBeingBtn = (Button) findViewById(R.id.beingBtn);
		mBeingBtn.setOnClickListener(listener);
		mHaveBabyBtn = (Button) findViewById(R.id.haveBabyBtn);
		mHaveBabyBtn.setOnClickListener(listener);
		mOtherBtn = (Button) findViewById(R.id.otherBtn);
		mOtherBtn.setOnClickListener(listener);
		
		mSaveBtn = (Button) findViewById(R.id.save_btn);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is validated, so an empty field is saved as an empty string.
				String date = mExpectedDateEt.getText().toString();
				String location = mLocationEt.getText().toString();
				PfConfig.getInstance(FinishUserRegisterInfoActivity.this).setExpectedDate(date);
				PfConfig.getInstance(FinishUserRegisterInfoActivity.this).setLocation(location);
				Bundle bundle = new Bundle();
				bundle.putBoolean("come_from_stage", false);
				IntentUtil.redirect(FinishUserRegisterInfoActivity.this, LoginActivity.class, true, bundle);
			}
		});
	}
	
	/**
	 * Each case sets all four backgrounds, giving only the tapped button its "_on" drawable. This
	 * keeps exactly one stage highlighted however many taps came before.
	 */
	class PregnancyStageListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Stays null if the id matches none of the cases, and that null is still passed to
			// setPregnantState below.
			String pregnantState = null;
			switch (id) {
			case R.id.prepareBtn:
				mPrepareBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_zhunbei_on));
				mBeingBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_huaiyun));
				mHaveBabyBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_baobao));
				mOtherBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_qita));
				pregnantState = getString(R.string.preparing_for_pregnancy);
				mStageRemindTv.setText("预产期：");
				break;
				
			case R.id.beingBtn:
				mPrepareBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_zhunbei));
				mBeingBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_huaiyun_on));
				mHaveBabyBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_baobao));
				mOtherBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_qita));
				pregnantState = getString(R.string.being_pregnant_label);
				mStageRemindTv.setText("预产期：");
				break;
				
			case R.id.haveBabyBtn:
				mPrepareBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_zhunbei));
				mBeingBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_huaiyun));
				mHaveBabyBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_baobao_on));
				mOtherBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_qita));
				pregnantState = getString(R.string.have_baby_label);
				// Only the have-baby stage asks for the baby's birthday. The other three stages
				// keep the expected-date prompt.
				mStageRemindTv.setText("宝宝生日：");
				break;
				
			case R.id.otherBtn:
				mPrepareBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_zhunbei));
				mBeingBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_huaiyun));
				mHaveBabyBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_baobao));
				mOtherBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_qita_on));
				pregnantState = getString(R.string.other_label);
				mStageRemindTv.setText("预产期：");
				break;
			}
			
			// The stage is persisted on every tap, before save is pressed. A stage chosen without
			// saving is therefore already stored.
			PfConfig.getInstance(FinishUserRegisterInfoActivity.this).setPregnantState(pregnantState);
		}
	}
	
	class EditTextListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch(id) {
			default:
				break;
			}
		}
	}
}
