/*
 * Changes the login password. Submit checks the three trimmed fields in a fixed order, then posts
 * the old and new password as request parameters. On success it updates the saved password (only
 * if one was stored), updates the local user table for the saved account name, broadcasts the new
 * password within the app's package, and closes. One TextWatcher on all three fields strips
 * Chinese characters typed at the end of the text, and finish always calls hindInput first.
 */
package com.selvono.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selvono.RequestConfig;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.UserDao;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.hc.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity implements View.OnClickListener {

    private EditText etOld;
    private EditText etNew;
    private EditText etNewConfirm;
    /**
     * Assigned in onCreate before initView, because initView builds the progress dialog with it.
     */
    private Context  ct;
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        ct = this;
        initView();
    }

    private void initView() {
    	progressDialog = ProgressDialog.createDialog(ct);
        ActionBar actionbar = (ActionBar) findViewById(R.id.changepwd_actionbar);
        actionbar.setTitle(getResources().getString(R.string.setting_func_changpwd));
        
        etOld = (EditText) findViewById(R.id.change_pwd_et_old);
        etNew = (EditText) findViewById(R.id.change_pwd_et_new);
        etNewConfirm = (EditText) findViewById(R.id.change_pwd_et_new_confirm);
        // The same watcher instance serves all three fields, so each gets identical filtering.
        etOld.addTextChangedListener(textWatcher);
        etNew.addTextChangedListener(textWatcher);
        etNewConfirm.addTextChangedListener(textWatcher);
        
        findViewById(R.id.change_pwd_btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_pwd_btn_submit:
                submitUpdatePwd();
                break;
            default:
                break;
        }
    }

    
    /**
     * Every close goes through here, including the one after a successful change, so hindInput
     * runs before the activity finishes.
     */
    public void finish() {
    	hindInput();
    	super.finish();
    }
    /**
     * 提交修改密码
     */
    private void submitUpdatePwd() {
        // The values are trimmed, so input made only of spaces counts as empty, and edge spaces
        // are never part of the password sent.
        final String oldPwd = etOld.getText().toString().trim();
        final String newPwd = etNew.getText().toString().trim();
        final String newPwdConfirm = etNewConfirm.getText().toString().trim();
        if ("".equals(oldPwd)) {
            Toast.makeText(ct, getResources().getString(R.string.change_pwd_old), Toast.LENGTH_SHORT).show();
            return;

        }
        if ("".equals(newPwd)) {
            Toast.makeText(ct, getResources().getString(R.string.change_pwd_new), Toast.LENGTH_SHORT).show();
            return;

        }
        // The match check comes before the length check, so a mismatch is reported even when the
        // new password also has a bad length.
        if (!newPwd.equals(newPwdConfirm)) {
            Toast.makeText(ct, getResources().getString(R.string.change_pwd_not_match), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the new password's length is checked, with bounds 6 to 16 inclusive: abc12 (5) is
        // rejected and abcdef (6) is accepted.
        if (newPwd.length() < 6 || newPwd.length() > 16)
        {
        	Toast.makeText(ct, getResources().getString(R.string.change_check_txt), Toast.LENGTH_SHORT).show();
        	return;
        }
        
        // The passwords go in the param map, not in the url.
        RequestConfig.UpdatePwd pubUrl = new RequestConfig.UpdatePwd();
        pubUrl.param.put("old",oldPwd);
        pubUrl.param.put("new",newPwd);
        progressDialog.show();
        new RequestTask(ct, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
            	progressDialog.dismiss();
            	Toast.makeText(ct, getResources().getString(R.string.change_pwd_ok), Toast.LENGTH_SHORT).show();
            	// The stored save_pwd is replaced only when it is already non-empty, so an account
            	// that had no saved password does not gain one here.
            	String oldP = PreferenceUtils.getInstance().getString("save_pwd", "");
            	if (!TextUtils.isEmpty(oldP) ){
            		PreferenceUtils.getInstance().putString("save_pwd", newPwd);
            	}
            	// The local user record under the saved name gets the new password whether or not
            	// save_pwd was stored.
            	new UserDao(ct).updateUs(PreferenceUtils.getInstance().getString("save_name", ""), newPwd);
						// 更新修改密码
						Intent intent = new Intent(PubConstant.REFRESH_LOGIN_PWD);
						intent.putExtra("newPwd", newPwd);
						// setPackage limits delivery of the broadcast to receivers in this app's
						// package.
						intent.setPackage(getPackageName());
            	sendBroadcast(intent);
            	finish();
            }
            @Override
            public void responseException(String rsException) {
        		try {
	            	// The dialog is dismissed before parsing, and dismissed again in the catch
	            	// branch when the body is not JSON.
	            	progressDialog.dismiss();
					JSONObject jsObject = new JSONObject(rsException);
					String msg = jsObject.optString("errorMessage");
					ToastUtil.showToast(ct, msg);
				} catch (JSONException e) {
	            	progressDialog.dismiss();
					e.printStackTrace();
				}
            }
        }, false, "", "修改密码").execute(new PubURL[]{pubUrl});
    }

    /**
     * 输入文本框的监听器
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            //屏蔽中文
            if (s.length() > 1) {
                if (s.subSequence(s.length() - 1, s.length()).toString().matches("^[\u4E00-\u9FA5]")) {
                    s.delete(s.length() - 1, s.length());
                }
            } else {
                if (s.toString().matches("^[\u4E00-\u9FA5]")) {
                    s.delete(s.length() - 1, s.length());
                }

            }

        }
    };

	/**
	 * Dismisses a still-showing dialog before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
