/*
 * An expandable list with the same pull-to-refresh and load-more behaviour. It gets that behaviour
 * by handing itself to a PullToRefresh helper and forwarding every touch event to the helper
 * before normal handling.
 */
package cn.lorrelix.mama.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * 下拉刷新、上拉加载更多的ExpandableListView，用法同 PullToRefreshListViewNew。
 */
public class PullToRefreshExpandableListView extends ExpandableListView {

	private final PullToRefresh mPull;

	/**
	 * This is the helper's own handler, exposed so that callers can send message 3 or 7 when a
	 * refresh ends.
	 */
	public Handler mHandler;

	/**
	 * Adds no methods. Because it is a subtype, PullToRefresh.setOnRefreshListener accepts it
	 * directly.
	 */
	public interface RefreshListener extends PullToRefreshListViewNew.RefreshListener {
	}

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPull = new PullToRefresh(this);
		mHandler = mPull.mHandler;
	}

	public void setOnRefreshListener(RefreshListener listener) {
		mPull.setOnRefreshListener(listener);
	}

	public void setFooterInvisible() {
		mPull.setFooterInvisible();
	}

	public void setHeaderInVisible() {
		mPull.setHeaderInVisible();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mPull.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
