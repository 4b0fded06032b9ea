/*
 * Shows the drivers who answered the current taxi order, lets the client pick one, then follows
 * that car until it arrives. Drivers come from the shared Global.newOrder, listed through
 * DriversAdapter. Tapping a driver sends the acceptance on a background thread, swaps the picker
 * for the accepted-car panel, adds the map and registers for position, arrival, cancel and chat
 * broadcasts. A progress thread counts the pickup time up in two-second steps and then opens
 * TaxiArrivedActivity, while a five-second timer frames car and pickup on the map. All broadcasts
 * go to one receiver that branches on the action string.
 */
package com.weldalin.client.google;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.weldalin.client.BaseFragmentActivity;
import com.weldalin.client.ChatActivity;
import com.weldalin.client.Global;
import com.weldalin.client.TaxiArrivedActivity;
import com.weldalin.client.beans.Driver;
import com.weldalin.client.beans.LatLng;
import com.weldalin.client.service.ProfiTaxiService;
import com.weldalin.client.sqlite.SQLiteOrderDAO;
import com.weldalin.client.utils.GuiUtils;
import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

import java.util.Timer;
import java.util.TimerTask;

public class SearchResultActivity extends BaseFragmentActivity implements OnMapReadyCallback {

	/**
	 * Static, so it is shared by every instance, and onDestroy's removeCallbacksAndMessages(null)
	 * clears posts queued by any instance of this activity.
	 */
	public static Handler handler = new Handler();

	/**
	 * Reads straight from Global.newOrder's driver list instead of its own array, so
	 * notifyDataSetChanged alone is enough to show a newly announced driver.
	 */
	public class DriversAdapter extends ArrayAdapter<Driver> {
		public DriversAdapter(Context context, int rowLayoutId) {
			super(context, rowLayoutId);
		}

		@Override
		public int getCount() {
			return Global.newOrder.getDrivers().size();
		}

		// A new row is inflated on every call, the recycled view is not used
		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final View v = getLayoutInflater().inflate(R.layout.row_driver, null);

			final TextView tv = (TextView) v.findViewById(R.id.driverTv);
			final Driver driver = Global.newOrder.getDrivers().get(position);
			// The driver_announced format takes car number, pickup time and price in that order;
			// Html.fromHtml lets the string resource carry markup.
			tv.setText(Html.fromHtml(String.format(getString(R.string.driver_announced),
					driver.getCarNumber(), driver.getPickupTime(), driver.getPrice())));
			return v;
		}

		@Override
		public Driver getItem(int position) {
			return Global.newOrder.getDrivers().get(position);
		}
	}

	private TextView carAcceptedTv;

	private ProgressBar pbTaxiArrival;
	/**
	 * Elapsed seconds since acceptance, raised by 2 on each pass of pbThread; the bar's max is
	 * also in seconds, so the two compare directly.
	 */
	private int pbStatus = 0;

	private ListView driversLv;

	private DriversAdapter driversAdapter;

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Used both before and after a driver is chosen. It sends the cancel, marks the stored
			// order row as canceled by client, clears the shared order and closes the screen; a
			// later onCreate then finishes at once because the order is null.
			if (v == cancelBtn) {
				sendRejectDriver();

				SQLiteOrderDAO.getInstance(SearchResultActivity.this)
						.updateStatus(SQLiteOrderDAO.EStatus.STATUS_CANCELED_BY_CLIENT.code,
								null, Global.newOrder.getSqliteRowId());

				Toast.makeText(SearchResultActivity.this, R.string.cancel_request_msg, Toast.LENGTH_SHORT).show();
				handler.removeCallbacks(pbThread);
				Global.newOrder = null;
				finish();
			}

			else if (v == exitBeforeCarArrivedBtn) {
				closeApp();
			}
		}

		// The send runs on its own thread so the click handler returns without waiting for the
		// service call.
		private void sendRejectDriver() {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Global.mService.sendRequest("request_cancel");
				}
			}).start();
		}
	};


	private TextView cancelBtn, exitBeforeCarArrivedBtn;

	private Driver acceptedDriver;
	/**
	 * Volatile because the receiver writes it on the UI thread while pbThread reads it in its
	 * loop; without it the loop might not see the change.
	 */
	private volatile boolean driverArrived = false;
	private Thread pbThread; // for updating progressbar
	private ImageButton chatIb;
	private ImageButton carlocationIb;
	/**
	 * Created when a driver is accepted; cancelled in onDestroy and again just before the arrival
	 * screen opens.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Last known car position, null until the first position that arrives after the map exists;
	 * the timer task and the car-location button both test it for null.
	 */
	private LatLng taxiPos;

	/**
	 * One receiver handles every action. Before a driver is picked it hears only timeout and
	 * new-driver; after, it hears position, arrival, cancel-by-driver and chat.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// The dialog can't be dismissed by back or an outside touch, so only Ok closes it, and
			// that also finishes the activity.
			if (action.equals("com.weldalin.client.timeouttaxiaccept")) {
				Log.d("BA_TIMEOUT_TAXI_ACCEPT received");
				AlertDialog alertDialog = new AlertDialog.Builder(SearchResultActivity.this)
						.setTitle(getString(R.string.error_timeout_message_part1))
						.setMessage(getString(R.string.error_timeout_message_part2))
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						})
						.create();

				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();

			} else if (action.equals("com.weldalin.client.newdriverannounced")) {
				Log.d("BA_NEW_DRIVER_ANNOUNCED received");

				// Update list
				driversAdapter.notifyDataSetChanged();

			} else if (action.equals("com.weldalin.client.updatedriverpos")) {

				Log.d("BA_UPDATE_DRIVER_POS received");
				double lat = intent.getDoubleExtra("lat", 0);
				double lon = intent.getDoubleExtra("lon", 0);
				// 0 is the default when an extra is missing, so a zero in either coordinate counts
				// as no position and the update is dropped.
				if (lat != 0 && lon != 0) {
					Log.d("[BA_UPDATE_DRIVER_POS] " + lat + "," + lon);
					// A position that comes before the map is dropped, so taxiPos is only set
					// with a map to show it on; the car shows from the next position.
					if (mMap != null) {
						taxiPos = new LatLng(lat, lon);
						putTaxiOnMap(taxiPos);
					}
				} else {
					Log.d("lat 0 or lon 0");
				}
			} else if (action.equals("com.weldalin.client.fillprogressbar")) {
				Log.d("BA_FILL_PROGRESSBAR received");
				// Only sets the flag; pbThread sees it on its next loop check, within about two
				// seconds, then fills the bar and opens the arrival screen.
				driverArrived = true;
			} else if (action.equals("com.weldalin.client.cancelbydriver")) {
				Log.d("BA_CANCEL_BY_DRIVER received");

				// Marks the stored order as canceled by the driver, tells the client which car
				// cancelled, clears the shared order and closes the screen.
				SQLiteOrderDAO.getInstance(SearchResultActivity.this)
						.updateStatus(SQLiteOrderDAO.EStatus.STATUS_CANCELED_BY_DRIVER.code, null,
								Global.newOrder.getSqliteRowId());

				GuiUtils.showCustomAlertDialog(SearchResultActivity.this,
						String.format(getString(R.string.error_cancel_by_driver),
								acceptedDriver.getCarNumber()));
				Global.newOrder = null;

				finish();

			} else if (action.equals("com.weldalin.client.chatmsgfromdriver")) {
				// active is false while a screen started from here is in front, so a chat message
				// opens ChatActivity only once; later messages are ignored until onResume sets
				// active back.
				if (!active) {
					Log.d("BA_CHATMSG_FROM_DRIVER - not active, return");
					return;
				}

				Log.d("BA_CHATMSG_FROM_DRIVER received");
				Intent i = new Intent(SearchResultActivity.this, ChatActivity.class);
				i.putExtra("chatmsg_from_driver",
						intent.getStringExtra("chatmsg_from_driver"));
				startActivity(i);
				active = false;
			}
		}
	};
	/**
	 * Full display size in pixels, used as the explicit map size when bounds can't be fitted to
	 * the map's own layout.
	 */
	private int mapWidth, mapHeight;
	/**
	 * When true, pbThread keeps running past the pickup time and waits for the arrival broadcast
	 * instead of ending at the deadline.
	 */
	private boolean monitorCarPositionAfterTimeout = false;
	/**
	 * Set in onDestroy and polled by pbThread, so the loop returns without launching the arrival
	 * screen.
	 */
	private boolean destroyed = false;
	private boolean active = true;
	private SupportMapFragment mMapFragment;
	private GoogleMap mMap;
	private Marker taxiMarker;

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The first delivery sets the map up; later ones, asked for by the markers, find it set.
		boolean first = mMap == null;
		mMap = googleMap;
		if (first) {
			setUpMap();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d("onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_result_google);

		// Keep screen alive
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Without an order or drivers the method stops before any view or receiver setup, leaving
		// the bare layout. Without an order, as after the process was ended, the screen closes.
		if (Global.newOrder == null) {
			finish();
			return;
		}

		// No drivers found
		if (Global.newOrder.getDrivers() == null || Global.newOrder.getDrivers().size() == 0) {
			//no need to accept
			return;
		}

		try {
			// "1" gives true and "0" gives false; a non-number or a value outside byte range, such
			// as "300", throws and leaves the default false.
			monitorCarPositionAfterTimeout = Byte.valueOf(getString(R.string.monitor_car_position_after_timeout)) == 1;
		} catch (NumberFormatException e) {
			//keep default value
		}

		carAcceptedTv = (TextView) findViewById(R.id.carAcceptedTv);
		pbTaxiArrival = (ProgressBar) findViewById(R.id.pbTaxiArrival);

		driversLv = (ListView) findViewById(R.id.driversLv);
		driversAdapter = new DriversAdapter(this, R.layout.row_driver);
		driversLv.setAdapter(driversAdapter);

		driversLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Removes the receiver from every action so far, so timeout and new-driver
				// broadcasts are no longer handled once a driver is chosen; onDriverAccepted
				// registers the four follow-up actions.
				LocalBroadcastManager.getInstance(SearchResultActivity.this)
						.unregisterReceiver(broadcastReceiver);

				acceptedDriver = driversAdapter.getItem(position);
				Global.newOrder.setAcceptedDriver(acceptedDriver);

				Log.d("[onItemClick] acceptedDriver : " + acceptedDriver.getCarNumber() + ", time : "
						+ acceptedDriver.getPickupTime());

				pbTaxiArrival.setProgress(0);
				// Max in seconds to match pbStatus: a pickup time of 5 gives 300.
				pbTaxiArrival.setMax(acceptedDriver.getPickupTime() * 60);

				carAcceptedTv.setText(Html.fromHtml(
						String.format(getString(R.string.driver_announced),
								acceptedDriver.getCarNumber(), acceptedDriver.getPickupTime(), acceptedDriver.getPrice())));
				onDriverAccepted();
			}
		});

		cancelBtn = (TextView) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(onClickListener);

		exitBeforeCarArrivedBtn = (TextView) findViewById(R.id.exitBeforeCarArrivedBtn);
		exitBeforeCarArrivedBtn.setOnClickListener(onClickListener);

		//Calculate dimensions for geometry
		DisplayMetrics metrics = new DisplayMetrics();
		// This is the whole display, not the map container, so the fallback bounds fit a slightly
		// larger area than the visible map.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mapWidth = metrics.widthPixels;
		mapHeight = metrics.heightPixels;

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.timeouttaxiaccept"));

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.newdriverannounced"));
	}

	@Override
	protected void onResume() {

		Log.d("onResume");

		super.onResume();
		active = true;
	}

	@Override
	protected void onDestroy() {
		Log.d("onDestroy");
		destroyed = true;
		if (timer != null) {
			timer.cancel();
		}
		// Clears every pending post on the shared handler, including pbThread's posts that would
		// start TaxiArrivedActivity on a destroyed screen.
		handler.removeCallbacksAndMessages(null);
		try {
			LocalBroadcastManager.getInstance(this)
					.unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
			// already unregistered
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
	}
	/**
	 * sendAcceptDriver runs first, so the progress thread is already counting before the map and
	 * receivers are set up.
	 */
	private void onDriverAccepted() {
		sendAcceptDriver();

		findViewById(R.id.pickCarLl).setVisibility(View.GONE);
		findViewById(R.id.acceptedCarLl).setVisibility(View.VISIBLE);

		setUpMapIfNeeded();

		// Receive driver position
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.updatedriverpos"));

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.fillprogressbar"));

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.cancelbydriver"));

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.chatmsgfromdriver"));

		timer = new Timer("ShowCarLocationTimer");

		// Runs on the timer's thread, so map work is posted to the UI thread; until taxiPos is set
		// each run does nothing.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (taxiPos != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LatLngBounds.Builder builder = new LatLngBounds.Builder();
							builder.include(new com.google.android.gms.maps.model.LatLng(taxiPos.latitude, taxiPos.longitude));
							Log.d("taxiPos " + taxiPos.latitude + "," + taxiPos.longitude);
							Log.d("pickupLocation " + Global.pickupLocation.latitude + "," + Global.pickupLocation.longitude);
							builder.include(new com.google.android.gms.maps.model.LatLng(Global.pickupLocation.latitude,
									Global.pickupLocation.longitude));

							//add helper point
							double halfLatGap = Math.abs(taxiPos.latitude - Global.pickupLocation.latitude) / 2;

							// Adds room above both markers. With taxi at 10 and pickup at 8, halfLatGap
							// is 1 and the helper is at 11; with taxi at 8 and pickup at 10, halfLatGap
							// is 1, the factor is 3 and the helper is again at 11, half the gap
							// north of the upper point.
							com.google.android.gms.maps.model.LatLng helperPoint = new com.google.android.gms.maps.model.LatLng(
									taxiPos.latitude + halfLatGap * (taxiPos.latitude > Global.pickupLocation.latitude ? 1 : 3),
									taxiPos.longitude);

							Log.d("helperPoint " + helperPoint.latitude + "," + helperPoint.longitude);
							builder.include(helperPoint);
							LatLngBounds bounds = builder.build();
							CameraUpdate cu;
							try {
								// newLatLngBounds with padding alone throws IllegalStateException
								// if the map has not been laid out yet; the catch retries with the
								// display size given explicitly.
								cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
								mMap.animateCamera(cu);
							} catch (IllegalStateException e) {
								Log.e("IllegalStateException", e);
								cu = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, 100);
								mMap.animateCamera(cu);
							}
						}
					});
				}
			}
		};
		// First run at once, then every 5000 ms at a fixed rate, so the camera re-frames car and
		// pickup every five seconds.
		timer.scheduleAtFixedRate(timerTask, 0, 5000);

		carlocationIb = (ImageButton) findViewById(R.id.carlocationIb);
		carlocationIb.setVisibility(View.VISIBLE);
		carlocationIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Before any position has arrived, a tap only shows a message.
				if (taxiPos == null) {
					Toast.makeText(SearchResultActivity.this,
							getString(R.string.msg_pos_not_available), Toast.LENGTH_SHORT).show();
				} else {
					changeCamera(taxiPos);
				}
			}
		});

		chatIb = (ImageButton) findViewById(R.id.chatIb);
		chatIb.setVisibility(View.VISIBLE);
		chatIb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(SearchResultActivity.this, ChatActivity.class));
				// Marks the screen inactive so a chat broadcast does not open a second chat over
				// this one.
				active = false;
			}
		});

		findViewById(R.id.driversLv).setVisibility(View.GONE);
	}

	/**
	 * Besides sending the acceptance, it lays out the two bottom buttons and starts the progress
	 * thread that drives the arrival screen.
	 */
	private void sendAcceptDriver() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Global.mService.sendRequest("driver_accepted#" + acceptedDriver.getDriverId());

			}
		}).start();

		// Show the second button column
		exitBeforeCarArrivedBtn.setVisibility(View.VISIBLE);

		// Resize the 2 buttons
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.5F);
		params.leftMargin = (int) getResources().getDimension(R.dimen.margin_5);
		params.rightMargin = (int) getResources().getDimension(R.dimen.margin_10);
		cancelBtn.setLayoutParams(params);

		pbThread = new Thread(new Runnable() {
			@Override
			public void run() {

				// Loops while the car has not arrived and either monitoring is on or time remains.
				// With a pickup time of 3 the limit is 180: pbStatus goes 0, 2, …, 180, and once
				// it reaches 182 the loop ends unless monitoring is on.
				while (!driverArrived
						&& (monitorCarPositionAfterTimeout || pbStatus <= acceptedDriver.getPickupTime() * 60)) {

					if (destroyed) {
						Log.d("destroyed, return");
						return;
					}

					try {
						Thread.sleep(2000);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Progress only moves within the pickup time; with monitoring on, the bar then
					// stays put while the loop keeps waiting for arrival or destroy.
					if (pbStatus <= acceptedDriver.getPickupTime() * 60) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								pbTaxiArrival.setVisibility(View.VISIBLE);
								pbTaxiArrival.setProgress(pbStatus);
							}
						});
						pbStatus += 2;
					}

					Log.d("driverArrived : " + driverArrived + " monitorCarPositionAfterTimeout : "
							+ monitorCarPositionAfterTimeout + ", pbStatus <= minutes * 60 : "
							+ (pbStatus <= acceptedDriver.getPickupTime() * 60));
				}

				// Fills the bar whether the loop ended by arrival or by running out of time.
				handler.post(new Runnable() {

					@Override
					public void run() {
						pbTaxiArrival.setProgress(pbTaxiArrival.getMax());
					}
				});

				Log.i("Taxi " + acceptedDriver.getCarNumber() + " has arrived");
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Stops the camera updates before leaving for the arrival screen.
						if (timer != null) {
							timer.cancel();
						}

						Log.d("launch TaxiArrivedActivity");
						Intent intent = new Intent(SearchResultActivity.this, TaxiArrivedActivity.class);
						intent.putExtra("car_number", acceptedDriver.getCarNumber());
						// True when the arrival broadcast ended the loop, false when the pickup
						// time ran out.
						intent.putExtra("is_taxi_arrived", driverArrived);
						startActivity(intent);
						active = false;
						finish();
					}
				});

			}
		});
		pbThread.start();
	}
	/**
	 * Adds the map fragment if the map has not already been instantiated. The map is asked for once
	 * the fragment's activity is created, and {@link #setUpMap()} is called when it is delivered.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// The subclass asks for the map once the fragment's activity is created, because the
			// map can only be requested after that point.
			mMapFragment = new SupportMapFragment() {
				@Override
				public void onActivityCreated(Bundle savedInstanceState) {
					Log.d("onActivityCreated");
					super.onActivityCreated(savedInstanceState);
					getMapAsync(SearchResultActivity.this);
					// Normally null here, since this fragment is only created while mMap is null;
					// setUpMap then runs from onMapReady.
					if (mMap != null) {
						setUpMap();
					}
				}
			};
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.mapLl, mMapFragment).commit();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		}
	}

	/**
	 * This should only be called when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap() {

		mMap.setMyLocationEnabled(false);

		UiSettings settings = mMap.getUiSettings();
		settings.setZoomControlsEnabled(true);
		settings.setZoomGesturesEnabled(true);
		settings.setCompassEnabled(false);
		settings.setMyLocationButtonEnabled(false);
		settings.setScrollGesturesEnabled(true);
		settings.setTiltGesturesEnabled(true);

		putPickupOnMap(Global.pickupLocation.latitude, Global.pickupLocation.longitude);

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new com.google.android.gms.maps.model.LatLng(Global.pickupLocation.latitude, Global.pickupLocation.longitude))
				.zoom(14).bearing(0).tilt(0).build();

		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);

	}

	/**
	 * Animates the camera position.
	 */
	private void changeCamera(LatLng latLng) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new com.google.android.gms.maps.model.LatLng(latLng.latitude, latLng.longitude)).
						zoom(14).bearing(0).tilt(0).build();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);
	}

	/**
	 * Stops the service and broadcasts the shutdown action, so any other screen listening for it
	 * can close too, then finishes this one.
	 */
	public void closeApp() {
		stopService(new Intent(this, ProfiTaxiService.class));
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.weldalin.client.utils.shutdown"));
		finish();
	}

	private void putPickupOnMap(double latitude, double longitude) {
		MarkerOptions markerOptions = new MarkerOptions()
				.position(new com.google.android.gms.maps.model.LatLng(latitude, longitude))
				.title(getString(R.string.pickup_location))
				.snippet("Lat: " + latitude + "; Long: " + longitude)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint));

		// Asks for the map again; onMapReady then finds mMap already set and does not repeat the
		// setup.
		mMapFragment.getMapAsync(this);
		mMap.addMarker(markerOptions);
	}

	private void putTaxiOnMap(LatLng latLng) {

		// The first position creates the marker, titled with the car number; later positions only
		// move it.
		if (taxiMarker == null) {
			MarkerOptions markerOptions = new MarkerOptions()
					.position(new com.google.android.gms.maps.model.LatLng(latLng.latitude, latLng.longitude))
					.title(getString(R.string.car_indicator) + acceptedDriver.getCarNumber())
					.snippet("Lat: " + latLng.latitude + ", Lng: " + latLng.longitude)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi));

			mMapFragment.getMapAsync(this);
			taxiMarker = mMap.addMarker(markerOptions);

		} else {
			taxiMarker.setPosition(new com.google.android.gms.maps.model.LatLng(latLng.latitude, latLng.longitude));
		}

	}
}
