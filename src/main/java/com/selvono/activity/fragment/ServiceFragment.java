/*
 * Shows the services tab as a list of modules: a "常用应用" entry with id "0", built from the user's
 * saved function ids, followed by the "服务应用" module from the cached module list with those common
 * functions filtered out. The saved ids live in static lists, are written to preferences under
 * "ServiceFid" and "commonService", and are changed by local broadcasts and static helpers. Other
 * broadcasts reload the module data from the server or re-download public zip packages, and a
 * progress bar runs while downloads are pending. onActivityCreated must call initView before
 * initData, because initData attaches the adapter to the list view; onResume and the receiver also
 * use the DAO and adapter that initData creates.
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
import com.selvono.activity.LoginActivity;
import com.selvono.activity.WebViewActivity;
import com.selvono.adapter.ServiceModuleAdapter;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.utils.ViewPagerSlideUtils;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务应用的主界面
 */
public class ServiceFragment extends Fragment {

    private View mContentView;

    /**
     * Static so the static accessors below can reach the bar; it holds the bar of the most
     * recently initialised fragment.
     */
    private static ActionBar serviceBar;

    /**
     * Plain function ids of the common services, persisted under "commonService".
     */
    public static List<String> commonIds = new ArrayList<String>();

    /**
     * Function ids with the "_HYBRID" suffix, persisted under "ServiceFid" and used to look up the
     * ModuleFunc entries of the common-apps module.
     */
    public static List<String> fIds = new ArrayList<String>();
    /**
     * Holds the same plain ids as commonIds but is never persisted itself; it is cleared and
     * refilled from preferences in initData.
     */
    public static List<String> serviceFavoriteFuncs = new ArrayList<String>();

    /**
     * Module id of the "服务应用" module, written back to the cache as "sid" whenever the hidden state
     * changes.
     */
    private String sId;
    private View vHead;
    private ListView serviceList;
    private ProgressBar mProgressBar;
    /**
     * Polled by the progress thread started in startAnimation; setting it to false ends that
     * thread's loop.
     */
    private boolean isLoadBar;
    /**
     * Counts downloads that have begun since the last reset; the first begin starts the progress
     * animation.
     */
    private int animaTag = 0;
    /**
     * Counts downloads that have finished or failed; when it reaches animaTag the animation stops.
     */
    private int animaNum = 0;
    private ServiceModuleAdapter mModuleAdapter;
    private AccountDao mAccountDao;
    private String workFid;
    private ViewPagerSlideUtils mPagerSlideUtils;
    private List<Module> mModuleList = new ArrayList<Module>();
    /**
     * Functions shown in the common-apps module; initData fills it from the "ServiceFid" ids, and
     * the receiver's add branch appends to it.
     */
    private List<ModuleFunc> moduleFuncs =  new ArrayList<ModuleFunc>();
    private ModuleFunc moduleFunc = new ModuleFunc();
    /**
     * Common-apps module used by initData, the "完成" handler and the receiver; showModules builds
     * its own local instance instead.
     */
    private Module newModule = new Module();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; initView looks the views up through the activity, so this
        // layout must already be attached when onActivityCreated runs.
        return inflater.inflate(R.layout.activity_service_apply, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
        initReceiver();

    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs on both hide and show, so the cache always carries this tab's "sid" and no "hid"
        // after any switch.
        DataCache.getInstance().remove("hid");
        DataCache.getInstance().put("sid", sId);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initReceiver registered and stops the slide player if one
        // exists.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        if (mPagerSlideUtils != null) {
            mPagerSlideUtils.stopPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPagerSlideUtils != null) {
            mPagerSlideUtils.setStopSlide(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPagerSlideUtils != null) {
            mPagerSlideUtils.setStopSlide(false);
        }


        // Called before showModules, which reads the module list from the cache under
        // "function_key".
        mAccountDao.findWorkModule();// 更新数据源
        showModules();
    }

    /** Lists the common apps, then the service apps without them, from the modules last found. */
    private void showModules() {
        // May be null; the loop condition then skips all modules and only the common-apps entry
        // can appear.
        List<Module> modules = (List<Module>) DataCache.getInstance().get("function_key");
        // A fresh local instance, so the field newModule that the receiver edits is not the object
        // listed here.
        Module newModule = new Module();
        newModule.setModuleTitle("常用应用");
        newModule.setmId("0");
        newModule.setModuleFuncs(moduleFuncs);
        mModuleList.clear();
        // The common-apps entry is listed only when at least one common function exists; the list
        // was just cleared, so the remove branch has nothing to remove.
        if (moduleFuncs != null && moduleFuncs.size() != 0) {
            if (!mModuleList.contains(newModule)) {
                mModuleList.add(newModule);
            }
        } else {
            mModuleList.remove(newModule);
        }
        for (int i = 0; modules != null && i < modules.size(); i++) {
            Module module = modules.get(i);
            if (module != null && module.getModuleFuncs() != null &&module.getModuleFuncs().size() > 0) {
                // The first test is implied by the second, so only the module titled "服务应用"
                // passes.
                if (!module.getModuleTitle().equals("工作区") && module.getModuleTitle().equals("服务应用")) {
                    // For each common function, rebuilds the module's list without entries of the
                    // same fid; e.g. common A_HYBRID against service functions A_HYBRID, B, C
                    // leaves B and C.
                    for (ModuleFunc func : moduleFuncs) {
                        List<ModuleFunc> funcs = new ArrayList<ModuleFunc>();
                        for (ModuleFunc oFunc : module.getModuleFuncs()) {
                            if (!func.getFid().equals(oFunc.getFid())) {
                                funcs.add(oFunc);
                            }
                        }
                        // Sets the filtered list on the module object taken from the cached list,
                        // so later loop passes filter that reduced list.
                        module.setModuleFuncs(funcs);
                        if (module.getModuleFuncs().contains(func)) {
                            module.getModuleFuncs().remove(func);
                        }
                    }
                    // A service module whose functions are all common is left out entirely.
                    if (module.getModuleFuncs().size() > 0) {
                        mModuleList.add(module);
                    }
                }

        }else {
            mModuleList.remove(module);
        }
        }

        // Ordering comes from Module's own compareTo, not from insertion order.
        Collections.sort(mModuleList);
        mModuleAdapter.refreshList(mModuleList);
    }

    private void initView() {
        // Views are looked up in the activity's hierarchy, not in a view returned by onCreateView.
        serviceBar = (ActionBar) getActivity().findViewById(R.id.service_bar);
        serviceList = (ListView) getActivity().findViewById(R.id.service_tab_work_list);
        mProgressBar = (ProgressBar) getActivity().findViewById(R.id.main_tab_work_bar);

        serviceBar.setTitle(getString(R.string.services));

        serviceBar.setLeftGongOrVisibility(View.GONE);
        serviceBar.setRightImage(R.drawable.ic_zengjia);
        serviceBar.setRightTxt("");
        serviceBar.setRightListenner(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logged-out users are sent to login whichever mode the button is in.
                if (!LoginUtil.isLogin) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    // An empty right text means "add" mode, set here and by the "完成" branch; other
                    // text is set through setActionBarRightTxt.
                    if (serviceBar.getRightTxt().toString().equals("")) {
                        String path = FilePathUtils.getDefaultUnzipFile() + "/appCenter/index.html";
                        // If the app-center page has not been unzipped yet, the public packages
                        // are downloaded and nothing is opened this time.
                        if(!(new File(path)).exists()){
                            ToastUtil.showToast(getActivity(), "正在下载功能包");
                            startDownOtaFuncZip();
                            return;
                        }
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("htmlPath", "file://" + path);
                        AppManager.getAppManager().startActivity(getActivity(), intent);
                    } else if (serviceBar.getRightTxt().equals("完成")) {
                        serviceBar.setRightImage(R.drawable.ic_zengjia);
                        serviceBar.setRightTxt("");
                        mAccountDao.findWorkModule();// 更新数据源
                        List<Module> modules = (List<Module>) DataCache.getInstance().get("function_key");

                        newModule.setModuleTitle("常用应用");
                        newModule.setmId("0");
                        newModule.setModuleFuncs(moduleFuncs);
                        mModuleList.clear();

                        // The common-apps entry is added inside this loop, so it appears only if
                        // the cache holds at least one module.
                        for (int i = 0; modules != null && i < modules.size(); i++) {
                            Module module = modules.get(i);

                            if(moduleFuncs != null && moduleFuncs.size() != 0){
                                if(!mModuleList.contains(newModule)){
                                    mModuleList.add(newModule);
                                }
                            }else {
                                mModuleList.remove(newModule);
                            }

                            // Every non-empty module is added, then dropped again if titled "工作区";
                            // modules with other titles stay in this path.
                            if (module != null && module.getModuleFuncs() != null && module.getModuleFuncs().size() > 0){
                                mModuleList.add(module);
                                if (module.getModuleTitle().equals("工作区")) {
                                    mModuleList.remove(module);
                                } else if (module.getModuleTitle().equals("服务应用")) {

                                    // Removes the common functions from the service module by fid,
                                    // as in showModules.
                                    if (moduleFuncs.size() != 0 && moduleFuncs != null){
                                        for (ModuleFunc func : moduleFuncs) {
                                            List<ModuleFunc> funcs = new ArrayList<ModuleFunc>();
                                            for (ModuleFunc oFunc : module.getModuleFuncs()) {
                                                if (!func.getFid().equals(oFunc.getFid())) {
                                                    funcs.add(oFunc);
                                                }
                                            }
                                            module.setModuleFuncs(funcs);
                                        }
                                    }

                                    // Records the service module id locally and in the cache,
                                    // clearing "hid".
                                    sId = module.getmId().toString();
                                    DataCache.getInstance().put("sid", module.getmId());
                                    DataCache.getInstance().remove("hid");
                                }
    
                            }else {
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

    private void initData() {
        mAccountDao = new AccountDao(getActivity());

        // Stored hybrid ids are resolved through the DAO to build the common-apps functions; the
        // static fIds list is replaced only when the stored list is non-empty.
        List<String> commonSid = PreferenceUtils.getInstance().getList("ServiceFid");
        
        if (null != commonSid && commonSid.size() != 0){
            fIds.clear();
            fIds.addAll(commonSid);
            for (int i = 0; i < commonSid.size(); i++) {
                String Fid = commonSid.get(i);
                moduleFunc = mAccountDao.getModuleFunc(Fid);
                moduleFuncs.add(moduleFunc);
            }
        }
        
        List<String> commonId = PreferenceUtils.getInstance().getList("commonService");
        // Cleared unconditionally, while commonIds keeps its old contents when nothing is stored.
        serviceFavoriteFuncs.clear();
        if (commonId != null && commonId.size() != 0){
            commonIds.clear();
            commonIds.addAll(commonId);
            for (int i = 0; i < commonId.size(); i++) {
                String id = commonId.get(i);
                serviceFavoriteFuncs.add(id);
            }
        }
        List<Module> modules = (List<Module>) DataCache.getInstance().get("function_key");

        newModule.setModuleTitle("常用应用");
        newModule.setmId("0");
        newModule.setModuleFuncs(moduleFuncs);
        mModuleList.clear();
        // Same list-building pattern as the "完成" handler, but without removing common functions
        // from the service module.
        for (int i = 0; modules != null && i < modules.size(); i++) {
            Module module = modules.get(i);
            if(moduleFuncs != null && moduleFuncs.size() != 0){
                
                if(!mModuleList.contains(newModule)){
                    mModuleList.add(newModule);
                }
            }else {
                mModuleList.remove(newModule);
            }

            // Net effect: a non-empty module stays only if titled "服务应用", because every other
            // title reaches the remove in the else branch.
            if (module  != null && module.getModuleFuncs() != null && module.getModuleFuncs().size() > 0){
                mModuleList.add(module);
                if (module.getModuleTitle().equals("工作区")) {
                    mModuleList.remove(module);
                }
                if (module.getModuleTitle().equals("服务应用")) {
                    sId = module.getmId().toString();
                    DataCache.getInstance().put("sid", module.getmId());
                    DataCache.getInstance().remove("hid");
                } else {
                    mModuleList.remove(module);
                }

            }
        }
        Collections.sort(mModuleList);
        // The adapter is created only here; onResume, showModules and the receiver all call it
        // afterwards.
        mModuleAdapter = new ServiceModuleAdapter(mModuleList, getActivity());
        serviceList.setAdapter(mModuleAdapter);
        // Checks on every start whether public packages need downloading.
        startDownOtaFuncZip();
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        // The receiver handles these four actions; other actions registered elsewhere are ignored.
        filter.addAction(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP);
        filter.addAction(PubConstant.REFRESH_QIPAO);
        filter.addAction(PubConstant.SERVICE_REFRESH_WORKSHOP);
        filter.addAction("common_service_funs");
        Util.registerLocalReceiver(getActivity(), receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Resetting both counters makes the next batch of downloads start the progress
            // animation again.
            if (PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP.equals(action)) {//重新下载公共资资源包
                animaTag = 0;
                animaNum = 0;
                startDownOtaFuncZip();
            } else if (PubConstant.REFRESH_QIPAO.equals(action)) {
                mModuleAdapter.notifyDataSetChanged();
            } else if (PubConstant.SERVICE_REFRESH_WORKSHOP.equals(action)) {
                refreshWorkShop();

            } else if ("common_service_funs".equals(action)) {

                // Saved ids use the hybrid form, e.g. fid "123" gives "123_HYBRID", while
                // commonIds keeps "123".
                workFid = intent.getStringExtra("fid");
                String hFid = String.valueOf(workFid)+"_HYBRID";
                
                // Any operation other than "add" is treated as a removal.
                if (!(intent.getStringExtra("operation").equals("add"))){
                    fIds.remove(hFid);
                    commonIds.remove(workFid);
                    
                    // Removes only the first matching id, then stops.
                    for (int i=0; i < serviceFavoriteFuncs.size(); i++){
                        String id = serviceFavoriteFuncs.get(i);
                        if(id.equals(workFid)){
                            serviceFavoriteFuncs.remove(i);
                            break;
                        }
        
                    }  
                    // Both lists are persisted so that the next initData restores the same common
                    // set.
                    PreferenceUtils.getInstance().putList("commonService", commonIds);
                    PreferenceUtils.getInstance().putList("ServiceFid", fIds);
                    
                    // Local list shadows the field; it is the common-apps module's own list, so
                    // removing from it changes what the adapter shows.
                    List<ModuleFunc> moduleFuncs = newModule.getModuleFuncs();
                    try {
                        int i = 0;
                        List<ModuleFunc> moduleFuncList = moduleFuncs;
                        for (ModuleFunc mf : moduleFuncList) {
                            if(hFid.equals(mf.getFid())){
                                break;
                            }
                            i++;
                        }
                        // i equals the size when no function matched, so nothing is removed; e.g.
                        // [X, 123_HYBRID, Y] gives i = 1.
                        if (i < moduleFuncList.size()){
                            moduleFuncList.remove(i);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    mModuleAdapter.notifyDataSetChanged();
                } else {
                    // Adds the function looked up by hybrid id to the common-apps module and
                    // persists both id lists.
                    moduleFunc = mAccountDao.getModuleFunc(hFid);
                    moduleFuncs.add(moduleFunc);
                    fIds.add(hFid);
                    serviceFavoriteFuncs.add(workFid);
                    commonIds.add(workFid);
                    newModule.setModuleFuncs(moduleFuncs);
                    PreferenceUtils.getInstance().putList("ServiceFid", fIds);
                    PreferenceUtils.getInstance().putList("commonService", commonIds);

                    mModuleAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * 开始下载离线包
     */
    private void startDownOtaFuncZip() {
        // For each function of the cached public modules that names a zip, downloads it when its
        // unzipped folder is missing or when a preference entry keyed by the zip path exists.
        List<Module> publicZipModules = (List<Module>) DataCache.getInstance().get("public_function_key");
        if (publicZipModules != null && publicZipModules.size() > 0) {
            for (Module module : publicZipModules) {
                List<ModuleFunc> moduleFuncs = module.getModuleFuncs();
                for (ModuleFunc func : moduleFuncs){
                    String zip = func.getZip();
                    if(!Util.isNull(zip)){
                        // Folder name is the text between the last "_" and the last "."; e.g.
                        // "res/pub_common.zip" gives "common".
                        String fileName = zip.substring(zip.lastIndexOf("_")+1, zip.lastIndexOf("."));
                        File unZipFile = new File(FilePathUtils.getDefaultUnzipFile(), fileName);
                        if(!unZipFile.exists()){
                            downloadPublicZip(module.getmId(), zip);
                        }else {
                            // An existing folder is re-downloaded only while this key is present;
                            // downloadFinish removes it after a successful unzip.
                            if(PreferenceUtils.getInstance().isContains(zip)){
                                downloadPublicZip(module.getmId(), zip);
                            }
                        }

                    }

                }
            }
        }
        
    }

    /**
     * 下载zip 包
     * 
     * @param mid
     * @param zip
     */
    private void downloadPublicZip(final String mid, final String zip) {

        // The zip value is a path appended directly to the app host.
        String downloadUrl = AppContext.getInstance().getAppHost() + zip;

        DownloadFileManager.downloadFile(getActivity(), downloadUrl, new DownloadFileManager.DownloadListenner() {

            @Override
            public void downloadProgress(String url, int progress) {

            }

            @Override
            public void downloadFinish(String url, File saveFile) {
                try {
                    // The zip and its pending-download key are removed only after a complete
                    // unzip; a failed unzip leaves both in place.
                    boolean isUnzipComplete = Util.unZipResourcePackage(saveFile, FilePathUtils.getDefaultUnzipFile() + "/");
                    if (isUnzipComplete) {
                        if (saveFile.exists()) {
                            saveFile.delete();
                        }
                        PreferenceUtils.getInstance().remove(zip);
                    }
                } catch (Exception e) {
                    LogUtil.exception(e);
                }
                // Each completion counts toward the batch; when counts match, the cache flag for
                // this module id is cleared.
                animaNum++;
                if (animaNum == animaTag) {
                    stopAnimation();
                    DataCache.getInstance().remove(mid);
                    
                }
            }

            @Override
            public void downloadError(String url) {
                ToastUtil.showToast(getActivity(), "公共资源文件下载失败");
                // A failed download still counts toward the batch; if it ends the batch, the
                // module id is marked false in the cache.
                animaNum++;
                if (animaNum == animaTag) {
                    stopAnimation();
                    DataCache.getInstance().put(mid, false);
                }
            }

            @Override
            public void downloadBegin(String url, int max) {
                // The first download to begin in a batch starts the bar and marks this module id
                // true in the cache.
                animaTag++;
                if (animaTag == 1) {
                    startAnimation();
                    DataCache.getInstance().put(mid, true);
                }
            }
        });
    }

    private void startAnimation() {
        isLoadBar = true;
        mProgressBar.setVisibility(View.VISIBLE);
        // Background loop steps the progress 1 to 100 and wraps to 0, about one second per cycle
        // at 10 ms a step, until stopAnimation clears isLoadBar.
        new Thread() {
            public void run() {
                int len = 0;
                while (isLoadBar) {
                    len++;
                    mProgressBar.setProgress(len);
                    if (len == 100) {
                        len = 0;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }.start();
    }

    private void stopAnimation() {
        // Clearing the flag ends the progress thread after its current sleep.
        isLoadBar = false;
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Returns the bar of the most recently initialised fragment, or null before any initView.
     */
    public static ActionBar getActionBar() {
        return serviceBar;
    }

    /**
     * Lets other screens switch the button mode; any non-empty text other than "完成" disables both
     * click branches.
     */
    public static void setActionBarRightTxt(String txt) {
        serviceBar.setRightTxt(txt);
    }
    
    /**
     * Removes the plain id from the static lists and persists only "commonService"; the hybrid id
     * needs removeList.
     */
    public static void refrshListId(String rId){
        if (commonIds.contains(rId)){
                commonIds.remove(rId);
        }
        if (serviceFavoriteFuncs.contains(rId)){
                serviceFavoriteFuncs.remove(rId);}
                
        PreferenceUtils.getInstance().putList("commonService", commonIds);
    }
    
    /**
     * Persists "ServiceFid" even when the id was absent.
     */
    public static void removeList(String fid){
        
        if (fIds.contains(fid)){
            fIds.remove(fid);
        }

        PreferenceUtils.getInstance().putList("ServiceFid", fIds);
        
    }

    public static String getActionBarRightTxt() {
        return serviceBar.getRightTxt();
    }

    // 更新数据源
    private void refreshWorkShop() {
        RequestConfig.GetWorkFuncsInfo pubUrl = new RequestConfig.GetWorkFuncsInfo();
        // The DAO's stored value is sent as text with escaped slashes restored, e.g. "a\/b"
        // becomes "a/b".
        String listValue = mAccountDao.findOldData("newType").toString().replaceAll("\\\\/", "/");
        pubUrl.param.put("modules", listValue);

        RequestTask task = new RequestTask(getActivity(), new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                // Module changes and sort data go to initFunction, which applies them off the UI
                // thread.
                JSONArray moduleList = result.optJSONArray("modules");
                JSONArray sortList = result.optJSONArray("smodules");
                initFunction(moduleList, sortList);
            }

            @Override
            public void responseException(String errorMessage) {
                try {
                    new JSONObject(errorMessage).optString("errorMessage");
                } catch (JSONException e) {
                    LogUtil.exception(e);
                }
            }
        }, false, "", "获取用户功能模块");
        task.execute(new PubURL[]{pubUrl});
    }

    protected void initFunction(final JSONArray moduleInfos, final JSONArray moduleSorts) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                // Each entry's "k1" picks add, update or del, ignoring case; entries with any
                // other value are skipped.
                if (moduleInfos != null) {
                    int len = moduleInfos.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject object = moduleInfos.optJSONObject(i);
                        String mk = object.optString("k1");
                        if ("add".equalsIgnoreCase(mk)) {
                            mAccountDao.addModule(object);
                        } else if ("update".equalsIgnoreCase(mk)) {
                            mAccountDao.updateModule(object);
                        } else if ("del".equalsIgnoreCase(mk)) {
                            mAccountDao.deleteModule(object);
                        }
                    }
                    // Sort data and the module reload run only when module changes arrived.
                    mAccountDao.initSort(moduleSorts);
                    mAccountDao.findWorkModule();
                } else {
                    return null;
                }
                return null;

            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after the background work, even when no module data came
                // back, and redraws the list.
                showModules();
            }
        }.execute(new Void[0]);
    }
}
