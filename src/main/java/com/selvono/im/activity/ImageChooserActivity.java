/*
 * Finds folders that directly hold pictures under each storage root, searching recursively inside
 * DCIM, Pictures and two fixed messaging-app folders, and lists them. Tapping a folder opens
 * ImageGridActivity with that path and the caller's maxCount. An OK result from the grid is passed
 * on as this activity's own result and to the native image callback. If the screen closes with no
 * photos picked, the callback's error method is called.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvono.access.AccessInstance;
import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.ImageChooserAdapter;
import com.selvono.im.util.FilePathUtils;
import com.selvono.widget.ActionBar;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageChooserActivity extends BaseActivity {
	private ListView buckt_list;
	private ImageChooserAdapter adapter;
	private List<String> dataList;
	/**
	 * Fetched in onCreate after the folder scan; it may be null, so every use checks it.
	 */
	AccessInstance.NativeImgCallBack imgCallBack;
	List<String> listPhotos = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_image_chooser);

		initData();
		initView();
		imgCallBack = AccessInstance.getInstance(ct).getImgCallBack();
	}

	private void initData() {
		dataList = new ArrayList<String>();
		for(String sd : FilePathUtils.getExtSDCardPaths()){
			checkAdd(sd+"/DCIM");
			checkAdd(sd+"/Pictures");
			checkAdd(sd+"/tencent/MicroMsg/WeiXin");
			checkAdd(sd+"/tencent/QQ_Images");
		}
	}

	private void checkAdd(String path) {
		File root = new File(path);
		// Hidden directories are skipped together with everything below them.
		if(root != null && root.isDirectory() && !root.getName().startsWith(".")){
			File[] files = root.listFiles();
			for(int i=0; files!=null && i<files.length; i++){
				// A folder is listed once, and only if it directly holds a picture; for example,
				// DCIM/Camera/a.jpg lists Camera, while DCIM is listed only if it has pictures of
				// its own. Every entry is recursed into, and plain files stop at the isDirectory
				// check.
				if(FilePathUtils.isPicture(files[i]) && !dataList.contains(root.getAbsolutePath())){
					dataList.add(root.getAbsolutePath());
				}
				checkAdd(files[i].getAbsolutePath());
			}
		}
	}

	private void initView() {
		ActionBar bar = (ActionBar) findViewById(R.id.im_actionbar);
		bar.setTitle(ct.getResources().getString(R.string.photo_str));
		bar.setLeftGongOrVisibility(View.GONE);
		bar.setRightTxt("取消");
		bar.setRightListenner(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageChooserActivity.this.finish();
			}
		});
		
		buckt_list = (ListView)findViewById(R.id.buckt_list);
		buckt_list.setDivider(null);
		adapter = new ImageChooserAdapter(ct, dataList,buckt_list);
		buckt_list.setAdapter(adapter);
		
		buckt_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ct, ImageGridActivity.class);
				intent.putExtra("path", dataList.get(position));
				// Passes on the caller's limit, which defaults to 1.
				intent.putExtra("maxCount", getIntent().getIntExtra("maxCount", 1));
				startActivityForResult(intent, 1);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(RESULT_OK == resultCode){
			setResult(RESULT_OK, data);
			// Photo paths arrive under "path", and the "states" flag is passed to the callback
			// next to them.
			listPhotos = data.getStringArrayListExtra("path");
			if(imgCallBack!=null){
				imgCallBack.resultImgCall(listPhotos, data.getBooleanExtra("states", false));
			}
			finish();
		}else if(1 == resultCode){
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		//不选择图片返回的回调函数
		if(imgCallBack!=null&&listPhotos.isEmpty()){
			imgCallBack.error("");
		}
		super.onDestroy();
	}
}
