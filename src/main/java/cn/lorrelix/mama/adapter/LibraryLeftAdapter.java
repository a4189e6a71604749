/*
 * Lists strings in rows of right_lv_one and highlights each row whose index is set in
 * FirstPageActivityNew.isRightPressed. Rows are recycled through a MviewHold kept in the view's
 * tag, so getView inflates only when the list passes no view back.
 */
package cn.lorrelix.mama.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorrelix.mama.ui.FirstPageActivityNew;
import cn.lorrelix.mama.ui.R;

import java.util.ArrayList;

public class LibraryLeftAdapter extends BaseAdapter {

	private final static String TAG = "[MamaAsk]" + "LibraryAdapter";

	private LayoutInflater mLayoutInflater;
	private ArrayList<String> mList;
	private Context mContext;

	public LibraryLeftAdapter(Context context, ArrayList<String> mList) {
		mLayoutInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mList = mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MviewHold viewHold = null;

		// Only a new row is inflated and tagged; a recycled row supplies its holder through
		// getTag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.right_lv_one, null);
			viewHold = new MviewHold();
			viewHold.tv = (TextView) convertView.findViewById(R.id.tv_library_left);
			convertView.setTag(viewHold);
		}else{
			viewHold = (MviewHold) convertView.getTag();
		}
		viewHold.tv.setText(mList.get(position));
		// isRightPressed must hold at least getCount() entries. The pressed row gets white text
		// and the "on" background.
		if (FirstPageActivityNew.isRightPressed[position]) {
			convertView.setBackgroundResource(R.drawable.slide_right_bg_on);
			viewHold.tv.setTextColor(Color.WHITE);
		}else{
			viewHold.tv.setTextColor(mContext.getResources().getColor(R.color.stage_color));
			convertView.setBackgroundResource(R.drawable.slide_right_bg_1);
		}
		
		return convertView;
	}

}
