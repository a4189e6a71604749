/*
 * A ListView that hands all refresh behaviour to a PullToRefresh built over itself in the
 * constructor. Its public setters only forward to that helper, and onTouchEvent feeds each event
 * to the helper before the list's own scrolling sees it.
 */
package cn.lorrelix.mama.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * 下拉刷新、上拉加载更多的ListView（刷新的做法见 PullToRefresh）。
 * 刷新结束由调用者向 mHandler 发送消息：3 下拉刷新结束，7 加载更多结束。
 */
public class PullToRefreshListViewNew extends ListView {

	private final PullToRefresh mPull;

	public Handler mHandler;

	/**
	 * The value each ...ing method returns is passed unchanged to the matching ...ed method.
	 */
	public interface RefreshListener {
		/** 下拉刷新，在新线程中执行 */
		Object headRefreshing();

		/** 下拉刷新的返回值，在UI线程中执行 */
		void headRefreshed(Object result);

		/** 加载更多，在新线程中执行 */
		Object bottomRefreshing();

		/** 加载更多的返回值，在UI线程中执行 */
		void bottomRefreshed(Object result);
	}

	public PullToRefreshListViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPull = new PullToRefresh(this);
		mHandler = mPull.mHandler;
	}

	public void setOnRefreshListener(RefreshListener listener) {
		mPull.setOnRefreshListener(listener);
	}

	/** 隐藏“加载更多”，不再上拉加载 */
	public void setFooterInvisible() {
		mPull.setFooterInvisible();
	}

	public void setFooterVisible() {
		mPull.setFooterVisible();
	}

	/** 不再下拉刷新 */
	public void setHeaderInVisible() {
		mPull.setHeaderInVisible();
	}

	/** 追加数据后换上新的适配器，保持当前的滚动位置 */
	public void setBottomAdapter(BaseAdapter adapter) {
		// setAdapter scrolls back to the top, so the first visible position and its child's top
		// offset are saved and then restored. For example, row 12 sitting 30 px above the edge is
		// shown at -30 again. The position counts the header row.
		int position = getFirstVisiblePosition();
		View first = getChildAt(0);
		int top = first == null ? 0 : first.getTop();
		setAdapter(adapter);
		setSelectionFromTop(position, top);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mPull.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
