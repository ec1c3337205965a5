/*
 * Stand-in for the android-wheel widget (kankan.wheel), written for this project: the library
 * is not served as a jar. Only the members the project calls.
 */
package kankan.wheel.widget;

/**
 * Told when a wheel's current item changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
