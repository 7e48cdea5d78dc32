/*
 * Drives the MRIM chat screens end to end through the one IMService that AppHost starts. Each test
 * first starts the HTTP stub and resets both servers, then logs profiles in and works chat,
 * history and picker activities built with Robolectric. The helpers share one pattern: login
 * brings a profile online and waits for it to connect, openChat builds the chat and waits for its
 * list adapter, and session, row and messageText read back what the service and the list hold.
 * Messages arrive asynchronously, so every check after a send waits through AppHost.waitFor with a
 * timeout in milliseconds.
 */
package ru.alverex.instantmessanger.mrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.alverex.AppHost;
import ru.alverex.R;
import ru.alverex.instantmessanger.IMChatSession;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.icq.ICQProfile;
import ru.alverex.instantmessanger.icq.activities.ICQChatActivity;
import ru.alverex.instantmessanger.mrim.activities.MrimChatActivity;
import ru.alverex.instantmessanger.mrim.activities.MrimChatHistory;
import ru.alverex.instantmessanger.mrim.activities.smileys.IMSmilesSelectActivity;
import stubs.HttpStub;
import stubs.IcqServer;
import stubs.MrimServer;

/**
 * The MRIM chat jobs from the app's start against the in-process stand-ins, with accounts of
 * stubs/mrim-accounts.txt as two profiles of the app: Alice (contacts Bob, Carol) and Bob (contact
 * Alice); conference team@chat.agent holds Alice, Bob and Carol.
 */
@RunWith(RobolectricTestRunner.class)
public class MrimChatJobsTest {

	private static final String ALICE = "alice@mail.ru";
	private static final String BOB = "bob@inbox.ru";
	private static final String TEAM = "team@chat.agent";

	/**
	 * Set again in every setUp from AppHost once the app has started; the tests and helpers reach
	 * profiles and sessions only through it.
	 */
	private IMService mService;

	@Before
	public void setUp() throws Exception {
		// The HTTP stub is started and both servers are reset before the app starts, so profiles
		// created later connect to servers already reset.
		HttpStub.start();
		MrimServer.reset();
		HttpStub.reset();
		AppHost.startApp();
		mService = AppHost.service();
	}

	@Test
	public void chatSendAndReceiveWithDeliveryMark() throws Exception {
		MRIMProfile alice = login(ALICE, "alice-pass");
		MRIMProfile bob = login(BOB, "bob-pass");
		MrimChatActivity chat = openChat(alice, BOB);
		send(chat, "Привет, Bob");
		MRIMMessage sent = session(alice, BOB).getMrimMessages().lastElement();
		// Right after the send, the row's text still has the colour for an unconfirmed message; it
		// must turn black once the confirmation status is set.
		assertEquals("not yet confirmed", 0xffdcdcdc, messageText(chat, sent).getCurrentTextColor());
		assertTrue("delivery mark", AppHost.waitFor(sent::getConfirmationStatus, 5000));
		assertEquals(Color.BLACK, messageText(chat, sent).getCurrentTextColor());
		MRIMMessage got = session(bob, ALICE).getMrimMessages().lastElement();
		assertEquals("Привет, Bob", got.getContent());
		assertEquals(1, got.getDirectionType());
		// Notification id 1 must carry the incoming message, titled with the sender's display
		// name.
		Notification ongoing = shadowOf((NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Alice", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Привет, Bob", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		MrimChatActivity bobChat = openChat(bob, ALICE);
		// The row text starts with a prefix that ends in "] ". The greedy pattern strips
		// everything up to the last such bracket, so only the content is compared.
		assertEquals("Привет, Bob", messageText(bobChat, got).getText().toString().replaceFirst("^.*\\] ", ""));
		send(bobChat, "Hi Alice");
		// The count is 2 because Alice's session already holds her own sent message, and the reply
		// is the second.
		assertTrue("reply received", AppHost.waitFor(() -> session(alice, BOB).getMrimMessages().size() == 2, 5000));
		assertEquals("Hi Alice", session(alice, BOB).getMrimMessages().lastElement().getContent());
		// Alice's chat, opened earlier, must list both messages without being reopened.
		assertEquals(2, list(chat).getAdapter().getCount());
	}

	@Test
	public void undeliveredMessageIsMarkedAndResent() throws Exception {
		MRIMProfile alice = login(ALICE, "alice-pass");
		MRIMProfile bob = login(BOB, "bob-pass");
		MrimChatActivity chat = openChat(alice, BOB);
		// drop must succeed before the send, so that the message goes out with no confirmation
		// coming back.
		assertTrue(MrimServer.drop(ALICE));
		send(chat, "lost on the way");
		// The server never confirms it; the ping period (30 s, HELLO_ACK) passes on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// The copy is read only after the reconnect, because the session's last element is then
		// expected to be the copy flagged as not delivered.
		assertTrue("reconnected", AppHost.waitFor(alice::isConnectedToServer, 15000));
		MRIMMessage copy = session(alice, BOB).getMrimMessages().lastElement();
		assertTrue("marked not delivered", copy.getIsNotDelivered());
		View row = row(chat, copy);
		assertEquals(View.VISIBLE, row.findViewById(R.id.resendMessageButton).getVisibility());
		// Bob's side has no chat session with Alice at all.
		assertNull("nothing reached Bob", session(bob, ALICE));
		// Offline, neither the resend button nor Enter (send by Enter on) loses the text.
		alice.setBaseStatus(MRIMProfile.STATUS_OFFLINE);
		row.findViewById(R.id.resendMessageButton).performClick();
		// While offline, the click must leave the not-delivered copy in the session.
		assertTrue("kept while offline", session(alice, BOB).getMrimMessages().contains(copy));
		PreferenceManager.getDefaultSharedPreferences(chat).edit().putBoolean("preference_send_message_by_enter", true).commit();
		EditText box = (EditText) chat.findViewById(R.id.edittext_message);
		box.setText("typed offline");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The text stays in the box, which shows that Enter sent nothing while offline.
		assertEquals("typed offline", box.getText().toString());
		box.setText("");
		alice.setBaseStatus(MRIMProfile.STATUS_ONLINE);
		// The resend is tried again only after the profile has fully reconnected.
		assertTrue(AppHost.waitFor(alice::isConnectedToServer, 10000));
		row.findViewById(R.id.resendMessageButton).performClick();
		// Online, the click removes the old copy and sends a new message, which then becomes the
		// session's last element.
		assertFalse("copy removed", session(alice, BOB).getMrimMessages().contains(copy));
		MRIMMessage resent = session(alice, BOB).getMrimMessages().lastElement();
		assertTrue("resent and confirmed", AppHost.waitFor(resent::getConfirmationStatus, 5000));
		// Bob finally receives the original text.
		assertEquals("lost on the way", session(bob, ALICE).getMrimMessages().lastElement().getContent());
	}

	@Test
	public void smileyPickedIsConvertedOutAndBackIn() throws Exception {
		MRIMProfile alice = login(ALICE, "alice-pass");
		MRIMProfile bob = login(BOB, "bob-pass");
		MrimChatActivity chat = openChat(alice, BOB);
		chat.findViewById(R.id.add_smiley_button).performClick();
		// The smiley button starts the picker for a result. The test builds the picker from that
		// intent and hands its result back to the chat itself, because Robolectric does not run
		// the started activity.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		IMSmilesSelectActivity picker = Robolectric.buildActivity(IMSmilesSelectActivity.class, pick).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.smileys_select);
		// Clicking position 0 picks the first smiley, and the chat writes its text code into the
		// edit box.
		grid.performItemClick(null, 0, 0);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		EditText edit = (EditText) chat.findViewById(R.id.edittext_message);
		String smiley = edit.getText().toString();
		assertEquals(":-)", smiley);
		edit.append(" ok");
		chat.findViewById(R.id.button_send_message).performClick();
		assertTrue("received", AppHost.waitFor(() -> session(bob, ALICE) != null, 5000));
		MRIMMessage got = session(bob, ALICE).getMrimMessages().lastElement();
		// The smiley travels as plain text, and the receiving side shows it as an image again.
		assertEquals(":-) ok", got.getContent());
		Spanned shown = (Spanned) messageText(openChat(bob, ALICE), got).getText();
		// The count must be exactly 2, so an extra image or a missing status icon both fail the
		// check.
		assertEquals("status icon and the smiley", 2, shown.getSpans(0, shown.length(), ImageSpan.class).length);
	}

	@Test
	public void typingNotificationBothWays() throws Exception {
		MRIMProfile alice = login(ALICE, "alice-pass");
		MRIMProfile bob = login(BOB, "bob-pass");
		MrimChatActivity chat = openChat(alice, BOB);
		MrimChatActivity bobChat = openChat(bob, ALICE);
		((EditText) chat.findViewById(R.id.edittext_message)).setText("typ");
		// Setting the text above is enough to send the typing notice; no key events are needed.
		MRIMContact aliceAtBob = bob.getMrimContact(ALICE);
		assertTrue("Bob sees Alice typing", AppHost.waitFor(aliceAtBob::getIsTyping, 5000));
		((EditText) bobChat.findViewById(R.id.edittext_message)).setText("typ");
		MRIMContact bobAtAlice = alice.getMrimContact(BOB);
		assertTrue("Alice sees Bob typing", AppHost.waitFor(bobAtAlice::getIsTyping, 5000));
		TextView header = (TextView) chat.findViewById(R.id.chat_session_imcontact_name_and_status);
		// The header's left compound drawable is compared by resource id through its shadow. The
		// wait is needed because the icon changes only after the notice arrives.
		assertTrue("typing icon in the chat", AppHost.waitFor(() -> shadowOf(header.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.im_contact_status_typing, 2000));
		send(chat, "done");
		// A message that arrives clears Bob's typing flag for Alice.
		assertTrue("a message ends typing", AppHost.waitFor(() -> !aliceAtBob.getIsTyping(), 5000));
	}

	@Test
	public void wakeUp() throws Exception {
		MRIMProfile alice = login(ALICE, "alice-pass");
		MRIMProfile bob = login(BOB, "bob-pass");
		MrimChatActivity chat = openChat(alice, BOB);
		// Position 4 of the chat's action menu is the wake-up action, so a change in the menu
		// order breaks this test.
		menuItem(chat, 4);
		MRIMMessage sent = session(alice, BOB).getMrimMessages().lastElement();
		assertTrue(sent.isWakeup());
		// The sender and the receiver get different strings: the "sent" text on Alice's side and
		// the wake-up text on Bob's.
		assertEquals(mService.getString(R.string.chat_activity_wakyup_message_sent), sent.getContent());
		assertTrue("received", AppHost.waitFor(() -> session(bob, ALICE) != null, 5000));
		MRIMMessage got = session(bob, ALICE).getMrimMessages().lastElement();
		assertTrue(got.isWakeup());
		assertEquals(mService.getString(R.string.chat_activity_wakyup_message), got.getContent());
	}

	@Test
	public void microblogPostAndBlogStatusReply() throws Exception {
		MRIMProfile alice = login(ALICE, "alice-pass");
		MRIMProfile bob = login(BOB, "bob-pass");
		// The post goes through the service, and its success shows only as a toast once the upload
		// is answered.
		mService.handleMrimPostMicroblog(bob, "Going to the sea");
		String posted = mService.getString(R.string.contact_list_post_microblog_success);
		assertTrue("upload answered", AppHost.waitFor(() -> posted.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue("post reaches Alice", AppHost.waitFor(() -> session(alice, BOB) != null, 5000));
		MRIMMessage post = session(alice, BOB).getMrimMessages().lastElement();
		assertEquals("Going to the sea", post.getContent());
		// The post also becomes Bob's blog status as Alice's contact sees it.
		assertEquals("Going to the sea", alice.getMrimContact(BOB).getMrimContactBlogStatus().getText());
		MrimChatActivity chat = openChat(alice, BOB);
		// The reply button on the post's row opens a dialog, which is then taken as the latest
		// dialog.
		row(chat, post).findViewById(R.id.mrim_blogostatus_reply).performClick();
		AlertDialog reply = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) reply.findViewById(R.id.blogostatus_reply_message_edit)).setText("Have fun");
		reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("reply reaches Bob", AppHost.waitFor(() -> session(bob, ALICE) != null, 5000));
		MRIMMessage got = session(bob, ALICE).getMrimMessages().lastElement();
		assertTrue(got.isBlogostatusMessage());
		// The reply is the text followed by a bracket that starts with the localized "reply to"
		// string. Only this start is checked, and the full content serves as the failure message.
		assertTrue(got.getContent(), got.getContent().startsWith("Have fun (" + mService.getString(R.string.microblog_reply_to)));
	}

	@Test
	public void multichatMessage() throws Exception {
		MRIMProfile alice = login(ALICE, "alice-pass");
		MRIMProfile bob = login(BOB, "bob-pass");
		// Bob's side stands for a client that has the conference (this app only receives them).
		bob.handleSendingTextMessage(new MRIMContact(mService, bob, 0, 0, TEAM, "Team", 0, null, "", "", "", new MrimBlogostatus()), "Hello team");
		assertTrue("conference message", AppHost.waitFor(() -> session(alice, TEAM) != null, 5000));
		// Alice's profile gains a contact for the conference, flagged as multichat, when the first
		// message arrives.
		assertTrue(alice.getMrimContact(TEAM).isMultichat());
		MRIMMessage got = session(alice, TEAM).getMrimMessages().lastElement();
		assertEquals("Hello team", got.getContent());
		// The sender of a conference message is held as a display name, not an address.
		assertEquals("Bob", got.getMultichatFrom());
		MrimChatActivity chat = openChat(alice, TEAM);
		send(chat, "Hi all");
		assertTrue("to the other member", AppHost.waitFor(() -> session(bob, TEAM) != null, 5000));
		assertEquals("Hi all", session(bob, TEAM).getMrimMessages().lastElement().getContent());
		assertEquals("Alice", session(bob, TEAM).getMrimMessages().lastElement().getMultichatFrom());
		MRIMProfile carol = login("carol@bk.ru", "carol-pass");
		// Carol logs in only now, so both conference messages must reach her after login, and her
		// count is exactly 2.
		assertTrue("offline member gets both", AppHost.waitFor(() -> session(carol, TEAM) != null && session(carol, TEAM).getMrimMessages().size() == 2, 5000));
	}

	@Test
	public void offlineMessages() throws Exception {
		MRIMProfile bob = login(BOB, "bob-pass");
		MrimChatActivity bobChat = openChat(bob, ALICE);
		send(bobChat, "Пока тебя не было");
		MRIMMessage sent = session(bob, ALICE).getMrimMessages().lastElement();
		// The confirmation comes while Alice is offline, so the server has taken the message for
		// later delivery.
		assertTrue("stored and confirmed", AppHost.waitFor(sent::getConfirmationStatus, 5000));
		MRIMProfile alice = login(ALICE, "alice-pass");
		assertTrue("delivered at login", AppHost.waitFor(() -> session(alice, BOB) != null, 5000));
		assertEquals("Пока тебя не было", session(alice, BOB).getMrimMessages().lastElement().getContent());
		// Alice logs out and back in with status 2, the same value login uses. If the server had
		// kept the delivered message, it would arrive again and the count would be 2.
		alice.disconnectFromServer();
		alice.setBaseStatus(2);
		assertTrue(AppHost.waitFor(alice::isConnectedToServer, 10000));
		// Gives a repeat delivery time to arrive before the count is checked.
		AppHost.run(500);
		assertEquals("deleted on the server", 1, session(alice, BOB).getMrimMessages().size());
	}

	@Test
	public void historyViewAndDelete() throws Exception {
		MRIMProfile alice = login(ALICE, "alice-pass");
		login(BOB, "bob-pass");
		MrimChatActivity chat = openChat(alice, BOB);
		send(chat, "for the record");
		// The message is confirmed before the history screen is opened.
		assertTrue(AppHost.waitFor(session(alice, BOB).getMrimMessages().lastElement()::getConfirmationStatus, 5000));
		// Menu position 3 opens the history screen for the chat's contact, as the contactid extra
		// shows.
		menuItem(chat, 3);
		Intent intent = shadowOf(chat).getNextStartedActivity();
		assertEquals(BOB, intent.getStringExtra("contactid"));
		MrimChatHistory history = Robolectric.buildActivity(MrimChatHistory.class, intent).setup().get();
		ListView list = (ListView) history.findViewById(R.id.mrim_history_list);
		// History loads asynchronously, so the adapter may be null until then.
		assertTrue("history loaded", AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
		assertEquals("for the record", ((MRIMMessage) list.getAdapter().getItem(0)).getContent());
		// MENU opens the history options; item 0 followed by the positive button of the next
		// dialog deletes the history.
		history.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once deleted, the list has no adapter and the empty message is shown.
		assertTrue("deleted", AppHost.waitFor(() -> list.getAdapter() == null, 2000));
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty_message).getVisibility());
	}

	@Test
	public void swipeGoesOverToAnIcqChat() throws Exception {
		// This is the only test in the class that needs an ICQ profile, so the ICQ server is
		// started and reset here.
		IcqServer.start();
		IcqServer.reset();
		MRIMProfile alice = login(ALICE, "alice-pass");
		// Type 2 creates an ICQ profile, while type 1 is used for MRIM throughout the class.
		ICQProfile icq = (ICQProfile) mService.createIMProfile(2, "100001", "alice1", false);
		icq.setBaseStatus(2);
		assertTrue("ICQ list", AppHost.waitFor(() -> icq.getIcqContact("100002") != null, 10000));
		MrimChatActivity chat = openChat(alice, BOB);
		// A second chat session, with an ICQ contact, gives the swipe a chat to move to.
		mService.createNewImChatSession(2, "100001", "100002");
		// the end of a swipe to the right
		chat.onAnimationEnd(null);
		// Ending the swipe starts the ICQ chat for that contact and finishes the MRIM chat.
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(ICQChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("100002", next.getStringExtra("contactid"));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void longHistoryShowsEveryMessageAsItIsScrolled() throws Exception {
		MRIMProfile alice = login(ALICE, "alice-pass");
		// The messages are sent through the service with no chat screen open. The wait then looks
		// for a history file 123 × 8 = 984 bytes long.
		IMChatSession chat = mService.createNewImChatSession(1, alice.getImProfileId(), BOB);
		for (int i = 0; i < 123; i++) {
			mService.handleSendingTextMessage(chat, "m" + i);
		}
		File dir = RuntimeEnvironment.getApplication().getDir("history", Context.MODE_PRIVATE);
		assertTrue("saved", AppHost.waitFor(() -> Arrays.stream(dir.listFiles()).anyMatch(f -> f.length() == 123 * 8), 5000));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MrimChatHistory.class)
				.putExtra("profileid", alice.getImProfileId()).putExtra("contactid", BOB);
		MrimChatHistory history = Robolectric.buildActivity(MrimChatHistory.class, intent).setup().get();
		ListView list = (ListView) history.findViewById(R.id.mrim_history_list);
		// Batches of 40 and 41 rows; the last leaves a single message.
		for (int rows : new int[] {40, 81, 122, 123}) {
			// Selecting the last loaded row makes the next batch load: 40 rows, then 81 (40 + 41),
			// then 122 (81 + 41), and finally 123 with one message left.
			assertTrue(rows + " rows", AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows, 5000));
			list.setSelection(rows - 1);
		}
		// Each content m0 to m122 is distinct, so a set of 123 entries rules out both skipped and
		// repeated rows.
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < 123; i++) {
			shown.add(((MRIMMessage) list.getAdapter().getItem(i)).getContent());
		}
		assertEquals("no message skipped", 123, shown.size());
		// A loading dialog may still exist, but it must not be showing once the last batch is in.
		assertTrue("loading ends", AppHost.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 2000));
	}

	@Test
	public void screensOpenedBeforeTheServiceIsReadyAreSetUpOnceItIs() throws Exception {
		MRIMProfile alice = login(ALICE, "alice-pass");
		// The test waits until the service reports it is not initialized, which is the state a
		// screen restored from recent tasks finds.
		mService.startShutdown();
		assertTrue(AppHost.waitFor(() -> !mService.isImServiceInitialized(), 5000));
		// Brought back from the recent tasks before the contact list: the service is there, not yet initialized.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MrimChatActivity.class)
				.putExtra("profileid", ALICE).putExtra("contactid", BOB);
		// Both activities are built from the same intent while the service is not initialized.
		MrimChatActivity chat = Robolectric.buildActivity(MrimChatActivity.class, intent).setup().get();
		MrimChatHistory history = Robolectric.buildActivity(MrimChatHistory.class, intent).setup().get();
		AppHost.pump();
		// After pending work runs, the latest dialog is the loading one and it is showing.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Using the menu and sending before setup must both leave the typed text in the box.
		chat.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		send(chat, "back again");
		assertEquals("kept until the chat is set up", "back again", ((EditText) chat.findViewById(R.id.edittext_message)).getText().toString());
		// Starting the app again initializes the service. The chat then gets its list and header,
		// and the history closes its loading dialog.
		AppHost.startApp();
		assertTrue("chat set up", AppHost.waitFor(() -> list(chat).getAdapter() != null, 2000));
		assertTrue(((TextView) chat.findViewById(R.id.chat_session_imcontact_name_and_status)).getText().toString().startsWith("Bob"));
		assertFalse("history ready", loading.isShowing());
	}

	private MRIMProfile login(String email, String password) throws Exception {
		// Type 1 creates an MRIM profile and status 2 brings it online; the test fails if the
		// profile has not connected within 10 s.
		MRIMProfile p = (MRIMProfile) mService.createIMProfile(1, email, password, false);
		p.setBaseStatus(2);
		assertTrue(email + " connects", AppHost.waitFor(p::isConnectedToServer, 10000));
		return p;
	}

	private MRIMChatSession session(MRIMProfile profile, String contactId) {
		// Returns null while no session exists for the contact, and several tests wait for that
		// null to become a session.
		return (MRIMChatSession) mService.getImChatSession(1, profile.getImProfileId(), contactId);
	}

	/** The chat as the contact list opens it. */
	private MrimChatActivity openChat(MRIMProfile profile, String contactId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MrimChatActivity.class)
				.putExtra("profileid", profile.getImProfileId()).putExtra("contactid", contactId);
		MrimChatActivity chat = Robolectric.buildActivity(MrimChatActivity.class, intent).setup().get();
		// The list adapter is set only when the chat is set up, so its presence marks the chat as
		// ready.
		assertTrue("chat open", AppHost.waitFor(() -> list(chat).getAdapter() != null, 2000));
		return chat;
	}

	private static void send(MrimChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.edittext_message)).setText(text);
		chat.findViewById(R.id.button_send_message).performClick();
	}

	/** The chat's actions menu (MENU key), item at the given position. */
	private static void menuItem(MrimChatActivity chat, int position) {
		// Picks the item by position, unlike the menu helper in MrimFilesSmsJobsTest, which
		// matches item ids.
		chat.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
	}

	private static ListView list(MrimChatActivity chat) {
		return (ListView) chat.findViewById(R.id.list_chat_session);
	}

	/** The row the chat's list draws for the message. */
	private static View row(MrimChatActivity chat, MRIMMessage message) {
		ListView list = list(chat);
		// Passing null as the recycled view makes the adapter build a new row on each call.
		return list.getAdapter().getView(indexOf(list, message), null, list);
	}

	private static int indexOf(ListView list, MRIMMessage message) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity, so the list must hold the very object kept in the session.
			if (list.getAdapter().getItem(i) == message) {
				return i;
			}
		}
		// Fails the test instead of returning -1 when the message is not listed.
		throw new AssertionError("message not listed: " + message.getContent());
	}

	private static TextView messageText(MrimChatActivity chat, MRIMMessage message) {
		return (TextView) row(chat, message).findViewById(R.id.messageText);
	}
}
