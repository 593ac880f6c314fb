/*
 * Lists LogDao entries, one row each, showing the level letter, time, tag and message. Every field
 * in a row is drawn in a color chosen by the entry's level. Rows are recycled through a ViewHolder
 * tag.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvono.data.db.LogDao;
import com.selvono.xsimple.hc.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogAdapter extends BaseAdapter {

    private Context ct;
    /**
     * The constructor replaces this initial list with its argument, which may be null; getCount
     * and getItem treat null as empty.
     */
    private List<LogDao.LogItem> datas = new ArrayList<>();

    public LogAdapter(Context ct, List<LogDao.LogItem> datas) {
        this.ct = ct;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return datas != null ? datas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(ct, R.layout.item_log, null);
            holder.tvLevel = (TextView)convertView.findViewById(R.id.tv_level);
            holder.tvDate = (TextView)convertView.findViewById(R.id.tv_date);
            holder.tvTag = (TextView)convertView.findViewById(R.id.tv_tag);
            holder.tvMsg = (TextView)convertView.findViewById(R.id.tv_msg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        LogDao.LogItem dao = datas.get(position);

        // These defaults remain for any level the switch doesn't list, such as Log.ASSERT (7).
        // Such entries show as V in the same color as VERBOSE.
        int color = Color.parseColor("#000000");
        String level = "V";
        switch (dao.level) {
        case Log.DEBUG:// 3
            color = Color.parseColor("#00007f");
            level = "D";
            break;
        case Log.INFO: // 4
            color = Color.parseColor("#007f00");
            level = "I";
            break;
        case Log.ERROR: // 6
            color = Color.parseColor("#ff0000");
            level = "E";
            break;
        case Log.WARN: // 5
            color = Color.parseColor("#ff7f00");
            level = "W";
            break;
        case Log.VERBOSE: // 2
            color = Color.parseColor("#000000");
            level = "V";
            break;
        }

        // All four fields share the level's color, so a whole row reads as one level.
        holder.tvLevel.setTextColor(color);
        holder.tvDate.setTextColor(color);
        holder.tvTag.setTextColor(color);
        holder.tvMsg.setTextColor(color);

        holder.tvLevel.setText(level);
        // dt is taken as epoch milliseconds. Only hour, minute and second are shown, in 24-hour
        // form and in the device's default time zone.
        holder.tvDate.setText(new SimpleDateFormat("HH:mm:ss").format(new Date(dao.dt)));
        holder.tvTag.setText(dao.tag);

        String msg = dao.msg;
        // Long messages are cut to their first 500 characters; a 1200-character message shows
        // characters 0 to 499.
        if (msg.length() > 500) {
            msg = msg.substring(0, 500);
        }
        holder.tvMsg.setText(msg);

        return convertView;
    }

    class ViewHolder {
        TextView tvLevel;
        TextView tvDate;
        TextView tvTag;
        TextView tvMsg;
    }
}
