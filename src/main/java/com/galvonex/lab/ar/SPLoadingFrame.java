package com.galvonex.lab.ar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A loading notice laid over a parent view: the layout (by default "frame_loading", with a
 * progress indicator "progress_small" and a text "loading_text") is added on top of the parent's
 * children and shows until hide() is called.
 */
public class SPLoadingFrame {
	private final View mLoadingView;
	private final View mProgress;
	private final TextView mText;

	public SPLoadingFrame(Context context, ViewGroup parent) {
		this(context, parent, SPEnv.getResourceId(context, "layout", "frame_loading"));
	}

	public SPLoadingFrame(Context context, ViewGroup parent, int layoutId) {
		mLoadingView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mProgress = mLoadingView.findViewById(SPEnv.getResourceId(context, "id", "progress_small"));
		final View text = mLoadingView.findViewById(SPEnv.getResourceId(context, "id", "loading_text"));
		mText = text instanceof TextView ? (TextView) text : null;
		parent.addView(mLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void show() {
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.bringToFront();
	}

	public void hide() {
		mLoadingView.setVisibility(View.GONE);
	}

	public boolean isHidden() {
		return mLoadingView.getVisibility() != View.VISIBLE;
	}

	public void hideProgress() {
		if (mProgress != null) {
			mProgress.setVisibility(View.GONE);
		}
	}

	public void setText(String text) {
		if (mText != null) {
			mText.setText(text);
		}
	}

	public View getLoadingView() {
		return mLoadingView;
	}
}
