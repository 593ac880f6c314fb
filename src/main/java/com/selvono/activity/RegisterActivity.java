/*
 * Runs a sign-up screen in two network steps. First it requests a verification code for the
 * entered phone number, then it submits the whole form with that code to create the account. Taps
 * arrive in onClick. The user-type row opens a picker whose result fills typeId, the agreement
 * label opens an agreement screen, and both action buttons pass through a validation method before
 * any request is sent. The agreement checkbox sets both the register button's enabled state and
 * the selectModule flag that registration checks. A successful code request starts a 60-second
 * countdown that blocks new requests, and a successful registration moves to the login screen.
 */
package com.selvono.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.RequestConfig;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;
import com.selvono.widget.SystemBarTintManager;
import com.selvono.xsimple.hc.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {
    private ActionBar registerBar;// 标题栏
    private EditText phongNumber;// 手机号码
    private EditText inputPwd;// 登陆密码
    private EditText surePwd;// 二次密码
    private Button tvGetCode;// 获取验证码
    private EditText companyName;//公司名称
    private EditText realName;//真实姓名
    private EditText usersIde;//证件号
    private EditText tvMail;//邮箱
    private EditText inputVercation;// 输入验证码
    private Button registerBtn;// 注册
    private ProgressDialog progressDialog;
    private Context ct;
    private LinearLayout usersType;
    /**
     * Request code passed to startActivityForResult for the type picker and matched again in
     * onActivityResult, so any change must keep both uses in step.
     */
    private static int USES_TYPE = 0x01;
    private String type;
    private TextView useType;
    /**
     * Stays null until the picker returns RESULT_OK; both validation paths reject a null value,
     * and registration sends it as userType.
     */
    private String typeId;
    private CheckBox select;
    /**
     * Null until the checkbox first changes, then mirrors its checked state; registration treats
     * null the same as false.
     */
    private Boolean selectModule;
    private TextView tvAgree;
    private TextView isAggrey;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread.
     */
    Handler handler = new Handler();
    /**
     * Set to false when a countdown starts and to true when it ends.
     */
    private Boolean isSend;//是否发送验证码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // initView must run before initListener, because the listeners attach to the views that
        // initView looks up.
        initView();
        initListener();
        setTintBar();
        initData();
    }

    /**
     * 初始化view
     */
    private void initView() {
        // ct must be assigned before createDialog, which receives it.
        ct = this;
        progressDialog = ProgressDialog.createDialog(ct);
        registerBar = (ActionBar) findViewById(R.id.register_actionBar);
        usersType = (LinearLayout) findViewById(R.id.users_type);
        phongNumber = (EditText) findViewById(R.id.phong_number);
        inputPwd = (EditText) findViewById(R.id.input_pwd);
        surePwd = (EditText) findViewById(R.id.sure_pwd);
        companyName = (EditText) findViewById(R.id.company_name);
        realName = (EditText) findViewById(R.id.real_name);
        usersIde = (EditText) findViewById(R.id.users_ide);
        tvMail = (EditText) findViewById(R.id.users_mail);
        tvGetCode = (Button) findViewById(R.id.user_verification);
        inputVercation = (EditText) findViewById(R.id.input_verification);
        registerBtn = (Button) findViewById(R.id.register_btn);
        select = (CheckBox) findViewById(R.id.is_save_pwd);
        tvAgree= (TextView) findViewById(R.id.tv_agree);
        useType = (TextView) findViewById(R.id.use_type);
        isAggrey= (TextView) findViewById(R.id.ic_aggrey);
    }

    /**
     * 初始化Listener
     */
    private void initListener() {
        tvGetCode.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        usersType.setOnClickListener(this);
        isAggrey.setOnClickListener(this);
        select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Checking the box enables the register button and records agreement; unchecking
                // disables the button and clears the flag.
                if (isChecked) {
                    registerBtn.setEnabled(true);
                    registerBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    selectModule = true;
                } else {
                    registerBtn.setEnabled(false);
                    selectModule = false;
                    registerBtn.setBackgroundColor(Color.parseColor("#EEEEEE"));
                }
            }

        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        registerBar.setTitle("注册");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_verification:// 获取验证码
                checkCode();
                break;
            case  R.id.users_type:
                // Using USES_TYPE here routes the picker's answer to onActivityResult, which fills
                // typeId and the type label.
                startActivityForResult(new Intent(this,UsesTypeActivity.class),USES_TYPE);
            break;
            case  R.id.ic_aggrey:
                startActivity(new Intent(this,AgreeMentActivity.class));
            break;
            case R.id.register_btn:// 注册
                checkRegist();
                break;
            default:
                break;
        }
    }

    /**
     * @方法说明:校验输入后获取验证码
     * @方法名称:checkCode
     * @返回值:void
     */
    private void checkCode() {
        // Checks run in order and stop at the first failure, so each tap shows at most one toast
        // and sends nothing. Only the trimmed length of the phone field is tested, so a
        // 10-character entry is rejected here.
        if(typeId==null){
            ToastUtil.showToast( ct, "请选择用户类型" );
            return;
        }else if (phongNumber.getText().toString().trim().length() != 11) {
            ToastUtil.showToast(ct, "请输入正确的手机号码");
            return;
        }else if(inputPwd.getText().toString().trim().length() < 6|| inputPwd.getText().toString().trim().length() > 20){
            ToastUtil.showToast( ct, "请输入6-20位含数字和字母的密码" );
            return;
        }else if(surePwd.getText().toString().trim().length() < 6|| surePwd.getText().toString().trim().length() > 20){
            ToastUtil.showToast( ct, "请输入确认密码" );
            return;
        }else if(!inputPwd.getText().toString().trim().equals(surePwd.getText().toString().trim())){
            Toast.makeText(ct,getResources().getString(R.string.change_pwd_not_match), Toast.LENGTH_SHORT).show();
            return;
        }else if(companyName.getText().toString().trim().length()==0||companyName.getText().toString()==null){
            ToastUtil.showToast( ct, "请输入公司名称" );
            return;
        }else if(realName.getText().toString().trim().length()>6||realName.getText().toString().trim().length()<=0){
            ToastUtil.showToast( ct, "请输入真实姓名" );
            return;
        }

        // Reached only when every check above passes; the ID and email fields are not checked
        // before the code is requested.
        getVerCode();
    }

    /**
     * Repeats most of checkCode's tests in a different order and adds the code field and the
     * agreement, so the same faulty form can produce a different first message from each button.
     */
    private void checkRegist() {
        if (phongNumber.getText().toString().trim().length() != 11) {
            ToastUtil.showToast(ct, "请输入正确的手机号码");
            return;
        }else if(inputPwd.getText().toString().trim().length() < 6|| inputPwd.getText().toString().trim().length() > 20){
            ToastUtil.showToast( ct, "请输入6-20位含数字和字母的密码" );
            return;
        }else if(realName.getText().toString().trim().length()>6||realName.getText().toString().trim().length()<=0){
            ToastUtil.showToast( ct, "请输入真实姓名" );
            return;
        }else if(typeId==null){
            ToastUtil.showToast( ct, "请选择用户类型" );
            return;
        }else if(inputVercation.getText().toString().trim()==null||inputVercation.getText().toString().trim().length()==0){
            ToastUtil.showToast( ct, "请输入验证码" );
            return;
        }else if(!inputPwd.getText().toString().trim().equals(surePwd.getText().toString().trim())){
            Toast.makeText(ct,getResources().getString(R.string.change_pwd_not_match), Toast.LENGTH_SHORT).show();
            return;
        }else if(surePwd.getText().toString().trim().length() < 6|| surePwd.getText().toString().trim().length() > 20){
            ToastUtil.showToast( ct, "请输入确认密码" );
            return;
        }else if(companyName.getText().toString().trim().length()==0||companyName.getText().toString()==null){
            ToastUtil.showToast( ct, "请输入公司名称" );
            return;
        }else if(!Boolean.TRUE.equals(selectModule)){
            ToastUtil.showToast( ct,"请选中示例App协议" );
            return;
        }
        regesterUser();
    }

    /**
     * @方法说明: 获取验证码
     * @方法名称:getVerCode
     * @返回值:void
     */
    private void getVerCode() {
        progressDialog.show();
        PubURL pubURL;
        pubURL = new RequestConfig.SendMessageCode();
        // Appends the trimmed phone number and the fixed message type "register" as query
        // parameters to the URL of a newly created SendMessageCode instance.
        pubURL.url += "phoneNo=" + phongNumber.getText().toString().trim()
                + "&" + "mesType=" + "register";
        new RequestTask(ct, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject jsonObject) {
                progressDialog.dismiss();
                // The countdown starts only after the server accepts the request, so a failed
                // request leaves the button clickable.
                timeCountdown();
            }

            @Override
            public void responseException(String errorMessage) {
                progressDialog.dismiss();
                String error = "";
                JSONObject jsonObject;
                try {
                    // The error text is expected to be JSON with an errorMessage field. If it does
                    // not parse, no toast appears and only the stack trace is printed. If the
                    // field is absent, optString yields an empty toast.
                    jsonObject = new JSONObject(errorMessage);
                    error = jsonObject.optString("errorMessage");
                    ToastUtil.showToast(ct, error);
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, false, "获取验证码", "").execute(pubURL);

    }

    /**
     * @方法说明:注册用户
     * @方法名称:regesterUser
     * @返回值:void
     */
    private void regesterUser() {
        progressDialog.show();
        PubURL pubURL;
        pubURL = new RequestConfig.RegisterUser();
        pubURL.param.put("phoneNo", phongNumber.getText().toString().trim());
        // The confirmation field is sent, and at this point checkRegist has already confirmed it
        // equals the first password field.
        pubURL.param.put("password", surePwd.getText().toString().trim());
        // The ID and email are sent as typed, even when empty, because neither validation path
        // checks them.
        pubURL.param.put("cardId", usersIde.getText().toString().trim());
        pubURL.param.put("email", tvMail.getText().toString().trim());
        pubURL.param.put("userName", realName.getText().toString().trim());
        pubURL.param.put("companyName", companyName.getText().toString().trim());
        pubURL.param.put("userType", typeId);
        pubURL.param.put("code",inputVercation.getText().toString().trim());
        new RequestTask(ct, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject jsonObject) {
                progressDialog.dismiss();
                ToastUtil.showToast(ct, "注册用户成功");
                // Runs only on a successful response and navigates to the login screen through
                // AppManager.
                AppManager.getAppManager().startActivity(RegisterActivity.this,new Intent(RegisterActivity.this, LoginActivity.class));
            }
            @Override
            public void responseException(String errorMessage) {
                progressDialog.dismiss();
                String error = "";
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(errorMessage);
                    error = jsonObject.optString("errorMessage");
                    ToastUtil.showToast(ct, error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, false, "", "").execute(pubURL);

    }

    /**
     * @方法说明:倒计时功能
     * @方法名称:timeCountdown
     * @返回值:void
     */
    private void timeCountdown() {
        // The button stays unclickable for the whole countdown, so no second code request can be
        // made until onFinish restores it.
        isSend = false;
        tvGetCode.setTextColor(getResources().getColor(
                R.color.activity_actionbar));
        tvGetCode.setText(String.valueOf(60) + "秒");
        tvGetCode.setClickable(false);
        // 倒计时时间
        new CountDownTimer(60 * 1000, 1000) {
            // The displayed number is a separate counter that starts at 60 and drops by one on
            // each tick; it is not derived from millisUntilFinished.
            int time = 60;

            @Override
            public void onTick(long millisUntilFinished) {
                time--;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tvGetCode.setText(String.valueOf(time) + "秒");
                    }
                });
            }

            @Override
            public void onFinish() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the clickable button with a red label so the user can request a
                        // new code.
                        isSend = true;
                        tvGetCode.setTextColor(Color.RED);
                        tvGetCode.setText("重新发送");
                        tvGetCode.setClickable(true);
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code must match the one passed to startActivityForResult. Until a type is
        // picked here, typeId stays null and both buttons stop at "请选择用户类型".
        if (requestCode == USES_TYPE && resultCode == RESULT_OK) {
            // The "value" extra is the text shown on the type label, and the "id" extra becomes
            // the userType sent at registration.
            type = data.getStringExtra("value");
            typeId = data.getStringExtra("id");
            useType.setText(type);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog if a request is still pending when the activity is destroyed, so the
        // dialog's window is not left attached to a dead activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTintBar() {
        Window window = getWindow();
        // Translucent status and navigation bars let the layout draw behind both system bars,
        // where the tint manager then paints its colored views.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        // One color, #0081cd, is applied to both bars, since both tints were enabled above.
        tintManager.setTintColor(Color.parseColor("#0081cd"));
    }
}
