/*
 * Shows one employee's profile and lets the viewer act on it. It first fills the views from the
 * locally cached User for the "id" extra. loadData then fetches fresh details from the server,
 * updates that cached User, sets the favourite state and re-runs fillData and initIcon. When the
 * id equals MsgSyncCenter's HTTP user, the screen is the viewer's own profile: it offers phone
 * editing and avatar replacement. Any other profile offers SMS, calls, email, chat and a favourite
 * toggle. Avatar replacement runs through SelectPicDialog, then a camera or gallery activity, then
 * onActivityResult, then the crop activity (request code 2), and finally modicon's upload; newFile
 * and mBitmap carry the image between these steps.
 */
package com.selvono.im.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.access.util.BitmapUtil;
import com.selvono.activity.BaseActivity;
import com.selvono.data.DataCache;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.ImageUtil;
import com.selvono.im.util.ListImageCache;
import com.selvono.im.util.Util;
import com.selvono.msgsync.Http;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.CamearBitmapUtil;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressView;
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

public class EmpInfoActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Gallery request code used on KITKAT and later. onActivityResult resolves it with
	 * CamearBitmapUtil.getPath instead of getRealPathFromURI. The literal codes 1, 2 and 3 also
	 * have meanings in onActivityResult, so a new code must not reuse any of 1, 2, 3, 101 or 102.
	 */
	private static final int SELECT_PIC_KITKAT = 102;
	private static final int IMAGE_REQUEST_CODE = 101;// 选取图库回调标识
	ActionBar mActionBar;
	private EditText etPhone;
	private TextView tvPhone;
	private TextView tvTelphone;
	private TextView tvMail;
	private TextView tvCompay;
	private TextView tvName;
	private ImageView ivHead;
	private LinearLayout tv_email;
	private TextView tvPhoneEdit;
	private TextView tvPhoneSMS;
	private TextView tvPhoneCall;
	private TextView tvtelphoneSMS;
	private TextView tvtelphoneCall;
	private TextView tvMailSend;
	private TextView tvSign;
	private User mUser;
	private Boolean isCheck;
	/**
	 * Set once in initview before any view setup; it decides the title, which action icons show
	 * and whether the avatar is clickable.
	 */
	private boolean isMe = false;
	private RelativeLayout empTel;
	private TextView loginName;
	private TextView tvDept;
	private Context mContext;
	private LinearLayout linearMessage;
	private TextView txt_message;
	private TextView txt_call;
	private TextView txt_new;
	private SelectPicDialog mSelectPicDialog;
	private ImageView collectCheckImg;
	/**
	 * Favourite state of the shown user. loadData sets it from the server's collectionFlag, and
	 * collectCommandContact flips it only after a successful request. It keeps its default false
	 * when the flag is neither "Y" nor "N".
	 */
	private boolean isCollected;
	private String isCollent;
	/**
	 * Cropped avatar returned by the crop activity; modicon displays and uploads it, and onDestroy
	 * recycles it.
	 */
	private Bitmap mBitmap;
	/**
	 * Image file handed to the crop step. It is the camera's output target, or the file resolved
	 * from a gallery pick.
	 */
	private File newFile;
	private ProgressView progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_emp_info);
		mContext = this;

		// Must be found before initview, which sets its title.
		mActionBar = (ActionBar) findViewById(R.id.emp_actionbar);
		initview();
		// Runs after initview because the response handler uses mUser and collectCheckImg, which
		// initview sets up.
		loadData();
	}

	private void initview() {

		// Callers must pass the "id" extra, since equals is called on it directly.
		String id = getIntent().getStringExtra("id");
		if (id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
			isMe = true;
		}
		// Taken from the local UserManager cache; the code below dereferences mUser, so the user
		// must already be known there.
		mUser = UserManager.getInstance(ct).getUserById(id);
		if (isMe) {
			mActionBar.setTitle(getResources().getString(
					R.string.personal_info_title_text));
		} else {

			mActionBar.setTitle(getResources().getString(
					R.string.personal_info_title_text_explicit));
		}
		ivHead = (ImageView) findViewById(R.id.emp_iv_head);
		tvCompay = (TextView) findViewById(R.id.emp_tv_compay);
		tvName = (TextView) findViewById(R.id.emp_tv_name);
		tvDept = (TextView) findViewById(R.id.emp_tv_dept_info);
		tvPhone = (TextView) findViewById(R.id.emp_tv_phone);
		etPhone = (EditText) findViewById(R.id.emp_et_phone);
		tvTelphone = (TextView) findViewById(R.id.emp_tv_telphone);
		tvMail = (TextView) findViewById(R.id.emp_tv_mail);
		empTel = (RelativeLayout) findViewById(R.id.emp_tell);
		loginName = (TextView) findViewById(R.id.emp_tv_login);
		txt_call = (TextView) findViewById(R.id.txt_call);
		txt_new = (TextView) findViewById(R.id.txt_new);
		txt_message = (TextView) findViewById(R.id.txt_message);
		collectCheckImg=(ImageView) findViewById(R.id.emp_check_collect);
		// The phone field starts in display mode; the edit icon in onClick swaps the TextView for
		// the EditText and back.
		tvPhone.setVisibility(View.VISIBLE);
		etPhone.setVisibility(View.GONE);
		tv_email = (LinearLayout) findViewById(R.id.tv_email);
		tvPhoneEdit = (TextView) findViewById(R.id.emp_tv_phone_edit);
		tvPhoneSMS = (TextView) findViewById(R.id.emp_tv_phone_sms);
		tvPhoneCall = (TextView) findViewById(R.id.emp_tv_phone_call);
		tvtelphoneSMS = (TextView) findViewById(R.id.emp_tv_telphone_sms);
		tvtelphoneCall = (TextView) findViewById(R.id.emp_tv_telphone_call);
		tvMailSend = (TextView) findViewById(R.id.emp_tv_mail_send);
		linearMessage = (LinearLayout) findViewById(R.id.linear_message_btn);
		progress= (ProgressView) findViewById(R.id.empinfo_progress);
		txt_call.setOnClickListener(this);
		txt_new.setOnClickListener(this);
		txt_message.setOnClickListener(this);
		tvPhoneEdit.setOnClickListener(this);
		tvPhoneSMS.setOnClickListener(this);
		tvPhoneCall.setOnClickListener(this);
		tvtelphoneSMS.setOnClickListener(this);
		tvtelphoneCall.setOnClickListener(this);
		tvMailSend.setOnClickListener(this);
		collectCheckImg.setOnClickListener(this);
		// A viewer whose cached userLevel is "C" never gets the message bar on a level "A" user's
		// profile. Otherwise the bar shows only on other people's profiles, and initIcon hides it
		// again for the viewer's own profile.
		if ("C".equals(DataCache.getInstance().get("userLevel")) && "A".equals(mUser.getUserLevel())) {
			linearMessage.setVisibility(View.GONE);
		} else {
			if (isMe) {
				linearMessage.setVisibility(View.GONE);
			} else if (!isMe) {
				linearMessage.setVisibility(View.VISIBLE);
			}
		}
		// fillData must run before initIcon, because initIcon decides which icons to show from the
		// text fillData puts into tvPhone and tvMail.
		fillData();
		initIcon();
		newFile = new File(FilePathUtils.getDefaultImageFilePath(), "new.png");
	}

	private void fillData() {
		// The avatar URL is the shared empImgAddrPath prefix followed by the user's imgUrl. The
		// false passed to ImageViewAware tells Universal Image Loader not to take the view's
		// actual size.
		String iconUrl = IMMsgCenter.empImgAddrPath + mUser.imgUrl;
		ImageLoader
				.getInstance()
				.displayImage(iconUrl, new ImageViewAware(ivHead, false),
						AppContext.getInstance().getOptions());
		tvName.setText(mUser.getName());
		tvPhone.setText(mUser.phone);
		tvTelphone.setText(mUser.telPhone);
		tvCompay.setText(mUser.getCompanyName());
		tvMail.setText(mUser.mail);
		tvDept.setText(mUser.getDepartName());
		loginName.setText(mUser.getLoginName());
	}

	private void initIcon() {

		// Own profile: only the phone edit icon shows, the call row is hidden and tapping the
		// avatar opens the picture chooser.
		if (isMe) {

			tvPhoneEdit.setVisibility(View.VISIBLE);
			tvPhoneSMS.setVisibility(View.GONE);
			tvPhoneCall.setVisibility(View.GONE);
			tvtelphoneSMS.setVisibility(View.GONE);
			tvtelphoneCall.setVisibility(View.GONE);
			tvMailSend.setVisibility(View.GONE);
			linearMessage.setVisibility(View.GONE);
			empTel.setVisibility(View.GONE);
			ivHead.setOnClickListener(this);

		} else {
			tvPhoneEdit.setVisibility(View.GONE);
			tv_email.setOnClickListener(this);
			// The text is trimmed first, so a whitespace-only number counts as empty and hides the
			// SMS and call icons.
			if (tvPhone.getText().toString().trim().length() > 0) {
				tvPhoneSMS.setVisibility(View.VISIBLE);
				tvPhoneCall.setVisibility(View.VISIBLE);
			} else {
				tvPhoneSMS.setVisibility(View.GONE);
				tvPhoneCall.setVisibility(View.GONE);
			}
			if (tvTelphone.getText().toString().trim().length() > 0) {
				tvtelphoneSMS.setVisibility(View.GONE);
				tvtelphoneCall.setVisibility(View.GONE);
			} else {
				tvtelphoneSMS.setVisibility(View.GONE);
				tvtelphoneCall.setVisibility(View.GONE);
			}
			// The send icon shows only for a non-blank address, while the whole email row stays
			// clickable.
			if (tvMail.getText().toString().trim().length() > 0) {
				tvMailSend.setVisibility(View.VISIBLE);
			} else {
				tvMailSend.setVisibility(View.GONE);
			}
			tvPhone.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The edit icon is a toggle. The first tap enters edit mode: it copies the trimmed number,
		// puts the caret at the end, swaps the icon to "ok" and opens the keyboard. A second tap,
		// made while tvPhone is hidden, submits the change through modifyPhone.
		if (R.id.emp_tv_phone_edit == v.getId()) {
			if (tvPhone.getVisibility() == View.VISIBLE) {
				tvPhone.setVisibility(View.GONE);
				etPhone.setText(tvPhone.getText().toString().trim());
				etPhone.setVisibility(View.VISIBLE);
				// Places the caret after the last character; for "12345" the selection is 5.
				etPhone.setSelection(etPhone.getText().toString().length());
				tvPhoneEdit.setBackgroundResource(R.drawable.ic_info_ok);
				etPhone.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etPhone, InputMethodManager.SHOW_IMPLICIT);
			} else {
				modifyPhone();
			}
		}else if (R.id.emp_tv_phone_sms == v.getId()) {
			Util.opneMsg(ct, tvPhone.getText().toString().trim());
		}else if (R.id.emp_tv_phone_call == v.getId()) {
			Util.openPhone(ct, tvPhone.getText().toString().trim());
		}else if (R.id.txt_new == v.getId()){
			// The "new" button opens an SMS to the mobile number, just as the phone SMS icon does.
			Util.opneMsg(ct, tvPhone.getText().toString().trim());
		}else if (R.id.emp_tv_telphone_call == v.getId()) {
			Util.openPhone(ct, tvTelphone.getText().toString().trim());
		}else if (R.id.tv_email == v.getId()) {
			Util.openEmail(ct, tvMail.getText().toString().trim(), "", "");
		}else if (R.id.txt_message == v.getId()){
			// Opens a chat with this user, with type 0. CLEAR_TOP brings back an existing
			// ChatActivity in the task instead of stacking another one.
			Intent intent = new Intent(ct, ChatActivity.class);
			intent.putExtra("id", mUser.id);
			intent.putExtra("type", 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else if(R.id.emp_iv_head == v.getId()){

			// The dialog's buttons are handled by the listener field, which starts the camera or
			// the gallery.
			mSelectPicDialog = new SelectPicDialog(ct, listener);
			mSelectPicDialog.show();

		}else if(R.id.emp_check_collect==v.getId()){
			collectCommandContact();
		}else if(R.id.txt_call==v.getId()){

			// Asks for confirmation first. Cancel passes a null listener and does nothing. Confirm
			// dials at once with ACTION_CALL, using the untrimmed tvPhone text, which needs
			// Android's CALL_PHONE permission.
			com.selvono.utils.Util.showDialog(mContext, "提示", "确认拨打电话？", "确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
						                    int i) {
							Intent intent = new Intent(Intent.ACTION_CALL);
							Uri data = Uri.parse("tel:" + tvPhone.getText().toString());
							intent.setData(data);
							startActivity(intent);
						}
					}, "取消", null, 0);
		}
	}

	private void loadData() {
		RequestConfig.LoadEmpInfo pubURL = new RequestConfig.LoadEmpInfo();
		// The employee id is appended directly to the LoadEmpInfo base URL.
		pubURL.url = pubURL.url + mUser.id;
		new RequestTask(mContext, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject object) {
				JSONObject objectJson = object.optJSONObject("detail");
				// A response without a "detail" object changes nothing, so the cached data stays
				// on screen.
				if (null != objectJson) {
					String id = objectJson.optString("id");
					// The User is looked up by the id in the response, and that cached object is
					// the one updated.
					User user = UserManager.getInstance(ct).getUserById(id);
					// Name, company, department and login name default to "" and are trimmed.
					// Email, image, phones and level are stored as sent, with org.json's optString
					// giving "" for missing keys.
					user.setName(objectJson.optString("userName", "").trim());
					user.setCompanyName(objectJson.optString("companyName", "")
							.trim());
					user.setDepartName(objectJson.optString("departName", "")
							.trim());
					user.setLoginName(objectJson.optString("loginName", "")
							.trim());
					user.mail = objectJson.optString("email");
					user.imgUrl = objectJson.optString("imageAddress");
					user.phone = objectJson.optString("phone");
					user.telPhone = objectJson.optString("telephone");
					user.setUserLevel(objectJson.optString("userLevel"));
					// Only "Y" or "N" updates isCollected and the star icon; any other value
					// leaves both unchanged.
					isCollent=objectJson.optString("collectionFlag");
					if (isCollent.equals("Y")){
						isCollected=true;
						collectCheckImg.setImageResource( R.drawable.ic_shoucang_pressed);
					}else if (isCollent.equals("N")){
						isCollected=false;
						collectCheckImg.setImageResource( R.drawable.ic_shoucang_normal);
					}
					// The updated user is written to the local store only when LoginUtil.disKey
					// starts with neither "APP_" nor "user_".
					if (!LoginUtil.disKey.startsWith("APP_") && !LoginUtil.disKey.startsWith("user_")) {
						UserManager.getInstance(ct).saveUser(user);
					}
					// Re-renders the views and the icon visibility from the refreshed data.
					fillData();
					initIcon();
				}
			}

			// Failures are ignored, so the screen keeps showing the cached values.
			@Override
			public void responseException(String msg) {
			}
		}).execute(pubURL);
	}

	private void modifyPhone() {
		// Shows the spinner and sends an UpdateEmpInfo request carrying the user id. On success
		// the view returns to display mode, showing the edited, trimmed text with the edit icon
		// restored. On an error only the spinner hides, so the field stays in edit mode and a
		// second tap retries.
		progress.show();
		RequestConfig.UpdateEmpInfo pubUrl = new RequestConfig.UpdateEmpInfo();
		pubUrl.param.put("id", mUser.id);

		new RequestTask(mContext, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				progress.hide();
				tvPhone.setVisibility(View.VISIBLE);
				tvPhone.setText(etPhone.getText().toString().trim());
				etPhone.setVisibility(View.GONE);
				tvPhoneEdit.setBackgroundResource(R.drawable.ic_info_edit);
			}

			@Override
			public void responseException(String msg) {
				progress.hide();

			}
		}, false, null, "").execute(pubUrl);
	}

	/**
	 * Handles SelectPicDialog choices. The camera choice writes to a fresh new.png and returns
	 * under request code 1. The gallery choice opens an ACTION_GET_CONTENT picker for JPEG images,
	 * with a request code that depends on the SDK level. The dialog is dismissed after either
	 * choice.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.pop_choose_carme_txt:
					// 相机拍摄
					newFile = new File(FilePathUtils.getDefaultImageFilePath(), "new.png");
					try {
						// Deletes and re-creates the file so the camera writes into an empty file.
						// An IOException is only logged, and the camera is still launched.
						if (newFile.exists()) {
							newFile.delete();
						}
						newFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Intent intent_carme = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent_carme.putExtra("autofocus", true); // 自动对焦
					intent_carme.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(newFile));
					startActivityForResult(intent_carme, 1);
					break;
				case R.id.pop_choose_library_txt:
					// Both branches build the same intent; only the request code differs, and that
					// code decides which path resolver onActivityResult uses.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						Intent getImage = new Intent(
								Intent.ACTION_GET_CONTENT);
						getImage.addCategory(Intent.CATEGORY_OPENABLE);
						getImage.setType("image/jpeg");
						startActivityForResult(getImage, IMAGE_REQUEST_CODE);
					} else {
						Intent getImage = new Intent(
								Intent.ACTION_GET_CONTENT);
						getImage.addCategory(Intent.CATEGORY_OPENABLE);
						getImage.setType("image/jpeg");
						startActivityForResult(getImage, SELECT_PIC_KITKAT);
					}
					break;
				default:
					break;
			}
			if (mSelectPicDialog != null && mSelectPicDialog.isShowing()) {
				mSelectPicDialog.dismiss();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are ignored. Gallery picks are resolved to a file path
		// and sent to the crop step. Code 1 crops the camera output, and code 2 receives the
		// cropped bitmap and uploads it.
		if (requestCode == IMAGE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String imgPath = CamearBitmapUtil.getRealPathFromURI(mContext,
						data.getData());
				// A Uri that cannot be resolved to a path ends the flow silently, with no crop.
				if (imgPath == null) {
					return;
				}
				newFile = new File(imgPath);
				// A size of 150 asks the crop activity for a 150 x 150 result.
				startPhotoZoom(Uri.fromFile(newFile), 150);
			}
		} else if (requestCode == SELECT_PIC_KITKAT) {
			if (resultCode == RESULT_OK) {
				String imgPath2 = CamearBitmapUtil.getPath(mContext,
						data.getData());
				if (imgPath2 == null) {
					return;
				}
				newFile = new File(imgPath2);
				startPhotoZoom(Uri.fromFile(newFile), 150);
			}
		} else {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
					case 1:// 拍摄照片
						try {
							// newFile is the file the camera was told to write in the listener's
							// camera branch.
							startPhotoZoom(Uri.fromFile(newFile), 150);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 2: {
						if (data != null) {
							Bundle extras = data.getExtras();
							if (null != extras) {
								// The bitmap arrives under "data" because startPhotoZoom sets
								// return-data to true.
								mBitmap = extras.getParcelable("data");
								ivHead.setImageBitmap(mBitmap);

								modicon();
							}
						}
					}
					break;
					// Code 3 resolves a content Uri through the MediaStore DATA column. A null Uri
					// falls back to a fixed file in the external storage root, and any failure is
					// only logged.
					case 3:
						Uri uri = data.getData();
						try {
							if (uri != null) {
								String[] proj = {
										MediaStore.Images.Media.DATA
								};
								Cursor cursor = getContentResolver().query(uri,
										proj, null, null, null);
								int column_index = cursor
										.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
								cursor.moveToFirst();
								String inmageUrl = cursor.getString(column_index);
								cursor.close();
								startPhotoZoom(Uri.fromFile(new File(inmageUrl)), 150);
							} else {
								String ImagePath = Environment.getExternalStorageDirectory()
										.getPath() + "/rjbank.jpg";
								startPhotoZoom(Uri.fromFile(new File(ImagePath)), 150);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * 裁剪图片方法实现
	 */
	private void startPhotoZoom(Uri uri, int size) {

		// Launches the system crop action with a 1:1 aspect ratio and an output of size x size
		// pixels. return-data makes the crop activity send the bitmap back in the result extras
		// under request code 2, which onActivityResult hands to modicon.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX , aspectY :宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX , outputY : 裁剪图片宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);

		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	/**
	 * Shows the spinner and posts the id, plus the bitmap encoded by BitmapUtil.bitmapToString
	 * with argument 100, to the app host's "/api/v1/emp/update".
	 */
	private void modicon() {
		progress.show();
		ivHead.setImageBitmap(mBitmap);
		PubURL pubURL = new PubURL();
		pubURL.url = AppContext.getInstance().getAppHost()
				+ "/api/v1/emp/update";
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("id", mUser.id);
		postData.put("imageAddress",
				BitmapUtil.bitmapToString(mBitmap, 100));
		pubURL.param = postData;
		pubURL.type = Http.HTTP_TYPE.post;
		new RequestTask(mContext, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				progress.hide();
				Toast.makeText(getApplicationContext(), "头像编辑成功", Toast.LENGTH_SHORT).show();

				try {
					// The URL is built from mUser.imgUrl, which this method does not change. So
					// the cache eviction and the redisplay both target the current avatar address,
					// which is then fetched fresh from the server.
					String iconUrl =IMMsgCenter.empImgAddrPath+mUser.imgUrl;

					User user = UserManager.getInstance(ct).getUserById(mUser.id);
					user.imgUrl = mUser.imgUrl;
					UserManager.getInstance(ct).saveUser(user);

					// Evicts the URL from both Universal Image Loader caches; otherwise
					// displayImage would serve the old picture.
					MemoryCacheUtils.removeFromCache(iconUrl, ImageLoader.getInstance().getMemoryCache());
					DiskCacheUtils.removeFromCache(iconUrl, ImageLoader.getInstance().getDiskCache());

					// Deletes this employee's cached "<id>.jpg" from the network module's default
					// file directory.
					File fileEmp1 = new File(com.selvono.network.utils.FilePathUtils.getDefaultFilePath(ct), mUser.id + ".jpg");
					if(fileEmp1.exists()){
						fileEmp1.delete();
					}


					// Also removes the logged-in user's .jpg and .png from the app's external
					// cache/file folder, along with the ImageUtil and ListImageCache entries for
					// them, so other screens reload the avatar.
					String userId = MsgSyncCenter.getInstance(ct).getHttpUser();
					String sdPath = Environment.getExternalStorageDirectory().getPath();
					String path = sdPath + "/Android/data/" + mContext.getPackageName() + "/cache/file/";
					if (fileIsExists(path + userId + ".jpg")) {
						File file = new File(path + userId + ".jpg");
						file.delete();
						ImageUtil.remove(ct, path + userId + ".jpg", ImageUtil.IMAGE_TYPE.ME_HEAD);
						ListImageCache.getCache().remove(userId);
					}
					if (fileIsExists(path + userId + ".png")) {
						File file = new File(path + userId + ".png");
						file.delete();
						ImageUtil.remove(ct, path + userId + ".png", ImageUtil.IMAGE_TYPE.ME_HEAD);
						ListImageCache.getCache().remove(userId);
					}
					// Reloads the avatar, with ic_touxiang passed to getOptions.
					ImageLoader.getInstance().displayImage(iconUrl,
										EmpInfoActivity.this.ivHead,
											AppContext.getInstance().getOptions(
													R.drawable.ic_touxiang));
				}catch (Exception e){
					// Cleanup errors are only logged; the success toast has already been shown.
					e.printStackTrace();
				}
			}

			@Override
			public void responseException(String msg) {
				// On failure ivHead still shows the new bitmap that was set before the upload.
				progress.hide();
				Toast.makeText(mContext, "头像编辑失败", Toast.LENGTH_SHORT).show();
			}
		}, false, "", "modicon").execute(pubURL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The isRecycled check keeps the bitmap from being recycled twice.
			if (mBitmap != null && !mBitmap.isRecycled())
				mBitmap.recycle();
			if(progress!=null)
				progress.hide();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
   /**
    * Sends "N" to remove a favourite and "Y" to add one, appended with the user id. For example, a
    * favourited user 42 gives base URL + "/N/42". Only a true "status" flips isCollected and the
    * star. A false status or an exception keeps the state and resets the icon to match it.
    */
   private void collectCommandContact(){
		String userid=mUser.id;
	   String tag;
		if(isCollected){
			tag="N";//取消收藏
		}else {
			tag="Y";//收藏
		}
	   RequestConfig.CollectCommContact pubUrl = new RequestConfig.CollectCommContact();
		pubUrl.url +="/"+tag+"/"+userid;
		new RequestTask(mContext, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				// A missing "status" key defaults to false and is treated as a failure.
				boolean ststus=jsonObject.optBoolean("status",false);
				if (ststus){
					if (isCollected){
						ToastUtil.showToast(mContext,"取消收藏成功");
						collectCheckImg.setImageResource(R.drawable.ic_shoucang_normal);
					}else {
						ToastUtil.showToast(mContext,"收藏成功");
						collectCheckImg.setImageResource(R.drawable.ic_shoucang_pressed);
					}
					// The flip comes after the branch above, because that branch reads the old
					// value to choose the toast and icon.
					isCollected=   !isCollected;
				}else {
					if (isCollected){
						ToastUtil.showToast(mContext,"取消收藏失败");
						collectCheckImg.setImageResource(R.drawable.ic_shoucang_pressed);
					}else {
						ToastUtil.showToast(mContext,"收藏失败");
						collectCheckImg.setImageResource(R.drawable.ic_shoucang_normal);
					}
				}
			}

			@Override
			public void responseException(String msg) {
				if (isCollected){
					ToastUtil.showToast(mContext,"取消收藏失败");
					collectCheckImg.setImageResource(R.drawable.ic_shoucang_pressed);
				}else {
					ToastUtil.showToast(mContext,"收藏失败");
					collectCheckImg.setImageResource(R.drawable.ic_shoucang_normal);
				}
			}
		}).execute(pubUrl);
	}

	/** * 判断文件是否存在 */
	public boolean fileIsExists(String path)
	{
		// Returns true only when File.exists reports the path; any exception gives false.
		try
		{
			File f=new File(path);
			if(!f.exists())
			{
				return false;
			}

		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}
}
