/*
 * Tests start the app with AppHost.startApp and then act on the ContactListActivity as a user
 * would, through press and click, which pump the main looper and started services after each click
 * so the effects are in place before the next assertion. rows, count and contactIds read the list
 * view's adapter items (profiles, groups and contacts) rather than the drawn child views.
 * startWithAlice gives a test a list whose two contacts are shown, by dismissing the start
 * question, creating the alice profile through the service with base status 2, and waiting for
 * both contact rows.
 */
package ru.alverex.instantmessanger.activities.contactlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.alverex.AppHost;
import ru.alverex.R;
import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMGroup;
import ru.alverex.instantmessanger.IMProfile;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.mrim.MRIMContact;
import ru.alverex.instantmessanger.mrim.MRIMProfile;
import ru.alverex.instantmessanger.mrim.activities.preferences.AccountManagementActivity;
import stubs.HttpStub;
import stubs.MrimServer;

/**
 * The contact list's jobs, run from the app's start (AppHost.startApp); those with a contact list
 * log in alice@mail.ru at the MRIM stand-in (stubs/mrim-accounts.txt: contacts Bob and Carol, offline).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListJobsTest {

	@Before
	public void setUp() {
		HttpStub.start();
		HttpStub.reset();
		MrimServer.reset();
	}

	@Test
	public void startShowsEmptyListAndAsksForAnAccount() throws Exception {
		// A fresh start has no profiles, so the empty message, the empty list view and the setup
		// question are all expected together.
		ContactListActivity list = AppHost.startApp();
		TextView empty = (TextView) list.findViewById(R.id.contact_list_empty_message);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(list.getString(R.string.contact_list_no_profiles), empty.getText().toString());
		assertEquals(0, list.<ListView>findViewById(R.id.contact_list_list_view).getCount());
		AlertDialog question = latestDialog();
		assertTrue(question.isShowing());
		assertEquals(list.getString(R.string.contact_list_no_profiles_setup_question), shadowOf(question).getMessage().toString());
	}

	@Test
	public void accountAddedThroughTheQuestionGetsItsRow() throws Exception {
		ContactListActivity list = AppHost.startApp();
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Robolectric only records the start request made by the question's positive button, so
		// the test builds AccountManagementActivity itself from that intent.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(AccountManagementActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(AccountManagementActivity.class, intent).setup();
		// Pumps so the account screen's add dialog is showing before latestDialog reads it.
		AppHost.pump();
		AlertDialog add = latestDialog();
		assertEquals(list.getString(R.string.Mail_Ru), shadowOf(add).getTitle().toString());
		((EditText) add.findViewById(R.id.add_new_account_dialog_name_edit)).setText("dave");
		((Spinner) add.findViewById(R.id.add_new_account_dialog_domen_value)).setSelection(3);
		((EditText) add.findViewById(R.id.add_new_account_dialog_password_edit)).setText("dave-pass");
		press(add, DialogInterface.BUTTON_POSITIVE);
		// The only row expected is the new profile, because it has no contact list loaded yet.
		assertTrue(AppHost.waitFor(() -> rows(list).size() == 1, 5000));
		assertEquals("dave@list.ru", ((IMProfile) rows(list).get(0)).getImProfileId());
		assertTrue(list.<ListView>findViewById(R.id.contact_list_list_view).getChildAt(0) instanceof IMProfileView);
		// a profile without a loaded contact list
		assertEquals(list.getString(R.string.contact_list_empty), list.<TextView>findViewById(R.id.contact_list_empty_message).getText().toString());
	}

	@Test
	public void quickPannelTogglesChangeTheListAndTheirPreferences() throws Exception {
		ContactListActivity list = startWithAlice();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(list);
		// Each click pumps, so the preferences and visibility changes can be read right away.
		click(list, R.id.contact_list_show_quick_pannel);
		assertEquals(View.VISIBLE, list.findViewById(R.id.contact_list_quick_pannel).getVisibility());
		click(list, R.id.contact_list_show_photo_off);
		// The default passed to getBoolean is the opposite of the expected value, so the assertion
		// can only pass if the click wrote true.
		assertTrue(preferences.getBoolean("contactlist_show_photo", false));
		assertEquals(View.VISIBLE, list.findViewById(R.id.contact_list_show_photo_on).getVisibility());
		click(list, R.id.contact_list_sound_on);
		for (String key : new String[] { "incoming_message", "outgoing_message", "contact_online", "contact_offline", "disconnect" }) {
			// Here the default is true, so each of the five sound keys must have been written as
			// false.
			assertFalse(key, preferences.getBoolean("preference_sounds_" + key, true));
		}
		assertEquals(View.VISIBLE, list.findViewById(R.id.contact_list_sound_off).getVisibility());
		assertEquals(2, count(list, IMGroup.class));
		click(list, R.id.contact_list_groups_show);
		assertEquals(0, count(list, IMGroup.class));
		assertEquals(2, count(list, IMContact.class));
		click(list, R.id.contact_list_offline_show);
		assertEquals(0, count(list, IMContact.class));
	}

	@Test
	public void searchNarrowsTheListByNameOrId() throws Exception {
		ContactListActivity list = startWithAlice();
		MRIMProfile alice = (MRIMProfile) AppHost.service().getImProfile(1, "alice@mail.ru");
		MRIMContact bob = (MRIMContact) alice.getImContact("bob@inbox.ru");
		// The rename goes through the service and is awaited, so the search below runs on the new
		// name.
		AppHost.service().handleContactNameModificationRequest(alice, bob, "Борис");
		assertTrue(AppHost.waitFor(() -> "Борис".equals(bob.getImContactName()), 5000));
		// a collapsed profile is searched too
		list.<ListView>findViewById(R.id.contact_list_list_view).performItemClick(null, 0, 0);
		assertEquals(0, count(list, IMContact.class));
		click(list, R.id.contact_list_show_quick_pannel);
		click(list, R.id.contact_list_open_search_pannel);
		TextView search = (TextView) list.findViewById(R.id.bottom_panel_search_contact_edit);
		// "БОР" in capitals matching "Борис" means the match ignores case for Cyrillic.
		search.setText("БОР");
		assertEquals("[bob@inbox.ru]", contactIds(list));
		// "bk.ru" appears only in Carol's id, so the search matches ids as well as names.
		search.setText("bk.ru");
		assertEquals("[carol@bk.ru]", contactIds(list));
		click(list, R.id.bottom_panel_search_close);
		assertEquals(View.GONE, list.findViewById(R.id.bottom_pannel_search_contact).getVisibility());
		// Closing the search leaves the profile collapsed, so no contacts are shown again.
		assertEquals(0, count(list, IMContact.class));
	}

	@Test
	public void quitFromTheMenuShutsTheServiceDown() throws Exception {
		ContactListActivity list = AppHost.startApp();
		IMService service = AppHost.service();
		// Dismisses the no-accounts question so the quit confirmation becomes the latest dialog.
		latestDialog().dismiss();
		shadowOf(list).clickMenuItem(R.id.contactlistmenu_quit);
		AlertDialog confirm = latestDialog();
		assertEquals(list.getString(R.string.contact_action_exit_confirm), shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHost.waitFor(list::isFinishing, 5000));
		assertFalse(service.isImServiceInitialized());
		// Besides the activity finishing and the service shutting down, a stop request for
		// IMService must have been recorded.
		assertEquals(IMService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void darkThemeDrawsTheListInTheDarkLayout() throws Exception {
		// The theme is written before the start so the list is built with it from the first
		// layout.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("theme_preference", "dark").commit();
		ContactListActivity list = startWithAlice();
		assertEquals(0xffffffff, list.<TextView>findViewById(R.id.contact_list_empty_message).getCurrentTextColor());
		View window = list.getWindow().getDecorView();
		// Drawing the whole window into a bitmap runs the dark layout's drawing code, and any
		// exception there fails the test.
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		// Row 2 is expected to be a contact row drawn by MRIMContactView.
		assertTrue(list.<ListView>findViewById(R.id.contact_list_list_view).getChildAt(2) instanceof MRIMContactView);
	}

	@Test
	public void delayedAlertWaitsUntilTheListIsResumed() throws Exception {
		ContactListActivity list = AppHost.startApp();
		latestDialog().dismiss();
		Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
		// Pausing the list means the failed-login alert has to be queued instead of shown.
		instrumentation.callActivityOnPause(list);
		AppHost.service().createIMProfile(1, "alice@mail.ru", "wrong-pass", false).setBaseStatus(2);
		Vector<ContactListAction> queue = AppHost.service().getContactListDelayedActions();
		assertTrue(AppHost.waitFor(() -> !queue.isEmpty(), 10000));
		AppHost.run(200);
		// The latest dialog is still the dismissed question, so nothing new was shown while the
		// list was paused.
		assertFalse(latestDialog().isShowing());
		instrumentation.callActivityOnResume(list);
		AlertDialog alert = latestDialog();
		assertEquals(list.getString(R.string.contact_list_invalid_login) + "\nalice@mail.ru", shadowOf(alert).getMessage().toString());
		// Resuming shows the queued alert and empties the queue.
		assertTrue(queue.isEmpty());
		assertEquals(list.getString(R.string.edit_account_dialog_title), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(alert, DialogInterface.BUTTON_POSITIVE);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(AccountManagementActivity.class.getName(), edit.getComponent().getClassName());
		// The edit button's intent must carry the profile type 1 and the login, so the account
		// screen can open this profile's edit dialog.
		assertTrue(edit.getBooleanExtra("showeditdialog", false));
		assertEquals(1, edit.getIntExtra("improfiletype", -1));
		assertEquals("alice@mail.ru", edit.getStringExtra("improfileid"));
	}

	private ContactListActivity startWithAlice() throws Exception {
		ContactListActivity list = AppHost.startApp();
		latestDialog().dismiss();
		IMProfile alice = AppHost.service().createIMProfile(1, "alice@mail.ru", "alice-pass", false);
		alice.setBaseStatus(2);
		// Two contact rows mean the login succeeded and the list is filled; the wait is ten
		// seconds.
		assertTrue(AppHost.waitFor(() -> count(list, IMContact.class) == 2, 10000));
		return list;
	}

	/**
	 * Casts without a check, so it fails if the latest dialog is not an AlertDialog.
	 */
	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Pumps after the click so that any dialogs, activity starts and service calls it causes have
	 * run.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppHost.pump();
	}

	private static void click(ContactListActivity list, int id) {
		list.findViewById(id).performClick();
		AppHost.pump();
	}

	/**
	 * Reads adapter items by position, so rows that are not laid out as child views are still
	 * included.
	 */
	private static List<Object> rows(ContactListActivity list) {
		ListView view = (ListView) list.findViewById(R.id.contact_list_list_view);
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < view.getCount(); i++) {
			rows.add(view.getItemAtPosition(i));
		}
		return rows;
	}

	/**
	 * Counts the rows that are instances of the given type, so IMContact covers contact rows of
	 * any subclass.
	 */
	private static int count(ContactListActivity list, Class<?> type) {
		int count = 0;
		for (Object row : rows(list)) {
			count += type.isInstance(row) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Keeps contact rows only, skipping profile and group rows, in list order.
	 */
	private static String contactIds(ContactListActivity list) {
		List<String> ids = new ArrayList<String>();
		for (Object row : rows(list)) {
			if (row instanceof IMContact) {
				ids.add(((IMContact) row).getImContactId());
			}
		}
		return ids.toString();
	}
}
