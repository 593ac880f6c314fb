/*
 * Shows the signed-in user's personal centre: the inflated layout's views are looked up once the
 * activity exists, then filled first from the locally stored user and again from a server request.
 * Every tap is filtered by a fast-double-click guard and the static login flag. A signed-in user
 * can open the message, download and settings screens, or local HTML pages. A user who is not
 * signed in reaches settings or, for any other entry, the login screen. A broadcast receiver,
 * registered after the views are ready, reloads the data or shows a red dot when its actions
 * arrive.
 */
package com.selvono.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.activity.DownLoadActivity;
import com.selvono.activity.LoginActivity;
import com.selvono.activity.MyMessageActivity;
import com.selvono.activity.SettingActivity;
import com.selvono.activity.WebViewActivity;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;

import org.json.JSONObject;

/**
 * 个人中心界面
 * 
 */
public class PersonFrament extends Fragment implements View.OnClickListener {

	/**
	 * Current user, looked up in initView by the id from MsgSyncCenter. fillData and loadData read
	 * it, so they must run after initView.
	 */
	private User mUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.person_centen, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters: initView sets the views and mUser that fillData and loadData use, and the
		// receiver is registered last so loadData only runs once everything is bound.
		initView();
		fillData();
		loadData();
		initReceiver();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		// Lookups go through the host activity rather than the inflated view, so they only find
		// these ids once this fragment's layout is in the activity, which is why this runs from
		// onActivityCreated.
		actionBar = (ActionBar) getActivity().findViewById(R.id.persion_bar);
		ivHead = (ImageView) getActivity().findViewById(R.id.emp_iv_head);
		empTvName = (TextView) getActivity().findViewById(R.id.emp_tv_name);
		empTvPost = (TextView) getActivity().findViewById(R.id.emp_tv_post);
		empTvDepart = (TextView) getActivity().findViewById(R.id.emp_tv_depart);
		mineKeepRl = (LinearLayout) getActivity().findViewById(
				R.id.mine_keep);
		settingRl = (LinearLayout) getActivity().findViewById(R.id.setting);
		redPointImg = (ImageView) getActivity().findViewById(R.id.red_point_img);
		agreedBackRl = (LinearLayout) getActivity().findViewById(R.id.agreed_back);
		shareProductRl = (LinearLayout) getActivity().findViewById(R.id.share_product);
		mineInformationLl = (LinearLayout) getActivity().findViewById(
				R.id.mine_information);
		myDownLoad = (LinearLayout) getActivity().findViewById(
				R.id.my_download);

		mineKeepRl.setOnClickListener(this);
		settingRl.setOnClickListener(this);
		agreedBackRl.setOnClickListener(this);
		shareProductRl.setOnClickListener(this);
		mineInformationLl.setOnClickListener(this);
		myDownLoad.setOnClickListener(this);

		actionBar.setLeftGongOrVisibility(View.GONE);
		actionBar.setTitle(R.string.persion_center);
		String id = MsgSyncCenter.getInstance(getActivity()).getHttpUser();
		mUser = UserManager.getInstance(getActivity()).getUserById(id);
		
		// For a signed-in user whose disKey starts with APP_ or user_, the department line is
		// hidden.
		if(LoginUtil.isLogin && (LoginUtil.disKey.startsWith("APP_") || LoginUtil.disKey.startsWith("user_"))){
			empTvDepart.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		// Any click that isFastDoubleClick flags is dropped entirely, whatever the login state.
		if (!CommonUtils.isFastDoubleClick()) {// 防止快速点击
			if (LoginUtil.isLogin) {
				switch (v.getId()) {
				case R.id.mine_information:// 我的信息
					startActivity(new Intent(getActivity(),
							MyMessageActivity.class));
					break;
				case R.id.my_download:// 我的下载
					startActivity(new Intent(getActivity(),
							DownLoadActivity.class));
					break;
				case R.id.mine_keep:// 我的技术交流
					// The three page entries build a path under the unzip directory and go through
					// toUrl, which opens the page only if that file already exists.
					String path = FilePathUtils.getDefaultUnzipFile() + "/myTechnicalExchange/index.html";
					toUrl(path);
					break;
				case R.id.setting:// 我的意见建议
					String suggestPath = FilePathUtils.getDefaultUnzipFile() + "/mySuggest/index.html";
					toUrl(suggestPath);
					break;
				case R.id.agreed_back:// 我的实务书橱
					String bookshelfPath = FilePathUtils.getDefaultUnzipFile() + "/myBookshelf/index.html";
					toUrl(bookshelfPath);
					break;
				case R.id.share_product:// 设置
					startActivity(new Intent(getActivity(),
							SettingActivity.class));
					break;
				default:
					break;
				}
			} else {
				// A user who is not signed in can only reach settings; every other item sends them
				// to LoginActivity.
				switch (v.getId()) {
				case R.id.share_product:// 设置
					startActivity(new Intent(getActivity(),
							SettingActivity.class));
					break;
				default:
					startActivity(new Intent(getActivity(), LoginActivity.class));
					break;
				}
			}
		}
	}

	/**
	 * 填充数据
	 */
	private void fillData() {
		if (!LoginUtil.isLogin) {
			empTvName.setText("未登录");
			ivHead.setImageResource(R.drawable.ic_touxiang);
		} else {
			// If imgUrl is an empty string, the concatenation equals the prefix and the default
			// head image is shown instead of loading.
			String imagUrl = IMMsgCenter.empImgAddrPath + mUser.imgUrl;
			if (!imagUrl.equals(IMMsgCenter.empImgAddrPath)) {
				ImageLoader.getInstance().displayImage(imagUrl,
						new ImageViewAware(ivHead, false),
						AppContext.getInstance().getOptions());
			} else {
				ivHead.setImageResource(R.drawable.ic_touxiang);
			}
		}
	}

	private void loadData() {
		RequestConfig.LoadEmpInfo pubURL = new RequestConfig.LoadEmpInfo();
		// The user id is appended to the request URL on a fresh LoadEmpInfo instance, so repeated
		// calls do not pile ids onto one shared URL.
		pubURL.url = pubURL.url + mUser.id;
		new RequestTask(getActivity(), new RequestTask.RequestListener() {

			@Override
			public void responseResult(JSONObject result) {

				// Only the "detail" object is used; if it is absent, the response changes nothing
				// on screen.
				JSONObject emp = result.optJSONObject("detail");
				if (emp != null) {
					// 头像
					String id = emp.optString("id");
					User user = UserManager.getInstance(
							getActivity()).getUserById(id);
					user.imgUrl = emp.optString("imageAddress");
					user.phone = emp.optString("phone");
					user.mail = emp.optString("email");
					user.telPhone = emp.optString("telephone");
					String name = emp.optString("userName");
					String depat = emp.optString("departName");
					String loginName  = emp.optString("loginName");
					// The user is saved through UserManager only when disKey has neither the APP_
					// nor the user_ prefix, the same prefixes that hide the department line.
					if(!LoginUtil.disKey.startsWith("APP_") && !LoginUtil.disKey.startsWith("user_")) {
						UserManager.getInstance(getActivity()).saveUser(user);
					}
					// 填充数据
					fillData();
					empTvPost.setText(depat);
					// The post view gets departName and the depart view gets loginName.
					empTvDepart.setText(loginName);
					empTvName.setText(name);
				}

			}

			@Override
			public void responseException(String error) {

			}

		}).execute(pubURL);
	}

	@Override
	public void onResume() {
		super.onResume();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(receiver != null){
			getActivity().unregisterReceiver(receiver);
		}
	}

	/**
	 * UPDATE_MY_INFO re-runs loadData, and SHOW_UPDATA_SOFT reveals the red dot next to the update
	 * entry.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PubConstant.UPDATE_MY_INFO.equals(action)) {
				loadData();
			} else if (PubConstant.SHOW_UPDATA_SOFT.equals(action)) {
				getActivity().findViewById(R.id.red_point_img).setVisibility(View.VISIBLE);
			}
		}
	};

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PubConstant.UPDATE_MY_INFO);
		filter.addAction(PubConstant.SHOW_UPDATA_SOFT);
		// Registered through Util.registerLocalReceiver here; onDestroy undoes the registration.
		Util.registerLocalReceiver(getActivity(), receiver, filter);
	}

	private TextView empTvName, empTvPost, empTvDepart;
	private ImageView ivHead;
	private LinearLayout agreedBackRl, settingRl, mineKeepRl,
			shareProductRl, mineInformationLl, myDownLoad;
	private ImageView redPointImg;
	private ActionBar actionBar;

	private void toUrl(String path){
		File file = new File(path);
		if(!file.exists()){
			ToastUtil.showToast(getActivity(), "正在下载功能包");
		}else{
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("htmlPath", ("file://"+path));
			AppManager.getAppManager().startActivity(getActivity(), intent);
		}
	}
}
