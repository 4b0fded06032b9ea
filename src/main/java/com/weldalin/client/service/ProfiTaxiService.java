/*
 * Runs a background Android service that holds one TCP connection to the server, writes text
 * requests on one handler thread and handles reply lines on another. Callers use sendRequest,
 * which queues the text for ServiceHandler on the Tx thread; that handler opens the socket before
 * anything else. RxThread reads reply lines and passes them to receiveMessage, which queues them
 * for NotifHandler on the Rx thread. A blocking request puts a Lock in Global, sends, waits on the
 * lock, then reads the matching response field. Three timers send keep-alives and send a shutdown
 * broadcast after long background time or no account.
 */
package com.weldalin.client.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.weldalin.client.Global;
import com.weldalin.client.asynctask.SendChatMsgTask;
import com.weldalin.client.asynctask.TaxiRequestTask;
import com.weldalin.client.beans.Driver;
import com.weldalin.client.beans.LatLng;
import com.weldalin.client.utils.GoogleAccount;
import com.weldalin.client.utils.GuiUtils;
import com.weldalin.client.utils.LocationUtils;
import com.weldalin.client.utils.Lock;
import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ProfiTaxiService extends Service{

	/**
	 * Opened only on the Tx handler thread when the connection is set up, and closed in onDestroy.
	 */
	private Socket socket;  
	/**
	 * Set from string resources by loadCompanySettings before the setup message is queued;
	 * SERVER_PORT keeps its previous value, or 0, if the resource is not a number.
	 */
	public static String SERVER_IP;
	public static int SERVER_PORT;
	
	//message id for serverHandler
	private static final int CODE_DEFAULT_WRITE_REQUEST = 1;
	/**
	 * Queued once from onCreate; because the Tx handler works through its queue in order, every
	 * write request sent later runs after this setup attempt.
	 */
	private static final int CODE_SETUP_CONNECTION = 0;
	private static final int CODE_RECEIVE_MESSAGE = 10;
	
	/**
	 * Replaced with a new reader thread each time the connection setup succeeds.
	 */
	public static RxThread rx;
	
	/**
	 * Null until the connection is set up; while it is null, write requests are dropped without
	 * any error.
	 */
	public static PrintWriter out;
    public static BufferedReader in;  
    /**
     * Writing and reply handling use separate threads, so a blocking socket write and slow reply
     * handling never hold each other up.
     */
    private HandlerThread txHandlerThread;
    private HandlerThread rxHandlerThread;
    private Handler mTxHandler;
    // Handler that receives messages from the thread
    private NotifHandler mNotifHandler;
    
    private Timer keepAliveTimer;
    /**
     * The foreground check runs every 10 s, so 30 background checks in a row (300000 / 10000)
     * reach the disconnect limit.
     */
    private static final long PERIOD_KEEP_ALIVE = 60*1000;//1min
    private Timer checkAppForegroundTimer;
    private static final long PERIOD_CHECK_APP_IN_FOREGROUND = 10*1000;//10sec
    private static final long MAX_PERIOD_CLIENT_CONNECTED = 300*1000;//5min
    private Timer checkGoogleAccountAddedTimer;
    /**
     * The account check runs every second; the shutdown broadcast starts once more than 300 checks
     * in a row have found no account.
     */
    private static final long PERIOD_CHECK_GOOGLE_ACCOUNT_ADDED = 1*1000;//1sec
    private static final long MAX_PERIOD_GOOGLE_ACCOUNT_MISSING = 300*1000;//5min

	/**
	 * Both counters hold milliseconds and are changed only from their timer threads.
	 */
	private int periodClientConnected = 0;
	private int periodClientConnectedAccountMissing = 0;
	/**
	 * Set in onDestroy; ServiceHandler reads it to skip connecting, and RxThread reads it to tell
	 * a deliberate close from a lost server.
	 */
	public boolean isBeingStopped = false;

	//responses from server
	private String responseReg;
	/**
	 * Each field holds the last reply line of its kind; NotifHandler sets it before it unlocks the
	 * matching Global lock, so the woken caller reads the new value.
	 */
	private String responseLogin;
	private String responseUpdate;
	private String responseTaxiRequest;
	
    // Binder given to clients
    private final LocalBinder mBinder = new LocalBinder();
	
	@Override
	public void onCreate() {
		Log.i("onCreate");
		
		// Must run before the setup message is queued, because ServiceHandler reads SERVER_IP and
		// SERVER_PORT.
		loadCompanySettings();
		
		txHandlerThread = new HandlerThread("TxHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
		txHandlerThread.start();
		
		// Get the HandlerThread's Looper and use it for our Handler 
		Looper serviceLooper = txHandlerThread.getLooper();
		// getLooper waits until the thread's looper is ready, so the handler is tied to a live
		// queue.
		mTxHandler = new ServiceHandler(serviceLooper);
		
		rxHandlerThread = new HandlerThread("RxHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
		rxHandlerThread.start();
		
		// Get the HandlerThread's Looper and use it for our Handler 
		Looper rxLooper = rxHandlerThread.getLooper();
		mNotifHandler = new NotifHandler(rxLooper);
		
		//connect to server
        Message msg = mTxHandler.obtainMessage(CODE_SETUP_CONNECTION);
		// Sent first, so the login request below is queued behind it and written only after the
		// socket is open.
		mTxHandler.sendMessage(msg);
		
		//Re-login client to server to reestablish passenger_id
		if (Global.passenger_id > 0) {
			Log.i("passenger_id:" + Global.passenger_id);
	    	// Runs on its own thread because login.lock() blocks until NotifHandler receives a
	    	// login reply.
	    	new Thread(new Runnable() {
			    public void run() {
				    // the lock is made before the request, so an answer that comes at once releases it
				    Lock login = Global.qLogin = new Lock("login");
				    sendRequest("client_login#"+Global.passenger_id);
					login.lock();
					Log.i("queryResult for LOGIN : "+responseLogin);
					// A missing reply is handled like a malformed one: saved preferences are wiped
					// and an exit dialog is shown.
					if (responseLogin == null) {
						clearPrefs();
						GuiUtils.showExitDialog(getBaseContext(), getString(R.string.error_processing_response));
						return;
					}
					// Limit -1 keeps trailing empty fields. Example:
					// "login_accepted#Ann#Lee#555#a@b" gives five fields, where 1 to 4 are first
					// name, last name, phone and email.
					String[] fields = responseLogin.split("#", -1);
					for (int i=0; i<fields.length; i++) Log.d("field "+fields[i]);
					if (fields.length == 0) {
						clearPrefs();
						GuiUtils.showExitDialog(getBaseContext(), getString(R.string.error_processing_response));
						return;
					}
					if (responseLogin.startsWith("login_accepted")) {
						// An accepted reply must carry exactly four values after its tag; any
						// other count ends in the exit dialog.
						if (fields.length != 5) {
							clearPrefs();
							GuiUtils.showExitDialog(getBaseContext(), getString(R.string.error_processing_response));
							return;
						}
						Global.firstname = fields[1];
						Global.lastname = fields[2];
						Global.phone = fields[3];
						Global.email = fields[4];
						SharedPreferences.Editor editor = Global.prefs.edit();
						editor.putString("com.dalvador.calltaxi.firstname", Global.firstname);
						editor.putString("com.dalvador.calltaxi.lastname", Global.lastname);
						editor.putString("com.dalvador.calltaxi.phone", Global.phone);
						editor.putString("com.dalvador.calltaxi.email", Global.email);
						editor.commit();
						// Cleared once the values have been copied into Global and the
						// preferences.
						setResponseLogin(null);//no longer needed
					}
					else {
						Log.e("Client "+Global.passenger_id+" failed to login");
						String error;
						// "login_rejected#account_banned" keeps the saved preferences and shows
						// the banned message; "client_not_registered" or a bare tag shows the
						// login error; any other second field is shown as it stands. Every case
						// except a ban clears the preferences.
						boolean needToClearPrefs = true;
						if (fields.length > 1) {
							error = fields[1];
							if (error.equalsIgnoreCase("client_not_registered")) {
								error = getString(R.string.error_login);
							}
							else if (error.equalsIgnoreCase("account_banned")) {
								error = getString(R.string.account_banned_msg);
								needToClearPrefs = false;
							}
						}
						else error = getString(R.string.error_login);
						if (needToClearPrefs) clearPrefs();
						GuiUtils.showExitDialog(getBaseContext(), error);
					}
			    }
	    	}).start();
		}
		else Log.d("passenger_id 0 on service start");
		
		keepAliveTimer = new Timer("KEEP_ALIVE timer");
		// The first keep-alive goes after one minute and then once a minute; the timer thread only
		// queues it through sendRequest.
		keepAliveTimer.schedule(new TimerTask() {
		    public void run() {
		    	sendRequest("keep_alive");
		    }
		}, PERIOD_KEEP_ALIVE, PERIOD_KEEP_ALIVE);
		
		checkAppForegroundTimer = new Timer("CHECK_APP_FOREGROUND timer");
		checkAppForegroundTimer.schedule(new TimerTask() {
		    public void run() {
				// A single foreground check resets the count, so only an unbroken background
				// stretch counts. After 30 background checks the shutdown broadcast is sent again
				// on every further background check until the app returns to the foreground.
				if (GuiUtils.isAppInForeground(ProfiTaxiService.this)) {
					periodClientConnected = 0;
					Log.d("App in foreground");
				}
				else {
					periodClientConnected += PERIOD_CHECK_APP_IN_FOREGROUND;
					Log.d("App in background");		
					if (periodClientConnected >= MAX_PERIOD_CLIENT_CONNECTED) {
						Log.i("App in background for more than 5 min, proceed to disconnect...");
						LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(new Intent("com.weldalin.client.utils.shutdown"));
					}
				}
		    }
		}, PERIOD_CHECK_APP_IN_FOREGROUND, PERIOD_CHECK_APP_IN_FOREGROUND);
		
		//check if google account has been added			
		if (Global.passenger_id == 0) {
			// Started only when no passenger id is known yet.
			checkGoogleAccountAddedTimer = new Timer("CHECK_ACCOUNT_ADDED timer");
			checkGoogleAccountAddedTimer.schedule(new TimerTask() {
			    public void run() {
		    		Log.d("Check Google account added ");
		    		if (GoogleAccount.getAccounts(ProfiTaxiService.this).size() == 0) {
			    		periodClientConnectedAccountMissing += PERIOD_CHECK_GOOGLE_ACCOUNT_ADDED;
						if (periodClientConnectedAccountMissing > MAX_PERIOD_GOOGLE_ACCOUNT_MISSING) {
							LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(new Intent("com.weldalin.client.utils.shutdown"));
						}
		    		}
		    		else {
		    			periodClientConnectedAccountMissing = 0;
		    			// This stops only the task; the Timer's own thread keeps running until
		    			// cancelCheckGoogleAccountAddedTimer or onDestroy cancels it.
		    			cancel();//no longer needed
		    		}
			    }
			}, PERIOD_CHECK_GOOGLE_ACCOUNT_ADDED, PERIOD_CHECK_GOOGLE_ACCOUNT_ADDED);
		}
	}

	// Handler that writes requests to the server and sets up the connection
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			String msgStr;
		    switch (msg.what) {
		      case CODE_SETUP_CONNECTION: {
		    	  Log.d("CODE_SETUP_CONNECTION");
		    	  // Skips opening the socket if the service is already being destroyed.
		    	  if (isBeingStopped) {
		    		  Log.d("No account found, abort create connection");
		    		  stopSelf();
		    		  return;
		    	  }
		    	  try {
		    		  // Blocking connect; it runs on the Tx thread, so the main thread is never
		    		  // held up.
		    		  socket = new Socket(SERVER_IP, SERVER_PORT);
		    		  in = new BufferedReader(new InputStreamReader(socket.getInputStream())); 
		    		  out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		    		  // The reader starts only once both streams exist, so it never sees a null
		    		  // reader.
		    		  rx = new RxThread(in, ProfiTaxiService.this);
		    		  rx.start();
		    		  Log.d("CODE_SETUP_CONNECTION completed");
		    	  } catch (UnknownHostException e) {
		    		  Log.e("UnknownHostException", e);
		    			//notify UI of error
						Log.d("check isAppInForeground 1");
						// In the foreground the user gets an exit dialog; otherwise only the
						// shutdown broadcast is sent.
						if (GuiUtils.isAppInForeground(ProfiTaxiService.this)) {
							GuiUtils.showExitDialog(getBaseContext(), getString(R.string.error_server_down));
						}
						else {
							LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(new Intent("com.weldalin.client.utils.shutdown"));
						}
		    	  } catch (IOException e) {
		    		  Log.e("IOException", e);
		    			//notify UI of error
						Log.d("check isAppInForeground 2");
						if (GuiUtils.isAppInForeground(ProfiTaxiService.this)) {
							GuiUtils.showExitDialog(getBaseContext(), getString(R.string.error_server_down));
						}
						else {
							LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(new Intent("com.weldalin.client.utils.shutdown"));
						}
		    	  }
		    	  break;
		      }
		      case CODE_DEFAULT_WRITE_REQUEST: {
		    	  msgStr = (String)msg.obj;
		    	  msgStr += '\n';
		    	  // With no connection the request is dropped, and a write error is only logged.
		    	  if (out != null) {
			    	  Log.d("<-- (CODE_DEFAULT_WRITE_REQUEST) "+msgStr);
			    	  out.println(msgStr);
			    	  out.flush();
			    	  if (out.checkError()) Log.d("out error");
		    	  }
		    	  break;
		      }
		    }
		}
	}

	/**
	 * Takes each server line on the Rx thread and acts on its leading tag. Replies to blocking
	 * requests are stored in a response field, the waiting Global lock is unlocked, and a fresh
	 * Lock replaces it for the next request. Other tags become local broadcasts or task callbacks.
	 * Tags are tested in order with startsWith, so "chatmsg_ack" has to be checked before
	 * "chatmsg".
	 */
	private final class NotifHandler extends Handler {
		public NotifHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CODE_RECEIVE_MESSAGE: {
				String msgStr = (String)msg.obj;
				Log.d("--> (CODE_RECEIVE_MESSAGE) "+msgStr);
				if (msgStr.startsWith("registration_accepted") ||
						msgStr.startsWith("registration_failed")) {
					responseReg = msgStr;
					Global.qReg.unlock();
					// A new lock replaces the one just released, so the next caller waits on a
					// lock that has not yet been released.
					Global.qReg = new Lock("reg");
				}
				else if (msgStr.startsWith("login_accepted") ||
						msgStr.startsWith("login_rejected")) {
					responseLogin = msgStr;
					Global.qLogin.unlock();
					Global.qLogin = new Lock("login");
				}
				else if (msgStr.startsWith("update_accepted") ||
						msgStr.startsWith("update_failed")) {
					responseUpdate = msgStr;
					Global.qUpdate.unlock();
					Global.qUpdate = new Lock("update");
				}
				else if (msgStr.startsWith("request_accepted")) {
					//check if driver list already completed
					if (Global.newOrder != null) {
						if (Global.newOrder.getDrivers().size() == 0) {
							responseTaxiRequest = msgStr;
							Global.qTaxiRequest.unlock();
							Global.qTaxiRequest = new Lock("taxi_request");
						}
						else {
							// Example: "request_accepted#12#5#AB123#EUR 7.50" gives driver 12,
							// pickup 5, car AB123 and price "7.50"; a price field with no space
							// falls back to a fixed default. Missing or bad fields are logged and
							// the line is ignored.
							String[] fields = msgStr.split("#", -1);
							try {
								String driverId = fields[1];
								String pickuptime = fields[2];
								String carNumber = fields[3];
								String[] priceParts = fields[4].split(" ", -1);
								String price;
								if (priceParts.length > 1) price = priceParts[1].trim();
								else price = "1.39";
								Driver driver = new Driver(Long.parseLong(driverId), carNumber, Integer.parseInt(pickuptime), new Date(), price);
								if (Global.newOrder.addDriver(driver)) {
									Log.i("Driver added to list (driverId : "+driverId+", carnumber : "+carNumber+", pickuptime : "+pickuptime+")");
									LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(new Intent("com.weldalin.client.newdriverannounced"));
								}
								else Log.e("Couldn't add driver to list (driverId : "+driverId+", carnumber : "+carNumber+", pickuptime : "+pickuptime+")");
							} catch (Exception e) {
								Log.e("Couldn't parse REQUEST_ACCEPTED message", e);
							}
						}
					}
				}
				else if (msgStr.startsWith("request_cancel")) {
					// The suffix chooses the case: no car ends the waiting request, a timeout and
					// a bare "request_cancel" become broadcasts, and any other suffix is ignored.
					if (msgStr.endsWith("no_car_available")) {
						responseTaxiRequest = msgStr;
						Global.qTaxiRequest.unlock();
						Global.qTaxiRequest = new Lock("taxi_request");
					}
					else if (msgStr.endsWith("timeout_accept")) {
						Intent i = new Intent("com.weldalin.client.timeouttaxiaccept");
						LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(i);
					}
					else if (msgStr.equalsIgnoreCase("request_cancel")) {
						LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(new Intent("com.weldalin.client.cancelbydriver"));
					}
				}
				else if (msgStr.startsWith("taxi_request_failed")) {
					responseTaxiRequest = msgStr;
					Global.qTaxiRequest.unlock();
					Global.qTaxiRequest = new Lock("taxi_request");
				}
				else if (msgStr.startsWith("position_update")) {
					String[] fields = msgStr.split("#", -1);
					// "position_update#7#pickup" fills the progress bar;
					// "position_update#7#48.1,11.5" broadcasts lat 48.1 and lon 11.5; any other
					// field count is ignored.
					if (fields.length == 3) {
						if (fields[2].equalsIgnoreCase("pickup")) {
							Intent i = new Intent("com.weldalin.client.fillprogressbar");
							LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(i);
						}
						else { 
							String pos = fields[2];
							String[] latlon = pos.split(",", -1);
							if (latlon != null && latlon.length == 2) {
								try {
									double lat = Double.parseDouble(latlon[0]);
									double lon = Double.parseDouble(latlon[1]);
									Intent i = new Intent("com.weldalin.client.updatedriverpos");
									i.putExtra("lat", lat);
									i.putExtra("lon", lon);
									LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(i);
								} catch (NumberFormatException e) {
									Log.e("NumberFormatException while parsing driver pos"+pos, e);
								}
							}
						}
					}
				}
				else if (msgStr.startsWith("message")) {
					String[] msgComps = msgStr.split("#", -1);
					if (msgComps.length == 2 && msgComps[1].equalsIgnoreCase("buzz")) {
						Intent i = new Intent("com.weldalin.client.shaketext");
						LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(i);
					}
				}
				else if (msgStr.startsWith("event")) {
					// Handled the same way as "message": only a buzz with exactly two fields
					// triggers the shake broadcast.
					String[] msgComps = msgStr.split("#", -1);
					if (msgComps.length == 2 && msgComps[1].equalsIgnoreCase("buzz")) {
						Intent i = new Intent("com.weldalin.client.shaketext");
						LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(i);
					}
				}
				else if (msgStr.startsWith("chatmsg_ack")) {
					String[] msgComps = msgStr.split("#", -1);
					try {
						// The third field is read as the chat message id; a missing or non-numeric
						// id is ignored without a trace.
						SendChatMsgTask.onReceiveResult(true, Integer.valueOf(msgComps[2]));
					} catch (Exception e) {}
				}
				else if (msgStr.startsWith("chatmsg")) {
					// Reached only for chat lines that are not acks; the whole raw line is passed
					// on.
					Intent i = new Intent("com.weldalin.client.chatmsgfromdriver");
					i.putExtra("chatmsg_from_driver", msgStr);
					LocalBroadcastManager.getInstance(ProfiTaxiService.this).sendBroadcast(i);
				}
				else if (msgStr.startsWith("request_id")) {
					String[] fields = msgStr.split("#", -1);
					if (fields.length == 2) {
						String requestId = fields[1];
						if (Global.newOrder != null) Global.newOrder.setRequestId(requestId);
					}
					// The task is notified even when the line does not have exactly two fields.
					TaxiRequestTask.onReceiveResult(msgStr);
				}
				break;
			}
			}
		}
	}
	
	
	/**
	 * Lets components bound in the same process get this instance, so they can call sendRequest
	 * and the response getters.
	 */
	public class LocalBinder extends Binder {
    	public ProfiTaxiService getService() {
			// Return this instance so clients can call public methods
			return ProfiTaxiService.this;
        }
    }
	
	@Override  
	public IBinder onBind(Intent intent) {
		Log.i("onBind");
		return mBinder;  
	}

	@Override  
	public boolean onUnbind(Intent intent) {
		Log.i("onUnbind");
		return super.onUnbind(intent);
	}

	@Override  
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);  
		Log.d("onConfigurationChanged");
	}

	@Override  
	public void onDestroy() {
		Log.i("onDestroy");
		// Set first, so RxThread, whose read fails once the socket closes below, does not treat
		// the close as a lost server.
		isBeingStopped = true;
		if (keepAliveTimer != null) keepAliveTimer.cancel();
		if (checkAppForegroundTimer != null) checkAppForegroundTimer.cancel();
		if (checkGoogleAccountAddedTimer != null) checkGoogleAccountAddedTimer.cancel();
		// quit drops any messages still queued, so requests not yet written are lost.
		if (rxHandlerThread != null) rxHandlerThread.quit();
		if (txHandlerThread != null) txHandlerThread.quit();
		try {
			if (out != null) out.close();
			if (in != null) in.close();
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log.e("IOException", e);
		} catch (NullPointerException e) {
			Log.e("NullPointerException", e);
		}
		super.onDestroy();  
	}
    
    /**
     * Copies the server, company and city settings from string resources into static fields. A
     * non-numeric port or badly formed city coordinates leave the previous values in place.
     */
    private void loadCompanySettings() {
		Log.d("loadCompanySettings");
		SERVER_IP = getString(R.string.server_ip);
		try {
			SERVER_PORT = Integer.parseInt(getString(R.string.server_port));
		} catch (NumberFormatException e) {}
		Global.company = getString(R.string.company_name);
		Global.city = getString(R.string.city_name);
		LocationUtils.GEOCODER_URL = getString(R.string.geocoder_url);
		try {
			String cityCoords = getString(R.string.cityCoords);
			// Example: "48.1,11.5" gives lat 48.1 and lng 11.5.
			String[] coords = cityCoords.split(",", -1);
			double cityLat = Double.valueOf(coords[0]);//throws NullPointerException, NumberFormatException
			double cityLng = Double.valueOf(coords[1]);
			Global.cityCoords = new LatLng(cityLat, cityLng);
		}
		catch (NullPointerException e) {}
		catch (NumberFormatException e) {}
	}
    
    /**
     * Safe to call from any thread because it only queues the text; requests are written in the
     * order they are sent.
     */
    public void sendRequest(String request) {
        Message msg = mTxHandler.obtainMessage(CODE_DEFAULT_WRITE_REQUEST, request);
        mTxHandler.sendMessage(msg);
    }
    
    /**
     * Called by RxThread for every line; the queue keeps handling in one thread and in arrival
     * order.
     */
    public void receiveMessage(String msg) {
    	Message newmsg = mNotifHandler.obtainMessage(CODE_RECEIVE_MESSAGE, msg);
    	mNotifHandler.sendMessage(newmsg);
    }

    /**
     * Removes every saved key, not just the login fields; does nothing before Global.prefs is set.
     */
    public void clearPrefs() {
    	if (Global.prefs == null) return;
    	SharedPreferences.Editor editor = Global.prefs.edit();
    	editor.clear();
    	editor.commit();
    	Log.d("Prefs cleared");
    }
    
    /**
     * Lets a caller stop the account polling once it is no longer needed.
     */
    public void cancelCheckGoogleAccountAddedTimer() {
    	if (checkGoogleAccountAddedTimer != null) checkGoogleAccountAddedTimer.cancel();
    }
    
    ///////// getters / setters
    public String getResponseReg() {
		return responseReg;
	}

	public void setResponseReg(String responseReg) {
		this.responseReg = responseReg;
	}

	public String getResponseLogin() {
		return responseLogin;
	}

	public void setResponseLogin(String responseLogin) {
		this.responseLogin = responseLogin;
	}

	public String getResponseUpdate() {
		return responseUpdate;
	}

	public void setResponseUpdate(String responseUpdate) {
		this.responseUpdate = responseUpdate;
	}

	public String getResponseTaxiRequest() {
		return responseTaxiRequest;
	}

	public void setResponseTaxiRequest(String responseTaxiRequest) {
		this.responseTaxiRequest = responseTaxiRequest;
	}
}
