/*
 * Shows the progress layout inline, as a view inside a screen rather than a dialog. show makes it
 * visible and starts the same endless spin that ProgressDialog uses. hide only sets the view to
 * GONE.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.selvono.xsimple.hc.R;

public class ProgressView extends RelativeLayout {

	private LayoutInflater mInflater;
	private ViewGroup mainView;

	public ProgressView(Context context) {
		super(context);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(final Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and added with match-parent params, so the layout fills this
		// view.
		mainView = (ViewGroup) mInflater.inflate(R.layout.kim_dlg_progress,
				null);
		addView(mainView, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	
	public void show()
	{
		setVisibility(View.VISIBLE);
		LinearInterpolator lin = new LinearInterpolator();
		// The image turns 10000 degrees every 20000 ms around its centre, which is half a degree
		// per millisecond. It repeats without end, and each call to show starts it over.
		RotateAnimation am = new RotateAnimation(0, 10000,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		am.setDuration(20000);
		am.setRepeatCount(-1);
		am.setInterpolator(lin);
		mainView.findViewById(R.id.loadingImageView).startAnimation(am);
	}
	
	public void hide()
	{
		setVisibility(View.GONE);
	}
	
}
