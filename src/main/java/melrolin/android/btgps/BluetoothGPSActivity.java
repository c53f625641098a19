/*
 * Builds the main screen as a tabbed ViewPager and offers a menu entry for settings. onCreate
 * reads the shared Configs and registers three fixed pages in order (Main, Status, NMEA) with the
 * adapter. It appends a Map page only when the map is not hidden; that page is an IntentFragment
 * handed an Intent for MyLocationActivity. The adapter is filled before it is set on the pager.
 */
package melrolin.android.btgps;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import melrolin.android.btgps.fragment.BTGPSFragmentAdapter;
import melrolin.android.btgps.fragment.LogFragment;
import melrolin.android.btgps.fragment.MainControlFragment;
import melrolin.android.btgps.fragment.StatusFragment;
import melrolin.android.btgps.util.Configs;
import melrolin.android.common.Logger;
import melrolin.android.common.fragment.IntentFragment;

/**
 * main entry of bluetooth gps app.
 * 
 * 
 */
public class BluetoothGPSActivity extends FragmentActivity implements Constants {
	private static final Logger log = new Logger(Constants.TAG);

	private BTGPSFragmentAdapter pagerAdapter;

	private Configs configs;

	public void BluetoothGPSActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.d("-- create -- ");
		setContentView(R.layout.main);
		// Configs is read once here, so the hide-map setting changes the tabs only when this
		// activity is created again.
		configs = Configs.getInstance(this);

		// setup view pager
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		final PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
		pagerAdapter = new BTGPSFragmentAdapter(this);
		pagerAdapter.addFragment("Main", MainControlFragment.class);
		pagerAdapter.addFragment("Status", StatusFragment.class);
		pagerAdapter.addFragment("NMEA", LogFragment.class);
		// add my location
		if (!configs.isHideMap()) {
			final Bundle args = new Bundle();
			// The target activity goes in as a Parcelable under the "intent" key of the fragment
			// arguments, named by class string rather than by class literal.
			args.putParcelable("intent", new Intent().setClassName(this,
					"melrolin.android.btgps.MyLocationActivity"));
			pagerAdapter.addFragment("Map", IntentFragment.class, args);
		}
		viewPager.setAdapter(pagerAdapter);
		pagerTabStrip.setDrawFullUnderline(true);

		pagerTabStrip.setTabIndicatorColor(Color.parseColor("#3F9BBF"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled; any other item returns false so the system keeps
		// processing it.
		boolean ret = false;
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, BluetoothGPSSettingActivity.class));
			ret = true;
			break;
		}
		return ret;
	}
}
