/*
 * Runs SMS, phone editing, file and photo transfer, contact info and the mail tab through app
 * screens built with Robolectric, with two MRIM profiles online in one service. setUp resets the
 * servers, switches AsyncTask to its thread pool, reports external storage as mounted with free
 * space, starts the app and connects both profiles; tearDown undoes the executor switch and
 * disconnects every profile. File tests call offer, then accept. offer picks files in Alice's chat
 * and waits for Bob's request view. accept clicks accept, polls both protocol states until they
 * succeed, and records the sender's route in mSendingState.
 */
package ru.alverex.instantmessanger.mrim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ru.alverex.AppHost;
import ru.alverex.R;
import ru.alverex.instantmessanger.activities.main.AppMainActivity;
import ru.alverex.instantmessanger.activities.main.NotImplementedActivity;
import ru.alverex.instantmessanger.filebrowser.FileTransferSocketInterface;
import ru.alverex.instantmessanger.filetransfer.FileSender;
import ru.alverex.instantmessanger.mrim.activities.MrimChatActivity;
import ru.alverex.instantmessanger.mrim.activities.anketa.MRIMAnketa;
import ru.alverex.instantmessanger.mrim.activities.sendsms.AddContactPhoneActivity;
import ru.alverex.instantmessanger.mrim.activities.sendsms.MRIMSendSms;
import ru.alverex.instantmessanger.mrim.filetransfer.FileReceiverProtocol;
import ru.alverex.instantmessanger.mrim.filetransfer.FileSenderProtocol;
import stubs.HttpStub;
import stubs.MrimServer;

/**
 * SMS, contact phones, files and photos, contact info and the mail tab, each run from the app's
 * start against the in-process MRIM and HTTP stand-ins. Two-sided jobs use two profiles of the one
 * IMService: alice@mail.ru and bob@inbox.ru, contacts of each other (stubs/mrim-accounts.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class MrimFilesSmsJobsTest {

	private static final String ALICE = "alice@mail.ru";
	private static final String BOB = "bob@inbox.ru";

	/**
	 * Connected in setUp before each test.
	 */
	private MRIMProfile mAlice;
	private MRIMProfile mBob;
	/** The sender's last state before its success: the route the file took. */
	private int mSendingState;

	@Before
	public void setUp() throws Exception {
		HttpStub.start();
		MrimServer.reset();
		HttpStub.reset();
		// Two devices are two processes: here both sides' file tasks must run side by side.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reports 1 << 20 blocks with 1 << 19 free and available, enough for the test files; the
		// decline test shrinks this later.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		AppHost.startApp();
		mAlice = connect(ALICE, "alice-pass");
		mBob = connect(BOB, "bob-pass");
	}

	@After
	public void tearDown() {
		// Undoes the thread pool executor set in setUp.
		AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
		// Logged off as the user does, so that this test's clients do not come back in the next one.
		if (AppHost.service() != null) {
			AppHost.service().disconnectAllProfilesFromServers();
		}
	}

	@Test
	public void smsSentFromChatReachesThePhoneOwner() throws Exception {
		// With startSmsSend set to true, the chat starts the SMS screen for a result at once. The
		// test reads that request and builds the screen from it.
		MrimChatActivity chat = chat(mAlice, BOB, true);
		ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
		MRIMSendSms sms = Robolectric.buildActivity(MRIMSendSms.class, request.intent).setup().get();
		// The phone spinner starts on Bob's stored number.
		assertEquals("+79160000002", ((Spinner) sms.findViewById(R.id.send_sms_phone_number)).getSelectedItem());
		((EditText) sms.findViewById(R.id.send_sms_message_text)).setText("Встреча в 5");
		sms.findViewById(R.id.send_sms_send_button).performClick();
		// The SMS screen's result is handed back to the chat here, and only after that does
		// Alice's session show the SMS.
		shadowOf(chat).receiveResult(request.intent, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
		assertTrue(last(mAlice, BOB).isSMSMessage());
		assertEquals("Встреча в 5", last(mAlice, BOB).getContent());
		// bob@inbox.ru owns +79160000002 and finds the sender by alice's phone in his list.
		assertTrue(AppHost.waitFor(() -> last(mBob, ALICE) != null, 10000));
		assertTrue(last(mBob, ALICE).isSMSMessage());
		assertEquals("Встреча в 5", last(mBob, ALICE).getContent());
	}

	@Test
	public void phonesEditedOnSmsScreenAreStoredOnServer() throws Exception {
		MrimChatActivity chat = chat(mAlice, BOB, true);
		MRIMSendSms sms = Robolectric.buildActivity(MRIMSendSms.class, shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
		sms.findViewById(R.id.send_sms_add_phone_button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(sms).getNextStartedActivityForResult();
		AddContactPhoneActivity edit = Robolectric.buildActivity(AddContactPhoneActivity.class, request.intent).setup().get();
		assertEquals("+79160000002", ((EditText) edit.findViewById(R.id.add_phone_phone_0)).getText().toString());
		((EditText) edit.findViewById(R.id.add_phone_phone_1)).setText("89161112233");
		edit.findViewById(R.id.add_phone_save).performClick();
		// The edited phones go back to the SMS screen, which stores them on the server; the
		// spinner lists both once that finishes.
		shadowOf(sms).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		Spinner phones = sms.findViewById(R.id.send_sms_phone_number);
		assertTrue(AppHost.waitFor(() -> phones.getCount() == 2, 10000));
		// The number typed as 89161112233 is listed as +79161112233.
		assertEquals("+79161112233", phones.getItemAtPosition(1));
		// Success is reported by an activity started from the application with a "message" extra.
		assertEquals(sms.getString(R.string.operation_success), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("message"));
		// The server keeps them: a new login lists both phones.
		mAlice.disconnectFromServer();
		mAlice.setBaseStatus(2);
		assertTrue(AppHost.waitFor(mAlice::isConnectedToServer, 10000));
		// After a fresh login, both numbers come back in the order they were entered.
		assertArrayEquals(new String[] {"+79160000002", "+79161112233"}, mAlice.getMrimContact(BOB).getPhones());
	}

	@Test
	public void fileSentDirectArrives() throws Exception {
		File[] sent = {file("notes.txt", 20000), file("plan.txt", 12000)};
		MrimChatActivity bobChat = chat(mBob, ALICE, false);
		offer(chat(mAlice, BOB, false), bobChat, sent);
		assertSameFiles(sent, accept(bobChat));
		// Without the unreachable-peers flag, the last state before success is the direct sending
		// state.
		assertEquals(FileSenderProtocol.STATE_SEND_DIRECT_SENDING_FILE, mSendingState);
	}

	@Test
	public void fileSentThroughProxyArrives() throws Exception {
		// With this flag set, the transfer is expected to go through the proxy, which the final
		// assertion checks.
		MrimServer.sPeersUnreachable = true;
		File[] sent = {file("report.bin", 50000), file("table.bin", 9000)};
		MrimChatActivity bobChat = chat(mBob, ALICE, false);
		offer(chat(mAlice, BOB, false), bobChat, sent);
		assertSameFiles(sent, accept(bobChat));
		assertEquals(FileSenderProtocol.STATE_SEND_PROXY_SENDING_FILE, mSendingState);
	}

	@Test
	public void sendWhoseSocketNeverDrainsEndsInATimeout() throws Exception {
		CountDownLatch written = new CountDownLatch(1);
		// The socket reads nothing and drops every write. The latch trips on the first data write,
		// which shows that sending has begun.
		FileSender sender = new FileSender(file("stalled.bin", 20000), new FileTransferSocketInterface() {
			public int readDataFromSocket(byte[] buffer, int offset, int count) { return 0; }
			public void write(byte[] buffer) { }
			public void writeDataToSocket(byte[] buffer, int offset, int count) { written.countDown(); }
			public void setFileSender(FileSender fileSender) { }
		}, null, "stalled.bin");
		sender.startSendingFile(0);
		try {
			assertTrue(written.await(5, TimeUnit.SECONDS));
			// The 61 s of idling on the main looper let the timeout fire. The result is read with
			// a 5 s limit, so a missing timeout fails the test instead of hanging it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			assertEquals(FileSender.RESULT_CODE_TIMEOUT, (int) sender.get(5, TimeUnit.SECONDS));
		} finally {
			// Cancelled in finally so the task stops even when an assertion fails.
			sender.cancel();
		}
	}

	@Test
	public void photoFromCameraIsResizedAndSent() throws Exception {
		// Registers AppHost.MediaScanner under the MediaStore authority before the camera flow
		// runs.
		Robolectric.setupContentProvider(AppHost.MediaScanner.class, MediaStore.AUTHORITY);
		MrimChatActivity bobChat = chat(mBob, ALICE, false);
		MrimChatActivity aliceChat = chat(mAlice, BOB, false);
		menu(aliceChat, R.string.contact_action_send_foto_from_cam);
		Intent capture = shadowOf(aliceChat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The test acts as the camera and writes a 1600×1200 JPEG to the output URI the chat asked
		// for.
		try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(aliceChat).receiveResult(capture, Activity.RESULT_OK, null);
		Bitmap received = BitmapFactory.decodeFile(accept(bobChat)[0].getPath());
		// 640×480 is the 1600×1200 shot scaled by 0.4, which keeps its 4:3 ratio.
		assertEquals(640, received.getWidth());
		assertEquals(480, received.getHeight());
		// A picture that does not decode is sent as it is.
		bobChat.findViewById(R.id.file_transfer_recv_open_no).performClick();
		menu(aliceChat, R.string.contact_action_send_foto_from_cam);
		capture = shadowOf(aliceChat).getNextStartedActivity();
		byte[] cut = "\u00ff\u00d8 cut short".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), cut);
		shadowOf(aliceChat).receiveResult(capture, Activity.RESULT_OK, null);
		// Bytes that do not decode as a picture arrive unchanged.
		assertArrayEquals(cut, Files.readAllBytes(accept(bobChat)[0].toPath()));
	}

	@Test
	public void contactInfoShowsAnketaAndPhoto() throws Exception {
		// Set before the chat opens, because the info screen's photo is expected only with this
		// preference on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("contactlist_show_photo", true).commit();
		MrimChatActivity chat = chat(mAlice, BOB, false);
		menu(chat, R.string.contact_list_contact_details);
		MRIMAnketa anketa = Robolectric.buildActivity(MRIMAnketa.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		TextView first = anketa.findViewById(R.id.mrim_contact_info_contact_firstname);
		ImageView photo = anketa.findViewById(R.id.mrim_contact_info_avatar);
		// The name and the photo load asynchronously, and both must be in before the fields are
		// read.
		assertTrue(AppHost.waitFor(() -> first.getText().length() > 0 && photo.getDrawable() != null, 10000));
		assertEquals("Борис", first.getText().toString());
		assertEquals("Петров", ((TextView) anketa.findViewById(R.id.mrim_contact_info_contact_lastname)).getText().toString());
		assertEquals("+79160000002", ((TextView) anketa.findViewById(R.id.mrim_contact_info_contact_phone)).getText().toString());
		assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void mailTabLoadsItsPageFromTheMailHost() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Launched as from the launcher; the mail tab's activity is then started through AppHost.
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, launcher).setup().get();
		main.getTabHost().setCurrentTabByTag("mail");
		NotImplementedActivity mail = AppHost.startCurrentTab(main);
		String url = shadowOf((WebView) mail.findViewById(R.id.tmail)).getLastLoadedUrl();
		// Only the start of the auth URL is checked, so its query is not fixed.
		assertTrue(url.startsWith("http://xhtml.wap.mail.ru/cgi-bin/auth?"));
		// The URL is then really fetched, and the page must name the test mail user.
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, http.getResponseCode());
		String page = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("user@mail.example"));
	}

	@Test
	public void declinedOrUnstorableFileIsReportedToSender() throws Exception {
		MrimChatActivity bobChat = chat(mBob, ALICE, false);
		MrimChatActivity aliceChat = chat(mAlice, BOB, false);
		File sent = file("big.bin", 30000);
		// Declined by the user.
		offer(aliceChat, bobChat, sent);
		bobChat.findViewById(R.id.file_transfer_recv_decline).performClick();
		assertTrue(AppHost.waitFor(() -> mAlice.getCurrentFileSenderSession() == null, 10000));
		// After a decline, Alice's sender session clears and the declined notice becomes her
		// chat's last message.
		assertEquals(aliceChat.getString(R.string.file_sending_declined), last(mAlice, BOB).getContent());
		// Accepted with less free space than the files need: the app says so and declines.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 5, 5);
		offer(aliceChat, bobChat, sent);
		bobChat.findViewById(R.id.file_transfer_recv_accept).performClick();
		// Accepting brings up a dialog with the no-space text. The receiver then declines, so both
		// sessions end.
		assertEquals(bobChat.getString(R.string.file_receiving_no_space_available),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertTrue(AppHost.waitFor(() -> mAlice.getCurrentFileSenderSession() == null, 10000));
		assertEquals(null, mBob.getCurrentFileReceiverSession());
	}

	private static MRIMProfile connect(String email, String password) throws Exception {
		// Type 1 creates an MRIM profile and status 2 brings it online; the test fails if it has
		// not connected within 10 s.
		MRIMProfile profile = (MRIMProfile) AppHost.service().createIMProfile(1, email, password, false);
		profile.setBaseStatus(2);
		assertTrue(AppHost.waitFor(profile::isConnectedToServer, 10000));
		return profile;
	}

	/** The chat as the contact list opens it. */
	private static MrimChatActivity chat(MRIMProfile profile, String contact, boolean startSmsSend) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MrimChatActivity.class).putExtra("profileid", profile.getImProfileId())
				.putExtra("contactid", contact).putExtra("startSmsSend", startSmsSend);
		MrimChatActivity chat = Robolectric.buildActivity(MrimChatActivity.class, intent).setup().get();
		// Runs pending work once but does not wait for the list, unlike openChat in
		// MrimChatJobsTest.
		AppHost.pump();
		return chat;
	}

	/** Picks an action of the chat's menu (the MENU key opens it). */
	private static void menu(MrimChatActivity chat, int action) {
		chat.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Matches each item id against the action's string resource id, so the helper does not
		// depend on menu order; if no item matches, the test fails.
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			if (dialog.getListView().getAdapter().getItemId(i) == action) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no menu item " + action);
	}

	private static MRIMMessage last(MRIMProfile profile, String contact) {
		MRIMChatSession session = (MRIMChatSession) AppHost.service().getImChatSession(1, profile.getImProfileId(), contact);
		Vector<MRIMMessage> messages = session == null ? null : session.getMrimMessages();
		// Returns null when there is no session or no message, so callers can wait for a first
		// message.
		return messages == null || messages.isEmpty() ? null : messages.lastElement();
	}

	private static File file(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size gives the same bytes for a given size on every run, so two
		// files of equal size would have equal content.
		new Random(size).nextBytes(data);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// Named files in the cache directory are overwritten by each call with the same name.
		Files.write(file.toPath(), data);
		return file;
	}

	/** alice picks the files in the file browser; bob's chat shows the request. */
	private static void offer(MrimChatActivity aliceChat, MrimChatActivity bobChat, File... files) throws Exception {
		menu(aliceChat, R.string.contact_action_send_file);
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			paths[i] = files[i].getPath();
		}
		// The chosen paths come back under the file browser's extra key.
		Intent picked = new Intent().putExtra("ru.alverex.instantmessanger.filebrowser.paths", paths);
		// The next started activity is the file browser that the menu action opened.
		shadowOf(aliceChat).receiveResult(shadowOf(aliceChat).getNextStartedActivity(), Activity.RESULT_OK, picked);
		View request = bobChat.findViewById(R.id.file_transfer_recv_layout_accept_decline);
		assertTrue(AppHost.waitFor(request::isShown, 10000));
	}

	/** bob accepts; returns the saved files once both sides report success; notes the route of the sending. */
	private File[] accept(MrimChatActivity bobChat) throws Exception {
		View request = bobChat.findViewById(R.id.file_transfer_recv_layout_accept_decline);
		assertTrue(AppHost.waitFor(request::isShown, 10000));
		// Both sessions are held here before the click so their states can still be polled if the
		// profiles later clear them.
		FileReceiverProtocol receiver = mBob.getCurrentFileReceiverSession();
		FileSenderProtocol sender = mAlice.getCurrentFileSenderSession();
		bobChat.findViewById(R.id.file_transfer_recv_accept).performClick();
		assertTrue(AppHost.waitFor(() -> {
			// Each poll stores the sender's state unless it is already success, so mSendingState
			// ends as the last state before success.
			mSendingState = sender.getState() == FileSenderProtocol.STATE_SEND_COMPLETED_SUCCESS ? mSendingState : sender.getState();
			return receiver.getState() == FileReceiverProtocol.STATE_RECEIVING_COMPLETE_SUCCESS && sender.getState() == FileSenderProtocol.STATE_SEND_COMPLETED_SUCCESS;
		}, 20000));
		// On success, Bob's chat offers to open the files.
		assertTrue(bobChat.findViewById(R.id.file_transfer_recv_layout_open_yes_no).isShown());
		String[] names = receiver.getFilesNamesAvailable();
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each file is located by a name the receiver reports and by its save directory.
			files[i] = new File(receiver.getDirToSaveFiles(), names[i]);
		}
		return files;
	}

	private static void assertSameFiles(File[] sent, File[] received) throws Exception {
		assertEquals(sent.length, received.length);
		for (File file : sent) {
			// Each sent file is looked up by its own name in the folder of the first received
			// file, so all files must land in one folder under their original names.
			File saved = new File(received[0].getParentFile(), file.getName());
			assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath()));
		}
	}

}
