/*
 * Shows the finished-download screen. onCreateView inflates the layout, then onActivityCreated
 * finds the SwipeMenuListView and gives it a left-swipe menu with one delete item. The swipe
 * listener and the menu-click listener share the isLeftMenuShow flag: a swipe start sets it, and a
 * menu item click clears it.
 */
package com.selvono.activity.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.selvono.entity.DownloadData;
import com.selvono.im.util.Util;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.hc.R;

import java.util.List;

/**
 * 用于显示下载完成界面
 */
 public class SuccessFragment extends Fragment {
   
   private SwipeMenuListView successList;
   
   private List<DownloadData> datas;
   /** 用于记录左滑菜单是否是打开的状态 */
   private boolean isLeftMenuShow;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
           Bundle savedInstanceState) {
       // attachToRoot is false because the fragment manager adds the returned view to container
       // itself.
       return inflater.inflate(R.layout.success_fragment_item, container,false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
       // The list is looked up through the activity's view tree, which holds this fragment's
       // layout only after onCreateView has run, so the lookup happens here. initView must also
       // run before initSwiipeListView, which dereferences successList.
       initView();
        
       initData();
    
       initSwiipeListView();
   }

private void initView() {
  successList = (SwipeMenuListView)getActivity().findViewById(R.id.sucess_listview);
}

private void initData() {
}

/***
 * 设置左滑删除
 */
private void initSwiipeListView() {

    // Each menu gets exactly one item: a delete button whose width is 60 passed through
    // Util.dip2px, titled "删除" in white size-14 text.
    SwipeMenuCreator creator = new SwipeMenuCreator() {
        
        @Override
        public void create(SwipeMenu menu) {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    getActivity());
            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                    0x3F, 0x25)));
            // set item width
            deleteItem.setWidth(Util.dip2px(getActivity(), 60.0F));
            // set item title
            deleteItem.setTitle("删除");
            // set item title fontsize
            deleteItem.setTitleSize(14);
            // set item title font color
            deleteItem.setTitleColor(Color.WHITE);
            // add to menu
            menu.addMenuItem(deleteItem);
        }
    };

    // set creator
    successList.setMenuCreator(creator);
   
    successList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
        
        @Override
        public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            //点击菜单项后侧滑菜单不再处于打开状态
            isLeftMenuShow = false;

            switch (index) {
            // Index 0 is the delete item, the only one the creator adds; tapping it shows a toast.
            case 0:
              
                ToastUtil.showToast(getActivity(), "删除成功");
                break;

            default:
                break;
            }
        }
    });
    //设置侧滑开始和结束的监听
    successList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
        
        @Override
        public void onSwipeStart(int position, SwipeMenu menu, int index) {
            // The flag is set as soon as a swipe begins, before the swipe is known to complete.
            isLeftMenuShow = true;
        }
        
        // Swipe end leaves isLeftMenuShow unchanged, so only a menu item click resets it.
        @Override
        public void onSwipeEnd(int position) {
          
        }
    });
}
}
