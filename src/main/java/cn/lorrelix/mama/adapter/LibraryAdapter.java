package cn.lorrelix.mama.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorrelix.mama.ui.R;

import java.util.ArrayList;

/**
 * 答疑菜单右侧的二级分类列表
 */
public class LibraryAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private ArrayList<String> mList;

	public LibraryAdapter(Context context, ArrayList<String> mList) {
		mLayoutInflater = LayoutInflater.from(context);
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

		ViewHold2 viewHold = null;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.right_lv_two, null);
			viewHold = new ViewHold2();
			viewHold.tv = (TextView) convertView.findViewById(R.id.tv_library2);
			convertView.setTag(viewHold);
		} else {
			viewHold = (ViewHold2) convertView.getTag();
		}
		viewHold.tv.setText(mList.get(position));

		return convertView;
	}

}
