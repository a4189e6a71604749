/*
 * First screen where the user picks a pregnancy stage. Each of the four stage buttons logs its own
 * analytics event, saves the localized stage label through PfConfig and opens
 * FinishUserInfoActivity with a "stage" string in the bundle. The login and register buttons open
 * their screens and return early, so they save no stage. The activity adds itself to AppManager in
 * onCreate and is removed there again in onDestroy.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.util.AppManager;
import cn.lorrelix.mama.util.IntentUtil;

import com.umeng.analytics.MobclickAgent;

public class SettingStageActivity extends Activity implements View.OnClickListener{

    private Button mLeftButton;
    private TextView mTitle;
    private Button mPrepareBtn;
    private Button mBeingBtn;
    private Button mHaveBtn;
    private Button mOtherBtn;
    private Button mRemindLoginBtn;
    private Button mRemindRegisterBtn;
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) 
    {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_settingstage_layout); 
        init();
        // Paired with finishActivity in onDestroy, so AppManager tracks this screen only while it
        // exists.
        AppManager.getAppManager().addActivity(this);
        MobclickAgent.onEvent(this, "first_Stage");//标注意图
        findViewById(R.id.prepareBtn).setOnClickListener(this);
        findViewById(R.id.beingBtn).setOnClickListener(this);
        findViewById(R.id.haveBabyBtn).setOnClickListener(this);
        findViewById(R.id.otherBtn).setOnClickListener(this);
        findViewById(R.id.remind_login_btn).setOnClickListener(this);
        // All six buttons share this one listener; onClick tells them apart by view id.
        findViewById(R.id.remind_register_btn).setOnClickListener(this);
    }  
    
    public void onResume() 
    {
        super.onResume();
        // The MobclickAgent onResume and onPause calls are kept in pairs so each visit to the
        // screen is timed by the analytics library.
        MobclickAgent.onResume(this);
    }
    
    public void onPause() 
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    @Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}
    private void init()
    {
        mTitle=(TextView)findViewById(R.id.title);
        mLeftButton = (Button) findViewById(R.id.left_button);
        mTitle.setText(R.string.setting_stage_title_label);
        // Hides the header's left button, so this screen has no back action in its title bar.
        mLeftButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) 
    {
        // Starts empty. An id with no matching case would fall through and save an empty state,
        // but only the six ids registered in onCreate ever reach this method.
        String pregnantState = "";
    	Bundle bundle=new Bundle();
        switch (v.getId()) 
        {
	        case R.id.prepareBtn:
	            MobclickAgent.onEvent(this, "first_readyPregnancy");//标注意图
	            pregnantState = getString(R.string.preparing_for_pregnancy);
	            // This fixed literal travels in the bundle and is separate from the localized
	            // resource string that is saved to PfConfig below.
	            bundle.putString("stage", "准备怀孕...");
	            break;
	        case R.id.beingBtn:
	            MobclickAgent.onEvent(this, "first_ArePregnancy");//标注意图
	            pregnantState = getString(R.string.being_pregnant_label);
	            bundle.putString("stage", "正在怀孕...");
	            break;
	        case R.id.haveBabyBtn:
	            MobclickAgent.onEvent(this, "first_baby");//标注意图
	            pregnantState = getString(R.string.have_baby_label);
	            bundle.putString("stage", "已有宝宝...");
	            break;
	        case R.id.otherBtn:
	            MobclickAgent.onEvent(this, "first_other");//标注意图
	            pregnantState = getString(R.string.other_label);
	            bundle.putString("stage", "其他...");
	            break;
	        case R.id.remind_login_btn:
	        	// The flag tells LoginActivity it was opened from this screen. The return skips
	        	// the stage save and the redirect after the switch.
	        	bundle.putBoolean("come_from_stage", true);
	        	IntentUtil.redirect(this, LoginActivity.class, false, bundle);
	        	return ;
	        case R.id.remind_register_btn:
	        	IntentUtil.redirect(this, RegisterActivity.class, false, null);
	        	return ;
        }
        PfConfig.getInstance(this).setPregnantState(pregnantState);
        // Passes true as the flag, where the login and register redirects pass false.
        IntentUtil.redirect(this, FinishUserInfoActivity.class, true, bundle);
    }

}
