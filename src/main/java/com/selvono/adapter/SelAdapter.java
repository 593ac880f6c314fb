/*
 * Shows saved login names as rows, each with a remove button. Tapping remove drops that entry from
 * the list, redraws the rows, deletes the stored record through UserDao by login name, and then
 * tells the host through SelectUserCallback. getView stores each row's UASel as the tag of its
 * remove button. That lets one shared click listener tell which entry to delete. The divider is
 * hidden on the last row.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.data.db.UserDao;
import com.selvono.entity.UASel;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.List;

public class SelAdapter extends BaseAdapter {
    private List<UASel> UAlist = new ArrayList<>();
    private SelectUserCallback mCallback;
    private Context context;
    private UserDao mUserDao;

    /**
     * One listener is shared by every row. It reads the UASel from the clicked view's tag, which
     * getView sets before it attaches this listener. The list entry is removed first, then the
     * stored record, and the callback runs last.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            UASel ua = (UASel) v.getTag();
            UAlist.remove(ua);
            notifyDataSetChanged();

            String loginName = ua.getLoginName();

            mUserDao.deleteUs(loginName);
            mCallback.removeUser(loginName);
        }
    };

    /**
     * The caller's list object itself is kept, so removals made by the click listener also change
     * the caller's list.
     */
    public SelAdapter(Context c, List<UASel> UAlist, SelectUserCallback callback) {
        context = c;
        this.UAlist = UAlist;
        mCallback = callback;

        mUserDao = new UserDao(context);
    }

    @Override
    public int getCount() {
        return UAlist != null ? UAlist.size() : 0;

    }

    @Override
    public Object getItem(int position) {
        return UAlist != null ? UAlist.get(position) : null;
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
            convertView = View.inflate(context, R.layout.item_select_account, null);
            holder.name = (TextView) convertView.findViewById(R.id.item_select_account_name);
            holder.line = (TextView) convertView.findViewById(R.id.line);
            holder.cancel = (ImageView) convertView.findViewById(R.id.item_select_account_remove);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        UASel ua = UAlist.get(position);

        // With 3 entries, position 2 is the last (2 + 1 == 3), so its divider is hidden while
        // positions 0 and 1 show it. Both branches set visibility because a recycled row keeps
        // whatever it had before.
        if (UAlist.size() == position + 1) {
            holder.line.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }
        holder.name.setText(ua.getLoginName());
        holder.cancel.setTag(ua);
        holder.cancel.setOnClickListener(onClickListener);
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView line;
        ImageView cancel;
    }

    public interface SelectUserCallback {
        void removeUser(String loginName);
    }
}
