/*
 * Measures the grid with an AT_MOST height large enough that every row is laid out at full size,
 * so a scrolling parent does all the scrolling.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的GridView，高度随内容展开，用于嵌套在可滚动布局中
 */
public class MGirdView extends GridView {

	public MGirdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The value is shifted right by two because a MeasureSpec stores its mode in the top two
		// bits, leaving 30 bits for the size.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
