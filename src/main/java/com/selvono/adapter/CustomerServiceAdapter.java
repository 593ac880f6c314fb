/*
 * Binds a list of CustomerServiceEntity to rows of the platform's one-line list item, putting each
 * entity's service name in the row's only text field.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selvono.entity.CustomerServiceEntity;

import java.util.List;

/**
 * 客服列表：每行显示客服名称
 */
public class CustomerServiceAdapter extends DownBaseAdapter<CustomerServiceEntity> {

    public CustomerServiceAdapter(Context context, List<CustomerServiceEntity> list) {
        super(context, list);
    }

    @Override
    public View convertView(int position, View convertView) {
        // Inflates only when the list has no recycled row to offer; otherwise the old row's text
        // is simply overwritten.
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_1, null);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getServiceName());
        return convertView;
    }
}
