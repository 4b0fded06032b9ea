/*
 * Reads the server connection line by line and passes each line to the service's receive queue
 * until the stream ends or a read fails. When the loop ends while the service is not being
 * stopped, it stops the service and shows the server-down dialog.
 */
package com.weldalin.client.service;

import com.weldalin.client.utils.GuiUtils;
import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

import java.io.BufferedReader;
import java.io.IOException;

public class RxThread extends Thread {

	private BufferedReader in;
	private ProfiTaxiService service;
	public boolean loadCentersCompleted = false;
	public boolean loadMyLocationsCompleted = false;
	public boolean loadReviewsCompleted = false;
	public boolean loadNotificationCompleted = false;
	
	public RxThread(BufferedReader in, ProfiTaxiService service) {
		super("RxThread");
    	this.in = in;
    	this.service = service;
    }
	
	@Override
	public void run() {
		String inputLine;
		Log.d("RxThread started");
    	try {
			while ((inputLine = in.readLine()) != null) {
				Log.d("inputLine: "+inputLine);
				service.receiveMessage(inputLine);
			}
    	}
    	catch (IOException e) {
    		Log.e("IOException:"+e.getMessage());
    	}
    	Log.d("RxThread died");
    	// A close made on purpose by onDestroy is passed over; only a lost connection ends the
    	// service with the error dialog.
    	if (!service.isBeingStopped) {
    		service.stopSelf();
    		GuiUtils.showExitDialog(service, service.getString(R.string.error_server_down));
    	}
    }
}
