/*
 * Fills download-list rows from FileInfo items by overriding DownBaseAdapter's convertView. Items
 * are read through the base class's getDataList, and row views are reused through a ViewHolder
 * tag.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.entity.FileInfo;
import com.selvono.xsimple.hc.R;

import java.util.List;

/***
 * 界面显示用的适配器
 * 
 */
public class FileAdapter extends DownBaseAdapter<FileInfo> {

    private List<FileInfo> datas;

    /**
     * Kept for inflating new row views in convertView.
     */
    private Context mContext;

    public FileAdapter(Context context, List<FileInfo> list) {
        super(context, list);
        mContext = context;
    }
    @Override
    public View convertView(int position, View convertView) {
        ViewHolder viewHolder = null;
        //从集合中取得FileInfo对象
        FileInfo fileInfo = getDataList().get(position);
        //复用View的操作
        if (convertView == null) {
            viewHolder = new ViewHolder();
            //在适配器需要生产View的时候就获取布局操作
            convertView = View.inflate(mContext, R.layout.item_process_download, null);
            //从布局中获取对应的控件
            viewHolder.fileImage = (ImageView)convertView.findViewById(R.id.image_icon);
            viewHolder.proMan = (TextView)convertView.findViewById(R.id.product_manuals);
            viewHolder.userVer = (TextView)convertView.findViewById(R.id.user_version);
            viewHolder.dataNumber = (TextView)convertView.findViewById(R.id.data_number);
           
            // Tagging the view with its holder lets a reused convertView skip the findViewById
            // lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        //判断数据是否为空
        if (getDataList() != null && getDataList().get(position) != null) {
            // The icon takes the FileInfo bitmap as-is. Name and size fall back to empty text when
            // null, so a recycled row never keeps the previous file's text.
            viewHolder.fileImage.setImageBitmap(fileInfo.getBitmap());
            viewHolder.proMan.setText( (fileInfo.getName() == null) ? "" : fileInfo.getName());
            viewHolder.dataNumber.setText( (fileInfo.getSizeDesc() == null) ? "" : fileInfo
                    .getSizeDesc());
        }
        return convertView;
    }

    class ViewHolder {
        public ImageView fileImage;

        public TextView proMan;

        public TextView userVer;

        public TextView dataNumber;

    }
}
