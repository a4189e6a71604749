/*
 * Attaches a header and a footer to the wrapped ListView in the constructor. The header starts
 * hidden by a top padding of minus its measured height, and onTouchEvent, which the owning list
 * forwards, shrinks that padding as the finger moves. mHeadState and mBottomRefreshing act as
 * shared gates: while either refresh runs, pull gestures and further loads are ignored. They clear
 * only when message 3 or 7 reaches mHandler. A load starts either from a tap on the footer or when
 * scrolling stops with the footer on screen.
 */
package cn.lorrelix.mama.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorrelix.mama.ui.R;

/**
 * PullToRefreshListViewNew 与 PullToRefreshExpandableListView 共用的下拉刷新、上拉加载更多。
 * 刷新头是列表的第一个header，所以列表项的位置从1开始。
 * headRefreshing/bottomRefreshing 每次在新线程中执行，返回值交给UI线程的 headRefreshed/bottomRefreshed。
 * 刷新结束由调用者向 mHandler 发送消息：3 下拉刷新结束，7 加载更多结束。
 */
class PullToRefresh implements AbsListView.OnScrollListener {

	/**
	 * The header states are DONE when collapsed, PULL_TO_REFRESH when pulled less than its height,
	 * RELEASE_TO_REFRESH when pulled at least its height, and REFRESHING when fully shown while
	 * the listener works.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离与头部下拉距离之比
	private static final int RATIO = 2;

	private View mHeaderView;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderText;
	private TextView mHeaderLastUpdate;
	private int mHeaderHeight;
	private int mHeadState = DONE;
	private boolean mHeadEnabled = true;
	/**
	 * mRecording becomes true once a gesture is under way with the list at its top. mStartY is the
	 * finger's Y at that moment and is the origin of the pull distance.
	 */
	private boolean mRecording;
	private float mStartY;

	private View mFooterView;
	private ImageView mFooterArrow;
	private ProgressBar mFooterProgress;
	private TextView mFooterText;
	private boolean mFooterShown = true;
	private boolean mBottomRefreshing;

	private final ListView mList;
	private PullToRefreshListViewNew.RefreshListener mRefreshListener;

	/**
	 * The handler is created without a Looper argument, so it runs on the thread that constructs
	 * this object. The refresh threads post their results here to reach that thread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				// 下拉刷新结束
				mHeaderLastUpdate.setText(mList.getContext().getString(R.string.app_list_header_refresh_last_update)
						+ new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
				setHeadState(DONE);
				break;
			case 7:
				// 加载更多结束
				mBottomRefreshing = false;
				mFooterProgress.setVisibility(View.GONE);
				mFooterArrow.setVisibility(View.VISIBLE);
				mFooterText.setText(R.string.app_list_footer_more);
				break;
			}
		}
	};

	PullToRefresh(ListView list) {
		mList = list;
		LayoutInflater inflater = LayoutInflater.from(list.getContext());

		mHeaderView = inflater.inflate(R.layout.refresh_list_header, null);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.refresh_list_header_pull_down);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.refresh_list_header_progressbar);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.refresh_list_header_text);
		mHeaderLastUpdate = (TextView) mHeaderView.findViewById(R.id.refresh_list_header_last_update);
		// Measuring with unspecified specs gives the header's natural height before layout, so it
		// can be hidden by exactly that much padding.
		mHeaderView.measure(0, 0);
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
		mList.addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.refresh_list_footer, null);
		mFooterArrow = (ImageView) mFooterView.findViewById(R.id.refresh_list_footer_pull_up);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterText = (TextView) mFooterView.findViewById(R.id.refresh_list_footer_text);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBottomRefresh();
			}
		});
		mList.addFooterView(mFooterView, null, false);

		// This listener takes the list's single scroll-listener slot, so a later
		// setOnScrollListener call on the list would stop load-on-scroll.
		mList.setOnScrollListener(this);
	}

	void setOnRefreshListener(PullToRefreshListViewNew.RefreshListener listener) {
		mRefreshListener = listener;
	}

	/** 隐藏“加载更多”，不再上拉加载 */
	void setFooterInvisible() {
		if (mFooterShown) {
			mList.removeFooterView(mFooterView);
			mFooterShown = false;
		}
	}

	void setFooterVisible() {
		if (!mFooterShown) {
			mList.addFooterView(mFooterView, null, false);
			mFooterShown = true;
		}
	}

	/** 不再下拉刷新 */
	void setHeaderInVisible() {
		mHeadEnabled = false;
	}

	void onTouchEvent(MotionEvent ev) {
		// The gesture is skipped when there is no listener or while either refresh runs, so it can
		// never start a second refresh.
		if (mHeadEnabled && mRefreshListener != null && mHeadState != REFRESHING && !mBottomRefreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mList.getFirstVisiblePosition() == 0) {
					mRecording = true;
					mStartY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Recording starts at ACTION_DOWN only when the header is the first visible row. A
				// drag that began mid-list starts recording once it brings the list back to its
				// top, taking that point as the origin.
				if (!mRecording && mList.getFirstVisiblePosition() == 0) {
					mRecording = true;
					mStartY = ev.getY();
				}
				if (mRecording) {
					// With an 80 px header, a 200 px drag gives distance 100, padding 20 and
					// RELEASE_TO_REFRESH. A 100 px drag gives distance 50, padding -30 and
					// PULL_TO_REFRESH.
					int distance = (int) (ev.getY() - mStartY) / RATIO;
					if (distance > 0) {
						mHeaderView.setPadding(0, distance - mHeaderHeight, 0, 0);
						setHeadState(distance >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					} else if (mHeadState != DONE) {
						setHeadState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Lifting past full height starts the refresh, and lifting short of it collapses
				// the header without one.
				if (mHeadState == RELEASE_TO_REFRESH) {
					startHeadRefresh();
				} else if (mHeadState == PULL_TO_REFRESH) {
					setHeadState(DONE);
				}
				mRecording = false;
				break;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动到底部时加载更多
		if (scrollState == SCROLL_STATE_IDLE && mFooterShown && mList.getLastVisiblePosition() == mList.getCount() - 1) {
			startBottomRefresh();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Stores the state and updates the header's padding, arrow, progress and text to match it. The
	 * PULL and RELEASE states leave the padding to onTouchEvent.
	 */
	private void setHeadState(int state) {
		mHeadState = state;
		switch (state) {
		case DONE:
			mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderArrow.setRotation(0);
			mHeaderText.setText(R.string.app_list_header_refresh_down);
			break;
		case PULL_TO_REFRESH:
			mHeaderArrow.setRotation(0);
			mHeaderText.setText(R.string.app_list_header_refresh_down);
			break;
		case RELEASE_TO_REFRESH:
			mHeaderArrow.setRotation(180);
			mHeaderText.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			mHeaderView.setPadding(0, 0, 0, 0);
			mHeaderArrow.setVisibility(View.GONE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		}
	}

	private void startHeadRefresh() {
		setHeadState(REFRESHING);
		new Thread() {
			@Override
			public void run() {
				final Object result = mRefreshListener.headRefreshing();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mRefreshListener.headRefreshed(result);
					}
				});
			}
		}.start();
	}

	private void startBottomRefresh() {
		// The load is skipped when there is no listener, while a load is already running, or
		// during a header refresh, so footer taps and idle scrolls never overlap.
		if (mRefreshListener == null || mBottomRefreshing || mHeadState == REFRESHING) {
			return;
		}
		mBottomRefreshing = true;
		mFooterArrow.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterText.setText(R.string.pull_to_refresh_refreshing_label);
		new Thread() {
			@Override
			public void run() {
				final Object result = mRefreshListener.bottomRefreshing();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mRefreshListener.bottomRefreshed(result);
					}
				});
			}
		}.start();
	}
}
