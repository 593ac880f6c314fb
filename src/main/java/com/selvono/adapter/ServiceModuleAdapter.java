/*
 * Renders modules as titled grids of function tiles and routes taps on those tiles. A long press
 * puts the fragment's action bar into edit mode by setting its right text to "完成". That text is
 * the shared state the click listener checks. In edit mode a tap unsubscribes the function.
 * Otherwise a tap launches or offers to download a native app, or opens a web page from an online
 * URL or from an unzipped local index.html. A successful unsubscribe updates AccountDao, every
 * module in moduleList and ServiceFragment, then redraws the grids.
 */
package com.selvono.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.selvono.RequestConfig;
import com.selvono.activity.CustomerServiceActivity;
import com.selvono.activity.LoginActivity;
import com.selvono.activity.WebViewActivity;
import com.selvono.activity.fragment.ServiceFragment;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.entity.ModuleFunc;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.network.manager.RequestTask;
import com.selvono.network.utils.FilePathUtils;
import com.selvono.utils.AppManager;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.KndDownLoadManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceModuleAdapter extends BaseAdapter {

    /**
     * Set by the constructor and by refreshList. getCount treats a null list as zero rows.
     */
    private List<com.selvono.entity.Module> moduleList = null;

    private Context mContext;
    private AccountDao accountDao;
    /**
     * A readable database opened once in the constructor. It is passed to
     * AccountDao.deleteFunction after a successful unsubscribe.
     */
    private SQLiteDatabase db;
    private List<ModuleFunc> commonModuleFuncs = new ArrayList<>();

    public ServiceModuleAdapter(List<com.selvono.entity.Module> moduleList, Context c) {
        this.moduleList = moduleList;
        mContext = c;

        accountDao = new AccountDao(mContext);
        db = accountDao.getDbOpenHelper().getReadableDatabase();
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
        return position;
    }

    public List<com.selvono.entity.Module> getAllbindData() {
        return moduleList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHoler viewHoler;
        if (convertView == null) {
            viewHoler = new ViewHoler();
            convertView = View.inflate(mContext, R.layout.item_module, null);
            viewHoler.moduleTitle = (TextView) convertView.findViewById(R.id.item_module_title);
            viewHoler.mGridView = (GridView) convertView.findViewById(R.id.item_module_grid);
            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHoler) convertView.getTag();
        }

        com.selvono.entity.Module module = moduleList.get(position);
        // The title "服务应用" is shown as "我的应用". All other titles are shown as stored.
        if ("服务应用".equals(module.getModuleTitle())) {
            viewHoler.moduleTitle.setText("我的应用");
        } else {
            viewHoler.moduleTitle.setText(module.getModuleTitle());
        }

        List<ModuleFunc> moduleFuncs = module.getModuleFuncs();

        // A new ServiceModuleFuncAdapter and new listeners are built on every bind, even for
        // recycled rows. This way each grid always shows the current module and carries its
        // current position.
        ServiceModuleFuncAdapter moduleFuncAdapter = new ServiceModuleFuncAdapter(moduleFuncs, mContext, viewHoler.mGridView);

        viewHoler.mGridView.setAdapter(moduleFuncAdapter);

        // The row position is captured so ItemListener can find the owning module in moduleList
        // when unsubscribing.
        viewHoler.mGridView.setOnItemClickListener(new ItemListener(moduleFuncs, module.getmId(), position));

        viewHoler.mGridView.setOnItemLongClickListener(new ItemLongClickListener());

        return convertView;
    }

    /**
     * Replaces the list reference and redraws every row. The new list is used directly, so later
     * unsubscribes change its modules in place.
     */
    public void refreshList(List<com.selvono.entity.Module> modules) {
        this.moduleList = modules;
        notifyDataSetChanged();

    }

    private static class ViewHoler {
        TextView moduleTitle;
        GridView mGridView;
    }

    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        public ItemLongClickListener() {
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            // Any long press switches to edit mode. ItemListener reads this text on later taps,
            // and notifyDataSetChanged redraws all rows. Returning true consumes the long press.
            ServiceFragment.getActionBar().setRightTxtOnly("完成");
            notifyDataSetChanged();
            return true;
        }
    }

    /**
     * One instance per grid. It holds that module's function list, the module id used as the
     * DataCache key, and the row index used to find the module when unsubscribing.
     */
    private class ItemListener implements AdapterView.OnItemClickListener {
        private List<ModuleFunc> moduleFuncs;
        private String mid;
        private int index;

        public ItemListener(List<ModuleFunc> moduleFuncs, String id, int index) {
            this.moduleFuncs = moduleFuncs;
            this.mid = id;
            this.index = index;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Rapid repeat taps, as judged by CommonUtils.isFastDoubleClick, are ignored before
            // any statistics or navigation.
            if (CommonUtils.isFastDoubleClick()) {
                return;
            }

            // position is the tile index within this module's grid, not the row index.
            final ModuleFunc moduleFunc = moduleFuncs.get(position);

            //功能访问统计
            UserCollection.menu(mContext, moduleFunc.getFid(), moduleFunc.getFtitle());

            // While the action bar reads "完成", a tap unsubscribes instead of opening the function.
            if (ServiceFragment.getActionBarRightTxt().equals("完成")) {

				/*固定应用不能取消订阅*/
                unsubcribe(moduleList.get(index), moduleFunc);

            } else {

                // NATIVE functions are separate Android apps. An installed package is launched.
                // Otherwise, an address ending in ".ipa" only shows a notice, and any other
                // address is offered for download.
                if (moduleFunc.getType() != null && moduleFunc.getType().equals("NATIVE")) {

                    final String packageName = moduleFunc.getAndroidPackage();

                    // An empty package name stops here with a toast.
                    if (packageName != null && packageName.equals("")) {
                        ToastUtil.showToast(mContext, "该应用缺少必要的Android包名，请联系管理员解决");
                    } else {

                        final String address = moduleFunc.getAddress();

                        /*Android真机判断是否安装应用包*/
                        if (Util.isAvilible(mContext, packageName)) {
                            Util.doStartApplicationWithPackageName(mContext, packageName);
                        } else if (address.endsWith(".ipa")) {
                            ToastUtil.showToast(mContext, "Android功能包正在开发中，请耐心等待！");


                        } else {

                            final String downloadAddress = address.startsWith("http://") || address.startsWith("https://") ? address
                                    : PreferenceUtils.getInstance().getString("app_download_host_key", "http://app-server.example:17788/mxm") + moduleFunc.getAddress();

                            String size = moduleFunc.getSize();//获取文件的大小

                            // The size string is parsed with Long.parseLong and formatted for the
                            // prompt. A non-numeric size throws NumberFormatException here, before
                            // any dialog appears.
                            size = Util.formatFileLen(Long.parseLong(size));

                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(R.string.exit_prompt_title);
                            builder.setMessage("该功能未下载，下载该功能需要" + size + "，是否确定下载？");
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The file name is everything after the last "/". For
                                            // example, ".../apps/tool.apk" gives "tool.apk". If
                                            // that file already exists in the default file path,
                                            // it is opened instead of downloaded again.
                                            String fileName = downloadAddress.substring(downloadAddress.lastIndexOf("/") + 1,
                                                    downloadAddress.length());

                                            File file = new File(FilePathUtils.getDefaultFilePath(mContext), fileName);

                                            if (file.exists()) {
                                                com.selvono.im.util.FilePathUtils.openFile(mContext, file);
                                            } else {

                                                ToastUtil.showToast(mContext, "开始下载应用");

                                                // Hands the download to KndDownLoadManager using the
                                                // address and file name computed above.
                                                KndDownLoadManager.getInstance().startNotiUpdateTask(mContext, downloadAddress, fileName);

                                                dialog.dismiss();
                                            }
                                        }
                                    });
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.create().show();
                        }
                    }
                } else {
                    // Non-native functions need a login, except for the three titles checked in
                    // the else branch. "在线客服" opens the customer service screen, and "返修服务" first
                    // asks the server for a URL. Everything else opens web content.
                    if (LoginUtil.isLogin) {
                        if ("在线客服".equals(moduleFunc.getFtitle())) {
                            Intent intent = new Intent(mContext,
                                    CustomerServiceActivity.class);
                            mContext.startActivity(intent);
                        } else if ("返修服务".equals(moduleFunc.getFtitle())) {
                            getRepairMachineService();
                        } else {
                            // An online interface URL takes priority. The locally unzipped package
                            // is used only when that URL is empty.
                            String interfaceUrl = moduleFunc.getInterfaceUrl();//app在线H5接口地址

                            if (!Util.isNull(interfaceUrl)) {
                                Intent intent = new Intent(mContext, WebViewActivity.class);
                                intent.putExtra("htmlPath", interfaceUrl);
                                AppManager.getAppManager().startActivity(mContext, intent);
                            } else {
                                //访问本地存储HTML文件
                                final String zipUrl = moduleFunc.getZip();//html的入口文件的下载地址

                                if (Util.isNull(zipUrl)) {
                                    ToastUtil.showToast(mContext, "html文件地址为空!");
                                } else {
                                    try {
                                        // The folder name is the part of the zip URL between its
                                        // last "_" and its last ".". For example,
                                        // ".../pkg_abc123.zip" gives "abc123", and the page opened
                                        // is <unzip dir>/abc123/index.html. A URL with no "."
                                        // makes substring throw, and the catch below logs it.
                                        final String zipFileName = zipUrl.substring(zipUrl.lastIndexOf("_") + 1, zipUrl.lastIndexOf("."));
                                        final String path = com.selvono.utils.FilePathUtils.getDefaultUnzipFile() +
                                                "/" + zipFileName + "/" + "index.html";
                                        //文件不存在
                                        if (!new File(path).exists()) {
                                            // When index.html is missing, confirming deletes the
                                            // whole package folder and redraws the list. A failed
                                            // delete only prints a stack trace.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                            builder.setMessage("发现文件已被删除，点击重新下载");
                                            builder.setPositiveButton(mContext.getString(android.R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            try {
                                                                com.selvono.utils.FilePathUtils.deletefile(com.selvono.utils.FilePathUtils.getDefaultUnzipFile() + "/" + zipFileName);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }

                                                            notifyDataSetChanged();
                                                        }
                                                    });

                                            builder.show();

                                        } else {
                                            //公共建模资源
                                            if (DataCache.getInstance().get(mid) != null) {
                                                // DataCache holds a Boolean per module id. When an
                                                // entry exists the page is not opened. A false value
                                                // triggers a broadcast asking for the public
                                                // resources to be downloaded again, and true does
                                                // nothing. The local page opens only when there is
                                                // no entry.
                                                if (!(boolean) DataCache.getInstance().get(mid)) {
                                                    ToastUtil.showToast(mContext, "重新下载公共资源文件!");

                                                    mContext.sendBroadcast(new Intent(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP));
                                                }

                                            } else {
                                                Intent intent = new Intent(
                                                        mContext, WebViewActivity.class);
                                                intent.putExtra("htmlPath", "file://" + path);
                                                AppManager.getAppManager().startActivity(mContext, intent);
                                            }

                                        }


                                    } catch (Exception e) {
                                        LogUtil.exception(e);
                                    }
                                }
                            }
                        }
                    } else {
                        //这几个功能不需要登录，也可以操作
                        if ("资料库".equals(moduleFunc.getFtitle()) || "技术交流".equals(moduleFunc.getFtitle()) || "联系汇川".equals(moduleFunc.getFtitle())) {

                            // Without a login, only the three titles above open content, using the
                            // same online-then-local steps as the logged-in branch. Any other tap
                            // goes to LoginActivity.
                            String interfaceUrl = moduleFunc.getInterfaceUrl();//app在线H5接口地址

                            if (!Util.isNull(interfaceUrl)) {
                                Intent intent = new Intent(mContext, WebViewActivity.class);
                                intent.putExtra("htmlPath", interfaceUrl);
                                AppManager.getAppManager().startActivity(mContext, intent);
                            } else {
                                //访问本地存储HTML文件
                                final String zipUrl = moduleFunc.getZip();//html的入口文件的下载地址

                                if (Util.isNull(zipUrl)) {
                                    ToastUtil.showToast(mContext, "html文件地址为空!");
                                } else {
                                    try {
                                        final String zipFileName = zipUrl.substring(zipUrl.lastIndexOf("_") + 1, zipUrl.lastIndexOf("."));
                                        final String path = com.selvono.utils.FilePathUtils.getDefaultUnzipFile() +
                                                "/" + zipFileName + "/" + "index.html";
                                        //文件不存在
                                        if (!new File(path).exists()) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                            builder.setMessage("发现文件已被删除，点击重新下载");
                                            builder.setPositiveButton(mContext.getString(android.R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            try {
                                                                com.selvono.utils.FilePathUtils.deletefile(com.selvono.utils.FilePathUtils.getDefaultUnzipFile() + "/" + zipFileName);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }

                                                            notifyDataSetChanged();
                                                        }
                                                    });

                                            builder.show();

                                        } else {
                                            //公共建模资源
                                            if (DataCache.getInstance().get(mid) != null) {
                                                if (!(boolean) DataCache.getInstance().get(mid)) {
                                                    ToastUtil.showToast(mContext, "重新下载公共资源文件!");

                                                    mContext.sendBroadcast(new Intent(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP));
                                                }

                                            } else {
                                                Intent intent = new Intent(
                                                        mContext, WebViewActivity.class);
                                                intent.putExtra("htmlPath", "file://" + path);
                                                AppManager.getAppManager().startActivity(mContext, intent);
                                            }

                                        }


                                    } catch (Exception e) {
                                        LogUtil.exception(e);
                                    }
                                }
                            }
                        } else {
                            Intent intent = new Intent(mContext,
                                    LoginActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK lets the login screen start even when
                            // mContext is not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    }

                }//END ELSE
            }
        }
    }

    /**
     * Functions whose status is "FIX" get only an information dialog. Other functions get a
     * confirmation, and its OK button sends a delete request. Local state changes only when the
     * response carries "status" true. A false status and a request exception both show the same
     * failure toast.
     */
    private void unsubcribe(final com.selvono.entity.Module module, final ModuleFunc moduleFunc) {

        if (moduleFunc.getFStatus() != null && moduleFunc.getFStatus().equals("FIX")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("温馨提示");
            builder.setMessage("固定功能包不能取消订阅");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setCancelable(true);
            alertDialog.show();

        } else {

            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("温馨提示");
            builder.setMessage("是否取消订阅？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    RequestConfig.SubscribeInfo mURL = new RequestConfig.SubscribeInfo();

                    String fid = moduleFunc.getFid();

                    // The appId sent is the fid up to its first "_". For example, "42_3" becomes
                    // "42". A fid without "_" is sent whole.
                    int index = fid.indexOf("_");
                    if (index > -1 && index < fid.length()) {
                        fid = fid.substring(0, index);
                    }

                    mURL.param.put("appId", fid);
                    mURL.param.put("type", moduleFunc.getType());
                    mURL.param.put("action", "delete");

                    RequestTask task = new RequestTask(mContext, new RequestTask.RequestListener() {

                        @Override
                        public void responseResult(JSONObject jsonObject) {
                            boolean status = jsonObject.optBoolean("status", false);

                            if (status) {
                                // Local cleanup runs in order: delete the function row, remove the
                                // function from its module, and delete the module record when that
                                // module is left empty.
                                accountDao.deleteFunction(db, moduleFunc.getFid());
                                module.getModuleFuncs().remove(moduleFunc);
                                if (module.getModuleFuncs().size() == 0) {
                                    JSONObject jObj = new JSONObject();
                                    try {
                                        jObj.put("mid", module.getmId());
                                        accountDao.deleteModule(jObj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                accountDao.findWorkModule();
                                //刷新
                                for (com.selvono.entity.Module module : moduleList) {
                                    List<ModuleFunc> funcs = new ArrayList<ModuleFunc>();
                                    for (ModuleFunc oFunc : module.getModuleFuncs()) {
                                        if (!moduleFunc.getFid().equals(oFunc.getFid())) {
                                            funcs.add(oFunc);
                                        }
                                    }
                                    module.setModuleFuncs(funcs);
                                }

                                // This cuts the fid at its last "_", unlike the request above,
                                // which cuts at the first. For example, "42_3_1" is sent as "42"
                                // but passed to refrshListId as "42_3".
                                int index = moduleFunc.getFid().lastIndexOf("_");

                                //去掉fid最后一个下划线及其后的部分
                                String fId = index > -1 ? moduleFunc.getFid().substring(0, index) : moduleFunc.getFid();

                                ServiceFragment.refrshListId(fId);

                                // removeList receives the full, uncut fid.
                                ServiceFragment.removeList(moduleFunc.getFid());

                                notifyDataSetChanged();

                                ToastUtil.showToast(mContext, "取消订阅成功");

                            } else {
                                ToastUtil.showToast(mContext, "取消订阅失败");
                            }
                        }

                        @Override
                        public void responseException(String exceptionResult) {
                            ToastUtil.showToast(mContext, "取消订阅失败");
                        }
                    }, false, "", "取消订阅");
                    task.execute(mURL);

                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setCancelable(true);
            alertDialog.show();
        }
    }

    //获取返修网HTML文件
    private void getRepairMachineService() {
        // Asks the server for the repair page address and opens it in WebViewActivity with an
        // extra "repair" flag. On failure, the error text from RequestTask is shown as a toast.
        RequestConfig.RepairMachineService mPubURL = new RequestConfig.RepairMachineService();
        RequestTask rTask = new RequestTask(mContext, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                String url = result.optString("url");
                if (null != url) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("repair", "repair");
                    intent.putExtra("htmlPath", url);
                    AppManager.getAppManager().startActivity(mContext, intent);
                }
            }

            @Override
            public void responseException(String exceptionResult) {
                ToastUtil.showToast(mContext, exceptionResult);
            }
        }, false, "", "");

        rTask.execute(mPubURL);
    }
}
