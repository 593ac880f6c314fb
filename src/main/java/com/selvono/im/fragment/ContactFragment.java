/*
 * Shows the contact list of a chat client and, when the launching intent sets selectModel, lets
 * the user pick members for a group. onActivityCreated reads the intent extras into an exclusion
 * map and an added map, builds the views, inserts header rows and fetches the own profile.
 * onResume and a local broadcast then pull a delta of contacts from the server, merge it into
 * UserManager on a pool thread and swap the filtered rows into the shared users list on the UI
 * thread. Picked users live in mDiscussionUsers and mapAdded, which list taps and the company
 * screen's result update together. callback returns the picked ids through the activity result
 * and, when the intent has "access", through AccessInstance.
 */
package com.selvono.im.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.access.AccessInstance;
import com.selvono.activity.CommonContactActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.im.activity.CompanyActivity;
import com.selvono.im.activity.EmpInfoActivity;
import com.selvono.im.adapter.AddMemberGalleryAdapter;
import com.selvono.im.adapter.AddressBookAdapter;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.Util;
import com.selvono.im.widget.RoomSideBar;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.LoginUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressView;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the search button, the confirm button, the edit box and the
 * search backdrop; see onClick.
 */
public class ContactFragment extends Fragment implements View.OnClickListener {
	/**
	 * Host activity; its intent carries every option this fragment reads, so it is set first in
	 * onActivityCreated.
	 */
	private FragmentActivity ct;

	/**
	 * Read from the "selectModel" extra; true turns row taps into picks, drops the second header
	 * row and fetches the own profile in initView.
	 */
	private boolean selectModel;// 选择成员
	private ClearEditText mClearEditText;

	/**
	 * Rebuilt as a new Vector on each loadContacts and filled on a pool thread with every user
	 * UserManager holds after the merge.
	 */
	private List<User> listEmp;// 向后台请求的数据
	/**
	 * Backing list handed to AddressBookAdapter; its first one (select mode) or two rows are the
	 * header rows added by loadTopDepart, and contact rows follow them.
	 */
	private List<AddressBookAdapter.ContactItem> users = new ArrayList<AddressBookAdapter.ContactItem>();
	private AddressBookAdapter linkManChatAdapter;
	private List<User> alllistEmp;
	private ProgressView progress;
	private HorizontalScrollView mHorizontalScrollView;
	private GridView mGridView;
	private AddMemberGalleryAdapter mAddMemberGalleryAdapter;
	/**
	 * Picked users in pick order; shared with AddMemberGalleryAdapter for the thumbnail strip and
	 * turned into the id list that callback returns.
	 */
	private List<User> mDiscussionUsers = new ArrayList<User>();// 群成员集合
	private ImageView ivSearchBg;

	private LinearLayout mSelectLayout;

	private RoomSideBar mSideBar;
	private ListView mLinkmanListView;

	private String loginName;
	/**
	 * Used as a set of user ids; seeded from "excludeList" plus the own id, and applied only in
	 * add-member mode (selectModel without isSelect).
	 */
	private Map<String, String> mapExclude = new HashMap<String, String>();// 排除的人
	/**
	 * Used as a set of picked ids; each new row's check state is read from it.
	 */
	private Map<String, String> mapAdded = new HashMap<String, String>();// 已经添加的人
	private Button mOkBt;

	private TextView viewShowLetter;
	private WindowManager mWindowManager;
	/**
	 * Read from "isSelect"; when true alongside selectModel the exclusion map is skipped, so the
	 * own user can appear in the list.
	 */
	private boolean isSelect = false;//true 代表选中人员包括当前自己
	
	/**
	 * Number already selected elsewhere, from the "count" extra, default 0.
	 */
	private int length;//传递过来已选人数长度
	/**
	 * length plus the current pick count, shown on the confirm button and passed on as "count" to
	 * the company screen.
	 */
	int countSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.kim_activity_address_book, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ct = getActivity();

		selectModel = ct.getIntent().getBooleanExtra("selectModel", false);
		isSelect = ct.getIntent().getBooleanExtra("isSelect", false);
		List<String> list = ct.getIntent().getStringArrayListExtra(
				"excludeList");
		 length = ct.getIntent().getIntExtra("count", 0);
		// A null list skips the loop, since the null test sits in the loop condition.
		for (int i = 0; list != null && i < list.size(); i++) {
			mapExclude.put(list.get(i), "");
		}

		// The own id always joins the exclusion set after the passed list, so in add-member mode
		// the user can't pick themselves.
		mapExclude.put(MsgSyncCenter.getInstance(ct).getHttpUser(), "");//排除自己

		// Pre-picked ids both mark rows as checked and fill the thumbnail strip; each is resolved
		// through UserManager.getUserById.
		list = ct.getIntent().getStringArrayListExtra("addedList");
		for (int i = 0; list != null && i < list.size(); i++) {
			mapAdded.put(list.get(i), "");
			mDiscussionUsers.add(UserManager.getInstance(ct).getUserById(
					list.get(i)));
		}


		// Order matters: initView finds the list and side bar that initListView and initSideBar
		// use, and initListView creates the adapter that refreshScroll inside initGridView
		// refreshes.
		initView();//初始化视图
		initListView();//初始化列表
		initReceiver();//消息接收器
		initSideBar();
		initGridView();
		// Runs after initListView so the header rows go into the list the adapter already holds.
		loadTopDepart();//加载顶级部门
	}

	@Override
	public void onResume() {
		// Runs on each return to the fragment, including after the company screen, so the list
		// reflects the latest server delta.
		loadContacts();
		super.onResume();
	}

	/**
	 * Reloads contacts when a local broadcast with this action arrives; registered in
	 * initReceiver.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("refrsh_contant_list".equals(action)) {
				loadContacts();
			}
		}
	};

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("refrsh_contant_list");
		com.selvono.utils.Util.registerLocalReceiver(getActivity(), receiver, filter);
	}

	private void initSideBar() {
		mSideBar.setListView(mLinkmanListView);

		// 弹出框自定义
		viewShowLetter = (TextView) LayoutInflater.from(ct).inflate(
				R.layout.list_position, null);
		// 设置属性
		mWindowManager = (WindowManager) ct
				.getSystemService(ct.WINDOW_SERVICE);
		// Not touchable and not focusable, so the floating letter over the list never takes
		// touches or key focus from it; TYPE_APPLICATION ties it to the activity's window.
		WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// Added once here and removed in onDestroy; a view left in the window manager after the
		// activity ends leaks the window.
		mWindowManager.addView(viewShowLetter, mLayoutParams);

		mSideBar.setTextView(viewShowLetter);
	}

	private void initView() {
		mLinkmanListView = (ListView) ct.findViewById(R.id.lv_user);
		mSideBar = (RoomSideBar) ct.findViewById(R.id.address_sideBar);
		ActionBar bar = (ActionBar) ct.findViewById(R.id.im_actionbar_contact);

		if (selectModel) {
			bar.setTitle("选择成员");
			loadData();
		} else {
			bar.setTitle(R.string.contact);

		}
		if(ct.getIntent().hasExtra("showLeftBtn")){
		}
		progress = (ProgressView) ct.findViewById(R.id.contact_progress);
		ivSearchBg = (ImageView) ct.findViewById(R.id.contact_iv_search_bg);
		ivSearchBg.setOnClickListener(this);
		mClearEditText = (ClearEditText) ct.findViewById(R.id.filter_edit);
		mClearEditText.addTextChangedListener(MyTextWatcher);
		mClearEditText.setOnClickListener(this);
		ct.findViewById(R.id.tv_search).setOnClickListener(this);
		// Returning false leaves every touch to the list, so scrolling and item clicks work as
		// usual.
		mLinkmanListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	private void initGridView() {
		mSelectLayout = (LinearLayout) ct.findViewById(R.id.images_layout);
		mOkBt = (Button) ct.findViewById(R.id.create_group_confirm);
		mHorizontalScrollView = (HorizontalScrollView) ct
				.findViewById(R.id.discussion_h_scrollview);
		mGridView = (GridView) ct.findViewById(R.id.discussion_group_gridview);
		mAddMemberGalleryAdapter = new AddMemberGalleryAdapter(ct,
				mDiscussionUsers);
		mGridView.setAdapter(mAddMemberGalleryAdapter);

		refreshScroll();

		mOkBt.setOnClickListener(this);
	}

	/**
	 * 刷新滚动
	 */
	private void refreshScroll() {
		int len = mDiscussionUsers.size();
		 // E.g. a "count" extra of 3 with 2 picks gives 5, shown as the ok text followed by "(5)".
		 countSize = length+len;
		// One column per pick, each Util.dip2px(ct, 55) pixels wide, so the horizontal scroll view
		// can scroll the whole row; 4 picks give four such columns.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				len * Util.dip2px(ct, 55), LinearLayout.LayoutParams.WRAP_CONTENT);
		mGridView.setLayoutParams(layoutParams);
		mGridView.setNumColumns(len);
		try {
			// getActivity() returns null once the fragment is detached, and the catch absorbs the
			// resulting exception; refreshing users here redraws check marks after a toggle.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					linkManChatAdapter.refreshList(users);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAddMemberGalleryAdapter.refreshList(mDiscussionUsers);
		if (len == 0) {
			mSelectLayout.setVisibility(View.GONE);
		} else {
			// The bar is hidden at zero and shown whenever at least one user is picked.
			mSelectLayout.setVisibility(View.VISIBLE);
			mOkBt.setText(getResources().getString(R.string.ok) + "(" + countSize + ")");
			// Posted so the scroll runs after the new grid width is laid out; scrolling right
			// keeps the newest pick in view.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					mHorizontalScrollView
							.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}
			});
		}
	}

	private void initListView() {
		// The adapter is given the users list itself, so later edits to users show after
		// refreshList or notifyDataSetChanged.
		linkManChatAdapter = new AddressBookAdapter(ct, users, selectModel,
				mLinkmanListView);
		mLinkmanListView.setAdapter(linkManChatAdapter);
		mSideBar.setListView(mLinkmanListView);
		mLinkmanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// While the search backdrop is visible, row taps are ignored.
				if (ivSearchBg.getVisibility() == View.VISIBLE) {
					return;
				}
				AddressBookAdapter.ContactItem item = (AddressBookAdapter.ContactItem) parent
						.getItemAtPosition(position);
				// Rows whose catelog is "#" are navigation rows; the adapter's row id then picks
				// the target, 1 for the common contacts screen and 0 for the company screen.
				if ("#".equals(item.user.catelog)) {
					if (id == 1) {
						Intent it = new Intent(ct,
								CommonContactActivity.class);
						startActivity(it);
					} else if (id == 0) {
						Intent it = new Intent(ct, CompanyActivity.class);
						it.putExtra("id", item.user.id);
						it.putExtra("name", item.user.getName());
						// In select mode the company screen gets the same limits and exclusions
						// plus the current picks and countSize, so it can continue the selection;
						// its answer comes back in onActivityResult.
						if (selectModel) {
							it.putExtra("selectModel", true);
							it.putExtra(
									"maxValue",
									ct.getIntent().getIntExtra("maxValue",
											Integer.MAX_VALUE));
							it.putExtra("minValue", ct.getIntent()
									.getIntExtra("minValue", 1));
							it.putExtra("excludeList", ct.getIntent()
									.getStringArrayListExtra("excludeList"));
							ArrayList<String> list = new ArrayList<String>();
							for (User user : mDiscussionUsers) {
								list.add(user.id);
							}
							it.putStringArrayListExtra("addedList", list);
							it.putExtra("count", countSize);
						}
						// Started from the fragment so the result arrives in this fragment's
						// onActivityResult.
						ContactFragment.this
								.startActivityForResult(it, 0);
					}
				} else {
					if (selectModel) {
						// With maxValue 1 a tap picks the user and returns at once without
						// toggling the check; with the default Integer.MAX_VALUE each tap toggles.
						if (1 == ct.getIntent().getIntExtra("maxValue", Integer.MAX_VALUE)) {
                            mDiscussionUsers.add(item.user);
							callback();
						}else{						
                            // The toggle keeps mDiscussionUsers and mapAdded in step; List.remove
                            // finds the user through User.equals.
                            item.isCheck = !item.isCheck;
								if (item.isCheck) {
									mDiscussionUsers.add(item.user);
									mapAdded.put(item.user.id, "");
								} else {
									mDiscussionUsers.remove(item.user);
									mapAdded.remove(item.user.id);
								}
								refreshScroll();
						}
					} else {
						// Outside select mode a tap opens the profile screen for that user id.
						Intent it = new Intent(ct, EmpInfoActivity.class);
						it.putExtra("id", item.user.id);
						ct.startActivity(it);
					}
				}
			}
		});
	}

	private void loadTopDepart() {
		// Header row for the organisation, always at index 0.
		users.add(0,
				new AddressBookAdapter.ContactItem(new User("0", "组织架构", 1, ""), false));
		if(!selectModel){
			// Second header only outside select mode; this count of one or two is what
			// loadContacts keeps when it clears old rows.
			users.add(1,
					new AddressBookAdapter.ContactItem(new User("2", "常用联系人", 1, ""), false));
		}
		loadData();

	}

	private void loadContacts() {
		// Only the delta since the stored "contact_last_time" (default "0") is requested; the full
		// list is rebuilt from UserManager's cache afterwards.
		progress.show();
		listEmp = new Vector<User>();
		String lasttime = PreferenceUtils.getInstance().getString(
				"contact_last_time", "0");
		PubURL pubUrl = new RequestConfig.LoadContacts(lasttime);
		RequestTask task = new RequestTask(ct,
				new RequestTask.RequestListener() {
					@Override
					public void responseResult(final JSONObject jsonObject) {
						// Parsing and merging run on the shared thread pool; only the final swap
						// into users goes back to the UI thread.
						AppContext.hcThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								JSONArray listArray = jsonObject
										.optJSONArray("updateList");
								JSONArray DeleteListArray = jsonObject
										.optJSONArray("deleteList");
								// The new timestamp is stored before the lists are applied, so the
								// next request asks only for later changes.
								long lastTime = jsonObject.optLong("lastTime");
								PreferenceUtils.getInstance().putString(
										"contact_last_time", lastTime + "");
								for (int i = 0; listArray != null
										&& i < listArray.length(); i++) {
									JSONObject emp = listArray.optJSONObject(i);
									if (emp != null) {
										String id = emp.optString("id");
										User user = UserManager.getInstance(ct).getUserById(id);
										user.setName(emp
												.optString("userName", "")
												.trim());
										String loginName = emp
												.optString("loginName");
										user.setLoginName(loginName);
										user.setDepartName(emp
												.optString("deptName"));
										user.mail = emp.optString("email");
										user.imgUrl = emp
												.optString("imageAddress");
										user.phone = emp.optString("phone");
										user.telPhone = emp
												.optString("telephone");
										user.userId = emp.optString("userId");
										user.loginName = emp
												.optString("loginName");
										String userLevel = emp
												.optString("userLevel");
										user.setUserLevel(userLevel);
										UserManager.getInstance(ct).saveUser(user);
									}
								}
								for (int i = 0; DeleteListArray != null
										&& i < DeleteListArray.length(); i++) {
									// Deleted ids arrive as numbers and are turned into strings
									// for deleteUserById; optInt gives 0 for an entry that is not
									// a number.
									String deleteId = DeleteListArray.optInt(i)
											+ "";
									UserManager.getInstance(ct).deleteUserById(deleteId);
								}
								// Every cached user, not just the delta, goes into listEmp.
								Iterator<Map.Entry<String, User>> iterator = UserManager
										.getInstance(ct).getMapUser().entrySet().iterator();

								while (iterator.hasNext()) {
									Map.Entry<String, User> entry = iterator.next();
									listEmp.add(entry.getValue());
								}
								DataCache.getInstance().put("contact_info",
										listEmp);
								try {
									// Sorting uses User's natural order; on an exception it is
									// logged and the order is left as is.
									Collections.sort(listEmp);
								} catch (Exception e) {
									e.printStackTrace();
								}
								final List<AddressBookAdapter.ContactItem> loaded = new ArrayList<AddressBookAdapter.ContactItem>();
								// Every mode keeps users with a non-empty login name that doesn't
								// start with "HCCS", and drops users of level "A" when the cached
								// own level is "C"; add-member mode also drops excluded ids, so
								// there the own id never makes a row.
								if (selectModel && !isSelect) {
									// 选择填加成员界面
									for (User user : listEmp) {
										if ((user.getLoginName() != null && !"".equals(user.getLoginName()))
												&& !mapExclude.containsKey(user.id)
												&& !("C".equals(DataCache
												.getInstance().get("userLevel")) && "A"
												.equals(user.getUserLevel()))
												&& !user.getLoginName().startsWith("HCCS"))
											loaded.add(new AddressBookAdapter.ContactItem(
													user, mapAdded
													.containsKey(user.id)));
									}
								} else if(selectModel && isSelect) {
									// 选择面对面建群

									for (User user : listEmp) {
										if ((user.getLoginName() != null && !"".equals(user
												.getLoginName()))
												&& !("C".equals(DataCache
												.getInstance().get("userLevel")) && "A"
												.equals(user.getUserLevel()))
												&& !user.getLoginName().startsWith("HCCS"))
											loaded.add(new AddressBookAdapter.ContactItem(
													user, mapAdded
													.containsKey(user.id)));
									}
								}else{
									for (User user : listEmp) {
										if ((user.getLoginName() != null && !"".equals(user
												.getLoginName()))
												&& !("C".equals(DataCache
														.getInstance().get("userLevel")) && "A"
														.equals(user.getUserLevel()))
												&& !user.getLoginName().startsWith("HCCS"))
											loaded.add(new AddressBookAdapter.ContactItem(
													user, mapAdded
													.containsKey(user.id)));
									}
								}
								// Rows are built in a local list first so users, which the adapter
								// reads on the UI thread, is only changed on that thread.
								try {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The rows of the last load give way, the header rows stay.
											users.subList(selectModel ? 1 : 2, users.size()).clear();
											users.addAll(loaded);
											linkManChatAdapter.refreshList(users);
											progress.hide();
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
					}

					@Override
					public void responseException(String errorMessage) {
						// On failure only the spinner is hidden and the current rows stay.
						try {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progress.hide();

								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		task.execute(pubUrl);
	}

	@Override
	public void onClick(View v) {
		// Confirm goes through callback and its min and max checks; tapping the backdrop clears
		// the text, which in turn reloads the list through the text watcher.
		int id = v.getId();
		if (R.id.tv_search == id) {
			search();
		} else if (R.id.create_group_confirm == id) {
			callback();
		} else if (R.id.filter_edit == id) {
			mClearEditText.getText().toString().length();
		} else if (R.id.contact_iv_search_bg == id) {
			mClearEditText.setText("");
			ivSearchBg.setVisibility(View.GONE);
		}
	}

	private void callback() {
		// Fewer picks than "minValue" (default 1) return without any message, and more than 500
		// show a toast and return; e.g. minValue 2 with one pick does nothing.
		int count = ct.getIntent().getIntExtra("minValue", 1);
		if (mDiscussionUsers.size() < count) {
			return;
		}
		if (mDiscussionUsers.size() > 500) {
			Toast.makeText(ct,
					String.format(getString(R.string.txt_at_most_member), 500),
					Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (User user : mDiscussionUsers) {
			list.add(user.id);
		}
		// With an "access" extra the ids go to AccessInstance's stored callback as well as into
		// the activity result.
		if (ct.getIntent().hasExtra("access")) {
			AccessInstance instance = AccessInstance
					.getInstance(ct);
			AccessInstance.SeleUsersCallBack callback = instance.getSeleUsersCallBack();
			callback.success(list);
		}
		Intent it = new Intent();
		it.putStringArrayListExtra("users", list);
		ct.setResult(Activity.RESULT_OK, it);
		ct.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The company screen answers with its full pick list in "users"; with "finish" false that
		// list replaces the local picks, and with true it is handed on as this screen's result.
		if (Activity.RESULT_OK == resultCode) {
			ArrayList<String> list = data.getStringArrayListExtra("users");
			boolean isFinish = data.getBooleanExtra("finish", false);
			if (!isFinish) {
				// Cleared first so users unpicked on the company screen are dropped here too.
				mapAdded.clear();
				mDiscussionUsers.clear();
				for (int i = 0; list != null && i < list.size(); i++) {
					mapAdded.put(list.get(i), "");
					mDiscussionUsers.add(UserManager.getInstance(ct).getUserById(
							list.get(i)));
				}
				refreshScroll();
				// Check marks are rebuilt from mapAdded for every row, header rows included.
				for (AddressBookAdapter.ContactItem item : users) {
					item.isCheck = mapAdded.containsKey(item.user.id);
				}
				linkManChatAdapter.notifyDataSetChanged();
			} else {
				if (ct.getIntent().hasExtra("access")) {
					AccessInstance instance = AccessInstance
							.getInstance(ct);
					AccessInstance.SeleUsersCallBack callback = instance
							.getSeleUsersCallBack();
					callback.success(list);
				}
				Intent it = new Intent();
				it.putStringArrayListExtra("users", list);
				ct.setResult(Activity.RESULT_OK, it);
				ct.finish();
			}
		} else {
			// Any result other than OK, such as backing out, reports "cancle" to the access
			// callback when present; the local picks stay as they are.
			if (ct.getIntent().hasExtra("access")) {
				AccessInstance instance = AccessInstance
						.getInstance(ct);
				AccessInstance.SeleUsersCallBack callback = instance
						.getSeleUsersCallBack();
				callback.error("cancle");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The catch absorbs IllegalArgumentException, which Context.unregisterReceiver throws for
		// a receiver it doesn't hold.
		if (ct != null) {
			try {
				ct.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// Pairs with addView in initSideBar.
		if (mWindowManager != null)
			mWindowManager.removeView(viewShowLetter);
		if (progress != null) {
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.hide();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void search() {
		// Matching is a case-sensitive substring test on login name or name over every cached
		// user, run on the calling thread.
		String key = mClearEditText.getText().toString().trim();
		String userLev = (String) DataCache.getInstance().get("userLevel");
		// An empty key returns early, leaving the list and backdrop as they are; clearing the box
		// is handled by the text watcher.
		if ("".equals(key)) {
			return;
		} else {
			progress.show();
			// Results replace the adapter's rows without the header rows, and users itself is left
			// untouched so clearing the search can show it again.
			final List<AddressBookAdapter.ContactItem> userList = new Vector<AddressBookAdapter.ContactItem>();
			Iterator<Map.Entry<String, User>> iterator = UserManager.getInstance(ct).getMapUser().entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, User> entry = iterator.next();
				User user = entry.getValue();
				if (!TextUtils.isEmpty(user.loginName)) {

					if (selectModel && !isSelect) {
						// 选择填加成员界面
						if ((user.getLoginName() != null && !"".equals(user
								.getLoginName()))
								&& (user.getLoginName().contains(key) || user
								.getName().contains(key))
								&& !mapExclude.containsKey(user.id)
								&& !("C".equals(userLev) && "A"
								.equals(user.getUserLevel()))
								&& !user.getLoginName().startsWith("HCCS"))
							userList.add(new AddressBookAdapter.ContactItem(user,
									mapAdded.containsKey(user.id)));
					} else if (selectModel && isSelect) {
						// 选择面对面建群
						if ((user.getLoginName() != null && !"".equals(user
								.getLoginName()))
								&& (user.getLoginName().contains(key) || user
								.getName().contains(key))
								&& !("C".equals(userLev) && "A"
								.equals(user.getUserLevel()))
								&& !user.getLoginName().startsWith("HCCS"))
							userList.add(new AddressBookAdapter.ContactItem(user,
									mapAdded.containsKey(user.id)));
					} else {
						if ((user.getLoginName() != null && !"".equals(user
								.getLoginName()))
								&& (user.getLoginName().contains(key) || user
								.getName().contains(key))

								&& !("C".equals(userLev) && "A"
								.equals(user.getUserLevel()))
								&& !user.getLoginName().startsWith("HCCS"))
							userList.add(new AddressBookAdapter.ContactItem(user,
									mapAdded.containsKey(user.id)));
					}
				}
			}

			// Sorted by ContactItem's natural order.
			Collections.sort(userList);
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						linkManChatAdapter.refreshList(userList);
						progress.hide();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This hide runs right away; the posted runnable hides the spinner again after the
		// refresh.
		ivSearchBg.setVisibility(View.GONE);
		progress.hide();
	}

	private TextWatcher MyTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit searches at once; emptying the box starts a server reload and shows
			// users, header rows included, until that load swaps in new rows.
			if (s.toString().length() == 0 && linkManChatAdapter != null) {
				loadContacts();
				try {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							linkManChatAdapter.refreshList(users);
							progress.hide();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				search();
			}
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

	}

	private void loadData() {
		// Fetches the own profile by appending the own id to the LoadEmpInfo url and writes the
		// answer onto that user from UserManager.
		String id = MsgSyncCenter.getInstance(
				getActivity()).getHttpUser();
		User mUser = UserManager.getInstance(getActivity()).getUserById(id);
		PubURL pubURL = new RequestConfig.LoadEmpInfo();
		pubURL.url += mUser.id;
		RequestTask task = new RequestTask(getActivity(), new RequestTask.RequestListener() {
			@Override
			public void responseResult(final JSONObject jsonObject) {
				JSONObject emp = jsonObject.optJSONObject("detail");
				if (emp != null) {
					String id = emp.optString("id");
					User user = UserManager.getInstance(getActivity()).getUserById(id);
					user.imgUrl = emp.optString("imageAddress");
					user.phone = emp.optString("phone");
					user.mail = emp.optString("email");
					user.telPhone = emp.optString("telephone");
					String depat = emp.optString("departName");
					String loginName = emp.optString("loginName");
					user.setDepartName(depat);
					user.setLoginName(loginName);
					// The updated user is saved only when LoginUtil.disKey starts with neither
					// "APP_" nor "user_".
					if (!(LoginUtil.disKey.startsWith("APP_") ||
							LoginUtil.disKey.startsWith("user_"))) {
						UserManager.getInstance(getActivity()).saveUser(user);
					}
				}
			}

			@Override
			public void responseException(String errorMessage) {
			}
		});
		task.execute(pubURL);
	}
}
