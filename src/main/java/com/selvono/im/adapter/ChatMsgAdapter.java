/*
 * Binds a list of chat messages to ListView rows, where each row holds a received (left) and a
 * sent (right) bubble and shows only one of them, chosen by sendFlag. getView reads each message's
 * JSON "type" to render text with emoji and link spans, images, voice, files, video or share
 * cards, and it starts or resumes file transfers through handleFile, whose callbacks report
 * progress and hand finished uploads back to the activity. A ClickListener built on every bind
 * opens, cancels, retries or plays the message. Voice playback shares mediaPlayer, playState,
 * curPlayMsg, the pool of timing threads and recordHandler, which swaps the voice icon frames.
 * getView must bind a message before its param is used, because transfer callbacks and the
 * animation handler reach the row's views through that field.
 */
package com.selvono.im.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.provider.MediaStore;
import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.activity.WebViewActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.EmpInfoActivity;
import com.selvono.im.activity.ImageViewPagerActivity;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.listener.HeadPortraitLongClickListener;
import com.selvono.im.listener.OhterLongClickListener;
import com.selvono.im.listener.TxtLongClickListener;
import com.selvono.im.manager.IMFileManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.im.util.FilePathUtils;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.ImageCache;
import com.selvono.im.util.ImageResizer;
import com.selvono.im.util.ImageUtil;
import com.selvono.im.util.ListImageCache;
import com.selvono.im.util.Util;
import com.selvono.utils.AppManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.widget.CircleImageView;
import com.selvono.xsimple.hc.R;
import com.hyphenate.util.DateUtils;
import com.hyphenate.util.TextFormater;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgAdapter extends LazyAdapter {
	/**
	 * Icon frames cycled by recordHandler for received voice messages; index 2 is the resting
	 * frame shown whenever the message is not playing.
	 */
	private int[] anim_left = new int[] { R.drawable.ic_playvoice_01,
			R.drawable.ic_playvoice_02, R.drawable.ic_playvoice_03 };
	/**
	 * Same three-frame cycle for the sender's own voice messages, picked when curPlayMsg.sendFlag
	 * is true.
	 */
	private int[] anim_right = new int[] { R.drawable.ic_playvoice_me01,
			R.drawable.ic_playvoice_me02, R.drawable.ic_playvoice_me03 };

	/**
	 * Backing list shared with the activity and the long-click listeners; indexOf, remove/add and
	 * index-based progress lookups all work on it in place, so row order follows its order.
	 */
	private List<IMMessage> mIMMessage;
	/**
	 * Message last clicked; playMusic's completion listener compares message times against it to
	 * find the next unread voice message, then moves it forward.
	 */
	private IMMessage choose_immessage;
	private LayoutInflater inflater;
	private ChatActivity ct;
	private ImageResizer mImageResizer;
	private IMFileManager fileManager;
	/**
	 * Position of the voice message last started; a click on the same position while playState is
	 * true stops playback instead of starting it, and stopping resets this to 0.
	 */
	private int selectedposition;
	private ListView mListView;
	/**
	 * Posts one delayed extra refresh after each notifyDataSetChanged call.
	 */
	private Handler refreshHandler;
	/**
	 * Receives frame numbers from the timing threads on the main thread; initRecordHanlder
	 * replaces it each time playback starts.
	 */
	private Handler recordHandler;
	/**
	 * Message whose row the voice animation updates; its param must already hold the ChatItem set
	 * by getView.
	 */
	private IMMessage curPlayMsg;
	private MediaPlayer mediaPlayer;
	/**
	 * playState is true while a MediaPlayer started by playMusic is running; isPlay is set on
	 * every handler message and cleared only by message 500.
	 */
	private boolean playState = false;
	private boolean isPlay = false;
	/**
	 * Runs the timing loops for the voice animation; a shut-down executor rejects new tasks, so
	 * the stop and replay paths swap in a new pool after shutdownNow.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(2);
	private long lastTime = 0;
	private int chattype = 0;
	private String groupid = "";
	/**
	 * Number of history messages at the end of the list; the divider is drawn at position
	 * size-1-hisMsgCount, e.g. 10 messages and a count of 3 put it on row 6.
	 */
	private int hisMsgCount = 0;
	/**
	 * sendType values for handleFile: SEND sends a finished upload with sendToServer, and any
	 * other value goes through sendTranspondMessage with that value.
	 */
	private final int SEND = 0x6f;
	private final int TRANSPOND = 0x70;

	/**
	 * Per-row view cache stored as the convertView tag: the notice for "sys" messages, the history
	 * divider, and the two bubbles.
	 */
	public class Holder {
		public TextView tvNotice;
		public View vHisCut;
		public ChatItem leftItem, rightItem;
	}

	/**
	 * One bubble side; getView also stores it in IMMessage.param, so transfer callbacks and
	 * recordHandler can reach the views currently showing that message.
	 */
	public class ChatItem {
		public View vBase; // R.id.chatL, R.id.chatR
		public TextView tvTime; // R.id.message_chat_time
		public CircleImageView ivHead; // R.id.message_chat_head
		public TextView tvName; // R.id.message_chat_name

		public ContentView content;
		public StatusView status;
	}

	/**
	 * Children inside a bubble; getView makes only the section for the message type visible and
	 * hides the rest.
	 */
	public class ContentView {
		public View vBase; // R.id.message_chat_content
		public TextView text; // R.id.message_chat_text
		public ImageView image; // R.id.message_chat_image
		public RecordView record;
		public FileView file;
		public ShareView share;
		public VideoView video;
	}

	public class RecordView {
		public View vBase; // R.id.message_chat_record
		public TextView tvTime; // R.id.message_chat_record_time
		public TextView tvSize; // R.id.message_chat_recode_size
		public ImageView ivPlay; // R.id.message_chat_recode_icon
	}

	public class FileView {
		public View vBase; // R.id.message_chat_file
		public ImageView ivIcon; // R.id.message_chat_file_icon
		public TextView tvName; // R.id.message_chat_file_name
		public TextView tvSize; // R.id.message_chat_file_size
		public TextView tvStatus; // R.id.message_chat_file_status
		public ProgressBar pgb; // R.id.message_chat_file_pgb
	}

	public class ShareView {
		public View vBase; // R.id.message_chat_share
		public ImageView ivIcon; // R.id.message_chat_share_icon
		public TextView tvTitle; // R.id.message_chat_share_title
		public TextView tvContent; // R.id.message_chat_share_content
	}

	public class VideoView {
		public View vBase; // R.id.message_chat_video
		public ImageView ivVideo;// R.id.message_chat_video_im
		public ProgressBar pgb;// R.id.message_chat_video_pgb
		public TextView tvTime;// R.id.message_chat_video_tx
		public ImageView ivPaly;// R.id.message_chat_video_play
		public TextView tvSize;// R.id.message_chat_video_size

	}

	public class StatusView {
		public View vBase; // R.id.message_chat_status
		public ProgressBar pgb; // R.id.message_chat_status_pgb
		public ImageView ivErr; // R.id.message_chat_status_err
		public TextView unRead; // R.id.message_chat_status_unread
	}

	/**
	 * Builds the inflater, file manager and thumbnail resizer, prepares recordHandler so it is
	 * non-null before any stop call, and creates the delayed-refresh handler.
	 */
	public ChatMsgAdapter(ChatActivity context, List<IMMessage> items,
			ListView adapterList) {
		inflater = LayoutInflater.from(context);
		ct = context;
		mIMMessage = items;
		fileManager = IMFileManager.getInstance(ct);

		mListView = adapterList;
		mImageResizer = new ImageResizer(ct, ct.getResources()
				.getDimensionPixelSize(R.dimen.image_thumbnail_size));
		mImageResizer.setLoadingImage(R.drawable.em_empty_photo);
		this.initRecordHanlder();
		// Calls the superclass refresh rather than this class's notifyDataSetChanged, because the
		// override would post another delayed message and refresh forever.
		refreshHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				// 如果接收到新消息就去刷新列表
				ChatMsgAdapter.super.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Same setup as the other constructor, plus chattype and groupid; chattype changes how the
	 * read state of own messages is shown.
	 */
	public ChatMsgAdapter(ChatActivity context, List<IMMessage> items,
			ListView adapterList, int chattype, String groupid) {
		inflater = LayoutInflater.from(context);
		ct = context;
		mIMMessage = items;
		fileManager = IMFileManager.getInstance(ct);
		this.chattype = chattype;
		this.groupid = groupid;
		this.initRecordHanlder();
		refreshHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				// 如果接收到新消息就去刷新列表
				ChatMsgAdapter.super.notifyDataSetChanged();
			}
		};
	}

	/**
	 * A null list counts as empty, so the ListView shows no rows instead of failing.
	 */
	public int getCount() {
		return (null == mIMMessage) ? 0 : mIMMessage.size();
	}

	public Object getItem(int position) {
		return mIMMessage.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every row uses one layout that holds both bubbles, so reporting type 0 lets any recycled
	 * view serve any position.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// 一共有两种展示模式,一个是发出的，一个是收到的
		return 2;
	}

	public void setHisCount(int count) {
		hisMsgCount = count;
	}

	public int getHisCount() {
		return hisMsgCount;
	}

	/**
	 * Refreshes at once and again one second later; removeMessages(0) drops any pending delayed
	 * refresh, so five calls within a second give five immediate refreshes and one delayed one.
	 */
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// 清空队列里的所有消息
		refreshHandler.removeMessages(0);
		// 延时1秒
		refreshHandler.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Click handler created on each bind for one message and its bubble; position is the message's
	 * list index at bind time, or -1 if it is not in the list.
	 */
	class ClickListener implements View.OnClickListener {
		IMMessage immesssage;
		ChatItem chatItem;
		JSONObject jsonContent;
		int position;

		public ClickListener(IMMessage msg, ChatItem item) {
			this.immesssage = msg;
			this.chatItem = item;
			this.jsonContent = msg.content;
			position = mIMMessage.indexOf(msg);
		}

		/**
		 * Records the clicked message for the playback chain first, dispatches on the view id, and
		 * always ends with a refresh so status labels follow the new state.
		 */
		public void onClick(View view) {
			int id = view.getId();
			ChatMsgAdapter.this.choose_immessage = this.immesssage;
			// File bubble: a complete transfer opens the file and marks it read; a running
			// transfer is cancelled and marked -2 (paused); otherwise the status is set to 0 and
			// the transfer restarts.
			if (id == R.id.message_chat_file) {
				IMFileManager.FileBean bean = fileManager.getFileBeanById(immesssage.fileId);
				if (bean == null)
					return;

				// getTransPercentage returning 100 is the only test of completion here; the file
				// on disk is not checked before opening.
				if (100 == fileManager.getTransPercentage(this.immesssage.fileId)) {
					FilePathUtils.openFile(ct, new File(bean.path));

					if ((immesssage.readFlag) == 0) {
						immesssage.setReadFlag(1);
						final MessageManager messageManager = MessageManager
								.getInstance(ct);
						messageManager.isRead(immesssage.localId);
						List<String> list_localid = new ArrayList<String>();
						list_localid.add(immesssage.localId);
						if (list_localid.size() > 0 && 1 != chattype) {
						}
					}
				} else
					// 正在上传或者下载
					if (fileManager.isTransfering(this.immesssage.fileId)) {
						// Status -2 makes getView show the "continue" label and hide the status
						// area, and saving keeps it across restarts.
						immesssage.sendStatus = -2;
						MessageManager messageManager = MessageManager
								.getInstance(ct);
						messageManager.saveIMMessage(immesssage);
						fileManager.cancel(immesssage.fileId);
					} else {
						// Status 0 plus handleFile restarts the upload or download from wherever
						// the file manager left it.
						immesssage.sendStatus = 0;
						MessageManager messageManager = MessageManager
								.getInstance(ct);
						messageManager.saveIMMessage(immesssage);
						handleFile(this.immesssage, SEND);
					}

			}
			// 点击头像，打开发送者的个人信息
			else if (id == R.id.message_chat_head) {
				   // Avatar click opens the sender's info screen, keyed by senderId.
				   Intent it = new Intent(ct, EmpInfoActivity.class);
				   it.putExtra("id", immesssage.senderId);
				   ct.startActivity(it);
			} else if (id == R.id.message_chat_status) {
				// Only a failed message (status -1) reacts. An incomplete file transfer is
				// restarted, and a sent non-file message is moved to the end with a fresh server
				// time and serviceId -1 so it shows as newest. A complete transfer or a message
				// without a file goes to the activity's reSend.
				if (-1 == this.immesssage.sendStatus) {
					// 文件在发送前就出错的。
					if (-1 != this.immesssage.fileId) {
						if (100 != fileManager
								.getTransPercentage(this.immesssage.fileId)) {
							immesssage.sendStatus = 0;
							handleFile(this.immesssage, SEND);
							String type = this.jsonContent.optString(
									"type",
									"IM_txt");
							if (this.immesssage.sendFlag
									&& !"IM_file".equals(type)) {

								this.immesssage.time = IMMsgCenter
										.getServerTime();
								this.immesssage.serviceId = -1L;
								// Removing then adding the same object moves it to the tail of the
								// shared list; toBottom then scrolls to it.
								mIMMessage.remove(this.immesssage);
								mIMMessage.add(this.immesssage);
								ct.toBottom();
							}
							notifyDataSetChanged();

							// 保存到数据库
							MessageManager messageManager = MessageManager
									.getInstance(ct);
							messageManager.saveIMMessage(this.immesssage);
						} else {
							ct.reSend(this.immesssage);
						}
					} else {
						// 重新发送
						ct.reSend(this.immesssage);
					}
				}
			} else if (id == R.id.message_chat_video
					|| id == R.id.message_chat_video_im) {
				// Video bubble or thumbnail: same open, cancel or restart rules as the file
				// bubble, except a missing bean falls through to the transfer checks instead of
				// returning.
				IMFileManager.FileBean bean = fileManager.getFileBeanById(immesssage.fileId);
				if (bean != null && 100 == fileManager.getTransPercentage(this.immesssage.fileId)) {
					FilePathUtils.openFile(ct, new File(bean.path));
				} else
					// 正在上传或者下载
					if (fileManager.isTransfering(this.immesssage.fileId)) {

						immesssage.sendStatus = -2;
						MessageManager messageManager = MessageManager
								.getInstance(ct);
						messageManager.saveIMMessage(immesssage);
						fileManager.cancel(immesssage.fileId);
					} else {

						immesssage.sendStatus = 0;
						MessageManager messageManager = MessageManager
								.getInstance(ct);
						messageManager.saveIMMessage(immesssage);
						Log.d("xxx", "AAAA:" + immesssage.targetType);
						handleFile(this.immesssage, SEND);

					}
			} else if (id == R.id.message_chat_content) {
				// Content click is routed by the message's JSON type, defaulting to "IM_txt",
				// which does nothing here.
				String type = this.jsonContent.optString(
						"type", "IM_txt");

				// 如果是图片，打开图片浏览
				if ("IM_img".equals(type)) {
					// Builds the gallery from every image message with a file bean, in list order,
					// and sets cur to the clicked one's index in that filtered list; e.g. [image
					// A, text, image B clicked] gives paths [A, B] and cur 1.
					List<String> imagesPath = new ArrayList<String>();
					int cur = 0;
					for (IMMessage msg : mIMMessage) {
						String type2 = msg.content.optString(
								"type", "IM_txt");

						if (!"IM_img".equals(type2)
								&& !"ORIGINAL_IMAGE".equals(type2))
							continue;
						IMFileManager.FileBean bean = fileManager.getFileBeanById(msg.fileId);
						if (null != bean) {
							imagesPath.add(bean.path);
							if (msg == this.immesssage) {
								cur = imagesPath.size() - 1;
							}
						}
					}
					Intent intent = new Intent(ct, ImageViewPagerActivity.class);
					intent.putStringArrayListExtra("path",
							(ArrayList<String>) imagesPath);
					intent.putExtra("cur", cur);
					ct.startActivity(intent);

				}
				else if ("IM_video".equals(type)) {
					Log.e("video", "onclick IMPubConstant.SEND_VIDEO");
					IMFileManager.FileBean bean = fileManager.getFileBeanById(immesssage.fileId);
					if (bean != null && 100 == fileManager.getTransPercentage(this.immesssage.fileId)) {
						FilePathUtils.openFile(ct, new File(bean.path));
					} else
						// 正在上传或者下载
						if (fileManager
								.isTransfering(this.immesssage.fileId)) {

							immesssage.sendStatus = -2;
							MessageManager messageManager = MessageManager
									.getInstance(ct);
							messageManager.saveIMMessage(immesssage);

							fileManager.cancel(immesssage.fileId);
						} else {

							immesssage.sendStatus = 0;
							MessageManager messageManager = MessageManager
									.getInstance(ct);
							messageManager.saveIMMessage(immesssage);

							handleFile(this.immesssage, SEND);

						}
				}
				else if ("IM_audio".equals(type)) {
					// 如果正在播放，则停止
					if (selectedposition == position && playState) {
						stopPlayClick();
						selectedposition = 0;
						// 如果未播放，开始播放
					} else {
						// Duration in seconds comes from the "time" field, default "1"; it sets
						// how many animation frames the timing loop sends.
						final String sLen = this.jsonContent.optString("time",
								"1");
						curPlayMsg = immesssage;
						initRecordHanlder();
						final int time = Integer.parseInt(sLen);

						// If an animation is still running, stops the player, kills the old timing
						// loop, replaces the pool and sends 500 to put an icon back at rest.
						if (isPlay) {
							stopPlay();
							pool.shutdownNow();
							pool = Executors.newFixedThreadPool(1);
							recordHandler.sendEmptyMessage(500);
						}

						if (!pool.isShutdown()) {
							// Sends two frames per second of duration, 500 ms apart, then 500;
							// e.g. time 3 sends frames 1 to 6, showing icons 1,2,0,1,2,0.
							// shutdownNow interrupts the sleep, so a stopped loop ends without
							// sending 500.
							pool.execute(new Runnable() {
								public void run() {
									try {
										for (int i = 1; i <= time * 2; i++) {
											Thread.sleep(500);
											recordHandler.sendEmptyMessage(i);
										}
										recordHandler.sendEmptyMessage(500);
									} catch (InterruptedException e) {
										LogUtil.exception(e);
									}
								}
							});
						}

						// Marks a voice message read in memory and in storage on its first play,
						// which hides its unread marker on the next bind.
						if ((immesssage.readFlag) == 0) {
							immesssage.setReadFlag(1);
							final MessageManager messageManager = MessageManager
									.getInstance(ct);
							messageManager.isRead(immesssage.localId);
							List<String> list_localid = new ArrayList<String>();
							list_localid.add(immesssage.localId);
							if (list_localid.size() > 0 && 1 != chattype) {
							}
						}

						// prepare() in playMusic blocks until the file is ready, so playback runs
						// on its own thread rather than the click handler's.
						new Thread(new Runnable() {
							@Override
							public void run() {
								IMFileManager.FileBean bean = fileManager.getFileBeanById(immesssage.fileId);
								if (bean != null) {
									playMusic(bean.path);
								}
							}
						}).start();
						selectedposition = position;
					}
				} else if ("IM_share".equals(type)) {
					// Share card opens its URL in the web view only when the scheme is http or
					// https.
					JSONObject shareInfo = this.jsonContent
							.optJSONObject("shareInfo");
					if (null != shareInfo) {
						String url = shareInfo.optString("url", "");
						if (isWebUrl(url)) {
							Intent intent = new Intent(ct, WebViewActivity.class);
							intent.putExtra("htmlPath", url);
							AppManager.getAppManager().startActivity(ct, intent);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		private void StartActvity(Intent it) {
		}

		/**
		 * Scheme test is case-insensitive; a URL with no scheme, including the empty default,
		 * returns false.
		 */
		private boolean isWebUrl(String url) {
			String scheme = Uri.parse(url).getScheme();
			return "http".equalsIgnoreCase(scheme)
					|| "https".equalsIgnoreCase(scheme);
		}
	}

	/**
	 *
	 * 处理文件
	 */
	public void handleFile(final IMMessage imMessage, final int sendType) {
		// With no transfer bean nothing happens. Own messages upload; success stores the server's
		// JSON reply under content.fileInfo and sends the message. Received messages download;
		// success sets status 1, saves it and broadcasts a list refresh.
		IMFileManager.FileBean bean = fileManager.getFileBeanById(imMessage.fileId);
		if (bean != null) {
			if (imMessage.sendFlag) {
				fileManager.upload(bean.id, new IMFileManager.FileTransCallback() {
					// Callbacks may arrive after the row was recycled; they reach views only
					// through msg.param, which points at whichever bubble last bound this message.
					IMMessage msg = imMessage;

					@Override
					public void onSucess(String info) {
						try {
							JSONObject json = new JSONObject(info);
							msg.content.put("fileInfo", json);
							if (sendType != SEND) {
								ct.sendTranspondMessage(msg, false, sendType);
							}else {
								ct.sendToServer(msg, false);
							}
						} catch (JSONException e) {
							LogUtil.exception(e);
						}
					}

					@Override
					public void onProgress(int pos) {
						// param is null until getView binds the message; when set, the file
						// section's progress, pause or queue label and size text are updated.
						if (msg.param != null) {
							FileView fv = ((ChatItem) msg.param).content.file;
							fv.pgb.setProgress(pos);
							if (fileManager.isRunning(msg.fileId)) {
								fv.tvStatus.setText(ct.getResources()
										.getString(R.string.txt_pause));
							} else {
								fv.tvStatus.setText(ct.getResources()
										.getString(R.string.txt_line_up));
							}
							fv.tvSize.setText(fileManager
									.getSizeStr(msg.fileId));
						}
						// At 100 a full refresh lets getView switch the row to its completed
						// state; below that only the visible row's video progress bar is updated.
						if (100 == pos) {
							notifyDataSetChanged();
						} else {
							updateProgress(mListView, msg.localId, pos);
						}
					}

					@Override
					public void onFaild(String err) {
						// Upload failure marks the message failed and tells the activity; it is
						// not saved here.
						msg.sendStatus = -1;
						ct.sendFail(msg.localId);
					}
				});
			} else {
				fileManager.download(bean.id, new IMFileManager.FileTransCallback() {
					IMMessage msg = imMessage;

					@Override
					public void onSucess(String info) {
						msg.sendStatus = 1;
						MessageManager
								.getInstance(ct)
								.saveIMMessage(msg);
						Log.d("xxx", "Adapter:" + msg.targetType);
						ct.sendBroadcast(new Intent(IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST));
					}

					@Override
					public void onProgress(int pos) {
						if (msg.param != null) {
							FileView fv = ((ChatItem) msg.param).content.file;
							fv.pgb.setProgress(pos);
							if (fileManager.isRunning(msg.fileId)) {
								fv.tvStatus.setText(ct.getResources()
										.getString(R.string.txt_pause));
							} else {
								fv.tvStatus.setText(ct.getResources()
										.getString(R.string.txt_line_up));
							}
							fv.tvSize.setText(fileManager
									.getSizeStr(msg.fileId));
						}
						if (100 == pos) {
							notifyDataSetChanged();
						} else {
							updateProgress(mListView, msg.localId, pos);
						}
					}

					@Override
					public void onFaild(String err) {
						// Download failure is saved as failed and a refresh is broadcast so the
						// retry label appears.
						msg.sendStatus = -1;
						MessageManager.getInstance(ct).saveIMMessage(msg);
						ct.sendBroadcast(new Intent(IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST));
					}
				});
			}

		}
	}

	/**
	 * 根据id更新进度
	 *
	 * @param listView
	 * @param uid
	 * @param progress
	 */
	public void updateProgress(ListView listView, String uid, int progress) {
		// Converts visible ListView positions to list indices by subtracting header rows, scans
		// them for the localId, and updates the video progress bar on the side chosen by sendFlag.
		// With first visible 5, last visible 9 and one header, i runs from 4 up to but not
		// including 8.
		if (listView != null) {
			// 从第一个可见的位置到最后一个可见的位置遍历，如果有对应的id就更新。
			int start = listView.getFirstVisiblePosition()
					- listView.getHeaderViewsCount();
			int j = listView.getLastVisiblePosition()
					- listView.getHeaderViewsCount();
			for (int i = start; i < j
					&& mIMMessage != null
					&& mIMMessage.size() - 1 >= 0; i++) {
				if (i <= mIMMessage.size() - 1 && i >= 0
						&& uid.equals(mIMMessage.get(i).localId)) {
					View view = listView.getChildAt(i - start);
					Holder holder = (Holder) view.getTag();
					ChatItem rightItem = null;
					if (mIMMessage.get(i).sendFlag) {
						rightItem = holder.rightItem;
					} else {
						rightItem = holder.leftItem;
					}
					// Sets the bar only when the value changed, avoiding redundant redraws during
					// frequent progress callbacks.
					if (rightItem.content.video.pgb.getProgress() != progress) {
						rightItem.content.video.pgb.setProgress(progress);
					}
					return;
				}
			}
		}
	}

	/**
	 * Each message sets isPlay and shows frame what%3 on curPlayMsg's row, read when handled. 500
	 * means the timing loop finished: isPlay is cleared and frame 2 shown. 501 shows frame 2
	 * without clearing isPlay. Stop message 6 shows frame 0.
	 */
	private void initRecordHanlder() {
		recordHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				RecordView rv = ((ChatItem) curPlayMsg.param).content.record;
				isPlay = true;
				if (curPlayMsg.sendFlag) {
					int j = msg.what % 3;
					rv.ivPlay.setImageResource(anim_right[j]);
				} else {
					int j = msg.what % 3;
					rv.ivPlay.setImageResource(anim_left[j]);
				}
				if (msg.what == 500) {
					isPlay = false;
					if (curPlayMsg.sendFlag) {
						rv.ivPlay.setImageResource(anim_right[2]);
					} else {
						rv.ivPlay.setImageResource(anim_left[2]);
					}
				} else if (msg.what == 501) {
					if (curPlayMsg.sendFlag) {
						rv.ivPlay.setImageResource(anim_right[2]);
					} else {
						rv.ivPlay.setImageResource(anim_left[2]);
					}

				}
			}
		};
	}

	/**
	 * Stops and releases only a playing player, sends 6 then 501 so the icon ends on the resting
	 * frame, and shuts the pool down without replacing it; both messages leave isPlay true. A
	 * released player throws IllegalStateException on later calls, which is caught here.
	 */
	public void stopPlayClick() {
		// 使用try catch捕获异常
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.release();
					if (recordHandler != null) {
						int STOP_ANIM = 6;
						recordHandler.sendEmptyMessage(STOP_ANIM);
						recordHandler.sendEmptyMessage(501);
						pool.shutdownNow();
					}
					playState = false;
				} else {
					playState = false;
				}
			}
		} catch (IllegalStateException e) {
			LogUtil.exception(e);
		}
	}

	/**
	 * Like stopPlayClick, but a running pool is replaced with a fresh one and only message 6 is
	 * sent, leaving the icon on frame 0 until a later 500.
	 */
	public void stopPlay() {
		// 使用try catch捕获异常
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.release();
					if (pool.isShutdown() == false) {
						pool.shutdownNow();
						pool = Executors.newFixedThreadPool(1);
						if (recordHandler != null) {
							int STOP_ANIM = 6;
							recordHandler
									.sendEmptyMessage(STOP_ANIM);
						}
					} else {
						if (recordHandler != null) {
							int STOP_ANIM = 6;
							recordHandler
									.sendEmptyMessage(STOP_ANIM);
						}
					}

					playState = false;
				} else {
					playState = false;
				}
			}
		} catch (IllegalStateException e) {
			LogUtil.exception(e);
		}
	}

	/**
	 * Acts as a toggle. When not playing it releases the old player, builds a new one, prepares it
	 * synchronously and starts it; when playing it stops it. IO and state errors are logged and
	 * leave playState false.
	 */
	private void playMusic(String url) {
		if (playState == false) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepare();
				mediaPlayer.start();
				playState = true;
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// 当前语音播放完毕;并进入下一条语音消息
								if (playState == true) {
									// Chains to the first message in list order that is an unread,
									// received voice message newer than choose_immessage; e.g.
									// after the message at time 100, unread ones at 150 and 200
									// play in turn, each finish picking the next.
									playState = false;
									for (IMMessage msg : mIMMessage) {
										String type = msg.content.optString(
												"type",
												"IM_txt");
										if ("IM_audio".equals(type)
												&& msg.getReadFlag() == 0
												&& !msg.sendFlag
												&& msg.time > choose_immessage.time) {
											choose_immessage = msg;
											if ((choose_immessage.readFlag) == 0) {
												choose_immessage
														.setReadFlag(1);

												final MessageManager messageManager = MessageManager
														.getInstance(ct);
												messageManager
														.isRead(choose_immessage.localId);
												List<String> list_localid = new ArrayList<String>();
												list_localid
														.add(choose_immessage.localId);
												if (list_localid.size() > 0
														&& 1 != chattype) {
												}
											}
											notifyDataSetChanged();
											curPlayMsg = choose_immessage;
											final String sLen = choose_immessage.content
													.optString("time", "1");
											final int time = Integer
													.parseInt(sLen);
											// The animation is scheduled only if the pool is still
											// open, so after stopPlayClick the next voice plays
											// without animating.
											if (!pool.isShutdown()) {
												pool.execute(new Runnable() {
													public void run() {
														try {
															for (int i = 1; i <= time * 2; i++) {
																Thread.sleep(500);
																recordHandler
																		.sendEmptyMessage(i);
															}
															recordHandler
																	.sendEmptyMessage(500);
														} catch (InterruptedException e) {
															LogUtil.exception(e);
														}
													}
												});
											}

											new Thread(new Runnable() {
												@Override
												public void run() {
													IMFileManager.FileBean bean = fileManager
															.getFileBeanById(msg.fileId);
													if (bean != null) {
														playMusic(bean.path);
													}
												}
											}).start();

											// break stops the scan at the first match, so only one
											// message is queued per completion.
											break;
										}
									}
								}
							}
						});
			} catch (IllegalArgumentException e) {
				LogUtil.exception(e);
			} catch (IllegalStateException e) {
				LogUtil.exception(e);
			} catch (IOException e) {
				LogUtil.exception(e);
			}
		} else {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					playState = false;
				} else {
					playState = false;
				}
			}
		}
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		IMMessage msg = (IMMessage) this.getItem(position);
		Log.d("xxx", "test:" + msg.targetType);
		if (msg != null) {
			Holder holder;
			// On first use inflates the row and caches every child view for both sides; the file,
			// video and share sections start hidden.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.kim_item_chat_msg, null);
				holder = new Holder();
				holder.tvNotice = (TextView) convertView
						.findViewById(R.id.notice);
				holder.vHisCut = convertView.findViewById(R.id.his_cut);

				holder.leftItem = new ChatItem();
				holder.rightItem = new ChatItem();

				holder.leftItem.vBase = convertView.findViewById(R.id.chatL);
				holder.rightItem.vBase = convertView.findViewById(R.id.chatR);

				ChatItem[] items = new ChatItem[] { holder.leftItem,
						holder.rightItem };
				for (int i = 0; i < 2; i++) {
					items[i].tvTime = (TextView) items[i].vBase
							.findViewById(R.id.message_chat_time);
					items[i].ivHead = (CircleImageView) items[i].vBase
							.findViewById(R.id.message_chat_head);// 头像
					items[i].tvName = (TextView) items[i].vBase
							.findViewById(R.id.message_chat_name);// 名称

					items[i].content = new ContentView();
					items[i].status = new StatusView();

					items[i].content.vBase = items[i].vBase
							.findViewById(R.id.message_chat_content);
					items[i].content.text = (TextView) items[i].content.vBase
							.findViewById(R.id.message_chat_text);
					items[i].content.image = (ImageView) items[i].content.vBase
							.findViewById(R.id.message_chat_image);
					items[i].content.record = new RecordView();
					items[i].content.file = new FileView();
					items[i].content.share = new ShareView();
					items[i].content.video = new VideoView();

					items[i].content.record.vBase = items[i].content.vBase
							.findViewById(R.id.message_chat_record);
					items[i].content.record.tvTime = (TextView) items[i].content.record.vBase
							.findViewById(R.id.message_chat_record_time);
					items[i].content.record.tvSize = (TextView) items[i].content.record.vBase
							.findViewById(R.id.message_chat_recode_size);
					items[i].content.record.ivPlay = (ImageView) items[i].content.record.vBase
							.findViewById(R.id.message_chat_recode_icon);

					items[i].content.file.vBase = items[i].content.vBase
							.findViewById(R.id.message_chat_file);
					items[i].content.file.ivIcon = (ImageView) items[i].content.file.vBase
							.findViewById(R.id.message_chat_file_icon);
					items[i].content.file.tvName = (TextView) items[i].content.file.vBase
							.findViewById(R.id.message_chat_file_name);
					items[i].content.file.tvSize = (TextView) items[i].content.file.vBase
							.findViewById(R.id.message_chat_file_size);
					items[i].content.file.tvStatus = (TextView) items[i].content.file.vBase
							.findViewById(R.id.message_chat_file_status);
					items[i].content.file.pgb = (ProgressBar) items[i].content.file.vBase
							.findViewById(R.id.message_chat_file_pgb);
					items[i].content.file.vBase.setVisibility(View.GONE);
					items[i].content.video.vBase = items[i].content.vBase
							.findViewById(R.id.message_chat_video);
					Log.e("video", "items[i].content.video.vBase : "
							+ items[i].content.video.vBase);

					items[i].content.video.ivVideo = (ImageView) items[i].content.video.vBase
							.findViewById(R.id.message_chat_video_im);
					Log.e("video", "0 ivVideo : "
							+ items[i].content.video.ivVideo);
					items[i].content.video.pgb = (ProgressBar) items[i].content.video.vBase
							.findViewById(R.id.message_chat_video_pgb);
					items[i].content.video.tvTime = (TextView) items[i].content.video.vBase
							.findViewById(R.id.message_chat_video_tx);
					items[i].content.video.tvSize = (TextView) items[i].content.video.vBase
							.findViewById(R.id.message_chat_video_size);
					items[i].content.video.ivPaly = (ImageView) items[i].content.video.vBase
							.findViewById(R.id.message_chat_video_play);
					items[i].content.video.vBase.setVisibility(View.GONE);

					items[i].content.share.vBase = items[i].content.vBase
							.findViewById(R.id.message_chat_share);
					items[i].content.share.ivIcon = (ImageView) items[i].content.share.vBase
							.findViewById(R.id.message_chat_share_icon);
					items[i].content.share.tvTitle = (TextView) items[i].content.share.vBase
							.findViewById(R.id.message_chat_share_title);
					items[i].content.share.tvContent = (TextView) items[i].content.share.vBase
							.findViewById(R.id.message_chat_share_content);
					items[i].content.share.vBase.setVisibility(View.GONE);

					items[i].status.vBase = items[i].vBase
							.findViewById(R.id.message_chat_status);// 发送消息的状态
					items[i].status.pgb = (ProgressBar) items[i].status.vBase
							.findViewById(R.id.message_chat_status_pgb);// 发送的进度条
					items[i].status.ivErr = (ImageView) items[i].status.vBase
							.findViewById(R.id.message_chat_status_err);// 发送不成功
					items[i].status.unRead = (TextView) items[i].status.vBase
							.findViewById(R.id.message_chat_status_unread);// 发送未读
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (convertView != null) {
				// Recycled rows keep old visibility, so the divider is reset on each bind and
				// shown only at position size-1-hisMsgCount.
				holder.vHisCut.setVisibility(View.GONE);
				if (hisMsgCount > 0
						&& position == (mIMMessage.size() - 1 - hisMsgCount)) {
					holder.vHisCut.setVisibility(View.VISIBLE);
				}
				// The whole bind is wrapped, so an exception is logged and the row keeps whatever
				// state was set before it.
				try {
					String type = msg.content.optString("type",
							"IM_txt");

					// "sys" messages show only the centered notice, with both bubbles hidden.
					if ("sys".equals(type)) {
						holder.tvNotice.setVisibility(View.VISIBLE);
						holder.leftItem.vBase.setVisibility(View.GONE);
						holder.rightItem.vBase.setVisibility(View.GONE);

						holder.tvNotice
								.setText(msg.content.optString("content", ""));
					} else {
						holder.tvNotice.setVisibility(View.GONE);
						ChatItem item = holder.leftItem;
						if (msg.sendFlag) {
							item = holder.rightItem;
							holder.leftItem.vBase.setVisibility(View.GONE);
							holder.rightItem.vBase.setVisibility(View.VISIBLE);
						} else {
							holder.leftItem.vBase.setVisibility(View.VISIBLE);
							holder.rightItem.vBase.setVisibility(View.GONE);
						}
						// Links the message to the bubble now showing it; progress callbacks and
						// recordHandler write through this reference.
						msg.param = item;
						String time = DateUtil.date2Str(new Date(msg.time));
						item.content.record.tvSize.setVisibility(View.GONE);
						User user = UserManager.getInstance(ct).getUserById(
								msg.senderId);
						CircleImageView imageView = item.ivHead;
						// Avatar URL is the base path plus imgUrl, or a per-employee photo path
						// built from the user id when imgUrl is empty; if the result equals the
						// base path alone, the default icon is used.
						String imagUrl = IMMsgCenter.empImgAddrPath
								+ user.imgUrl;
						if (user.imgUrl == null || "".equals(user.imgUrl)) {
							imagUrl = IMMsgCenter.empImgAddrPath
									+ "/uf/employee/photo/" + user.id + ".jpg";
						}
						if (!imagUrl.equals(IMMsgCenter.empImgAddrPath)) {
							ImageLoader.getInstance().displayImage(
									imagUrl,
									new ImageViewAware((ImageView) imageView,
											false),
									AppContext.getInstance().getOptions());
						} else {
							imageView
									.setImageResource(R.drawable.ic_touxiang);
						}
						// Sender names are blanked when LoginUtil.disKey starts with "APP_" or
						// "user_".
						if (LoginUtil.disKey.startsWith("APP_")
								|| LoginUtil.disKey.startsWith("user_")) {
							item.tvName.setText("");
						} else {

							item.tvName.setText(user.getName());
						}
						// 消息时间的展示
						if (position > 0) {
							IMMessage msg_befor = (IMMessage) getItem(position - 1);
							if (msg_befor != null) {
								// 比前一条消息的时间相差超过3分钟，显示消息时间。
								if (msg.time - msg_befor.time > 3 * 60 * 1000) {
									item.tvTime.setVisibility(View.VISIBLE);
								} else {
									item.tvTime.setVisibility(View.INVISIBLE);
								}
							}
						} else {
							item.tvTime.setVisibility(View.VISIBLE);
						}
						item.tvTime.setText(time);

						// Types other than text and share need a file; a received message without
						// one gets a download entry built from its fileInfo JSON, and the new id
						// is stored in the message.
						if (!"IM_txt".equals(type)
								&& !"IM_share".equals(type)) {
							if (!msg.sendFlag && -1 == msg.fileId) {
								JSONObject fileInfo = msg.content
										.optJSONObject("fileInfo");
								if (null != fileInfo) {
									msg.fileId = fileManager.addDownloadItem(
											fileInfo.toString(), null);
								}
							}

							// Tags the image view with its position so the image is set only while
							// the tag still matches, since recycled views may be rebound.
							item.content.image.setTag(String.valueOf(position));
							IMFileManager.FileBean bean = fileManager
									.getFileBeanById(msg.fileId);
							if (null != bean) {
								int progress = fileManager
										.getTransPercentage(bean.id);

								if ("IM_file".equals(type)) {
									// FILE
									item.content.text.setVisibility(View.GONE);
									item.content.image.setVisibility(View.GONE);
									item.content.record.vBase
											.setVisibility(View.GONE);
									item.content.share.vBase
											.setVisibility(View.GONE);
									item.content.video.vBase
											.setVisibility(View.GONE);

									item.content.file.vBase
											.setVisibility(View.VISIBLE);

									item.content.file.pgb
											.setVisibility(View.VISIBLE);
									item.content.file.pgb
											.setProgress(progress);

									File f = new File(bean.path);

									item.content.file.tvName
											.setText(f.getName());
									item.content.file.ivIcon
											.setImageResource(FilePathUtils
													.getFileIcon(f.getName()));
									item.content.file.tvSize
											.setText(fileManager
													.getSizeStr(bean.id));

									// Label priority: complete (sent, open or missing file), then
									// paused -2 (continue, or receive if nothing arrived yet),
									// then failed -1 (retry), then active transfer (pause or
									// queued), else the idle fallback.
									if (100 == progress) {
										item.content.file.tvSize
												.setText(Util
														.formatFileLen(bean.size));
										item.content.file.pgb
												.setVisibility(View.GONE);

										if (f.exists()) {
											if (msg.sendFlag) {
												item.content.file.tvStatus
														.setText(ct.getResources()
																.getString(
																		R.string.txt_send_ok));
											} else {
												item.content.file.tvStatus
														.setText(ct.getResources()
																.getString(
																		R.string.txt_open));
											}
										} else {
											item.content.file.tvStatus
													.setText(ct.getResources()
															.getString(
																	R.string.txt_file_not_exit));
										}
									} else if (-2 == msg.sendStatus) {
										item.content.file.tvStatus
												.setText(ct.getResources()
														.getString(
																R.string.txt_continue));
										if ((progress == 0) && !msg.sendFlag) {
											item.content.file.tvStatus
													.setText(ct.getResources()
															.getString(
																	R.string.txt_receive));
										}
									} else if ((-1 == msg.sendStatus)) {
										item.content.file.tvStatus
												.setText(ct.getResources()
														.getString(
																R.string.txt_tautology));
									} else if (fileManager
											.isTransfering(bean.id)) {
										if (fileManager.isRunning(bean.id)) {
											item.content.file.tvStatus
													.setText(ct.getResources()
															.getString(
																	R.string.txt_pause));
										} else {
											item.content.file.tvStatus
													.setText(ct.getResources()
															.getString(
																	R.string.txt_line_up));
										}
									} else {
										// No transfer is active and it is not complete, e.g. after
										// a restart: marks it paused and saves, and auto-uploads
										// own files that have not started.
										msg.sendStatus = -2;
										MessageManager.getInstance(ct)
												.saveIMMessage(msg);
										item.content.file.tvStatus
												.setText(ct.getResources()
														.getString(
																R.string.txt_continue));
										if (progress == 0) {
											if (msg.sendFlag) {
												handleFile(msg, SEND);
											} else {
												item.content.file.tvStatus
														.setText(ct.getResources()
																.getString(
																		R.string.txt_receive));
											}
										}
									}
									item.content.file.pgb.setProgress(progress);
								} else if ("IM_video".equals(type)) {
									// VIDEO
									item.content.text.setVisibility(View.GONE);
									item.content.image.setVisibility(View.GONE);
									item.content.record.vBase
											.setVisibility(View.GONE);
									item.content.file.vBase
											.setVisibility(View.GONE);
									item.content.share.vBase
											.setVisibility(View.GONE);
									item.content.video.vBase
											.setVisibility(View.VISIBLE);
									handlerVideoItem(item, msg);
								} else {
									// For images and voice, a complete transfer with status 0
									// becomes 1, and status 0 with nothing transferred starts the
									// transfer in either direction through handleFile.
									if (100 == progress
											&& 0 == msg.sendStatus) {
										msg.sendStatus = 1;
									} else if (progress == 0
											&& msg.sendStatus == 0) {
										handleFile(msg, SEND);
									}
									File f = new File(bean.path);
									// Media is shown only if the file exists and the message is
									// either own or fully received (status 1); otherwise the
									// content is rendered as text.
									if (f.exists()
											&& (1 == msg.sendStatus || msg.sendFlag)) {
										if ("IM_img".equals(type)) {
											// IMAGE
											item.content.text
													.setVisibility(View.GONE);
											item.content.image
													.setVisibility(View.VISIBLE);
											item.content.record.vBase
													.setVisibility(View.GONE);
											item.content.file.vBase
													.setVisibility(View.GONE);
											item.content.share.vBase
													.setVisibility(View.GONE);
											item.content.video.vBase
													.setVisibility(View.GONE);
											// 因为异步问题，每次设值前先判断下tag。
											if (String.valueOf(position).equals(
													item.content.image.getTag())) {
												ImageUtil.setImage(
														item.content.image,
														bean.path, null,
														ImageUtil.IMAGE_TYPE.CHAT_IMG);
											}
										} else if ("IM_audio"
												.equals(type)) {
											// AUDIO
											item.content.text
													.setVisibility(View.GONE);
											item.content.image
													.setVisibility(View.GONE);
											item.content.record.vBase
													.setVisibility(View.VISIBLE);
											item.content.file.vBase
													.setVisibility(View.GONE);
											item.content.share.vBase
													.setVisibility(View.GONE);
											item.content.video.vBase
													.setVisibility(View.GONE);
											if (msg.sendFlag) {
												item.content.record.ivPlay
														.setImageResource(anim_right[2]);
											} else {
												item.content.record.ivPlay
														.setImageResource(anim_left[2]);
											}
											try {
												String sLen = msg.content
														.optString("time", "1");
												int nLen = Integer
														.parseInt(sLen);
												item.content.record.tvTime
														.setText(sLen + '"');
												// Width grows 5 px per second and is capped at 250
												// above 40 s; e.g. 12 s gives 60, 50 s gives 250.
												if (nLen > 40) {
													item.content.record.tvSize
															.setWidth(250);
												} else {
													item.content.record.tvSize
															.setWidth((nLen) * 5);
												}
											} catch (NumberFormatException e) {
												LogUtil.exception(e);
											}
										}
									} else {
										// Falling back to "IM_txt" makes the text branch below
										// render the message content.
										type = "IM_txt";
									}
								}
							} else {
								// No transfer bean exists, so the message is rendered as text too.
								type = "IM_txt";
							}
						}
						if ("IM_share".equals(type)) {
							item.content.text.setVisibility(View.GONE);
							item.content.image.setVisibility(View.GONE);
							item.content.record.vBase
									.setVisibility(View.GONE);
							item.content.file.vBase.setVisibility(View.GONE);
							item.content.share.vBase.setVisibility(View.VISIBLE);
							item.content.video.vBase
									.setVisibility(View.GONE);
							JSONObject shareInfo = msg.content
									.optJSONObject("shareInfo");
							if (null != shareInfo) {
								ImageUtil.setImage(item.content.share.ivIcon,
										shareInfo.optString("imgUrl", ""),
										null, ImageUtil.IMAGE_TYPE.CHAT_IMG);
								item.content.share.tvTitle.setText(shareInfo
										.optString("title", ""));
								item.content.share.tvContent.setText(shareInfo
										.optString("content", ""));
							}
						}

						if ("IM_txt".equals(type)) {
							// TXT
							item.content.text.setVisibility(View.VISIBLE);
							item.content.image.setVisibility(View.GONE);
							item.content.record.vBase
									.setVisibility(View.GONE);
							item.content.file.vBase.setVisibility(View.GONE);
							item.content.share.vBase
									.setVisibility(View.GONE);
							item.content.video.vBase
									.setVisibility(View.GONE);
							// Matches emoji codes k_n_d_f000 to k_n_d_f099 and k_n_d_f100 to
							// k_n_d_f107, which ExpressionUtil replaces with images.
							String zhengze = "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";// zhengze
																					// 表情符号的正则表达式
							Pattern p;
							p = Pattern.compile(zhengze);
							// Matches link-like text with an optional http, https, ftp or file
							// scheme and at least one dot.
							String urlzhengze = "((https?|ftp|file)://)?[-A-Za-z0-9+]+[.][-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]+";
							Pattern p2 = Pattern.compile(urlzhengze);

							String contentMsg = msg.content.optString(
									"content", "");
							SpannableString content = new SpannableString(
									contentMsg);
							if (p.matcher(content).find()) {
								try {
									content = ExpressionUtil.txtToFace(ct,
											content, zhengze);
								} catch (Exception e) {
									LogUtil.exception(e);
								}
							}
							if (p2.matcher(content).find()) {
								Matcher m = p2.matcher(content);
								// 将每一个匹配到的链接设置为可点击的样式
								while (m.find()) {
									{
										int start = m.start();
										int end = m.end();
										String url = contentMsg.substring(
												start, end);
										Intent intent = new Intent(ct,
												WebViewActivity.class);
										if (!url.startsWith("http:")
												&& !url.startsWith("https:")) {
											url = "http://" + url;
										}
										intent.putExtra("htmlPath", url);
										content.setSpan(new IntentSpan(intent),
												start, end,
												Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
									}
								}
							}
							// LinkMovementMethod is needed for span clicks to fire, and the tag
							// hands the spanned text to the long-press listener.
							item.content.text.setText(content);

							item.content.text
									.setMovementMethod(LinkMovementMethod
											.getInstance());
							// 为后面的长按设置
							item.content.text.setTag(content);
						}

						// An own message still at status 0 that is neither being sent nor
						// transferring is marked failed, so a send lost across a restart shows the
						// retry icon.
						if ((msg.sendStatus == 0)
								&& msg.sendFlag
								&& !IMMsgCenter.isSending(msg.localId)
								&& !fileManager.isTransfering(msg.fileId)) {
							msg.sendStatus = -1;
							ct.sendFail(msg.localId);
						}
						// Status area: -2 hides it, -1 shows the error icon, 0 shows the spinner,
						// 1 hides it except for unread received voice and own messages with an
						// unread count.
						switch ((msg.sendStatus)) {
						case -2:
							item.status.vBase.setVisibility(View.GONE);
							break;
						case -1:
							item.status.vBase.setVisibility(View.VISIBLE);
							item.status.ivErr.setVisibility(View.VISIBLE);
							item.status.pgb.setVisibility(View.GONE);
							item.status.unRead.setVisibility(View.GONE);
							break;
						case 0:
							item.status.vBase.setVisibility(View.VISIBLE);
							item.status.pgb.setVisibility(View.VISIBLE);
							item.status.ivErr.setVisibility(View.GONE);
							item.status.unRead.setVisibility(View.GONE);
							break;
						case 1:
							// 正常状态，不显示按钮
							item.status.vBase.setVisibility(View.GONE);
							if (!msg.sendFlag
									&& msg.getReadFlag() == 0
									&& "IM_audio"
											.equals(type)) {
								item.status.vBase
										.setVisibility(View.VISIBLE);
								item.status.unRead
										.setVisibility(View.GONE);
								item.status.ivErr.setVisibility(View.GONE);
								item.status.pgb.setVisibility(View.GONE);
							}
							// 如果是自己的消息，并且未读，就展示未读的状态。
							if (msg.sendFlag && msg.getUnReadNumber() > 0) {
								if (1 != chattype
										&& 2 != chattype) {
									item.status.vBase
											.setVisibility(View.VISIBLE);
									item.status.unRead
											.setVisibility(View.GONE);
									item.status.ivErr.setVisibility(View.GONE);
									item.status.pgb.setVisibility(View.GONE);
									break;
								}
								item.status.vBase
										.setVisibility(View.VISIBLE);
								item.status.unRead
										.setVisibility(View.GONE);
								item.status.ivErr.setVisibility(View.GONE);
								item.status.pgb.setVisibility(View.GONE);
							}
							break;
						default:
							break;
						}

						// Listeners are recreated on each bind so they capture the message now
						// shown, not the one the recycled view held before.
						item.content.vBase
								.setOnClickListener(new ClickListener(msg, item));
						item.content.file.vBase
								.setOnClickListener(new ClickListener(msg, item));
						item.content.video.vBase
								.setOnClickListener(new ClickListener(msg, item));
						item.content.video.ivVideo
								.setOnClickListener(new ClickListener(msg, item));
						item.status.vBase
								.setOnClickListener(new ClickListener(msg, item));
						item.status.unRead
								.setOnClickListener(new ClickListener(msg, item));
						// Avatar click and long-press are wired only for received messages, and
						// only while ChatActivity.isOnClick is false.
						if (!ChatActivity.isOnClick) {
							if (!msg.sendFlag) {
								item.ivHead
										.setOnClickListener(new ClickListener(
												msg, item));
								item.ivHead
										.setOnLongClickListener(new HeadPortraitLongClickListener(
												ct, msg, mIMMessage));// 长按
							}
						}

						item.content.text
								.setOnLongClickListener(new TxtLongClickListener(
										ct, msg, mIMMessage));// 文本的长按复制、转发、删除
						item.content.vBase
								.setOnLongClickListener(new OhterLongClickListener(
										ct, msg, item, mIMMessage));// 其他的长按转发，删除
						item.content.file.vBase
								.setOnLongClickListener(new OhterLongClickListener(
										ct, msg, item, mIMMessage));// 文件的长按转发，删除
						item.content.video.vBase
								.setOnLongClickListener(new OhterLongClickListener(
										ct, msg, item, mIMMessage));// 视频的长按转发，删除
						item.content.video.ivVideo
								.setOnLongClickListener(new OhterLongClickListener(
										ct, msg, item, mIMMessage));// 视频缩略图的长按转发，删除

						// An unread received voice message shows the unread marker, overriding
						// what the status switch set.
						if ("IM_audio".equals(type)) {
							if (!msg.sendFlag && msg.getReadFlag() == 0) {
								item.status.vBase.setVisibility(View.VISIBLE);
								item.status.unRead.setVisibility(View.VISIBLE);
								item.status.ivErr.setVisibility(View.GONE);
								item.status.pgb.setVisibility(View.GONE);
							}
						}
						// Received videos never show the status spinner, whatever their status.
						if (!msg.sendFlag && "IM_video".equals(type)) {
							item.status.pgb.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					LogUtil.w("Exception", "", e);
				}
			}
		}
		return convertView;
	}

	/**
	 * Restarts the upload of an own video that is incomplete and neither running nor queued, shows
	 * its duration and size, and shows the thumbnail once the transfer reaches 100, otherwise a
	 * blank image with a progress bar.
	 */
	private void handlerVideoItem(ChatItem item, IMMessage msg) {

		Log.e("==", "handlerVideoItem item : " + item + " , msg : " + msg);
		if (msg != null) {
			IMFileManager.FileBean bean = fileManager.getFileBeanById(msg.fileId);
			if (bean != null) {
				int progress = fileManager.getTransPercentage(bean.id);

				if (!fileManager.isRunning(bean.id)
						&& !fileManager.isTransfering(bean.id)
						&& bean.pos != bean.size && msg.sendFlag) {
					handleFile(msg, SEND);
				}

				item.content.video.pgb.setProgress(progress);
				item.content.video.tvTime.setText(DateUtils.toTime(Integer
						.parseInt(msg.content.optString("time", "1"))));
				item.content.video.tvSize.setText(TextFormater
						.getDataSize(bean.size));
				if (progress == 100) {
					this.setImageDrawable(item.content.video.ivVideo,
							getThumbDrawable(bean));
					item.content.video.pgb.setVisibility(View.GONE);
				} else {

					Log.e("handlerVideo", " progress ");
					item.content.video.ivVideo.setImageDrawable(null);
					item.content.video.pgb.setVisibility(View.VISIBLE);
				}
			}

		}

	}

	/**
	 * Looks up the thumbnail in the memory cache by file path, then makes one from the local
	 * video, then loads one from bean.sha, caching any result. If all fail, the drawable has no
	 * bitmap.
	 */
	private BitmapDrawable getThumbDrawable(IMFileManager.FileBean bean) {

		WeakReference<Bitmap> wbt = new WeakReference<Bitmap>(
				ListImageCache.getCache().get(bean.path));
		if (wbt.get() == null) {
			wbt = getThumbLocal(bean.path);
			if (wbt == null || wbt.get() == null)
				wbt = new WeakReference<Bitmap>(ImageUtil.getBitmapFormUrl(bean.sha));
			if (wbt.get() != null)
				ListImageCache.getCache().put(bean.path, wbt.get());
		}
		BitmapDrawable drawable = new BitmapDrawable(ct.getResources(),
				wbt.get());
		// Before Honeycomb the recycling drawable from ImageCache is used; otherwise a plain
		// BitmapDrawable.
		if (ImageCache.hasHoneycomb()) {
			drawable = new BitmapDrawable(ct.getResources(), wbt.get());
		} else {
			drawable = new ImageCache.RecyclingBitmapDrawable(ct.getResources(),
					wbt.get());
		}
		return drawable;
	}

	/**
	 * Returns null for an empty path; ThumbnailUtils builds a small MICRO_KIND frame and may
	 * return null for unreadable files.
	 */
	private WeakReference<Bitmap> getThumbLocal(String path) {
		return TextUtils.isEmpty(path) ? null : new WeakReference<Bitmap>(
				ThumbnailUtils.createVideoThumbnail(path,
						MediaStore.Video.Thumbnails.MICRO_KIND));

	}

	/**
	 * Sets the given drawable directly on the image view.
	 */
	private void setImageDrawable(ImageView imageView, Drawable drawable) {
		// Transition drawable with a transparent drawable and the final
		// drawable
		final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
				new ColorDrawable(android.R.color.transparent), drawable });
		imageView.setImageDrawable(drawable);
	}

	/**
	 * True only when the path exists; any exception, such as a null path, gives false.
	 */
	public boolean fileIsExists(String strFile) {
		boolean result = false;
		try {
			File f = new File(strFile);
			if (f.exists()) {
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Link span holding a prepared web-view intent; a click starts it through AppManager, and
	 * links are drawn blue, not underlined and with no background.
	 */
	public class IntentSpan extends ClickableSpan implements ParcelableSpan {
		private Intent mIntent;

		public IntentSpan(Intent i) {
			mIntent = i;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Nothing is written, so the stored intent is not kept when the span is parcelled.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}

		@Override
		public int getSpanTypeId() {
			return 100;
		}
		public int getSpanTypeIdInternal() { return getSpanTypeId(); }
		public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }

		@Override
		public void onClick(View widget) {
			AppManager.getAppManager().startActivity(ct, mIntent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(Color.BLUE);
			ds.setUnderlineText(false);
			ds.bgColor = 0;
		}
	}
}
