/*
 * Hosts the home page: on a fresh start it places a HomePageFragment in the layout's fragment
 * container and marks its intent with "showLeftBtn".
 */
package com.selvono.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selvono.activity.fragment.HomePageFragment;
import com.selvono.xsimple.hc.R;

public class MainActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_contact);
		
		// Added only on a fresh start; after recreation the fragment manager restores the
		// fragment, so adding again would duplicate it.
		if (savedInstanceState == null) {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			HomePageFragment cf = new HomePageFragment();
			trx.add(R.id.fragment_container, cf);
			trx.show(cf).commit();
		}
		
		// Set on the launching intent after setup, so later readers of getIntent see it.
		getIntent().putExtra("showLeftBtn", true);
	}
}
