/*
 * Collects pickup details for a new taxi request and runs that request to its result. The form is
 * prefilled from a parcelled address, from explicit "street"/"lat"/"lng" extras, or from the
 * shared Global.pickupStreet. Tapping the call button checks and strips the fields, builds
 * Global.newOrder and shows a modal progress dialog. It then starts a worker thread that sends
 * taxi_request, inserts the order row and blocks on the Lock stored in Global.qTaxiRequest. When
 * the lock is released, either by the dialog's cancel button or otherwise, the thread reads the
 * service's stored response. An acceptance marks the row finalized, adds a Driver and opens
 * SearchResultActivity; any other outcome shows an error and clears Global.newOrder. The edit
 * button opens UserProfileActivity with request code 6, and onActivityResult refreshes the name
 * and phone.
 */
package com.weldalin.client;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalin.client.beans.Driver;
import com.weldalin.client.beans.LatLng;
import com.weldalin.client.beans.Order;
import com.weldalin.client.beans.RevGeoAddress;
import com.weldalin.client.skobbler.SearchResultActivity;
import com.weldalin.client.sqlite.SQLiteOrderDAO;
import com.weldalin.client.sqlite.SQLiteOrderDAO.EStatus;
import com.weldalin.client.utils.Constants;
import com.weldalin.client.utils.DataUtils;
import com.weldalin.client.utils.GuiUtils;
import com.weldalin.client.utils.Lock;
import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

import java.util.Date;

public class ReviewOrderDetailsActivity extends BaseActivity implements Constants {
	/**
	 * This is the parcelled "addr" extra. When it is non-null it drives the prefill and may add
	 * its locality to the pickup address.
	 */
	RevGeoAddress addr;
	EditText pickupStreetEt, pickupStreetNoEt, blockEt, entranceEt, notesEt, carNumberEt;
	TextView callTaxiButton,nameTv, phoneTv;
	ImageButton editIb;
	/**
	 * The progress dialog is created on each call tap and dismissed by the cancel handler or by
	 * either result runnable.
	 */
	ProgressDialog mSearchTaxiProgress;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("onCreate");
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.review_order_details);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    	addr = getIntent().getParcelableExtra("addr");
    	
		nameTv = (TextView)findViewById(R.id.nameTv);
		nameTv.setText(Global.getName());
		phoneTv = (TextView)findViewById(R.id.phoneTv);
		phoneTv.setText(Global.phone);
		editIb = (ImageButton)findViewById(R.id.editIv);
		editIb.setOnClickListener(onClickListener);
		
		pickupStreetEt = (EditText) findViewById(R.id.pickupStreetEt);
		pickupStreetNoEt = (EditText) findViewById(R.id.pickupStreetNoEt);
		blockEt = (EditText) findViewById(R.id.blockEt);
		entranceEt = (EditText) findViewById(R.id.entranceEt);
		notesEt = (EditText) findViewById(R.id.notesEt);
		carNumberEt = (EditText) findViewById(R.id.carNumberEt);

		callTaxiButton = (TextView) findViewById(R.id.callTaxiButton);
        callTaxiButton.setOnClickListener(onClickListener);

        if (addr != null) {
        	pickupStreetEt.setText(addr.getStreet());
        	pickupStreetNoEt.setText(addr.getStreetNo());
        	if (addr.getBlock() != null) {
        		// Only the block value after its first four characters is shown.
        		blockEt.setText(addr.getBlock().substring(4));
        	}
        } else if (getIntent().getStringExtra("street") != null){
        	Bundle bundle = getIntent().getExtras();
        	String street = bundle.getString("street");
        	String streetNo = bundle.getString("street_no");
        	String block = bundle.getString("block");
        	String entrance = bundle.getString("entrance");
        	String notes = bundle.getString("notes");
        	double lat = bundle.getDouble("lat");
        	double lng = bundle.getDouble("lng");
        	pickupStreetEt.setText(street);
        	pickupStreetNoEt.setText(streetNo);
        	blockEt.setText(block);
        	entranceEt.setText(entrance);
        	notesEt.setText(notes);
        	Global.pickupLocation = new LatLng(lat, lng);
        	Global.pickupStreet = street;
        } else if (Global.pickupStreet != null && !Global.pickupStreet.equalsIgnoreCase(getString(R.string.searching))) {
        	pickupStreetEt.setText(Global.pickupStreet);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult requestCode : " + requestCode);
        //returning from UserProfileActivity with resultCode = RESULT_OK
        if(requestCode == 6 && resultCode == RESULT_OK){
        	nameTv.setText(Global.getName());
        	phoneTv.setText(Global.phone);
        }
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	onBackPressed();
            break;
        }
        return true;
    }
    
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
        
        // This flag is shared by the cancel handler on the UI thread and the worker thread. The
        // worker resets it after use, because this single listener instance serves every request.
        boolean canceledByClient = false;
		// The worker thread writes this message, and returnResFAIL shows it on the UI thread and
		// then clears it.
		volatile String errorMessage;
		
        @Override
        public void onClick(View view) {
            
            // The connection check runs before either button is handled, so the edit button is
            // also blocked while offline.
            if(!DataUtils.checkInternet(ReviewOrderDetailsActivity.this)) {
                String errorMessage = getString(R.string.error_internet_connection);
                GuiUtils.showAlertDialog(errorMessage, null, ReviewOrderDetailsActivity.this);
                return;
            }
            
            if(view.equals(callTaxiButton)) {
            	
            	// Every field has apostrophes and '#' removed, because '#' separates the fields of
            	// the taxi_request message.
            	String name = nameTv.getText().toString().trim().replaceAll("[\\'#]","");
            	if (name.length() == 0) {
            		showToastMsg(R.string.error_name_missing);
            		return;
            	}

            	String phone = phoneTv.getText().toString().trim().replaceAll("[\\'#]","");
            	if (phone.length() == 0) {
            		showToastMsg(R.string.error_phone_missing);
            		return;
            	}

            	String street = pickupStreetEt.getText().toString().trim().replaceAll("[\\'#]","");
            	if (street.length() == 0) {
            		showToastMsg(R.string.error_street_missing);
            		return;
            	} else {
            		Global.pickupStreet = street;
            	}

            	final String streetNo = pickupStreetNoEt.getText().toString().trim().replaceAll("[\\'#]","");
            	final String block = blockEt.getText().toString().trim().replaceAll("[\\'#]","");
            	final String notes = notesEt.getText().toString().trim().replaceAll("[\\'#]","").replace("\n", " ");
            	// At least one of street number, block or notes is required. An entrance alone is
            	// not enough.
            	if (streetNo.length() == 0 && block.length() == 0 && notes.length() == 0) {
            		showToastMsg(R.string.error_noblockdetails_missing);
            		return;
            	}

            	final String entrance = entranceEt.getText().toString().trim().replaceAll("[\\'#]","");
            	final String carNumber = carNumberEt.getText().toString().trim().replaceAll("[\\'#]","");
                
                // The Order gets seconds while insertAddress gets milliseconds. For example,
                // 1234567 ms becomes 1234 s.
                final long currentTimeMillis = System.currentTimeMillis();
                Log.d("requestTime : " + currentTimeMillis);
            	Global.newOrder = new Order(
            			Global.pickupStreet, 
            			streetNo, 
            			block, 
            			entrance, 
            			notes,
            			null,
            			currentTimeMillis / 1000, //seconds
            			0,
            			null,
            			carNumber);
            	
            	//prepare progress dialog
            	mSearchTaxiProgress= new ProgressDialog(ReviewOrderDetailsActivity.this);
            	mSearchTaxiProgress.setTitle(R.string.searching_taxi_title); 
            	// The dialog text depends on the car number: a plain search, or a search for that
            	// specific car, inserted with String.format.
            	if (TextUtils.isEmpty(carNumber)) {
            		mSearchTaxiProgress.setMessage(getString(R.string.searching_taxi_message));
            	} else {
            		// A car number over four characters is rejected before the dialog is shown or
            		// any request is sent.
            		if (carNumber.length() > 4) {
            			showToastMsg(R.string.error_car_number_constrainght);
                		return;
            		}
            		mSearchTaxiProgress.setMessage(String.format(getString(R.string.searching_fav_taxi_message), carNumber));
            	}
                // Because the dialog is not cancelable, it can only be closed by its cancel button
                // or by a result runnable.
                mSearchTaxiProgress.setCancelable(false); 
                mSearchTaxiProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_request),  
                        new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								runOnUiThread(new Runnable() {
									// The order of steps matters. The row is marked canceled and
									// the flag set before unlocking, so the waiting thread sees
									// canceledByClient when it resumes. A fresh Lock replaces the
									// released one for the next request. Global.newOrder stays
									// set for the waiting thread; its returnResFAIL clears it.
									public void run() {
										//first put to DB status Canceled
										SQLiteOrderDAO.getInstance(ReviewOrderDetailsActivity.this)
											.updateStatus(EStatus.STATUS_CANCELED_BY_CLIENT.code, null, 
													Global.newOrder.getSqliteRowId());
										canceledByClient = true;
										Global.mService.sendRequest("request_cancel");
										Global.qTaxiRequest.unlock();
										Global.qTaxiRequest = new Lock("taxi_request");
										mSearchTaxiProgress.dismiss();
									}
								});
							} 
                        }); 
                mSearchTaxiProgress.show();
                
				// On success the stored response is cleared, the dialog is dismissed and the
				// search results screen is opened.
				final Runnable returnResOK = new Runnable() {
					public void run() {
						//reset response
						Global.mService.setResponseTaxiRequest(null);
						mSearchTaxiProgress.dismiss();
						Intent intent = new Intent(ReviewOrderDetailsActivity.this, SearchResultActivity.class);
						startActivity(intent);
					}
				};
				
				// On failure the stored response is cleared, any pending error is shown once, and
				// Global.newOrder is dropped.
				final Runnable returnResFAIL = new Runnable() {
					public void run() {
						Global.mService.setResponseTaxiRequest(null);
						mSearchTaxiProgress.dismiss();
						if (errorMessage != null) {
							GuiUtils.showCustomAlertDialog(ReviewOrderDetailsActivity.this, errorMessage);
							errorMessage = null;
						}
						Global.newOrder = null;
					}
				};
				
    				// Builds a readable address from labelled parts. For example, street "Main",
    				// number "12" and entrance "B" give "Main, " + R.string.no + "12, " +
    				// R.string.entrance + " B". The locality is appended only when it differs from
    				// Global.city, ignoring case.
    				final StringBuilder pickupAddress = new StringBuilder();
    	            pickupAddress.append(Global.pickupStreet);
    	            if (!TextUtils.isEmpty(streetNo)) {
    	            	pickupAddress.append(", ");
    	            	pickupAddress.append(getString(R.string.no)).append(streetNo);
    	            }
    		        if (!TextUtils.isEmpty(block)) {
    		        	pickupAddress.append(", ");
    		        	pickupAddress.append(getString(R.string.block)).append(block);
    		        }
    		        if (!TextUtils.isEmpty(entrance)) {
    		        	pickupAddress.append(", ");
    		        	pickupAddress.append(getString(R.string.entrance)).append(" ").append(entrance);
    		        }
    		        if (addr != null && !TextUtils.isEmpty(addr.getLocality()) && !addr.getLocality().equalsIgnoreCase(Global.city)) {
    		        	pickupAddress.append(", ").append(addr.getLocality());
    		        }
    				new Thread(new Runnable() {
    					public void run() {
    			            // The lock is made before the request, so an answer or a cancel that
    			            // comes before the wait still releases it.
    			            Lock taxiRequest = Global.qTaxiRequest = new Lock("taxi_request");
    			            // Sends "taxi_request#lat,lng#0,0#<address>#unspecified#<notes>", with
    			            // "#<carNumber>" added only when a car number was given.
    			            Global.mService.sendRequest("taxi_request" + "#" + Global.pickupLocation.latitude + "," + 
                                Global.pickupLocation.longitude + 
                                "#0,0#" + pickupAddress.toString() + 
                                "#unspecified#" + notes + (carNumber.length() > 0 ? "#" + carNumber : ""));
    			            // The new row id is stored on the order so that the cancel handler and
    			            // the status updates below target this row.
    			            long sqliteRowId = SQLiteOrderDAO.getInstance(ReviewOrderDetailsActivity.this).insertAddress(
    			            		Global.pickupStreet, 
    			            		streetNo, 
    			            		block, 
    			            		entrance, 
    			            		notes, 
    			            		String.valueOf(Global.pickupLocation.latitude), 
    			            		String.valueOf(Global.pickupLocation.longitude),
    			            		currentTimeMillis,
    			            		ReviewOrderDetailsActivity.this);
    			            Global.newOrder.setSqliteRowId(sqliteRowId);
    			            // The thread waits here on its lock until it is released. The cancel
    			            // button is one way it gets released.
    			            taxiRequest.lock();
    			            // A request id on the order is copied to the row; without one, only a
    			            // log line is written.
    			            if(Global.newOrder.getRequestId() != null){
    			            	Log.d("set requestId : " + Global.newOrder.getRequestId());
    			            	SQLiteOrderDAO.getInstance(ReviewOrderDetailsActivity.this).setRequestId(Global.newOrder.getRequestId(), sqliteRowId);
    			            }
    			            else{
    			            	Log.d("requestId not received");
    			            }
    			            
    			            //we were unlocked by canceled click button action, that gives us a canceled_byclient status
    			            if (canceledByClient) {
    			            	runOnUiThread(returnResFAIL);
    			            	canceledByClient = false;
    			            	return;
    			            }
    			            
    			            // The worker reads the response the service holds for this request;
    			            // null is handled as an error below.
    			            String queryResult = Global.mService.getResponseTaxiRequest();
    			            Log.d("queryResult for TAXI_REQUEST : " + queryResult);
    			            //check for OK
    		            	if (queryResult != null && queryResult.startsWith("request_accepted")) {
    		            		// An acceptance is expected as
    		            		// "request_accepted#driverId#pickupTime#carNumber". The limit of
    		            		// -1 keeps trailing empty fields. Missing fields or non-numeric
    		            		// ids throw, and the outer catch reports that.
    		            		String[] fields = queryResult.split("#", -1);
    		            		try {
    		            			String driverId = fields[1];
    		            			String pickupTime = fields[2];
    		            			String carnumber = fields[3];
    		            			String price = "1.39";
    		            			try{
    		            				carnumber = carnumber.trim();
    		            				// Up to three leading zeros are stripped. For example,
    		            				// "0042" becomes "42" and "0000" becomes "0".
    		            				if (carnumber.startsWith("0")) {
    		            					carnumber = carnumber.substring(1);
    		            				}
    		            				if (carnumber.startsWith("0")) {
    		            					carnumber = carnumber.substring(1);
    		            				}
    		            				if (carnumber.startsWith("0")) {
    		            					carnumber = carnumber.substring(1);
    		            				}
    		            				// This parse only decides price. A non-numeric car
    		            				// number keeps the first value and is still used as
    		            				// trimmed.
    		            				Integer.parseInt(carnumber);
    		            				price = "1.68";
    		            			} catch (Exception e) {
    		            				
    		            			}
    		            			
    		            			//car was found
    		            			SQLiteOrderDAO.getInstance(ReviewOrderDetailsActivity.this).
    		        	            	updateStatus(
    		        	            			EStatus.STATUS_FINALIZED.code,
    		        	            			carnumber, 
    		        	            			Global.newOrder.getSqliteRowId());
    		        	            // driverId is parsed as a long and pickupTime as an int. A bad
    		        	            // value jumps to the catch below, which shows the processing
    		        	            // error.
    		        	            Driver driver = new Driver(
    		        	            		Long.parseLong(driverId), 
    		        	            		carnumber, 
    		        	            		Integer.parseInt(pickupTime), 
    		        	            		new Date(), 
    		        	            		price);
    		        	            // A failed addDriver is only logged, and the results screen
    		        	            // still opens.
    		        	            if(Global.newOrder.addDriver(driver)) {
    		        	            	Log.i("Driver added to list (driverId : " + driverId + 
    		        	            			", carnumber : " + carnumber + ", pickuptime : " + pickupTime + ")");
    		        	            } else {
    		        	            	Log.e("Couldn't add driver to list (driverId : " + driverId + 
    		        	            			", carnumber : " + carnumber + ", pickuptime : " + pickupTime + ")");
    		        	            }
    		        	            runOnUiThread(returnResOK);
    		            		} catch (Exception e) {
    		            			Log.e("Couldn't parse REQUEST_ACCEPTED message", e);
    		            			errorMessage = ReviewOrderDetailsActivity.this.getResources().getString(R.string.error_processing_response);
    		            			runOnUiThread(returnResFAIL);
    		            		}
    		            	} else if (queryResult == null) {
    		            		Log.e("queryResult for TAXI_REQUEST : null");
    		            		errorMessage = ReviewOrderDetailsActivity.this.getResources().getString(R.string.error_processing_response);
    		            		runOnUiThread(returnResFAIL);
    		            	} else if (queryResult.startsWith("request_cancel")) {
    		            		//no car found
    		            		if (TextUtils.isEmpty(Global.newOrder.getCarnumber())) {
    			            		errorMessage = ReviewOrderDetailsActivity.this.getResources().getString(R.string.error_no_car_available);
    		            		} else {
    		            			errorMessage = String.format(ReviewOrderDetailsActivity.this.getResources().getString(R.string.error_fav_driver_not_found), 
    		            					Global.newOrder.getCarnumber());
    		            		}
    		            		runOnUiThread(returnResFAIL);
    		            	} else {
    		            		errorMessage = ReviewOrderDetailsActivity.this.getResources().getString(R.string.error_processing_response);
    			            	runOnUiThread(returnResFAIL);
    		            	}
    					}
    				}).start();
            } else if(view.equals(editIb)) {
            	//open the user profile
            	Intent intent = new Intent(ReviewOrderDetailsActivity.this, UserProfileActivity.class);
				// The request code 6 is checked in onActivityResult.
				startActivityForResult(intent, 6);
            }
        }
    };
    
    /**
     * Shows a short toast from a string resource id.
     */
    final void showToastMsg(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }
}
