/*
 * Holds the four widgets of one StageAdapter row, stored as the row's tag for reuse.
 */
package cn.lorrelix.mama.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHold {
	public TextView mMyStage;
	public ImageView myStage;
	public TextView tv;
	public ImageView iv;
}
