/*
 * Checks the chat screen against the local dispatch server. It covers outgoing lines and their
 * colours before and after the driver's ack, incoming driver lines and the acks sent back, and a
 * message that expires when its screen closes before the ack. It also covers the parsing of
 * malformed driver lines. setUp registers a passenger and gives Global.newOrder an accepted driver
 * for ChatActivity to talk to.
 */
package com.weldalin.client;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldalin.client.beans.ChatMessage;
import com.weldalin.client.beans.Driver;
import com.weldalin.client.beans.Order;
import com.weldalin.client.google.SplashActivity;
import com.weldalin.profitaxi.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Chat with the accepted driver (car 101, driver 201). */
@RunWith(RobolectricTestRunner.class)
public class ChatWithDriverTest extends HostedTest {

	@Before
	public void setUp() throws Exception {
		Host.addAccount("passenger@example.com", "Ana Pop", "0722000111");
		Host.launch(SplashActivity.class, null);
		// Registration is done once the service has stored a passenger id above 0.
		assertTrue(Host.waitFor(() -> Global.passenger_id > 0));
		Global.newOrder = new Order("Strada Teilor 12", null, 0, null, 0, null);
		// Driver id 201 and car number 101 come back in the lines below: the passenger's lines
		// name the car, while the driver's lines and their acks name the driver.
		Global.newOrder.setAcceptedDriver(new Driver(201, "101", 3, new Date(), "1.39"));
	}

	private static View row(ChatActivity screen, int position) {
		ListView lv = (ListView) screen.findViewById(R.id.chatLv);
		// Builds a fresh row from the adapter, so it reflects the message's state at the time of
		// the call.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static int clientColour(ChatActivity screen, int position) {
		return ((TextView) row(screen, position).findViewById(R.id.clientMsgTv)).getCurrentTextColor();
	}

	private static void send(ChatActivity screen, String text) {
		EditText chatEt = (EditText) screen.findViewById(R.id.chatEt);
		chatEt.setText(text);
		chatEt.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// An emptied field shows that the send action was taken.
		assertEquals("", chatEt.getText().toString());
	}

	@Test
	public void chatWithTheDriver() {
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
		final ChatActivity screen = controller.get();
		final int sent = screen.getResources().getColor(R.color.chat_text_color);
		final int notSent = screen.getResources().getColor(R.color.chat_msg_not_sent);
		List<ChatMessage> history = Global.newOrder.getChatHistory();

		send(screen, "I am at the door");
		assertEquals(notSent, clientColour(screen, 0));
		// The outgoing line is chatmsg#car#id#text, with the id from ChatMessage's counter. The
		// row first shows the not-sent colour and turns to the sent colour only after the ack.
		assertEquals("chatmsg#101#" + history.get(0).getMsgId() + "#I am at the door", Host.received("chatmsg#"));
		assertTrue(Host.waitFor(() -> clientColour(screen, 0) == sent));

		Host.dispatch.send("chatmsg#201#7#Coming round the corner");
		// The ack repeats the driver id and message id of the received line. The row's flipper
		// then shows child 1, the driver's layout.
		assertNotNull(Host.received("chatmsg_ack#201#7"));
		assertTrue(Host.waitFor(() -> history.size() == 2));
		View driverRow = row(screen, 1);
		assertEquals(1, ((ViewFlipper) driverRow.findViewById(R.id.rootVf)).getDisplayedChild());
		assertEquals("Coming round the corner", ((TextView) driverRow.findViewById(R.id.driverMsgTv)).getText().toString());

		// closed before the stand-in's ack (100 ms after it gets the line): the message expires
		send(screen, "See you");
		final ChatMessage waiting = history.get(2);
		String line = "chatmsg#101#" + waiting.getMsgId() + "#See you";
		long end = System.currentTimeMillis() + 10000;
		while (!Host.dispatch.received().contains(line) && System.currentTimeMillis() < end) Thread.yield();
		controller.pause().stop().destroy();
		// ackByDriverExpired has no getter, so it is read by reflection.
		assertTrue(Host.waitFor(() -> ReflectionHelpers.<Boolean>getField(waiting, "ackByDriverExpired")));
		assertFalse(waiting.isAckByDriver());
		assertEquals(notSent, clientColour(screen, 2));
	}

	@Test
	public void ackBeforeTheWaitMarksTheMessageSent() {
		// PromptService makes sendRequest return only after the answer has been handled, so the
		// ack arrives before the client starts waiting for it. The row must still turn to the sent
		// colour.
		Global.mService = Robolectric.setupService(Host.PromptService.class);
		final ChatActivity screen = Host.launch(ChatActivity.class, null);
		send(screen, "I am at the door");
		assertTrue(Host.waitFor(() -> clientColour(screen, 0) == screen.getResources().getColor(R.color.chat_text_color)));
	}

	@Test
	public void driverMessageParsing() {
		// A driver line given in the start intent: its second and third fields, u1 and 7, make up
		// the ack, and the empty text after the last # gives an empty row.
		Intent intent = new Intent(Host.app(), ChatActivity.class).putExtra("chatmsg_from_driver", "a#u1#7#");
		final ChatActivity screen = Host.launch(ChatActivity.class, intent);
		final List<ChatMessage> history = Global.newOrder.getChatHistory();
		assertEquals(1, history.size());
		assertEquals("", ((TextView) row(screen, 0).findViewById(R.id.driverMsgTv)).getText().toString());
		assertNotNull(Host.received("chatmsg_ack#u1#7"));

		// Three lines are dropped without an ack: one with no text, one with an extra field, and
		// one with a non-numeric id. Only the last line is added and acked.
		Host.dispatch.send("chatmsg#201#8");
		Host.dispatch.send("chatmsg#201#8#a#b");
		Host.dispatch.send("chatmsg#201#x#hello");
		Host.dispatch.send("chatmsg#201#9#done");
		assertNotNull(Host.received("chatmsg_ack#201#9"));
		assertTrue(Host.waitFor(() -> history.size() == 2));
		assertEquals("done", history.get(1).getMsg());
		List<String> acks = new ArrayList<String>();
		for (String l : Host.dispatch.received()) {
			if (l.startsWith("chatmsg_ack")) acks.add(l);
		}
		// Exactly two acks, and none for the three malformed lines.
		assertEquals(Arrays.asList("chatmsg_ack#u1#7", "chatmsg_ack#201#9"), acks);
	}
}
