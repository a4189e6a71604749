/*
 * Sizes the views of a sliding menu. Index 1 gets the full w by h, and every other index gets w
 * minus the menu button's measured width, for example 720 - 120 = 600.
 */
package cn.lorrelix.mama.common;

import android.widget.Button;

/**
 * 侧滑菜单的尺寸：两侧的占位宽度为屏幕宽度减去菜单按钮宽度，中间的页面为整屏
 */
public class SizeCallBackForMenu implements SizeCallBack {

	private Button menu;
	private int menuWidth;

	public SizeCallBackForMenu(Button menu) {
		this.menu = menu;
	}

	@Override
	public void onGlobalLayout() {
		// Until this runs, menuWidth is 0 and every view gets the full width.
		this.menuWidth = this.menu.getMeasuredWidth();
	}

	@Override
	public void getViewSize(int idx, int w, int h, int[] dimensions) {
		dimensions[0] = w;
		dimensions[1] = h;
		// 左右两侧的占位留出菜单按钮的宽度
		if (idx != 1) {
			dimensions[0] = w - this.menuWidth;
		}
	}
}
