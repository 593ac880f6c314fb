/*
 * Turns ContactItem wrappers into company directory rows showing name, department and login name.
 * Organization nodes (type 1) get an org-chart icon; other rows get a user avatar. A cached avatar
 * from ListImageCache is used if present. Otherwise a placeholder is shown and an AsyncImageLoader
 * is started, and its callback patches the matching visible row through getSigleViewIconChange,
 * keyed by user id. The constructor's ListView is the one that callback searches, so it must be
 * the list this adapter fills.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.im.entity.User;
import com.selvono.im.util.AsyncImageLoader;
import com.selvono.im.util.ListImageCache;
import com.selvono.xsimple.hc.R;

import java.util.List;

public class CompanyAdapter  extends BaseAdapter{
	
	private Context mContext;
	  private List<ContactItem> mList;
	  private boolean selectModel;
	  /**
	   * Needed because image callbacks arrive after getView has returned and must find the row
	   * that is showing a given user at that moment.
	   */
	  private ListView mListView;
	  
	  public CompanyAdapter(Context context, List<ContactItem> list, boolean selectModel,ListView listView) {
		  mContext = context;
		  mList = list;
		  this.selectModel = selectModel;
		  mListView = listView;
	  }
	  
	  @Override
	  public int getCount() {
	    return mList != null ? mList.size() : 0;
	  }

	  @Override
	  public ContactItem getItem(int position) {
	    return mList.get(position);
	  }

	  @Override
	  public long getItemId(int position) {
	    return position;
	  }
	  public static class ContactItem{
		public ContactItem(User user,boolean isCheck) {
			this.user = user;
			this.isCheck = isCheck;
		}
		public User user;
		public boolean isCheck;
	}
	  
	  /**
	   * Scans only the visible positions, first through last inclusive, and updates the first row
	   * whose user id equals uid. The child index is the position minus the first visible
	   * position, so position 12 with first visible 10 is child 2. A null bitmap puts the
	   * placeholder back. If the user has scrolled off screen, nothing changes here.
	   */
	  public void getSigleViewIconChange(ListView listView, String uid, Bitmap bt){
		  int start = listView.getFirstVisiblePosition();
		  Log.e("pp", "start : " + start + "\n end : " + listView.getLastVisiblePosition());
		  for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++){
			  Log.e("pp", "userId : " + mList.get(i).user.id + "   , uid : " + uid);
			  if (uid.equals(mList.get(i).user.id)) {
				 View view = listView.getChildAt(i - start);
				 ViewHolder holder = (ViewHolder) view.getTag();
				 if (null != bt) {
					 holder.icon.setImageBitmap(bt);
				} else {
					holder.icon.setImageResource(R.drawable.ic_touxiang);
				}
				  
				  break;
			}
		  }
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup arg2) {

	    ViewHolder holder;
	    
	    if (convertView == null) {
	      holder = new ViewHolder();

	      convertView = View.inflate(mContext, R.layout.kim_item_company, null);
	      holder.ivCheck = (ImageView) convertView.findViewById(R.id.chat_ischeck_iv);
	      holder.icon = (ImageView) convertView.findViewById(R.id.company_item_icon);
	      holder.name = (TextView) convertView.findViewById(R.id.company_item_name);
	      holder.depatment = (TextView) convertView.findViewById(R.id.chat_depart);
	      holder.org = (TextView) convertView.findViewById(R.id.chat_name);

	      convertView.setTag(holder);
	    } else {
	      holder = (ViewHolder) convertView.getTag();
	    }
	    ContactItem cntact = getItem(position);
	    User user = cntact.user;

	    holder.name.setText(user.getName());
	    holder.depatment.setText(user.getDepartName());
	    holder.org.setText(user.getLoginName());
	    // type 1 表示组织架构节点
	    if (1 == user.type) {
			holder.icon.setImageResource(R.drawable.zuzhijiagou);
		} else {
			Bitmap bt = ListImageCache.getCache().get(user.id);
			if (null != bt) {
				holder.icon.setImageBitmap(bt);
			} else {
				// The placeholder goes in first, so a recycled view does not keep a previous
				// user's avatar while the new one loads.
				holder.icon.setImageResource(R.drawable.ic_touxiang);

				// Both url and id are required, because the id is the key the callback uses to
				// find the row.
				if ( !TextUtils.isEmpty(user.imgUrl) && !TextUtils.isEmpty(user.id)) {
					AsyncImageLoader m = new AsyncImageLoader(mContext, user.id, user.imgUrl, R.drawable.ic_touxiang, new AsyncImageLoader.ImageLoaderCallback() {

						@Override
						public void callback(String uid, Bitmap bitmap) {
							try {
								// Any exception while patching the row is printed and dropped, so
								// a late callback does not propagate an error.
								getSigleViewIconChange(mListView, uid, bitmap);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					m.execute();
				}
			}

		}
	    
	 // 根据设置是否显示checkBox
	    if (this.selectModel &&  1 != user.type) {
	      holder.ivCheck.setVisibility(View.VISIBLE);
	      if (cntact.isCheck) {
	        holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
	      } else {
	        holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
	      }
	    } else {
	      holder.ivCheck.setVisibility(View.GONE);
	    }
	    return convertView;
	  }

	  class ViewHolder {
	    ImageView ivCheck;
	    ImageView icon;
	    TextView name, depatment, org;
	  }
	  
}
