/*
 * Exercises ICQ sign-on, status, contact-list editing and authorization scenarios against the
 * local servers, acting mostly through ContactListActivity as a user would. setUp starts and
 * resets the HTTP and ICQ servers, then starts the app and keeps its list screen and service in
 * fields the helpers share. contextAction reproduces the list's long press by tagging a bare View
 * with the profile or contact and passing it to the list's own context-menu callbacks; pickInGrid
 * and the dialog buttons then answer whatever dialog that item opened. Results are read back from
 * the profiles' contact objects through seesStatus, alertShows and waits bounded by WAIT, and
 * relogin checks that changes survive a fresh sign-on.
 */
package ru.alverex.instantmessanger.icq;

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
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.alverex.AppHost;
import ru.alverex.R;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActivity;
import ru.alverex.instantmessanger.activities.main.NotificationActivity;
import ru.alverex.instantmessanger.icq.activities.ICQChatActivity;
import ru.alverex.instantmessanger.icq.activities.ICQUserInfoForm;
import stubs.HttpStub;
import stubs.IcqServer;

/**
 * The ICQ session and contact-list jobs, from the app's start against the in-process IcqServer
 * (accounts of stubs/icq-accounts.txt: Alice 100001 lists Bob and Carol, Carol requires
 * authorization, Dave lists nobody). The user's side is driven through the contact list's menus and
 * dialogs and the screens it starts, with the extras it passes.
 */
@RunWith(RobolectricTestRunner.class)
public class IcqSessionJobsTest {

	/**
	 * Upper bound in milliseconds for every poll; a wait that runs out returns false and the
	 * surrounding assertTrue fails.
	 */
	private static final long WAIT = 10000;

	/**
	 * The list screen returned by startApp; every menu, dialog and started-activity check goes
	 * through it.
	 */
	private ContactListActivity mList;
	private IMService mService;

	@Before
	public void setUp() throws Exception {
		// Both servers are reset after starting, so each test begins from the account file's
		// state.
		HttpStub.start();
		HttpStub.reset();
		IcqServer.start();
		IcqServer.reset();
		mList = AppHost.startApp();
		mService = AppHost.service();
	}

	@Test
	public void connectLoadsTheServerContactList() throws Exception {
		ICQProfile alice = (ICQProfile) mService.createIMProfile(2, "100001", "alice1", false);
		contextAction(alice, R.string.contact_list_select_profile_status);
		// Position 1 of the status grid is the choice that brings the profile online.
		pickInGrid(1);
		assertTrue(AppHost.waitFor(() -> alice.isConnectedToServer() && alice.getStatus() == ICQProfile.STATUS_ONLINE, WAIT));
		assertFalse(alice.getStatusUndetermined());
		// The UIN is kept as a number, so it compares with the int 100001, not the login string.
		assertEquals(100001, alice.getUin());
		assertEquals("Bob", alice.getIcqContact("100002").getImContactName());
		assertEquals("General", alice.getIcqContact("100002").getImGroup().getGroupName());
		// Carol is listed but needs authorization, and 100004 (Dave) is not on Alice's server list
		// at all.
		assertTrue(alice.getIcqContact("100003").getNotAuthorized());
		assertNull(alice.getIcqContact("100004"));
	}

	@Test
	public void wrongPasswordShowsTheInvalidLoginAlert() throws Exception {
		ICQProfile bob = (ICQProfile) mService.createIMProfile(2, "100002", "wrong", false);
		bob.setBaseStatus(ICQProfile.STATUS_ONLINE);
		// The alert text is the invalid-login string, a line break, then the UIN.
		assertTrue(alertShows(mList.getString(R.string.contact_list_invalid_login) + "\n100002"));
		assertFalse(bob.isConnectedToServer());
		assertTrue(bob.getIcqProtocolA().isImProtocolDisconnected());
		// A wrong password shows only the alert, unlike the too-many-attempts case in
		// loginErrorCodes, which starts NotificationActivity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void setStatusIsConfirmedAndSeenByTheContact() throws Exception {
		ICQProfile alice = online("100001", "alice1");
		ICQProfile bob = online("100002", "bob2");
		// Bob first sees Alice at status 0 before the change.
		assertTrue(seesStatus(bob, "100001", 0));
		contextAction(alice, R.string.contact_list_select_profile_status);
		// Position 2 sets Alice away; the server must confirm it, clearing the undetermined flag,
		// and Bob must see status 1.
		pickInGrid(2);
		assertTrue(AppHost.waitFor(() -> alice.getStatus() == ICQProfile.STATUS_AWAY && !alice.getStatusUndetermined(), WAIT));
		assertTrue(seesStatus(bob, "100001", 1));
		assertTrue(alice.isConnectedToServer());
	}

	@Test
	public void contactStatusesFollowTheContact() throws Exception {
		ICQProfile alice = online("100001", "alice1");
		ICQProfile bob = online("100002", "bob2");
		// Each row holds the base status Bob sets, the status Alice must then see for him, and the
		// resource of the name Alice's contact entry must report.
		int[][] statuses = { { 6, 0x13, R.string.mrim_contact_status_name_dnd }, { 5, 0x20, R.string.mrim_contact_status_name_chatready },
				{ 4, -1, R.string.mrim_contact_status_name_offlien }, { 2, 0, R.string.mrim_contact_status_name_online } };
		for (int[] s : statuses) {
			bob.setBaseStatus(s[0]);
			assertTrue("status " + s[0], seesStatus(alice, "100002", s[1]));
			// the name in the history screen's header
			assertEquals(mList.getString(s[2]), alice.getIcqContact("100002").getIcqContactStatusName());
		}
		// After the last row Bob is online again, while Carol, who never logged in, is not.
		assertTrue(alice.getIcqContact("100002").isImContactOnline());
		assertFalse(alice.getIcqContact("100003").isImContactOnline());
	}

	@Test
	public void privateStatusHidesFromEveryone() throws Exception {
		ICQProfile alice = online("100001", "alice1");
		ICQProfile bob = online("100002", "bob2");
		contextAction(bob, R.string.icq_contact_status_name_private_status_submenu);
		// Position 1 hides Bob from Alice and stores private status 2; position 0 below brings him
		// back at status 0.
		pickInGrid(1);
		assertTrue(seesStatus(alice, "100002", -1));
		assertEquals(2, bob.getPrivateStatus());
		contextAction(bob, R.string.icq_contact_status_name_private_status_submenu);
		pickInGrid(0);
		assertTrue(seesStatus(alice, "100002", 0));
	}

	@Test
	public void xStatusIsSeenAndItsTextRequestedWhenTheChatOpens() throws Exception {
		ICQProfile alice = online("100001", "alice1");
		ICQProfile bob = online("100002", "bob2");
		// Position 5 opens a dialog; cancelling it must leave the x-status string as it was.
		String before = bob.getXStatusStr();
		contextAction(bob, R.string.contact_list_contact_xtraz);
		pickInGrid(5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("cancelled: unchanged", before, bob.getXStatusStr());
		contextAction(bob, R.string.contact_list_contact_xtraz);
		pickInGrid(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.xTitle)).setText("At work");
		((TextView) dialog.findViewById(R.id.xText)).setText("Back at six");
		// Position 3 with a title and text; Alice's entry for Bob reports a non-null isXtraz once
		// it arrives.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ICQContact bobAtAlice = alice.getIcqContact("100002");
		assertTrue(AppHost.waitFor(() -> bobAtAlice.isXtraz() != null, WAIT));
		String[] guids = mList.getResources().getStringArray(R.array.icq_protocol_x_status_guids);
		// The expected number is the hex digits from index 28 on of the fourth GUID in the
		// resource array, parsed as base 16.
		assertEquals(Integer.parseInt(guids[3].substring(28), 16), bobAtAlice.getXtrazStatus());
		// Opening Bob's chat is what makes Alice ask for the x-status text; the header then fills
		// with the title.
		ICQChatActivity chatActivity = Robolectric.buildActivity(ICQChatActivity.class, contactIntent(ICQChatActivity.class, bobAtAlice)).setup().get();
		TextView header = chatActivity.findViewById(R.id.xtraz_msg_title);
		assertTrue("header", AppHost.waitFor(() -> "At work".equals(header.getText().toString()), WAIT));
		assertEquals("Back at six", bobAtAlice.getXtrazMessage());
		// The profile id passed here is Alice's UIN string, the same value contactIntent takes
		// from the contact.
		ICQChatSession chat = (ICQChatSession) mService.getImChatSession(2, "100001", "100002");
		// The text also lands in the chat as a message ending with the title, a line break and the
		// body.
		assertTrue(chat.getIcqMessages().lastElement().getContent().endsWith("At work\nBack at six"));
	}

	@Test
	public void disconnectGoesOfflineForBothSides() throws Exception {
		ICQProfile alice = online("100001", "alice1");
		ICQProfile bob = online("100002", "bob2");
		assertTrue(seesStatus(alice, "100002", 0));
		contextAction(bob, R.string.contact_list_select_profile_status);
		pickInGrid(0);
		// Choosing position 0 must disconnect Bob's protocol, set him offline and mark his own
		// contacts at -1.
		assertTrue(AppHost.waitFor(() -> bob.getIcqProtocolA().isImProtocolDisconnected(), WAIT));
		assertEquals(ICQProfile.STATUS_OFFLINE, bob.getStatus());
		assertEquals(-1, bob.getIcqContact("100001").getStatus());
		assertTrue(seesStatus(alice, "100002", -1));
		// After a second more Bob must still be off, so nothing reconnects him on its own.
		AppHost.run(1000);
		assertFalse(bob.isConnectedToServer());
	}

	@Test
	public void doubleLoginClosesTheOlderSession() throws Exception {
		ICQProfile alice = online("100001", "alice1");
		// A second IMService plays another device signing into the same account.
		IMService elsewhere = Robolectric.buildService(IMService.class).create().get();
		ICQProfile second = (ICQProfile) elsewhere.createIMProfile(2, "100001", "alice1", false);
		second.setBaseStatus(ICQProfile.STATUS_ONLINE);
		// The newer session stays connected while the older one is dropped and offline, and the
		// alert names the UIN after the double-login text.
		assertTrue(AppHost.waitFor(() -> second.isConnectedToServer() && !alice.isConnectedToServer(), WAIT));
		assertTrue(alertShows(mList.getString(R.string.double_login_part1) + " 100001"));
		assertEquals(ICQProfile.STATUS_OFFLINE, alice.getStatus());
		AppHost.run(2000);
		assertTrue(second.isConnectedToServer());
		assertFalse(alice.isConnectedToServer());
	}

	@Test
	public void contactInfoShowsTheMetaInfoAndBuddyIcon() throws Exception {
		// Photos are switched on before Alice connects, so the info form also loads Bob's buddy
		// icon.
		PreferenceManager.getDefaultSharedPreferences(mList).edit().putBoolean("contactlist_show_photo", true).commit();
		ICQProfile alice = online("100001", "alice1");
		Intent intent = contactIntent(ICQUserInfoForm.class, alice.getIcqContact("100002")).putExtra("contactnickname", "Bob");
		ICQUserInfoForm form = Robolectric.buildActivity(ICQUserInfoForm.class, intent).setup().get();
		// Waits for the first name, then reads the other fields at once, relying on the same reply
		// filling them all.
		assertTrue(AppHost.waitFor(() -> "Boris".equals(text(form, R.id.icq_contact_info_contact_firstname)), WAIT));
		assertEquals("Bergman", text(form, R.id.icq_contact_info_contact_lastname));
		assertEquals("bob@example.com", text(form, R.id.icq_contact_info_contact_email));
		assertEquals("29", text(form, R.id.icq_contact_info_contact_age));
		assertEquals(form.getString(R.string.mrim_contact_info_contact_sex_male), text(form, R.id.icq_contact_info_contact_gender));
		assertEquals("2/11/1996", text(form, R.id.icq_contact_info_contact_birthday));
		assertEquals(form.getString(R.string.no), text(form, R.id.icq_contact_info_contact_authrequired));
		ImageView avatar = (ImageView) form.findViewById(R.id.icq_contact_info_avatar);
		// The avatar must become a bitmap with non-zero width.
		assertTrue(AppHost.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable, WAIT));
		assertTrue(((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() > 0);
	}

	@Test
	public void addContactThroughTheInfoForm() throws Exception {
		ICQProfile dave = online("100004", "dave4");
		// Dave lists nobody, so Alice is added fresh and, needing no authorization, comes in
		// authorized.
		addThroughTheList("100001", "Ally");
		assertTrue(AppHost.waitFor(() -> dave.getIcqContact("100001") != null, WAIT));
		assertEquals("Ally", dave.getIcqContact("100001").getImContactName());
		assertFalse(dave.getIcqContact("100001").getNotAuthorized());
		addThroughTheList("100003", "Caro");
		assertTrue(AppHost.waitFor(() -> dave.getIcqContact("100003") != null, WAIT));
		// Carol requires authorization, so she is added but marked not authorized.
		assertTrue(dave.getIcqContact("100003").getNotAuthorized());
		assertEquals("Caro", dave.getIcqContact("100003").getImContactName());
		// Both names and Carol's flag must come back from the server after signing on again.
		relogin(dave);
		assertEquals("Ally", dave.getIcqContact("100001").getImContactName());
		assertTrue(dave.getIcqContact("100003").getNotAuthorized());
	}

	@Test
	public void renameIsStoredOnTheServer() throws Exception {
		ICQProfile alice = online("100001", "alice1");
		contextAction(alice.getIcqContact("100002"), R.string.contact_action_rename);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.rename_contact_new_name_edit)).setText("Bobby");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The rename must show locally and then survive relogin, proving it was stored on the
		// server.
		assertTrue(AppHost.waitFor(() -> "Bobby".equals(alice.getIcqContact("100002").getImContactName()), WAIT));
		relogin(alice);
		assertEquals("Bobby", alice.getIcqContact("100002").getImContactName());
	}

	@Test
	public void deleteRemovesTheContactFromTheServer() throws Exception {
		ICQProfile alice = online("100001", "alice1");
		contextAction(alice.getIcqContact("100002"), R.string.contact_action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> alice.getIcqContact("100002") == null, WAIT));
		relogin(alice);
		assertNull(alice.getIcqContact("100002"));
		// Deleting Bob must leave Carol on the list.
		assertNotNull(alice.getIcqContact("100003"));
	}

	@Test
	public void authorizationRequestGrantAndReply() throws Exception {
		ICQProfile alice = online("100001", "alice1");
		ICQProfile carol = online("100003", "carol3");
		carol.setPrivateStatus(1); // visible to all, so only the missing grant hides her
		// Gives the server half a second to spread Carol's private-status change before her status
		// is checked.
		AppHost.run(500);
		// Without a grant Alice still sees Carol at -1.
		assertEquals(-1, alice.getIcqContact("100003").getStatus());
		contextAction(alice.getIcqContact("100003"), R.string.contact_action_mrim_request_authorization);
		// The request arrives at Carol's profile in the same app; its alert names Alice's UIN and
		// its positive button grants.
		assertTrue(alertShows(mList.getString(R.string.icq_protocol_auth_request_part1) + " 100001"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Alice then gets the accept reply naming 100003 and Carol's nick, and her entry for Carol
		// turns authorized and online.
		assertTrue(alertShows(mList.getString(R.string.icq_protocol_auth_reply_accept_part1) + " 100003 (Carol)"));
		assertFalse(alice.getIcqContact("100003").getNotAuthorized());
		assertTrue(seesStatus(alice, "100003", 0));
		relogin(alice);
		assertFalse(alice.getIcqContact("100003").getNotAuthorized());
		assertTrue(carol.isConnectedToServer());
	}

	@Test
	public void visibleInvisibleAndIgnoreLists() throws Exception {
		ICQProfile alice = online("100001", "alice1");
		ICQProfile bob = online("100002", "bob2");
		ICQContact bobAtAlice = alice.getIcqContact("100002");
		contextAction(alice, R.string.icq_contact_status_name_private_status_submenu);
		pickInGrid(2); // visible list only
		// With only the visible list allowed, Bob loses Alice until he is added to it.
		assertTrue(seesStatus(bob, "100001", -1));
		contextAction(bobAtAlice, R.string.icq_l_addtovis);
		assertTrue(seesStatus(bob, "100001", 0));
		contextAction(alice, R.string.icq_contact_status_name_private_status_submenu);
		pickInGrid(3); // all but the invisible list
		contextAction(bobAtAlice, R.string.icq_l_addtoinvis);
		// Adding Bob to the invisible list hides Alice, and removing him brings her back.
		assertTrue(seesStatus(bob, "100001", -1));
		contextAction(bobAtAlice, R.string.icq_l_deltoinvis);
		assertTrue(seesStatus(bob, "100001", 0));
		contextAction(bobAtAlice, R.string.icq_l_addtoignor);
		// The ignore list hides Alice from Bob the same way until he is taken off it.
		assertTrue(seesStatus(bob, "100001", -1));
		contextAction(bobAtAlice, R.string.icq_l_deltoignor);
		assertTrue(seesStatus(bob, "100001", 0));
		relogin(alice);
		// After relogin the list state must still report Bob as visible.
		assertTrue(alice.isVisible("100002"));
	}

	@Test
	public void loginErrorCodes() throws Exception {
		// An unknown UIN gets the same invalid-login alert as a wrong password.
		ICQProfile nobody = (ICQProfile) mService.createIMProfile(2, "123456", "x", false);
		nobody.setBaseStatus(ICQProfile.STATUS_ONLINE);
		assertTrue(alertShows(mList.getString(R.string.contact_list_invalid_login) + "\n123456"));
		ICQProfile bob = (ICQProfile) mService.createIMProfile(2, "100002", "wrong", false);
		// Five failed sign-ons, each waited out until disconnected, make the server refuse the
		// next one.
		for (int i = 0; i < 5; i++) {
			bob.setBaseStatus(ICQProfile.STATUS_ONLINE);
			assertTrue(AppHost.waitFor(() -> bob.getIcqProtocolA().isImProtocolDisconnected(), WAIT));
		}
		bob.setImProfilePassword("bob2");
		// Even with the right password this sixth attempt is rejected, this time by starting
		// NotificationActivity whose message ends with the too-many-attempts text.
		bob.setBaseStatus(ICQProfile.STATUS_ONLINE);
		// One-element array lets the lambda store the started intent for the checks below.
		Intent[] started = new Intent[1];
		assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, WAIT));
		assertEquals(NotificationActivity.class.getName(), started[0].getComponent().getClassName());
		assertTrue(started[0].getStringExtra("message").endsWith(mList.getString(R.string.icq_protocol_login_reject_to_many_attempt)));
		assertFalse(bob.isConnectedToServer());
	}

	@Test
	public void addingAContactAlreadyInTheGroupFails() throws Exception {
		ICQProfile alice = online("100001", "alice1");
		addThroughTheList("100002", "Bob again");
		// Bob is already in Alice's group, so adding him shows the unsuccessful-adding toast and
		// his name stays "Bob", also after relogin.
		assertTrue(AppHost.waitFor(() -> mList.getString(R.string.contact_adding_unsuccess).equals(ShadowToast.getTextOfLatestToast()), WAIT));
		assertEquals("Bob", alice.getIcqContact("100002").getImContactName());
		relogin(alice);
		assertEquals("Bob", alice.getIcqContact("100002").getImContactName());
	}

	// ---- helpers ----

	private ICQProfile online(String uin, String password) throws Exception {
		ICQProfile profile = (ICQProfile) mService.createIMProfile(2, uin, password, false);
		// Connects through the status setter directly, skipping the list's dialog.
		profile.setBaseStatus(ICQProfile.STATUS_ONLINE);
		assertTrue(uin + " online", AppHost.waitFor(profile::isConnectedToServer, WAIT));
		return profile;
	}

	private void relogin(ICQProfile profile) throws Exception {
		// Going offline then online in a row; only reconnection is waited for.
		profile.setBaseStatus(ICQProfile.STATUS_OFFLINE);
		profile.setBaseStatus(ICQProfile.STATUS_ONLINE);
		assertTrue("relogin", AppHost.waitFor(profile::isConnectedToServer, WAIT));
	}

	private static boolean seesStatus(ICQProfile profile, String uin, int status) throws Exception {
		// Checks for null first, since the contact may not be on the list yet.
		return AppHost.waitFor(() -> profile.getIcqContact(uin) != null && profile.getIcqContact(uin).getStatus() == status, WAIT);
	}

	/** The list's long-press menu on a profile or contact row, then one of its items. */
	private void contextAction(Object row, int itemId) {
		// ContextMenuBuilder and a bare View tagged with the row are what onCreateContextMenu
		// needs to build the same menu a long press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(mList);
		View view = new View(mList);
		view.setTag(row);
		mList.onCreateContextMenu(menu, view, null);
		MenuItem item = menu.findItem(itemId);
		// A missing item fails with the resource's entry name, which tells which action the menu
		// lacked.
		assertNotNull("menu item " + mList.getResources().getResourceEntryName(itemId), item);
		mList.onContextItemSelected(item);
	}

	private static void pickInGrid(int position) throws Exception {
		// The latest dialog's view is taken to be the grid of choices; the click uses the position
		// as both index and id.
		GridView grid = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		grid.performItemClick(null, position, position);
		// pump lets the work started by the click run before the caller checks results.
		AppHost.pump();
	}

	private static boolean alertShows(String text) throws Exception {
		return AppHost.waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf keeps a null message from throwing, and contains lets the text sit
			// inside a longer message.
			return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
		}, WAIT);
	}

	/** Main menu "add contact", its dialog, then the info form it opens, answered with "add". */
	private void addThroughTheList(String uin, String name) throws Exception {
		shadowOf(mList).clickMenuItem(R.id.contactlistmenu_add_contact);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.add_contact_dialog_email_edit)).setText(uin);
		((TextView) dialog.findViewById(R.id.add_contact_dialog_name_edit)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowActivity.IntentForResult[] form = new ShadowActivity.IntentForResult[1];
		// The dialog's add starts the info form for a result; the test builds that form itself
		// from the captured intent.
		assertTrue(AppHost.waitFor(() -> (form[0] = shadowOf(mList).getNextStartedActivityForResult()) != null, WAIT));
		ICQUserInfoForm info = Robolectric.buildActivity(ICQUserInfoForm.class, form[0].intent).setup().get();
		assertTrue(AppHost.waitFor(() -> uin.equals(text(info, R.id.icq_contact_info_contact_uin)), WAIT));
		info.findViewById(R.id.icq_contact_info_add).performClick();
		// The form must finish with RESULT_OK; the list is then handed that result by hand, since
		// the two screens are not linked here.
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		shadowOf(mList).receiveResult(form[0].intent, Activity.RESULT_OK, null);
	}

	private Intent contactIntent(Class<?> screen, ICQContact contact) {
		// Both ids come from the contact, so the screens open for that contact's own profile.
		return new Intent(mList, screen).putExtra("profileid", contact.getImProfileId()).putExtra("contactid", contact.getImContactId());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
