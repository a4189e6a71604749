package cn.lorrelix.mama.common;

import android.content.Context;

import java.util.ArrayList;

/**
 * The simple List wheel adapter
 */
public class ArrayListWheelAdapter implements WheelAdapter {

	
	private ArrayList<String> mList;
	private  int length;
	private Context mContext;
	/**
	 * Constructor
	 * @param list the items
	 * @param con the context
	 */
	public ArrayListWheelAdapter(ArrayList<String> list, Context con) {
		// The list is kept by reference, so later changes to it show in getItemsCount.
		this.mList = list;
		this.mContext = con;
	}

	public String getItem(int index) {
		// An out-of-range index returns null instead of throwing, which WheelAdapter allows.
		if (index >= 0 && index < mList.size()) {
			return  mList.get(index).toString();
		}
		return null;
	}

	public int getItemsCount() {
	
		return mList.size();
	}

	public int getMaximumLength() {
		
		return this.length;
	}
	
}
