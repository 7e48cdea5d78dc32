package ru.alverex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.alverex.instantmessanger.mrim.activities.preferences.AccountManagementActivity;
import stubs.HttpStub;
import stubs.IcqServer;
import stubs.ArsProxy;

/**
 * The start command (see README): starts the stand-in servers, then the app as Android starts it,
 * from the launcher intent, with the contact list in its tab. With -Dmrim=login@domain:password and/or
 * -Dicq=uin:password it adds those accounts as a user does and connects them. It lets the app run for
 * -Dstart.seconds and saves a picture of its window.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		HttpStub.start();
		IcqServer.start();
		ArsProxy.start();
		Activity contactList = AppHost.startApp();
		String mrim = System.getProperty("mrim");
		String icq = System.getProperty("icq");
		if (mrim != null || icq != null) {
			addAccounts(mrim, icq);
		}
		AppHost.run(1000L * Integer.getInteger("start.seconds", 10));
		System.out.println("The app's window: " + save(contactList.getWindow().getDecorView(), new File("target/start.png")).getAbsolutePath());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (mrim == null && icq == null && dialog != null && dialog.isShowing()) {
			System.out.println("Its dialog: " + save(dialog.getWindow().getDecorView(), new File("target/start-dialog.png")).getAbsolutePath());
		}
	}

	/**
	 * As the user: "yes" to the no-accounts question, then the account screen's wizard: the MRIM
	 * account (login, domain, password) or cancel, the ICQ account or cancel, "connect now".
	 */
	private static void addAccounts(String mrim, String icq) throws Exception {
		click(AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(AccountManagementActivity.class, intent).setup();
		Dialog dialog = nextDialog(null);
		if (mrim != null) {
			String[] account = mrim.split(":", 2);
			String[] login = account[0].split("@");
			((EditText) dialog.findViewById(R.id.add_new_account_dialog_name_edit)).setText(login[0]);
			((Spinner) dialog.findViewById(R.id.add_new_account_dialog_domen_value)).setSelection(Arrays.asList(
					RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.entryvalues_domains)).indexOf("@" + login[1]));
			((EditText) dialog.findViewById(R.id.add_new_account_dialog_password_edit)).setText(account[1]);
		}
		click(mrim != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		dialog = nextDialog(dialog);
		if (icq != null) {
			String[] account = icq.split(":", 2);
			((EditText) dialog.findViewById(R.id.add_new_icq_account_dialog_uin_edit)).setText(account[0]);
			((EditText) dialog.findViewById(R.id.add_new_icq_account_dialog_password_edit)).setText(account[1]);
		}
		click(icq != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		nextDialog(dialog);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	private static Dialog nextDialog(Dialog previous) throws Exception {
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		return ShadowDialog.getLatestDialog();
	}

	private static void click(int button) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppHost.pump();
	}

	static File save(View view, File file) throws Exception {
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
