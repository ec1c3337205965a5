/*
 * Shows a row of child views, one per page, and keeps one of them selected to mark the current
 * page. initPages must run before setPage, prevPage or nextPage, because those index into the
 * children it builds.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SPPageIndicator extends LinearLayout {

	private Context mContext;
	
	private int mTotalPages;
	
	private int mCurrIndex;
	
	public SPPageIndicator(Context context) {
		super(context);
		mContext=context;
	}
	
	public SPPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
	}
	
	/**
	 * Rebuilds the row from scratch, so calling initPages again replaces the old items. A total of
	 * zero or less leaves the row empty.
	 */
	private void initViews(){
		removeAllViews();
		if(mTotalPages>0){
			for(int i=0;i<mTotalPages;i++){
				View newView=inflate(mContext,SPEnv.getResourceId(mContext, "layout", "page_indicator_item"),null);
				ImageView iv=(ImageView)newView.findViewById(SPEnv.getResourceId(mContext, "id", "pi_bg"));
				TextView tv=(TextView)newView.findViewById(SPEnv.getResourceId(mContext, "id", "pi_text"));
				if(i==0){
					newView.setSelected(true);
				}
				else{
					newView.setSelected(false);
				}
				addView(newView);
			}
		}
	}
	
	public boolean isInitiated(){
		return getChildCount()>0;
	}
	
	public void initPages(int total){
		mTotalPages=total;
		mCurrIndex=0;
		initViews();
	}
	
	public void setPage(int index){
		// Indexes that are out of range or unchanged are ignored, so prevPage on page 0 and
		// nextPage on the last page do nothing.
		if(index<mTotalPages&&index>=0&&index!=mCurrIndex){
			getChildAt(mCurrIndex).setSelected(false);
			mCurrIndex=index;
			getChildAt(mCurrIndex).setSelected(true);
		}
	}
	
	public void prevPage(){
		setPage(mCurrIndex-1);
	}
	
	public void nextPage(){
		setPage(mCurrIndex+1);
	}
	
}
