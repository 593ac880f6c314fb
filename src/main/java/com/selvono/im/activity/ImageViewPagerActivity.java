/*
 * Builds each page's view on demand and lets Universal Image Loader fill it. The pager creates and
 * drops pages as the user swipes, so only nearby images stay in the view tree.
 */
package com.selvono.im.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvono.xsimple.hc.R;

import java.util.List;

/**
 * 全屏左右滑动查看本地图片：path为图片路径列表，cur为先显示的序号
 */
public class ImageViewPagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view_pager);
		final List<String> paths = getIntent().getStringArrayListExtra("path");
		ViewPager pager = (ViewPager) findViewById(R.id.image_view_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return paths.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself, so the page key and the page view
				// are the same object.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ImageViewPagerActivity.this);
				ImageLoader.getInstance().displayImage("file://" + paths.get(position), imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// This must follow setAdapter, because the pager has no pages before it; with cur 2 and
		// five paths it opens on the third image.
		pager.setCurrentItem(getIntent().getIntExtra("cur", 0));
	}
}
