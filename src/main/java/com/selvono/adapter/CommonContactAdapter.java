/*
 * Binds ContactItem rows, each a User plus a checked flag, to address-book rows, with check icons
 * in select mode. getView shows a catalog header only where the catalog changes from the previous
 * row. It takes the avatar from ListImageCache, or shows a placeholder and starts an
 * AsyncImageLoader. getPositionForSection maps a letter to the first row whose catalog starts with
 * it. refreshList swaps in a whole new list and redraws.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selvono.im.entity.User;
import com.selvono.im.util.AsyncImageLoader;
import com.selvono.utils.ListImageCache;
import com.selvono.utils.LogUtil;
import com.selvono.xsimple.hc.R;

import java.util.List;

public class CommonContactAdapter extends BaseAdapter implements SectionIndexer {
  private Context mContext;
    private List<ContactItem> mUsers;
  /**
   * Set once at construction; when true, rows for users whose type is not 1 show a check icon.
   */
  private boolean selectModel;
  
  public CommonContactAdapter(Context mContext, List<ContactItem> mUsers, boolean selectModel) {
    super();
    this.mContext = mContext;
    this.mUsers = mUsers;
    this.selectModel = selectModel;
  }

    /**
     * 重新加载数据源，刷新列表
     *
     * @param list
     */
  public void refreshList(List<ContactItem> list) {
    // The given list reference is stored as-is, so later changes by the caller appear on the next
    // redraw.
    this.mUsers = list;
    notifyDataSetChanged();
  }
    
    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView index the list directly.
        return mUsers != null ? mUsers.size() : 0;
    }

    @Override
    public ContactItem getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Rows are recycled: a new view stores its child lookups in a Holder tag, and a reused
        // view reads them back.
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.kim_item_address_book, null);
            holder.depatment = (TextView) convertView.findViewById(R.id.chat_depart);
            holder.org = (TextView) convertView.findViewById(R.id.chat_name);
            holder.ivCheck = (ImageView) convertView.findViewById(R.id.chat_ischeck_iv);
            holder.txtCatalog = (TextView) convertView.findViewById(R.id.chat_room_catalog);
            holder.icon = (ImageView) convertView.findViewById(R.id.chat_room_iv);
            holder.name = (TextView) convertView.findViewById(R.id.chat_room_name);
          holder.available = (TextView) convertView.findViewById(R.id.chat_available_tv);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }
        
            User contactBean = mUsers.get(position).user;
        // Users with type 1 never get a check icon, even in select mode. Otherwise the icon
        // follows the item's isCheck flag, and the available label is hidden whenever the icon is
        // shown.
        if (selectModel && 1 != contactBean.type) {
          holder.ivCheck.setVisibility(View.VISIBLE);
          if (mUsers.get(position).isCheck) {
            holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
          } else {
            holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
          }
          holder.available.setVisibility(View.GONE);
        } else {
          holder.ivCheck.setVisibility(View.GONE);
        }
        String namestr = contactBean.getName();
        holder.name.setText(namestr);
        holder.depatment.setText(contactBean.getDepartName());
        holder.org.setText(contactBean.getLoginName());
        
        String catalog = contactBean.catelog;
        // The first row always shows its catalog; each later row shows it only when it differs
        // from the previous row's. For catalogs A, A, B, headers appear on rows 0 and 2. A null
        // catalog always shows a header.
        if (position == 0) {
            holder.txtCatalog.setVisibility(View.VISIBLE);
            holder.txtCatalog.setText(catalog);
        } else {
            String lastCatalog = mUsers.get(position - 1).user.catelog;
            if (null != catalog && catalog.equals(lastCatalog)) {
                holder.txtCatalog.setVisibility(View.GONE);
            } else {
                holder.txtCatalog.setVisibility(View.VISIBLE);
                holder.txtCatalog.setText(catalog);
            }
        }
        
            // A bitmap cached under the user id is used directly. Otherwise the placeholder shows,
            // and a load starts only when both imgUrl and id are non-empty; the callback passed
            // here does nothing.
            if (ListImageCache.getCache().get(contactBean.id) != null) {
                holder.icon.setImageBitmap(ListImageCache.getCache().get(contactBean.id));
            } else {
                holder.icon.setImageResource(R.drawable.ic_touxiang);
                
                if (!TextUtils.isEmpty(contactBean.imgUrl) && !TextUtils.isEmpty(contactBean.id)) {
                  new AsyncImageLoader(
                        mContext, contactBean.id, contactBean.imgUrl, R.drawable.ic_touxiang, new AsyncImageLoader.ImageLoaderCallback() {

                            @Override
                            public void callback(String account, Bitmap bitmap) {
                            }
                        }).execute();
                }
            }
        return convertView;
    }
    
    /**
     * ListView的索引
     */
    @Override
    public Object[] getSections() {// 重写获取section方法
      return null;
    }
    
    @Override
    public int getPositionForSection(int section) {
      // Scans rows in order, comparing section as a char code with the upper-cased first letter of
      // each catalog. For example, section 'B' matches the first catalog starting with "b" or "B".
      // A null or empty catalog throws; the exception is logged and the scan goes on. No match
      // returns -1, and a null list returns 0.
      if (mUsers != null) {
        for (int i = 0; i < mUsers.size(); i++) {
          try {
            String l = mUsers.get(i).user.catelog;
            char firstChar = l.toUpperCase().charAt(0);
            if (firstChar == section) {
              return i;
            }
          } catch (Exception e) {
            LogUtil.exception(e);
          }
          
        }
        return -1;
      }
      return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
      return 0;
    }
    
  /**
   * The one-argument constructor leaves isCheck false.
   */
  public static class ContactItem {

    public User user;

    public boolean isCheck;

    public ContactItem(User user) {
      this.user = user;
    }

    public ContactItem(User user, boolean isCheck) {
      this.user = user;
      this.isCheck = isCheck;
    }
  }
  
  class Holder{
    TextView depatment;
    TextView org;
    ImageView ivCheck;
    TextView txtCatalog;
    ImageView icon;
    TextView name;
    TextView available;
  }
}
