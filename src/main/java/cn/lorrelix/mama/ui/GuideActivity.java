/*
 * Guide screen that pages through the children of a ViewFlipper with horizontal flings. It shows
 * one dot per page, highlights the current one, and shows the start button only on the last page.
 * Every page change, including the first one in onCreate, goes through OnViewChange, which keeps
 * the dots and the button in step with the displayed child. The button opens SettingStageActivity
 * and closes this screen.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import cn.lorrelix.mama.common.OnViewChangeListener;
import cn.lorrelix.mama.util.IntentUtil;

/**
 * 第一次启动时的引导页：左右滑动翻页，最后一页进入阶段选择
 */
public class GuideActivity extends Activity implements OnViewChangeListener, View.OnClickListener {

	private ViewFlipper mScrollLayout;
	private LinearLayout mDotLayout;
	private ImageView[] mDots;
	private View mStartBtn;
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_layout);
		mScrollLayout = (ViewFlipper) findViewById(R.id.ScrollLayout);
		mDotLayout = (LinearLayout) findViewById(R.id.bottom_dot_layout);
		mStartBtn = findViewById(R.id.first_login_btn);
		mStartBtn.setOnClickListener(this);

		// 每页一个圆点
		int count = mScrollLayout.getChildCount();
		mDots = new ImageView[count];
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < count; i++) {
			mDots[i] = (ImageView) inflater.inflate(R.layout.first_login_screen_dot, mDotLayout, false);
			mDotLayout.addView(mDots[i]);
		}
		// Marks the first page before any fling; with only one page this already shows the start
		// button.
		OnViewChange(0);

		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flings that are more vertical than horizontal are ignored and reported as
				// unhandled.
				if (Math.abs(velocityX) < Math.abs(velocityY)) {
					return false;
				}
				int current = mScrollLayout.getDisplayedChild();
				// A negative velocityX is a leftward swipe and moves forward. The bounds checks
				// stop at the first and last page instead of letting the flipper wrap around.
				if (velocityX < 0 && current < mScrollLayout.getChildCount() - 1) {
					mScrollLayout.showNext();
				} else if (velocityX > 0 && current > 0) {
					mScrollLayout.showPrevious();
				}
				OnViewChange(mScrollLayout.getDisplayedChild());
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void OnViewChange(int lastItem) {
		for (int i = 0; i < mDots.length; i++) {
			// Example: with three pages and index 2, the last dot turns green and the button
			// shows.
			mDots[i].setImageResource(i == lastItem ? R.drawable.guide_dot_green : R.drawable.guide_dot_white);
		}
		// 最后一页显示进入按钮
		mStartBtn.setVisibility(lastItem == mDots.length - 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		IntentUtil.redirect(this, SettingStageActivity.class, true, null);
	}
}
