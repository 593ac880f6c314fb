/*
 * Builds the dialog's content entirely in code: either a single-choice list, or a padded message
 * with two equal-width buttons. Choices are reported through the dialog's own OnClickListener, not
 * DialogInterface's. Each setter ends with setContentView, so a later call replaces whatever an
 * earlier call built. The listener receives the dialog itself, so it can read or dismiss it.
 */
package com.selvono.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.xsimple.hc.R;

/**
 * 对话框：单选列表，或提示信息加确定、取消按钮
 */
public class CustomDialog extends Dialog {

	/**
	 * Callback for both content kinds. which is either a list position or BUTTON_POSITIVE, and the
	 * code here always passes null as bundle.
	 */
	public interface OnClickListener {
		void onClick(CustomDialog dialog, int which, Object bundle);
	}

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * 单选列表，点击一项时回调which为该项位置
	 */
	public void setSingleSelectItems(String[] items, int checkedItem, final OnClickListener listener) {
		ListView listView = new ListView(getContext());
		listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, items));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// checkedItem marks the preselected row. A tap does not close the dialog, because the item
		// listener below never calls dismiss.
		listView.setItemChecked(checkedItem, true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onClick(CustomDialog.this, position, null);
			}
		});
		setContentView(listView);
	}

	/**
	 * 提示信息，确定时回调listener（which为BUTTON_POSITIVE）后关闭，取消只关闭
	 */
	public void setMessage(String message, final OnClickListener listener) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 dp to pixels; at density 2.0 that gives 32 px, and the cast truncates any
		// fraction.
		int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		TextView text = new TextView(getContext());
		text.setText(message);
		layout.addView(text);
		LinearLayout buttons = new LinearLayout(getContext());
		Button cancel = new Button(getContext());
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button ok = new Button(getContext());
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(CustomDialog.this, BUTTON_POSITIVE, null);
				// The listener runs before dismiss, so it still receives a dialog that is showing.
				dismiss();
			}
		});
		// Width 0 with weight 1 for each button splits the row evenly, with cancel on the left and
		// ok on the right.
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);
		setContentView(layout);
	}
}
