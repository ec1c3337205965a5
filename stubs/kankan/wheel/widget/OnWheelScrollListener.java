/*
 * Stand-in for the android-wheel widget (kankan.wheel), written for this project: the library
 * is not served as a jar. Only the members the project calls.
 */
package kankan.wheel.widget;

/**
 * Told when a wheel starts moving (drag, fling or animated scroll) and when it has come to rest
 * on an item.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
