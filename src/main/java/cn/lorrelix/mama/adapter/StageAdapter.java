/*
 * Supplies list rows built from a list of strings: each row shows its string, and it is drawn in
 * the pressed style when the matching entry of FirstPageActivityNew.isPressed is true. The row at
 * index ageid-1 also shows the two stage markers. The constructor sets the stored age id to 0 when
 * no relevant date is saved, so that no row gets the markers. getView inflates each row layout
 * once and keeps its widgets in a ViewHold stored as the view's tag, so a recycled view skips the
 * findViewById lookups.
 */
package cn.lorrelix.mama.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.ui.FirstPageActivityNew;
import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.util.TimeUtil;

import java.util.ArrayList;

public class StageAdapter extends BaseAdapter {                 
	private static final String TAG = "[MamaAsk]StageAdapter";
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private ArrayList<String> mList;
	/**
	 * One-based index of the row that gets the stage markers; 0 marks no row.
	 */
	private int mAgeid;
	public StageAdapter(Context con, ArrayList<String> list, int ageid) {
		super();
		this.mLayoutInflater = LayoutInflater.from(con);
		this.mContext = con;
		this.mList = list;
		// Logged out, the check uses the expected date; logged in, it uses the baby age. If the
		// chosen date equals TimeUtil.getNullDate(), mAgeid is 0 and getView compares positions
		// against -1, which no row has. Otherwise ageid 3 marks row 2.
		if ((!PfConfig.getInstance(con).getIsLogin() && PfConfig.getInstance(con).getExpectedDate().equals(TimeUtil.getNullDate())) || (PfConfig.getInstance(con).getIsLogin() && PfConfig.getInstance(con).getLoginBabyAge().equals(TimeUtil.getNullDate()))) {
			this.mAgeid = 0;
		} else {
			this.mAgeid = ageid;
		}
	}

	public int getCount() {

		return mList.size();
	}

	public Object getItem(int position) {

		return mList.get(position);
	}

	public long getItemId(int position) {

		// The item id is simply the position, so ids change if the list is reordered.
		return position;
	}
	

	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold viewHold;
		if (convertView == null) {
			// The layout is inflated with no parent, so the root's layout params from XML are not
			// applied against the list.
			convertView = mLayoutInflater.inflate(R.layout.left_lv, null);
			viewHold = new ViewHold();
			viewHold.tv = (TextView) convertView.findViewById(R.id.left_tv);
			viewHold.myStage = (ImageView) convertView.findViewById(R.id.my_stage);
			viewHold.mMyStage = (TextView) convertView.findViewById(R.id.text_my_stage);
			viewHold.iv = (ImageView) convertView.findViewById(R.id.left_iv);
			convertView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) convertView.getTag();
		}
		viewHold.tv.setText(mList.get(position));
		// FirstPageActivityNew.isPressed must have at least getCount() entries, or this indexing
		// throws.
		if (FirstPageActivityNew.isPressed[position]) {
			// Both branches set the arrow, the text colour and the background, because a recycled
			// view still has whatever the previous row set.
			viewHold.iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.slide_arrow_on));
			viewHold.tv.setTextColor(Color.WHITE);
			convertView.setBackgroundResource(R.drawable.slide_list_item_bg_on);
			} else {
			    viewHold.iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.slide_arrow));
				viewHold.tv.setTextColor(mContext.getResources().getColor(R.color.stage_color));
				convertView.setBackgroundResource(R.drawable.slide_item_bg);
			}
		// INVISIBLE rather than GONE keeps the marker space reserved, so the text does not shift
		// between rows.
		if (position == (mAgeid-1)) {
			viewHold.mMyStage.setVisibility(View.VISIBLE);
			viewHold.myStage.setVisibility(View.VISIBLE);
		} else {
			viewHold.mMyStage.setVisibility(View.INVISIBLE);
			viewHold.myStage.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}
