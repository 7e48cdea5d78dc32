package ru.alverex.instantmessanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.alverex.AppHost;
import ru.alverex.R;
import ru.alverex.instantmessanger.filebrowser.FileBrowserActivity;
import ru.alverex.instantmessanger.filebrowser.FileEntry;
import ru.alverex.instantmessanger.mrim.MRIMProfile;
import stubs.HttpStub;
import stubs.MrimServer;

/**
 * IMService's own jobs from the app's start: what a started service loads and connects by itself,
 * the no-network path, the incoming-message sound, and the file browser the chat opens. A "new
 * service" is created and initialized as the contact list does it when it binds, over the files
 * the app's service wrote (same sandbox, same files and cache directories).
 */
@RunWith(RobolectricTestRunner.class)
public class IMServiceJobsTest {

	private static final String ALICE = "alice@mail.ru";
	private static final String BOB = "bob@inbox.ru";

	/**
	 * Set by startApp; stays null in a test that never calls it.
	 */
	private IMService mApp;
	/**
	 * Set by startNewService, so it is null in every test that does not build a second service.
	 */
	private IMService mNew;

	@Before
	public void setUp() {
		HttpStub.start();
		MrimServer.reset();
		HttpStub.reset();
	}

	@After
	public void tearDown() {
		// Either service may still be connected when a test ends, or may never have been created,
		// so each one is checked for null and then disconnected.
		for (IMService service : new IMService[] { mApp, mNew }) {
			if (service != null) {
				service.disconnectAllProfilesFromServers();
			}
		}
	}

	@Test
	public void profilesAndContactListsComeBackInANewService() throws Exception {
		// Alice goes online so her contact list is fetched, and a second profile of type 2 is
		// added without connecting; the wait on isImServiceInitialized makes the shutdown finish
		// before the new service reads the files.
		startApp();
		online(mApp, ALICE, "alice-pass");
		mApp.createIMProfile(2, "100001", "alice1", false);
		mApp.startShutdown();
		await(() -> !mApp.isImServiceInitialized());
		startNewService();
		assertEquals(2, mNew.getImProfiles().size());
		MRIMProfile alice = (MRIMProfile) mNew.getImProfile(1, ALICE);
		assertEquals("Alice", alice.getImProfileName());
		assertEquals("[Friends/bob@inbox.ru/Bob, Work/carol@bk.ru/Carol]", contacts(alice));
		assertNotNull(mNew.getImProfile(2, "100001"));
		// offline: the list is there without any connection
		AppHost.run(500);
		assertFalse(alice.isConnectedToServer() || alice.isConnecting());
		assertFalse(alice.getMrimContact(BOB).isImContactOnline());
	}

	@Test
	public void profileMarkedForStartupConnectsByItself() throws Exception {
		// The profile is created with connectAtStartup true and is never put online in mApp, so
		// any connection of the new service's profile comes from that flag.
		startApp();
		mApp.createIMProfile(1, ALICE, "alice-pass", true);
		startNewService();
		MRIMProfile alice = (MRIMProfile) mNew.getImProfile(1, ALICE);
		await(alice::isConnectedToServer);
		assertEquals("[Friends/bob@inbox.ru/Bob, Work/carol@bk.ru/Carol]", contacts(alice));
		assertEquals(MRIMProfile.STATUS_ONLINE, alice.getConfiguredStatus());
	}

	@Test
	public void connectedProfileIsRestoredAfterACrash() throws Exception {
		startApp();
		// The profile is online and away, and the forceclosedump file in the cache exists at this
		// point.
		MRIMProfile before = online(mApp, ALICE, "alice-pass");
		before.setBaseStatus(MRIMProfile.STATUS_AWAY);
		assertTrue(new File(mApp.getCacheDir(), "forceclosedump").exists());
		// no startShutdown: the process ends as in a crash and the service starts again
		startNewService();
		MRIMProfile alice = (MRIMProfile) mNew.getImProfile(1, ALICE);
		// With the startup flag false, the connection and away status awaited next cannot come
		// from that flag as in the previous test.
		assertFalse(alice.isConnectAtStartup());
		await(alice::isConnectedToServer);
		assertEquals(MRIMProfile.STATUS_AWAY, alice.getConfiguredStatus());
	}

	@Test
	public void withoutNetworkConnectingFailsAtOnce() throws Exception {
		// Both network types are cleared before startApp, so the service starts with no network.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		startApp();
		// The latest alert after start is the no-accounts question, which is dismissed so
		// latestAlert can see the next one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertFalse(mApp.isNetworkConnectionAvailable());
		// the right password: only the missing network keeps it from the server
		MRIMProfile alice = (MRIMProfile) mApp.createIMProfile(1, ALICE, "alice-pass", false);
		alice.setBaseStatus(MRIMProfile.STATUS_ONLINE);
		// latestAlert gives "" while no alert is showing, so this stays false until the failure
		// message with the login appears.
		await(() -> latestAlert().equals(mApp.getString(R.string.agent_connecting_failed) + "\n" + ALICE));
		AppHost.run(500);
		assertFalse(alice.isConnectedToServer() || alice.isConnecting());
		// Null groups means no contact list was ever loaded.
		assertNull(alice.getImGroups());
	}

	@Test
	public void incomingMessagePlaysItsSoundUnlessSwitchedOff() throws Exception {
		// Registers the incoming sound with a duration of 600000 ms, ten minutes, so a player that
		// starts it is still STARTED when the test counts it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ru.alverex/" + R.raw.sound_incomingmsg),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records the shadow of every MediaPlayer the app creates.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		startApp();
		online(mApp, ALICE, "alice-pass");
		// The chat belongs to Bob's profile and is addressed to ALICE, so each message Bob sends
		// arrives in Alice's session that received() reads.
		IMChatSession bobChat = mApp.createNewImChatSession(1, online(mApp, BOB, "bob-pass").getImProfileId(), ALICE);
		mApp.handleSendingTextMessage(bobChat, "one");
		await(() -> received() == 1);
		assertEquals(1, incomingSoundsStarted(players));
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("preference_sounds_incoming_message", false).commit();
		mApp.handleSendingTextMessage(bobChat, "two");
		await(() -> received() == 2);
		// Gives a late sound 200 ms to start; the count stays 1 because the first player is still
		// playing its ten-minute sound and no second player has started.
		AppHost.run(200);
		assertEquals(1, incomingSoundsStarted(players));
	}

	@Test
	public void fileBrowserReturnsTheTwoFilesPicked() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "docs");
		// Ages of 1, 2 and 3 minutes make a.txt the newest and c.txt the oldest, so the list is
		// expected as a, b, c.
		File a = file(docs, "a.txt", 1), c = file(docs, "c.txt", 3);
		file(docs, "b.jpg", 2);
		// the extras of MrimChatActivity's "send file" action
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class).putExtra("contactId", "Bob");
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
		assertEquals("[docs]", names(browser));
		assertFalse(browser.findViewById(R.id.action_back).isEnabled());
		assertFalse(browser.findViewById(R.id.action_ok).isEnabled());
		browser.getListView().performItemClick(null, 0, 0);
		assertEquals("newest first", "[a.txt, b.jpg, c.txt]", names(browser));
		assertTrue(browser.findViewById(R.id.action_back).isEnabled());
		// Picks c.txt at row 2 and then a.txt at row 0, leaving b.jpg unpicked; the result is
		// expected in click order, with c first and a second.
		browser.getListView().performItemClick(null, 2, 2);
		browser.getListView().performItemClick(null, 0, 0);
		assertTrue(browser.findViewById(R.id.action_ok).isEnabled());
		assertEquals(browser.getString(R.string.filebrowser_files_selected_count) + " 2", browser.<TextView>findViewById(R.id.files_count).getText().toString());
		browser.findViewById(R.id.action_ok).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(latestAlert().contains(browser.getString(R.string.filebrowser_recepient_title) + " Bob"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertArrayEquals(new String[] { c.getAbsolutePath(), a.getAbsolutePath() },
				shadowOf(browser).getResultIntent().getStringArrayExtra("ru.alverex.instantmessanger.filebrowser.paths"));
	}

	private void startApp() throws Exception {
		AppHost.startApp();
		mApp = AppHost.service();
	}

	/** A second start of the service: created, then initialized as the contact list does on binding. */
	private void startNewService() throws Exception {
		// The service is built without binding, so AppHost.service() still points at mApp.
		mNew = Robolectric.buildService(IMService.class).create().get();
		mNew.initialize();
		await(mNew::isImServiceInitialized);
	}

	/**
	 * Waits for the contact list as well as the connection, because a profile can be connected
	 * while its list is still null.
	 */
	private static MRIMProfile online(IMService service, String email, String password) throws Exception {
		MRIMProfile profile = (MRIMProfile) service.createIMProfile(1, email, password, false);
		profile.setBaseStatus(MRIMProfile.STATUS_ONLINE);
		await(() -> profile.isConnectedToServer() && profile.getImContacts() != null);
		return profile;
	}

	/**
	 * Ten seconds of pumping; a timeout becomes an assertion failure instead of a false return.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		assertTrue(AppHost.waitFor(condition, 10000));
	}

	private static String contacts(IMProfile profile) {
		List<String> contacts = new ArrayList<String>();
		for (IMContact contact : profile.getImContacts()) {
			contacts.add(contact.getImGroup().getGroupName() + "/" + contact.getImContactId() + "/" + contact.getImContactName());
		}
		return contacts.toString();
	}

	private static String latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns "" for a missing or hidden dialog, so callers can use equals or contains without
		// a null check.
		return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private int received() {
		IMChatSession session = mApp.getImChatSession(1, ALICE, BOB);
		// Alice's session with Bob may not exist before the first message arrives, and that case
		// counts as 0.
		return session == null ? 0 : session.getImMessagesCount();
	}

	private static int incomingSoundsStarted(List<ShadowMediaPlayer> players) {
		int count = 0;
		for (ShadowMediaPlayer player : players) {
			// Only players of the incoming sound that are still in STARTED count, so players of
			// other sounds are not included.
			count += player.getSourceResId() == R.raw.sound_incomingmsg && player.getState() == ShadowMediaPlayer.State.STARTED ? 1 : 0;
		}
		return count;
	}

	/** A file of the given age in minutes. */
	private static File file(File dir, String name, int minutesOld) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		new FileOutputStream(file).close();
		// The modification time is set back by minutesOld minutes; for example, 3 gives now minus
		// 180000 ms.
		file.setLastModified(System.currentTimeMillis() - minutesOld * 60000L);
		return file;
	}

	/** The entries the browser lists once its directory scan is done. */
	private static String names(FileBrowserActivity browser) throws Exception {
		// Polls until the browser has an adapter and fails the test after ten seconds.
		await(() -> browser.getListAdapter() != null);
		ListAdapter adapter = browser.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((FileEntry) adapter.getItem(i)).getFileName());
		}
		return names.toString();
	}
}
