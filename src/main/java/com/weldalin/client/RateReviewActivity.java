/*
 * Shows a past order's pickup address, date, car number and status from the intent extras, and
 * lets the user rate it with a like or dislike plus a short text review. An order already rated is
 * shown read-only, and an order with no car number hides the rating area. An unrated order gets an
 * OK handler that checks the input and then, on a worker thread, sends a post_review message
 * through the service, saves the rating in the local order table and closes the screen. onRate
 * keeps the two rating buttons exclusive, and the OK handler reads their selected state.
 */
package com.weldalin.client;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldalin.client.sqlite.SQLiteOrderDAO;
import com.weldalin.client.sqlite.SQLiteOrderDAO.EStatus;
import com.weldalin.client.utils.Constants;
import com.weldalin.client.utils.Log;
import com.weldalin.profitaxi.client.R;

public class RateReviewActivity extends BaseActivity implements Constants {
	private TextView pickupLocationTv,dateTv,carNumberTv, statusTv,okBtn;
	private ImageButton likeIb,dislikeIb;
	private EditText reviewEt;
	private LinearLayout bottomButtonsLl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_review);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		pickupLocationTv = (TextView)findViewById(R.id.pickupTv);
		dateTv = (TextView)findViewById(R.id.dateTv);
		carNumberTv = (TextView)findViewById(R.id.taxiNoTv);
		statusTv = (TextView)findViewById(R.id.statusTv);
		likeIb= (ImageButton)findViewById(R.id.likeIb);
		dislikeIb = (ImageButton)findViewById(R.id.dislikeIb);
		reviewEt = (EditText)findViewById(R.id.reviewEt);
		okBtn = (TextView)findViewById(R.id.okBtn);
		bottomButtonsLl = (LinearLayout)findViewById(R.id.bottomButtonsLl);

		String pickupLocation = getIntent().getStringExtra("address");
		String datePickup = getIntent().getStringExtra("date");
		String carNumber = getIntent().getStringExtra("car_number");
		// With no "status" extra, the status falls back to STATUS_NO_CAR_AVAILABLE; the int is
		// narrowed to short for EStatus.valueOf below.
		int status = getIntent().getIntExtra("status", EStatus.STATUS_NO_CAR_AVAILABLE.code);
		// Ratings are stored as 1 for like, -1 for dislike and 0 for none, so 0 leaves both
		// buttons unselected below.
		int rating = getIntent().getIntExtra("rating", 0);
		String reviewContent = getIntent().getStringExtra("review");
		boolean rated = getIntent().getBooleanExtra("rated", false);
		// The "_id" extra is the key passed to updateRateReview; it is 0 when absent.
		final int orderId = getIntent().getIntExtra("_id", 0);
		final String requestId = getIntent().getStringExtra("request_id");

		pickupLocationTv.setText(pickupLocation);
		dateTv.setText(datePickup);
		carNumberTv.setText(carNumber);
		statusTv.setText(EStatus.valueOf((short)status).getTextDisplay(this));
		
		likeIb.setSelected(rating == 1);
		dislikeIb.setSelected(rating == -1);

        //Hide SoftInput
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow( reviewEt.getWindowToken(), 0 );
        
		// There are three cases: already rated, so show the saved review read-only; no car number,
		// so hide the rating section; otherwise wire up OK.
		if (rated || TextUtils.isEmpty(carNumber)) {
			if (rated) {
				reviewEt.setText(reviewContent);
				bottomButtonsLl.setVisibility(View.GONE);
				likeIb.setEnabled(false);
				dislikeIb.setEnabled(false);
				reviewEt.setEnabled(false);
			} else{//no car number, nothing to rate
				findViewById(R.id.rateReviewLl).setVisibility(View.GONE);
				bottomButtonsLl.setVisibility(View.GONE);
			}
		} else {//not rated yet
			Log.d("not rated yet");
			okBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A displayed car number over four characters after trimming, such as "12345",
					// stops the submit with an error.
					if (carNumberTv.getText().toString().trim().length() > 4) {
						showErrorMsg(getResources().getString(R.string.error_car_number_constrainght));
						return;
					} else if (!likeIb.isSelected() && !dislikeIb.isSelected()) {
    					showErrorMsg(getResources().getString(R.string.error_rating));
    					return;
    				} else {
    					// Apostrophes and '#' are removed because '#' separates fields in the
    					// request below, and newlines become spaces. For example, "driver's #1"
    					// becomes "drivers 1".
    					final String review = reviewEt.getText().toString().trim().replaceAll("[\\'#]","").replace("\n", " ");
    					new Thread(new Runnable() {
							public void run() {
								// The rating is read again from the button state when the thread
								// runs, using the same 1 / -1 mapping as the saved value.
								int rating = 0;
								if (likeIb.isSelected()) {
									rating = 1;
								} else if (dislikeIb.isSelected()) {
									rating = -1;
								}
								// Sends "post_review#<requestId>#<rating>#<review>".
								Global.mService.sendRequest("post_review" + "#" + requestId + "#" + rating + "#" 
										+ review);
								SQLiteOrderDAO.getInstance(RateReviewActivity.this).updateRateReview(rating, review, orderId);
								// finish() is called only after both the request and the local
								// update have run on this thread.
								finish();
							}
						}).start();
    				}
				}
			});
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves like Back, and every item is reported as handled.
        switch (item.getItemId()) {
        case android.R.id.home:
    	    onBackPressed();
            break;
        }
        return true;
    }

	/**
	 * Toggles the tapped button, and selecting one clears the other, so at most one is ever
	 * selected. Tapping a selected button clears it, which leaves no rating, and OK then refuses
	 * to submit.
	 */
	public void onRate(View view) {
		if (view.getId() == R.id.likeIb) {
			likeIb.setSelected(!likeIb.isSelected());
			if (likeIb.isSelected()) {
				dislikeIb.setSelected(false);
			}
		} else if (view.getId() == R.id.dislikeIb){
			dislikeIb.setSelected(!dislikeIb.isSelected());
			if (dislikeIb.isSelected()) {
				likeIb.setSelected(false);
			}
		}
	}

	private void showErrorMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
