package com.welnedor.android.shoppingmalltenant.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.welnedor.android.shoppingmalltenant.R;
import com.welnedor.android.shoppingmalltenant.fragment.PrizeListFragment;

public class TabsActivity extends Activity implements ActionBar.TabListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.title_section1)
				.setIcon(R.drawable.gifts_tab_icon).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_section2)
				.setIcon(R.drawable.qr_code_tab_icon).setTabListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tabs, menu);
		return true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		if (tab.getPosition() == 0) {
			fragmentTransaction.replace(R.id.pager, new PrizeListFragment());
		} else {
			onTabReselected(tab, fragmentTransaction);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * The second tab opens the scanner each time it is chosen, again too.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		if (tab.getPosition() == 1) {
			startActivity(new Intent(this, QrCodeReaderActivity.class));
		}
	}
}
