/*
 * Lets the user pick images from the folder given in the "path" extra, shown in a grid sorted by
 * path in descending order. With a maxCount of 1 or less, one tap returns that path at once.
 * Otherwise taps toggle selections up to maxCount, tracked together in count and listSelect, and
 * the submit button returns them. If the checkbox is checked, the original paths go back with
 * "states" true; if not, each image is re-saved as a PNG on a background task and the new paths go
 * back with "states" false.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.activity.BaseActivity;
import com.selvono.im.adapter.ImageChooserGridAdapter;
import com.selvono.im.adapter.ImageChooserGridAdapter.ImageItem;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.FilePathUtils;
import com.selvono.im.util.ImageUtil;
import com.selvono.utils.AsyncTask;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;
import com.selvono.xsimple.hc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageGridActivity extends BaseActivity implements OnClickListener {
	/**
	 * Read from the "maxCount" extra, defaulting to 1; any value of 1 or less switches the grid to
	 * single-tap mode.
	 */
	private int maxCount;
	private GridView gridView;
	private Button submit_btn;
	private List<ImageItem> dataList;
	private String path;
	/**
	 * Paths of the selected items in tap order; in multi-select mode its size moves in step with
	 * count.
	 */
	private ArrayList<String> listSelect;
	private CheckBox mapCheckBox;
	/**
	 * Number of selected items; the submit button does nothing but show a toast while this is
	 * zero.
	 */
	private int count;
	private TextView subCountView;
	/**
	 * Mirrors mapCheckBox; true means originals are returned without re-encoding.
	 */
	private boolean checkedState=false;
	private ImageChooserGridAdapter adapter;
	private ProgressDialog dlg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_image_chooser_grid);
		path = getIntent().getStringExtra("path");
		maxCount = getIntent().getIntExtra("maxCount", 1);
		initView();
	}
	
	private void initView() {
		listSelect = new ArrayList<String>();
		gridView = (GridView) findViewById(R.id.gridview);
		submit_btn = (Button) findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(this);
		mapCheckBox = (CheckBox) findViewById(R.id.mapCheckBox);
		mapCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if(checked){
					checkedState = true;
				}else{
					checkedState = false;
				}
			}
		});
		//多张选择时开启；
		if(maxCount <= 1){
			findViewById(R.id.bottom_linear).setVisibility(View.GONE);
		}
		ActionBar ab=(ActionBar)findViewById(R.id.im_actionbar);
		ab.setTitle(new File(path).getName());
		ab.setRightTxt("取消");
		ab.setRightListenner(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Result code 1 rather than RESULT_OK lets the caller tell this cancel apart from
				// a real pick.
				setResult(1);
				finish();
			}
		});
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		dataList = new ArrayList<ImageItem>();
		File file = new File(path);
		// listFiles returns null when the path is not a readable directory; the loop condition
		// then leaves the grid empty instead of throwing.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (FilePathUtils.isPicture(files[i])) {
				ImageItem image = new ImageItem();
				image.imagePath = files[i].getAbsolutePath();
				dataList.add(image);
				// The sort runs after each add; once the loop ends the list is in descending path
				// order, so ".../b.jpg" comes before ".../a.jpg".
				Collections.sort(dataList, new Comparator<ImageItem>() {

					@Override
					public int compare(ImageItem arg0, ImageItem arg1) {
						return arg1.getImagePath().compareTo(arg0.getImagePath());
					}
				});
			}
		}
		adapter = new ImageChooserGridAdapter(this, dataList,gridView);
		gridView.setAdapter(adapter);
		subCountView = (TextView) findViewById(R.id.submit_btn_cover);
		subCountView.setVisibility(View.GONE);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position indexes dataList directly because the adapter was built over this
				// same list.
				ImageItem mImageItem = dataList.get(position);
				if(maxCount<=1){
					listSelect=new ArrayList<String>();
					listSelect.add(mImageItem.imagePath);
					Intent data = new Intent();
					data.putExtra("states", true);
					data.putStringArrayListExtra("path", listSelect);
					setResult(RESULT_OK, data);
					finish();
				}else{
					// Deselecting is always allowed; selecting is allowed only while count is
					// below maxCount. With maxCount 3 and count 3, a fourth tap only shows the
					// toast.
					if (mImageItem.isSelected) {
						mImageItem.isSelected = false;
						count--;
						subCountView.setText(count+"");
						// At zero the badge and checkbox are hidden and submit is greyed; the
						// checkbox's checked state and checkedState are left as they were.
						if(count==0){
							subCountView.setVisibility(View.GONE);
							mapCheckBox.setVisibility(View.GONE);
							submit_btn.setBackgroundColor(Color.GRAY);
						}
						listSelect.remove(mImageItem.imagePath);
					} else if (count < maxCount) {
						mImageItem.isSelected = true;
						count++;
						subCountView.setText(count+"");
						subCountView.setVisibility(View.VISIBLE);
						mapCheckBox.setVisibility(View.VISIBLE);
						submit_btn.setBackgroundResource(R.drawable.kim_btn_submit);
						listSelect.add(mImageItem.imagePath);
					}else{
						Toast.makeText(ct, "最多选择"+maxCount+"张图片", Toast.LENGTH_SHORT).show();
					}
					// Redraw so the cells reflect the changed isSelected flags.
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_btn:
				if(count>0){
						if(checkedState){
							//获取原图
							Intent it = new Intent();
							it.putExtra("states", true);
							it.putStringArrayListExtra("path", listSelect);
							setResult(RESULT_OK, it);
							finish();
						}else{
							//获取压缩图
							new AsyncTask<ArrayList<String>, Void, ArrayList<String>>(){

								@Override
								protected void onPreExecute() {
									// The dialog is built with this task and shown before the
									// background work starts.
									dlg = ProgressDialog.createDialog(ct, this, false);
									dlg.show();
								}
								@Override
								protected ArrayList<String> doInBackground(ArrayList<String>... params) {
									ArrayList<String> newlist=new ArrayList<String>();
									for(String path:params[0]){
										Bitmap bmp = ImageUtil.getImage(ct, path, ImageUtil.MAX_WIDTH, ImageUtil.MAX_HEIGHT);
										// Each copy goes to the default image folder, named after
										// the current time and its place in the selection, with a
										// .png suffix. Output order follows the selection order.
										String newPath = FilePathUtils.getIntance(ct).getDefaultImageFilePath() + "/" +DateUtil.CurTime2Str()+"_"+newlist.size()+".png";
										ImageUtil.saveImage(ct,newPath,bmp);
										newlist.add(newPath);
									}
									return newlist;
								}
								@Override
								protected void onPostExecute(ArrayList<String> result) {
									// Dismiss only if the dialog is still on screen.
									if(dlg!=null&&dlg.isShowing())
										dlg.dismiss();
									Intent it = new Intent();
									// false tells the caller the paths point to the re-saved
									// copies, not the originals.
									it.putExtra("states", false);
									it.putStringArrayListExtra("path", result);
									setResult(RESULT_OK, it);
									finish();
									super.onPostExecute(result);
								}
								
							}.execute(listSelect);
						}
					
			}else{
				Toast.makeText(this, getResources().getString(R.string.txt_please_select_image), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
