/*
 * Shows a bottom-anchored feedback popup over the current Activity: cancel just dismisses it,
 * while submit reads the chosen rating and sends it with the record id and user id, finishing the
 * Activity on success or showing a toast on error. The context must be an Activity, because both
 * the display call and the success handler cast it.
 */
package com.selvono.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.selvono.RequestConfig;
import com.selvono.network.manager.RequestTask;
import com.selvono.xsimple.hc.R;

import org.json.JSONObject;

/**
 * 客服会话结束时的评价弹窗：提交评价（serviceRecord/update）后结束聊天界面
 */
public class PopupWindowUtil {
	private final Context mContext;
	private final View mView;
	private final int mServiceRecordId;
	private final String mUserId;

	public PopupWindowUtil(Context context, View view, int serviceRecordId, String userId) {
		mContext = context;
		mView = view;
		mServiceRecordId = serviceRecordId;
		mUserId = userId;
	}

	public void showPopupWindow() {
		// Made focusable so the popup takes touch and key input; the background drawable is set so
		// touches outside can dismiss it.
		final PopupWindow popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		mView.findViewById(R.id.feedback_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		mView.findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed before the request, so on error only the toast remains
				// and the rating cannot be sent again from this popup.
				popupWindow.dismiss();
				RadioGroup group = (RadioGroup) mView.findViewById(R.id.feedback_group);
				RequestConfig.AssessService params = new RequestConfig.AssessService();
				params.param.put("id", mServiceRecordId + "");
				params.param.put("userId", mUserId);
				// The rating value is the tag of the checked radio button, so each button in the
				// group needs a String tag.
				params.param.put("evaluate", (String) mView.findViewById(group.getCheckedRadioButtonId()).getTag());
				new RequestTask(mContext, new RequestTask.RequestListener() {
					@Override
					public void responseResult(JSONObject resp) {
						((Activity) mContext).finish();
					}

					@Override
					public void responseException(String errorInfo) {
						ToastUtil.showToast(mContext, errorInfo);
					}
				}).execute(params);
			}
		});
		popupWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}
}
