/*
 * Hosts a ContactFragment in fragment_container and sets showLeftBtn to true on its own intent.
 */
package com.selvono.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selvono.im.fragment.ContactFragment;
import com.selvono.xsimple.hc.R;

public class ContactFragmentActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_contact);
		
		// After recreation the fragment manager restores the existing fragment, so adding it only
		// on a fresh start avoids a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			ContactFragment cf = new ContactFragment();
			trx.add(R.id.fragment_container, cf);
			trx.show(cf).commit();
		}
		
		// Written into this activity's own intent, so later getIntent() reads see true whatever
		// the caller passed.
		getIntent().putExtra("showLeftBtn", true);
		
	}
	
	
}
