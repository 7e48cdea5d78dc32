/*
 * Drives ICQ chat scenarios end to end. Two profiles log in to the local servers, the tests act
 * through chat screens built by Robolectric, and they poll shared model objects with
 * AppHost.waitFor until the other side reflects each action. setUp starts the HTTP, ICQ and proxy
 * servers before the app, and tearDown signs off every profile that login recorded. The helpers
 * chain: login creates and connects a profile, openChat builds the chat screen and waits for its
 * session, and send types and clicks. pickFiles, offerShown and accept then walk a file offer from
 * the sender's menu to the saved file on the receiver.
 */
package ru.alverex.instantmessanger.icq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ru.alverex.AppHost;
import ru.alverex.R;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.icq.activities.ICQChatActivity;
import ru.alverex.instantmessanger.icq.activities.ICQChatHistory;
import ru.alverex.instantmessanger.icq.filetransfer.ICQFileReceiverProtocol;
import stubs.ArsProxy;
import stubs.HttpStub;
import stubs.IcqServer;

/**
 * The ICQ chat jobs from the app's start against the in-process stand-ins, with two accounts of
 * stubs/icq-accounts.txt: Alice (buddies Bob, Carol), Bob (buddy Alice), Carol (auth required).
 */
@RunWith(RobolectricTestRunner.class)
public class IcqChatJobsTest {

	private IMService mService;
	/**
	 * Filled only by login; tearDown walks it to disconnect each profile, so a profile created any
	 * other way would stay connected after the test.
	 */
	private final List<ICQProfile> mProfiles = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// The servers start before AppHost.startApp, so the service created there can reach them
		// as soon as a profile asks to connect.
		HttpStub.start();
		IcqServer.start();
		ArsProxy.start();
		IcqServer.reset();
		// Sender and receiver of a file run their AsyncTask loops side by side, as on two devices.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Marks external storage mounted and gives its directory 100000 blocks, 50000 of them free
		// and available, so code that checks storage state or free space before saving a received
		// file finds room.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		AppHost.startApp();
		mService = AppHost.service();
	}

	@After
	public void tearDown() {
		// Signed off, this test's profiles do not reconnect into the next test.
		for (ICQProfile p : mProfiles) {
			p.disconnectFromServer();
		}
		// Puts back the serial executor, so later tests in the same run get the default
		// one-at-a-time AsyncTask order again.
		AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Test
	public void chatSendWithAckAndReceive() throws Exception {
		ICQProfile alice = login("100001", "alice1");
		ICQProfile bob = login("100002", "bob2");
		send(openChat(alice, "100002"), "Привет, Bob");
		ICQMessage sent = session(alice, "100002").getIcqMessages().lastElement();
		assertEquals("Привет, Bob", sent.getContent());
		// Read right after the click, before the server's ack has had time to come back, so the
		// flag must still be false here.
		assertFalse(sent.getConfirmationStatus());
		assertTrue("server ack", AppHost.waitFor(sent::getConfirmationStatus, 5000));
		// getImChatSession yields null until a message creates Bob's session with Alice, so a
		// non-null result within 5 s means the text arrived.
		assertTrue("received", AppHost.waitFor(() -> session(bob, "100001") != null, 5000));
		ICQMessage got = session(bob, "100001").getIcqMessages().lastElement();
		assertEquals("Привет, Bob", got.getContent());
		assertEquals(1, got.getDirectionType());
		ICQChatActivity bobChat = openChat(bob, "100001");
		// Bob's chat list must show exactly the one received message, without duplicates from the
		// model and the screen.
		assertEquals(1, ((ListView) bobChat.findViewById(R.id.list_chat_session)).getAdapter().getCount());
	}

	@Test
	public void typingNotification() throws Exception {
		ICQProfile alice = login("100001", "alice1");
		ICQProfile bob = login("100002", "bob2");
		// The controller is kept, rather than just the activity, so the test can pause and stop
		// the screen later.
		ActivityController<ICQChatActivity> chat = openChatController(alice, "100002");
		((EditText) chat.get().findViewById(R.id.edittext_message)).setText("typ");
		// The contact object is fetched once and polled by both waits, so the test relies on Bob's
		// profile updating this same instance rather than replacing it.
		ICQContact aliceAtBob = bob.getIcqContact("100001");
		assertTrue("typing", AppHost.waitFor(aliceAtBob::getIsTyping, 5000));
		// Leaving the screen with unsent text must clear the typing flag Bob sees.
		chat.pause().stop();
		assertTrue("typing ended", AppHost.waitFor(() -> !aliceAtBob.getIsTyping(), 5000));
	}

	@Test
	public void messageFromStrangerGetsAntiSpamQuestion() throws Exception {
		// commit writes synchronously, so the anti-spam question and answer are in place before
		// Carol's profile logs in and receives anything.
		PreferenceManager.getDefaultSharedPreferences(mService).edit().putBoolean("mp_antispam", true)
				.putString("mp_as_question", "Two plus two?").putString("mp_as_answer", "4").commit();
		ICQProfile alice = login("100001", "alice1");
		ICQProfile carol = login("100003", "carol3");
		ICQChatActivity chat = openChat(alice, "100003");
		send(chat, "hi Carol");
		// Two messages in Alice's session: her own text plus the question that came back from
		// Carol's side.
		assertTrue("question", AppHost.waitFor(() -> session(alice, "100003").getIcqMessages().size() == 2, 5000));
		assertEquals("Two plus two?", session(alice, "100003").getIcqMessages().lastElement().getContent());
		// No session at Carol means the stranger's first text was never shown to her.
		assertNull("stranger's text dropped", session(carol, "100001"));
		// The reply matches mp_as_answer exactly, which lets Alice through.
		send(chat, "4");
		assertTrue("answer passes", AppHost.waitFor(() -> session(carol, "100001") != null, 5000));
		assertEquals("4", session(carol, "100001").getIcqMessages().lastElement().getContent());
		// After the answer passes, the new contact entry for Alice at Carol gets the nick "Alice".
		assertTrue("nick of the new contact", AppHost.waitFor(() -> "Alice".equals(carol.getIcqContact("100001").getImContactName()), 5000));
	}

	@Test
	public void offlineMessage() throws Exception {
		ICQProfile alice = login("100001", "alice1");
		// Bob is not logged in yet, so the server has to hold the message.
		send(openChat(alice, "100002"), "while you were away");
		ICQMessage sent = session(alice, "100002").getIcqMessages().lastElement();
		assertTrue("stored and acked", AppHost.waitFor(sent::getConfirmationStatus, 5000));
		ICQProfile bob = login("100002", "bob2");
		assertTrue("delivered at login", AppHost.waitFor(() -> session(bob, "100001") != null, 5000));
		ICQMessage got = session(bob, "100001").getIcqMessages().lastElement();
		assertEquals("while you were away", got.getContent());
		// Allowed gap is 10 * 60000 = 600000 ms, ten minutes.
		assertEquals("time sent, not hours off", sent.getTimestamp(), got.getTimestamp(), 10 * 60000);
		// Signs Bob off and on again; the server must not deliver the same message a second time,
		// so the session still holds one.
		AppHost.run(1000);
		bob.disconnectFromServer();
		bob.setBaseStatus(2);
		assertTrue(AppHost.waitFor(bob::isConnectedToServer, 10000));
		AppHost.run(500);
		assertEquals("deleted on the server", 1, session(bob, "100001").getIcqMessages().size());
	}

	@Test
	public void fileSendAndReceiveThroughProxy() throws Exception {
		ICQProfile alice = login("100001", "alice1");
		ICQProfile bob = login("100002", "bob2");
		byte[] content = new byte[100000];
		// Each byte is i * 31 cut to 8 bits, giving a repeating pattern; for example i = 9 gives
		// 279, stored as 23.
		for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31);
		File file = file("hello.bin", content);
		ICQChatActivity chat = openChat(alice, "100002");
		pickFiles(chat, file);
		ICQChatActivity bobChat = offerShown(bob);
		// accept returns the file under the receiver session's save directory; its bytes must
		// match the 100000 sent.
		assertArrayEquals(content, Files.readAllBytes(accept(bobChat, bob, file.getName()).toPath()));
		// The sender's session must reach state 100 and its send panel must hide before the test
		// ends.
		assertTrue("sender done", AppHost.waitFor(() -> alice.getCurrentFileSenderSession().getState() == 100
				&& !chat.findViewById(R.id.file_transfer_send).isShown(), 5000));
		assertTrue(bobChat.findViewById(R.id.file_transfer_recv_layout_open_yes_no).isShown());
	}

	@Test
	public void fileWithALongNameArrives() throws Exception {
		ICQProfile alice = login("100001", "alice1");
		ICQProfile bob = login("100002", "bob2");
		byte[] content = "quarterly figures".getBytes(StandardCharsets.UTF_8);
		// Ten repeats of a 4-character word plus ".txt" make 44 characters; the expected name is
		// the first 32, eight repeats of the word and no extension.
		File file = file("季度报告".repeat(10) + ".txt", content);
		ICQChatActivity chat = openChat(alice, "100002");
		pickFiles(chat, file);
		// The name is cut to the 32 characters that the 256-byte OFT header holds.
		assertArrayEquals(content, Files.readAllBytes(accept(offerShown(bob), bob, file.getName().substring(0, 32)).toPath()));
		assertTrue("sender done", AppHost.waitFor(() -> alice.getCurrentFileSenderSession().getState() == 100, 5000));
	}

	@Test
	public void photoSend() throws Exception {
		ICQProfile alice = login("100001", "alice1");
		ICQProfile bob = login("100002", "bob2");
		ICQChatActivity chat = openChat(alice, "100002");
		// Registers AppHost.MediaScanner under the "media" authority that MediaStore URIs use, so
		// the app's media calls after the photo have a provider to reach.
		Robolectric.setupContentProvider(AppHost.MediaScanner.class, "media");
		// Position 4 of the chat's actions menu must start the camera intent checked below.
		menuItem(chat, 4);
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
		// The test writes the "camera" output itself: a 1600 x 1200 JPEG at quality 90 at the path
		// the app asked for.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		Bitmap got = BitmapFactory.decodeFile(accept(offerShown(bob), bob, photo.getName()).getPath());
		// The received picture's longer side must equal the configured send size, so the sender
		// scaled the 1600-pixel side to that value.
		assertEquals(mService.getAppGlobalSettingsImageToSendSize(), Math.max(got.getWidth(), got.getHeight()));
	}

	@Test
	public void declinedFileOfferEndsTheSend() throws Exception {
		ICQProfile alice = login("100001", "alice1");
		ICQProfile bob = login("100002", "bob2");
		ICQChatActivity chat = openChat(alice, "100002");
		pickFiles(chat, file("note.txt", "a note".getBytes(StandardCharsets.UTF_8)));
		ICQChatActivity bobChat = offerShown(bob);
		// The sender's panel stays up while the offer waits for an answer.
		assertTrue(chat.findViewById(R.id.file_transfer_send).isShown());
		bobChat.findViewById(R.id.file_transfer_recv_decline).performClick();
		// Declining clears Bob's receiver session at once, on the click itself; only the sender's
		// side needs waiting.
		assertNull(bob.getCurrentFileReceiverSession());
		assertTrue("sender told", AppHost.waitFor(() -> alice.getCurrentFileSenderSession() == null, 5000));
		assertTrue("send panel gone", AppHost.waitFor(() -> !chat.findViewById(R.id.file_transfer_send).isShown(), 2000));
	}

	@Test
	public void fileSendCanceled() throws Exception {
		ICQProfile alice = login("100001", "alice1");
		ICQProfile bob = login("100002", "bob2");
		ICQChatActivity chat = openChat(alice, "100002");
		pickFiles(chat, file("note.txt", "a note".getBytes(StandardCharsets.UTF_8)));
		ICQChatActivity bobChat = offerShown(bob);
		chat.findViewById(R.id.file_transfer_send_cancel).performClick();
		// Cancel clears Alice's sender session synchronously; Bob learns of it over the network.
		assertNull(alice.getCurrentFileSenderSession());
		assertTrue("receiver told", AppHost.waitFor(() -> bob.getCurrentFileReceiverSession() == null
				&& !bobChat.findViewById(R.id.file_transfer_recv_accept).isShown(), 5000));
		// Bob's chat gets a closing message with the canceled-by-peer text from resources.
		assertEquals(mService.getString(R.string.file_sending_canceled_by_peer), session(bob, "100001").getIcqMessages().lastElement().getContent());
	}

	@Test
	public void chatHistory() throws Exception {
		ICQProfile alice = login("100001", "alice1");
		ICQProfile bob = login("100002", "bob2");
		send(openChat(alice, "100002"), "for the history");
		assertTrue(AppHost.waitFor(() -> session(bob, "100001") != null, 5000));
		ICQChatHistory history = Robolectric.buildActivity(ICQChatHistory.class, contactIntent(ICQChatHistory.class, alice, "100002")).setup().get();
		ListView list = (ListView) history.findViewById(R.id.mrim_history_list);
		// Waits first for the adapter to exist with one row, then separately for that row's item,
		// since the item can still be null after the count is known.
		assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getItem(0) != null, 5000));
		assertEquals("for the history", ((ICQMessage) list.getAdapter().getItem(0)).getContent());
	}


	private ICQProfile login(String uin, String password) throws Exception {
		// Connection is requested through setBaseStatus and polled for up to 10 s.
		ICQProfile p = (ICQProfile) mService.createIMProfile(2, uin, password, false);
		mProfiles.add(p);
		p.setBaseStatus(2);
		assertTrue(uin + " connects", AppHost.waitFor(p::isConnectedToServer, 10000));
		return p;
	}

	private ICQChatSession session(ICQProfile profile, String uin) {
		// Returns null when no session exists yet, which the tests use as an arrival probe.
		return (ICQChatSession) mService.getImChatSession(2, profile.getImProfileId(), uin);
	}

	private Intent contactIntent(Class<?> activity, ICQProfile profile, String uin) {
		// The "profileid" and "contactid" extras are what both the chat and history screens
		// receive here.
		return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra("profileid", profile.getImProfileId()).putExtra("contactid", uin);
	}

	private ActivityController<ICQChatActivity> openChatController(ICQProfile profile, String uin) throws Exception {
		// setup runs the activity through create, start and resume; the chat session must exist
		// within 2 s after that.
		ActivityController<ICQChatActivity> c = Robolectric.buildActivity(ICQChatActivity.class, contactIntent(ICQChatActivity.class, profile, uin)).setup();
		assertTrue("chat open", AppHost.waitFor(() -> session(profile, uin) != null, 2000));
		return c;
	}

	private ICQChatActivity openChat(ICQProfile profile, String uin) throws Exception {
		return openChatController(profile, uin).get();
	}

	private static void send(ICQChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.edittext_message)).setText(text);
		chat.findViewById(R.id.button_send_message).performClick();
	}

	/** The chat's actions menu (MENU key), item at the given position. */
	private static void menuItem(ICQChatActivity chat, int position) {
		// The MENU key opens the actions list as an AlertDialog; clickOnItem then picks by
		// position, so reordering the menu changes which action each test runs.
		chat.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
	}

	/** Send file through the actions menu and the file browser's answer. */
	private static void pickFiles(ICQChatActivity chat, File file) {
		menuItem(chat, 3);
		Intent browser = shadowOf(chat).getNextStartedActivityForResult().intent;
		// Answers the file browser with a one-element paths array, as its result extra expects.
		shadowOf(chat).receiveResult(browser, Activity.RESULT_OK,
				new Intent().putExtra("ru.alverex.instantmessanger.filebrowser.paths", new String[] { file.getAbsolutePath() }));
	}

	/** The receiver's chat, opened when the offer arrives. */
	private ICQChatActivity offerShown(ICQProfile receiver) throws Exception {
		assertTrue("offer", AppHost.waitFor(() -> receiver.getCurrentFileReceiverSession() != null, 10000));
		// Opens the chat with the contact named in the offer, whose accept button must already
		// show.
		ICQChatActivity chat = openChat(receiver, receiver.getCurrentFileReceiverSession().getIcqContactId());
		assertTrue(chat.findViewById(R.id.file_transfer_recv_accept).isShown());
		return chat;
	}

	/** Accepts the offer in the receiver's chat and waits for the named file. */
	private static File accept(ICQChatActivity chat, ICQProfile receiver, String name) throws Exception {
		chat.findViewById(R.id.file_transfer_recv_accept).performClick();
		// The session is captured before waiting, so polling continues on this object even if the
		// profile drops its current session after the transfer.
		ICQFileReceiverProtocol session = receiver.getCurrentFileReceiverSession();
		assertTrue("received", AppHost.waitFor(() -> session.getState() == 70, 15000));
		// State 70 is awaited within 15 s before the file path is built from the session's save
		// directory and the given name.
		return new File(session.getDirToSaveFiles(), name);
	}

	private static File file(String name, byte[] content) throws Exception {
		// Files go to the app's cache directory, overwritten when a name repeats.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), content);
		return file;
	}
}
