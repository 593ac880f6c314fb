/*
 * Lists DownloadData records as rows showing name, version, code and a header image. refreshList
 * swaps the backing list and asks the view to rebind, and getView reuses rows through a holder
 * kept in each row's tag.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.entity.DownloadData;
import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

public class SuccessAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Replaced as a whole by refreshList; getCount dereferences it, so it must never be null.
     */
    private List<DownloadData> datas;

    public SuccessAdapter(Context context, List<DownloadData> list) {
        mContext = context;
        datas = list;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void refreshList(List<DownloadData> mList) {
        // The caller's list is kept by reference, so the caller's later changes appear on the next
        // rebind.
        datas = mList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_process_download, null);
            viewHolder.fileImage = (ImageView) convertView.findViewById(R.id.image_icon);
            viewHolder.proName = (TextView) convertView.findViewById(R.id.product_name);
            viewHolder.proMan = (TextView) convertView.findViewById(R.id.product_manuals);
            viewHolder.userVer = (TextView) convertView.findViewById(R.id.user_version);
            viewHolder.dataNumber = (TextView) convertView.findViewById(R.id.data_number);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Position indexes straight into the current list, which is whatever refreshList last set.
        DownloadData mData = datas.get(position);

        // 设置名称
        viewHolder.proMan.setText(mData.getName());

        viewHolder.userVer.setText(mData.getDatumVersion());


        viewHolder.dataNumber.setText(mData.getDatumCode());


        // 设置图片
        String url = mData.getHeadimg();
        // The image is loaded through Universal Image Loader with the shared options from
        // AppContext, wrapping the row's ImageView in an ImageViewAware built with false as its
        // second argument, so a recycled row gets the image for its new url.
        ImageLoader.getInstance().displayImage(url, new ImageViewAware(viewHolder.fileImage, false), AppContext
                .getInstance().getOptions());
        return convertView;
    }

    class ViewHolder {
        public ImageView fileImage;
        public TextView proName;
        public TextView proMan;
        public TextView userVer;
        public TextView dataNumber;

    }
}
