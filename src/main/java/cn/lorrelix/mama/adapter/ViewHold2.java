/*
 * Holds one TextView reference for a list row, with no behaviour.
 */
package cn.lorrelix.mama.adapter;

import android.widget.TextView;

class ViewHold2 {
	public TextView tv;
}
