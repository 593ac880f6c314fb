/*
 * Shows the user's common contacts fetched from the server, and lets a search field swap in
 * server-side name-search results. loadCommContacts fills the shared users list that the adapter
 * displays. Search results are handed to the adapter without touching users, so clearing the
 * search text puts the common contacts back. Each fetched employee is looked up in UserManager,
 * updated from the response and saved back before display. Tapping a row opens EmpInfoActivity for
 * that user's id, and the list is requested again on every onResume.
 */
package com.selvono.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.RequestConfig;
import com.selvono.adapter.CommonContactAdapter;
import com.selvono.adapter.CommonContactAdapter.ContactItem;
import com.selvono.im.activity.EmpInfoActivity;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.im.widget.RoomSideBar;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressView;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonContactActivity extends BaseActivity implements View.OnClickListener{

	private ListView mListView;
	// 搜索
	private ClearEditText mClearEditText;
	/**
	 * Never assigned here, so the adapter always receives false.
	 */
	private boolean selectModel;
	
	private Context mContext;

	private ProgressView progress;
	private RoomSideBar mSideBar;
	private TextView viewShowLetter;
	private WindowManager mWindowManager;
	private CommonContactAdapter commandChatAdapter;
	/**
	 * Holds only the common contacts; search results live in a separate list and are never written
	 * here.
	 */
	private List<ContactItem> users = new ArrayList<ContactItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.kim_activity_common_contact);
		mContext = this;

		initView();
		initListView();
	}

	/**
	 * Adds the letter overlay as its own window with FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE, so
	 * touches and key focus pass through to the activity underneath; the view stays attached until
	 * onDestroy removes it.
	 */
	private void initSideBar() {
		viewShowLetter = (TextView) LayoutInflater.from(ct).inflate(R.layout.list_position, null);
		mWindowManager = (WindowManager) ct.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		mWindowManager.addView(viewShowLetter, mLayoutParams);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.lv_user);
		mSideBar = (RoomSideBar) findViewById(R.id.address_sideBar);
		// The alphabet side bar is hidden on this screen.
		mSideBar.setVisibility(View.GONE);
		ActionBar actionBar = (ActionBar) findViewById(R.id.im_actionbar_contact);
		 actionBar.setTitle("常用联系人");
		progress = (ProgressView) findViewById(R.id.contact_progress);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		mClearEditText.addTextChangedListener(MyTextWatcher);
		mClearEditText.setOnClickListener(this);
		findViewById(R.id.tv_search).setOnClickListener(this);

		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false leaves the event unconsumed, so the list still scrolls and
				// delivers item clicks.
				return false;
			}
		});

		// INVISIBLE, unlike GONE, keeps the layout space of images_layout.
		findViewById(R.id.images_layout).setVisibility(View.INVISIBLE);
	}

	private void initListView() {
		// The request is started before the adapter exists; its response handler uses
		// commandChatAdapter, which is assigned on the next line.
		loadCommContacts();
		commandChatAdapter = new CommonContactAdapter(mContext, users, selectModel);
		mListView.setAdapter(commandChatAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the row through the adapter instead of indexing users directly.
				ContactItem contact = (ContactItem) parent.getItemAtPosition(position);
				Intent it = new Intent(ct,EmpInfoActivity.class);
				it.putExtra("id", contact.user.id);
				ct.startActivity(it);
			}
		});
	}

	private void loadCommContacts(){
		RequestConfig.LoadCommandContacts pubUrl = new RequestConfig.LoadCommandContacts();
		new RequestTask(mContext, new RequestTask.RequestListener() {

			@Override
			public void responseResult(JSONObject jsonObject) {
				// A response without listdata makes the loop condition fail at once, leaving users
				// empty and showing the no-contacts toast.
				JSONArray listArray = jsonObject.optJSONArray("listdata");
				List<User> list = new ArrayList<User>();
				for (int i = 0; (listArray != null) && (i < listArray.length()); i++) {
					JSONObject emp = listArray.optJSONObject(i);
					if (emp != null) {
						String id = emp.optString("empId");
						// Each employee is merged into the UserManager record for empId: only the
						// name is updated from empName (trimmed, empty if absent) and the record
						// is saved, so other cached fields are kept.
						User user = UserManager.getInstance(ct).getUserById(id);
						user.setName(emp.optString("empName", "").trim());
						UserManager.getInstance(ct).saveUser(user);
						list.add(user);
					}
				}

				// Sorted in User's natural order before display.
				Collections.sort(list);

				// users is cleared and refilled in place rather than replaced, because the adapter
				// was built with this same list object.
				users.clear();
				for (User user : list) {
					users.add(new ContactItem(user));
				}
				commandChatAdapter.refreshList(users);
				progress.hide();
				// For example, a listdata array of length 0 leaves users empty, so the toast
				// saying there are no saved common contacts appears after the progress view is
				// hidden.
				if (users != null && users.size() == 0){
					ToastUtil.showToast(mContext, "暂无收藏常用联系人");
				}
			}

			@Override
			public void responseException(String errorMessage) {
				progress.hide();
				Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
			}
		}).execute(pubUrl);
	}
	
	/**
	 * On every edit, empty text restores the common contacts and then search() runs, which sends
	 * nothing for a blank key. Non-empty text sends a new name search, so typing "ab" one letter
	 * at a time sends two requests, for "a" and then "ab".
	 */
	private TextWatcher MyTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			if (s.toString().length() == 0) {
				if (commandChatAdapter != null) {
					commandChatAdapter.refreshList(users);
				}
			}
			search();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.filter_edit:
				break;

			case R.id.contact_iv_search_bg:
				// Clearing the text fires afterTextChanged with empty text, which hands users back
				// to the adapter.
				mClearEditText.setText("");
				break;

			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mWindowManager is set only by initSideBar together with adding viewShowLetter, so this
		// check keeps removeView from running for a view that was never added.
		if (mWindowManager != null) {
			mWindowManager.removeView(viewShowLetter);
		}

		if (progress != null) {
			progress.hide();
		}
	}
	private void search() {

		// Leading and trailing spaces are trimmed, so a key made only of spaces sends no request.
		String key = mClearEditText.getText().toString().trim();
		if (!"".equals(key)) {
			progress.show();
			RequestConfig.SearchEmp pubURL = new RequestConfig.SearchEmp();
			pubURL.param.put("name", mClearEditText.getText().toString().trim());
			new RequestTask(mContext, new RequestTask.RequestListener() {

				@Override
				public void responseResult(JSONObject jsonObject) {
					progress.hide();

					JSONArray listArray = jsonObject.optJSONArray("list");
					// This local list shadows the users field, so search results never overwrite
					// the common contacts kept there.
					List<User> users = new ArrayList<User>();
					for (int i = 0; (listArray != null) && (i < listArray.length()); i++) {
						JSONObject emp = listArray.optJSONObject(i);
						if (emp != null) {
							String id = emp.optString("id");
							// Search hits are merged into UserManager like common contacts, but
							// here name, mail, image address, phone and telephone are all updated
							// before saving.
							User user = UserManager.getInstance(ct).getUserById(id);
							user.setName(emp.optString("userName", "").trim());
							user.mail = emp.optString("email");
							user.imgUrl = emp.optString("imageAddress");
							user.phone = emp.optString("phone");
							user.telPhone = emp.optString("telephone");

							UserManager.getInstance(ct).saveUser(user);
							users.add(user);
						}
					}

					Collections.sort(users);

					List<ContactItem> searchResult = new ArrayList<ContactItem>();
					for (User user : users) {
						searchResult.add(new ContactItem(user));
					}

					// Results go to the adapter only; clearing the search field later hands users
					// back to it.
					commandChatAdapter.refreshList(searchResult);
				}

				@Override
				public void responseException(String errorMessage) {
					progress.hide();
					Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
				}
			}).execute(pubURL);
		}
	}
	@Override
	protected void onResume() {
		// Reloads before super.onResume each time the activity returns to the foreground, so the
		// list reflects changes made on other screens; on first start this follows the request
		// already made from onCreate.
		loadCommContacts();
		super.onResume();
	}
}
