/*
 * A horizontal scroll view that places several views side by side and slides between a menu
 * position (scroll 0), a main position and a detail position. initViews adds the views invisibly.
 * The first global layout then re-adds them with sizes from SizeCallBack, scrolls past the first
 * view and shows the scroll view. Button clicks and drags set menuWidth, the target scroll x, and
 * menuSlide scrolls there and updates menuOut and detailOut. onScrollChanged recomputes menuWidth
 * from each new offset, so a released drag snaps to the nearest position. setMenuBtn, setDetailBtn
 * and initViews must run before any scrolling, because onScrollChanged reads menu, menuBtn and
 * detailBtn. The static flags are shared by every instance.
 */
package cn.lorrelix.mama.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;

public class MenuHorizontalScrollView extends HorizontalScrollView {
	private static final String TAG = "MenuHorizontalScrollView";
	/**
	 * Set to 1 by showMenu. The layout runnable then jumps with scrollBy instead of animating with
	 * smoothScrollTo.
	 */
	public static int FROM = 0;
	private MenuHorizontalScrollView me;
	private Button menuBtn;
	private Button detailBtn;
	private View menu;
	private View detail;
	/**
	 * A pixel amount subtracted in every scroll target and snap threshold. It is not scaled by
	 * screen density.
	 */
	private final int ENLARGE_WIDTH = 80;
	public static boolean menuOut;
	public static boolean detailOut;
	/**
	 * Target scroll x used by menuSlide. 0 shows the menu fully.
	 */
	private int menuWidth;
	private int scrollToViewPos;
	private int current;
	
	private float lastMotionX = -1;
	private float lastMotionY = -1;
	public static boolean mIsBeingDragged;

	private int mTouchSlop;
	private VelocityTracker mVelocityTracker;

	public MenuHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	public MenuHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MenuHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		me = this;
		// Kept invisible until the first layout has sized the children and scrolled, so no unsized
		// frame is drawn.
		me.setVisibility(INVISIBLE);
		menuOut = false;
		detailOut = false;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public void initViews(View[] views, SizeCallBack sizeCallBack, View m, View d) {
		menu = m;
		detail = d;
		// Assumes the single child is a ViewGroup, normally declared in the layout XML.
		ViewGroup parent = (ViewGroup) getChildAt(0);
		for (int i = 0; i < views.length; i++) {
			views[i].setVisibility(INVISIBLE);
			parent.addView(views[i]);
		}
		ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new MenuOnGlobalLayoutListener(parent, views, sizeCallBack);
		getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		final float x = ev.getX();
		final float y = ev.getY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastMotionX = x;
			lastMotionY = y;
			mIsBeingDragged = false;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			final float dx = x - lastMotionX;
			final float xdiff = Math.abs(dx);
			final float ydiff = Math.abs(y - lastMotionY);

			if (xdiff > mTouchSlop && xdiff > ydiff) {
				mIsBeingDragged = true;
			}
		}
		// Once horizontal travel exceeds the touch slop and the vertical travel, the gesture is
		// taken from the children. For example, dx 20 and dy 5 with a slop of 8 intercepts.
		return mIsBeingDragged;
	}

	public class MenuOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private ViewGroup parent;
		private View[] views;
		private SizeCallBack sizeCallBack;

		public MenuOnGlobalLayoutListener(ViewGroup parent, View[] views, SizeCallBack sizeCallBack) {
			this.parent = parent;
			this.views = views;
			this.sizeCallBack = sizeCallBack;
		}

		@Override
		public void onGlobalLayout() {

			// Removed first, so re-adding the views below cannot run this setup a second time.
			me.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			sizeCallBack.onGlobalLayout();
			// Takes out the invisible copies added by initViews before adding them back with
			// explicit sizes.
			parent.removeViewsInLayout(0, views.length);
			int w = me.getMeasuredWidth();
			int h = me.getMeasuredHeight();
			int[] dimensions = new int[2];
			scrollToViewPos = 0;
			for (int i = 0; i < views.length; i++) {

				sizeCallBack.getViewSize(i, w, h, dimensions);

				views[i].setVisibility(VISIBLE);
				parent.addView(views[i], dimensions[0], dimensions[1]);
				// Only view 0's width counts. If the menu is 400 wide, the start scroll is 400,
				// which puts view 1 at the left edge.
				if (i == 0)
					scrollToViewPos += dimensions[0];
			}
			// Posted so that the scroll runs after the layout that applies the new sizes.
			new Handler().post(new Runnable() {
				public void run() {
					if (FROM == 1) {
						me.scrollBy(scrollToViewPos, 0);
					} else {
						me.smoothScrollTo(scrollToViewPos, 0);
					}
					me.setVisibility(VISIBLE);
				}
			});
		}
	}

	public void setMenuBtn(Button menuBtn) {
		this.menuBtn = menuBtn;
	}

	public void setDetailBtn(Button detailBtn) {
		this.detailBtn = detailBtn;
	}

	public void clickMenuBtn() {
		if (!menuOut) {
			menuWidth = 0;
		} else {
			// Closing the menu targets menu width minus button width minus 80. For example, 480 -
			// 60 - 80 = 340.
			menuWidth = menu.getMeasuredWidth() - menuBtn.getMeasuredWidth() - ENLARGE_WIDTH;
		}
		menuSlide();
	}

	public void clickDetailBtn() {
		if (!detailOut) {
			// Opening the detail scrolls past both the main panel and the detail panel. For
			// example, 480 + 400 - 60 - 80 = 740.
			menuWidth = me.getMeasuredWidth() + detail.getWidth() - detailBtn.getMeasuredWidth() - ENLARGE_WIDTH;
		} else {
			menuWidth = detail.getWidth() - ENLARGE_WIDTH - detailBtn.getMeasuredWidth();
		}
		menuSlide();

	}

	private void menuSlide() {
		if (menuWidth == 0) {
			showMenu();
			menuOut = true;
		} else {
			menuOut = false;
		}
		// Detail counts as out only when menuWidth equals exactly the open-detail target computed
		// above.
		if (menuWidth == me.getMeasuredWidth() + detail.getWidth() - detailBtn.getMeasuredWidth() - ENLARGE_WIDTH) {
			showDetail();
			detailOut = true;
		} else {
			detailOut = false;
		}
		me.smoothScrollTo(menuWidth, 0);
	}

	public void showMenu() {
		FROM = 1;
		if (detail.isShown()) {
			detail.setVisibility(View.GONE);
		}
		if (!menu.isShown()) {
			menu.setVisibility(View.VISIBLE);
		}
	}

	public void showDetail() {
		if (menu.isShown()) {
			menu.setVisibility(View.GONE);
		}
		if (!detail.isShown()) {
			detail.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Below half the menu-closed target, the snap goes to the menu. With menu 480 and button
		// 60, half of 340 is 170, so l = 100 sets menuWidth 0.
		if (l < (menu.getWidth() - menuBtn.getMeasuredWidth() - ENLARGE_WIDTH) / 2) {
			menuWidth = 0;
			showMenu();
		} else if (l > menu.getWidth() - ENLARGE_WIDTH) {
			showDetail();
			if (l > menu.getWidth() - menuBtn.getMeasuredWidth() - ENLARGE_WIDTH + (detail.getWidth() - detailBtn.getMeasuredWidth() - ENLARGE_WIDTH) / 2) {
				menuWidth = me.getWidth() + menu.getWidth() - ENLARGE_WIDTH - detailBtn.getMeasuredWidth();
			} else {
				menuWidth = menu.getWidth() - ENLARGE_WIDTH - detailBtn.getMeasuredWidth();
			}
		} else {
			menuWidth = menu.getWidth() - menuBtn.getMeasuredWidth() - ENLARGE_WIDTH;
			showMenu();
		}
		current = l;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		final int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();

		switch (action) {
		
		case MotionEvent.ACTION_DOWN:
			
			lastMotionX = x;
			lastMotionY = y;
			// While either panel is out, DOWN is not consumed, so the rest of this gesture is not
			// delivered here.
			if (menuOut || detailOut) {
				return false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// mIsBeingDragged is set only by onInterceptTouchEvent, so moves that started on this
			// view itself do not scroll.
			if (mIsBeingDragged) {
				enableChildrenCache();
				// A finger moving left gives a positive delta, which scrolls content to the right.
				final float deltaX = lastMotionX - x;
				lastMotionX = x;
				final float oldScrollX = getScrollX();
				final float scrollX = oldScrollX + deltaX;
				int tmpscrollx = (int) scrollX;
				this.me.smoothScrollTo(tmpscrollx, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				// On release, menuWidth holds the snap target last set by onScrollChanged, so
				// menuSlide settles there.
				menuSlide();
				clearChildrenCache();
				
			}
			break;
		
		}
		return true;
	}
	
	/**
	 * Caches child drawing during a drag so that each scroll step redraws from bitmaps.
	 */
	void enableChildrenCache() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View layout = getChildAt(i);
			layout.setDrawingCacheEnabled(true);
		}
	}
	
	void clearChildrenCache() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View layout = getChildAt(i);
			layout.setDrawingCacheEnabled(false);
		}
	}
	
}
