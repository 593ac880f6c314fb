/*
 * Shows a dialog at the bottom of the screen, with window animations, offering camera, library and
 * cancel choices. The camera and library taps go to the caller's listener. Cancel is handled here
 * and only closes the dialog.
 */
package com.selvono.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.selvono.xsimple.hc.R;

public class SelectPicDialog extends  Dialog implements View.OnClickListener {

	public SelectPicDialog(Context context,View.OnClickListener onClickListener) {
		super(context, R.style.signin_dialog_style);
		
		View view = View.inflate(context, R.layout.view_choose_head_image_layout, null);
		setContentView(view);
		
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setWindowAnimations(R.style.anim_popup_dir_icon);
		
		// The dialog does not close itself after these two taps; the caller's listener must do it.
		view.findViewById(R.id.pop_choose_carme_txt).setOnClickListener(onClickListener);
		view.findViewById(R.id.pop_choose_library_txt).setOnClickListener(onClickListener);
		view.findViewById(R.id.pop_choose_cancel_txt).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Only the cancel view is wired to this listener.
		case R.id.pop_choose_cancel_txt:
			dismiss();
			break;
		}
	}
}
