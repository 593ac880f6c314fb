/*
 * Backs a contact list view with ContactItem rows, each pairing a User with a checked flag.
 * getView builds and recycles rows through a Holder tag, shows check images in select mode, and
 * prints a catalog header only where the catalog changes from the previous row. It takes icons
 * from a shared bitmap cache or starts an asynchronous loader. The loader's callback reaches back
 * through getSigleViewIconChange to patch only the visible row for that user id, so the ListView
 * given to the constructor must be the one showing this adapter.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selvono.im.entity.User;
import com.selvono.im.util.AsyncImageLoader;
import com.selvono.utils.ListImageCache;
import com.selvono.utils.LogUtil;
import com.selvono.widget.CircleImageView;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.List;

public class AddressBookAdapter extends BaseAdapter implements SectionIndexer
{
    /**
     * Replaced as a whole by refreshList; it may be null, in which case getCount reports zero
     * rows.
     */
    private List<ContactItem> mUsers;
    private Context mContext;
    /**
     * When true, rows whose user type is not 1 show a check image instead of the available label.
     */
    private boolean selectModel;
    /**
     * Read only by the image loader callback to find the on-screen row that needs its icon
     * updated.
     */
    private ListView mLinkmanListView;

    public AddressBookAdapter(Context context, List<ContactItem> list, boolean selectModel, ListView linkmanListView)
    {
        mContext = context;
        mUsers = list;
        this.selectModel = selectModel;
        this.mLinkmanListView = linkmanListView;
    }

    /**
     * Stores the given list itself rather than a copy, then notifies the view so that every row is
     * rebuilt from it.
     */
    public void refreshList(List<ContactItem> list)
    {
        mUsers = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return null != mUsers ? mUsers.size() : 0;
    }

    @Override
    public ContactItem getItem(int position)
    {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Updates only the check image of a row that is already inflated. convertView must carry the
     * Holder tag set in getView, so it cannot be null here.
     */
    public View getSigleView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        holder = (Holder) convertView.getTag();
        if (mUsers.get(position).isCheck)
        {
            holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
        }
        else
        {
            holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
        }
        return convertView;
    }
    
    /**
     * Shows the loaded icon in the visible row of the given user, or the default icon if none was loaded.
     * @param listView
     * @param uid
     * @param bt
     */
    public void getSigleViewIconChange(ListView listView, String uid, Bitmap bt)
    {
        int frist = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // Scans only the positions currently on screen; if the matching row has scrolled off,
        // nothing changes.
        for(int i=frist;i<=last;i++)
        {
            if(uid.equals(this.mUsers.get(i).user.id))
            {
                // Child views are indexed from the first visible row, so position 12 with row 10
                // first visible is child 2.
                View view = listView.getChildAt(i - frist);
                Holder holder = (Holder) view.getTag();
                if (null != bt)
                    holder.icon.setImageBitmap(bt);
                else
                    holder.icon.setImageResource(R.drawable.ic_touxiang);

                // Stops at the first match, so a user listed twice on screen has only the upper
                // row updated.
                return;
            }
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        // Inflates the layout and looks up the child views only for a new row; a recycled row
        // reuses the Holder stored as its tag.
        if (null == convertView)
        {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.kim_item_address_book, null);
            holder.depatment = (TextView) convertView.findViewById(R.id.chat_depart);
            holder.org = (TextView) convertView.findViewById(R.id.chat_name);
            holder.ivCheck = (ImageView) convertView.findViewById(R.id.chat_ischeck_iv);
            holder.txtCatalog = (TextView) convertView.findViewById(R.id.chat_room_catalog);
            holder.icon = (CircleImageView) convertView.findViewById(R.id.chat_room_iv);
            holder.name = (TextView) convertView.findViewById(R.id.chat_room_name);
            holder.available = (TextView) convertView.findViewById(R.id.chat_available_tv);
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }
        final User user = mUsers.get(position).user;
        // Rows whose user type is 1 never show a check image, even in select mode.
        if(selectModel&&1 != user.type)
        {
            holder.ivCheck.setVisibility(View.VISIBLE);
            if (mUsers.get(position).isCheck)
            {
                holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
            }
            else
            {
                holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
            }
            holder.available.setVisibility(View.GONE);
        }else{
            holder.ivCheck.setVisibility(View.GONE);
            holder.available.setVisibility(View.VISIBLE);
        }

        String namestr = user.getName();
        holder.available.setVisibility(View.GONE);
        holder.name.setText(namestr);
        holder.depatment.setText(user.getDepartName());
        holder.org.setText(user.getLoginName());

        String catalog = user.catelog;
        // A header shows on the first row, and on later rows only when the catalog differs from
        // the previous row's; a null catalog always gets one. For example, catalogs A, A, B show
        // headers on rows 0 and 2.
        if (0 == position)
        {
            holder.txtCatalog.setVisibility(View.VISIBLE);
            holder.txtCatalog.setText(catalog);
        }
        else
        {
            String lastCatalog = mUsers.get(position - 1).user.catelog;
            if (null != catalog && catalog.equals(lastCatalog))
            {
                holder.txtCatalog.setVisibility(View.GONE);
            }
            else
            {
                holder.txtCatalog.setVisibility(View.VISIBLE);
                holder.txtCatalog.setText(catalog);
            }

        }

        // Type 1 rows take fixed icons by position: position 0, position 1 and every later
        // position each get a different drawable.
        if (1 == user.type)
        {
            if(0 == position)
            {
                holder.icon.setImageResource(R.drawable.zuzhijiagou);
            }else if(1 == position){
                holder.icon.setImageResource(R.drawable.qunzu);
            }else{
                holder.icon.setImageResource(R.drawable.changyong);
            }
        }
        else
        {
            // A bitmap cached under the user id is used when present. Otherwise the default icon
            // is shown and, if both an image URL and an id exist, a loader is started whose
            // callback updates the visible row.
            if (null != ListImageCache.getCache().get(user.id))
            {
                holder.icon.setImageBitmap(ListImageCache.getCache().get(user.id));
            }
            else
            {
                holder.icon.setImageResource(R.drawable.ic_touxiang);
                if (!TextUtils.isEmpty(user.imgUrl) && !TextUtils.isEmpty(user.id))
                    new AsyncImageLoader(mContext, user.id, user.imgUrl, R.drawable.ic_touxiang,
                            new AsyncImageLoader.ImageLoaderCallback()
                            {

                                @Override
                                public void callback(String cachKey, Bitmap bm)
                                {
                                    getSigleViewIconChange(mLinkmanListView, cachKey, bm);
                                }
                            }).execute();
            }
        }

        return convertView;
    }

    @Override
    public Object[] getSections()
    {
        return null;
    }

    /**
     * Returns the first row whose catalog, upper-cased, starts with the section value; for
     * example, section 'B' matches a catalog beginning with "b". Returns -1 when no row matches
     * and 0 when the list is null.
     */
    @Override
    public int getPositionForSection(int section)
    {
        if (null != mUsers)
        {
            for (int i = 0; i < mUsers.size(); i++)
            {
                // A null or empty catalog throws inside the try, where it is logged, so that row
                // is skipped and the scan goes on.
                try
                {
                    String l = mUsers.get(i).user.catelog;
                    char firstChar = l.toUpperCase().charAt(0);
                    if (firstChar == section)
                    {
                        return i;
                    }
                }
                catch (Exception e)
                {
                    LogUtil.exception(e);
                }
            }
            return -1;
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position)
    {

        return 0;
    }

    class Holder
    {
        CircleImageView icon;
        TextView name;
        TextView depatment;
        TextView org;
        TextView txtCatalog, available;
        ImageView ivCheck;
    }

    /**
     * Reports false for a missing path, and also when building or checking the File throws, as it
     * does for a null path.
     */
    public boolean fileIsExists(String strFile)
    {
        try
        {
            File f = new File(strFile);
            if (!f.exists())
            {
                return false;
            }

        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Holds a user with its selection state; isCheck is public and is read directly when the
     * adapter draws check images.
     */
    public static class ContactItem implements Comparable<ContactItem>
    {
        public ContactItem(User user, boolean isCheck)
        {
            this.user = user;
            this.isCheck = isCheck;
        }

        public User user;
        public boolean isCheck;

        /**
         * Orders by pinyin with empty pinyin after non-empty, so "", "li", "wang" sorts to li,
         * wang, "". Two empty values fall through to compareTo, which returns 0.
         */
        @Override
        public int compareTo(ContactItem another)
        {
            if ("".equals(user.pinyin) && !"".equals(another.user.pinyin))
                return 1;
            else if (!"".equals(user.pinyin) && "".equals(another.user.pinyin))
                return -1;
            return user.pinyin.compareTo(another.user.pinyin);
        }

    }
}
