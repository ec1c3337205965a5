/*
 * Adds a news shortcut, a keyword-history panel and an up/down slide of the sub-service group to
 * the base main pane. After layout, a posted runnable measures the off-screen view against a
 * 320x460 design size to set translation ratios, and it stretches the service group into any spare
 * height. The up arrow slides the group up and stores the distance in the down arrow's tag. The
 * down arrow reads that tag to slide back, so a down slide needs a finished up slide first. Back
 * closes the panel while its background is visible.
 */
package com.welbedor.hipagesogo;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.galvonex.lab.ar.SPDbAdapter;
import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPFile;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPMainData;
import com.telrilin.travel.R;

import java.io.File;

public class SPMainPane extends com.galvonex.lab.ar.SPMainPane {
	private static final String TAG = SPMainPane.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;
	
	private View mNewsBtn;
	private ImageView mKeywordBg;
	/**
	 * Cursor behind the keyword list. It is closed when a newer one replaces it and again in
	 * onDestroy.
	 */
	private Cursor mKeywordCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mKeywordBg = (ImageView) this.findViewById(R.id.keyword_bg);
		mNewsBtn = findViewById(R.id.main_news);

		findViewById(SPEnv.getResourceId(this, "id", "include_sub_service")).setVisibility(View.VISIBLE);
		
		mDownArrow.setVisibility(View.INVISIBLE);
		
		// Posting defers this block until the views are laid out, so the sizes read below are
		// real.
		mCoverFlow.post(new Runnable() {

			@Override
			public void run() {
				SPUtil.makeClickEffect((Context) SPMainPane.this, mNewsBtn);

				// Get the ui difference ratio between design and runtime
				final View offScreen = (View) findViewById(R.id.off_screen);
				// Example: an off-screen view of 480x690 at density 1.5 gives rw = rh = 1.5, so
				// both ratios come out as 1.0.
				final float rw = (float) offScreen.getWidth() / 320f;
				final float rh = (float) offScreen.getHeight() / 460f;
				final float dd = SPEnv.getDisplayDensity();
				mTransWidthRatio = rw / dd;
				mTransHeightRatio = rh / dd;

				View content = findViewById(R.id.ui_content);
				int spaceHeight = offScreen.getHeight() - content.getHeight();

				// Spare height is the amount by which the content falls short of the off-screen
				// view. For example, 690 - 600 gives 90, which the service group gains.
				if (spaceHeight > 0) {
					View viewGroup = findViewById(R.id.service_group);
					ViewGroup.LayoutParams params = viewGroup.getLayoutParams();
					params.height = viewGroup.getHeight() + spaceHeight;
					viewGroup.setLayoutParams(params);
				}

				((ViewGroup) mKeywordGroup.getParent()).setPadding(mKeywordGroup.getPaddingLeft(), offScreen.getHeight(), mKeywordGroup.getPaddingRight(), mKeywordGroup.getPaddingBottom());
				((ViewGroup) mKeywordBg.getParent()).setPadding(4, mServTitle.getBottom() - SPUtil.convert2Pixel(6), 4, 0);
			}

		});

		mNewsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setServiceItemByMainData((SPMainData) mRootData.getItemById("0016"));
				// The path is "<files path>/<id>_i.png". It is reset to empty when no such file
				// exists, so doItemClick gets no icon.
				mListIconPath = SPEnv.APP_DATA_FILES_PATH + File.separator + mMainData.getId() + "_i" + ".png";
				if (!SPFile.fileExists(mListIconPath)) {
					mListIconPath = "";
				}
				doItemClick(false);
			}

		});

		// Setting a click listener makes the view clickable, which lets the empty handler absorb
		// taps.
		mKeywordBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Consumes clicks on the area under the keyword group
			}

		});

		// Returning false passes each touch on to normal handling, so the click listener above
		// still fires.
		mKeywordBg.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}

		});

		mUpArrow.setOnClickListener(new View.OnClickListener() {
			private ViewGroup mSubServGroup;
			private int mTopPos;
			private int mOffsetY;
			Animation aa;

			@Override
			public void onClick(final View v) {
				mSubServGroup = (ViewGroup) v.getParent();
				mTopPos = mServTitle.getBottom();
				// The slide distance is the top padding minus the title's bottom. For example,
				// padding 400 and title bottom 100 give an upward move of 300.
				mOffsetY = mSubServGroup.getPaddingTop() - mTopPos;
				mUpArrow.setTag(mTopPos);

				TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -mOffsetY);
				aa = AnimationUtils.loadAnimation(SPMainPane.this, R.anim.fade_in);

				ta.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// Grows the group's height by the slide distance for the length of the
						// move.
						ViewGroup.LayoutParams params = mSubServGroup.getLayoutParams();
						params.height = mSubServGroup.getHeight() + mOffsetY;
						mSubServGroup.setLayoutParams(params);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The down arrow parses this tag, so it can only slide after an up slide
						// has finished.
						mDownArrow.setTag(mOffsetY);
						mSubServGroup.clearAnimation();

						// With the animation cleared, the top padding is moved to the title's
						// bottom so the group stays where the slide ended. Its height then returns
						// to FILL_PARENT.
						mSubServGroup.setPadding(mSubServGroup.getPaddingLeft(), mTopPos, mSubServGroup.getPaddingRight(), mSubServGroup.getPaddingBottom());
						ViewGroup.LayoutParams params = mSubServGroup.getLayoutParams();
						params.height = ViewGroup.LayoutParams.FILL_PARENT;
						mSubServGroup.setLayoutParams(params);
					}
				});

				aa.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mKeywordBg.setVisibility(View.VISIBLE);
					}
				});

				ta.setDuration(500);
				// The slide and the background fade-in start together. The background becomes
				// visible only when the fade ends.
				mSubServGroup.startAnimation(ta);
				mKeywordBg.startAnimation(aa);
			}
		});

		mDownArrow.setOnClickListener(new View.OnClickListener() {
			private ViewGroup mSubServGroup;
			private int mTopPos;
			private int mOffsetY;

			@Override
			public void onClick(View v) {
				mSubServGroup = (ViewGroup) v.getParent();
				// Reads the distance left by the last up slide. A tag that was never set makes
				// this line fail.
				mOffsetY = Integer.parseInt(mDownArrow.getTag().toString());
				// Restores the padding the up slide started from. For example, title bottom 100
				// plus offset 300 gives 400.
				mTopPos = mServTitle.getBottom() + mOffsetY;

				TranslateAnimation ta = new TranslateAnimation(0, 0, 0, mOffsetY);
				Animation aa = AnimationUtils.loadAnimation(SPMainPane.this, R.anim.fade_out);

				ta.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mSubServGroup.clearAnimation();
						mSubServGroup.clearDisappearingChildren();

						// If the keyword panel is open, sliding down swaps it back for the
						// category list.
						if (mKeywordGroup != null && mKeywordGroup.getVisibility() == View.VISIBLE) {
							mKeywordGroup.setVisibility(View.GONE);
							mCategoryList.setVisibility(View.VISIBLE);
						}

						mSubServGroup.setPadding(mSubServGroup.getPaddingLeft(), mTopPos, mSubServGroup.getPaddingRight(), mSubServGroup.getPaddingBottom());
					}
				});

				aa.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Once the fade-out ends, the keyword background and the cover flow are
						// both hidden.
						mKeywordBg.setVisibility(View.GONE);
						mCoverFlow.setVisibility(View.GONE);
					}
				});

				ta.setDuration(500);
				mKeywordBg.startAnimation(aa);
				mSubServGroup.startAnimation(ta);
			}
		});

		mKeywordBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap queries the keyword history again and maps its "tern" column onto the
				// list item text.
				SPDbAdapter db = new SPDbAdapter(SPMainPane.this);
				Cursor c = db.getKeywordHistory();

				SimpleCursorAdapter cs = new SimpleCursorAdapter(SPMainPane.this, R.layout.keyword_list_items, c, new String[] { "tern" }, new int[] { R.id.keyword_list_item1 });

				mKeywordList.setAdapter(cs);
				// The old cursor is closed only after the list has moved to the new adapter, so
				// the list never holds a closed cursor.
				if (mKeywordCursor != null) {
					mKeywordCursor.close();
				}
				mKeywordCursor = c;
				mKeywordGroup.setVisibility(View.VISIBLE);

				// Runs the same slide-up as a tap, which reveals the keyword panel.
				mUpArrow.performClick();
			}

		});
	}
	
	@Override
	protected void onDestroy() {
		if (mKeywordCursor != null) {
			mKeywordCursor.close();
			mKeywordCursor = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press counts, not auto-repeats. While the keyword background is
		// showing, Back slides the group down and consumes the event.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

			if (mKeywordBg.getVisibility() == View.VISIBLE) {
				mDownArrow.performClick();
				return true;
			}

		}

		return super.onKeyDown(keyCode, event);
	}
}
