/*
 * Stand-in for the android-wheel widget (kankan.wheel), written for this project: the library
 * is not served as a jar. Only the members the project calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Items of a wheel shown as text. The text size is in scaled pixels.
 */
public abstract class AbstractWheelTextAdapter {
	public static final int DEFAULT_TEXT_SIZE = 24;

	protected Context context;
	private int textSize = DEFAULT_TEXT_SIZE;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * Text size in pixels for this adapter's context.
	 */
	public float getTextSizePixels() {
		return textSize * context.getResources().getDisplayMetrics().scaledDensity;
	}
}
