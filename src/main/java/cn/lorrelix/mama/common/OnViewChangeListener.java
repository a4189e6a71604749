package cn.lorrelix.mama.common;

/**
 * Interface definition for a callback to be invoked when
 * the current view changed.
 */
public interface OnViewChangeListener {
	
	/**
	 * Callback method to be invoked when the current view changed
	 * @param lastItem the index of the current view
	 */
	void OnViewChange(int lastItem);
}
