package ru.alverex.instantmessanger.filetransfer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import ru.alverex.instantmessanger.IMProfile;
import ru.alverex.instantmessanger.IMService;

/**
 * Shrinks an image file in place so its longer side fits the configured size, then passes the same
 * File on, shrunk or, if it does not decode, as it is.
 */
public class ResizeImageInFileTask extends AsyncTask<File, Void, File> {
	private final static String TAG = "ResizeImageInFileTask";
	private IMProfile mImProfile;
	private IMService mImService;
	
	public ResizeImageInFileTask(IMService imService, IMProfile imProfile) {
		mImService = imService;
		mImProfile = imProfile;
	}

	@Override
	protected File doInBackground(File... params) {
		File file = params[0];
        // Decode the bitmap from the file
		Bitmap bitmap= BitmapFactory.decodeFile(file.getAbsolutePath());
		// A file that does not decode as an image is passed on as it is.
		if (bitmap == null) {
			return file;
		}
		
		// Calculate ratio and new size
		int maxSize = mImService.getAppGlobalSettingsImageToSendSize();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: with a size setting of 800, a 1600x1200 image gives ratio 0.5, so 800x600.
        // Images already within the limit are left as they are and not rewritten.
        float ratio = (float)maxSize / (float)Math.max(width, height);
        
        if (ratio < 1) {
        	width = (int)(ratio * width);
        	height = (int)(ratio * height);
        	bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		    try {
		    	// Overwrites the original file as JPEG, whatever its format was. Write errors are
		    	// swallowed.
		    	FileOutputStream fos = new FileOutputStream(file);
		    	bitmap.compress(Bitmap.CompressFormat.JPEG, mImService.getAppGlobalSettingsImageToSendQuality(), fos);
		    	fos.close();
			} catch (Exception e) {
			}
        }
		
		return file;
	}
	
	@Override
	protected void onPostExecute(File result) {
		// call back with the resized file
		mImProfile.resizeImageBeforSendToContactCompleted(result);
	}
}
