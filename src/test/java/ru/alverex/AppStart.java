package ru.alverex;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.HttpStub;
import stubs.IcqServer;
import stubs.ArsProxy;

/**
 * The start command (see README): starts the stand-in servers, then the app as Android starts it,
 * from the launcher intent, with the contact list in its tab; lets it run for -Dstart.seconds and saves a picture of its window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		HttpStub.start();
		IcqServer.start();
		ArsProxy.start();
		Activity contactList = AppHost.startApp();
		AppHost.run(1000L * Integer.getInteger("start.seconds", 10));
		System.out.println("The app's window: " + save(contactList.getWindow().getDecorView(), new File("target/start.png")).getAbsolutePath());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Its dialog: " + save(dialog.getWindow().getDecorView(), new File("target/start-dialog.png")).getAbsolutePath());
		}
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
