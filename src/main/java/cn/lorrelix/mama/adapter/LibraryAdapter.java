/*
 * Shows a list of strings as rows built from the right_lv_two layout, one string per row in its
 * tv_library2 text view. AdapterBase supplies the row count and the item lookup from the list
 * passed to the constructor.
 */
package cn.lorrelix.mama.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorrelix.mama.common.AdapterBase;
import cn.lorrelix.mama.ui.R;

import java.util.ArrayList;

/**
 * 答疑菜单右侧的二级分类列表
 */
public class LibraryAdapter extends AdapterBase<ArrayList<String>> {

	private LayoutInflater mLayoutInflater;

	public LibraryAdapter(Context context, ArrayList<String> mList) {
		super(mList);
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHold2 viewHold = null;

		// A recycled row already carries its ViewHold2 in its tag, so only a brand-new row is
		// inflated and searched for its text view.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.right_lv_two, null);
			viewHold = new ViewHold2();
			viewHold.tv = (TextView) convertView.findViewById(R.id.tv_library2);
			convertView.setTag(viewHold);
		} else {
			viewHold = (ViewHold2) convertView.getTag();
		}
		// getItem returns Object, so the value is cast back to the String the list holds.
		viewHold.tv.setText((String) getItem(position));

		return convertView;
	}

}
