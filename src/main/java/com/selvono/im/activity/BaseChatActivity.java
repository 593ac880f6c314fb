/*
 * Drives a chat screen's input area and passes each outgoing item to the abstract
 * sendMessage(type, content) that subclasses implement: typed text, expression tokens, camera and
 * album images, picked files, compressed videos and recorded voice clips. onCreate reads intent
 * extras first. initView then builds the input bar, the expression pager, the voice overlay and
 * the action bar, which resolves mUser, and restores a saved draft; initGridView wires the
 * four-entry more-actions grid. The click and touch handlers share the flags isFaceShow,
 * isShowMore and isTalking to decide which panel is open and to block other controls while a clip
 * is recorded. Picker and camera results come back through onActivityResult, image and video work
 * runs on background tasks before sending, and onDestroy broadcasts the input text as a draft when
 * it differs from the stored one.
 */
package com.selvono.im.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.activity.BaseActivity;
import com.selvono.activity.ChooseMembersActivity;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.Base64Str;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.im.util.Expressions;
import com.selvono.im.util.FfmpegUtil;
import com.selvono.im.util.FilePathUtils;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.ImageUtil;
import com.selvono.im.util.MediaRecordUtil;
import com.selvono.im.widget.EditTextView;
import com.selvono.im.widget.XListView;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PopupWindowUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.MGirdView;
import com.selvono.xsimple.hc.R;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.photoselector.util.PhotoCommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply sendMessage(type, content); every send path here calls it with a tag such as
 * IM_txt, IM_img, IM_file, IM_audio or IM_video. The screen is configured from intent extras "id",
 * "type", "qr_join", "name", "isCustomerService", "serviceName" and "serviceRecordId".
 */
public abstract class BaseChatActivity extends BaseActivity implements
		OnClickListener, OnTouchListener {

	private XListView listView;// 聊天消息列表
	public ActionBar bar;
	private LinearLayout layoutMore;
	private ImageView imageCamera;

	private LinearLayout layoutCamera;
	private ImageView imagePic;
	private LinearLayout layoutPic;
	private ImageView imageFile;
	private LinearLayout layoutFile;
	private ImageView imageLoc;
	private LinearLayout layoutLoc;
	private ImageView imageMyLoc;
	private LinearLayout layoutMyloc;
	private ImageView imageRecorder;
	private LinearLayout layoutRecorder;
	/**
	 * Target path for the camera capture, set by both createImageFile overloads. It is written to
	 * the saved-instance bundle so the path survives if the activity is recreated while the camera
	 * app is in front.
	 */
	public String mCurrentPhotoPath;
	private LinearLayout mAddRoomState;

	/**
	 * 更多操作
	 */
	private LinearLayout moreAccessLl;
	private MGirdView mGridView;
	

	/**
	 * Path of the voice clip currently being recorded. It is cleared to "" on each press, so the
	 * move handler ignores drags until startRecord has assigned a real path.
	 */
	public String fileSavePath;
	/**
	 * Set by the 60-second auto-send in startRecord so that the later finger release only resets
	 * the UI and does not send or delete the clip a second time.
	 */
	private boolean isRecordCancle;// 录音是否被取消
	private int keyboardHeight;
	private boolean isTalking = false;// 录音中
	private Timer mTimer = null;// 录音时时间
	/**
	 * Written once per second on the Timer thread and read on the main thread; it is the clip
	 * length in seconds that is sent before the '#' in an IM_audio message.
	 */
	private int timeCount = 0;// (按下)录音计时

	private boolean isFaceShow = false;// 表情框是否显示
	private boolean first = true;
	private int moved = 0;

	private ViewPager vpFace;// 表情框的viewpager

	private ArrayList<GridView> listFaceGridView;// 每页的表情

	private String[] expressionImageNames, expressionImageNames1,
			expressionImageNames2, expressionImageNames3;
	private int[] expressionImages, expressionImages1, expressionImages2,
			expressionImages3;

	private ImageView ivFacePage1, ivFacePage2, ivFacePage3, ivFacePage4;// 底部表情的点
	private ImageView ivAddFace;// 添加表情（或键盘）
	private LinearLayout layoutFace;// 表情容器
	private Editable editable;// 表情框上的内容

	private ImageView ivMore;// 更多按钮
	private boolean isShowMore = false;// 更多项是否显示

	public EditTextView etInput;
	private LinearLayout layoutInputText;
	private Button btnTalk;// 录音按钮

	private ImageView ivChange2Talk;// 切换输入方式按钮
	private Button btnSend;// 发送信息按钮
	private ImageView icWriteLeft;// 录音下左边触发事件按钮

	// 录音、书写
	private LinearLayout layoutVoice;
	private RelativeLayout layoutVoiceBg;
	private RelativeLayout layoutVoiceMic;
	private TextView voice_text;
	private TextView voice_timer_text;

	// 新消息提示
	protected RelativeLayout layoutNewMsg;
	private TextView tvNewMsgCount;
	protected RelativeLayout layoutUnReadMsg;
	private TextView tvUnreadMsgCount;
	public TextView tvUnreadMsgCountAtMe;
	public RelativeLayout layoutUnReadMsgAtMe;
	private int unReadMsgCount;

	/**
	 * Copied from the "type" extra on every text change; 0 is a one-to-one chat and any other
	 * value takes the group path that opens the member chooser after '@'.
	 */
	private int mType;// 1-群组 0-个人

	public User mUser;

	/**
	 * A quarter of the screen height, measured up from the bottom edge. A release with the finger
	 * inside this band sends the clip and one above it cancels. For example, on a 1920-pixel
	 * screen the band is 480 pixels.
	 */
	private int mBtnRecordHeight;

	/**
	 * Limits where onTextChanged computes formatLen, and sendMessage() uses the same 200 as its
	 * split size.
	 */
	private static final int MAX_INPUT = 200;// 聊天窗口输入框的最大输入字符数

	private int screenHeight;
	
	public int count;

	/**
	 * Delay in milliseconds between amplitude samples taken by mPollTask while recording.
	 */
	private static final int POLL_INTERVAL = 300;// 声音拾取间隔

	/**
	 * Request codes that onActivityResult tells apart; together with CODE_CHOOSEMEMBERS (11) and
	 * REQUEST_CODE_SELECT_VIDEO (110) they must stay distinct.
	 */
	private static final int CODE_TAKE_PHOTO = 0;// 拍照
	private static final int CODE_CHOOSE_PHOTO = 1;// 选照片
	private static final int CODE_CHOOSE_FILE = 2;// 选择文件
	private static final int REQUEST_CODE_SELECT_VIDEO = 110;// 选择视频

	/**
	 * Length in milliseconds of each reveal animation in startAnimation, and the base unit for its
	 * staggered delays.
	 */
	private static final int animationTime = 300;// 动画时长

	/**
	 * Running count shown on the new-message badge; the list's scroll-to-bottom callback resets it
	 * to zero and hides the badge.
	 */
	private int newMsgCount = 0;// 新消息条数

	private CountDownTimer mCountDownTimer = null;

	 ProgressDialog progressDialog;
	 protected static final int RECORD_TIMEOUT = 500;
	 protected static final int SEND_TIMEOUT = 30000;

	/**
	 * Adds one to the running count, so three calls before the user scrolls down show "3".
	 */
	protected void showNewMsgIcon() {
		newMsgCount++;
		tvNewMsgCount.setText(newMsgCount + "");
		layoutNewMsg.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows a fixed count on the unread banner; unlike showNewMsgIcon it does not touch
	 * newMsgCount.
	 */
	public void showUnReadMsgIcon(int count) {
		tvUnreadMsgCount.setText(count + "条新消息");
		layoutUnReadMsg.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds count to the running total instead of one, so a batch of 5 on top of 2 already shown
	 * displays "7".
	 */
	protected void showNewMsgIcon(int count) {
		newMsgCount += count;
		tvNewMsgCount.setText(newMsgCount + "");
		layoutNewMsg.setVisibility(View.VISIBLE);
	}
	private int nTest;
	private boolean runTest;
	private AsyncTask<Void, Integer, Void> testTask;
	/**
	 *测试
	 */
	private void startTest(){
		// The flag and the task handle are kept so stopTest can clear the flag and cancel the same
		// task. onProgressUpdate sends each published value as a text message prefixed with
		// "KIM-".
		runTest = true;
		this.testTask = new AsyncTask<Void, Integer, Void>(){

			@Override
			protected void onProgressUpdate(Integer... values) {
				sendMessage("IM_txt", "KIM-"+values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
			
		}.execute();
	}
	/**
	 * Calls cancel on testTask, so it assumes startTest has run at least once; otherwise testTask
	 * is still null.
	 */
	private void stopTest(){
		runTest = false;
		testTask.cancel(true);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.kim_in_out_static,
				R.anim.kim_in_out_static);
		setContentView(R.layout.kim_activity_base_chat);

		// These extras must be read before initView, because initView calls initActionBar, which
		// branches on isCustomerService and uses serviceName as the title.
		isCustomerService = getIntent().getBooleanExtra("isCustomerService",false);
		serviceName  = getIntent().getStringExtra("serviceName");
		initView();
		// Restores the camera target path after a recreation, so the CODE_TAKE_PHOTO result can
		// still find the captured image.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}
		initGridView();
	}
	
	private boolean isCustomerService = false;
	private String serviceName;
	/**
	 * GirdView初始化
	 */
	private void initGridView(){
		moreAccessLl = (LinearLayout)findViewById(R.id.base_chat_more_access);
		mGridView = (MGirdView)findViewById(R.id.base_chat_more_item_grid);
		// The list order is the click position: 0 camera, 1 album, 2 file, 3 video, matching the
		// cases of the item listener below.
		List<Map<String, Object>> lists = new ArrayList<Map<String,Object>>();
		Map<String, Object> map1 = new HashMap<String,Object>();
		map1.put("icon", R.drawable.ic_liaotian_t_zhao);
		map1.put("text", "拍照");
		
		Map<String, Object> map2 = new HashMap<String,Object>();
		map2.put("icon", R.drawable.ic_liaotian_t_tupian);
		map2.put("text", "相册");
		Map<String, Object> map3 = new HashMap<String,Object>();
		map3.put("icon", R.drawable.ic_liaotian_t_wenjian);
		map3.put("text", "文件");
		Map<String, Object> map4 = new HashMap<String,Object>();
		map4.put("icon", R.drawable.ic_con_open_more_video);
		map4.put("text", "视频");
		lists.add(map1);
		lists.add(map2);
		lists.add(map3);
		lists.add(map4);
		SimpleAdapter adapter = new SimpleAdapter(ct, lists, R.layout.item_base_chat_more, 
				new String[]{"icon","text"}, new int[]{R.id.base_chat_more_item_icon,R.id.base_chat_more_item_text});
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Each case first calls viewGone so the keyboard and panels are closed before
				// another activity takes the screen.
				switch (position) {
				case 0:
					// 拍照
					viewGone();
					callPhoto();
					break;

				case 1:
					// 相册
					viewGone();
					PhotoCommonUtils.launchActivityForResult(BaseChatActivity.this,
							PhotoSelectorActivity.class, CODE_CHOOSE_PHOTO);
					break;

				case 2:
					// 文件
					viewGone();
					// File picking is offered only while external storage is mounted.
					boolean isSd = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
					if (isSd) {
						chooseFile();
					}else{
						Toast.makeText(ct, ct.getResources().getString(R.string.txt_sdcard_mount), Toast.LENGTH_SHORT).show();
					}
					break;
				// The video picker's result is handled by the REQUEST_CODE_SELECT_VIDEO branch of
				// onActivityResult, which compresses the clip if needed before sending.
				case 3:
					viewGone();
					Intent intent = new Intent(BaseChatActivity.this, VideoGridActivity.class);
					startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@SuppressLint("NewApi")
	private void initView() {
		// The screen height taken here drives both the record send/cancel band and the start
		// offset of the slide-in animations.
		screenHeight = getResources().getDisplayMetrics().heightPixels;// 获得屏幕高度
		mBtnRecordHeight = screenHeight / 4;// 录音按钮高度
		listView = (XListView) findViewById(R.id.single_chat_listview);
		listView.setOnTouchListener(this);
		mAddRoomState = (LinearLayout) findViewById(R.id.base_add_room_state);
		ivMore = (ImageView) findViewById(R.id.base_chat_ic_more);
		layoutInputText = (LinearLayout) findViewById(R.id.base_chat_input_text);
		etInput = (EditTextView) findViewById(R.id.base_chat_et_msg);
		ivAddFace = (ImageView) findViewById(R.id.base_chat_add_face);
		btnTalk = (Button) findViewById(R.id.base_chat_input_amr);
		ivChange2Talk = (ImageView) findViewById(R.id.base_chat_ic_mic);
		btnSend = (Button) findViewById(R.id.base_chat_btn_send);
		icWriteLeft = (ImageView) findViewById(R.id.base_chat_ic_write_left);
		// Assigned here, and again in initGridView, because the text watcher's afterTextChanged
		// hides this view, and restoring the draft at the end of initView already fires that
		// watcher before initGridView runs.
		moreAccessLl = (LinearLayout)findViewById(R.id.base_chat_more_access);
		// 事件添加
		icWriteLeft.setOnClickListener(this);
		ivMore.setOnClickListener(this);
		ivAddFace.setOnClickListener(this);
		btnTalk.setOnClickListener(this);
		btnTalk.setOnTouchListener(this);
		ivChange2Talk.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		etInput.requestFocus();
		etInput.setOnTouchListener(this);
		// The watcher opens the member chooser when '@' is typed in a group chat, computes a cut
		// point that avoids splitting an expression token near the 200-character limit, and keeps
		// the send and mic buttons in step with the text.
		etInput.addTextChangedListener(new TextWatcher() {
					int formatLen;

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Read from the intent on every keystroke, so a change to the "type" extra
						// takes effect without restarting the screen.
						int type = getIntent().getIntExtra("type", 0);
						BaseChatActivity.this.mType = type;

						String id = getIntent().getStringExtra("id");
						// Only a single newly typed "@" triggers the chooser; a paste containing
						// '@' among other characters yields a longer substring and is ignored.
						if (type != 0) {
							String typed = s.subSequence(start, start + count)
									.toString();
							if ("@".equals(typed)) {

								Intent it = new Intent(ct,
										ChooseMembersActivity.class);
								it.putExtra("group_id", id);
								it.putExtra("type", "ChooseLockMembers");
								it.putExtra("isMultipleChoice", false);
								startActivityForResult(it,
										CODE_CHOOSEMEMBERS);
							}
						}
						// When the edit reaches past 200, formatLen starts at 200 and moves back
						// to the start of an expression token that would straddle the limit. For
						// example, a token occupying 195 to 204 is found by the search from 191,
						// passes the 10-character check, and formatLen becomes 195.
						if (start + count > MAX_INPUT) {
							formatLen = MAX_INPUT;
							String str = s.toString();
							int pos = str.indexOf("k_n_d_f", MAX_INPUT - 9);
							if (pos > 0 && pos < MAX_INPUT) {
								if (pos + 10 <= str.length(
										)
										&& BaseChatActivity.
										isFaceImg(
												str.substring(pos),
												10)) {
									formatLen = pos;
								}
							}
						} else {
							formatLen = start + count;
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Only adjusts the buttons while the text row is showing; in talk mode
						// change2Talk has already hidden them. Empty text hides Send, and the mic
						// toggle stays visible either way.
						if (layoutInputText.getVisibility() == View.VISIBLE) {
							if (s.length() > 0) {
								btnSend.setVisibility(View.VISIBLE);
								ivChange2Talk.setVisibility(View.VISIBLE);
							} else {
								btnSend.setVisibility(View.GONE);
								ivChange2Talk.setVisibility(View.VISIBLE);
							}
						}
						// Any text change closes the more-actions panel and clears its flag, so
						// the next press on the more button opens it again.
						moreAccessLl.setVisibility(View.GONE);
						isShowMore = false;
					}
				});

		// 更多加号按钮
		layoutMore = (LinearLayout) findViewById(R.id.more_layout);
		layoutMore.setOnClickListener(this);
		imageCamera = (ImageView) findViewById(R.id.more_window_camera_image);
		layoutCamera = (LinearLayout) findViewById(R.id.more_window_camera);
		layoutCamera.setOnClickListener(this);
		imagePic = (ImageView) findViewById(R.id.more_window_pic_image);
		layoutPic = (LinearLayout) findViewById(R.id.more_window_pic);
		layoutPic.setOnClickListener(this);
		imageFile = (ImageView) findViewById(R.id.more_window_file_image);
		layoutFile = (LinearLayout) findViewById(R.id.more_window_file);
		layoutFile.setOnClickListener(this);
		imageLoc = (ImageView) findViewById(R.id.more_window_loc_image);
		layoutLoc = (LinearLayout) findViewById(R.id.more_window_loc);
		layoutLoc.setOnClickListener(this);
		imageMyLoc = (ImageView) findViewById(R.id.more_window_my_loc_image);
		layoutMyloc = (LinearLayout) findViewById(R.id.more_window_my_loc);
		layoutMyloc.setOnClickListener(this);
		imageRecorder = (ImageView) findViewById(R.id.more_window_recorder_image);
		layoutRecorder = (LinearLayout) findViewById(R.id.more_window_recorder);
		layoutRecorder.setOnClickListener(this);
		// 表情框
		initFaceView();
		// 录音框
		initVoiceView();
		// 控制按钮总layout
		layoutBottom = (RelativeLayout) findViewById(R.id.base_chat_bottom);
		// 新消息提示
		layoutNewMsg = (RelativeLayout) findViewById(R.id.layout_new_msg);
		tvNewMsgCount = (TextView) findViewById(R.id.tv_new_msg);
		newMsgCount = 0;
		// 未读消息提示
		layoutUnReadMsg = (RelativeLayout) findViewById(R.id.layout_unread_msg);
		tvUnreadMsgCount = (TextView) findViewById(R.id.tv_unread_msg);
		// 有人@我 层架
		layoutUnReadMsgAtMe = (RelativeLayout) findViewById(R.id.layout_unread_msg_atme);
		unReadMsgCount = 0;

		// 事件添加
		layoutNewMsg.setOnClickListener(this);
		layoutUnReadMsg.setOnClickListener(this);

		// Reaching the bottom of the list clears the new-message badge and the list cover, so
		// counts start again from zero.
		listView.setOnScrollToBottomLister(new Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				newMsgCount = 0;
				layoutNewMsg.setVisibility(View.GONE);
				findViewById(R.id.list_cover).setVisibility(View.GONE);
				return false;
			}
		});

		// initActionBar must run after layoutBottom is assigned, because one branch hides it, and
		// before the draft lookup below, because that lookup reads mUser.
		initActionBar();

		// A stored draft is converted back into image spans using the same token pattern as
		// isFaceImg, so expression codes show as pictures; a conversion failure is logged and
		// leaves the field empty.
		Notice notice = NoticeManager.getInstance(ct)
				.getNotice(mUser.id, mUser.type);
		if (notice != null && notice.draft != null) {
			String zhengze = "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";
			try {
				SpannableString spannableString = ExpressionUtil
						.getExpressionString(BaseChatActivity.this,
								notice.draft, zhengze);
				etInput.setText(spannableString);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
			etInput.setSelection(notice.draft.length());
		}

	}

	// 录音页面
	private void initVoiceView() {
		layoutVoice = (LinearLayout) findViewById(R.id.voice_layout);
		layoutVoiceBg = (RelativeLayout) findViewById(R.id.voice_bg);
		layoutVoiceMic = (RelativeLayout) findViewById(R.id.voice_mic);
		voice_text = (TextView) findViewById(R.id.voice_text);
		voice_timer_text = (TextView) findViewById(R.id.voice_timer);
	}

	// 表情框显示
	private void initFaceView() {

		// Builds four expression pages from the static arrays in Expressions, starts with page
		// one's dot highlighted and the panel hidden until the face button opens it.
		layoutFace = (LinearLayout) findViewById(R.id.base_chat_face);
		layoutFace.setVisibility(View.GONE);

		vpFace = (ViewPager) findViewById(R.id.base_chat_face_viewpager);
		ivFacePage1 = (ImageView) findViewById(R.id.page0_select);
		ivFacePage2 = (ImageView) findViewById(R.id.page1_select);
		ivFacePage3 = (ImageView) findViewById(R.id.page2_select);
		ivFacePage4 = (ImageView) findViewById(R.id.page3_select);
		ivFacePage1.setImageDrawable(getResources().getDrawable(
				R.drawable.page_focused));
		ivFacePage2.setImageDrawable(getResources().getDrawable(
				R.drawable.page_unfocused));
		ivFacePage3.setImageDrawable(getResources().getDrawable(
				R.drawable.page_unfocused));
		ivFacePage4.setImageDrawable(getResources().getDrawable(
				R.drawable.page_unfocused));

		expressionImages = Expressions.expressionImgs;
		expressionImageNames = Expressions.expressionImgNames;

		/* 初始化第二页表情集合，以供显示 */

		expressionImages1 = Expressions.expressionImgs1;
		expressionImageNames1 = Expressions.expressionImgNames1;

		/* 初始化第三页表情集合，以供显示 */

		expressionImages2 = Expressions.expressionImgs2;
		expressionImageNames2 = Expressions.expressionImgNames2;

		expressionImages3 = Expressions.expressionImgs3;
		expressionImageNames3 = Expressions.expressionImgNames3;

		// Passes page one's arrays explicitly; pottingBrow reads the other three pages from the
		// fields assigned just above, so those assignments must come first.
		pottingBrow(expressionImages, expressionImageNames);

		// The adapter holds the list that pottingBrow has just filled, so pottingBrow has to run
		// first.
		PagerAdapter mPagerAdapter = pagerFill(listFaceGridView);
		vpFace.setAdapter(mPagerAdapter);

		vpFace.setOnPageChangeListener(new GuidePageChangeListener());

	}

	/**
	 * The flag reads inverted: false shows the add-room state bar and true hides it.
	 */
	protected void setAddState(boolean b) {
		if (!b) {
			mAddRoomState.setVisibility(View.VISIBLE);
		} else {
			mAddRoomState.setVisibility(View.GONE);
		}
	}

	private static final int CODE_CHOOSEMEMBERS = 11;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pending camera path, which onCreate reads back from the bundle.
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent intent) {
		// Dispatches on the request code. Camera, file, member and album results act only on
		// RESULT_OK, while the video branch acts on any non-null intent whatever the result code.
		if (requestCode == CODE_TAKE_PHOTO) {
			// 拍照
			if (resultCode == RESULT_OK) {
				// Decoding and re-saving the photo runs in the background behind a progress
				// dialog. The new PNG path is returned to onPostExecute, which sends it on the UI
				// thread.
				new AsyncTask<String, Void, String>() {
					com.selvono.widget.ProgressDialog dlg;

					@Override
					protected void onPreExecute() {
						dlg = com.selvono.widget.ProgressDialog.createDialog(
								ct, this, false);
						dlg.show();
					}

					@Override
					protected String doInBackground(String... params) {
						Bitmap bmp = ImageUtil.getImage(ct,
								params[0], ImageUtil.MAX_WIDTH,
								ImageUtil.MAX_HEIGHT);
						// The name joins the chat type, the current time from DateUtil and the
						// HTTP user name from MsgSyncCenter, and ends in .png.
						String newPath = FilePathUtils.getIntance(ct).getDefaultImageFilePath()
								+ "/"
								+ mUser.type
								+ "_"
								+ DateUtil.CurTime2Str()
								+ "_"
								+ MsgSyncCenter.getInstance(ct)
										.getHttpUser() + ".png";
						ImageUtil.saveImage(ct, newPath, bmp);
						return newPath;
					}

					@Override
					protected void onPostExecute(String result) {
						dlg.dismiss();
						sendMessage("IM_img", result);
						super.onPostExecute(result);
					}
				}.execute(mCurrentPhotoPath);

			} else {
				// A cancelled capture leaves the prepared target path behind, so it is removed
				// here.
				ImageUtil.deleteTempFile(mCurrentPhotoPath);
			}
		}else if(requestCode == CODE_CHOOSE_FILE){
			// 选文件
			if (resultCode == RESULT_OK) {
				// Each returned path becomes its own IM_file message, in the order the chooser
				// listed them.
				for (String path : intent
						.getStringArrayListExtra("files")) {
				    sendMessage("IM_file", path);
				}
				return;
			}
		}else if(requestCode == CODE_CHOOSEMEMBERS){
			// 选人
			if (resultCode == RESULT_OK) {
				ArrayList<String> list = intent
						.getStringArrayListExtra("masterName");
				for (int i = 0; i < list.size(); i++) {
					// The first name is inserted without '@' because the user has just typed one;
					// later names carry their own '@'. editInsert adds a trailing space and skips
					// names already in the text.
					if (i == 0) {
						editInsert(list.get(i));
					} else {
						editInsert("@" + list.get(i));
					}
				}
			}
		}else if(requestCode == CODE_CHOOSE_PHOTO){
			if (resultCode == RESULT_OK) {
	            // Photos arrive as serializable PhotoModel objects. With isOriginal each file is
	            // copied and sent one by one; otherwise the paths are gathered and compressed in a
	            // single background batch.
	            if (null != intent && null != intent.getExtras()) {
	                List<PhotoModel> photos = (List<PhotoModel>) intent.getExtras().getSerializable("photos");
	                Boolean isOriginal= intent.getExtras().getBoolean("isOriginal");
	                if (null != photos && !photos.isEmpty()) {
	                    StringBuffer sb = new StringBuffer();
		                int i = 0;
		                ArrayList<String> pathList = new ArrayList<String>();
	                    for (PhotoModel photo : photos) {
	                        sb.append(photo.getOriginalPath() + "\r\n");
	                        String path  = photo.getOriginalPath();
	                        if(isOriginal){
		                        File file = null;
		        				try {
		        					// The index i keeps names distinct when several copies are
		        					// made within the same second. This call also overwrites
		        					// mCurrentPhotoPath.
		        					file = createImageFile(i);
			        				if (file.exists()) {
			        					file.delete();
			        				}
			        				file.createNewFile();
			        				copyFile(file,path);
		        				} catch (IOException e1) {
		        					e1.printStackTrace();
		        				}
		        				String finalPath = file.getAbsolutePath();
			    				sendMessage("IM_img", finalPath);
	                        }else{
	                        	pathList.add(path);
	                        }
	                        i++;
	                    }
	                    // Only compressed-mode photos reach this list, so it stays empty when
	                    // isOriginal was chosen.
	                    if(pathList.size() > 0){
	    					SendCompressPicture(pathList);	                    	
	                    }
	                    Log.e("ss",sb.toString());
	                }
	            }
			}
		}else if (requestCode == REQUEST_CODE_SELECT_VIDEO) {
			Log.e("video", "send video intent : "+intent);
			if (intent != null){
				// The picker returns the path and the duration; the duration travels after '#' in
				// the message content.
				Long duration = intent.getLongExtra("dur", 0);
				String videoPath = intent.getStringExtra("path");
				Log.e("video", "videoPath : "+videoPath);
				try {
					Log.e("video", "duration : "+duration);
					// 如果已经是压缩后的数据，直接发送
					if (videoPath.contains("_Compress") && new File(videoPath).exists()
							&& new FileInputStream(videoPath).available() != 0){
						sendMessage("IM_video", videoPath+"#"+duration);
					}else{
						StringBuilder sb = new StringBuilder();
						sb.append(videoPath);
						// The marker goes before the last dot, so /x/clip.mp4 becomes
						// /x/clip_Compress.mp4. A path with no dot makes the insert throw, and the
						// catch below logs it.
						if (!videoPath.contains("_Compress")){
							sb.insert(videoPath.lastIndexOf("."), "_Compress");
						}
						// 发送已经压缩过的视频
						if (new File(sb.toString()).exists()
								&& new FileInputStream(sb.toString()).available() != 0){
							sendMessage("IM_video", sb.toString()+"#"+ duration);
						}
						// 进行视频压缩
						else{
							// Compression writes to the derived path, so its parent folder has to
							// exist first; if it cannot be made the user gets a toast and nothing
							// is sent.
							if (createOutFolder(sb.toString())){
								compress(videoPath, sb.toString(), duration);
							}else{
								Toast.makeText(ct, "视频压缩失败，未能成功发送！", Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Log.e("video", "base : "+e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	public boolean createOutFolder(String outPath){
		boolean exists = false;
		// Takes everything before the last '/' as the folder, creates it with parents if missing,
		// and reports whether it exists afterwards; a null or empty path returns false.
		if (!TextUtils.isEmpty(outPath)){
			String outFolder = outPath.substring(0, outPath.lastIndexOf("/"));
			if (!TextUtils.isEmpty(outFolder)){
				File folder = new File(outFolder);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				exists = folder.exists();
			}
		}
		return exists;
	}
	
	public void compress(String videoPath, String outPath, final Long duration){
		// Asks for a 1280 by 720 output. The progress dialog is shown in onPreExecute and
		// dismissed in onPostExecute, and the clip is sent as outPath#duration only when the task
		// reports true.
		int width = 1280;
		int height = 720;
		final String videoCompressTmpPath = outPath;
		FfmpegUtil.CompressgBackground compressgBackground =  new FfmpegUtil.CompressgBackground(this, width, height){
			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(BaseChatActivity.this);
				progressDialog.setMessage("正在压缩请稍后！");
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				progressDialog.dismiss();
				if (aBoolean) {
					sendMessage("IM_video", videoCompressTmpPath+"#"+ duration);
				}
			}

			@Override
			protected void onCancelled() {
				Log.i("ffmpeg4android","onCancelled");
				super.onCancelled();
			}
		};
		FfmpegUtil.compressH264(compressgBackground, videoPath, videoCompressTmpPath);
	}
	
	public void editInsert(String tx) {
		// The check runs on the trimmed text, so a name already present anywhere is not inserted
		// twice. New text goes at the cursor followed by one space.
		if (!etInput.getText().toString().trim().contains(tx)) {
			int index = etInput.getSelectionStart();// 获取光标所在位置
			Editable editable = etInput.getText();
			editable.insert(index, tx + " ");
		}
	}

	private File createImageFile(int i) throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    // Adds the chat type, the HTTP user name and the index to the timestamp, so several copies
	    // made in the same second get different names.
	    String imageFileName = mUser.type + "_image_" + timeStamp + "_" + MsgSyncCenter.getInstance(ct).getHttpUser() + "_" + i +  ".jpg";
	    File image = new File(ImageUtil.getAlbumDir(), imageFileName);
	    
	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
	private void copyFile(File file,String fromPath)
	{
		try {
		    // Copies in 1 KB chunks. Any exception is printed and swallowed, so the caller still
		    // sends the destination path even when the copy stopped early.
		    FileOutputStream fos = new FileOutputStream(file);
		 
		    InputStream inputStream = new FileInputStream(fromPath);
		    byte[] buffer = new byte[1024];
		    int byteRead;
		    while ((byteRead = inputStream.read(buffer)) != -1) {
		        fos.write(buffer, 0, byteRead);
		    }
		    inputStream.close();
		    fos.close();
		    
		} catch (Exception e) {
		    e.printStackTrace();
		}

	}

	/**
	 * The camera writes the full image to the file given as MediaStore.EXTRA_OUTPUT. If the file
	 * cannot be prepared the error is logged and the camera is not started.
	 */
	private void callPhoto() {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(createImageFile()));
			startActivityForResult(takePictureIntent, CODE_TAKE_PHOTO);
		} catch (IOException e) {
			LogUtil.exception(e);
		}

	}

	private void chooseFile() {
		Intent intent = new Intent(ct, FileChooserActivity.class);
		startActivityForResult(intent, CODE_CHOOSE_FILE);
	}

	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// The timestamp has one-second resolution, so two captures started within the same second
		// get the same name.
		String imageFileName = "image_" + timeStamp + ".jpg";
		File image = new File(ImageUtil.getAlbumDir(), imageFileName);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * 隐藏软键盘
	 */
	@Override
	public void hindInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etInput.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 显示软键盘
	 */
	public void showInput() {

		// Opening the keyboard also closes the expression and more panels and scrolls the list to
		// the bottom so the newest messages stay in view.
		etInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(etInput, 0);
		isFaceShow = false;
		layoutFace.setVisibility(View.GONE);
		listView.toBottom();
		isShowMore = false;
		moreAccessLl.setVisibility(View.GONE);
	}

	/* 填充表情页 */
	private void pottingBrow(int[] expressionImages, String[] expressionImageNames) {

		LayoutInflater inflater = LayoutInflater.from(this);

		// Each page gets its own GridView and its own listener bound to that page's image and name
		// arrays, so a tap resolves the position against the right page.
		listFaceGridView = new ArrayList<GridView>();
		SimpleAdapter simpleAdapter = new SimpleAdapter(ct,
				initFaceList(expressionImages), R.layout.kim_item_face,
				new String[] { "image" },
				new int[] { com.photoselector.R.id.image });

		GridView gridView = (GridView) inflater.inflate(
				R.layout.kim_item_face_page, null);
		gridView.setAdapter(simpleAdapter);
		gridView.setOnItemClickListener(new mFaceViewItemlistenner(
				expressionImages, expressionImageNames));
		listFaceGridView.add(gridView);

		/* 初始化第二页表情 */

		simpleAdapter = new SimpleAdapter(ct,
				initFaceList(expressionImages1), R.layout.kim_item_face,
				new String[] { "image" },
				new int[] { com.photoselector.R.id.image });

		gridView = (GridView) inflater.inflate(R.layout.kim_item_face_page,
				null);
		gridView.setAdapter(simpleAdapter);
		gridView.setOnItemClickListener(new mFaceViewItemlistenner(
				expressionImages1, expressionImageNames1));
		listFaceGridView.add(gridView);

		/* 初始化第三页表情 */

		simpleAdapter = new SimpleAdapter(ct, initFaceList(expressionImages2),
				R.layout.kim_item_face, new String[] { "image" },
				new int[] { com.photoselector.R.id.image });

		gridView = (GridView) inflater.inflate(R.layout.kim_item_face_page,
				null);
		gridView.setAdapter(simpleAdapter);
		gridView.setOnItemClickListener(new mFaceViewItemlistenner(
				expressionImages2, expressionImageNames2));
		listFaceGridView.add(gridView);

		/* 初始化第四页表情 */

		simpleAdapter = new SimpleAdapter(ct, initFaceList(expressionImages3),
				R.layout.kim_item_face, new String[] { "image" },
				new int[] { com.photoselector.R.id.image });

		gridView = (GridView) inflater.inflate(R.layout.kim_item_face_page,
				null);
		gridView.setAdapter(simpleAdapter);
		gridView.setOnItemClickListener(new mFaceViewItemlistenner(
				expressionImages3, expressionImageNames3));
		listFaceGridView.add(gridView);
	}

	/* 表情填充开始 */

	private List<Map<String, Object>> initFaceList(int[] expressionImages) {
		// One map per drawable id under key "image", the key the SimpleAdapters bind to the image
		// view.
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		int len = expressionImages.length;
		for (int i = 0; i < len; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", expressionImages[i]);
			listItems.add(listItem);
		}
		return listItems;
	}

	/* 表情填充结束 */

	/* 表情判断方法：start 之前的最后 10 个字符是否为表情代码 */

	public static boolean isFaceImg(String mobiles, int start) {
		// Looks at the text before start and tests its last 10 characters against the token
		// pattern. With fewer than 10 characters the empty string is tested, which never matches.
		// For example, "abk_n_d_f012" with start 12 gives "k_n_d_f012", which matches. start must
		// lie between 0 and the string length, or substring throws.
		String string = mobiles.substring(0, start);
		String newStr = "";
		if (string.length() > 9) {
			int subLength = string.length();
			newStr = string.substring(subLength - 10, subLength);
		}
		// Accepts the 7-character prefix followed by three digits from 000 to 107, which is why
		// tokens are handled as 10-character units.
		Pattern p = Pattern.compile("k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]");
		Matcher m = p.matcher(newStr);
		return m.matches();
	}

	private PagerAdapter pagerFill(final List<GridView> gridViews) {
		// Uses the View-container overloads, which add and remove the prebuilt GridViews directly;
		// each page object is its own view, so isViewFromObject compares by identity.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return gridViews.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(gridViews.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(gridViews.get(position));
				return gridViews.get(position);
			}
		};
		return mPagerAdapter;
	}

	public void viewGone() {
		// Resets the panels to the collapsed state: expressions, more options and keyboard hidden,
		// and the face button showing the face icon again.
		isFaceShow = false;
		layoutFace.setVisibility(View.GONE);
		layoutMore.setVisibility(View.GONE);
		hindInput();
		isShowMore = false;
		moreAccessLl.setVisibility(View.GONE);//更多图标
		ivAddFace.setImageResource(R.drawable.ic_bottom_face);
	}

	@Override
	public void onClick(View v) {
		// While a clip is being recorded every click is ignored; the recording is ended only by
		// touch events on the talk button.
		if (isTalking)// 录音状态时，其他控件无效
			return;
		boolean isSd = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (v.getId() == R.id.base_chat_ic_more) {
			// viewGone clears isShowMore, so the toggle on the next statements always leaves it
			// true after the panel opens.
			if (!isShowMore) {
				viewGone();// 隐藏表情 更多按钮
				hindInput();
				moreAccessLl.setVisibility(View.VISIBLE);//更多图标
				isShowMore = isShowMore?false:true;
				ivAddFace.setVisibility(View.VISIBLE);// 加入表情按钮
				change2Text();// 切换成书写文字版
			} else {
				moreAccessLl.setVisibility(View.GONE);
				showInput();
			}
		} else if (v.getId() == R.id.base_chat_add_face) {
			// The face button toggles between the expression panel and the keyboard, and its icon
			// switches between a face and a pencil to show which one a tap will open.
			if (isFaceShow) {
				showInput();
				change2Text();// 切换成书写文字版
				ivAddFace.setImageResource(R.drawable.ic_bottom_face);
			} else {
				hindInput();
				change2Text();// 切换成书写文字版
				ivAddFace.setImageResource(R.drawable.ic_bottom_write_small);
				isFaceShow = true;
				layoutFace.setVisibility(View.VISIBLE);
				listView.toBottom();
				layoutVoiceMic.setVisibility(View.GONE);
				if(isShowMore){
					moreAccessLl.setVisibility(View.GONE);
					isShowMore = isShowMore?false:true;
				}
			}
		} else if (v.getId() == R.id.base_chat_ic_mic) {
			// Pressing the mic switches to talk mode and starts a probe recording through
			// checkRecord, so the first press on the talk button can confirm that recording works.
			startTest();
			checkRecord();
			change2Talk();
			viewGone();// 隐藏表情 更多按钮
			isFaceShow = false;
			layoutFace.setVisibility(View.GONE);
			//是否将更多隐藏
			if(isShowMore){
				moreAccessLl.setVisibility(View.GONE);
				isShowMore = false;
			}
		}
		/* 发送文本 */
		else if (v.getId() == R.id.base_chat_btn_send) {
			// The input is cleared after the call even when sendMessage() refused empty text or
			// skipped a fast double click.
			sendMessage();
			setInputClear();
		}
		else if (v.getId() == R.id.layout_new_msg) {// 点击有新消息
		}
		// 停止录音
		else if (v.getId() == R.id.base_chat_input_amr) {
			// A click on the talk button is handled as a failed recording: the short error overlay
			// is shown and the file at fileSavePath, if any, is deleted.
			noTimeCancelRecord();
			deleteRecordFile();
		} else if (v.getId() == R.id.base_chat_ic_write_left) {// 切换到书写
			change2Text();
			showInput();
		}
	}

	/**
	 * 展开更多的动画效果
	 */
	private void startAnimation() {
		// All six entries are hidden first, and the more layout is disabled until the second
		// entry's reveal runs at 150 ms. Camera, picture, file and recorder are then revealed at
		// 0, 150, 300 and 450 ms; the two location entries stay invisible here.
		layoutCamera.setVisibility(View.INVISIBLE);
		layoutPic.setVisibility(View.INVISIBLE);
		layoutFile.setVisibility(View.INVISIBLE);
		layoutLoc.setVisibility(View.INVISIBLE);
		layoutMyloc.setVisibility(View.INVISIBLE);
		layoutRecorder.setVisibility(View.INVISIBLE);
		layoutMore.setEnabled(false);
		// Each entry slides up from half a screen below, fades from 0.1 to full opacity over 300
		// ms, and spins its icon with the one_rotate_tip animation.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				layoutCamera.setVisibility(View.VISIBLE);
				TranslateAnimation translateAnimaJust = new TranslateAnimation(
						0f, 0f, screenHeight / 2, 0f);// 后面的参数为0f时是往上平移
				AlphaAnimation alphaAnimaJust = new AlphaAnimation(0.1f, 1.0f);
				Animation rotateAnimaJust = AnimationUtils.loadAnimation(ct,
						R.anim.one_rotate_tip);
				translateAnimaJust.setDuration(animationTime);
				alphaAnimaJust.setDuration(animationTime);
				rotateAnimaJust.setDuration(animationTime);
				AnimationSet animSetCamera = new AnimationSet(true);
				animSetCamera.addAnimation(translateAnimaJust);
				animSetCamera.addAnimation(alphaAnimaJust);
				layoutCamera.startAnimation(animSetCamera);
				imageCamera.startAnimation(rotateAnimaJust);
			}
		}, 0);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				layoutPic.setVisibility(View.VISIBLE);
				layoutMore.setEnabled(true);
				TranslateAnimation translateAnimaJust = new TranslateAnimation(
						0f, 0f, screenHeight / 2, 0f);// 后面的参数为0f时是往上平移
				AlphaAnimation alphaAnimaJust = new AlphaAnimation(0.1f, 1.0f);
				Animation rotateAnimaJust = AnimationUtils.loadAnimation(ct,
						R.anim.one_rotate_tip);
				translateAnimaJust.setDuration(animationTime);
				alphaAnimaJust.setDuration(animationTime);
				rotateAnimaJust.setDuration(animationTime);
				AnimationSet animSetCamera = new AnimationSet(true);
				animSetCamera.addAnimation(translateAnimaJust);
				animSetCamera.addAnimation(alphaAnimaJust);
				layoutPic.startAnimation(animSetCamera);
				imagePic.startAnimation(rotateAnimaJust);
			}
		}, animationTime / 2);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				layoutFile.setVisibility(View.VISIBLE);
				layoutMore.setEnabled(true);
				TranslateAnimation translateAnimaJust = new TranslateAnimation(
						0f, 0f, screenHeight / 2, 0f);// 后面的参数为0f时是往上平移
				AlphaAnimation alphaAnimaJust = new AlphaAnimation(0.1f, 1.0f);
				Animation rotateAnimaJust = AnimationUtils.loadAnimation(ct,
						R.anim.one_rotate_tip);
				translateAnimaJust.setDuration(animationTime);
				alphaAnimaJust.setDuration(animationTime);
				rotateAnimaJust.setDuration(animationTime);
				AnimationSet animSetCamera = new AnimationSet(true);
				animSetCamera.addAnimation(translateAnimaJust);
				animSetCamera.addAnimation(alphaAnimaJust);
				layoutFile.startAnimation(animSetCamera);
				imageFile.startAnimation(rotateAnimaJust);
			}
		}, animationTime);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				layoutRecorder.setVisibility(View.VISIBLE);
				layoutMore.setEnabled(true);
				TranslateAnimation translateAnimaJust = new TranslateAnimation(
						0f, 0f, screenHeight / 2, 0f);// 后面的参数为0f时是往上平移
				AlphaAnimation alphaAnimaJust = new AlphaAnimation(0.1f, 1.0f);
				Animation rotateAnimaJust = AnimationUtils.loadAnimation(ct,
						R.anim.one_rotate_tip);
				translateAnimaJust.setDuration(animationTime);
				alphaAnimaJust.setDuration(animationTime);
				rotateAnimaJust.setDuration(animationTime);
				AnimationSet animSetCamera = new AnimationSet(true);
				animSetCamera.addAnimation(translateAnimaJust);
				animSetCamera.addAnimation(alphaAnimaJust);
				layoutRecorder.startAnimation(animSetCamera);
				imageRecorder.startAnimation(rotateAnimaJust);
			}
		}, animationTime + animationTime / 2);
	}

	private void change2Text() {// 写消息
		// Shows the text row and hides the talk button. Send is visible only when the field has
		// text, matching the rule in afterTextChanged.
		icWriteLeft.setVisibility(View.GONE);
		layoutInputText.setVisibility(View.VISIBLE);
		btnTalk.setVisibility(View.GONE);

		if (etInput.getText().length() > 0) {// 有无字节信息
			btnSend.setVisibility(View.VISIBLE);
			ivChange2Talk.setVisibility(View.VISIBLE);
		} else {
			btnSend.setVisibility(View.GONE);
			ivChange2Talk.setVisibility(View.VISIBLE);
		}

		ivAddFace.setVisibility(View.VISIBLE);// 加入表情按钮
	}

	private void change2Talk() {// 发语音
		// Talk mode hides the text row, send and mic buttons and shows the hold-to-talk button
		// with the pencil button that switches back.
		icWriteLeft.setVisibility(View.VISIBLE);
		layoutInputText.setVisibility(View.GONE);
		btnTalk.setVisibility(View.VISIBLE);
		btnSend.setVisibility(View.GONE);
		ivChange2Talk.setVisibility(View.GONE);
		ivAddFace.setVisibility(View.VISIBLE);// 加入表情按钮
	}

	protected void initActionBar() {

		// Resolves mUser, which the draft, photo naming and onDestroy all depend on, and
		// configures the title and right button according to the chat type.
		bar = ((ActionBar) findViewById(R.id.im_actionbar));

		String id = getIntent().getStringExtra("id");
		int type = getIntent().getIntExtra("type", 0);
		int qr = getIntent().getIntExtra("qr_join", 0);
		// In customer-service mode the left button opens the feedback popup and the title comes
		// from the serviceName extra instead of the user's name.
		if(isCustomerService){
			bar.setRightGongOrVisibility(View.GONE);
			mUser = UserManager.getInstance(BaseChatActivity.this)
					.getUserById(id);
			bar.changeLeftButtontoService();
			bar.setLeftListenner(leftListener);						
			bar.setTitle(serviceName);		
		}else{
			// Type 0 is a one-to-one chat and the user is loaded by id. Types 1 and 2 are groups
			// and get a User built from the group name.
			if (type == 0) {
				mUser = UserManager.getInstance(BaseChatActivity.this)
						.getUserById(id);
				bar.setRightImage(R.drawable.ic_navbar_onechat);
				bar.setTitle(mUser.getName());
			} else if (1 == type || 2 == type) {
				// A join by QR code takes the name from the intent. Otherwise the local group
				// record is used, and "unknown" is the title when that record is missing.
				if (qr == 1) {
					mUser = new User(id,getIntent().getStringExtra("name"), type,"");
				}else {
					Group g = GroupManager.getInstance(ct).getGroup(id);
					mUser = new User(id, g != null ? g.name : "unknown", type, "");
				}
				bar.setRightImage(R.drawable.ic_navbar_gourdchat);
			} else {
				// Any other type hides both the right button and the whole bottom input bar,
				// leaving a screen where messages can only be read.
				bar.setRightGongOrVisibility(View.GONE);
				mUser = UserManager.getInstance(BaseChatActivity.this)
						.getUserById(id);
				layoutBottom.setVisibility(View.GONE);
			}
			bar.setTitle(mUser.getName());
			// The right button opens GroupInfoActivity with the current chat's id and type for
			// both single and group chats.
			bar.setRightListenner(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent it = new Intent(ct, GroupInfoActivity.class);
					it.putExtra("id", mUser.id);
					it.putExtra("type", mUser.type);
					startActivity(it);
				}
			});		
		}
	}
	@Override
	public void onBackPressed() {
		// In customer-service mode back shows the feedback popup, passing the serviceRecordId and
		// id extras, instead of closing the screen.
		if(isCustomerService){
			LayoutInflater mLayoutInflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mLayoutInflater.inflate(R.layout.feedback_window, null);	
			PopupWindowUtil pu = new PopupWindowUtil(ct,view,getIntent().getIntExtra("serviceRecordId", 0),getIntent().getStringExtra("id"));
			pu.showPopupWindow();
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Hides the keyboard first so the feedback popup is not covered by it.
	 */
	OnClickListener leftListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hindInput();
			LayoutInflater mLayoutInflater = (LayoutInflater) ct
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mLayoutInflater.inflate(R.layout.feedback_window, null);	
			PopupWindowUtil pu = new PopupWindowUtil(ct,view,
					getIntent().getIntExtra("serviceRecordId", 0),getIntent().getStringExtra("id"));
			pu.showPopupWindow();
		}
	};
	


	/* 录音状态 */

	/**
	 * 录音中
	 */
	private void recordIng() {
		voice_text.setText(getResources().getString(R.string.voice_recor));
		layoutVoiceBg.setBackgroundResource(R.drawable.bg_con_talking);
		btnTalk.setText(getResources().getString(R.string.txt_up_stop));
	}

	/**
	 * 取消录音
	 */
	private void recordCancel() {
		voice_text
				.setText(getResources().getString(R.string.voice_recor_cancel));
		layoutVoiceBg.setBackgroundResource(R.drawable.bg_con_talking_delete);
		layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking_delete01);
		btnTalk.setText(getResources().getString(R.string.voice_recor_cancel));
	}

	/**
	 * 显示录音中时因各种原因的不成功录音
	 * 
	 * @param recordTypeStr 提示文字
	 */
	private void recordNullity(String recordTypeStr) {
		layoutVoiceBg.setBackgroundResource(R.drawable.bg_con_talking_delete);
		layoutVoiceMic
				.setBackgroundResource(R.drawable.voice_to_short);
		voice_text.setText(recordTypeStr);
	}

	/**
	 * 触屏事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While recording, touches on any other view are consumed so nothing else reacts until the
		// finger leaves the talk button.
		if (isTalking && v.getId() != R.id.base_chat_input_amr) {
			return true;
		}
		if (v.getId() == R.id.base_chat_et_msg) {// 书写点击
			ivAddFace.setImageResource(R.drawable.ic_bottom_face);
			showInput();
		} else if (v.getId() == R.id.single_chat_listview) {
			// Normal transcript mode lets the list keep its position when the user scrolls up,
			// rather than jumping to new messages.
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			viewGone();// 隐藏表情 更多按钮
		} else if (v.getId() == R.id.base_chat_input_amr) {
			boolean isSd = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			
			float y = event.getRawY();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下
				// stopRecordCheck completes the probe begun by the mic button; only a readable
				// probe file allows a real recording, otherwise the user is asked to allow
				// recording.
				if (isSd) {
					stopRecordCheck();
					if (recordChecked) {
						// The clip is named after the current time in milliseconds with an .amr
						// extension, inside the default record folder.
						fileSavePath = "";
						isTalking = true;
						mFirstTime = System.currentTimeMillis();
						startRecord(System.currentTimeMillis() + ".amr");
						voice_timer_text.setText(String.format("%02d:%02d", 0,
								0));
						btnTalk.setBackgroundResource(R.drawable.kim_chat_button_bg);
						layoutVoice.setVisibility(View.VISIBLE);
						recordIng();
					}else{
						Toast.makeText(ct, "请允许录音操作", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(ct, ct.getResources().getString(R.string.txt_sdcard_mount), Toast.LENGTH_SHORT).show();
					return true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {// 拖动
				if (!isSd) {
					return true;
				}
				if (!isTalking)
					return false;
				if (fileSavePath == null || "".equals(fileSavePath))
					return false;
				// getRawY is measured from the top of the screen. For example, with a 1920-pixel
				// screen and a 480-pixel band, y = 1600 leaves 320 below the finger and keeps
				// recording, while y = 1000 leaves 920 and shows the cancel hint.
				if (screenHeight - y < mBtnRecordHeight) {
					recordIng();
				} else {
					recordCancel();// 松手后将取消录音并删除该录音文件
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {// 松开
				if (!isSd) {
					return true;
				}
				if (!isTalking)
					return true;
				// The per-second timer is stopped before anything else so timeCount no longer
				// changes while the release is evaluated.
				if (mTimer != null) {
					mTimer.cancel();
				}
				isTalking = false;

				btnTalk.setBackgroundResource(R.drawable.kim_chat_button_bg);
				btnTalk.setText(getResources().getString(R.string.down_record));
				layoutVoice.setVisibility(View.GONE);
				// This path is taken after the 60-second auto-send; the clip has already been
				// sent, so the release only resets the flag.
				if (isRecordCancle) {
					isRecordCancle = false;
					return true;
				} // 录音超时
				// The recorder is stopped before the length checks so the file is closed whether
				// it ends up sent or deleted.
				stopRecord();
				/*
				 * 判断*该录音文件是否有效,以下：有效文件进入条件，否则为无效文件，点击删除文件
				 */
				if (System.currentTimeMillis() - mFirstTime < 1000
						|| timeCount < 1) {
					// Reached when less than one second of wall time has passed or the timer has
					// not ticked yet. Its first tick comes one second after the start, so a
					// release at 0.8 s is always discarded.
					noTimeCancelRecord();
					deleteRecordFile();
					return true;
				}

				/*
				 * 最终判断确定该录音是否发送，该录音文件是否删除
				 */
				if (screenHeight - y < mBtnRecordHeight) {// 发送
					// The whole file is read and encoded before sending, so a clip that cannot be
					// read throws and is logged instead of being sent. The message carries
					// seconds#path.
					try {
						bitmap = BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_playvoice_me);
						InputStream inputStream = new FileInputStream(
								new File(fileSavePath));
						byte[] buffers = null;
						buffers = Base64Str.input2byte(inputStream);
						buffers = Base64Str.encode(buffers);
						String audio_files = null;
						audio_files = new String(buffers);
						sendMessage("IM_audio", timeCount + "#" + fileSavePath);
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				} else {// 并不发送
					// A release above the send band deletes the clip, which carries out the cancel
					// hint shown during the drag.
					deleteRecordFile();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 无效录音处理
	 */
	private void noTimeCancelRecord() {
		// Shows the error overlay with a zeroed timer for 500 ms, then hides it again through
		// mHandler.
		btnTalk.setBackgroundResource(R.drawable.kim_chat_button_bg);
		voice_timer_text.setText(String.format("%02d:%02d", 0, 0));
		recordNullity(getResources().getString(R.string.voice_recor_error));
		layoutVoice.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnTalk.setBackgroundResource(R.drawable.kim_chat_button_bg);
				layoutVoice.setVisibility(View.GONE);
			}
		}, 500);
	}
	
	/**
	 * 删除录音文件
	 */
	private void deleteRecordFile(){
		//删除该录音文件
		try {
			// Null and empty paths are skipped; delete failures are only logged, so callers
			// continue either way.
			if (null != fileSavePath && !"".equals(fileSavePath)) {
				File file = new File(fileSavePath);
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	/**
	 * 更新显示
	 * 
	 * @param signalEMA 当前音量
	 */
	private void updateDisplay(double signalEMA) {
		// The amplitude is cut to an int and mapped to five mic images: 0–1, 2–4, 5–7, 8–10, and
		// anything else, including 11 and above. For example, 6.8 becomes 6 and shows the third
		// image.
		switch ((int) signalEMA) {
		case 0:
		case 1:
			layoutVoiceMic
					.setBackgroundResource(R.drawable.ic_con_talking01);
			break;
		case 2:
		case 3:
		case 4:
			layoutVoiceMic
					.setBackgroundResource(R.drawable.ic_con_talking02);
			break;
		case 5:
		case 6:
		case 7:
			layoutVoiceMic
					.setBackgroundResource(R.drawable.ic_con_talking03);
			break;
		case 8:
		case 9:
		case 10:
			layoutVoiceMic
					.setBackgroundResource(R.drawable.ic_con_talking04);
			break;
		default:
			layoutVoiceMic
					.setBackgroundResource(R.drawable.ic_con_talking05);
			break;
		}
	}

	/**
	 * Press time in milliseconds, compared at release time to reject clips shorter than one
	 * second.
	 */
	private long mFirstTime;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reads the shared counter rather than msg.obj. For example, 75 seconds shows "01:15".
			int time = timeCount;
			voice_timer_text.setText(String.format("%02d:%02d", time / 60,
					time % 60));
		}
	};

	/**
	 * Stops the recording when run; stopRecord removes it from mHandler together with the poll
	 * task.
	 */
	private Runnable mSleepTask = new Runnable() {
		public void run() {
			// 超时停止录音
			stopRecord();
		}
	};

	private RelativeLayout layoutBottom;

	private Bitmap bitmap;

	/**
	 * 收尾录音
	 */
	private void stopRecord() {
		// Resets the talk button and the overlay, cancels both runnables and stops the recorder,
		// so it can run from a release, an auto-send or a timeout.
		btnTalk.setBackgroundResource(R.drawable.kim_chat_button_bg);
		btnTalk.setText(getResources().getString(R.string.down_record));
		layoutVoice.setVisibility(View.GONE);
		layoutVoiceMic
				.setBackgroundResource(R.drawable.ic_con_talking01);
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		MediaRecordUtil.getIntance().stop();
	}

	private void checkRecord() {
		// The probe runs only until a check has succeeded once; recordChecking tells
		// stopRecordCheck that a probe is active and needs stopping.
		if(!recordChecked){
			MediaRecordUtil.getIntance().start(FilePathUtils.getIntance(this).getDefaultRecordPath()+"/test.amr");
			recordChecking = true;
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
				}}, 1000);
		}
	}
	private void stopRecordCheck() {
		// The probe counts as passed when its file can be opened after stopping; an exception
		// resets recordChecked so the next press asks for permission again.
		if(recordChecking){
			MediaRecordUtil.getIntance().stop();
			recordChecking = false;
			recordChecked = true;
			try {
				InputStream inputStream = new FileInputStream(
						new File(FilePathUtils.getIntance(this).getDefaultRecordPath()+"/test.amr"));
			} catch (Exception e) {
				recordChecked = false;
				LogUtil.exception(e);
			}
		}
	}
	private void startRecord(String name) {
		// Recording starts before the poll and the timer are set up, and timeCount is reset so
		// each clip counts from zero.
		fileSavePath = FilePathUtils.getIntance(this).getDefaultRecordPath()+"/" + name;
		MediaRecordUtil.getIntance().start(fileSavePath);
		layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking01);
		// Begins the amplitude loop; mPollTask posts itself again every 300 ms until stopRecord
		// removes it.
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		timeCount = 0;
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		// The first tick comes after one second and then every second on the Timer's own thread;
		// UI work is posted to mHandler from here.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// When the counter reads 59 before this tick's increment, a full minute has
				// passed. The clip is sent with a fixed length of 60 and isRecordCancle makes the
				// later release skip its own send.
				if (timeCount == 59) {
					isRecordCancle = true;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							recordNullity(""); // 这个""是随意打的，没什么意思
							stopRecord();
							btnTalk.setBackgroundResource(R.drawable.kim_chat_button_bg);
							layoutVoice.setVisibility(View.GONE);
							try {
								InputStream inputStream = new FileInputStream(
										new File(fileSavePath));
								byte[] buffers = null;
								buffers = Base64Str.input2byte(inputStream);
								buffers = Base64Str.encode(buffers);
								String audio_files = null;
								audio_files = new String(buffers);
								// The length is fixed at 60 here instead of timeCount, because the
								// timer thread raises the counter right after posting this
								// runnable.
								sendMessage("IM_audio", 60 + "#" + fileSavePath);
							} catch (Exception e) {
								LogUtil.exception(e);
							}
							mTimer.cancel();
						}
					});
				}
				// The counter rises after any auto-send is posted, and each tick sends one message
				// that makes mHandler show the new time.
				Message msg = mHandler.obtainMessage();
				timeCount++;
				msg.obj = timeCount;
				mHandler.sendMessage(msg);
			}
		}, 1000, 1000);
	}

	private void sendMessage() {
		// CommonUtils throttles rapid repeat taps. Text is trimmed, empty text only shows a toast,
		// and longer text is split into several messages.
		if (!CommonUtils.isFastDoubleClick()) {
			String content = etInput.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(ct, getResources().getString(R.string.txt_not_send_empty_msg), Toast.LENGTH_LONG).show();
			} else if (content.length() > 200) {
				// Text over 200 characters is cut into consecutive pieces, each sent as its own
				// IM_txt.
				Toast.makeText(BaseChatActivity.this, "发送消息内容超长，已分条发送。", Toast.LENGTH_LONG).show();
				incisionStr(content);
			}
			else {
				sendMessage("IM_txt", content);
			}
		}
	}

	private void incisionStr(String content) {
		// Recursive split: 450 characters are sent as 200, 200 and then 50.
		if (content.length() > 200) {
			sendMessage("IM_txt", content.substring(0, 200));
			incisionStr(content.substring(200, content.length()));
		} else
			sendMessage("IM_txt", content);
	}

	/**
	 * Subclass hook that delivers one outgoing item; the type tag is the first argument, and audio
	 * and video content carries "value#value" pairs.
	 */
	abstract public void sendMessage(String type, String content);

	/**
	 * 发送信息后输入框清空
	 */
	public void setInputClear() {
		etInput.setText("");
	}

	private Runnable mPollTask = new Runnable() {
		// Samples the recorder's amplitude, updates the mic image and schedules the next sample.
		public void run() {
			double amp = MediaRecordUtil.getIntance().getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * The probe state shared by checkRecord and stopRecordCheck; once recordChecked is true, later
	 * mic taps no longer start a probe.
	 */
	private boolean recordChecking = false;
	private boolean recordChecked = false;

	/**
	 * 表情页切换时 底部表情点的切换
	 */
	class GuidePageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// Highlights the dot that matches the selected page; there are four dots for the four
			// expression pages, and any other index changes nothing.
			switch (arg0) {
			case 0:
				ivFacePage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_focused));
				ivFacePage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				ivFacePage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				ivFacePage4.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				break;

			case 1:
				ivFacePage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				ivFacePage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_focused));
				ivFacePage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				ivFacePage4.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				break;

			case 2:
				ivFacePage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				ivFacePage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				ivFacePage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_focused));
				ivFacePage4.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				break;

			case 3:
				ivFacePage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				ivFacePage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				ivFacePage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				ivFacePage4.setImageDrawable(getResources().getDrawable(
						R.drawable.page_focused));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 表情按钮的点击监听
	 */
	class mFaceViewItemlistenner implements OnItemClickListener {

		private int[] mImages;
		private String[] mImageNames;

		public mFaceViewItemlistenner(int[] image, String[] imageNames) {
			this.mImages = image;
			this.mImageNames = imageNames;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			// The cursor position decides both where a token is inserted and what the delete key
			// removes.
			int start = etInput.getSelectionStart();
			editable = etInput.getText();
			// The last cell of each page acts as delete. It removes a whole 10-character token if
			// one ends at the cursor, otherwise one character; at position 0 nothing happens.
			if (position == mImages.length - 1 && start > 0) {
				if (isFaceImg(editable.toString(), start)) {
					editable.delete(start - 10, start);// 如果是表情
				} else {
					editable.delete(start - 1, start);
				}
			} else if ((position != mImages.length - 1)) {
				// The stored name is inserted without its first and last characters, and the image
				// span covers all of the inserted text. For a 12-character name, 10 characters go
				// in, the width the delete key checks for.
				bitmap = BitmapFactory.decodeResource(getResources(),
						mImages[position % mImages.length]); // 显示表情
				ImageSpan imageSpan = new ImageSpan(ct, bitmap);
				SpannableString spannableString = new SpannableString(
						mImageNames[position].substring(1,
								mImageNames[position].length() - 1));
				spannableString.setSpan(imageSpan, 0,
						mImageNames[position].length() - 2, // 设置表情所占下标
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 不包含起始和末尾
				// A cursor inside the text inserts there; a cursor at the end, or -1 when there is
				// no selection, appends.
				if (start >= 0 && start < editable.length()) {
					editable.insert(start, spannableString);
				} else {
					editable.append(spannableString);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open expression panel instead of leaving the screen, and is ignored while
		// the more layout is visible.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (layoutFace.getVisibility() == View.VISIBLE) {
				viewGone();
				// Returning without calling super.onKeyDown means the default back handling is not
				// started for this press.
				return false;
			} else if (layoutMore.getVisibility() == View.VISIBLE) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hindInput();

		// Saved drafts are trimmed, so leading and trailing spaces are never restored.
		String text = etInput.getText().toString().trim();
		Notice notice = NoticeManager.getInstance(ct)
				.getNotice(mUser.id, mUser.type);
		// A broadcast goes out when the text differs from the stored draft. This includes clearing
		// an existing draft, and a notice with a null draft even when the text is empty, because
		// "".equals(null) is false.
		if ((notice == null && text.length() > 0)
				|| (notice != null && 
						((notice.draft == null && text.length() > 0)
				|| !text.equals(notice.draft)))) {
			Intent it = new Intent(IMPubConstant.ACTION_SAVE_DRAFT);
			it.putExtra("id", mUser.id);
			it.putExtra("draft", text);
			it.putExtra("type", mUser.type);
			it.putExtra("name", mUser.getName());
			sendBroadcast(it);
		}
	}
	
	private void SendCompressPicture(final ArrayList<String> pathList){
	// Every path is scaled to the ImageUtil limits and saved as a compressed PNG in the
	// background; the sends happen afterwards on the UI thread, in input order.
	new AsyncTask<ArrayList<String>, Void, ArrayList<String>>() {
				com.selvono.widget.ProgressDialog dlg;

				@Override
				protected void onPreExecute() {
					dlg = com.selvono.widget.ProgressDialog.createDialog(
							ct, this, false);
					dlg.show();
				}

				@Override
				protected ArrayList<String> doInBackground(ArrayList<String>... params) {
					ArrayList<String> newlist = new ArrayList<String>();
					// The index in each name keeps files made within the same time value apart,
					// and the contains check keeps a repeated path from being sent twice.
					int i = 0;
					for(String path : params[0]){
						Bitmap bmp = ImageUtil.getImage(ct, path,ImageUtil.MAX_WIDTH,ImageUtil.MAX_HEIGHT);
						String newPath = FilePathUtils.getIntance(ct).getDefaultImageFilePath()
								+"/"+mUser.type+"_"+DateUtil.CurTime2Str()+"_"
								+MsgSyncCenter.getInstance(ct).getHttpUser()+"_"+i +".png";
						ImageUtil.saveImageCompress(ct,newPath,bmp);
						if(!newlist.contains(newPath)){
							newlist.add(newPath);
						}
						i++;
					}
					return newlist;
				}
				@Override
				protected void onPostExecute(ArrayList<String> result) {
					// The dialog is dismissed only if it is still showing before the paths are
					// sent.
					if(dlg != null && dlg.isShowing()){
					   dlg.dismiss();
					}
					for(String path : result){
					    sendMessage("IM_img", path);
					}
					super.onPostExecute(result);
				}
			}.execute(pathList);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
}
