/*
 * Fills a recent-chat list from Notice records and picks the title and icon by notice type:
 * contacts (types 0, -1 and 3), groups (type 1) and groups that need an application (type 2). Each
 * row shows a draft or a summary parsed from the notice's JSON content, plus an unread count and a
 * time. Rows for customer-service contacts, and rows whose group is missing, are removed through a
 * broadcast and NoticeManager instead of being drawn. A touch listener lets one row at a time
 * slide left to reveal its delete button. The move and offet flags and mMoveJid hold that state,
 * offetDistance animates rows found by tag, and MoveListenner receives clicks, deletes and reveal
 * changes.
 */
package com.selvono.im.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.DatePatternUtils;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.IMPubUtil;
import com.selvono.im.util.Util;
import com.selvono.utils.LogUtil;
import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHisAdapter extends LazyAdapter
{
	private List<Notice> inviteUsers;
	private Context mContext;
	private ListView mListView;
	/**
	 * True while a slide animation runs; touches on any row are consumed until the animation's end
	 * clears it.
	 */
	private boolean move = false;
	/**
	 * True while one row is slid open; the next touch down on any row closes that row instead of
	 * acting on the touched one.
	 */
	private boolean offet = false;
	/**
	 * Slide distance in pixels, converted from 60 dp in the constructor and used both to open and
	 * to close a row.
	 */
	private int moveDistance = 0;
	/**
	 * Id of the notice whose row was last slid open, kept so that a later touch can slide the same
	 * row back.
	 */
	private String mMoveJid;
	private Boolean isCustom = false;
    
    public void setMoveListenner(MoveListenner mMoveListenner)
    {
        this.mMoveListenner = mMoveListenner;
    }

    /**
     * Called with no null check on click, on delete and at the end of every slide, so it must be
     * set before any of these happen.
     */
    private MoveListenner mMoveListenner;
    
    public ChatHisAdapter(Context context, List<Notice> list, ListView listView)
    {
        mContext = context;
		inviteUsers = list;
		this.mListView = listView;
		moveDistance = Util.dip2px(mContext, 60.0F);
	}
	
	@Override
	public void notifyDataSetChanged() {
		IMPubUtil.setListViewHeightBasedOnChildren(mListView);
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return null != inviteUsers ? inviteUsers.size() : 0;
	}

	@Override
	public Notice getItem(int position) {
		return inviteUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// isCustom is a field, unlike isCustomer, and is reset for each contact row before its
		// content is parsed.
		Boolean isCustomer = false;
		if(convertView==null){
			holder = new Holder();
			convertView =View.inflate(mContext, R.layout.kim_item_chat_his, null);
			holder.newTitle = (TextView)convertView.findViewById(R.id.new_title);
			holder.available = (TextView)convertView.findViewById(R.id.chat_available_tv);
            holder.itemIcon = (ImageView) convertView.findViewById(R.id.new_icon);
			holder.newContent = (TextView)convertView.findViewById(R.id.new_content);
			holder.newDate = (TextView)convertView.findViewById(R.id.new_date);
			holder.paopao = (TextView)convertView.findViewById(R.id.paopao);
			holder.delete = (TextView)convertView.findViewById(R.id.recent_chat_item_delete);
			holder.chatLayout = (LinearLayout)convertView.findViewById(R.id.recent_chat_layout);
			holder.tvDraft=(TextView)convertView.findViewById(R.id.tv_draft);
			holder.ivContentIcon=(ImageView)convertView.findViewById(R.id.iv_content_icon);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		final Notice notice = inviteUsers.get(position);
		if(null != notice){
			//处理联系人的数据
			if(0 == notice.type || -1 == notice.type 
			        ||3 == notice.type){
				// Types 0, -1 and 3 are titled from the user record looked up by the notice id.
				JSONObject objcust;
				isCustom = false;
				try {
					objcust = new JSONObject(notice.content);
					// optBoolean returns false for a missing key, so only content that explicitly
					// sets either flag leads to removal.
					isCustomer = objcust.optBoolean("isCustomerService");
					isCustom = objcust.optBoolean("isCust");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				User  user = UserManager.getInstance(mContext).getUserById(notice.id);
				
				if(isCustomer || isCustom){
					//是企业号客服，则删除掉
					Intent intentToKim = new Intent(IMPubConstant.ACTION_DELETE_GROUP_NOTICE_HISTORY);
					intentToKim.putExtra("position", position);
					mContext.sendBroadcast(intentToKim);
					NoticeManager.getInstance(mContext).delChatNoticeHisWithSb(notice.id, notice.type);					
					return convertView;
				}
				
				holder.newTitle.setText(user.getName());
				holder.available.setVisibility(View.GONE);
                if(notice.type == 0){
                    //公告没有头像，系统消息有企业图标
                    String imagUrl = IMMsgCenter.empImgAddrPath+user.imgUrl;
                    // An empty image path falls back to one built from the user id; for id 42 the
                    // URL is the base path plus /uf/employee/photo/42.jpg.
                    if(user.imgUrl == null || "".equals(user.imgUrl)){
                        imagUrl = IMMsgCenter.empImgAddrPath+"/uf/employee/photo/"+ user.id +".jpg" ;
                    }
                    final ImageView imageView = holder.itemIcon;
                    // The image loader runs only when something was appended to the base path;
                    // otherwise the default avatar is shown.
                    if(!imagUrl.equals(IMMsgCenter.empImgAddrPath)){
                        ImageLoader.getInstance().displayImage(
                                imagUrl, new ImageViewAware(imageView, false),  AppContext.getInstance().getOptions());
                    }else{
                        imageView.setImageResource(R.drawable.ic_touxiang);
                    }
                }else{
                    // Types -1 and 3 share one fixed message icon.
                    holder.itemIcon.setImageResource(R.drawable.ic_xx_mesege);
                }
			}else if(1 == notice.type ){
				//处理群组的数据
				Group group = GroupManager.getInstance(mContext).getGroup(notice.id);
				if(group == null){//没有找到群对象的话，删除该群组的会话记录
                    Intent intentToKim = new Intent(IMPubConstant.ACTION_DELETE_GROUP_NOTICE_HISTORY);
                    intentToKim.putExtra("position", position);
                    mContext.sendBroadcast(intentToKim);
                    NoticeManager.getInstance(mContext).delChatNoticeHisWithSb(notice.id, notice.type);
				}else{
					holder.newTitle.setText(null != group ? group.name : "unknown");
					holder.available.setVisibility(View.GONE);
					holder.itemIcon.setImageResource(R.drawable.ic_duihua);
				}
			}else if(2 == notice.type ){
                //处理需要申请的群数据
                Group group = GroupManager.getInstance(mContext).getGroup(notice.id);
                if(group == null){
                    NoticeManager.getInstance(mContext).delChatNoticeHisWithSb(notice.id, notice.type);
                    Intent intentToKim = new Intent(IMPubConstant.ACTION_DELETE_GROUP_NOTICE_HISTORY);
                    intentToKim.putExtra("position", position);
                    mContext.sendBroadcast(intentToKim);
                }else{
                    holder.newTitle.setText(null != group ? group.name : "unknown");
                    holder.available.setVisibility(View.GONE);
                    holder.itemIcon.setImageResource(R.drawable.ic_duihua);
                }
            }
            
            // Rows with a positive topWeight get a tinted background. All other rows are set back
            // to white, which a recycled view needs.
            if (notice.topWeight > 0){
				holder.chatLayout.setBackgroundColor(Color.parseColor("#eeffee"));
			}else{
				holder.chatLayout.setBackgroundColor(Color.parseColor("#ffffff"));
			}
			
			try {
				String content;
				// A non-empty draft takes the place of the last message and shows the draft
				// marker; the JSON content is then not parsed.
				if(notice.draft.length()>0){
					holder.tvDraft.setVisibility(View.VISIBLE);
					content=notice.draft;
				}else {
					JSONObject contObj = new JSONObject(notice.content);
					content=contObj.optString("content","");
					// A missing type counts as IM_txt. Text and sys messages show their content,
					// while the media types clear the text and show a type icon; for example,
					// IM_img gives empty text with the picture icon.
					String type=contObj.optString("type","IM_txt");
					if(type.equals("IM_txt")||type.equals("sys")){
						holder.ivContentIcon.setVisibility(View.GONE);
					}else{
						holder.ivContentIcon.setVisibility(View.VISIBLE);
						content="";
						if(type.equals("IM_img")){
							holder.ivContentIcon.setImageResource(R.drawable.ic_list_talk_state_pic);
						}else if(type.equals("IM_file")){
							holder.ivContentIcon.setImageResource(R.drawable.ic_list_talk_state_file);
						}else if(type.equals("IM_audio")){
							holder.ivContentIcon.setImageResource(R.drawable.ic_list_talk_state_mic);
						}else if(type.equals("IM_share")){
							holder.ivContentIcon.setImageResource(R.drawable.ic_list_talk_state_pic);
						}else if(type.equals("IM_video")){
							holder.ivContentIcon.setImageResource(R.drawable.btn_record_play_nomal);
						}
					}
					// Group rows put the sender before the text, so sender a and content hi give
					// "a:hi". One fixed sender name is left without a prefix.
					if(1 == notice.type ||2 == notice.type ){
						if(!"kingnode".equals(notice.sender)){
							content=notice.sender+":"+content;
						}

					}
					holder.tvDraft.setVisibility(View.GONE);
				}

				// The pattern matches the expression tokens k_n_d_f000 to k_n_d_f099 and
				// k_n_d_f100 to k_n_d_f107. Content holding any of them is drawn with inline
				// images 16 dp square.
				String zhengze="k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";
				Pattern p = Pattern.compile(zhengze);
				if(null !=content && p.matcher(content).find()){
					try {
						int size = Util.dip2px(mContext, 16);
						SpannableString	ss=ExpressionUtil.txtToFace(mContext, content+" ",zhengze,size,size);
						holder.newContent.setText(ss);
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				}else {
					holder.newContent.setText(content);
				}

			} catch (JSONException e) {
				// Content that cannot be parsed as JSON leaves the summary empty.
				holder.newContent.setText("");
			}

			holder.newDate.setText(DatePatternUtils.getFormatTime(new Date(notice.time)));
			// The count badge is shown only for a positive msgCount, with the number as its text.
			if(notice.msgCount>0){
				holder.paopao.setText(notice.msgCount+"");
				holder.paopao.setVisibility(View.VISIBLE);
			}else{
				holder.paopao.setVisibility(View.GONE);
			}
			// Each row that is bound again starts with its delete button hidden and tagged with
			// the notice id, and its layout gets the matching "move" tag. offetDistance relies on
			// these tags to find the row's views with findViewWithTag.
			holder.delete.setVisibility(View.GONE);
			holder.delete.setTag("delete"+notice.id);
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMoveListenner.deleteItem(notice);
				}
			});
			
			holder.chatLayout.setTag("move"+notice.id);
			holder.chatLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMoveListenner.onclickItem(notice);
				}
			});
			
			// Copied to a final local so the anonymous touch listener can reach this row's delete
			// view.
			final Holder holder1 = holder;
            try
            {
                // Clears any slide animation left on a recycled view before the new listener is
                // attached.
                holder.chatLayout.clearAnimation();
                holder.chatLayout.setOnTouchListener(new View.OnTouchListener()
                {
                    private int lastX = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            // Touch down hides the keyboard. While a slide runs the touch is
                            // consumed, and if a row is open this touch closes it. Otherwise the
                            // start x is recorded and false is returned, so the click listener
                            // still fires.
                            case MotionEvent.ACTION_DOWN:
                                hindInput();
                                if (move)
                                    return true;
                                else
                                {
                                    if (offet)
                                    {
                                        setFlybackMove(mMoveJid);
                                        return true;
                                    }
                                    lastX = (int) event.getX();
                                    return false;
                                }

                            case MotionEvent.ACTION_MOVE:
                                if (!move && !offet)
                                {
                                    int x = (int) event.getX();
                                    int change = lastX - x;
                                    // A leftward drag of more than 30 pixels from the down point
                                    // starts the slide; for example, down at 200 and a move to 160
                                    // give a change of 40.
                                    if (change > 30)
                                    {
                                        mMoveJid = notice.id;
                                        move = true;
                                        holder1.delete.setVisibility(View.GONE);
                                        offetDistance(mMoveJid, -moveDistance);
                                        return true;
                                    }
                                }
                                break;

                            case MotionEvent.ACTION_UP:
                                // Consuming the up event while a slide runs or a row is open keeps
                                // the row's click from firing.
                                if (move || offet)
                                {
                                    return true;
                                }
                                break;
                        }
                        return false;
                    }
                });
            }
            catch (Exception e)
            {
                LogUtil.exception(e);
            }

		}
		
		return convertView;
	}
	
	class Holder {
		TextView newTitle;
		TextView available;
        ImageView itemIcon;
		TextView newContent;
		TextView newDate;
		TextView paopao;
		TextView delete;
		LinearLayout chatLayout;
		TextView tvDraft;
		ImageView ivContentIcon;//上一条消息类型标识
	}



	/**
	 * Finds the delete view and layout by the tags set in getView, so a row that is not on screen
	 * is not found and nothing happens. A negative offset slides the layout left by that amount; a
	 * positive one starts it shifted left and brings it back to 0. fillAfter keeps the end
	 * position after the 300 ms animation.
	 */
	public void offetDistance(String jid, final int offset)
	{
		final TextView viewTxt = (TextView) mListView.findViewWithTag("delete" + jid);
		final LinearLayout layout = (LinearLayout) mListView.findViewWithTag("move" + jid);
		if (null != viewTxt && null != layout)
		{
			TranslateAnimation animation;
			if (offset < 0)
				animation = new TranslateAnimation(0, offset, 0, 0);
			else
				animation = new TranslateAnimation(-offset, 0, 0, 0);
			animation.setDuration(300);
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// When the animation ends the running flag clears. Sliding back marks no
						// row open and hides delete, sliding out marks the row open and shows
						// delete, and the listener is told either way.
						move = false;
						if (offset > 0)
						{
							offet = false;
							viewTxt.setVisibility(View.GONE);
							mMoveListenner.showDeleteView(false);
						}
						else
						{
							offet = true;
							viewTxt.setVisibility(View.VISIBLE);
							mMoveListenner.showDeleteView(true);
						}
					}
				});
			layout.startAnimation(animation);
		}
	}

	public void setMove(boolean m)
	{
		move = m;
	}

	public boolean isMove()
	{
		return move;
	}

	/**
	 * Sets the open flag directly, with no animation and no change to any view.
	 */
	public void setOffet(boolean o)
	{
		offet = o;
	}

	public boolean isOffet()
	{
		return offet;
	}

	public String getMoveJid()
	{
		return mMoveJid;
	}

	/**
	 * Closes a row by sliding it back by the same distance it was opened; with no ListView nothing
	 * happens.
	 */
	public void setFlybackMove(String jid)
	{
		if(null != mListView){
			offetDistance(jid, moveDistance);
		}
	}

	/**
	 * Only hides the keyboard when the context is an Activity with a focused view; otherwise the
	 * cast or the null focus throws, and the exception is only logged.
	 */
	public void hindInput()
	{
		try
		{
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity) mContext).getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e)
        {
            LogUtil.exception(e);
        }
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
}
