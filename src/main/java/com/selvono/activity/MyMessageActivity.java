/*
 * Shows the signed-in user's profile and lets the user edit it and replace the avatar. initView
 * binds the views, reads the current user into mUser, picks which rows and whether the edit button
 * show from LoginUtil.disKey, and fills the cached values. loadData then fetches the full record
 * from the server and fills the texts and the fields that edit mode and updateMyInfo use. The
 * action-bar button switches between viewing and editing. Done copies the edits into mUser and
 * those fields, then posts them. The avatar goes from the picker dialog to the camera or gallery,
 * then to crop, upload and cache clearing. Other screens learn of changes through the
 * UPDATE_MY_INFO broadcast.
 */
package com.selvono.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.access.util.BitmapUtil;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.FilePathUtils;
import com.selvono.im.util.ImageUtil;
import com.selvono.im.util.ListImageCache;
import com.selvono.im.util.Util;
import com.selvono.msgsync.Http;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.CamearBitmapUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;
import com.selvono.widget.SelectPicDialog;
import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人信息界面
 */
public class MyMessageActivity extends BaseActivity implements View.OnClickListener {
	// 选择图片，拍照
	private static final int IMAGE_REQUEST_CODE = 101;

	/**
	 * The named request codes sit at 101 and up so they never clash with the bare codes 1 and 2,
	 * which the camera and crop steps use and which onActivityResult handles in its final else
	 * branch.
	 */
	private final static int SELECT_PIC_KITKAT = 102;
	private final static int CHANAGE_PHONE_NUMBER = 103;
	private final static int GAIN_USER_TYPE = 104;
	// 弹出选择图片，拍照窗口
	private SelectPicDialog mSelectPicDialog;
	// 头像
	private Bitmap mBitmap;
	private ImageView ivHead;
	private Context mContext;
	// 标题头
	private ActionBar actionBar;
	// 名字
	private TextView emNameTv;
	// 员工编号
	private TextView emNumberTv;
	private TextView emCompayTv;
	private TextView emDepartTv;
	private TextView emPostTv;
	private TextView emPhoneTv;
	private TextView emMailTv;
	private TextView useType;
	// 编辑页面
	private EditText emIdEdit;
	private EditText emNameEdit;
	private EditText emMailEdit;
	private EditText emCompayEdit;
	private EditText emDepartEdit;
	private EditText emNumEdit;
	private EditText emPostEdit;
	private Button editCancleBtn;
	private TextView callArrow;
	private RelativeLayout chageTell, linearUseType;
	private TextView emIdTxt;

	// 创建临时imagr文件
	private File newFile;
	/**
	 * These rows are shown or hidden by initView according to the prefix of LoginUtil.disKey.
	 */
	private RelativeLayout relatUseId, relUseNumber, relEmila, relDpat;
	// 网络创建进度框
	private ProgressDialog progressDialog;
	private View styleView, departView;

	String dicPid;
	/** 保存用户Id类型的id **/
	String typeId;
	/**
	 * These hold the last values from loadData, or from a finished edit. Edit mode prefills its
	 * boxes from them, and updateMyInfo sends them.
	 */
	private String useName, compayName, usePhone;
	public String useEmail;
	private String cardId;
	/** 保存修改后的手机号码 **/
	private String phoneName;
	private String iconUrl;
	private User mUser;

	/**
	 * File path resolved from a gallery result before it is sent to crop.
	 */
	private String imgPath;
	private String dicKey;
	/**
	 * Id returned by the user-type picker; it is copied into typeId for the next update.
	 */
	String TypeUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_PAN pans the window so the focused edit box stays visible without resizing the
		// layout.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_my_message);
		// initView must run before loadData, because loadData builds its URL from mUser.id, which
		// initView sets.
		initView();
		loadData();
		// The camera writes into this file, new.jpg in the default image folder. If creation fails
		// the stack trace is only printed; the camera branch deletes and re-creates the file
		// anyway.
		newFile = new File(FilePathUtils.getIntance(mContext)
				.getDefaultImageFilePath(), "new.jpg");

		if (!newFile.exists()) {
			try {
				newFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	private void initView() {
		// mContext is set first because the dialogs, toasts and request tasks below use it.
		mContext = this;
		actionBar = (ActionBar) findViewById(R.id.my_bar);
		ivHead = (ImageView) findViewById(R.id.em_image);
		emNameTv = (TextView) findViewById(R.id.em_name);
		emCompayTv = (TextView) findViewById(R.id.em_compay);
		emDepartTv = (TextView) findViewById(R.id.em_depart);
		emPostTv = (TextView) findViewById(R.id.em_post);
		emPhoneTv = (TextView) findViewById(R.id.em_phone);
		emMailTv = (TextView) findViewById(R.id.em_emaile);
		emNumberTv = (TextView) findViewById(R.id.em_number);
		useType = (TextView) findViewById(R.id.em_type);
		emIdEdit = (EditText) findViewById(R.id.edit_use_id);
		relEmila = (RelativeLayout) findViewById(R.id.rel_emial);
		emMailEdit = (EditText) findViewById(R.id.em_emaile_edit);
		emNameEdit = (EditText) findViewById(R.id.em_name_edit);
		emDepartEdit = (EditText) findViewById(R.id.em_depart_edit);
		emCompayEdit = (EditText) findViewById(R.id.em_compay_edit);
		emPostEdit = (EditText) findViewById(R.id.em_post_edit);
		emNumEdit = (EditText) findViewById(R.id.em_number_edit);
		editCancleBtn = (Button) findViewById(R.id.edit_cancle_btn);
		chageTell = (RelativeLayout) findViewById(R.id.change_call);
		callArrow = (TextView) findViewById(R.id.tv_arrow);
		useType = (TextView) findViewById(R.id.em_use_type);
		linearUseType = (RelativeLayout) findViewById(R.id.relat_user_type);
		emIdTxt = (TextView) findViewById(R.id.em_use_id);
		relatUseId = (RelativeLayout) findViewById(R.id.relative_id_num);
		relUseNumber = (RelativeLayout) findViewById(R.id.rel_em_number);
		relDpat = (RelativeLayout) findViewById(R.id.rel_depart);
		styleView = findViewById(R.id.style_line);
		departView = findViewById(R.id.depat_view);

		actionBar.setTitle("我的信息");
		actionBar.setRightTxt("编辑");
		actionBar.setRightListenner(this);
		ivHead.setOnClickListener(this);
		emPhoneTv.setOnClickListener(this);
		emMailTv.setOnClickListener(this);
		editCancleBtn.setOnClickListener(this);

		// 隐藏修改字段
		actionBar.setRightGongOrVisibility(View.GONE);
		// mUser is read from UserManager using the id given by getHttpUser; loadData and edit mode
		// rely on it.
		String id = MsgSyncCenter.getInstance(ct).getHttpUser();
		mUser = UserManager.getInstance(ct).getUserById(id);

		// Each focus listener moves the cursor to the end of its box's text when the box gains
		// focus.
		emMailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emMailEdit.setSelection(emMailEdit.getText().length());
				}

			}
		});
		emIdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emIdEdit.setSelection(emIdEdit.getText().length());
				}

			}
		});

		emNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emNameEdit.setSelection(emNameEdit.getText().length());
				}

			}
		});
		emNumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emNumEdit.setSelection(emNumEdit.getText().length());
				}

			}
		});
		emCompayEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emCompayEdit.setSelection(emCompayEdit.getText().length());
				}

			}
		});
		emDepartEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emDepartEdit.setSelection(emDepartEdit.getText().length());

				}
			}

		});

		// A null or empty disKey returns here, so fillData is skipped and the edit button stays
		// hidden.
		if (LoginUtil.disKey == null || "".equals(LoginUtil.disKey)) {

			return;
		} else {
			// "AD" keeps editing off. "APP_" hides the department and number rows and shows phone,
			// id, type, email and the edit button. "user_" hides those rows and the edit button.
			// Any other key keeps the layout's visibility with editing off.
			if ("AD".equals(LoginUtil.disKey)) {
				actionBar.setRightGongOrVisibility(View.GONE);

			} else if (LoginUtil.disKey.startsWith("APP_")) {
				relDpat.setVisibility(View.GONE);
				styleView.setVisibility(View.GONE);
				relUseNumber.setVisibility(View.GONE);
				chageTell.setVisibility(View.VISIBLE);
				relatUseId.setVisibility(View.VISIBLE);
				linearUseType.setVisibility(View.VISIBLE);
				actionBar.setRightGongOrVisibility(View.VISIBLE);
				relEmila.setVisibility(View.VISIBLE);
				departView.setVisibility(View.VISIBLE);
			} else if (LoginUtil.disKey.startsWith("user_")) {
				relUseNumber.setVisibility(View.GONE);
				relDpat.setVisibility(View.GONE);
				styleView.setVisibility(View.GONE);
				actionBar.setRightGongOrVisibility(View.GONE);
				departView.setVisibility(View.GONE);
			}
			// Runs for every non-empty disKey, so cached user values show before loadData's
			// response arrives.
			fillData();

		}

	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.em_image:
			// 弹出更改头像选择窗口
			mSelectPicDialog = new SelectPicDialog(ct, listener);
			mSelectPicDialog.show();
			break;
		// 更改手机
		case R.id.change_call:
			Intent intent = new Intent(ct, ChanagePhoneNumberActivity.class);
			startActivityForResult(intent, CHANAGE_PHONE_NUMBER);
			break;
		// Cancel reloads the texts from UserManager through fillData, which drops any unsaved
		// typing, then leaves edit mode and locks the type and phone rows.
		case R.id.edit_cancle_btn:
			fillData();
			endEdit();
			linearUseType.setEnabled(false);
			chageTell.setEnabled(false);
			editCancleBtn.setVisibility(View.GONE);
			break;
		case R.id.relat_user_type:
			// 选择用户类型
			Intent type = new Intent(ct, UsesTypeActivity.class);
			startActivityForResult(type, GAIN_USER_TYPE);
			break;
		// The right button's text is the edit-state flag: "编辑" means viewing and "完成" means
		// editing.
		case R.id.actionbar_right_btn:
			if ("编辑".equals(actionBar.getRightTxt())) {
				actionBar.setRightTxt("完成");
				// The type and phone rows get click listeners only on entering edit mode; after
				// that, setEnabled turns them on and off.
				linearUseType.setOnClickListener(this);
				chageTell.setOnClickListener(this);
				emMailEdit.setVisibility(View.VISIBLE);
				emNameEdit.setVisibility(View.VISIBLE);
				emCompayEdit.setVisibility(View.VISIBLE);
				emDepartEdit.setVisibility(View.VISIBLE);
				emNumEdit.setVisibility(View.VISIBLE);
				emIdEdit.setVisibility(View.VISIBLE);
				emPhoneTv.setVisibility(View.INVISIBLE);
				emMailTv.setVisibility(View.INVISIBLE);
				emNameTv.setVisibility(View.INVISIBLE);
				emCompayTv.setVisibility(View.INVISIBLE);
				emDepartTv.setVisibility(View.INVISIBLE);
				emNumberTv.setVisibility(View.INVISIBLE);
				emIdTxt.setVisibility(View.GONE);

				emPhoneTv.setVisibility(View.GONE);
				callArrow.setVisibility(View.VISIBLE);
				// The boxes are prefilled from the fields loaded by loadData. Department and login
				// name come from mUser instead.
				emMailEdit.setText(useEmail);
				emNameEdit.setText(useName);
				emCompayEdit.setText(compayName);
				emDepartEdit.setText(mUser.getDepartName());
				emNumEdit.setText(mUser.getLoginName());
				emIdEdit.setText(cardId);

				emNameEdit.setSelection(emNameEdit.getText().length());
				emCompayEdit.setSelection(emCompayEdit.getText().length());
				emDepartEdit.setSelection(emDepartEdit.getText().length());

				emNameEdit.requestFocus();

				linearUseType.setEnabled(true);
				chageTell.setEnabled(true);
			} else if ("完成".equals(actionBar.getRightTxt())) {
				// The phone comes from the text view, not an edit box, since it changes only
				// through ChanagePhoneNumberActivity.
				String email = emMailEdit.getText().toString();// 取值
				String name = emNameEdit.getText().toString();
				String number = emNumEdit.getText().toString();
				String compay = emCompayEdit.getText().toString();
				String depart = emDepartEdit.getText().toString();
				String phone = emPhoneTv.getText().toString().trim();
				String emId = emIdEdit.getText().toString().trim();

				linearUseType.setEnabled(false);
				chageTell.setEnabled(false);
				// 屏蔽-后修改手机号码
				phone = phone.replaceAll("-", "");

				// mUser is changed in memory before the request is sent; a failed request does not
				// roll these values back.
				mUser.phone = phone;
				mUser.mail = email;
				mUser.setName(name);
				mUser.setDepartName(depart);
				mUser.setCompanyName(compay);
				mUser.setLoginName(number);
				mUser.setEmId(emId);
				
				useName = name;
				useEmail = email;
				compayName = compay;
				usePhone = phone;
				cardId = emId;
				// 提交修改的信息
				updateMyInfo();
				endEdit();
				editCancleBtn.setVisibility(View.INVISIBLE);
			}
			break;
		}

	}

	/** Leaves edit mode: the edit boxes hide and the texts show again. */
	private void endEdit() {
		actionBar.setRightTxt("编辑");
		emMailEdit.setVisibility(View.INVISIBLE);
		emNameEdit.setVisibility(View.INVISIBLE);
		emNumEdit.setVisibility(View.INVISIBLE);
		emCompayEdit.setVisibility(View.INVISIBLE);
		emDepartEdit.setVisibility(View.INVISIBLE);
		callArrow.setVisibility(View.INVISIBLE);
		// GONE, not INVISIBLE, collapses the id box so the id text can take its place again.
		emIdEdit.setVisibility(View.GONE);

		// 显示
		emPhoneTv.setVisibility(View.VISIBLE);
		emMailTv.setVisibility(View.VISIBLE);
		emNameTv.setVisibility(View.VISIBLE);
		emNumberTv.setVisibility(View.VISIBLE);
		emCompayTv.setVisibility(View.VISIBLE);
		emDepartTv.setVisibility(View.VISIBLE);
		emIdTxt.setVisibility(View.VISIBLE);
	}

	// 填装数据
	private void fillData() {

		// mUser is re-read from UserManager on each call, so the screen shows what is stored there
		// rather than anything typed but not saved.
		String id = MsgSyncCenter.getInstance(ct).getHttpUser();
		mUser = UserManager.getInstance(ct).getUserById(id);
		String iconUrl = IMMsgCenter.empImgAddrPath + mUser.imgUrl;
		ImageLoader.getInstance().displayImage(iconUrl,
				new ImageViewAware(ivHead, false),
				AppContext.getInstance().getOptions());

		// 设置邮箱
		emMailTv.setText(mUser.mail);
		// 设置电话
		emPhoneTv.setText(mUser.phone);
		// 设置公司名
		emCompayTv.setText(mUser.getCompanyName());

		// The formatted text replaces the raw phone set above. A null or empty phone shows as
		// empty text.
		if (mUser.phone != null && !"".equals(mUser.phone)) {
			String my = mUser.phone.replaceAll("-", "");
			emPhoneTv.setText(Util.changeMyPhoneStyle(my));
		} else {
			emPhoneTv.setText("");
		}

	}

	// 初始化数据
	private void loadData() {
		// The request URL is the LoadEmpInfo base with the user's id appended.
		PubURL url = new RequestConfig.LoadEmpInfo();
		url.url = url.url + mUser.id;
		RequestTask task = new RequestTask(ct,new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject all) {
				// The broadcast is sent on every successful response, before "detail" is parsed.
				Intent intent = new Intent();
				intent.setAction(PubConstant.UPDATE_MY_INFO);
				sendBroadcast(intent);
				JSONObject emp = all.optJSONObject("detail");
				// With no "detail" object, no field or view changes.
				if (emp != null) {
					String id = emp.optString("id");
					// The user is looked up by the id in the response and updated in memory. It is
					// saved only by the disKey check below.
					User user = UserManager.getInstance(ct)
							.getUserById(id);
					user.setName(emp.optString("userName", "").trim());
					user.mail = emp.optString("email");
					user.phone = emp.optString("phone");
					useName = emp.optString("userName", "").trim();
					useEmail = emp.optString("email");
					usePhone = emp.optString("phone");
					compayName = emp.optString("companyName", "");
					user.imgUrl = emp.optString("imageAddress");
					user.telPhone = emp.optString("telephone");
					emp.optString("userId");
					String loginName = emp.optString("loginName");
					cardId = emp.optString("cardId");

					emCompayTv.setText(emp.optString("companyName", ""));
					user.setCompanyName(emp.optString("companyName", ""));

					emDepartTv.setText(emp.optString("departName", ""));

					// 设置职位
					emPostTv.setText(emp.optString("positionName", ""));
					// 获取用户类型字典
					JSONObject usersType = emp.optJSONObject("userType");
					// typeId from this dictionary object is what updateMyInfo sends as userType
					// unless the type picker replaces it.
					dicKey = usersType.optString("dicKey");
					String dicValue = usersType.optString("dicValue");
					dicPid = usersType.optString("dicPid");
					typeId = usersType.optString("id");
					// 设置用户类型
					user.setTypeId(typeId);
					// 设置控件显示数据
					emIdTxt.setText(cardId);
					emMailTv.setText(useEmail);
					
					emNumberTv.setText(loginName);
					emPhoneTv.setText(usePhone);
					emIdTxt.setText(cardId);
					useType.setText(dicValue);
					emNameTv.setText(emp.optString("userName", "").trim());

					// 更新用户表数据
					if (!LoginUtil.disKey.startsWith("APP_")
							&& !LoginUtil.disKey.startsWith("user_")) {
						UserManager.getInstance(ct).saveUser(user);
					}

				}

			}

			// A failed load is ignored, and the views keep what initView filled in.
			@Override
			public void responseException(String msg) {
			
			}
		});
		task.execute(url);

	}

	// 修改个人信息
	private void updateMyInfo() {
		// The dialog lives in a field so that onDestroy can dismiss it if the request is still
		// running.
		progressDialog = ProgressDialog.createDialog(mContext);
		PubURL url = new RequestConfig.UpdateEmpInfo();
		// typeId here is the value last parsed by loadData, or the id returned by the user-type
		// picker if one was chosen since.
		url.param.put("cardId", mUser.getEmId());
		url.param.put("email", useEmail);
		url.param.put("userType", typeId);
		url.param.put("userName", useName);
		url.param.put("companyName", compayName);
		progressDialog.show();
		RequestTask task = new RequestTask(ct,new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject all) {
				// On success, the stored user is saved and the texts are refreshed. fillData then
				// reloads mUser and redraws the avatar, email, company and phone.
				progressDialog.dismiss();
				ToastUtil.showToast(mContext, "更新个人信息成功");
				Intent intent = new Intent();
				intent.setAction(PubConstant.UPDATE_MY_INFO);
				sendBroadcast(intent);
				// This saves the UserManager entry found by mUser.id, not the mUser object itself.
				UserManager.getInstance(ct).saveUser(
						UserManager.getInstance(ct).getUserById(mUser.id));

				emNameTv.setText(mUser.getName());
				emIdTxt.setText(mUser.getEmId());
				fillData();
			}

			@Override
			public void responseException(String msg) {
				// A failure only closes the dialog and shows a toast. The edited values stay in
				// mUser and the fields.
				progressDialog.dismiss();
				ToastUtil.showToast(mContext, "更新个人信息失败");
			}
		},false,"更新中","");
		task.execute(url);

	}

	/**
	 * Handles the two rows of the picture dialog and dismisses the dialog after either one.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pop_choose_carme_txt:

				// 删除旧的临时文件，创建新的临时文件
				try {
					// The old temp file is replaced with an empty one so the camera writes into a
					// fresh file.
					if (newFile.exists()) {
						newFile.delete();
					}
					newFile.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// 相机拍照
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(newFile));
				intent.putExtra("autofocus", true); // 自动对焦
				// Code 1 reaches the else branch of onActivityResult, which sends newFile to crop.
				startActivityForResult(intent, 1);
				break;
			case R.id.pop_choose_library_txt:
				// 相册选择照片
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/jpeg");
				// On KitKat and later the result is resolved with getPath; older systems use
				// getRealPathFromURI.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					startActivityForResult(i, SELECT_PIC_KITKAT);
				}else{
					startActivityForResult(i, IMAGE_REQUEST_CODE);
				}
				break;
			}
			if (null != mSelectPicDialog && mSelectPicDialog.isShowing()) {
				mSelectPicDialog.dismiss();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The named codes are checked first. Codes 1, 2 and 3 fall through to the switch in the
		// last branch.
		if (requestCode == IMAGE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				imgPath = CamearBitmapUtil
						.getRealPathFromURI(mContext, data.getData());
				// An unresolved path ends here without cropping.
				if (imgPath == null) {
					return;
				}
				// The chosen gallery image is kept in its own File, so newFile stays the camera
				// temp file.
				File pickedFile = new File(imgPath);
				// 显示选择的图片可以裁剪
				startPhotoZoom(Uri.fromFile(pickedFile), 150);
			}
		} else if (requestCode == SELECT_PIC_KITKAT) {
			if (resultCode == RESULT_OK) {
				imgPath = CamearBitmapUtil
						.getPath(mContext,data.getData());
				if (imgPath == null) {
					return;
				}
				File pickedFile = new File(imgPath);
					// 显示选择的图片可以裁剪
					startPhotoZoom(Uri.fromFile(pickedFile), 150);
			}
		} else if (requestCode == CHANAGE_PHONE_NUMBER) {
			if (resultCode == RESULT_OK) {
				// 获取电话号码
				phoneName = data.getStringExtra("phoneNumber");
				mUser.phone = phoneName;
				emPhoneTv.setText(phoneName);
			}
		} else if (requestCode == GAIN_USER_TYPE) {
			if (resultCode == RESULT_OK) {
				// The value labels the type row. The id goes into mUser and typeId so the next
				// updateMyInfo sends it.
				String value = data.getStringExtra("value");
				TypeUserId = data.getStringExtra("id");
				useType.setText(value);
				mUser.setTypeId(TypeUserId);
				typeId = TypeUserId;
				
			}

		} else {

			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case 1:
					// 拍照
					startPhotoZoom(Uri.fromFile(newFile), 150);
					break;
				// Because startPhotoZoom sets return-data to true, the cropped bitmap comes back
				// in the "data" extra instead of a file.
				case 2:// 调用图片裁剪返回
					if (data != null) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							mBitmap = extras.getParcelable("data");// 头像
							// The avatar is shown with round corners at once; modicon then uploads
							// the same bitmap.
							ivHead.setImageBitmap(ImageUtil.makeRoundCorner(mBitmap));
							modicon();
						}
					}
					break;
				case 3:
					// 选择的图片
					Uri selectedImage = data.getData();
					try {
						if (selectedImage != null) {
							String[] filePathColumn = { MediaStore.Images.Media.DATA };
							Cursor cursor1 = getContentResolver().query(
									selectedImage, filePathColumn, null, null,
									null);
							int column_index = cursor1
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor1.moveToFirst();
							String inmageUrl = cursor1.getString(column_index);
							cursor1.close();
							 //显示选择的图片可以裁剪
							startPhotoZoom(Uri.fromFile(new File(inmageUrl)),
									150);
						} else {
							String ImagePath = Environment
									.getExternalStorageDirectory().getPath()
									+ "/head_image.jpg";
							startPhotoZoom(Uri.fromFile(new File(ImagePath)),
									150);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}
			}
		}
	}

	// 裁剪功能
	private void startPhotoZoom(Uri uri, int size) {
		// Uses the system crop action. aspectX and aspectY of 1 force a square, so a size of 150
		// returns a 150 by 150 bitmap, and the result arrives with code 2.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop=true有这句才能调出裁剪页面.
		intent.putExtra("crop", "true");
		// 指定裁剪框比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	/** 修改头像 **/
	private void modicon() {
		ivHead.setImageBitmap(mBitmap);
		PubURL url = new PubURL();
		// Posts the user id and the bitmap, turned into text by BitmapUtil.bitmapToString with 100
		// as its second argument, to the emp update endpoint.
		url.url = AppContext.getInstance().getAppHost() + "/api/v1/emp/update";
		Map<String, String> map = new HashMap<String, String>();
		url.type = Http.HTTP_TYPE.post;
		map.put("id", mUser.id);
		map.put("imageAddress", BitmapUtil.bitmapToString(mBitmap, 100));
		url.param = map;
		RequestTask task = new RequestTask(mContext,new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject all) {
				// The broadcast is inside the same try as initImage, so it is skipped if initImage
				// throws.
				callArrow.setVisibility(View.GONE);
				Toast.makeText(mContext, "头像编辑成功", Toast.LENGTH_SHORT).show();
				try {
					initImage();
					Intent intent = new Intent();
					intent.setAction(PubConstant.UPDATE_MY_INFO);
					sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void responseException(String msg) {
				// On failure, the cropped bitmap stays in ivHead even though the upload did not
				// complete.
				Toast.makeText(mContext, "头像编辑失败", Toast.LENGTH_SHORT).show();
			}
		},false,"","modicon");
		task.execute(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Passes every key straight to the base class.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns false when the file is missing or when building or checking it throws; a null path,
	 * for example, throws in the File constructor. Otherwise it returns true.
	 */
	public boolean fileIsExists(String imgPath) {
		try {
			File f = new File(imgPath);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** 在修改完头像成功后做的相关操作 **/
	private void initImage() {
		// The URL is built the same way fillData builds it, so the cache entries removed below
		// match the ones fillData created.
		String iconUrl = IMMsgCenter.empImgAddrPath + mUser.imgUrl;// 修改后的头像路径
		User user = UserManager.getInstance(ct).getUserById(mUser.id);
		user.imgUrl = mUser.imgUrl;
		// 更新用户表数据
		if (!LoginUtil.disKey.startsWith("APP_")
				&& !LoginUtil.disKey.startsWith("user_")) {
			UserManager.getInstance(ct).saveUser(user);
		}
		// 清除缓存中的头像
		MemoryCacheUtils.removeFromCache(iconUrl, ImageLoader.getInstance()
				.getMemoryCache());
		// Removing the URL from both the memory and disk caches makes ImageLoader fetch the avatar
		// again instead of showing the old one.
		DiskCacheUtils.removeFromCache(iconUrl, ImageLoader.getInstance()
				.getDiskCache());
		String userId = MsgSyncCenter.getInstance(ct).getHttpUser();

		// 删除原来的头像
		String sdPath = Environment.getExternalStorageDirectory().getPath();
		// The local copy is <external storage>/Android/data/<package>/cache/file/<userId>.jpg. It
		// is deleted and also dropped from ImageUtil and ListImageCache, so other screens stop
		// showing the old avatar.
		String imgPath = sdPath + "/Android/data/" + mContext.getPackageName()
				+ "/cache/file/";
		if (fileIsExists(imgPath + userId + ".jpg")) {
			File imgFile = new File(imgPath + userId + ".jpg");
			imgFile.delete();
			ImageUtil.remove(ct, imgPath + userId + ".jpg",ImageUtil.IMAGE_TYPE.ME_HEAD);
			ListImageCache.getCache().remove(userId);	
		}
		// Redisplays with options that use ic_touxiang as the placeholder while the new image
		// loads.
		ImageLoader.getInstance().displayImage(iconUrl,
				ivHead,
				AppContext.getInstance().getOptions(R.drawable.ic_touxiang)
				);
	}

	@Override
	protected void onDestroy() {
		// A progress dialog still showing is dismissed so it does not outlive the activity's
		// window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
