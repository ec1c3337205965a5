/*
 * Fits a row of picker wheels to its parent's width after layout. While the group is wider than
 * its parent, each wheel's text size drops by one and wheels show more items at small sizes.
 * Widths switch to wrap content, and the runnable reposts itself to measure again. Once the group
 * fits, it fills its parent and the wheels share the width by weight, with earlier wheels weighted
 * more.
 */
package com.galvonex.lab.ar;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

class WheelFitRunnable implements Runnable
{
	final SPCustomPane.SPCustTableAdapter adapter;
	private final ViewGroup group;
	WheelFitRunnable(SPCustomPane.SPCustTableAdapter adapter, ViewGroup group)
	{
		this.adapter = adapter;
		this.group = group;
	}
	
	public void run()
    {
        int groupWidth = group.getWidth();
        int parentWidth = ((ViewGroup)group.getParent()).getWidth();
        int count = group.getChildCount();
        WheelView wv;
        int width = 0;
        for (int i = 0; i < count; i++)
        {
            wv = (WheelView)group.getChildAt(i);
            width += wv.getWidth();
        }
        if (groupWidth > parentWidth)
        {
            // shrink the text of every wheel step by step until the group fits its parent
            boolean checkFitness = true;
            
            for (int i = 0; i < count; i++)
            {
                wv = (WheelView)group.getChildAt(i);
                ArrayWheelAdapter<String> wa = (ArrayWheelAdapter<String>)wv.getViewAdapter();
                int size = wa.getTextSize();
                
                // A wheel at size 0 cannot shrink, so the pass stops and is not reposted; wheels
                // before it in this pass have already shrunk.
                if (size == 0)
                {
                    checkFitness = false;
    		    	break;
                }
                
                wa.setTextSize(size - 1);
                
                // The test uses the size before the decrement: sizes 10 to 13 show 7 items, sizes
                // below 10 show 9, and sizes 14 and up keep their count.
                if (size < 10)
                	wv.setVisibleItems(9);
                else if (size < 14)
                	wv.setVisibleItems(7);
                
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)wv.getLayoutParams();
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                wv.setLayoutParams(params);
            }
            
            // Reposting waits for the next layout, so getWidth reflects the smaller text on the
            // next run.
            if (checkFitness)
            	group.post(this);
            return;
        }
        // The group's params are cast to FrameLayout params, so its parent must be a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)group.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        group.setLayoutParams(params);
        
        for (int i = 0; i < count; i++)
        {
            wv = (WheelView)group.getChildAt(i);
            
            ArrayWheelAdapter<String> wa = (ArrayWheelAdapter<String>)wv.getViewAdapter();
            
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)wv.getLayoutParams();
            params1.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params1.height = i==0?LinearLayout.LayoutParams.WRAP_CONTENT:LinearLayout.LayoutParams.MATCH_PARENT;
            // Weights fall with position; for example, three wheels get 3, 2 and 1. The first
            // wheel wraps its height, while the others match the parent.
            params1.weight = count - i;
            
            wv.setLayoutParams(params1);
        }
    }
}
