/*
 * Shows the order history as a two-page pager: page 0 holds every order, page 1 the favourites,
 * each page with its own tab title. The up arrow in the action bar goes back the same way the back
 * key does.
 */
package com.weldalin.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

/**
 * Order history: all orders and the favourites, one page each. The pager tells each page when it
 * becomes visible through setUserVisibleHint.
 */
public class OrdersActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.orders);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// Any position but 0 gives the favourites page, and getCount keeps positions to 0
				// and 1, so getItem, getCount and getPageTitle must change together.
				return position == 0 ? new OrdersAllFragment() : new FavoritesFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(position == 0 ? R.string.tab_all_orders : R.string.tab_favorites);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is consumed by returning true; only home does anything.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}
