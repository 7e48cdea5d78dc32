/*
 * Runs the MRIM client end to end under Robolectric: each test starts the app through AppHost, can
 * build a second IMService to act as the other party, and brings accounts online through the
 * helpers below before checking statuses, dialogs, toasts and started activities. setUp starts
 * HttpStub and resets it and MrimServer before every test, and tearDown disconnects every profile
 * of both services, so no connection outlives its test. Asynchronous effects are observed with
 * await, which polls a condition for up to 10000 ms and fails the test if it never holds. Dialogs
 * are driven by taking the latest AlertDialog, filling a view by id and pressing its positive
 * button, after which the main looper is pumped.
 */
package ru.alverex.instantmessanger.mrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.alverex.AppHost;
import ru.alverex.R;
import ru.alverex.instantmessanger.IMChatSession;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActionHandleMrimAuthRequest;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActivity;
import ru.alverex.instantmessanger.activities.main.NotificationActivity;
import ru.alverex.instantmessanger.mrim.activities.anketa.MrimSearchContacts;
import ru.alverex.instantmessanger.mrim.activities.preferences.AccountManagementActivity;
import stubs.HttpStub;
import stubs.MrimServer;

/**
 * The MRIM session jobs run from the app's start against the in-process stand-ins: the app's
 * service is one client, a second IMService the other side. Native graphics decode the avatars;
 * it also keeps every test in one sandbox, so the stand-ins' ports are bound once.
 */
@RunWith(RobolectricTestRunner.class)
public class MrimSessionJobsTest {

	/**
	 * The tests expect the server to know these accounts, for example Alice's list holding Bob in
	 * "Friends" and Carol in "Work".
	 */
	private static final String ALICE = "alice@mail.ru";
	private static final String BOB = "bob@inbox.ru";
	private static final String CAROL = "carol@bk.ru";
	private static final String DAVE = "dave@list.ru";

	/**
	 * mList and mApp are set by startApp; mOther stays null unless a second client is asked for,
	 * and tearDown skips null services.
	 */
	private ContactListActivity mList;
	private IMService mApp;
	private IMService mOther;

	@Before
	public void setUp() throws Exception {
		// The resets that follow clear state left by the previous test, so each test begins from
		// the same server data.
		HttpStub.start();
		MrimServer.reset();
		HttpStub.reset();
	}

	@After
	public void tearDown() {
		// A test that never calls startApp leaves both fields null, and nothing is disconnected.
		for (IMService service : new IMService[] { mApp, mOther }) {
			if (service != null) {
				service.disconnectAllProfilesFromServers();
			}
		}
	}

	/** The app from its launcher intent, and an initialized second client before any account exists. */
	private void startApp(boolean secondClient) throws Exception {
		mList = AppHost.startApp();
		mApp = AppHost.service();
		if (secondClient) {
			// The second service is built directly rather than through the launcher, so it is
			// initialized by hand; the wait keeps any account from being added before
			// initialization finishes.
			mOther = Robolectric.buildService(IMService.class).create().get();
			mOther.initialize();
			await(mOther::isImServiceInitialized);
		}
	}

	/** Adds the account as the account screen does and asks for online as its connect dialog does. */
	private static MRIMProfile connect(IMService service, String email, String password) throws Exception {
		// connect returns right after asking for online, without waiting for the login, which the
		// wrong-password test needs because that login never succeeds.
		MRIMProfile profile = (MRIMProfile) service.createIMProfile(1, email, password, false);
		profile.setBaseStatus(MRIMProfile.STATUS_ONLINE);
		return profile;
	}

	/**
	 * Adds the wait for isConnectedToServer, so a login that never completes fails the test after
	 * 10 s.
	 */
	private static MRIMProfile online(IMService service, String email, String password) throws Exception {
		MRIMProfile profile = connect(service, email, password);
		await(profile::isConnectedToServer);
		return profile;
	}

	/**
	 * Going offline and back online forces a fresh login, so later assertions read the contact
	 * list as the server now holds it, not only local state.
	 */
	private static void relogin(MRIMProfile profile) throws Exception {
		profile.setBaseStatus(MRIMProfile.STATUS_OFFLINE);
		profile.setBaseStatus(MRIMProfile.STATUS_ONLINE);
		await(profile::isConnectedToServer);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// waitFor returns false on timeout; asserting it turns a condition that never holds into a
		// test failure rather than a silent pass.
		assertTrue(AppHost.waitFor(condition, 10000));
	}

	private static int status(MRIMProfile profile, String contact) {
		MRIMContact c = profile.getMrimContact(contact);
		// -1 is returned when the profile has no such contact, so callers compare statuses without
		// a null check.
		return c == null ? -1 : c.getStatus();
	}

	private static String latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty string stands for no dialog or a dismissed one, so an equals check inside await
		// keeps polling until the expected message is showing.
		return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static AlertDialog fill(int viewId, String text) {
		// Works on the most recent dialog only, so it must be called right after the action that
		// opens that dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(viewId)).setText(text);
		return dialog;
	}

	private static void clickOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pumping after the click lets work posted by the button's handler run before the test
		// goes on.
		AppHost.pump();
	}

	/** A long press on the contact's row, then the action of its context menu. */
	private ContextMenuBuilder contactAction(MRIMContact contact, int actionId) {
		// A bare View tagged with the contact plays the long-pressed row; the tag carries the
		// contact the menu is built for.
		View row = new View(mList);
		row.setTag(contact);
		ContextMenuBuilder menu = new ContextMenuBuilder(mList);
		mList.onCreateContextMenu(menu, row, null);
		// The action is selected only when the menu offers it; the menu is returned so a test can
		// check that an item is absent.
		if (menu.findItem(actionId) != null) {
			mList.onContextItemSelected(new RoboMenuItem(actionId));
		}
		return menu;
	}

	private boolean listShows(Object item) {
		ListAdapter adapter = ((ListView) mList.findViewById(R.id.contact_list_list_view)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Compares by identity, so it finds only the very object held by the profile, not an
			// equal copy.
			if (adapter.getItem(i) == item) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void connectSetStatusDisconnect() throws Exception {
		startApp(true);
		MRIMProfile bob = online(mOther, BOB, "bob-pass");
		MRIMProfile alice = online(mApp, ALICE, "alice-pass");
		assertEquals("Alice", alice.getImProfileName());
		assertEquals("Friends", alice.getMrimContact(BOB).getImGroup().getGroupName());
		assertEquals("Work", alice.getMrimContact(CAROL).getImGroup().getGroupName());
		assertEquals(MRIMProtocol.MRIM_STATUS_ONLINE, status(alice, BOB));
		// Both effects arrive asynchronously: the list rendering Carol and Bob's side seeing Alice
		// online.
		await(() -> listShows(alice.getMrimContact(CAROL)) && status(bob, ALICE) == MRIMProtocol.MRIM_STATUS_ONLINE);

		alice.setBaseStatus(MRIMProfile.STATUS_AWAY);
		await(() -> status(bob, ALICE) == MRIMProtocol.MRIM_STATUS_AWAY);
		assertEquals(MRIMProfile.STATUS_AWAY, alice.getConfiguredStatus());

		alice.setBaseStatus(MRIMProfile.STATUS_OFFLINE);
		await(() -> status(bob, ALICE) == MRIMProtocol.MRIM_STATUS_OFFLINE);
		assertEquals(MRIMProfile.STATUS_OFFLINE, alice.getConfiguredStatus());
		assertFalse(alice.isReconnectionInProgress());

		// Invisible, chosen while offline: the login never reports Alice online.
		List<Integer> reported = new ArrayList<>();
		// Collects arg1 of every message whose what is 27; the test reads these as reported
		// statuses and checks STATUS_ONLINE never appears among them.
		mApp.registerListener(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 27) {
					reported.add(msg.arg1);
				}
			}
		});
		alice.setBaseStatus(MRIMProfile.STATUS_INVISIBLE);
		// Waiting for both the connection and the configured status makes sure the invisible login
		// has finished before the reported values are checked.
		await(() -> alice.isConnectedToServer() && alice.getConfiguredStatus() == MRIMProfile.STATUS_INVISIBLE);
		assertFalse(reported.toString(), reported.contains(MRIMProfile.STATUS_ONLINE));
	}

	@Test
	public void contactStatusesSeenByTheOtherSide() throws Exception {
		startApp(true);
		MRIMProfile bob = online(mOther, BOB, "bob-pass");
		bob.setBaseStatus(MRIMProfile.STATUS_AWAY);
		MRIMProfile alice = online(mApp, ALICE, "alice-pass");
		// the status in the contact list, then each change
		await(() -> status(alice, BOB) == MRIMProtocol.MRIM_STATUS_AWAY);
		// Carol has no connected client in this test, so she must show as offline.
		assertFalse(alice.getMrimContact(CAROL).isImContactOnline());
		bob.setBaseStatus(MRIMProfile.STATUS_ONLINE);
		await(() -> status(alice, BOB) == MRIMProtocol.MRIM_STATUS_ONLINE);
		bob.setBaseStatus(MRIMProfile.STATUS_OFFLINE);
		// After Bob goes offline only online-ness is checked, not a particular status value.
		await(() -> !alice.getMrimContact(BOB).isImContactOnline());
	}

	@Test
	public void wrongPasswordShowsAlertAndIsNotRetried() throws Exception {
		startApp(false);
		MRIMProfile alice = connect(mApp, ALICE, "wrong-pass");
		// The expected text is the invalid-login string, a newline, then the account email.
		await(() -> latestAlert().equals(mApp.getString(R.string.contact_list_invalid_login) + "\n" + ALICE));
		// A further 500 ms of looper time gives any retry a chance to start; the three asserts
		// then show none did.
		AppHost.run(500);
		assertFalse(alice.isConnectedToServer());
		assertFalse(alice.isConnecting());
		assertFalse(alice.isReconnectionInProgress());
		// its button opens the account's edit dialog
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		// The alert's button starts AccountManagementActivity with the account email in the
		// "improfileid" extra.
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AccountManagementActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(ALICE, edit.getStringExtra("improfileid"));
	}

	@Test
	public void doubleLogin() throws Exception {
		startApp(true);
		MRIMProfile alice = online(mApp, ALICE, "alice-pass");
		// Logging the same account in from the second service ends the first session; it must then
		// stay down without starting a reconnection, while the newer session stays connected.
		MRIMProfile elsewhere = online(mOther, ALICE, "alice-pass");
		await(() -> latestAlert().equals("Account " + ALICE + " signed in elsewhere"));
		assertFalse(alice.isConnectedToServer());
		assertFalse(alice.isReconnectionInProgress());
		assertTrue(elsewhere.isConnectedToServer());
	}

	@Test
	public void findByEmailAddWithAuthorizationRequestAndGrant() throws Exception {
		startApp(true);
		MRIMProfile carol = online(mOther, CAROL, "carol-pass");
		MRIMProfile dave = online(mApp, DAVE, "dave-pass");
		// The search item opens a find-by-email dialog, which is filled with Carol's address and
		// confirmed.
		mList.onOptionsItemSelected(new RoboMenuItem(R.string.contactlistmenu_contacts_submenu_search));
		AlertDialog find = fill(R.id.find_contact_by_email_dialog_email, CAROL);
		clickOk(find);
		// the anketa found fills the add dialog
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != find);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(CAROL, ((TextView) add.findViewById(R.id.add_contact_dialog_email_edit)).getText().toString());
		assertEquals("Carol", ((TextView) add.findViewById(R.id.add_contact_dialog_name_edit)).getText().toString());
		clickOk(fill(R.id.add_contact_dialog_text_edit, "Hi, it is Dave"));
		await(() -> dave.getMrimContact(CAROL) != null);
		// Dave's new contact stays unauthorized until Carol grants the request.
		assertTrue(dave.getMrimContact(CAROL).isUnauthorized());
		assertEquals(mApp.getString(R.string.contact_successfully_added), ShadowToast.getTextOfLatestToast());

		// the other side's delayed action, accepted as its dialog does
		await(() -> !mOther.getContactListDelayedActions().isEmpty());
		// The request waits on the second service as a delayed action; removing it and sending the
		// authorization from Carol's profile does what accepting its dialog does.
		ContactListActionHandleMrimAuthRequest request = (ContactListActionHandleMrimAuthRequest) mOther.getContactListDelayedActions().remove(0);
		assertEquals(DAVE, request.getContactId());
		assertEquals("Dave", request.getNickname());
		assertEquals("Hi, it is Dave", request.getAuthMessage());
		mOther.sendMrimAuthorize(carol.getImProfileId(), request.getContactId());
		await(() -> !dave.getMrimContact(CAROL).isUnauthorized() && dave.getMrimContact(CAROL).isImContactOnline());
	}

	@Test
	public void searchFormReturnsItsParameters() throws Exception {
		// Runs without startApp, so both services stay null and tearDown does nothing.
		MrimSearchContacts form = Robolectric.setupActivity(MrimSearchContacts.class);
		((TextView) form.findViewById(R.id.mrim_find_contact_name_edit)).setText("bob");
		((Spinner) form.findViewById(R.id.mrim_find_contact_domen_value)).setSelection(1);
		((Spinner) form.findViewById(R.id.mrim_find_contact_gender_value)).setSelection(1);
		((TextView) form.findViewById(R.id.mrim_find_contact_age_min_value)).setText("18");
		form.findViewById(R.id.find_contact_start).performClick();
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Intent search = shadowOf(form).getResultIntent();
		assertEquals("bob", search.getStringExtra(MrimSearchContacts.RESULT_USER));
		assertEquals("@inbox.ru", search.getStringExtra(MrimSearchContacts.RESULT_DOMAIN));
		assertEquals("1", search.getStringExtra(MrimSearchContacts.RESULT_SEX));
		assertEquals("18", search.getStringExtra(MrimSearchContacts.RESULT_DATE1));
		assertFalse(search.hasExtra(MrimSearchContacts.RESULT_DATE2));
	}

	@Test
	public void renameContact() throws Exception {
		startApp(false);
		MRIMProfile alice = online(mApp, ALICE, "alice-pass");
		contactAction(alice.getMrimContact(BOB), R.string.contact_action_rename);
		// A Cyrillic name checks that non-ASCII text survives the round trip to the server.
		clickOk(fill(R.id.rename_contact_new_name_edit, "Борис"));
		await(() -> "Борис".equals(alice.getMrimContact(BOB).getImContactName()));
		Intent note = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), note.getComponent().getClassName());
		assertEquals(mApp.getString(R.string.operation_success), note.getStringExtra("message"));
		// The name must still be the new one after relogin, showing the rename reached the server
		// and not just the local contact.
		relogin(alice);
		assertEquals("Борис", alice.getMrimContact(BOB).getImContactName());
	}

	@Test
	public void microblogShownFromContactMenuOnceThereIsAPost() throws Exception {
		startApp(true);
		MRIMProfile bob = online(mOther, BOB, "bob-pass");
		MRIMProfile alice = online(mApp, ALICE, "alice-pass");
		// Before any post the menu lacks the microblog item, so contactAction selects nothing and
		// findItem returns null.
		assertNull(contactAction(alice.getMrimContact(BOB), R.string.contact_action_show_microblog).findItem(R.string.contact_action_show_microblog));
		mOther.handleMrimPostMicroblog(bob, "Going to the sea");
		await(() -> "Going to the sea".equals(alice.getMrimContact(BOB).getMrimContactBlogStatus().getText()));
		contactAction(alice.getMrimContact(BOB), R.string.contact_action_show_microblog);
		// Choosing the item once a post exists shows the post text as the alert message.
		assertEquals("Going to the sea", latestAlert());
	}

	@Test
	public void deleteContact() throws Exception {
		startApp(false);
		MRIMProfile alice = online(mApp, ALICE, "alice-pass");
		MRIMContact carol = alice.getMrimContact(CAROL);
		// Waiting for the row first makes the delete act on a contact the list already shows.
		await(() -> listShows(carol));
		contactAction(carol, R.string.contact_action_delete);
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		await(() -> alice.getMrimContact(CAROL) == null && !listShows(carol));
		relogin(alice);
		// Relogin confirms the server dropped Carol while keeping Bob.
		assertNull(alice.getMrimContact(CAROL));
		assertNotNull(alice.getMrimContact(BOB));
	}

	@Test
	public void contactDeletedOnAnotherDeviceStillReachesItsOpenChat() throws Exception {
		startApp(true);
		MRIMProfile alice = online(mApp, ALICE, "alice-pass");
		// The chat with Bob is opened while Bob is still in Alice's list.
		IMChatSession chat = mApp.createNewImChatSession(1, ALICE, BOB);
		// Alice goes offline before the second service logs in as her, so that login does not end
		// her session as in doubleLogin.
		alice.setBaseStatus(MRIMProfile.STATUS_OFFLINE);
		MRIMProfile elsewhere = online(mOther, ALICE, "alice-pass");
		mOther.handleRemoveContactRequest(elsewhere, elsewhere.getMrimContact(BOB));
		await(() -> elsewhere.getMrimContact(BOB) == null);
		elsewhere.setBaseStatus(MRIMProfile.STATUS_OFFLINE);
		alice.setBaseStatus(MRIMProfile.STATUS_ONLINE);
		await(alice::isConnectedToServer);
		// After reconnecting, Alice's list no longer holds Bob.
		assertNull(alice.getMrimContact(BOB));
		MRIMProfile bob = online(mOther, BOB, "bob-pass");
		mOther.handleSendingTextMessage(mOther.createNewImChatSession(1, BOB, ALICE), "still there?");
		// Bob's message still lands in the chat opened earlier, although he is no longer her
		// contact.
		await(() -> chat.getImMessagesCount() == 1);
	}

	@Test
	public void reconnectsAfterDroppedConnection() throws Exception {
		startApp(false);
		MRIMProfile alice = online(mApp, ALICE, "alice-pass");
		assertTrue(MrimServer.drop(ALICE));
		// The drop must be noticed and a reconnection scheduled before the clock is advanced, or
		// the 10 s idle would have nothing to run.
		await(() -> !alice.isConnectedToServer() && alice.isReconnectionInProgress());
		// the reconnection manager's first retry is due after 10 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await(alice::isConnectedToServer);
		assertFalse(alice.isReconnectionInProgress());
		// The configured status is online again, matching the status before the drop.
		assertEquals(MRIMProfile.STATUS_ONLINE, alice.getConfiguredStatus());
	}

	@Test
	public void avatarsInTheList() throws Exception {
		// The preference is set before the app starts, so the list is created with photos shown.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("contactlist_show_photo", true).commit();
		startApp(false);
		MRIMProfile alice = online(mApp, ALICE, "alice-pass");
		MRIMContact bob = alice.getMrimContact(BOB);
		await(() -> bob.getImContactImage() != null);
		// the stand-in draws each account's picture in a colour of its own
		int colour = java.awt.Color.HSBtoRGB((BOB.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.9f);
		Bitmap image = bob.getImContactImage();
		// Only the centre pixel's RGB is compared, with alpha masked off by 0xFFFFFF; hex strings
		// keep a mismatch readable in the failure message.
		assertEquals(Integer.toHexString(colour & 0xFFFFFF), Integer.toHexString(image.getPixel(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF));
	}

	@Test
	public void statisticsUploadAndNewVersionAlert() throws Exception {
		// Set before startApp, so the version check after login sees 1.1 as the latest.
		HttpStub.sLatestVersion = "1.1";
		startApp(false);
		online(mApp, ALICE, "alice-pass");
		// The alert shows the new-version string, a newline, then the download address carrying
		// v=1.1.
		await(() -> latestAlert().equals(mApp.getString(R.string.new_version_available) + "\nhttp://stat.example/download?v=1.1"));
		// A positive value shows the app recorded when it last showed this notice.
		assertTrue(mApp.getAppGlobalSettingsLastNewVersionNotificationShow() > 0);
	}

	@Test
	public void addContactErrorCodes() throws Exception {
		startApp(false);
		final List<Integer> codes = new ArrayList<Integer>();
		// Records arg1 of messages whose what is 26; the test compares these with the
		// contact-operation result codes.
		mApp.registerListener(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 26) {
					codes.add(msg.arg1);
				}
			}
		});
		MRIMProfile alice = online(mApp, ALICE, "alice-pass");
		// Bob is already in Alice's list and the second address is unknown, so the two adds are
		// expected to give USER_EXISTS then NO_SUCH_USER, in that order.
		for (String email : new String[] { BOB, "nobody@mail.ru" }) {
			mList.onOptionsItemSelected(new RoboMenuItem(R.id.contactlistmenu_add_contact));
			clickOk(fill(R.id.add_contact_dialog_email_edit, email));
		}
		// Both replies come back asynchronously, so both codes must arrive before anything is
		// asserted.
		await(() -> codes.size() == 2);
		assertEquals(MRIMProtocol.CONTACT_OPER_USER_EXISTS, (int) codes.get(0));
		assertEquals(MRIMProtocol.CONTACT_OPER_NO_SUCH_USER, (int) codes.get(1));
		assertEquals(mApp.getString(R.string.contact_adding_unsuccess), ShadowToast.getTextOfLatestToast());
		// The failed add leaves no contact behind in the profile.
		assertNull(alice.getMrimContact("nobody@mail.ru"));
	}
}
