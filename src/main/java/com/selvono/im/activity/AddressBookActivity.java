/*
 * Shows the contact list by placing a ContactFragment into this activity's fragment container.
 */
package com.selvono.im.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selvono.activity.BaseFragmentActivity;
import com.selvono.im.fragment.ContactFragment;
import com.selvono.xsimple.hc.R;

public class AddressBookActivity extends BaseFragmentActivity{


   @Override
   protected void onCreate(Bundle arg0) {
      super.onCreate(arg0);
      setContentView(R.layout.kim_activity_contact);
      // Only a fresh start adds the fragment; after recreation the fragment manager restores the
      // one already added, and adding again would stack a duplicate.
      if (arg0 == null) {
         FragmentManager fm = getSupportFragmentManager();
         FragmentTransaction trx = fm.beginTransaction();
         ContactFragment cf = new ContactFragment();
         trx.add(R.id.fragment_container, cf);
         trx.show(cf).commit();
      }
      // Set after commit(), which only schedules the transaction, so the extra is already on the
      // intent when the fragment starts.
      getIntent().putExtra("showLeftBtn", true);

   }

}
