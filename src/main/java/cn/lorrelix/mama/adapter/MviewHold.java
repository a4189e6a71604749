/*
 * Holds the single TextView of a LibraryLeftAdapter row, so a recycled row needs no findViewById.
 */
package cn.lorrelix.mama.adapter;

import android.widget.TextView;

class MviewHold {
	public TextView tv;
}
