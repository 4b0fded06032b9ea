/*
 * Shows the drivers who answered the current order, lets the client pick one, then follows that
 * car on a Skobbler map until it arrives, the wait runs out, or either side cancels. onCreate
 * fills a list from Global.newOrder and listens for timeout and new-driver broadcasts. Picking a
 * row stores the driver, sends the acceptance on a background thread and moves the receiver over
 * to position, arrival, driver-cancel and chat actions. A progress thread counts the promised
 * pickup time in two-second steps while a Timer refits the map around car and pickup every five
 * seconds; the thread ends by cancelling the Timer and launching TaxiArrivedActivity, or stops
 * once the destroyed flag is set. The map surface and the acceptance can come in either order, and
 * showMap and mapSurfaceCreated let whichever comes second put the pickup on the map.
 */
package com.weldalin.client.skobbler;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKScreenPoint;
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

/**
 * After the driver has accepted the request, the client is notified via broadcast.
 * Then it shows up the driver parameters - pickup time, pickup price, car number, etc
 * and the driver location.
 */
public class SearchResultActivity extends BaseFragmentActivity implements SKMapSurfaceListener {

    private DriversAdapter driversAdapter;
    private ListView driversLv;
    private Driver acceptedDriver;
    private TextView carAcceptedTv;
    private ProgressBar pbTaxiArrival;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Static, so every instance of this screen shares it; onDestroy removes every pending message
     * and callback on it, not only the ones this instance posted.
     */
    public static Handler handler = new Handler();
    /**
     * Seconds of waiting counted by the progress thread: it grows by 2 after each 2-second sleep
     * and is compared with pickupTime * 60.
     */
    private int pbStatus = 0;
    private ImageButton carlocationIb;
    private ImageButton chatIb;
    private TextView exitBeforeCarArrivedBtn;
    private TextView cancelBtn;
    private Thread pbThread;
    private LatLng taxiPos;
    /**
     * Volatile because the broadcast receiver sets it on the main thread while the progress thread
     * reads it in its loop condition.
     */
    private volatile boolean driverArrived = false;
    /**
     * Set from a string resource in onCreate; when true, the progress thread keeps waiting after
     * the pickup time has run out and stops only on arrival or destroy.
     */
    private boolean monitorCarPositionAfterTimeout = false;
    private boolean destroyed = false;
    /**
     * False while another screen started from here is on top, so chat broadcasts open ChatActivity
     * only once; onResume sets it back to true.
     */
    private boolean active = true;
    /**
     * Set when a driver is accepted; onSurfaceCreated reads it to decide whether to show the
     * pickup.
     */
    private boolean showMap = false;
    /**
     * Set by onSurfaceCreated; onDriverAccepted reads it to decide whether it can draw on the map
     * itself.
     */
    private boolean mapSurfaceCreated = false;

    private SKMapSurfaceView mapView;
    private SKMapViewHolder mapViewGroup;
    /**
     * Created on the first usable car position and moved on later ones, so there is one taxi
     * marker.
     */
    private SKAnnotation taxiMarker;

    /**
     * The listener of the 2 buttons in the driver pick up panel
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The order status is written and the order cleared before finish, so the local
            // database records the cancellation and a later open of this screen finishes at once
            // on the null order.
            if (v == cancelBtn) {
                    //the call to the remote server cannot be done in the UI thread
                    sendRejectDriver();
                // Reads the row id from Global.newOrder, so it must run before the order is set to
                // null below.
                SQLiteOrderDAO.getInstance(SearchResultActivity.this).updateStatus(SQLiteOrderDAO.EStatus.STATUS_CANCELED_BY_CLIENT.code, null, Global.newOrder.getSqliteRowId());
                    Toast.makeText(SearchResultActivity.this, R.string.cancel_request_msg, Toast.LENGTH_SHORT).show();
                    handler.removeCallbacks(pbThread);
                Global.newOrder = null;
                    finish();
            } else if (v == exitBeforeCarArrivedBtn) {
                closeApp();
            }
        }

        private void sendRejectDriver() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Global.mService.sendRequest("request_cancel");
                }
            }).start();
        }
    };

    /**
     * Listener for broadcast action notifications
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Only registered before a driver is picked; the dialog cannot be dismissed by back or
            // outside touch, so the client must press Ok, which closes this screen.
            if (action.equals("com.weldalin.client.timeouttaxiaccept")) {
                Log.d("BA_TIMEOUT_TAXI_ACCEPT received");
                final AlertDialog alertDialog = new AlertDialog.Builder(SearchResultActivity.this)
                        .setTitle(getString(R.string.error_timeout_message_part1))
                        .setMessage(getString(R.string.error_timeout_message_part2))
                        // set the default listener for the 1st button
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        }).create();

                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();

            } else if (action.equals("com.weldalin.client.newdriverannounced")) {
                Log.d("BA_NEW_DRIVER_ANNOUNCED received");
                // The adapter reads Global.newOrder's driver list directly, so notifying it is
                // enough to show a driver that was added to that list.
                driversAdapter.notifyDataSetChanged();
            } else if (action.equals("com.weldalin.client.updatedriverpos")) {
                Log.d("BA_UPDATE_DRIVER_POS received");
                // A missing extra reads as 0, and the test below treats a 0 in either coordinate
                // as no position, so such an update is logged and ignored.
                double lat = intent.getDoubleExtra("lat", 0);
                double lon = intent.getDoubleExtra("lon", 0);
                if (lat != 0 && lon != 0) {
                    Log.d("[BA_UPDATE_DRIVER_POS] " +  lat + ',' + lon);
                    // A position that comes before the map surface is dropped, so taxiPos is
                    // only set with a map to show it on; the car shows from the next position.
                    if (mapView != null) {
                        taxiPos = new LatLng(lat, lon);
                        putTaxiOnMap(taxiPos);
                    }
                } else {
                    Log.d("lat 0 or lon 0");
                }
            } else if (action.equals("com.weldalin.client.fillprogressbar")) {
                Log.d("BA_FILL_PROGRESSBAR received");
                // Ends the progress thread's loop after at most one more 2-second sleep, and
                // TaxiArrivedActivity then gets is_taxi_arrived = true.
                driverArrived = true;
            } else if (action.equals("com.weldalin.client.cancelbydriver")) {
                Log.d("BA_CANCEL_BY_DRIVER received");
                // Uses Global.newOrder for the row id and acceptedDriver for the car number in the
                // message, so both must still be set here; the order is cleared just after.
                SQLiteOrderDAO.getInstance(SearchResultActivity.this).updateStatus(SQLiteOrderDAO.EStatus.STATUS_CANCELED_BY_DRIVER.code,
                        null, Global.newOrder.getSqliteRowId());
                GuiUtils.showCustomAlertDialog(SearchResultActivity.this, String.format(getString(R.string.error_cancel_by_driver), acceptedDriver.getCarNumber()));
                Global.newOrder = null;
                finish();
            } else if ( action.equals("com.weldalin.client.chatmsgfromdriver")) {

                // A second chat message while ChatActivity is already on top is dropped rather
                // than starting another copy.
                if (active) {
                    Log.d("BA_CHATMSG_FROM_DRIVER received");
                    startActivity(new Intent(SearchResultActivity.this, ChatActivity.class)
                            .putExtra("chatmsg_from_driver", intent.getStringExtra("chatmsg_from_driver")));
                    active = false;
                } else {
                    Log.d("BA_CHATMSG_FROM_DRIVER - not active, return");
                    return;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate");
        super.onCreate(savedInstanceState);

        Utils.initializeLibrary(this);

        setContentView(R.layout.search_result_skobbler);
        // Keeps the display on for the whole wait, since the client watches the progress and the
        // map.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // An early return leaves views, adapter and map holder unset, which is why onResume checks
        // mapViewGroup for null. Without an order, as after the process was ended, the screen
        // closes.
        if (Global.newOrder == null) {
            finish();
            return;
        }

        // With no drivers the screen keeps its layout only: no map listener, list, buttons or
        // receivers are set up.
        if (Global.newOrder.getDrivers() == null || Global.newOrder.getDrivers().size() == 0) {
            return;
        }
        setUpMap();

        try {
            // The resource must parse as a byte; "1" enables monitoring, any other number disables
            // it, and text that is not a number throws and leaves the default false.
            monitorCarPositionAfterTimeout = Byte.valueOf(getString(R.string.monitor_car_position_after_timeout)) == 1;
        } catch (NumberFormatException e) {
        }
        carAcceptedTv = (TextView) findViewById(R.id.carAcceptedTv);
        pbTaxiArrival = (ProgressBar) findViewById(R.id.pbTaxiArrival);
        //init list view for drivers, if any
        driversLv = (ListView) findViewById(R.id.driversLv);
        driversAdapter = new DriversAdapter(this, R.layout.row_driver);
        driversLv.setAdapter(driversAdapter);
        driversLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unregistering drops every action this receiver had, so timeout and new-driver
                // broadcasts stop mattering once a driver is chosen; onDriverAccepted registers it
                // again for the four post-accept actions.
                LocalBroadcastManager.getInstance(SearchResultActivity.this).unregisterReceiver(broadcastReceiver);
                acceptedDriver = driversAdapter.getItem(position);
                Global.newOrder.setAcceptedDriver(acceptedDriver);
                Log.d("[onItemClick] acceptedDriver : " + acceptedDriver.getCarNumber() + ", time : " + acceptedDriver.getPickupTime() + ", price: " + acceptedDriver.getPrice());
                pbTaxiArrival.setProgress(0);
                // The maximum is in seconds to match pbStatus; for example a pickup time of 7
                // minutes gives 420.
                pbTaxiArrival.setMax(acceptedDriver.getPickupTime() * 60);
                carAcceptedTv.setText(Html.fromHtml(String.format(getString(R.string.driver_announced), acceptedDriver.getCarNumber(),
                        acceptedDriver.getPickupTime(), acceptedDriver.getPrice())));
                onDriverAccepted();
            }
        });
        // Both buttons share one listener, which tells them apart by comparing the clicked view.
        cancelBtn = (TextView) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(onClickListener);
        exitBeforeCarArrivedBtn = (TextView) findViewById(R.id.exitBeforeCarArrivedBtn);
        exitBeforeCarArrivedBtn.setOnClickListener(onClickListener);

        //register broadcast receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.timeouttaxiaccept"));
        // Before a choice, only these two actions reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.newdriverannounced"));
    }

    @Override
    protected void onPause() {
        Log.d("onPause");

        super.onPause();
        // mapView stays null until the first onSurfaceCreated, so pause and resume skip it before
        // that.
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onResume() {
        Log.d("onResume");
        super.onResume();
        //the map holder is not set up when onCreate returned early
        if (mapViewGroup != null) {
            mapViewGroup.onResume();
        }
        if (mapView != null) {
            mapView.onResume();
            Log.d("mapView onResume");
        }

        active = true;
    }

    @Override
    protected void onDestroy() {
        Log.d("onDestroy");
        // The progress thread checks this flag before each sleep and returns without launching
        // TaxiArrivedActivity.
        destroyed = true;
        if (timer != null) {
            timer.cancel();
        }
        // Drops progress updates and the arrival launch the thread may already have posted, so
        // none run against a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        try {
            // The receiver may never have been registered when onCreate returned early; an
            // IllegalArgumentException from this call is ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ie) {}
        super.onDestroy();
    }


    /**
     * Mark accepted driver somehow. Reveal driver location and time to wait (show progress bar or change borders etc)
     */
    private void onDriverAccepted() {
        // Besides notifying the server, this shows the exit button and starts the progress thread.
        sendAcceptDriver();

        findViewById(R.id.pickCarLl).setVisibility(View.GONE);
        findViewById(R.id.acceptedCarLl).setVisibility(View.VISIBLE);

        // Tells a later onSurfaceCreated to show the pickup, because the surface may not exist
        // yet.
        showMap = true;
        View whiteBackground = findViewById(R.id.chess_board_background);
        whiteBackground.setBackgroundColor(getResources().getColor(R.color.skobbler_loading_bkg));

        //if we have received the 1st call to onSurfaceCreated, we can hide the white background and
        //show the pickup; otherwise onSurfaceCreated does
        if (mapSurfaceCreated) {
            whiteBackground.setVisibility(View.GONE);
            putClientOnMap(Global.pickupLocation.latitude, Global.pickupLocation.longitude);

            changeCamera(Global.pickupLocation);
        }

        //register broadcast receivers
        LocalBroadcastManager.getInstance(SearchResultActivity.this).registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.updatedriverpos"));
        // These actions only make sense after acceptance: car position, arrival, cancel by driver
        // and chat.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.fillprogressbar"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.cancelbydriver"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.chatmsgfromdriver"));


        // Refits the camera around the car and the pickup; it does nothing until the first car
        // position has arrived.
        timer = new Timer("ShowCarLocationTimer");
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Checked on the timer thread and again on the UI thread, since the position is
                // only read there.
                if (taxiPos != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (taxiPos != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Half the latitude gap is added above the higher point to
                                        // leave room at the top; for taxi latitude 10.0 and pickup
                                        // 12.0, latsDiff is 1.0, bottom is 10.0 and top is 13.0.
                                        double latsDiff = Math.abs((taxiPos.latitude - Global.pickupLocation.latitude) / 2);

                                        double bottomLat = Math.min(taxiPos.latitude, Global.pickupLocation.latitude);
                                        double rightLon = Math.max(taxiPos.longitude, Global.pickupLocation.longitude);
                                        double topLat = Math.max(taxiPos.latitude, Global.pickupLocation.latitude) + latsDiff;
                                        double leftLon = Math.min(taxiPos.longitude, Global.pickupLocation.longitude);
                                        // The box takes top latitude, left longitude, bottom
                                        // latitude and right longitude in that order.
                                        SKBoundingBox boundingBox = new SKBoundingBox(topLat, leftLon, bottomLat, rightLon);
                                        mapView.fitBoundingBox(boundingBox, 100, 100);

                                    }
                                });
                            }
                        }
                    });
                }
            }
        };
        // First run at once, then every 5000 ms until cancelled in onDestroy or before
        // TaxiArrivedActivity starts.
        timer.scheduleAtFixedRate(timerTask, 0, 5000);

        carlocationIb = (ImageButton) findViewById(R.id.carlocationIb);
        carlocationIb.setVisibility(View.VISIBLE);
        carlocationIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no position yet, a toast replaces the camera move, since changeCamera needs
                // a location.
                if (taxiPos == null) {
                    Toast.makeText(SearchResultActivity.this, getString(R.string.msg_pos_not_available), Toast.LENGTH_SHORT).show();
                } else {
                    changeCamera(taxiPos);
                }
            }
        });

        chatIb = (ImageButton) findViewById(R.id.chatIb);
        chatIb.setVisibility(View.VISIBLE);
        chatIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SearchResultActivity.this, ChatActivity.class));
                // Marks the screen as covered so incoming chat broadcasts do not open a second
                // ChatActivity.
                active = false;
            }
        });


        // The list is no longer needed after a choice; its receiver actions were already dropped.
        findViewById(R.id.driversLv).setVisibility(View.GONE);
    }

    /**
     * Sends the driver accept to the server
     */
    private void sendAcceptDriver() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server gets the chosen driver's id after '#'.
                Global.mService.sendRequest("driver_accepted#" + acceptedDriver.getDriverId());
            }
        }).start();

        exitBeforeCarArrivedBtn.setVisibility(View.VISIBLE);
        // Cancel takes a weight of 0.5 with margins now that the exit button is shown.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
        layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.margin_5);
        layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.margin_10);
        cancelBtn.setLayoutParams(layoutParams);
        pbThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // For pickup time 5 the loop posts progress 0, 2, … 300 and stops when pbStatus
                // reaches 302, about 151 sleeps later; with monitoring on it keeps looping until
                // arrival or destroy.
                while (!driverArrived && (monitorCarPositionAfterTimeout || pbStatus <= (acceptedDriver.getPickupTime() * 60))) {
                    //check if activity was destroyed in the meanwhile
                    if (destroyed) {
                        Log.d("destroyed, return");
                        return;
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Past the pickup time, progress stops moving while the loop may continue
                    // under monitoring.
                    if (pbStatus <= (acceptedDriver.getPickupTime() * 60)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pbTaxiArrival.setVisibility(View.VISIBLE);
                                pbTaxiArrival.setProgress(pbStatus);
                            }
                        });
                        pbStatus += 2;
                    }
                    Log.d("driverArrived : " + driverArrived + " monitorCarPositionAfterTimeout : " + monitorCarPositionAfterTimeout + ", pbStatus <= minutes * 60 : " + (pbStatus <= (acceptedDriver.getPickupTime() * 60)));
                }

                // Reached on arrival or timeout; the bar is filled in both cases before the next
                // screen starts.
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
                        // Stops the camera timer before this screen goes away.
                        if (timer != null) {
                            timer.cancel();
                        }
                        Log.d("launch TaxiArrivedActivity");
                        Intent intent = new Intent(SearchResultActivity.this, TaxiArrivedActivity.class);
                        intent.putExtra("car_number", acceptedDriver.getCarNumber());
                        // False here means the wait ended by timeout, not by an arrival broadcast.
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

    @Override
    public void onScreenshotReady(Bitmap bitmap) {

    }

    /**
     * An adapter for the drivers list in the PickCar layout
     */
    public class DriversAdapter extends ArrayAdapter<Driver> {


        /**
         * The adapter ignores ArrayAdapter's own storage: count, items and rows come straight from
         * Global.newOrder's driver list, so that list must stay set while the list view is shown.
         */
        public DriversAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return Global.newOrder.getDrivers().size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View rowView = getLayoutInflater().inflate(R.layout.row_driver, null);
            TextView driverTv = (TextView) rowView.findViewById(R.id.driverTv);
            Driver driver = Global.newOrder.getDrivers().get(position);

            driverTv.setText(Html.fromHtml(String.format(getString(R.string.driver_announced),
                    driver.getCarNumber(), driver.getPickupTime(), driver.getPrice())));
            return rowView;
        }

        @Override
        public Driver getItem(int i) {
            return Global.newOrder.getDrivers().get(i);
        }
    }

    /**
     * Only registers for surface callbacks; mapView is obtained later in onSurfaceCreated.
     */
    private void setUpMap() {
        mapViewGroup = (SKMapViewHolder) findViewById(R.id.map2);
        mapViewGroup.setMapSurfaceListener(this);
    }

    @Override
    public void onActionPan() {
        Log.d("onActionPan");
    }

    @Override
    public void onActionZoom() {
        Log.d("onActionZoom " + mapView.getZoomLevel());
    }

    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        Log.d("onAnnotationSelected");
    }

    @Override
    public void onBoundingBoxImageRendered(int i) {
        Log.d("onBoundingBoxImageRendered " + i);
    }

    @Override
    public void onCompassSelected() {
        Log.d("onCompassSelected");
    }


    @Override
    public void onCurrentPositionSelected() {
        Log.d("onCurrentPositionSelected");
    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI poi) {
        Log.d("onCustomPOISelected");
    }

    @Override
    public void onDoubleTap(SKScreenPoint point) {
        Log.d("onDoubleTap");
    }

    @Override
    public void onGLInitializationError(String message) {
        Log.d("onGLInitializationError");
    }

    @Override
    public void onInternationalisationCalled(int result) {
        Log.d("onInternationalisationCalled");
    }

    @Override
    public void onInternetConnectionNeeded() {
        Log.d("onInternetConnectionNeeded");
    }

    @Override
    public void onLongPress(SKScreenPoint point) {
        Log.d("onLongPress");
    }

    @Override
    public void onMapActionDown(SKScreenPoint point) {
        Log.d("onMapActionDown");
    }

    @Override
    public void onMapActionUp(SKScreenPoint point) {
        Log.d("onMapActionUp");
    }

    @Override
    public void onMapPOISelected(SKMapPOI poi) {
        Log.d("onScreenOrientationChanged");
    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion region) {
        Log.d("onMapRegionChangeEnded");
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion region) {
        Log.d("onMapRegionChangeStarted");
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion region) {
        Log.d("onMapRegionChanged");
    }

    @Override
    public void onObjectSelected(int id) {
        Log.d("onObjectSelected");
    }

    @Override
    public void onPOIClusterSelected(SKPOICluster cluster) {
        Log.d("onPOIClusterSelected");
    }

    @Override
    public void onRotateMap() {
        Log.d("onRotateMap");
    }

    public void onScreenOrientationChanged() {
        Log.d("onScreenOrientationChanged");
    }

    @Override
    public void onSingleTap(SKScreenPoint point) {
        Log.d("onSingleTap");
    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder holder) {
        Log.d("onSurfaceCreated");

        mapSurfaceCreated = true;
        // mapView is only usable from here on; the other methods that draw check it or run after a
        // driver choice.
        mapView = mapViewGroup.getMapSurfaceView();

        mapView.getMapSettings().setMapRotationEnabled(false);
        mapView.getMapSettings().setMapZoomingEnabled(true);
        mapView.getMapSettings().setMapPanningEnabled(true);
        mapView.getMapSettings().setInertiaRotatingEnabled(true);
        mapView.getMapSettings().setInertiaZoomingEnabled(false);
        mapView.getMapSettings().setInertiaPanningEnabled(false);
        // With no follower mode the camera moves only by user gestures or by changeCamera and the
        // timer.
        mapView.getMapSettings().setFollowerMode(SKMapSettings.SKMapFollowerMode.NONE);
        mapView.getMapSettings().setHouseNumbersShown(true);
        mapView.getMapSettings().setCurrentPositionShown(true);

        //if a driver was already accepted, the map is shown, so hide the white background and show
        //the pickup
        if (showMap) {
            findViewById(R.id.chess_board_background).setVisibility(View.GONE);
            putClientOnMap(Global.pickupLocation.latitude, Global.pickupLocation.longitude);
            changeCamera(Global.pickupLocation);
        }
    }

    private void changeCamera( LatLng location) {
        // SKCoordinate takes longitude first, then latitude.
        SKCoordinate coords = new SKCoordinate(location.longitude, location.latitude);
        mapView.centerMapOnPositionSmooth(coords, 1000);
        // Zoom 14 is applied each time the camera is centred, whatever zoom the user had set.
        mapView.setZoom(14f);
    }

    public void closeApp() {
        // Stops the background service and broadcasts a shutdown action before finishing, so the
        // client leaves the app rather than only this screen.
        stopService(new Intent(this, ProfiTaxiService.class));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.weldalin.client.utils.shutdown"));
        finish();
    }

    /**
     * Back does nothing, so the screen closes only through its buttons, dialogs or broadcasts.
     */
    @Override
    public void onBackPressed() {
    }

    private void putClientOnMap(double lat, double lon) {
        // Id 1 marks the pickup, and the taxi marker uses id 2, so the two annotations stay apart
        // on the map.
        SKAnnotation annotation = new SKAnnotation(1);
        annotation.setLocation(new SKCoordinate(lon, lat));
        annotation.setMininumZoomLevel(5);

        SKAnnotationView annotationView = new SKAnnotationView();
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_img_pinpoint, null, false);

        annotationView.setView((RelativeLayout) v);
        annotation.setAnnotationView(annotationView);
        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
    }

    private void putTaxiOnMap(LatLng taxiPos) {
        // The first position creates and adds the marker with its taxi view; later positions only
        // move it.
        if (taxiMarker == null) {
            taxiMarker = new SKAnnotation(2);
            taxiMarker.setLocation(new SKCoordinate(taxiPos.longitude, taxiPos.latitude));
            taxiMarker.setMininumZoomLevel(5);

            SKAnnotationView annotationView = new SKAnnotationView();
            View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_img_taxi, null, false);
            annotationView.setView((RelativeLayout) v);
            taxiMarker.setAnnotationView(annotationView);
            mapView.addAnnotation(taxiMarker, SKAnimationSettings.ANIMATION_NONE);
        } else {
            // An exact repeat of the last position returns early without touching the map.
            if (taxiPos.latitude == taxiMarker.getLocation().getLatitude() && taxiPos.longitude == taxiMarker.getLocation().getLongitude()) {
                //locations are the same, do nothing
                return;
            }
            taxiMarker.setLocation(new SKCoordinate(taxiPos.longitude, taxiPos.latitude));
            // The same marker, still with id 2, is passed to addAnnotation again so the map shows
            // its new location.
            mapView.addAnnotation(taxiMarker, SKAnimationSettings.ANIMATION_NONE);
        }
    }

    private void setAnnotationSize(SKAnnotationView view) {
        int densityDpi = this.getResources().getDisplayMetrics().densityDpi;
    }
}
