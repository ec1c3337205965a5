/*
 * Builds an hour wheel (0 to 23) and a cyclic, two-digit minute wheel (0 to 59) on a bare
 * activity. Each wheel gets one HourMinuteWheelChangedListener and one
 * HourMinuteWheelScrollListener, all built on the same table adapter, index 0 and chain key
 * "wheel_time". A touch drag on the hour wheel, with the main looper idled so the scroll settles,
 * must store the chosen hour followed by "00". Setting the minute wheel to 5 must then change only
 * the last two digits.
 */
package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import com.galvonex.lab.ar.search.SPChainState;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * The datetime field's hour and minute wheels, wired with the project's HourMinute listeners: a
 * drag on the hour wheel and a set minute both reach the chain state as "HHMM".
 */
@RunWith(RobolectricTestRunner.class)
public class WheelListenerTest {

	@Test
	public void wheelMovesStoreHourMinute() {
		// The activity is only constructed, not created. Here it serves as the wheels' Context and
		// as the adapter's pane.
		SPCustomPane pane = Robolectric.buildActivity(SPCustomPane.class).get();
		// The group and child lists are empty. In this test the adapter serves only as both
		// listener targets and as the holder of mPickerScrolling.
		SPCustomPane.SPCustTableAdapter adapter = new SPCustomPane.SPCustTableAdapter(pane,
				new ArrayList<Map<String, String>>(), new ArrayList<List<Map<String, String>>>());
		// Index 0, as passed to every listener below, matches this "wheel_time" entry and the
		// single mPickerScrolling flag added next.
		pane.mChainNo.put("wheel_time", 0);
		adapter.mPickerScrolling.add(false);

		WheelView hours = new WheelView(pane, null);
		NumericWheelAdapter hoursAdapter = new NumericWheelAdapter(pane, 0, 23);
		hours.setViewAdapter(hoursAdapter);
		WheelView mins = new WheelView(pane, null);
		NumericWheelAdapter minsAdapter = new NumericWheelAdapter(pane, 0, 59, "%02d");
		mins.setViewAdapter(minsAdapter);
		// Cyclic lets the minute wheel wrap from 59 back to 0.
		mins.setCyclic(true);
		for (WheelView w : new WheelView[] { hours, mins }) {
			// Both wheels get listeners with identical arguments, so a change on either one stores
			// a value that reflects both wheels, as the two assertions at the end show.
			w.addChangingListener(new HourMinuteWheelChangedListener(adapter, adapter, 0,
					hoursAdapter, hours, minsAdapter, mins, "wheel_time"));
			w.addScrollingListener(new HourMinuteWheelScrollListener(adapter, adapter, 0,
					hoursAdapter, hours, minsAdapter, mins, "wheel_time"));
			// An unmeasured wheel has zero size, so the drag below needs this exact 200 by 300
			// layout.
			w.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
			w.layout(0, 0, 200, 300);
		}

		// a slow upward drag turns the hour wheel to later hours and comes to rest on one
		long t = SystemClock.uptimeMillis();
		// All four events share downTime t, so they form one gesture: 130 px upward over 1.5 s.
		hours.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 250, 0));
		hours.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100, 180, 0));
		hours.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, 120, 0));
		hours.onTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 100, 120, 0));
		// Advancing the looper clock by 2 s lets the posted scroll animation finish before the
		// current item is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		int hour = hours.getCurrentItem();
		// If the wheel were still on 0, the next assertion would hold without the drag having
		// moved anything.
		assertNotEquals(0, hour);
		assertEquals(String.format("%02d00", hour), SPChainState.getInstance().getItemVlaue("wheel_time"));

		// This takes effect at once, with no idling. With hour 7 the value goes from "0700" to
		// "0705".
		mins.setCurrentItem(5);
		assertEquals(String.format("%02d05", hour), SPChainState.getInstance().getItemVlaue("wheel_time"));
	}
}
