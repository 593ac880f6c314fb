/*
 * Binds service entries to grid cells, each showing a title, an unread-count badge, an icon loaded
 * from the app host and, for entries with a zip package, a download overlay with a progress bar.
 * getView checks the unzip folder and a stored preference key to decide whether the package must
 * be fetched, then calls downloadZip. downloadZip uses a DataCache entry keyed by fid as an
 * in-flight marker, so repeated binds start at most one download per entry. Image and download
 * callbacks look up views in the GridView by tag instead of keeping the cell they started from, so
 * a recycled cell that now shows another entry is not touched.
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
import com.selvono.activity.fragment.ServiceFragment;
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
 * <br><strong>功能描述:服务列表适配器</strong><br>
 */
public class ServiceModuleFuncAdapter extends BaseAdapter {

    /**
     * Held by reference as passed in; getCount treats null as empty, but getItem and getView
     * assume a non-null list.
     */
    private List<ModuleFunc> moduleFuncList = new ArrayList<ModuleFunc>(); // 服务列表
    private Context ct;
    /**
     * The same Point is passed as the requested size to every AsyImageLoader.setImage call.
     */
    private Point mPoint = new Point(120, 120); // 图标的宽高
    /**
     * Async callbacks search this grid for a view carrying a given tag, which is the view
     * currently bound to that entry.
     */
    private GridView mGridView;

    public ServiceModuleFuncAdapter(List<ModuleFunc> moduleFuncList, Context ct, GridView listView) {
        this.moduleFuncList = moduleFuncList;
        this.ct = ct;
        this.mGridView = listView;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHoler viewHoler;
        if (null == convertView) {
            viewHoler = new ViewHoler();
            // 导入布局
            convertView = View.inflate(ct, R.layout.item_module_func, null);

            viewHoler.icon = (ImageView) convertView.findViewById(R.id.icon);

            viewHoler.newimg = (TextView) convertView.findViewById(R.id.newimage);

            viewHoler.moduleFunc = (RelativeLayout) convertView.findViewById(R.id.module_func_area);

            viewHoler.delimg = (TextView) convertView.findViewById(R.id.del_image);

            viewHoler.bubbleText = (TextView) convertView.findViewById(R.id.text);

            viewHoler.progressBar = (ProgressBar) convertView.findViewById(R.id.func_item_progressbar);

            viewHoler.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.fun_item_progress_rlayout);

            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHoler) convertView.getTag();
        }

        final ModuleFunc mFunc = moduleFuncList.get(position);

        viewHoler.bubbleText.setText(mFunc.getFtitle()); // 标题

        // A count cached in DataCache under the entry's funckey overrides the entity's own count,
        // e.g. an entity count of 0 with a cached "3" shows a badge of 3.
        int newmsg = mFunc.getNewmag();

        // 消息提醒
        String msg = (String) DataCache.getInstance().get(mFunc.getFunckey());
        if (!Util.isNull(msg)) {
            newmsg = Integer.parseInt(msg);
        }
        // A zero or negative count hides the badge.
        if (newmsg > 0) {
            try {
                viewHoler.newimg.setVisibility(View.VISIBLE);
                viewHoler.newimg.setText(String.valueOf(newmsg));
            } catch (Exception e) {
                LogUtil.exception(e);
            }
        } else {
            viewHoler.newimg.setVisibility(View.GONE);
        }

        //针对编辑状态进行处理
        if (ServiceFragment.getActionBarRightTxt().equals("完成")) {
            // Edit mode is detected by comparing the fragment's action-bar right text with the
            // literal above; FIX entries keep their badge and get no delete marker, all others
            // lose the badge and show it.
            if (mFunc.getFStatus().equals("FIX")) {
                viewHoler.delimg.setVisibility(View.GONE);
            } else {
                viewHoler.newimg.setVisibility(View.GONE);
                viewHoler.delimg.setVisibility(View.VISIBLE);
            }

            // 抖动动画
            Animation loadAnimation = AnimationUtils.loadAnimation(ct, R.anim.doudong);
            // The shake animation is restarted on every bind while edit mode lasts.
            viewHoler.moduleFunc.startAnimation(loadAnimation);
        } else {
            // Outside edit mode only the delete marker is reset; the badge keeps the state set
            // above.
            viewHoler.delimg.setVisibility(View.GONE);
        }

        // 根据ficon获取icon图像
        String icon = mFunc.getFicon();
        if (Util.isNull(icon)) {
            viewHoler.icon.setImageResource(R.drawable.default_app);
        } else {
            // Relative icon paths get the app host prefix, and the full URL doubles as the view
            // tag so the callback can find the cell still showing it.
            icon = AppContext.getInstance().getAppHost() + icon;
            viewHoler.icon.setTag(icon);
            AsyImageLoader.setImage(viewHoler.icon, R.drawable.default_app, icon, mPoint,
                    new AsyImageLoader.NetImgCallBack() {
                        @Override
                        public void resultImgCall(Bitmap bitmap, String imgUrl) {
                            // If the cell was rebound to another icon, no view carries this URL
                            // tag and the bitmap is dropped.
                            ImageView findViewWithTag = (ImageView) mGridView.findViewWithTag(imgUrl);
                            if (findViewWithTag != null && bitmap != null) {
                                findViewWithTag.setImageBitmap(bitmap);
                            }
                        }
                    });
        }

        final String zip = mFunc.getZip();
        mFunc.getType();
        // 在线业务类型展示
        if (!Util.isNull(zip)) {

            // Tags use the raw zip path, the same key the download callbacks rebuild by stripping
            // the host from the URL.
            viewHoler.progressBar.setTag("progressBar" + zip);
            viewHoler.relativeLayout.setTag("relativeLayout" + zip);

            // The folder name is the text between the last underscore and the last dot, e.g.
            // "pkg/app_demo.zip" gives "demo"; zip must have a dot after its last underscore or
            // substring throws.
            String substring = zip.substring(zip.lastIndexOf("_") + 1, zip.lastIndexOf("."));
            File file = new File(FilePathUtils.getDefaultUnzipFile(), substring);
            // No folder means the package was never unpacked, so the overlay is shown and a
            // download begins.
            if (!file.exists()) {
                viewHoler.relativeLayout.setVisibility(View.VISIBLE);
                downloadZip(mFunc.getFid(), zip);
            } else {
                //控制二次次数判断
                boolean contains = PreferenceUtils.getInstance().isContains(mFunc.getZip());
                // A stored preference entry for the zip path forces a new download even though the
                // folder exists; downloadFinish removes that entry after a successful unzip.
                if (contains) {
                    viewHoler.relativeLayout.setVisibility(View.VISIBLE);
                    downloadZip(mFunc.getFid(), zip);
                } else {
                    viewHoler.relativeLayout.setVisibility(View.GONE);
                }

            }

        } else {
            viewHoler.relativeLayout.setVisibility(View.GONE);
        }

        // The in-flight marker for fid is cleared first; without that, downloadZip would return at
        // once and no retry would start.
        viewHoler.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataCache.getInstance().remove(mFunc.getFid());
                downloadZip(mFunc.getFid(), mFunc.getZip());
            }
        });

        return convertView;
    }

    //下载当前服务对应的zip包
    private void downloadZip(String fid, String zip) {

        // Any value under fid marks a download as started, so later binds for the same entry
        // return here until the click handler removes it.
        Object object = DataCache.getInstance().get(fid);
        if (object != null) {
            return;
        }
        DataCache.getInstance().put(fid, true);

        // The URL is host plus zip, so stripping the host from the callback URL gives back the zip
        // path used in the view tags.
        String downUrl = AppContext.getInstance().getAppHost() + zip;
        DownloadFileManager.downloadFile(ct, downUrl, new DownloadFileManager.DownloadListenner() {
            @Override
            public void downloadProgress(String url, int progress) {
                // The bar is looked up on each update, so progress goes to whichever cell
                // currently shows this zip, or nowhere if none is on screen.
                String key = url.replace(AppContext.getInstance().getAppHost(), "");
                ProgressBar findViewWithTag = (ProgressBar) mGridView.findViewWithTag("progressBar" + key);
                if (findViewWithTag != null) {
                    findViewWithTag.setProgress(progress);
                }
            }

            @Override
            public void downloadFinish(String url, File file) {
                try {
                    // Unpacks into the same default folder that getView checks; the archive is
                    // deleted only when unzip reports success.
                    boolean flag = Util.unZipResourcePackage(file, FilePathUtils.getDefaultUnzipFile() + "/");
                    if (flag) {
                        if (file.exists()) {
                            file.delete();
                        }
                        String key = url.replace(AppContext.getInstance().getAppHost(), "");
                        //解压成功 移除保存的记录
                        PreferenceUtils.getInstance().remove(key);
                        RelativeLayout relativeLayout = (RelativeLayout) mGridView.findViewWithTag("relativeLayout" + key);
                        if (relativeLayout != null) {
                            relativeLayout.setVisibility(View.GONE);
                        }
                        // Rebinding lets getView re-check every entry now that the folder exists
                        // and the preference entry is gone.
                        notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    LogUtil.exception(e);
                }
            }

            @Override
            public void downloadError(String url) {

            }

            @Override
            public void downloadBegin(String url, int allSize) {
                String key = url.replace(AppContext.getInstance().getAppHost(), "");
                ProgressBar findViewWithTag = (ProgressBar) mGridView.findViewWithTag("progressBar" + key);
                if (findViewWithTag != null) {
                    // The bar's maximum becomes allSize, and the values later passed to
                    // setProgress in downloadProgress are read against it.
                    findViewWithTag.setMax(allSize);
                }
            }
        });
    }

    /**
     * Stored in the cell's tag so a recycled cell reuses its child views instead of calling
     * findViewById again.
     */
    private static class ViewHoler {
        ImageView icon = null;
        TextView newimg = null;
        RelativeLayout moduleFunc;
        RelativeLayout relativeLayout = null;
        ProgressBar progressBar = null;
        TextView bubbleText = null;

        TextView delimg = null;
    }
}
