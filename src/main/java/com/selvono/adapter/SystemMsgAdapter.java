/*
 * Binds SysmessageData items to the platform's two-line list item, with the system name in the
 * first line and the service in the second.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selvono.im.entity.SysmessageData;

import java.util.List;

/**
 * 系统消息列表：每行显示系统名称和服务
 */
public class SystemMsgAdapter extends DownBaseAdapter<SysmessageData> {

    public SystemMsgAdapter(Context context, List<SysmessageData> list) {
        super(context, list);
    }

    @Override
    public View convertView(int position, View convertView) {
        // A recycled row is reused as it is, since both text fields are rewritten for every
        // position.
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);
        }
        SysmessageData data = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(data.getSysName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(data.getSysService());
        return convertView;
    }
}
