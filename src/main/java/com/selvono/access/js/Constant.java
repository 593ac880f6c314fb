/*
 * Holds storage keys, default values, broadcast action names, URL markers, attachment type words
 * and numeric codes as static constants. The only computed values are the action names built from
 * the application's package name.
 */
package com.selvono.access.js;

import com.selvono.AppContext;

public class Constant {
	/**
	 * 保存网址的key值
	 */
	public static final String LOADWEB_URL_KEY = "LOADWEB_URI";

	public static final String DEFAULT_IP_VALUE = "test.example";

	public static final String DEFAULT_PWD = "YOUR_DEFAULT_PASSWORD";

	public final static String DEFAULT_IP = "DEFAULT_IP";

	public final static String SHARED_PREFERENCES_FILE = "kingnodecrm_data";

	/**
	 * Language setting codes: 0 follows the system language, 1 is Chinese and 2 is English.
	 */
	public final static int LANGUAGE_SYSTEM = 0;

	public final static int LANGUAGE_CHINESE = 1;

	public final static int LANGUAGE_ENGLISH = 2;

	/**
	 * Read from AppContext during class initialization, which runs the first time code reads this
	 * field or one built from it. The literal String and int fields are compile-time constants, so
	 * reading only those does not trigger this call.
	 */
	public static final String ACTION_PRE = AppContext.getInstance()
			.getPackageName();

	/**
	 * 语音广播
	 */
	public static final String CLOUNDVOL_JS_TITILE = ACTION_PRE
			+ "CLOUNDVOL_JS_TITILE";
	public static final String CLOUNDVOL_JS_JSON_DATE = ACTION_PRE
			+ "CLOUNDVOL_JS_JSON_DATE";
	/**
	 * The suffix is appended with no separator, so a package named com.a.b gives
	 * com.a.bshow.voice.
	 */
	public static final String ACTION_SHOW_VOICE = ACTION_PRE + "show.voice";
	
	public static final String FINISH_CHOOSE_IMAGE = ACTION_PRE
			+ "close.activity";

	/**
	 * 保存路径的key
	 */
	public static final String SAVE_IMAGE_PATH = "save_image_path";

	/**
	 * 广播接收路径
	 */
	public static final String BROADCAST_PATH = "broadcast_path";

	public static final String operation = "operation";

	/**
	 * 返回列表界面
	 */
	public static final String backToList = "backToList";

	public static final String goVideo = "goVideo()"; // 视频拍摄

	public static final String openVideo = "openVideo()"; // 视频查看器

	public static final String openRecord = "openRecord()"; // 音频查看

	public static final String goPhotograph = "goPhotograph()"; // 摄像拍摄

	public static final String goPhoto = "goPhoto()";// 照相

	public static final String openPhoto = "openPhoto()"; // 浏览图片

	public static final String goRecord = "goRecord()"; // 录音

	public static final String openPhone = "openPhone()";// 打电话

	public static final String openEmail = "openEmail()";// 发邮件

	public static final String openMsg = "openMsg()";// 发短信

	public static final String goNextPage = "goNextPage=1";

	public static final String goNative = "goNative";


	public static final String TXT_V5 = "txt";// 文本，*.txt

	public static final String PDF_V5 = "pdf";// PDF文档，*.pdf

	public static final String WORD_V5 = "word";// word文档，*.doc;*.docx;

	public static final String VOICE_V5 = "voice";// 语音，*.voice

	public static final String IMAGE_V5 = "image";// 图片

	public static final String VIDEO_V5 = "video";// 视频，*.mp4

	// 附件回调
	public static final int MEDIA_PHOTO_CALLBACK_V5 = 501;

	/**
	 * The attachment callback codes 501 to 503 are distinct, so a handler can tell them apart by
	 * value.
	 */
	public static final int GRAPH_PHOTO_CALLSELF_V5 = 502;

	public static final int MEDIA_VIDEO_CALLBACK_V5 = 503;

	/**
	 * These four codes are distinct values, so they can be told apart in a single switch.
	 */
	public static final int PICTURE = 18;

	public static final int VIDEO = 3;

	public static final int RECORD = 28;

	public static final int PICTURE_TWO = 4;

}
