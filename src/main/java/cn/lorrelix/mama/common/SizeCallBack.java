/*
 * MenuHorizontalScrollView calls onGlobalLayout first, then getViewSize once per view index.
 */
package cn.lorrelix.mama.common;

public interface SizeCallBack {
	public void onGlobalLayout();
	/**
	 * The implementation writes the width into dimensions[0] and the height into dimensions[1],
	 * using the scroll view's measured w and h.
	 */
	public void getViewSize(int idx, int w, int h, int[] dimensions);
	
}
