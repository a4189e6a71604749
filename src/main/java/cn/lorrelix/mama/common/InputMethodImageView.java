/*
 * An ImageView that reports height to a listener on every measure pass. onMeasure first lets
 * ImageView measure normally. It then takes the size from the height measure spec, not from the
 * measured result, and passes it to onInputMethodUIChange when a listener is set and the size is
 * non-zero. The listener is replaced by each setter call, and null turns reporting off.
 */
package cn.lorrelix.mama.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class InputMethodImageView extends ImageView {
	private InputMethodUIChangeListener mInputMethodUIChangeListener;

	public InputMethodImageView(Context context) {
		super(context);
	}

	public InputMethodImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnInputMethodUIChangeListener(InputMethodUIChangeListener inputMethodUIChangeListener) {
		mInputMethodUIChangeListener = inputMethodUIChangeListener;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mInputMethodUIChangeListener != null) {
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// A zero size, which an unspecified spec can carry, is not reported.
			if (height != 0) {
				mInputMethodUIChangeListener.onInputMethodUIChange(height);
			}
		}
	}

	public static interface InputMethodUIChangeListener {
		public void onInputMethodUIChange(int frameOffetHeight);
	}
}
