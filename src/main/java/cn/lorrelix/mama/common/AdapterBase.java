/*
 * Base class for list adapters that serve rows straight from a java.util.List. The row count and
 * item lookup come from that list, and subclasses supply only getView.
 */
package cn.lorrelix.mama.common;

import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 列表适配器基类，data 是列表的数据
 */
public abstract class AdapterBase<T extends List<?>> extends BaseAdapter {

	private T mList;

	public AdapterBase(T data) {
		// The reference is kept as it is, so later changes to the caller's list show up after
		// notifyDataSetChanged.
		this.mList = data;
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
		// Ids are positions, so a row's id changes when items before it are inserted or removed.
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
}
