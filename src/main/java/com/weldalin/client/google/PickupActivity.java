/*
 * Pickup-location screen that holds a map, an address line, a call-taxi button and a navigation
 * drawer. The shared pickup point lives in Global.pickupLocation. A drag on the map fragment
 * updates it, and so does the my-location button, which copies the latest provider fix. Each
 * update starts setAddress, which reverse geocodes off the UI thread and stores the result in addr
 * and addressTv. The call-taxi button passes addr on to the order review screen. The GoogleMap
 * arrives later through onMapReady, so camera moves go through checkReady. Provider updates come
 * through a receiver that onCreate places in a SplashActivity static field and onDestroy removes.
 */
package com.weldalin.client.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.weldalin.client.BaseFragmentActivity;
import com.weldalin.client.ContactActivity;
import com.weldalin.client.Global;
import com.weldalin.client.OrdersActivity;
import com.weldalin.client.ReviewOrderDetailsActivity;
import com.weldalin.client.UserProfileActivity;
import com.weldalin.client.beans.DrawerItem;
import com.weldalin.client.beans.LatLng;
import com.weldalin.client.beans.Order;
import com.weldalin.client.beans.RevGeoAddress;
import com.weldalin.client.utils.Constants;
import com.weldalin.client.utils.DataUtils;
import com.weldalin.client.utils.FavsPopupWindow;
import com.weldalin.client.utils.GuiUtils;
import com.weldalin.client.utils.LocationUtils;
import com.weldalin.client.utils.Log;
import com.weldalin.client.utils.MyLocation;
import com.weldalin.profitaxi.client.R;

import java.util.ArrayList;

public class PickupActivity extends BaseFragmentActivity implements Constants,OnMapReadyCallback  {

	/**
	 * Dialog ids passed to showDialog and mapped to builders in onCreateDialog.
	 */
	static final int DIALOG_STARTUP = 1;
	static final int DIALOG_NO_PROVIDER_ENABLED = 2;

	private ArrayList<DrawerItem> drawerItems;
	private TextView callTaxiButton;
	private ImageButton myFavsIb, mylocationIb;

	private GoogleMap mMap;
	private MySupportMapFragment mMapFragment;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	protected TextView addressTv;

	private ImageView marker;

	private RevGeoAddress addr;
	// counts the address lookups that setAddress starts, on the UI thread
	private int addressLookups;

	static ArrayList<Order> orders = new ArrayList<Order>();

	/**
	 * Ignores its own location argument and moves the camera to Global.pickupLocation.
	 * runOnUiThread keeps the camera call and the checkReady toast on the UI thread whatever
	 * thread delivers the update.
	 */
	private SplashActivity.LocReceiver locReceiverFromProviders = new SplashActivity.LocReceiver() {

		@Override
		public void gotNewLocation(LatLng location) {

			Log.d("gotNewLocation from Location Providers " + location.toString());

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (checkReady()) {
						changeCamera(Global.pickupLocation);
					}
				}
			}) ;

		}
	} ;

	/**
	 * Called from the fragment's touch dispatch, which runs on the UI thread. The map has already
	 * been dragged to the new point, so only the shared location and the address are updated and
	 * the camera is not moved.
	 */
	private MySupportMapFragment.LocReceiver locReceiverAfterDrag = new MySupportMapFragment.LocReceiver() {

		@Override
		public void gotNewLocation(LatLng location) {
			Log.d("gotNewLocation after drag " + location.toString());

			Global.pickupLocation = location;

			setAddress(Global.pickupLocation);

		}
	} ;

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// mMap stays null until this runs, so every camera call is guarded by checkReady. The map
		// comes after onCreate, so it is set up and moved to the pickup point here.
		mMap = googleMap;
		setUpMap();
		// 15.5 is the starting zoom used whenever the camera is placed without keeping the current
		// zoom.
		if (Global.pickupLocation != null) {
			changeCamera(Global.pickupLocation, 15.5f);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pickup_mapview_google);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		// Lets SplashActivity push provider updates to this screen; onDestroy clears the field
		// only if it still points at this instance.
		SplashActivity.locReceiverFromProviders = locReceiverFromProviders;

		// The map is normally not ready yet here, so setupContent's checkReady shows the
		// map_not_ready toast and onMapReady places the camera later.
		setUpMapIfNeeded();

		populateDrawerList();

		// drawer
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Set the shadow that overlays the content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// Set the adapter for the list view
		mDrawerList.setAdapter(new DrawerItemAdapter());

		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				// Closed drawer shows the pickup title and icon; the open state switches to the
				// app title and icon.
				getActionBar().setTitle(getString(R.string.pickup_location));
				getActionBar().setIcon(R.drawable.pickup_location);
				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(getString(R.string.app_name));
				getActionBar().setIcon(R.drawable.app_icon);
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		setupContent();

		Toast.makeText(this, getString(R.string.tip_drag_map),
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		Log.d("onResume");
		super.onResume();

		// The missing-provider dialog takes priority; the startup message is offered only when a
		// provider is enabled and the user has not ticked it away.
		if (!SplashActivity.myLocation.isAnyProviderEnabled()) {
			showDialog(DIALOG_NO_PROVIDER_ENABLED);
		} else if (!Global.startupMessageChecked) {
			showDialog(DIALOG_STARTUP);
		}

	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_STARTUP:
			dialog = showStartupDialog();
			break;

		case DIALOG_NO_PROVIDER_ENABLED:
			dialog = showCustomAlertDialog(DIALOG_NO_PROVIDER_ENABLED);
			break;

		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult requestCode : " + requestCode
				+ ", resultCode : " + resultCode);
		// 7 is the request code used when the no-provider dialog opens location settings.
		// Providers are registered again on return whatever resultCode is.
		if (requestCode == 7) {
			if (SplashActivity.myLocation == null) {
				Log.d("SplashActivity.myLocation == null");
			}

			if (locationResult == null) {
				Log.d("locationResult == null");
			}

			SplashActivity.myLocation.registerLocationProviders(this,
					locationResult);

		}
	}

	@Override
	protected void onDestroy() {
		// the static field must not keep this screen once it is gone
		if (SplashActivity.locReceiverFromProviders == locReceiverFromProviders) {
			SplashActivity.locReceiverFromProviders = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Log.d("onBackPressed");
		// Sets RESULT_OK before closing so a calling activity sees that result.
		setResult(Activity.RESULT_OK);
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Scales px by 1.20, divides by screen density and truncates: 100 px at density 2.0 gives
	 * (int)(120 / 2.0) = 60.
	 */
	public static int pxToDp(int px) {
		DisplayMetrics displayMetrics = Resources.getSystem()
				.getDisplayMetrics();
		int dp = (int) ((px * 1.20) / displayMetrics.density);
		return dp;
	}

	private void setupContent() {
		// content
		addressTv = (TextView) findViewById(R.id.addressTv);

		marker = (ImageView) findViewById(R.id.marker);

		callTaxiButton = (TextView) findViewById(R.id.callTaxiButton);
		callTaxiButton.setOnClickListener(onClickListener);

		mylocationIb = (ImageButton) findViewById(R.id.mylocationIb);
		myFavsIb = (ImageButton) findViewById(R.id.myfavsIb);

		// Without a pickup point the city coordinates become the default. Both branches then move
		// the camera if possible and start an address lookup.
		if (Global.pickupLocation == null) {
			Global.pickupLocation = Global.cityCoords;
			if (checkReady()) {
				changeCamera(Global.pickupLocation, 15.5f);
			}
			setAddress(Global.pickupLocation);
		} else {
			if (checkReady()) {
				changeCamera(Global.pickupLocation, 15.5f);
			}
			setAddress(Global.pickupLocation);
		}
	}

	/**
	 * The checkbox value is written to preferences on every OK press. Global.startupMessageChecked
	 * is only ever set to true here, never cleared. Dismissing the dialog in any way shows the
	 * drag tip.
	 */
	public Dialog showStartupDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_startup, null);

		TextView messageTv = (TextView) view
				.findViewById(R.id.messageStartupTv);

		Typeface typeFaceMedium = Typeface.createFromAsset(getAssets(),
				"fonts/MankSans-Medium.ttf");
		messageTv.setTypeface(typeFaceMedium);

		final CheckBox checkBox = (CheckBox) view
				.findViewById(R.id.checkBox);
		checkBox.setTypeface(typeFaceMedium);

		Button button = (Button) view.findViewById(R.id.okStartup);

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// update preferences
				SharedPreferences.Editor editor = Global.prefs.edit();
				// Stores both true and false, so an unticked box on a later showing overwrites an
				// earlier true in preferences.
				editor.putBoolean("com.dalvador.calltaxi.startupMessageChecked",
						checkBox.isChecked());
				editor.commit();

				if (checkBox.isChecked()) {
					Global.startupMessageChecked = true;
				}
				dialog.dismiss();

			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Toast.makeText(PickupActivity.this,
						getString(R.string.tip_drag_map), Toast.LENGTH_LONG)
						.show();

			}
		});

		return dialog;
	}

	/**
	 * Only DIALOG_NO_PROVIDER_ENABLED sets the message text; for other ids the layout's own text
	 * stays. The dialog cannot be cancelled, so it closes only through OK, which opens location
	 * settings with request code 7.
	 */
	public Dialog showCustomAlertDialog(int idType) {

		LayoutInflater inflater = LayoutInflater.from(this);

		View view = inflater.inflate(R.layout.alert_dialog, null);

		TextView messageTv = (TextView) view.findViewById(R.id.text);

		if (idType == DIALOG_NO_PROVIDER_ENABLED) {
			messageTv.setText(R.string.no_provider_enabled);
		}

		final AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.no_provider_enabled_title).create();

		Button okBtn = (Button) view.findViewById(R.id.okButton);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 7);
				alertDialog.dismiss();

			}
		});

		alertDialog.setView(view);
		alertDialog.setCancelable(false);
		return alertDialog;

	}

	/**
	 * Built and shown directly rather than through showDialog, so a new dialog is created on every
	 * call.
	 */
	private void showLocationNotSetupAlert() {

		View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog,
				null);

		TextView textTv = (TextView) view.findViewById(R.id.text);
		textTv.setText(R.string.pickup_location_not_defined_content);

		final AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.pickup_location_not_defined_title).create();

		Button okBtn = (Button) view.findViewById(R.id.okButton);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		alertDialog.setView(view);
		alertDialog.show();

	}

	/**
	 * setUpMap runs here only if mMap was already set when getMapAsync returned; otherwise
	 * onMapReady calls it.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMapFragment = (MySupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			mMapFragment.registerLocReceiver(locReceiverAfterDrag);
			mMapFragment.getMapAsync(this);
			// mMap is assigned only in onMapReady, so this branch runs only if that callback
			// already happened during getMapAsync.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		UiSettings settings = mMap.getUiSettings();

		settings.setZoomControlsEnabled(true);
		settings.setZoomGesturesEnabled(true);
		settings.setCompassEnabled(false);
		settings.setMyLocationButtonEnabled(false);
		settings.setScrollGesturesEnabled(true);
		settings.setTiltGesturesEnabled(true);
	}

	/**
	 * Every camera call must be preceded by this, since the changeCamera methods dereference mMap
	 * directly.
	 */
	private boolean checkReady() {
		if (mMap == null) {
			Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}

	/**
	 * Keeps the current bearing, tilt and zoom, but raises a zoom below 8 to 15.5: a camera at
	 * zoom 4 animates to 15.5, while one at 12 stays at 12.
	 */
	private void changeCamera(LatLng location) {
		float zoom=mMap.getCameraPosition().zoom;
		if (zoom< 8.0f) {
			zoom=15.5f;
		}
		Log.d("zoom : "+zoom);
		changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				.target(new com.google.android.gms.maps.model.LatLng(
						location.latitude, location.longitude))
						.zoom(zoom)
						.bearing(mMap.getCameraPosition().bearing)
						.tilt(mMap.getCameraPosition().tilt).build()), null);
	}

	/**
	 * Same as the one-argument form, except that the given zoom replaces the current zoom.
	 */
	private void changeCamera(LatLng location,float zoom) {
		Log.d("changeCamera zoom : "+zoom);
		changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				.target(new com.google.android.gms.maps.model.LatLng(
						location.latitude, location.longitude))
						.zoom(zoom)
						.bearing(mMap.getCameraPosition().bearing)
						.tilt(mMap.getCameraPosition().tilt).build()), null);
	}

	/**
	 * Animates rather than jumps; both callers pass a null callback.
	 */
	private void changeCamera(CameraUpdate update,
			GoogleMap.CancelableCallback callback) {
		mMap.animateCamera(update, callback);
	}

	/**
	 * Reverse geocodes off the UI thread and posts the display text to addressTv. A null result
	 * sets addr to null and leaves the shown text unchanged. Only the newest lookup's result is
	 * kept: one that ends after a later lookup has started is dropped. The lock is whatever object
	 * Global.pickupLocation refers to when the thread starts, so lookups are serialized only while
	 * that reference stays the same.
	 */
	public void setAddress(final LatLng pickupLocation) {

		// Must run on the UI thread: addressLookups is read and written only there, without a
		// lock, and the comparison below relies on that.
		final int lookup = ++addressLookups;

		new Thread(new Runnable() {
			public void run() {
				synchronized (Global.pickupLocation) {

					// Coordinates come from the parameter captured at call time, not from
					// Global.pickupLocation, which may have changed since.
					final double latitude = pickupLocation.latitude;
					final double longitude = pickupLocation.longitude;
					final RevGeoAddress found = LocationUtils.getFromLocation(latitude, longitude);

					runOnUiThread(new Runnable() {
						public void run() {
							if (lookup != addressLookups) {
								return;
							}
							addr = found;
							if (found != null) {
								addressTv.setText(found.getDisplay());
							}
						}
					});

				}
			}
		}).start();

	}

	/**
	 * Passed to registerLocationProviders after returning from location settings. Every non-null
	 * fix is stored in SplashActivity.currentLocation. It is forwarded through setCurrentLocation
	 * only while following is on; a map drag turns following off and the my-location button turns
	 * it on.
	 */
	private MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {

		@Override
		public void gotLocation(Location location, boolean isLastKnown) {
			if (location == null)
				return;
			Log.d("gotLocation : Lat.=" + location.getLatitude() + ", Lon.="
					+ location.getLongitude());

			SplashActivity.currentLocation = location;
			if (SplashActivity.myLocation.isFollowLocationProviders()) {
				SplashActivity.setCurrentLocation(location,
						isLastKnown);
			}

		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The connectivity check runs before the view is identified, so any view using this
			// listener gets the alert when offline.
			if (!DataUtils.checkInternet(PickupActivity.this)) {
				GuiUtils.showAlertDialog(
						getString(R.string.error_internet_connection),
						null, PickupActivity.this);
				return;
			}
			if (v.equals(callTaxiButton)) {

				if (Global.pickupLocation == null) {
					showLocationNotSetupAlert();
				} else {

					// An incomplete profile sends the user to the profile screen and stops; the
					// order flow does not continue by itself afterwards.
					if (!Global.isUserInfoCompleted()) {
						Log.i("User info not completed");
						Intent intent = new Intent(PickupActivity.this,
								UserProfileActivity.class);
						startActivityIfNeeded(intent, -1);
						return;
					}

					// If no lookup result is held, pickupStreet keeps its previous value and the
					// review screen receives a null addr extra.
					if (addr != null) {
						Global.pickupStreet = addr.getDisplay();
					}
					Intent intent = new Intent(PickupActivity.this,
							ReviewOrderDetailsActivity.class);
					intent.putExtra("addr", addr);
					startActivity(intent);
				}

			}
		}
	};

	/**
	 * The my-location button turns following back on, copies the latest fix into the pickup point,
	 * centers the camera and starts an address lookup. If no fix has arrived yet, the existing
	 * pickup point is used instead.
	 */
	public void onImgBtnClick(View view) {
		if (view.equals(mylocationIb)) {
			Log.d("mylocationIb clicked");
			SplashActivity.myLocation.enableFollowLocationProviders();
			if (SplashActivity.currentLocation != null) {
				Global.pickupLocation = LocationUtils
						.getGmsLocation(SplashActivity.currentLocation);
			}

			if (Global.pickupLocation == null) {
				Log.d("Global.pickupLocation null2");
				return;
			} else {
				if (checkReady()) {
					Log.d("checkReady");
					changeCamera(Global.pickupLocation);
				}

				Log.d("Global.pickupLocation : "+Global.pickupLocation.latitude+","+Global.pickupLocation.longitude);
				setAddress(Global.pickupLocation);
			}

		} else if(view.equals(myFavsIb)) {
			Log.d("myFavsIb clicked");
			showFavsPopup();


		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * List order sets each row's position, and selectItem compares positions with each type's
	 * code, so this order must match those codes.
	 */
	private void populateDrawerList() {
		drawerItems = new ArrayList<DrawerItem>();

		// general information
		drawerItems.add(new DrawerItem(DrawerItem.EType.TYPE_TITLE_1, this));
		drawerItems.add(new DrawerItem(DrawerItem.EType.TYPE_ORDERS, this));

		// my account section
		drawerItems.add(new DrawerItem(DrawerItem.EType.TYPE_TITLE_2, this));
		drawerItems.add(new DrawerItem(DrawerItem.EType.TYPE_MY_ACCOUNT, this));
		drawerItems.add(new DrawerItem(DrawerItem.EType.TYPE_CONTACT, this));

	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	private void selectItem(int position) {

		// Title rows do nothing and leave the drawer open; every other row closes it before
		// starting its screen.
		if (position == DrawerItem.EType.TYPE_TITLE_1.code
				|| position == DrawerItem.EType.TYPE_TITLE_2.code) {
			return;
		}
		mDrawerLayout.closeDrawer(mDrawerList);

		// information
		if (position == DrawerItem.EType.TYPE_ORDERS.code) {
			Intent ordersIntent = new Intent(this, OrdersActivity.class);
			startActivity(ordersIntent);

		} else if (position == DrawerItem.EType.TYPE_MY_ACCOUNT.code) {
			Intent accountIntent = new Intent(this, UserProfileActivity.class);
			startActivityIfNeeded(accountIntent, -1);

		} else if (position == DrawerItem.EType.TYPE_CONTACT.code) {
			Intent contactIntent = new Intent(this, ContactActivity.class);
			startActivity(contactIntent);

		}
	}

	private void showFavsPopup() {
		FavsPopupWindow favsPopup = new FavsPopupWindow(this);
		favsPopup.init(getLayoutInflater());
		favsPopup.showAsDropDown(myFavsIb, 0, 0);

	}

	/**
	 * getView inflates a new row on every call and ignores convertView, so rows are never reused.
	 */
	public class DrawerItemAdapter extends ArrayAdapter<DrawerItem> {

		public DrawerItemAdapter() {
			super(PickupActivity.this, 0, drawerItems);
		}

		@SuppressLint({ "NewApi", "ViewHolder" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = PickupActivity.this.getLayoutInflater().inflate(
					R.layout.drawer_list_item, parent, false);
			DrawerItem item = getItem(position);

			TextView textView = (TextView) view
					.findViewById(R.id.itemTv);

			switch (item.getType()) {
				// No delimiter items are added in populateDrawerList; this case only matters if
				// the list gains one.
				case TYPE_DELIMITER:
					textView.setVisibility(View.GONE);
					view.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
					break;

				case TYPE_TITLE_1:
				case TYPE_TITLE_2:
					textView.setText(item.getLabel());
					textView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					// Disables the row's root so the title is drawn in its disabled state.
					view.findViewById(R.id.itemRootLl).setEnabled(
							false);
					view.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
					break;

				default:
					textView.setText(item.getLabel());
					// API 17 and later place the icon at the start side, which flips in
					// right-to-left layouts; older versions always put it on the left.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						textView.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(item.getIconId()), null, null, null);
					} else {
						textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(item.getIconId()), null, null, null);
					}
					textView.setCompoundDrawablePadding((int) getResources()
							.getDimension(R.dimen.margin_5));
					break;
			}

			return view;
		}
	}

}
