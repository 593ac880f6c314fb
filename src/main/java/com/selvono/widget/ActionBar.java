/*
 * Builds a title bar by inflating a layout that holds a title, a back button and two right-side
 * buttons, then exposes setters that change their text, images, visibility and click listeners.
 * Both constructors run init, which must finish before any setter is used because it fills every
 * view field. Tapping the title does nothing inside LogActivity. Elsewhere, in debug mode a tap
 * opens LogActivity; otherwise a run of quick taps turns logging on.
 */
package com.selvono.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.activity.LogActivity;
import com.selvono.im.util.Util;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.hc.R;

public class ActionBar extends RelativeLayout {
	private Context mContext;
	private TextView mTitleTV;
	private ViewGroup mBarView;
	private BackButton mLeftBtn;
	private Button mRightBtn;
	private LayoutInflater mInflater;
	private Button serviceButton;
	/**
	 * Time in milliseconds of the previous title tap; clickCount counts the taps that each came
	 * less than 500 ms after the one before.
	 */
	private long lastClickTitle;
	private int clickCount;

	public ActionBar(Context context) {
		super(context);
		this.mContext = context;
		init(context);
	}

	public ActionBar(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init(context);
	}

	private void init(final Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent and then added with match-parent params, so the
		// bar fills this view.
		mBarView = (ViewGroup) mInflater.inflate(R.layout.kim_actionbar, null);
		addView(mBarView, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTitleTV = (TextView) mBarView.findViewById(R.id.actionbar_title);
		mLeftBtn = (BackButton) mBarView.findViewById(R.id.actionbar_btn_back);
		mRightBtn = (Button) mBarView.findViewById(R.id.actionbar_right_btn);
		serviceButton = (Button) mBarView.findViewById(R.id.service_right_btn);
		// 非调试模式下，快速连续点击标题5次开启日志
		mTitleTV.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skipped when the host is LogActivity itself, so its own title cannot open
				// another copy.
				if (!(context instanceof LogActivity)) {
					if (LogUtil.debug) {
						context.startActivity(new Intent(context,
								LogActivity.class));
					} else {
						long clickTitle = System.currentTimeMillis();
						// lastClickTitle starts at 0, so the first tap resets the count. With taps
						// at 0, 300, 600, 900, 1200 and 1500 ms, the last five gaps raise the
						// count from 1 to 5 and logging starts on the sixth tap. The count is not
						// reset after that, so each further quick tap starts logging and shows the
						// toast again.
						if (clickTitle - lastClickTitle < 500) {
							clickCount++;
							if (clickCount >= 5) {
								LogUtil.startLog();
								ToastUtil.showToast(context, "调试模式启动");
							}
						} else {
							clickCount = 0;
						}
						// Updated on every tap, so each gap is measured from the tap just before
						// it.
						lastClickTitle = clickTitle;
					}
				}
			}
		});
	}

	/**
	 * 设置标题文本.
	 * 
	 * @param str
	 */
	public void setTitle(Object str) {
		// An Integer is used as a string resource id. Any other type, including null, leaves the
		// title unchanged.
		if (str instanceof Integer) {
			mTitleTV.setText((Integer) str);
		} else if (str instanceof String) {
			mTitleTV.setText(String.valueOf(str));
		}
	}

	public void setRightRedVi(int visibility) {
		// The red image is looked up on every call rather than kept in a field.
		ImageView iv = (ImageView) findViewById(R.id.actionbar_right_red_image);
		iv.setVisibility(visibility);
	}

	/**
	 * 设置右边按钮文本.
	 * 
	 * @param str
	 */
	@SuppressLint("NewApi")
	public void setRightTxt(Object str) {
		// Any drawable set earlier by setRightImage stays beside the new text. Use setRightTxtOnly
		// to remove it.
		mRightBtn.setVisibility(View.VISIBLE);
		if (str instanceof Integer) {
			mRightBtn.setText((Integer) str);
		} else if (str instanceof String) {
			mRightBtn.setText(String.valueOf(str));
		}
	}

	/**
	 * 设置右边按钮文本.
	 * 
	 * @param str
	 */
	public void setRightTxtOnly(Object str) {

		mRightBtn.setVisibility(View.VISIBLE);

		// Removes every compound drawable so the button shows text only.
		mRightBtn.setCompoundDrawables(null, null, null, null);
		if (str instanceof Integer) {
			mRightBtn.setText((Integer) str);
		} else if (str instanceof String) {
			mRightBtn.setText(String.valueOf(str));
		}

	}

	/**
	 * 隐藏右边按钮
	 */
	public void hideRightBtn() {
		mRightBtn.setVisibility(View.GONE);

	}

	/**
	 * 设置右边按钮图片.
	 * 
	 * @param resId
	 */
	public void setRightImage(int resId) {
		mRightBtn.setVisibility(View.VISIBLE);
		Drawable drawable = getResources().getDrawable(resId);
		// setCompoundDrawables draws a drawable only within its bounds, so they are set here to
		// its minimum size. Otherwise it would have no size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mRightBtn.setCompoundDrawables(null, null, drawable, null);

	}

	public void setLftImage(int resId) {

		// Changes serviceButton, not the back button, and places the drawable on its right side.
		serviceButton.setVisibility(View.VISIBLE);

		Drawable drawable = getResources().getDrawable(resId);

		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());

		serviceButton.setCompoundDrawables(null, null, drawable, null);
	}

	/**
	 * 设置返回按钮的监听器.
	 * 
	 * @param listener
	 */
	public void setLeftListenner(OnClickListener listener) {
		mLeftBtn.setOnClickListener(listener);
	}

	public void setLeftGongOrVisibility(int visibility) {
		mLeftBtn.setVisibility(visibility);
	}

	/**
	 * 获取右边按钮文本.
	 * 
	 * @return
	 */
	@SuppressLint("NewApi")
	public String getRightTxt() {
		// Returns the button's current text, whether it came from a resource id or a string.
		return mRightBtn.getText().toString();
	}

	/**
	 * 设置右边按钮的监听器.
	 * 
	 * @param listener
	 */
	public void setRightListenner(OnClickListener listener) {
		mRightBtn.setOnClickListener(listener);
	}

	public void setRightGongOrVisibility(int visibility) {
		mRightBtn.setVisibility(visibility);
	}

	/**
	 * <改变客服界面系统Button的ui>.
	 */
	public void changeLeftButtontoService() {
		// Turns the back button into a text button: drawables are removed, then the
		// finish-conversation text, a background and equal padding are set.
		mLeftBtn.setCompoundDrawables(null, null, null, null);
		mLeftBtn.setText(R.string.finish_conversation);
		mLeftBtn.setBackgroundResource(R.drawable.customer_service_left_button_bg);
		int padding5 = Util.dip2px(mContext, 5);
		mLeftBtn.setPadding(padding5, padding5, padding5, padding5);
		// Replaces the button's layout params, so only wrap-content size and the margins below
		// apply from here on.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int padding8 = Util.dip2px(mContext, 8);
		// The left margin is 3 pixels smaller than the top and bottom margins. For example, if
		// dip2px gives 16, the left margin is 13 and the top and bottom margins are 16.
		layoutParams.setMargins(padding8 - 3, padding8, 0, padding8);
		mLeftBtn.setLayoutParams(layoutParams);
	}

}
