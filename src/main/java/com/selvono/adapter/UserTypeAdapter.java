/*
 * Shows each UsersItem as a list row with its value text and a checked or unchecked icon. The
 * adapter holds the caller's list by reference; refreshList swaps in a new list and triggers a
 * redraw, and getView reuses recycled rows through a holder kept in each view's tag.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.entity.UsersItem;
import com.selvono.xsimple.hc.R;

import java.util.List;

/**
 * <br><strong>功能描述:用户身份</strong><br>
 */
public class UserTypeAdapter extends BaseAdapter {
    private Context mContext;
    private List<UsersItem> datas;

    public UserTypeAdapter(Context mContext, List<UsersItem> datas) {
        this.mContext = mContext;
        this.datas = datas;
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to it appear after the next
     * notify.
     */
    public void refreshList(List<UsersItem> list) {
        datas = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public UsersItem getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever items are reordered or replaced.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolde mViewHolde;
        if (convertView == null) {
            mViewHolde = new ViewHolde();
            convertView = View.inflate(mContext, R.layout.item_condition, null);

            mViewHolde.txt_role = (TextView) convertView.findViewById(R.id.tv_en_name);
            mViewHolde.CheckImage = (ImageView) convertView.findViewById(R.id.mage);

            convertView.setTag(mViewHolde); // 缓存ViewHolde
        } else {
            mViewHolde = (ViewHolde) convertView.getTag(); // 快速重用ViewHolde

        }

        UsersItem roleItem = getItem(position);
        mViewHolde.txt_role.setText(roleItem.getValue());

        // The icon is set on every bind, in both branches, because a recycled row still shows the
        // previous item's icon.
        if (roleItem.isChecked()) {
            mViewHolde.CheckImage.setBackgroundResource(R.drawable.ic_list_checked);
        } else {
            mViewHolde.CheckImage.setBackgroundResource(R.drawable.ic_list_unchecked);
        }
        return convertView;
    }

    class ViewHolde {
        TextView txt_role;
        ImageView CheckImage;
    }
}
