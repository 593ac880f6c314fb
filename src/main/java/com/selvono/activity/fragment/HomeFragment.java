/*
 * Drives a workbench screen that lists module groups through a ModuleAdapter, with a built-in
 * "常用应用" group (id "0") holding the user's favourite functions, which are removed from the other
 * groups. Favourites live in static id lists saved to PreferenceUtils under "fid" and "commonId",
 * and they change through a local broadcast that carries a fid and an operation. Groups are read
 * from DataCache "function_key" after AccountDao.findWorkModule, and refreshWorkShop sends server
 * changes to the database in the background before redrawing. Public resource zips from
 * "public_function_key" are downloaded and unzipped while a progress bar loops. onActivityCreated
 * must run initView before initData, because initData sets the adapter on the list that initView
 * finds.
 */
package com.selvono.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.activity.WebViewActivity;
import com.selvono.adapter.ModuleAdapter;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.im.adapter.AddressBookAdapter;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.utils.ViewPagerSlideUtils;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工作台页面
 */
public class HomeFragment extends Fragment  {

	/**
	 * Root view inflated in onCreateView; the other views are looked up through the activity
	 * rather than through this view.
	 */
	private View mContentView;

	

	private ListView mListView;

	private ProgressBar mProgressBar;

	/**
	 * Loop condition of the animation thread; stopAnimation clears it to end that thread.
	 */
	private boolean isLoadBar;

	

	private ModuleAdapter mModuleAdapter;

	/**
	 * Groups handed to the adapter; each refresh clears, refills and sorts it with
	 * Collections.sort.
	 */
	private List<Module> mModuleList = new ArrayList<Module>();

	

	private ViewPagerSlideUtils mPagerSlideUtils;

	/**
	 * Plain function ids of the favourites, public and static so other classes can read them;
	 * initData rebuilds it from "commonId".
	 */
	public static List<String> workFavoriteFuncs=new ArrayList<String>();

	
	/**
	 * Favourite functions; newModule holds this same list, so adding or removing here changes the
	 * common group directly.
	 */
	private List<ModuleFunc> moduleFuncs  = new ArrayList<ModuleFunc>();
	private  List<AddressBookAdapter.ContactItem> users = new ArrayList<AddressBookAdapter.ContactItem>();
	private Map<String,String> mapAdded = new HashMap<String,String>();
	/**
	 * Last function looked up for a favourite; showModules checks its fid.
	 */
	private ModuleFunc moduleFunc = new ModuleFunc();
	private AccountDao mAccountDao = null;
	/**
	 * The common-apps group, titled "常用应用" with id "0", which is placed into mModuleList only when
	 * it has functions.
	 */
	private Module newModule = new Module();
	/**
	 * Static so the static action-bar helpers can reach it; it stays null until initView runs.
	 */
	private static ActionBar bar;
	
	private View vHead;
	/**
	 * animaTag counts downloads begun and animaNum counts downloads that finished or failed; when
	 * the two match, the progress bar stops.
	 */
	private int animaTag;
	private int animaNum;

	/**
	 * Id of the "工作区" module, or "1" when there are no modules or a "服务应用" module is met;
	 * onHiddenChanged publishes it as "hid".
	 */
	private String hId;
	/**
	 * Favourite ids with "_HYBRID" appended, the form AccountDao.getModuleFunc is given; saved
	 * under "fid".
	 */
	public static List<String> fIds = new ArrayList<String>();
	/**
	 * Plain favourite ids saved under "commonId", kept alongside workFavoriteFuncs.
	 */
	static List<String> commonIds = new ArrayList<String>();
	private String workFid;
	
	/*
	 * 注册广播
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP.equals(action)) {
				// Resets both counters so the begin and finish counts compare within this download
				// round only.
				animaTag = 0;
				animaNum = 0;
				startDownOtaFuncZip();// 开始下载ota公共资源包
			}
			else if(PubConstant.REFRESH_QIPAO.equals(action)){
				mModuleAdapter.notifyDataSetChanged();
			}else if (PubConstant.REFRESH_WORKSHOP.equals(action)){
				refreshWorkShop();
			}else if("common_work_funs".equals(action))
			{
				// The broadcast carries the plain id; the stored function id gets "_HYBRID"
				// appended, so "42" is looked up as "42_HYBRID".
				workFid = intent.getStringExtra("fid");
				String hFid =workFid+"_HYBRID";
				// The intent must carry an "operation" extra; any value other than "add" is
				// handled as a removal.
				if(intent.getStringExtra("operation").equals("add"))
				{
					// Also overwrites the moduleFunc field, which showModules later checks for a
					// null fid.
					moduleFunc=mAccountDao.getModuleFunc(hFid);
					moduleFuncs.add(moduleFunc);
					fIds.add(hFid);
					workFavoriteFuncs.add(workFid);
					commonIds.add(workFid);
					newModule.setModuleFuncs(moduleFuncs);
					// Persists both id lists so that initData can rebuild the favourites on the
					// next start.
					PreferenceUtils.getInstance().putList("fid",fIds);
					PreferenceUtils.getInstance().putList("commonId",commonIds);
					mModuleAdapter.notifyDataSetChanged();
				}else
				{
					fIds.remove(hFid);
					commonIds.remove(workFid);
					// Drops only the first matching id; the break stops the loop right after the
					// removal shifts the indexes.
					for(int i=0;i<workFavoriteFuncs.size();i++)
					{
					   String id =workFavoriteFuncs.get(i);
					   if(id.equals(workFid))
					   {
						   workFavoriteFuncs.remove(i);
						   break;
					   }
					}
					PreferenceUtils.getInstance().putList("commonId",commonIds);
					PreferenceUtils.getInstance().putList("fid",fIds);
					List<ModuleFunc> modFun = newModule.getModuleFuncs();
					// 查找并移除对应的常用应用
					int index=0;
					// Matches by fid rather than by equals; if nothing matches, index ends equal
					// to the size and the check below skips the removal.
					for(ModuleFunc mf:modFun){
						if(hFid.equals(mf.getFid())){
							break;
						}
						index++;
					}
					if(index < modFun.size()){
						modFun.remove(index);
					}
					mModuleAdapter.notifyDataSetChanged(); 
				}															
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without attaching to the container; the fragment framework adds the returned
		// view.
		mContentView = inflater.inflate(R.layout.activity_tab_work, container, false);
		return mContentView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must come first: initData uses mListView and may start downloads that touch
		// mProgressBar.
		initView();
		initData();
		initReceiver();
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP);
		filter.addAction(PubConstant.REFRESH_QIPAO);
		filter.addAction(PubConstant.REFRESH_WORKSHOP);
		filter.addAction("common_work_funs");
		Util.registerLocalReceiver(getActivity(), receiver, filter);
	}

	private void initData(){
		// onResume also uses this DAO, so it relies on onActivityCreated running before onResume.
		mAccountDao = new AccountDao(getActivity());
		//初始化常用应用
		List<String> commonFid = PreferenceUtils.getInstance().getList("fid");
		
		// Each saved "_HYBRID" id is looked up in the database and appended to moduleFuncs,
		// keeping the saved order.
		if(commonFid.size()!=0&&commonFid!=null){
			fIds.clear();
			fIds.addAll(commonFid);
			for(int i=0;i<commonFid.size();i++){
				String Fid = commonFid.get(i);
				moduleFunc = mAccountDao.getModuleFunc(Fid);
				moduleFuncs.add(moduleFunc);
				
			}
			
		}
		
		List<String> commonId = PreferenceUtils.getInstance().getList("commonId");
		// workFavoriteFuncs is always cleared, but commonIds is replaced only when the saved
		// "commonId" list is non-empty.
		workFavoriteFuncs.clear();
		if(commonId.size()!=0&&commonId!=null)
		{
			commonIds.clear();
			commonIds.addAll(commonId);
			for(int i=0;i<commonId.size();i++)
			{
				String id = commonId.get(i);
				workFavoriteFuncs.add(id);
			}
		}	
		@SuppressWarnings("unchecked")
		List<Module> modules = (List<Module>) DataCache.getInstance().get("function_key");
		
		// With no cached modules, hId falls back to "1" and "hid" is stored as the Integer 1.
		if(modules == null){
			hId = "1";
			DataCache.getInstance().put("hid", 1);
		}

		newModule.setModuleTitle("常用应用");
		newModule.setmId("0");
		newModule.setModuleFuncs(moduleFuncs);
		
		mModuleList.clear();
		// For each non-empty module, its favourite functions are removed by equals and the module
		// is added; "服务应用" is then taken out again and sets hId to "1", "工作区" sets hId to its own
		// id and clears "sid", and empty modules are skipped.
		for(int i=0;modules != null && i<modules.size();i++){
			Module module = modules.get(i);
			if(moduleFuncs == null || moduleFuncs.size()==0){
				mModuleList.remove(newModule);
			}else{
				if(!mModuleList.contains(newModule)){
					mModuleList.add(newModule);
				}
			}
			if((module != null)&&module.getModuleFuncs()!=null&& module.getModuleFuncs().size()>0){
				// Removes from the cached module's own list, so the objects held in DataCache
				// change too.
				for (ModuleFunc Funcs : moduleFuncs) {
					if(module.getModuleFuncs().contains(Funcs)){
						module.getModuleFuncs().remove(Funcs);
					}
				}
				mModuleList.add(module);
				if(module.getModuleTitle().equals("服务应用")){
					mModuleList.remove(module);
					hId = "1";
					DataCache.getInstance().put("hid", 1);
				}
				if(module.getModuleTitle().equals("工作区")){
					hId=module.getmId().toString();
					DataCache.getInstance().put("hid", module.getmId());
					DataCache.getInstance().remove("sid");
				}
			}else{
				mModuleList.remove(module);
			}
		}
		Collections.sort(mModuleList);
		mModuleAdapter=new ModuleAdapter(mModuleList, getActivity());
		mListView.setAdapter(mModuleAdapter);
		// Downloads start only after the list is shown; "refrsh_contant_list" goes out through a
		// global broadcast, not the local one.
		startDownOtaFuncZip();// 开始下载ota公共资源包
		getActivity().sendBroadcast(new Intent("refrsh_contant_list"));
	}

	private void initView(){

		mProgressBar = (ProgressBar) getActivity().findViewById(R.id.main_tab_work_bar);

		mListView = (ListView) getActivity().findViewById(R.id.main_tab_work_list);

		bar = (ActionBar) getActivity().findViewById(R.id.work_actionbar);
		bar.setLeftGongOrVisibility(View.GONE);
		bar.setTitle(R.string.main_worksop);
		bar.setRightImage(R.drawable.ic_zengjia);
		bar.setRightTxt("");
		// Empty right text means add mode, which opens the app center; "完成" means edit mode, and
		// tapping it ends editing and rebuilds the list.
		bar.setRightListenner(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(bar.getRightTxt().toString().equals("")){
					// The app center page is expected under the unzip folder; while it is missing,
					// the tap starts the downloads instead.
					String path = FilePathUtils.getDefaultUnzipFile() + File.separator + "appCenter/index.html";
					if(!new File(path).exists()){
						ToastUtil.showToast(getActivity(), "正在下载功能包");
						startDownOtaFuncZip();// 开始下载ota公共资源包
					}else{
						Intent intent = new Intent(getActivity(),WebViewActivity.class);
						intent.putExtra("htmlPath", "file://" + path);
						AppManager.getAppManager().startActivity(getActivity(), intent);
					}
				}else{
					 if(bar.getRightTxt().equals("完成")){
							bar.setRightImage(Integer.valueOf(R.drawable.ic_zengjia));
							bar.setRightTxt("");
							mAccountDao.findWorkModule();
					        @SuppressWarnings("unchecked")
					        List<Module> modules = (List<Module>) DataCache.getInstance().get("function_key");
							newModule.setModuleTitle("常用应用");
							newModule.setmId("0");
							newModule.setModuleFuncs(moduleFuncs);
							mModuleList.clear();
							// Same rebuild as initData, except that the "工作区" group also loses its
							// favourites by fid, and "服务应用" leaves hId as it is.
							for(int i=0;modules != null && i<modules.size();i++){
								Module module = modules.get(i);
								if(moduleFuncs == null || moduleFuncs.size()==0){
									mModuleList.remove(newModule);
								}else{
									if(!mModuleList.contains(newModule)){
										mModuleList.add(newModule);
									}
								}
								if((module != null)&&module.getModuleFuncs()!=null&& module.getModuleFuncs().size()>0){
									for (ModuleFunc Funcs : moduleFuncs) {
										if(module.getModuleFuncs().contains(Funcs)){
											module.getModuleFuncs().remove(Funcs);
										}
									}
									mModuleList.add(module);
									if(module.getModuleTitle().equals("服务应用")){
										mModuleList.remove(module);
									}else if(module.getModuleTitle().equals("工作区")){
										// Each pass keeps only the functions whose fid differs
										// from one favourite; with workspace fids A, B, C and
										// favourite B, the module ends with A and C.
										if(moduleFuncs.size() !=0 && moduleFuncs!=null){
											for (ModuleFunc Funcs : moduleFuncs) {
												List<ModuleFunc> mFuncs = new ArrayList<ModuleFunc>();
												for(ModuleFunc oFuncs:module.getModuleFuncs()){
													if(!(Funcs.getFid().equals(oFuncs.getFid()))){
                                                        mFuncs.add(oFuncs);
													}
												}
												module.setModuleFuncs(mFuncs);
											}
										}
										hId=module.getmId().toString();
										DataCache.getInstance().put("hid", module.getmId());
										DataCache.getInstance().remove("sid");
									}
								}else{
									mModuleList.remove(module);
								}
							}
							Collections.sort(mModuleList);
							mModuleAdapter.refreshList(mModuleList);
						}
					
				}
			}
		});

	}
	
	/**
	 * 开始下载ota公共资源包
	 */
	private void startDownOtaFuncZip(){
		@SuppressWarnings("unchecked")
		List<Module> publicZipModules = (List<Module>) DataCache.getInstance().get("public_function_key");
		// With no public modules cached, nothing is downloaded.
		if(publicZipModules!=null&&publicZipModules.size()>0){
			for(Module module:publicZipModules){
				List<ModuleFunc> moduleFuncs = module.getModuleFuncs();
				for(ModuleFunc func:moduleFuncs){
					final String zip = func.getZip();
					if(!Util.isNull(zip)){
						// Takes the text between the last '_' and the last '.', so
						// "res/pkg_appCenter.zip" gives "appCenter"; the zip value needs a '.'
						// after its last '_'.
						String fileName = zip.substring(zip.lastIndexOf("_") + 1, zip.lastIndexOf("."));
						File unZipFile = new File(FilePathUtils.getDefaultUnzipFile(), fileName);
						if(unZipFile.exists()){      //已经下载完成并被解压出来
							// An already unzipped package is fetched again only while its zip path
							// is still a preference key; a successful unzip removes that key.
							if(PreferenceUtils.getInstance().isContains(zip)){
								downloadPublicZip(module.getmId(),zip);
							}
						}else{
							downloadPublicZip(module.getmId(),zip);
						}
					}
				}
			}
		}else{
			return;
		}
	}


	/**
	 * 下载ota公共资源包
	 * @param mid  模块id
	 * @param zip zip包url地址
	 */
	private void downloadPublicZip(final String mid, final String zip){
		// The zip value is a path relative to the app host.
		String downloadUrl = AppContext.getInstance().getAppHost() + zip;
			DownloadFileManager.downloadFile(getActivity(), downloadUrl, new DownloadFileManager.DownloadListenner() {
				
				@Override
				public void downloadProgress(String key, int progress) {
				}
				
				@Override
				public void downloadFinish(String key, File saveFile) {
					try {
						// Unzips into the shared unzip folder; only on success is the archive
						// deleted and the pending key cleared.
						boolean isUnzipComplete = Util.unZipResourcePackage(saveFile, FilePathUtils.getDefaultUnzipFile() + "/");
						if(isUnzipComplete){
							if(saveFile != null && saveFile.exists())
								saveFile.delete();
							PreferenceUtils.getInstance().remove(zip);
						}
					} catch (Exception e) {
						LogUtil.exception(e);
					} 
					// Finish and error both count, so the last download to end stops the bar;
					// finish removes the mid flag, while error sets it to false.
					animaNum++;
					if(animaNum == animaTag){
						stopAnimation();
						DataCache.getInstance().remove(mid);
					}
				}
				
				@Override
				public void downloadError(String key) {
					
					// Reports the failure; the counting below still runs, so the bar can stop even
					// when downloads fail.
					ToastUtil.showToast(getActivity(), "公共资源文件下载失败");
					animaNum++;
					if(animaNum == animaTag){
						stopAnimation();
						DataCache.getInstance().put(mid,false);
					}
				}
				
				@Override
				public void downloadBegin(String key, int count) {
					
					animaTag++;
					// Only the first download of a round starts the animation and flags its module
					// id as true in DataCache.
					if(animaTag == 1){
						startAnimation();
						DataCache.getInstance().put(mid,true);
					}
				}
			});
	}

	
	private void startAnimation(){
		isLoadBar = true;
		mProgressBar.setVisibility(View.VISIBLE);
		// Background thread that steps the bar every 10 ms and wraps at 100, looping about once a
		// second until isLoadBar is cleared.
		new Thread(){
			public void run() {
				int len = 0;
				while(isLoadBar){
					len = len + 1;
					mProgressBar.setProgress(len);
					if(len == 100){
						len = 0;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
			};
		}.start();
		
	}
	
	private void stopAnimation(){
		// Clearing the flag ends the thread's loop after its current sleep.
		isLoadBar = false;
		mProgressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(receiver != null){
			getActivity().unregisterReceiver(receiver);
		}
		if(mPagerSlideUtils != null){
			mPagerSlideUtils.stopPlay();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mPagerSlideUtils != null){
			mPagerSlideUtils.setStopSlide(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(mPagerSlideUtils != null){
			mPagerSlideUtils.setStopSlide(false);
		}
		// Reloads modules and redraws each time the fragment resumes, so edits made elsewhere show
		// up.
		mAccountDao.findWorkModule();
		showModules();
	}

	/** Lists the common apps and every module but the service ones (the workspace without the common apps), from the modules last found. */
	private void showModules() {
        @SuppressWarnings("unchecked")
        List<Module> modules = (List<Module>) DataCache.getInstance().get("function_key");
		// A new local group each call, still backed by the shared moduleFuncs list.
		Module newModule = new Module();
		newModule.setModuleTitle("常用应用");
		newModule.setmId("0");
		newModule.setModuleFuncs(moduleFuncs);
		mModuleList.clear();
		if(moduleFuncs == null || moduleFuncs.size()==0){
			mModuleList.remove(newModule);
		}else{
			// If the last looked-up function has a null fid, it is dropped from the favourites and
			// the common group is left out this pass.
			if(moduleFunc.getFid()==null){
				moduleFuncs.remove(moduleFunc);
			}else{
				if(!mModuleList.contains(newModule)){
					mModuleList.add(newModule);
				}
			}
		}
		for(int i=0;modules != null && i<modules.size();i++){
			
			Module module = modules.get(i);
			if((module != null)&&module.getModuleFuncs()!=null&& module.getModuleFuncs().size()>0){
				if(module.getModuleTitle().equals("服务应用")){
					continue;
				}else if(module.getModuleTitle().equals("工作区")){
					// Filters out every favourite fid in turn; the equals-based removal afterwards
					// handles a favourite whose fid differs but which equals an entry.
					if(moduleFuncs.size() !=0 && moduleFuncs!=null){
						for (ModuleFunc Funcs : moduleFuncs) {
							List<ModuleFunc> mFuncs = new ArrayList<ModuleFunc>();
							for(ModuleFunc oFuncs:module.getModuleFuncs()){
								if(!(Funcs.getFid().equals(oFuncs.getFid()))){
									mFuncs.add(oFuncs);
								}
							}
							module.setModuleFuncs(mFuncs);
							if(module.getModuleFuncs().contains(Funcs)){
								module.getModuleFuncs().remove(Funcs);
							}
						}
					}
					// The workspace group is shown only while functions remain, so it disappears
					// when every one of its functions is a favourite.
					if(module.getModuleFuncs().size()>0){
						mModuleList.add(module);
					}
					
				}else{
					mModuleList.add(module);
				}
			}else{
				mModuleList.remove(module);
			}
		}
		Collections.sort(mModuleList);
		mModuleAdapter.refreshList(mModuleList);
	}

	
	/**
	 * Static helpers share the bar field, which holds whatever view initView found most recently;
	 * they rely on initView having run.
	 */
	public static ActionBar getActionBar(){
		return bar;
	}
	
	/**
	 * Removes a plain id from both plain-id lists and saves only "commonId"; "fid" is handled by
	 * removeList.
	 */
	public static void refrshListId(String rId){
		if(commonIds.contains(rId)){
			commonIds.remove(rId);
		}
		if(workFavoriteFuncs.contains(rId)){
			workFavoriteFuncs.remove(rId);
		}
		PreferenceUtils.getInstance().putList("commonId",commonIds);
	}
	/**
	 * Removes one "_HYBRID" form id and saves "fid".
	 */
	public static void removeList(String id)
	{
		if(fIds.contains(id)){
			fIds.remove(id);
		}
		PreferenceUtils.getInstance().putList("fid",fIds);	
	}
	
	
	public static void setActionBarRightTxt(String  txt){
		bar.setRightTxt(txt);
	}
	public static String getActionBarRightTxt(){
		return bar.getRightTxt();
	}
	


	/**
	 * 刷新工作台
	 */
	private void refreshWorkShop() {
		RequestConfig.GetWorkFuncsInfo pubUrl = new RequestConfig.GetWorkFuncsInfo();
		// The regex replaces each backslash-slash pair with "/", and the result is sent as the
		// "modules" parameter.
		String listValue= mAccountDao.findOldData("newType").toString().replaceAll("\\\\/", "/");
		
		pubUrl.param.put("modules", listValue);
		 RequestTask task = new RequestTask(getActivity(), new RequestTask.RequestListener() {
			
			@Override
			public void responseResult(JSONObject json) {

				// The module changes and the sort order go to initFunction, which applies them off
				// the main thread.
				JSONArray moduleList = json.optJSONArray("modules");
				JSONArray sortList = json.optJSONArray("smodules");
				initFunction(moduleList,sortList);
			}
			
			@Override
			public void responseException(String errorMsg) {
				try {
			        JSONObject jsonObject = new JSONObject(errorMsg);
			        String errorMessage = jsonObject.optString("errorMessage");
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
			}
		}, false, "", "获取用户功能模块");
				 task.execute(pubUrl);
	}

	/**
	 * 初始化功能
	 */
	protected void initFunction(final JSONArray moduleInfos,final JSONArray moduleSorts){
		// Each entry's "k1" picks add, update or del, ignoring case; other values are skipped,
		// then the sort is applied and modules reloaded; showModules runs in onPostExecute on the
		// main thread even when moduleInfos is null.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				if(moduleInfos!=null){
					int len = moduleInfos.length();
					for(int i=0; i<len; i++){
						JSONObject object = moduleInfos.optJSONObject(i);
						String mk = object.optString("k1");
						if("add".equalsIgnoreCase(mk)){
							mAccountDao.addModule(object);
						}else if("update".equalsIgnoreCase(mk)){
							mAccountDao.updateModule(object);
						}else if("del".equalsIgnoreCase(mk)){
							mAccountDao.deleteModule(object);
						}
					}
					mAccountDao.initSort(moduleSorts);
					mAccountDao.findWorkModule();
					return null;
				}else{
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				showModules();
			}
		}.execute();
	}



	@Override
	public void onHiddenChanged(boolean hidden) {
		// Runs on both hide and show: clears "sid" and publishes hId as a String under "hid".
		DataCache.getInstance().remove("sid");
		DataCache.getInstance().put("hid", hId);
		super.onHiddenChanged(hidden);
	}
	
}
