package com.weldalin.client.asynctask;

import android.os.AsyncTask;

import com.weldalin.client.Global;
import com.weldalin.client.beans.ChatMessage;
import com.weldalin.client.utils.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends one chat message, then blocks the background thread until onReceiveResult or abortAllMsg
 * wakes it. The outcome goes to the listener on the UI thread.
 */
public class SendChatMsgTask extends AsyncTask<ChatMessage, Void, Boolean> {

	/**
	 * Holds tasks that are waiting, keyed by message id. A task adds itself in doInBackground and
	 * removes itself in onPostExecute. A second task with the same id replaces the first.
	 */
	public static Map<Integer, SendChatMsgTask>			tasks	= new ConcurrentHashMap<Integer, SendChatMsgTask>();
	private Object										lock	= new Object();
	private int											msgId;

	private Boolean										result	= null;
	private SendChatMsgListener							listener;

	@Override
	protected Boolean doInBackground(ChatMessage... params) {

		ChatMessage message = params[0];
		msgId = message.getMsgId();

		// The task is registered before the request goes out, so a reply can find it by id.
		tasks.put(Integer.valueOf(msgId), this);
		// request format: chatmsg#<car number>#<msg id>#<message text>
		Global.mService.sendRequest("chatmsg#" + message.getCarNumber() + "#" + message.getMsgId() + "#" + message.getMsg());

		// wait until onReceiveResult or abortAllMsg has set a result, which may already be set
		synchronized (lock) {
			try {
				while (result == null)
					lock.wait();
			} catch (InterruptedException e) {
				Log.e("InterruptedException on wait", e);
			}
		}
		Log.d("notified");
		// This is false when abortAllMsg wakes the task or the wait is interrupted before a result
		// is set.
		return Boolean.TRUE.equals(result);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d("onPostExecute");

		// After removal, late results for this id are ignored.
		tasks.remove(msgId);

		// The listener is used without a null check, so registerListener must be called before the
		// task finishes.
		if (result) {
			listener.onAckReceived();
		} else {
			listener.onAckNotReceived();
		}
	}

	/**
	 * Registers a listener of chat message acknowledgement results.
	 * @param listener
	 */
	public void registerListener(SendChatMsgListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives AsyncTask result and passes it to exact AsyncTask instance
	 * which is waiting for that.
	 * @param result
	 * @param msgId
	 */
	public static void onReceiveResult(boolean result, int msgId) {
		Log.d("onReceiveResult " + result + " for msgId " + msgId);

		// Ids with no waiting task are ignored, whether unknown or already finished.
		SendChatMsgTask task = tasks.get(msgId);

		if (task == null) {
			// don't have an awaiting SendChatMsgTask for this id
			return;
		}

		// wake up the waiting task
		task.result = result;
		// The result is written before notifying, so the woken thread returns it.
		synchronized (task.lock) {
			task.lock.notify();
		}
	}

	/**
	 * Unlocks all awaiting asynctasks with a negative result.
	 */
	public static void abortAllMsg() {
		SendChatMsgTask task;
		// Entries are not removed here; each task removes itself in onPostExecute.
		for (Integer id : tasks.keySet()) {

			task = tasks.get(id);
			if (task == null) {
				continue;
			}

			// wake up the waiting task
			task.result = false;
			synchronized (task.lock) {
				task.lock.notify();
			}
		}
	}

	public abstract static class SendChatMsgListener {
		public abstract void onAckReceived();

		public abstract void onAckNotReceived();

	}

}
