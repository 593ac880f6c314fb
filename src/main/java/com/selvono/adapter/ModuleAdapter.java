/*
 * Renders each home-screen Module as a titled section whose GridView is filled by a
 * ModuleFuncAdapter, then acts on taps in those grids. A tap does one of three things. While the
 * home action bar shows the edit-mode text that a long-press sets, it offers to unsubscribe.
 * Otherwise a NATIVE function launches its installed package or offers to download it, and any
 * other function opens a URL or an unpacked local HTML package in WebViewActivity. A successful
 * unsubscribe request removes the function from the database, from every module in the list and
 * from HomeFragment before redrawing.
 */
package com.selvono.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.selvono.RequestConfig;
import com.selvono.activity.WebViewActivity;
import com.selvono.activity.fragment.HomeFragment;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.network.manager.RequestTask;
import com.selvono.network.utils.FilePathUtils;
import com.selvono.utils.AppManager;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.KndDownLoadManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页模块的adapter
 * 
 */
public class ModuleAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Backing list, replaced wholesale by refreshList; getCount treats null as empty, but getItem,
	 * getView and the click handlers assume it is non-null.
	 */
	private List<Module> moduleList = null;
	private AccountDao accountDao;
	/**
	 * Readable handle taken once from the AccountDao helper and reused by every successful
	 * unsubscribe's deleteFunction call.
	 */
	private SQLiteDatabase db;

	public ModuleAdapter(List<Module> moduleList, Context c) {
		this.moduleList = moduleList;
		this.mContext = c;
		this.accountDao = new AccountDao(mContext);
		this.db = accountDao.getDbOpenHelper().getReadableDatabase();
	}

	@Override
	public int getCount() {
		return moduleList != null ? moduleList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return moduleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across refreshList.
		return position;
	}

	/**
	 * 获得所有数据源
	 * 
	 * @return
	 */
	public List<com.selvono.entity.Module> getAllbindData() {
		return moduleList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler hoder = null;
		if (position == 0) {

			Log.e("Log", moduleList.toString());

		}
		// New rows inflate item_module and cache the title and grid views in the tag; recycled
		// rows reuse the cached views.
		if (convertView == null) {

			hoder = new ViewHoler();
			convertView = View.inflate(mContext, R.layout.item_module, null);
			hoder.moduleTitle = (TextView) convertView
					.findViewById(R.id.item_module_title);
			hoder.mGridView = (GridView) convertView
					.findViewById(R.id.item_module_grid);

			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoler) convertView.getTag();
		}
		final Module module = moduleList.get(position);
		// The workspace module is shown under a different fixed title; every other module shows
		// its own title unchanged.
		if ("工作区".equals(module.getModuleTitle())) {
			hoder.moduleTitle.setText("我的应用");
		} else {
			hoder.moduleTitle.setText(module.getModuleTitle());

		}

		List<ModuleFunc> moduleFuncs = module.getModuleFuncs();
		// A new child adapter and new listeners are built on every bind, so the grid always shows
		// the module's current function list; the grid is passed in so the child can find its
		// image and progress views by tag.
		ModuleFuncAdapter adapter = new ModuleFuncAdapter(moduleFuncs,
				mContext, hoder.mGridView);
		hoder.mGridView.setAdapter(adapter);

		// The listener captures this row's position, which later selects the module from
		// moduleList for unsubscribe, so it is only valid while the list keeps its order.
		hoder.mGridView.setOnItemClickListener(new ItemListener(moduleFuncs,
				module.getmId(), position));
		hoder.mGridView.setOnItemLongClickListener(new ItemLongClickListener());
		return convertView;

	}

	private static class ViewHoler {

		public TextView moduleTitle;
		public GridView mGridView;
	}

	private class ItemListener implements AdapterView.OnItemClickListener {
		private List<ModuleFunc> moduleFuncs = null;
		private int index;
		private String mid;

		public ItemListener(List<ModuleFunc> moduleFuncs, String mid, int index) {
			this.moduleFuncs = moduleFuncs;
			this.mid = mid;
			this.index = index;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Taps inside the double-click window are dropped completely, including the
			// UserCollection call.
			if (CommonUtils.isFastDoubleClick()) {
				// 快速点击不做任何事件
			} else {
				final ModuleFunc moduleFunc = moduleFuncs.get(position);

				// Recorded before branching, so every accepted tap is counted whatever action
				// follows.
				UserCollection.menu(mContext, moduleFunc.getFid(),
						moduleFunc.getFtitle());
				// Edit mode is read from the action bar text that ItemLongClickListener sets; in
				// that mode a tap never opens the function.
				if (HomeFragment.getActionBarRightTxt().equals("完成")) {
					unsubcribe(moduleList.get(index), moduleFunc);
				} else {
					// Only type NATIVE maps to an Android package; every other type, including
					// null, goes to the web branch.
					if(moduleFunc.getType()!=null&&moduleFunc.getType().equals("NATIVE")){
						String packageName = moduleFunc.getAndroidPackage();
						if(packageName!=null&&packageName.equals("")){
							ToastUtil.showToast(mContext, "该应用缺少必要的Android包名，请联系管理员解决");
						}else{
							String addres = moduleFunc.getAddress();
							// For a package that is not installed, an address ending in ".ipa"
							// only shows a notice, and anything else leads to the download
							// confirmation.
							if (!Util.isAvilible(mContext, packageName)) {
								if (addres.endsWith(".ipa")) {
									ToastUtil.showToast(mContext,
											"Android功能包正在开发中，请耐心等待！");
								} else {
									// Absolute http or https addresses are used as they are. A
									// relative address is appended to the host stored under
									// "app_download_host_key", or to the built-in default, so
									// "/apps/x.apk" becomes that host plus "/apps/x.apk".
									final String downloadAddress = addres
											.startsWith("http://") || addres.startsWith("https://") ? addres
											: PreferenceUtils.getInstance().getString("app_download_host_key", "http://mobile.corp.example:17788/mxm")
													+ moduleFunc
															.getAddress();
									// getSize must hold a decimal byte count, because
									// Long.parseLong throws NumberFormatException on anything
									// else.
									long size = Long.parseLong(moduleFunc
											.getSize());
									final String allapkSize = Util
											.formatFileLen(size);
									AlertDialog.Builder sbr = new AlertDialog.Builder(
											mContext);
									sbr.setTitle(R.string.exit_prompt_title);
									sbr.setMessage("该功能未下载，下载该功能需要"
											+ allapkSize + "，是否确定下载？");
									sbr.setPositiveButton(
											R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The file name is the text after the last slash,
													// for example "app.apk" from ".../files/app.apk". A
													// file already saved under that name is opened
													// rather than downloaded again.
													String fileName = downloadAddress
															.substring(
																	downloadAddress
																			.lastIndexOf("/") + 1,
																	downloadAddress
																			.length());
													File file = new File(
															FilePathUtils
																	.getDefaultFilePath(mContext),
															fileName);
													if (file.exists()) {
														com.selvono.im.util.FilePathUtils
																.openFile(
																		mContext,
																		file);
													} else {
														ToastUtil
																.showToast(
																		mContext,
																		"开始下载应用");
														// Hands the resolved URL and the target file name to
														// KndDownLoadManager.
														KndDownLoadManager
																.getInstance()
																.startNotiUpdateTask(
																		mContext,
																		downloadAddress,
																		fileName);
														dialog.dismiss();
													}
												}
											});
									sbr.setNegativeButton(R.string.cancel,
											null);
									sbr.create().show();
								}
							} else {
								Util.doStartApplicationWithPackageName(
										mContext, packageName);
							}
						}
					}else{
						// A non-empty interface URL takes priority: it is opened directly, and the
						// zip package is never checked.
						String urlPath = moduleFunc.getInterfaceUrl();
						if(!Util.isNull(urlPath)){
							Intent intent = new Intent(mContext, WebViewActivity.class);
							intent.putExtra("htmlPath", urlPath);
							AppManager.getAppManager().startActivity(
									mContext, intent);
							return;
						}
						String zipUrl = moduleFunc.getZip();
						if (Util.isNull(zipUrl)) {
							ToastUtil.showToast(mContext,"html文件地址为空!");
						} else {
							try {
								// The package folder name is the text between the last "_" and the
								// last "."; for example, "res/pkg_12345.zip" gives "12345". If the
								// URL lacks these characters in that order, substring throws, and
								// the catch below logs it.
								final String zipFileName = zipUrl.substring(zipUrl.lastIndexOf("_") + 1, zipUrl.lastIndexOf("."));
								// 判断解压包是否存在
								String  pathhtml = com.selvono.utils.FilePathUtils.getDefaultUnzipFile()+ "/" +zipFileName+"/index.html";
								File indexFile = new File(pathhtml);
								// When index.html is missing, confirming deletes the whole
								// unpacked folder and rebinds. ModuleFuncAdapter then finds the
								// folder absent and starts a fresh download.
								if(!indexFile.exists()){
									AlertDialog.Builder abuilder = new AlertDialog.Builder(mContext);
									abuilder.setMessage("发现文件已被删除，点击重新下载");
									abuilder.setPositiveButton(mContext.getString(android.R.string.ok),new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,int which) {
													try {	
														String fileUrl = com.selvono.utils.FilePathUtils.getDefaultUnzipFile()+ "/" + zipFileName;
														com.selvono.utils.FilePathUtils.deletefile(fileUrl);
													} catch (Exception e) {
														e.printStackTrace();
													}
													notifyDataSetChanged();
												}
											});
									abuilder.show();
								}else{
									if (DataCache.getInstance().get(mid) != null) {
										boolean result = (Boolean) DataCache.getInstance().get(mid);
										if (!result) {
											ToastUtil.showToast(mContext,
													"重新下载公共资源文件!");
											mContext.sendBroadcast(new Intent(
													PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP));
										}
									} else {
										Intent intent = new Intent(mContext,
												WebViewActivity.class);
										intent.putExtra(
												"htmlPath",
												"file://"
														+ com.selvono.utils.FilePathUtils
																.getDefaultUnzipFile()
														+ "/" + zipFileName
														+ "/index.html");
										AppManager.getAppManager().startActivity(
												mContext, intent);
									}
								}
							} catch (Exception e) {
								LogUtil.exception(e);
							}
						}
					}
					
				}
			}
		}
	}

	// 刷新列表
	public void refreshList(List<com.selvono.entity.Module> moduleList) {
		// Keeps the caller's list reference rather than a copy, then redraws every section.
		this.moduleList = moduleList;
		notifyDataSetChanged();
	}

	/**
	 * 长按进入编辑模式
	 */
	private class ItemLongClickListener implements
			AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Switches the action bar to the edit-mode text, then redraws so each grid shows
			// delete markers and the shake animation. Returning true consumes the press, so no
			// click follows it.
			HomeFragment.getActionBar().setRightTxtOnly("完成");
			notifyDataSetChanged();
			return true;
		}
	}

	// 显示取消订阅对话框
	private void unsubcribe(final Module module, final ModuleFunc moduleFunc) {
		// Functions with status FIX cannot be unsubscribed; for them only an informational dialog
		// is shown.
		if (moduleFunc.getFStatus() != null
				&& moduleFunc.getFStatus().equals("FIX")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("温馨提示");
			builder.setMessage("固定功能包不能取消订阅");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dia = builder.create();
			dia.setCanceledOnTouchOutside(true);
			dia.setCancelable(true);
			dia.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("温馨提示");
			builder.setMessage("是否取消订阅？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								int which) {
							// 删除功能
							final RequestConfig.SubscribeInfo pubUrl = new RequestConfig.SubscribeInfo();
							// The server receives the fid up to its first "_", so "42_3" is sent
							// as "42", and a fid without "_" is sent whole.
							String appId = moduleFunc.getFid();
							int index = appId.indexOf("_");
							if (index > -1 && index < appId.length()) {
								appId = appId.substring(0, index);
							}
							pubUrl.param.put("appId", appId);
							pubUrl.param.put("type", moduleFunc.getType());
							pubUrl.param.put("action", "delete");
							RequestTask task = new RequestTask(mContext,
									new RequestTask.RequestListener() {

										@Override
										public void responseResult(JSONObject json) {
											// A missing or non-true status counts as failure, and
											// local data changes only when the server reports
											// success.
											boolean status = json.optBoolean(
													"status", false);
											if (status) {
												accountDao.deleteFunction(db,
														moduleFunc.getFid());
												// Removes the function from its owning module; if
												// that leaves the module empty, the module row is
												// also deleted by its mid.
												module.getModuleFuncs().remove(
														moduleFunc);

												if (module.getModuleFuncs()
														.size() == 0) {
													JSONObject jo = new JSONObject();
													try {
														jo.put("mid",
																module.getmId());
														accountDao
																.deleteModule(jo);
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												accountDao.findWorkModule();
												// Rebuilds every module's list without any function
												// that has the same fid, so copies of it in other
												// sections disappear too. The new lists replace the
												// old ones, and the adapters rebuilt by
												// notifyDataSetChanged pick them up.
												for (Module om : moduleList) {
													List<ModuleFunc> newfunc = new ArrayList<ModuleFunc>();
													for (ModuleFunc oFunc : om
															.getModuleFuncs()) {
														if (!moduleFunc
																.getFid()
																.equals(oFunc
																		.getFid())) {
															newfunc.add(oFunc);
														}
													}
													om.setModuleFuncs(newfunc);
												}
												// HomeFragment is told the fid cut at the last "_"
												// instead of the first, so "42_3_1" sends "42" to
												// the server but refreshes "42_3".
												int index = moduleFunc
														.getFid().lastIndexOf(
																"_");
												String fId = index > -1 ? moduleFunc
														.getFid().substring(0,
																index) : moduleFunc.getFid();
												HomeFragment.refrshListId(fId);
												HomeFragment
														.removeList(moduleFunc
																.getFid());
												notifyDataSetChanged();
												ToastUtil.showToast(mContext,
														"取消订阅成功");
											} else {
												ToastUtil.showToast(mContext,
														"取消订阅失败");
											}
										}

										@Override
										public void responseException(
												String description) {
											ToastUtil.showToast(mContext,
													"取消订阅失败");
										}
									}, false, "", "取消订阅");
							task.execute(pubUrl);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dia = builder.create();
			dia.setCanceledOnTouchOutside(true);
			dia.setCancelable(true);
			dia.show();
		}
	}

}
