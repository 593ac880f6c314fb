/*
 * A single shared object that opens the app's file viewers, camera, recorder, scanner, speech and
 * contact-picker screens from the Context most recently passed to getInstance. Requests that
 * expect an answer first store the caller's callback in one of three fields, then start the target
 * activity or dialog; the getters at the end hand those callbacks back out. A new request of the
 * same kind overwrites the stored callback, so only the latest one is kept. openFile picks a
 * viewer from the file extension and openFileByType from a FILE_TYPE name, and both lead to
 * private openers that check the file exists before starting anything.
 */
package com.selvono.access;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.selvono.access.activity.AccessCloundVolActivity;
import com.selvono.access.activity.AccessCustomPictureActivity;
import com.selvono.access.activity.AccessLookTXTActivity;
import com.selvono.access.activity.AccessLookZipActivity;
import com.selvono.access.activity.AccessPictureActivity;
import com.selvono.access.activity.AccessRecordDialog;
import com.selvono.access.util.FilePathUtils;
import com.selvono.access.util.Util;
import com.selvono.access.util.VCardUtils;
import com.selvono.activity.WebViewActivity;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ImageChooserActivity;
import com.selvono.im.activity.ImageViewPagerActivity;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessInstance {

	/**
	 * Created on the first getInstance call and reused afterwards; only its mContext changes
	 * between calls.
	 */
	private static AccessInstance instance = null;
	/**
	 * Read by goScanContinue to choose between starting the scan screen and broadcasting a
	 * refresh; nothing in this class sets it.
	 */
	public static  boolean isShowScan = false; 

	private Context mContext;
	/**
	 * Set by startChooseImage and returned by getImgCallBack.
	 */
	private NativeImgCallBack mImgCallBack = null;
	/**
	 * Shared by the goRecord, goPicture, goCustomPicture, goVideo, goScan, goScanContinue and
	 * goVoiceDiscern requests, so starting one of them replaces the callback of an earlier one.
	 */
	private AccessCallBack mAccessCallBack = null;
	private SeleUsersCallBack mSeleUsersCallBack = null;

	private AccessInstance(Context context) {
		mContext = context;
	}

	/**
	 * Each call hands in the caller's Context, which the following toasts, dialogs and
	 * startActivity calls go through.
	 */
	public static AccessInstance getInstance(Context context) {
		if (instance == null) {
			instance = new AccessInstance(context);
		}
		// Replaced even when the instance already exists, so later calls use the most recent
		// caller's Context.
		instance.mContext = context;
		return instance;
	}

	public enum FILE_TYPE {
		IMAGE , AUDIO , VEDIO , TEXT , OFFICE , WEBSITE , INSTALL , ZIP
	}


	/**
	 * 本地选择图片
	 * <p/>
	 * 返回的图片路径列表
	 * Class：NativeImgCallBack
	 * Method：void resultImgCall(List<String> resultImgs, boolean isOpen)
	 * 终端异常使用Class：NativeImgCallBack
	 * Method：void error(String errMsg)
	 */
	public void startChooseImage(int number ,NativeImgCallBack imgCallBack) {
		mImgCallBack = imgCallBack;
		Intent imageIntent = new Intent(mContext, ImageChooserActivity.class);
		imageIntent.putExtra("maxCount", number);
		mContext.startActivity(imageIntent);
	}


	/**
	 * 根据文件路径，自动分辨文件类型，并打开文件
	 * 
	 * @param path
	 *            文件路径
	 */
	public void openFile(String path) {
		File file = new File(path);
		openFile(file);
	}

	/**
	 * 根据文件，自动分辨文件类型，并打开文件
	 * 
	 * @param file
	 *            文件
	 */
	public void openFile(File file) {
		if (isExists(file)) {
			String path = file.getAbsolutePath();
			// 得到文件格式
			String end = path.lastIndexOf(".") < 0 ? "" : path.substring(path.lastIndexOf("."), path.length());
			if (".gif".equalsIgnoreCase(end) || ".png".equalsIgnoreCase(end) || ".jpg".equalsIgnoreCase(end) || ".jpeg".equalsIgnoreCase(end)) {
				openImage(path);
			} else if (".txt".equalsIgnoreCase(end)) {
				openTxt(path);
			} else if (".apk".equalsIgnoreCase(end)) {
				installApk(new File(path));
			} else if (".zip".equalsIgnoreCase(end) || ".jar".equalsIgnoreCase(end) || ".rar".equalsIgnoreCase(end)) {
				openZip(file);
			} else if (".amr".equalsIgnoreCase(end) || ".wav".equalsIgnoreCase(end) || ".mp3".equalsIgnoreCase(end)) {
				openRecord(path);
			} else if(".pdf".equalsIgnoreCase(end)){
				// The returned intent is discarded here, because getPdfFileIntent already starts
				// the viewer itself.
				getPdfFileIntent(path);
			} else if(".3gp".equalsIgnoreCase(end) || ".mp4".equalsIgnoreCase(end)|| ".mvb".equalsIgnoreCase(end)){
				openVideo(path);//视频
			} else {
				Util.openFile(mContext, new File(path));
			}
		}
	}

	/**
	 * Builds an ACTION_VIEW intent with a file Uri and the PDF MIME type and tries to start it.
	 * Any exception, such as no app to handle it, is swallowed, and the intent is returned either
	 * way.
	 */
	public Intent getPdfFileIntent( String filePath ) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK lets startActivity work when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(filePath));
		intent.setDataAndType(uri, "application/pdf");
		try{
			mContext.startActivity(intent);
		}catch (Exception e) {

		}
		return intent;
	}



	/**
	 * 根据文件路径，传入参数文件类型，并打开文件
	 * 
	 * @param fileType
	 *            文件类型
	 * @param path
	 *            文件路径
	 */
	public void openFileByType(String fileType, String path) {
		File file = new File(path);
		openFileByType(fileType, file);
	}

	/**
	 * Has no existence check of its own; openFile runs that check before calling it.
	 */
	public void openVideo(String filePath){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri videoUri = Uri.parse(filePath);
		if (videoUri.getScheme() == null) {
			videoUri = Uri.fromFile(new File(filePath));
		}
		// The MIME type is "video/mp4" for every input, including .3gp files sent here by
		// openFile.
		intent.setDataAndType(videoUri, "video/mp4");
		mContext.startActivity(intent);
	}

	/**
	 * 根据文件，传入参数文件类型，并打开文件
	 * 
	 * @param fileType
	 *            文件类型
	 * @param file
	 *            文件
	 */
	public void openFileByType(String fileType, File file) {
		if (isExists(file)) {
			String path = file.getAbsolutePath();
			// Compares against the enum constant's name ignoring case, so "image" and "IMAGE" both
			// match. VEDIO and OFFICE have no branch and reach Util.openFile.
			if (FILE_TYPE.IMAGE.toString().equalsIgnoreCase(fileType)) {
				openImage(path);
			} else if (FILE_TYPE.TEXT.toString().equalsIgnoreCase(fileType)) {
				openTxt(path);
			} else if (FILE_TYPE.INSTALL.toString().equalsIgnoreCase(fileType)) {
				installApk(new File(path));
			} else if (FILE_TYPE.ZIP.toString().equalsIgnoreCase(fileType)) {
				openZip(file);
			} else if (FILE_TYPE.AUDIO.toString().equalsIgnoreCase(fileType)) {
				openRecord(path);
			} else if (FILE_TYPE.WEBSITE.toString().equalsIgnoreCase(fileType)) {
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra("htmlPath", "file://" + path);
				mContext.startActivity(intent);
			} else {
				Util.openFile(mContext, new File(path));
			}
		}
	}

	/**
	 * 打开单张本地图片
	 * 
	 * @param path
	 *            图片路径
	 */
	public void openImage(final String path) {
		if (isExists(new File(path))) {
			// 找本地文件
			List<String> list = new ArrayList<String>();
			// Wraps the single path so that one image goes through the same list viewer as many.
			list.add(path);
			openImage(list);
		}
	}

	/**
	 * 打开图片列表，从第一张开始显示
	 * 
	 * @param paths
	 *            图片路径列表
	 */
	public void openImage(List<String> paths) {
		openImageByCurIndex(paths, 0);
	}

	/**
	 * 打开图片列表，并显示指定的图片
	 * 
	 * paths：图片路径列表
	 * curIndex：代显示第几个图片
	 */
	public void openImageByCurIndex(List<String> paths, int curIndex) {
		// Caps the index at the list size: with 3 paths, a curIndex of 5 becomes 3. Negative
		// values pass through unchanged.
		if (curIndex > paths.size()) {
			curIndex = paths.size();
		}
		Intent intent = new Intent(mContext, ImageViewPagerActivity.class);
		// The cast needs paths to really be an ArrayList; any other List type throws
		// ClassCastException here.
		intent.putStringArrayListExtra("path", (ArrayList<String>) paths);
		intent.putExtra("cur", curIndex);
		mContext.startActivity(intent);
	}

	/**
	 * 录制语音
	 * 
	 * 返回的录制文件路径接口
	 * 
	 * Class：AccessCallBack
	 * Method：void success(String path)
	 */
	public void goRecord(AccessCallBack callBack) {
		if (isSD()) {
			// The callback is stored only after the storage check passes; otherwise the earlier
			// callback stays in place.
			mAccessCallBack = callBack;
			AccessRecordDialog dialog = new AccessRecordDialog(mContext, R.style.signin_dialog_style);
			dialog.show();
		}
	}

	private void openRecord(String audioPath) {
		if (isExists(new File(audioPath))) {
			// The constructor that also takes a path opens the dialog on an existing recording,
			// while goRecord's two-argument form starts a new one.
			AccessRecordDialog dialog = new AccessRecordDialog(mContext, R.style.signin_dialog_style, audioPath);
			dialog.show();
		}
	}

	/**
	 * 调用相机拍摄照片
	 * 
	 * 返回的拍摄照片文件路径接口
	 * 
	 * Class：AccessCallBack
	 * Method：void success(String path)
	 */
	@SuppressLint("SimpleDateFormat")
    public void goPicture(AccessCallBack callBack) {
		if (isSD()) {
			mAccessCallBack = callBack;
			// Names the file from the current time down to the second, so two captures within the
			// same second get the same name.
			String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
			File imageFile = new File(FilePathUtils.getIntance(mContext).getDefaultImagePath(), fileName);
			Intent intent = new Intent(mContext, AccessPictureActivity.class);
			intent.putExtra("path", imageFile.getAbsolutePath());
			// AccessPictureActivity is told which mode to use through "type": "1" photo, "2"
			// video, "3" single scan, "4" continuous scan.
			intent.putExtra("type", "1");
			mContext.startActivity(intent);
		}
	}

    /**
     * Same as goPicture, except that the capture is handed to AccessCustomPictureActivity.
     */
    @SuppressLint("SimpleDateFormat")
    public void goCustomPicture(AccessCallBack callBack) {
        if (isSD()) {
            mAccessCallBack = callBack;
            String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
            File imageFile = new File(FilePathUtils.getIntance(mContext).getDefaultImagePath(), fileName);
            Intent intent = new Intent(mContext, AccessCustomPictureActivity.class);
            intent.putExtra("path", imageFile.getAbsolutePath());
            intent.putExtra("type", "1");
            mContext.startActivity(intent);
        }
    }

	/**
	 * 调用相机录像
	 * 
	 * 返回的录像文件路径接口
	 * 
	 * @param size
	 *            录制视频大小
	 * Class：AccessCallBack
	 * Method：void success(String path)
	 */
	@SuppressLint("SimpleDateFormat")
    public void goVideo(long size, AccessCallBack callBack) {
		if (isSD()) {
			mAccessCallBack = callBack;
			// No output path is passed for video; only the size limit given by the caller is sent,
			// as a long.
			Intent intent = new Intent(mContext, AccessPictureActivity.class);
			intent.putExtra("size", size);
			intent.putExtra("type", "2");
			mContext.startActivity(intent);
		}
	}

	/**
	 * 调用相机扫描二维码
	 * 
	 * 返回扫描二维码数据接口
	 * 
	 * Class：AccessCallBack
	 * Method：void success(String result)
	 */
	public void goScan(AccessCallBack callBack) {
		// Unlike photo and video capture, scanning does not require mounted external storage.
		mAccessCallBack = callBack;
		Intent intent = new Intent(mContext, AccessPictureActivity.class);
		intent.putExtra("type", "3");
		mContext.startActivity(intent);
	}

	/**
	 * 调用相机连续扫描二维码，扫描界面已显示时通过广播刷新
	 * 
	 * 返回扫描二维码数据接口
	 * 
	 * Class：AccessCallBack
	 * Method：void success(String result)
	 */
	public void goScanContinue(AccessCallBack callBack, String value) {
		mAccessCallBack = callBack;
		// If the scan screen is not marked as showing, it is started with the value; otherwise the
		// value is sent in a REFRESH_SCAN broadcast so the open screen can use it.
		if(!isShowScan){
			Intent intent = new Intent(mContext, AccessPictureActivity.class);
			intent.putExtra("type", "4");
			intent.putExtra("value", value);
			mContext.startActivity(intent);
		}else{
			Intent intent = new Intent(PubConstant.REFRESH_SCAN);
			intent.putExtra("value", value);
			mContext.sendBroadcast(intent);
		}
	}
	
	/**
	 * 调用语音识别
	 * @param callBack
	 * void success(String result)
	 */
	public void goVoiceDiscern(AccessCallBack callBack, int type){
		// When there is no network, only a toast is shown and the stored callback is left as it
		// was.
		if(!Util.isConnect(mContext)){
			Toast.makeText(mContext, R.string.voice_network_fail, Toast.LENGTH_SHORT).show();
		}else{
			mAccessCallBack = callBack;
			Intent intent = new Intent(mContext, AccessCloundVolActivity.class);
			intent.putExtra("type", type);
			mContext.startActivity(intent);			
		}
	}
	
	/**
	 * 名片识别：type为1时拍照识别，否则从本地选择图片识别
	 * @param type
	 * @param callBack
	 */
	public void  goVCardDiscern(int type,final AccessCallBack callBack){
			// Type 1 takes a photo through goPicture; any other type picks one image through
			// startChooseImage. Both paths pass the resulting image path to VCardUtils.upVCard
			// together with the caller's callback.
			if (type == 1) {
				// The wrapper passed here becomes mAccessCallBack, in place of the caller's own
				// callback; camera errors are passed on to the caller's error method.
				goPicture(new AccessCallBack() {
					
					@Override
					public void success(String result) {
						VCardUtils.getInstance().upVCard(result, callBack);
					}

                    @Override
                    public void error(String error) {
                        callBack.error(error);

                    }

				});
			} else {
				startChooseImage(1, new NativeImgCallBack() {

					@Override
					public void resultImgCall(List<String> resultImgs, boolean isOpen) {
						// Uses only the first entry; an empty result list would throw
						// IndexOutOfBoundsException.
						VCardUtils.getInstance().upVCard(resultImgs.get(0), callBack);
					}

                    @Override
                    public void error(String errMsg) {
                    }
				});
			}
	}
	
	/**
	 * 调取TXT阅读器
	 */
	private void openTxt(String path) {
		if (isExists(new File(path))) {
			String title = "txt";
			try {
				title = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
			} catch (Exception e) {
				LogUtil.exception(e);
			}
			Intent intent = new Intent(mContext, AccessLookTXTActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("path", path);
			mContext.startActivity(intent);
		}
	}

	/**
	 * 调用安装程序
	 * 
	 * @param file
	 */
	private void installApk(File file) {
		if (isExists(file)) {
			Intent intent = new Intent();
			// 执行动作
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// setFlags replaces any earlier flags with NEW_TASK alone, which lets a non-Activity
			// Context start the installer.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	/**
	 * 调取ZIP阅读器
	 * 
	 * @param file
	 */
	private void openZip(File file) {
		if (isExists(file)) {
			Intent intent = new Intent(mContext, AccessLookZipActivity.class);
			intent.putExtra("path", file.getAbsolutePath());
			mContext.startActivity(intent);
		}
	}

	/**
	 * 检查文件存不存在
	 * 
	 * @param file
	 * @return
	 */
	private boolean isExists(File file) {
		// Every private opener and both openImage paths go through this check, so a null or
		// missing file only shows a toast and returns false.
		if (file == null || !file.exists()) {
			Toast.makeText(mContext, "文件不存在！", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 检查是否SD卡存在
	 * 
	 * @return
	 */
	private boolean isSD() {
		String stage = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, including read-only mounts, counts as no storage.
		if (!stage.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(mContext, "SD卡不存在，请插入SD卡！", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 选择人员接口
	 * 
	 * @param initUsers
	 * 				初始值
	 * @param single
	 *            是否单选
	 * @param callBack
	 *            选择回调接口
	 */
	public void goSelUsers(ArrayList<String> initUsers, boolean single, SeleUsersCallBack callBack) {
		mSeleUsersCallBack = callBack;
		Intent it = new Intent(mContext, AddressBookActivity.class);
		it.putExtra("access", true);
		if (single) {
			// Single selection caps the picker at one; otherwise no limit extra is sent.
			it.putExtra("maxValue", 1);
		}
		it.putExtra("selectModel", true);
		it.putExtra("isSelect", true);
		// initUsers is passed as the exclusion list. The following launch casts mContext to
		// Activity with request code 0, so calling this from a non-Activity Context throws
		// ClassCastException.
		it.putStringArrayListExtra("excludeList", initUsers);
		((Activity) mContext).startActivityForResult(it, 0);
	}

	/**
	 * Result and failure callbacks for the single-string requests; success gets a file path, scan
	 * data or recognised text, depending on which request stored it.
	 */
	public static interface AccessCallBack {
		public void success(String accessResult);

		public void error(String errMsg);
	}

	/**
	 * resultImgCall receives the chosen image paths plus a flag whose meaning is decided by
	 * whoever calls it.
	 */
	public static interface NativeImgCallBack {
		public void resultImgCall(List<String> resultImgs, boolean isOpen);

		public void error(String errMsg);
	}

	public static interface SeleUsersCallBack {
		public void success(ArrayList<String> names);

		public void error(String errMsg);
	}

	/**
	 * 接口回调
	 * 
	 * @return AccessCallBack
	 */
	public AccessCallBack getAccessCallBack() {
		// Returns whichever AccessCallBack was stored last, or null if no such request has been
		// made.
		return mAccessCallBack;
	}

	/**
	 * 接口回调
	 * 
	 * @return NativeImgCallBack
	 */
	public NativeImgCallBack getImgCallBack() {
		return mImgCallBack;
	}
	
	/**
	 * 人员选择回调接口
	 */
	public SeleUsersCallBack getSeleUsersCallBack(){
		return mSeleUsersCallBack;
	}
}
