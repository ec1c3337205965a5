/*
 * Stand-in for the android-wheel widget (kankan.wheel), written for this project: the library
 * is not served as a jar. Only the members the project calls.
 */
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A vertical wheel of text items. The centre row is the current item. A drag moves the items with
 * the finger, a fling keeps them turning, and every movement comes to rest on an item. Each change
 * of the current item is reported to the changing listeners; a movement is framed by
 * onScrollingStarted / onScrollingFinished.
 */
public class WheelView extends View {
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	/** Duration of the animated setCurrentItem, in ms. */
	private static final int SCROLL_DURATION = 400;
	/** Duration of the move that settles on the nearest item, in ms. */
	private static final int JUSTIFY_DURATION = 150;
	/** Animation step, in ms. */
	private static final int FRAME_DELAY = 16;
	private static final int ITEM_PADDING_DP = 6;
	private static final int SIDE_PADDING_DP = 10;

	private AbstractWheelTextAdapter mAdapter;
	private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
	private boolean mCyclic;
	private int mCurrentItem;
	/** Pixels the items are shifted down from their rest position, within one item height. */
	private int mOffset;

	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCenterPaint = new Paint();
	private final float mDensity;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;

	private final Scroller mScroller;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mLastScrollY;
	private boolean mJustifying;
	private boolean mScrolling;
	private boolean mTouching;
	private boolean mDragging;
	private float mDownY;
	private float mLastTouchY;
	private VelocityTracker mVelocityTracker;

	private final Runnable mAnimationStep = new Runnable() {
		@Override
		public void run() {
			boolean more = mScroller.computeScrollOffset();
			int y = mScroller.getCurrY();
			int delta = y - mLastScrollY;
			mLastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			if (more && !mScroller.isFinished()) {
				mHandler.postDelayed(this, FRAME_DELAY);
			} else {
				mScroller.forceFinished(true);
				settle();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
		mScroller = new Scroller(context);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mCenterPaint.setColor(0x330066CC);
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return mAdapter;
	}

	/**
	 * Shows the adapter's items. The current item is kept when the new adapter has it, else it
	 * becomes the last item; no change is reported.
	 */
	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		stopScrolling();
		mAdapter = adapter;
		mOffset = 0;
		int count = getItemsCount();
		if (mCurrentItem >= count) {
			mCurrentItem = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes index the current item. Animated, the wheel turns there (the shorter way round when
	 * cyclic), framed by the scrolling events. An index outside the items is ignored unless the
	 * wheel is cyclic, where it wraps.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!mCyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		if (index == mCurrentItem && mOffset == 0) {
			return;
		}
		if (animated) {
			int items = index - mCurrentItem;
			if (mCyclic && Math.abs(items) > count / 2) {
				items += items > 0 ? -count : count;
			}
			scroll(items, SCROLL_DURATION);
		} else {
			stopScrolling();
			mOffset = 0;
			changeItem(index);
			invalidate();
		}
	}

	/**
	 * Turns the wheel by itemsToScroll items (positive: towards later items) in time ms. Past the
	 * ends of a non-cyclic wheel it stops at the first or last item.
	 */
	public void scroll(int itemsToScroll, int time) {
		mScroller.forceFinished(true);
		mHandler.removeCallbacks(mAnimationStep);
		startScrolling();
		mJustifying = false;
		startAnimation(-itemsToScroll * getItemHeight() - mOffset, time);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private float getTextSizePixels() {
		return mAdapter != null ? mAdapter.getTextSizePixels()
				: AbstractWheelTextAdapter.DEFAULT_TEXT_SIZE * getResources().getDisplayMetrics().scaledDensity;
	}

	private int getItemHeight() {
		float textSize = getTextSizePixels();
		mTextPaint.setTextSize(textSize);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		float lineHeight = Math.max(fm.descent - fm.ascent, textSize);
		return Math.max(1, (int) Math.ceil(lineHeight) + 2 * (int) (ITEM_PADDING_DP * mDensity));
	}

	private void changeItem(int index) {
		int old = mCurrentItem;
		mCurrentItem = index;
		if (old != index) {
			for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
				l.onChanged(this, old, index);
			}
		}
	}

	private void startScrolling() {
		if (!mScrolling) {
			mScrolling = true;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
				l.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (mScrolling) {
			mScrolling = false;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
				l.onScrollingFinished(this);
			}
		}
	}

	/** Stops any movement at once; a running scroll reports its end. */
	private void stopScrolling() {
		mScroller.forceFinished(true);
		mHandler.removeCallbacks(mAnimationStep);
		mJustifying = false;
		finishScrolling();
	}

	private void startAnimation(int distance, int time) {
		mLastScrollY = 0;
		mScroller.startScroll(0, 0, 0, distance, Math.max(1, time));
		mHandler.post(mAnimationStep);
	}

	/**
	 * Moves the items by delta pixels (down when positive). Every whole item passed changes the
	 * current item; a non-cyclic wheel stops at its ends.
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		mOffset += delta;
		int items = mOffset / itemHeight;
		int pos = mCurrentItem - items;
		if (mCyclic) {
			pos = ((pos % count) + count) % count;
		} else if (pos <= 0) {
			items = mCurrentItem;
			pos = 0;
		} else if (pos >= count - 1) {
			items = mCurrentItem - (count - 1);
			pos = count - 1;
		}
		mOffset -= items * itemHeight;
		if (!mCyclic && ((pos == 0 && mOffset > 0) || (pos == count - 1 && mOffset < 0))) {
			mOffset = 0;
		}
		if (pos != mCurrentItem) {
			changeItem(pos);
		}
		invalidate();
	}

	/** After a movement: turns to the nearest item if between two, else reports the end. */
	private void settle() {
		if (mTouching) {
			return;
		}
		if (mOffset != 0 && !mJustifying) {
			int itemHeight = getItemHeight();
			int distance;
			if (Math.abs(mOffset) * 2 > itemHeight && canMove(mOffset > 0 ? -1 : 1)) {
				distance = mOffset > 0 ? itemHeight - mOffset : -itemHeight - mOffset;
			} else {
				distance = -mOffset;
			}
			mJustifying = true;
			startAnimation(distance, JUSTIFY_DURATION);
			return;
		}
		mJustifying = false;
		mOffset = 0;
		invalidate();
		finishScrolling();
	}

	/** Whether the current item can move by step (-1 or 1). */
	private boolean canMove(int step) {
		int pos = mCurrentItem + step;
		return mCyclic || (pos >= 0 && pos < getItemsCount());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			mDragging = false;
			mDownY = mLastTouchY = event.getY();
			// a drag inside a scrolling form turns the wheel, not the form
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			mScroller.forceFinished(true);
			mHandler.removeCallbacks(mAnimationStep);
			mJustifying = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
				mLastTouchY = event.getY();
				startScrolling();
			}
			if (mDragging) {
				int delta = (int) (event.getY() - mLastTouchY);
				if (delta != 0) {
					mLastTouchY += delta;
					doScroll(delta);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouching = false;
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (mDragging && Math.abs(velocity) > mMinFlingVelocity) {
				mLastScrollY = 0;
				mScroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				mHandler.post(mAnimationStep);
			} else if (mScrolling) {
				settle();
			}
			mDragging = false;
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getItemsCount();
		mTextPaint.setTextSize(getTextSizePixels());
		float textWidth = 0;
		for (int i = 0; i < count; i++) {
			CharSequence text = mAdapter.getItemText(i);
			if (text != null) {
				textWidth = Math.max(textWidth, mTextPaint.measureText(text, 0, text.length()));
			}
		}
		int width = (int) Math.ceil(textWidth) + 2 * (int) (SIDE_PADDING_DP * mDensity)
				+ getPaddingLeft() + getPaddingRight();
		int height = mVisibleItems * getItemHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int itemHeight = getItemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mCenterPaint);
		if (count == 0) {
			return;
		}
		mTextPaint.setTextSize(getTextSizePixels());
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		float baseline = -(fm.ascent + fm.descent) / 2f;
		int half = getHeight() / itemHeight / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			CharSequence text = mAdapter.getItemText(index);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + mOffset;
			mTextPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(text, 0, text.length(), centerX, y + baseline, mTextPaint);
		}
	}
}
