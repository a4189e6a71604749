/*
 * A vertical picker whose rows come from a WheelAdapter, with the current item at the vertical
 * centre. Drags, flings and snap-back all go through scrollItems, which adds pixels to mOffset and
 * turns each whole row of offset into a change of mCurrentItem. Flings and the final snap share
 * one Scroller: computeScroll feeds its deltas to scrollItems, and justify starts the snap.
 */
package cn.lorrelix.mama.common;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import cn.lorrelix.mama.ui.R;

/**
 * 滚轮选择控件：上下拖动或快速滑动选择，中间一行是当前项
 */
public class WheelView extends View {

	// 文字大小 (sp)
	private static final int TEXT_SIZE = 20;
	// 行高是文字大小的倍数
	private static final float ROW_FACTOR = 2.2f;
	private static final int TEXT_COLOR = 0xFF999999;
	private static final int VALUE_COLOR = 0xFF333333;
	private static final int JUSTIFY_DURATION = 300;

	private WheelAdapter mAdapter;
	private int mCurrentItem = 0;
	private int mVisibleItems = 5;
	/**
	 * The row height is derived from the scaled text size, so rows grow with the user's font
	 * scale. For example, 20 sp at scaledDensity 3 gives 60 px text and 132 px rows.
	 */
	private int mItemHeight;
	// 当前项偏离中间位置的距离，向下为正
	private int mOffset;

	private Paint mTextPaint;
	private Paint mValuePaint;
	private Drawable mBackground;
	private Drawable mCenter;

	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	/**
	 * Holds the last Scroller Y fed to scrollItems. It is reset to 0 before every fling or snap,
	 * because both start the Scroller at 0.
	 */
	private int mLastScrollY;
	/**
	 * Set while a fling runs, so ACTION_UP does not snap early. computeScroll clears it and snaps
	 * once the fling stops.
	 */
	private boolean mFlinging;

	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TEXT_SIZE * context.getResources().getDisplayMetrics().scaledDensity;
		mItemHeight = (int) (textSize * ROW_FACTOR);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(textSize);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setColor(TEXT_COLOR);
		mValuePaint = new Paint(mTextPaint);
		mValuePaint.setColor(VALUE_COLOR);
		mValuePaint.setFakeBoldText(true);

		mBackground = context.getResources().getDrawable(R.drawable.wheel_bg);
		mCenter = context.getResources().getDrawable(R.drawable.wheel_val);

		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				mFlinging = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the previous Y minus the current Y, so it is negated to move the
				// content with the finger.
				scrollItems((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastScrollY = 0;
				// The bounds are wide enough that the fling is never clamped here. scrollItems
				// limits the ends instead.
				mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				mFlinging = true;
				invalidate();
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		mScroller.forceFinished(true);
		mOffset = 0;
		int count = adapter.getItemsCount();
		if (mCurrentItem >= count) {
			mCurrentItem = count > 0 ? count - 1 : 0;
		}
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** 设置当前项，超出范围时不变 */
	public void setCurrentItem(int index) {
		if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount()) {
			return;
		}
		mScroller.forceFinished(true);
		mOffset = 0;
		changeItem(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	private void changeItem(int index) {
		if (index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	/** 内容移动 dy 像素，每移过一行当前项变化一次 */
	private void scrollItems(int dy) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		int last = mAdapter.getItemsCount() - 1;
		mOffset += dy;
		// With 100 px rows at item 5, a dy of 250 makes mOffset 250, pos 5 - 2 = 3, and mOffset
		// 250 - 200 = 50, so item 3 is shown shifted 50 px down. Integer division keeps the
		// leftover under one row.
		int pos = mCurrentItem - mOffset / mItemHeight;
		pos = Math.max(0, Math.min(last, pos));
		mOffset -= (mCurrentItem - pos) * mItemHeight;
		changeItem(pos);
		// 两端最多再拖出半行
		if (pos == 0 && mOffset > mItemHeight / 2) {
			mOffset = mItemHeight / 2;
		} else if (pos == last && mOffset < -mItemHeight / 2) {
			mOffset = -mItemHeight / 2;
		}
		invalidate();
	}

	/** 停止后对齐到最近的一行 */
	private void justify() {
		if (mAdapter == null) {
			return;
		}
		// By default the wheel snaps back to the current row. Past half a row toward a neighbour
		// it rolls on instead: with 100 px rows, offset 60 gives delta 40, which scrollItems turns
		// into the previous item with offset 0, while offset 30 gives -30.
		int delta = -mOffset;
		if (mOffset > mItemHeight / 2 && mCurrentItem > 0) {
			delta = mItemHeight - mOffset;
		} else if (mOffset < -mItemHeight / 2 && mCurrentItem < mAdapter.getItemsCount() - 1) {
			delta = -mItemHeight - mOffset;
		}
		if (delta != 0) {
			mLastScrollY = 0;
			mScroller.startScroll(0, 0, 0, delta, JUSTIFY_DURATION);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Scroller positions are cumulative, so only the change since mLastScrollY is applied.
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			scrollItems(y - mLastScrollY);
			mLastScrollY = y;
			invalidate();
		} else if (mFlinging) {
			mFlinging = false;
			justify();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null) {
			return true;
		}
		mGestureDetector.onTouchEvent(event);
		// Without a fling, the drag ended where the finger stopped, so the wheel snaps now. After
		// a fling, the snap comes later from computeScroll.
		if (event.getAction() == MotionEvent.ACTION_UP && !mFlinging) {
			justify();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int textWidth = 0;
		if (mAdapter != null) {
			int length = mAdapter.getMaximumLength();
			if (length > 0) {
				textWidth = (int) (length * mTextPaint.measureText("国"));
			} else {
				// 没有给出最大长度时量出最宽的一项
				for (int i = 0; i < mAdapter.getItemsCount(); i++) {
					String item = mAdapter.getItem(i);
					if (item != null) {
						textWidth = Math.max(textWidth, (int) mTextPaint.measureText(item));
					}
				}
			}
		}
		int width = textWidth + mItemHeight + getPaddingLeft() + getPaddingRight();
		int height = mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		mBackground.setBounds(0, 0, width, height);
		mBackground.draw(canvas);
		int center = height / 2;
		mCenter.setBounds(0, center - mItemHeight / 2, width, center + mItemHeight / 2);
		mCenter.draw(canvas);
		if (mAdapter == null) {
			return;
		}
		float textMiddle = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		// Enough rows are drawn to cover half the height, plus one spare for the offset. For
		// example, a height of 500 with 100 px rows draws 3 rows above and below the current item.
		int rows = center / mItemHeight + 1;
		int first = Math.max(0, mCurrentItem - rows);
		int last = Math.min(mAdapter.getItemsCount() - 1, mCurrentItem + rows);
		for (int i = first; i <= last; i++) {
			String item = mAdapter.getItem(i);
			if (item == null) {
				continue;
			}
			// Subtracting the mean of ascent and descent centres the glyphs on the row's middle
			// rather than placing the baseline there.
			float y = center + (i - mCurrentItem) * mItemHeight + mOffset - textMiddle;
			canvas.drawText(item, width / 2, y, i == mCurrentItem ? mValuePaint : mTextPaint);
		}
	}
}
