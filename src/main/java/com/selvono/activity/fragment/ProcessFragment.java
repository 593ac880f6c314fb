/*
 * Sets up a swipe-to-reveal list: the layout is inflated, the SwipeMenuListView is looked up from
 * the host activity, and a menu creator gives each row one red delete button. Tapping that button
 * shows a toast. A flag tracks whether a row menu is open: it is set when a swipe starts and
 * cleared when a menu item is clicked.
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
import com.selvono.entity.processData;
import com.selvono.im.util.Util;
import com.selvono.utils.ToastUtil;
import com.selvono.xsimple.hc.R;

import java.util.List;

public class ProcessFragment extends Fragment {

	private SwipeMenuListView processList;
	private List<processData> datas;
    /**
     * Set true on swipe start and false on a menu click; onSwipeEnd leaves it unchanged.
     */
    private boolean isLeftMenuShow;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_process_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initView();
		initData();
		// initView must come first, because initSwiipeListView uses processList.
		initSwiipeListView();
	}
	
	private void initView(){
		processList = (SwipeMenuListView)getActivity().findViewById(R.id.procesee_listview);
	}
	
	private void initData(){
	}

	private void initSwiipeListView(){
		// create a MenuCreator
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
				deleteItem.setWidth(Util.dip2px(getActivity(), 60));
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
		processList.setMenuCreator(creator);
		processList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				
				isLeftMenuShow = false;
				// Index 0 is the only item the creator adds, and its click shows a toast.
				switch (index) {
				case 0:
					ToastUtil.showToast(getActivity(), "删除成功");
					break;
				}
			}
		});
		
		processList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position, SwipeMenu menu, int index) {
				isLeftMenuShow = true;
			}

			@Override
			public void onSwipeEnd(int position) {

			}
		});
	}

}
