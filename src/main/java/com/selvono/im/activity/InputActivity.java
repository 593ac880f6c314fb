/*
 * Single-field text editor that fills its hint and text from the "hint" and "data" extras, takes
 * its title from "title", and returns the text as "result" with RESULT_OK when the right button is
 * pressed. The exact title for renaming a group picks a limit below 15 characters; any other
 * title, including a missing one, picks a limit below 50.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.selvono.activity.BaseActivity;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

public class InputActivity extends BaseActivity{
	private EditText et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_input);
		
		ActionBar bar = (ActionBar)findViewById(R.id.im_actionbar);
		et = (EditText)findViewById(R.id.input_et);
		
		Intent it = getIntent();
		
		if(it.hasExtra("hint")){
			et.setHint(it.getStringExtra("hint"));
		}
		
		if(it.hasExtra("data")){
			et.setText(it.getStringExtra("data"));
		}
		
		bar.setTitle(it.getStringExtra("title"));
		
		bar.setRightTxt("提交");
		// The title string alone picks the validator; with no "title" extra, equals fails and the
		// 50-character rule applies.
		if("修改群组名称".equals(it.getStringExtra("title"))){
			bar.setRightListenner(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String name = et.getText().toString();
					// Length is counted in chars: a 14-char name passes, a 15-char one is
					// rejected, and empty text is rejected too.
					if(name.length()>=15){
						ToastUtil.showToast(InputActivity.this, "修改的名称不能过长");
					}else if (name.length()==0){
						ToastUtil.showToast(InputActivity.this, "请输入修改名称");
					}else{
						Intent it = new Intent();
						it.putExtra("result", name);
						setResult(RESULT_OK, it);
						finish();
					}
				}
			});
		}else{
			bar.setRightListenner(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = et.getText().toString();
					// A 49-char notice passes and a 50-char one is rejected.
					if(name.length()>=50){
						ToastUtil.showToast(InputActivity.this, "修改的公告不能过长");
					}else if (name.length()==0){
						ToastUtil.showToast(InputActivity.this, "请输入修改公告");
					}else{
						Intent it = new Intent();
						it.putExtra("result", name);
						setResult(RESULT_OK, it);
						finish();
					}
				}
			});
		}
		
		
	}
}
