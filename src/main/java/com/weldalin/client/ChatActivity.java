/*
 * Chat screen between the client and the driver of the current order. Messages live in
 * Global.newOrder's chat history, which the adapter reads directly, so every add is followed by
 * notifyDataSetChanged. Outgoing text is cleaned, appended and sent through SendChatMsgTask, whose
 * listener then marks it acknowledged or expired. Incoming messages arrive by local broadcast or
 * in the launch intent; each is acknowledged to the server on a background thread and appended.
 * Two other broadcast actions simply close the screen.
 */
package com.weldalin.client;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldalin.client.asynctask.SendChatMsgTask;
import com.weldalin.client.beans.ChatMessage;
import com.weldalin.client.utils.DataUtils;
import com.weldalin.client.utils.Log;
import com.weldalin.client.utils.PlaySound;
import com.weldalin.profitaxi.client.R;

public class ChatActivity extends BaseFragmentActivity {
	/**
	 * The message text itself travels in the chatmsg_from_driver extra.
	 */
	public static final String BA_CHATMSG_FROM_DRIVER = "com.weldalin.client.chatmsgfromdriver";

	private ListView chatLv;
	private EditText chatEt;
	private ChatAdapter chatAdapter;

	/**
	 * This private field hides the inherited one of the same name, so the base class still
	 * registers and unregisters its own shutdown receiver. This one is registered for three
	 * actions and ignores anything else.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BA_CHATMSG_FROM_DRIVER)) {
				Log.d("BA_CHATMSG_FROM_DRIVER received");
				String msg = intent.getStringExtra("chatmsg_from_driver");
				onReceiveMsgFromDriver(msg);
			}
			else if (action.equals("com.weldalin.client.shaketext")) {
				Log.d("BA_SHAKE received");
				finish();
			}
			else if (action.equals("com.weldalin.client.cancelbydriver")) {
				Log.d("BA_CANCEL_BY_DRIVER received");
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate");

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.chat);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		chatLv = (ListView)findViewById(R.id.chatLv);
		chatAdapter = new ChatAdapter(this, R.layout.row_chat_message);
		chatLv.setAdapter(chatAdapter);

		chatEt = (EditText)findViewById(R.id.chatEt);
		chatEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {

				// Only the send action sends anything, and every branch returns false, so the
				// event is never reported as consumed.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					String sendMsg = chatEt.getText().toString().trim();
					// Removes apostrophes and '#', the field separator of the chat protocol parsed
					// in onReceiveMsgFromDriver; for example, "hi #5" becomes "hi 5".
					sendMsg = sendMsg.replaceAll("[\\'#]","");

					// Input that was blank, or made only of stripped characters such as "#'",
					// sends nothing.
					if (TextUtils.isEmpty(sendMsg)) {
						return false;
					}

					final ChatMessage chatMsg = new ChatMessage(sendMsg, System.currentTimeMillis());
					// Requires an order with an accepted driver; the driver's car number is stored
					// on the message.
					chatMsg.setCarNumber(Global.newOrder.getAcceptedDriver().getCarNumber());

					// Shown at once, before sending; the listener later updates this same object
					// in place.
					Global.newOrder.getChatHistory().add(chatMsg);
					chatAdapter.notifyDataSetChanged();
					chatEt.setText("");

					SendChatMsgTask task = new SendChatMsgTask();
					task.registerListener(new SendChatMsgTask.SendChatMsgListener() {

						@Override
						public void onAckReceived() {
							Log.d("onAckReceived");

							chatMsg.setAckByDriver(true);
							chatAdapter.notifyDataSetChanged();
						}

						@Override
						public void onAckNotReceived() {
							Log.d("onAckNotReceived");

							// An expired ack keeps the message in the not-sent colour used by
							// getView.
							chatMsg.setAckByDriver(false);
							chatMsg.setAckByDriverExpired(true);
							chatAdapter.notifyDataSetChanged();
						}
					});

					task.execute(chatMsg);

					return false;
				}

				return false;
			}
		});

		// A message passed in the launch intent is handled like one that arrives by broadcast.
		final String firstMsg = getIntent().getStringExtra("chatmsg_from_driver");
		if (firstMsg != null) {
			onReceiveMsgFromDriver(firstMsg);
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(BA_CHATMSG_FROM_DRIVER));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.shaketext"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.weldalin.client.cancelbydriver"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Up acts like Back, and every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		Log.d("onDestroy");

		super.onDestroy();

		SendChatMsgTask.abortAllMsg();
		// tasks is static, so it is emptied here when the chat closes.
		SendChatMsgTask.tasks.clear();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Parses prefix#userId#msgId#text. Because split uses limit -1, empty fields are kept, so
	 * exactly four chunks are required and anything else is silently dropped. For example,
	 * "x#42#7#hello" gives user 42, id 7, text "hello", while text that itself contains '#' yields
	 * five or more chunks and is discarded.
	 */
	private void onReceiveMsgFromDriver(final String msg) {
		final String[] chunks = msg.split("#", -1);
		if (chunks.length != 4) return;

		// A non-numeric id throws before the ack thread starts, and the empty catch swallows it,
		// so that message is neither acknowledged nor shown.
		try {
			final String userId = chunks[1];
			final int msgId = Integer.valueOf(chunks[2]);
			String msgText = chunks[3];

			//ack
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Runs off the main thread; for the example above, the request is
					// chatmsg_ack#42#7.
					Global.mService.sendRequest("chatmsg_ack#" + userId + "#" + msgId);
				}
			}).start();

			//refresh adapter
			ChatMessage chatMsg = new ChatMessage(msgText, System.currentTimeMillis());
			// Marks it as the driver's message, so getView puts it on flipper child 1.
			chatMsg.setClientMsg(false);
			chatMsg.setUserId(userId);
			chatMsg.setMsgId(msgId);
			Global.newOrder.getChatHistory().add(chatMsg);
			chatAdapter.notifyDataSetChanged();

			Global.playSound.play(PlaySound.SOUND_ID_CHAT);

		}
		catch (Exception e) {}
	}

	/**
	 * Holds no data of its own: the count, items and rows all come from Global.newOrder's chat
	 * history.
	 */
	private class ChatAdapter extends ArrayAdapter<ChatMessage> {

		public ChatAdapter(Context context, int layout) {
			super(context, layout);
		}

		@Override
		public int getCount() {
			return Global.newOrder.getChatHistory().size();
		}

		@Override
		@SuppressLint({"InflateParams", "ViewHolder"})
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call because convertView is ignored.
			final View rowView = getLayoutInflater().inflate(R.layout.row_chat_message, null);
			final ViewFlipper rootVf = (ViewFlipper)rowView.findViewById(R.id.rootVf);

			final ChatMessage chatMsg = Global.newOrder.getChatHistory().get(position);

			if (chatMsg.isClientMsg()) {
				rootVf.setDisplayedChild(0);

				TextView msgTv = (TextView)rowView.findViewById(R.id.clientMsgTv);
				msgTv.setText(chatMsg.getMsg());

				// A client message is drawn in the normal colour only once the driver has
				// acknowledged it.
				if (chatMsg.isAckByDriver()) {
					msgTv.setTextColor(getResources().getColor(R.color.chat_text_color));
				}
				else {
					msgTv.setTextColor(getResources().getColor(R.color.chat_msg_not_sent));
				}

				TextView timeTv = (TextView)rowView.findViewById(R.id.clientTimeTv);
				timeTv.setText(DataUtils.formatTimeNoYear(chatMsg.getTimestamp(), ChatActivity.this));
			}
			else {
				rootVf.setDisplayedChild(1);

				TextView msgTv = (TextView)rowView.findViewById(R.id.driverMsgTv);
				msgTv.setText(chatMsg.getMsg());

				TextView timeTv = (TextView)rowView.findViewById(R.id.driverTimeTv);
				timeTv.setText(DataUtils.formatTimeNoYear(chatMsg.getTimestamp(), ChatActivity.this));
			}

			return rowView;
		}

		@Override
		public ChatMessage getItem(int position) {
			return Global.newOrder.getChatHistory().get(position);
		}
	}
}
