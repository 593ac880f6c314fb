/*
 * Binds each ModuleFunc to a grid cell with a title, a badge count, an icon and a download
 * overlay, and fetches and unpacks its HTML zip package when needed. getView starts a download
 * when the unpacked folder is missing or when preferences mark the zip URL for update. downloadZip
 * uses a DataCache entry keyed by the function id as an in-flight guard. Download and image
 * callbacks find their views in the owning grid by tags built from URLs, because recycled cells
 * may now show other items. After a successful unzip the archive is deleted, the update mark is
 * cleared and the grid is redrawn.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.activity.fragment.HomeFragment;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.ModuleFunc;
import com.selvono.network.manager.AsyImageLoader;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * module_func_adapter
 * 
 * 
 */
public class ModuleFuncAdapter extends BaseAdapter {

	/**
	 * Holds the module's own list object passed by ModuleAdapter, not a copy.
	 */
	private List<ModuleFunc> moduleFuncList = new ArrayList<ModuleFunc>();
	private Context ct;
	/**
	 * Size hint passed to AsyImageLoader for every icon.
	 */
	private Point mPoint = new Point(120, 120);
	/**
	 * Owning grid; callbacks search only inside it by tag, so they cannot update views of other
	 * sections.
	 */
	private GridView mGridView;

	public ModuleFuncAdapter(List<ModuleFunc> moduleFuncList, Context c,
			GridView gv) {
		this.moduleFuncList = moduleFuncList;
		ct = c;
		mGridView = gv;
	}

	@Override
	public int getCount() {
		return moduleFuncList != null ? moduleFuncList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return moduleFuncList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHoler {
		ImageView icon = null;
		TextView newimg = null;
		TextView bubbleText = null;
		ProgressBar progressBar = null;
		RelativeLayout relativeLayout = null;
		TextView delimg = null;
		RelativeLayout moduleFunc;// 整个moduleFunc
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHoler hoder;
		if (convertView == null) {
			hoder = new ViewHoler();
			convertView = View.inflate(ct, R.layout.item_module_func, null);
			hoder.icon = (ImageView) convertView
					.findViewById(com.photoselector.R.id.icon);
			hoder.newimg = (TextView) convertView
					.findViewById(R.id.newimage);
			hoder.moduleFunc = (RelativeLayout) convertView
					.findViewById(R.id.module_func_area);
			hoder.delimg = (TextView) convertView.findViewById(R.id.del_image);
			hoder.bubbleText = (TextView) convertView
					.findViewById(com.photoselector.R.id.text);
			hoder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.func_item_progressbar);
			hoder.relativeLayout = (RelativeLayout) convertView
					.findViewById(R.id.fun_item_progress_rlayout);
			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoler) convertView.getTag();
		}

		final ModuleFunc mFunc = moduleFuncList.get(position);
		hoder.bubbleText.setText(mFunc.getFtitle());
		// A DataCache string under the function key overrides the entity's count and must parse as
		// an int. For example, a cached "5" shows 5 even if the entity says 0, while zero or less
		// hides the badge.
		int newmsg = mFunc.getNewmag();
		String msg = (String)DataCache.getInstance().get(mFunc.getFunckey());
		if(!Util.isNull(msg)){
			newmsg = Integer.parseInt(msg);
		}
		if (newmsg > 0) {// 小气泡
			try {
				hoder.newimg.setVisibility(View.VISIBLE);
				hoder.newimg.setText(String.valueOf(newmsg));
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		} else {
			hoder.newimg.setVisibility(View.GONE);
		}

		// In edit mode, removable cells swap the badge for the delete marker, FIX cells keep the
		// badge, and every cell shakes.
		if (HomeFragment.getActionBarRightTxt().equals("完成")) {
			if ("FIX".equals(mFunc.getFStatus())) {
				hoder.delimg.setVisibility(View.GONE);
			} else {
				hoder.newimg.setVisibility(View.GONE);
				hoder.delimg.setVisibility(View.VISIBLE);
			}
			Animation operatingAnim = AnimationUtils.loadAnimation(ct,
					R.anim.doudong);
			hoder.moduleFunc.startAnimation(operatingAnim);

		} else {
			hoder.delimg.setVisibility(View.GONE);
		}

		String imgUrl = mFunc.getFicon();
		if (Util.isNull(imgUrl)) {
			hoder.icon.setImageResource(R.drawable.default_app);
		} else {
			// The full icon URL is also the view's tag. A recycled cell gets a new tag, so a late
			// callback for the old URL finds no view and changes nothing.
			imgUrl = AppContext.getInstance().getAppHost() + imgUrl;
			hoder.icon.setTag(imgUrl);
			AsyImageLoader.setImage(hoder.icon, R.drawable.default_app, imgUrl,
					mPoint, new AsyImageLoader.NetImgCallBack() {

						@Override
						public void resultImgCall(Bitmap bitmap, String imgPath) {
							ImageView view = (ImageView) mGridView
									.findViewWithTag(imgPath);
							if (view != null) {
								if (bitmap != null) {
									view.setImageBitmap(bitmap);
								}
							}
						}
					});
		}

		// 模块下载
		String zipUrl = mFunc.getZip();
		if (!Util.isNull(zipUrl)) {
			// The tags use the zip URL exactly as stored, which is what the download callbacks
			// rebuild by removing the app host from the path.
			hoder.progressBar.setTag("progressBar" + zipUrl);
			hoder.relativeLayout.setTag("relativeLayout" + zipUrl);
			String zipFileName = zipUrl.substring(zipUrl.lastIndexOf("_") + 1,
					zipUrl.lastIndexOf("."));
			// 判断解压包是否存在
			File unZipFile = new File(FilePathUtils.getDefaultUnzipFile(),
					zipFileName);
			// A missing folder, or a preference key equal to the zip URL, triggers a download;
			// downloadFinish removes that key after a successful unzip.
			if (!unZipFile.exists()) {// 解压包不存在
				hoder.relativeLayout.setVisibility(View.VISIBLE);
				downloadZip(mFunc.getFid(), zipUrl);// 从服务器下载
			} else {
				if (PreferenceUtils.getInstance().isContains(mFunc.getZip())) {// 是否需要更新
					hoder.relativeLayout.setVisibility(View.VISIBLE);
					downloadZip(mFunc.getFid(), zipUrl);
				} else {
					hoder.relativeLayout.setVisibility(View.GONE);
				}
			}
		} else {
			hoder.relativeLayout.setVisibility(View.GONE);
		}
		// 重试下载
		hoder.relativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the in-flight guard first, because otherwise downloadZip would return
				// without doing anything.
				DataCache.getInstance().remove(mFunc.getFid());
				downloadZip(mFunc.getFid(), mFunc.getZip());
			}
		});
		return convertView;
	}

	// 下载并解压功能包资源
	private void downloadZip(String key, String zipUrl) {
		// The first call for a key marks it and starts the download, and later calls, including
		// every rebind of the same cell, do nothing while the entry exists. Nothing here removes
		// the entry, so only the retry click clears it.
		if (DataCache.getInstance().get(key) == null) {
			DataCache.getInstance().put(key, true);
			String url = AppContext.getInstance().getAppHost() + zipUrl;
			DownloadFileManager.downloadFile(ct, url,
					new DownloadFileManager.DownloadListenner() {

						@Override
						public void downloadError(String path) {

						}

						@Override
						public void downloadBegin(String path, int allSize) {
							// The app host is removed from the callback path to rebuild the tag,
							// which matches only when the path is exactly the host plus the zip
							// URL.
							ProgressBar pro = (ProgressBar) mGridView
									.findViewWithTag("progressBar"
											+ path
													.replace(
															AppContext
																	.getInstance()
																	.getAppHost(),
															""));
							if (pro != null) {
								pro.setMax(allSize);
							}
						}

						@Override
						public void downloadProgress(String path, int pro) {
							String keyPath = path.replace(AppContext
									.getInstance().getAppHost(), "");
							ProgressBar pb = (ProgressBar) mGridView
									.findViewWithTag("progressBar" + keyPath);
							if (pb != null) {
								pb.setProgress(pro);
							}
						}

						@Override
						public void downloadFinish(String path, File file) {
							try {
								// Unpacks into the shared unzip directory. Only on reported
								// success is the zip deleted, the update mark removed and the
								// overlay hidden; on failure the overlay stays, so the user can
								// retry.
								boolean fresult = Util.unZipResourcePackage(
										file,
										FilePathUtils.getDefaultUnzipFile()
												+ "/");
								if (fresult) {
									if (file.exists()) {
										file.delete();// 删除下载的zip
									}
									String keyPath = path.replace(AppContext
											.getInstance().getAppHost(), "");
									PreferenceUtils.getInstance().remove(
											keyPath);
									RelativeLayout layout = (RelativeLayout) mGridView
											.findViewWithTag("relativeLayout"
													+ keyPath);
									if (layout != null) {
										layout.setVisibility(View.GONE);
									}
									notifyDataSetChanged();
								}
							} catch (Exception e) {
								LogUtil.exception(e);
							}
						}
					});
		}
	}

}
