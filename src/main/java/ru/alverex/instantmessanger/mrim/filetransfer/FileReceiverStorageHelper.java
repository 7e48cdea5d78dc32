/*
 * Chooses directories for received files and for images to send, on mounted external storage or in
 * app-private directories, and picks a non-clashing name for each incoming file. The received-file
 * paths have the form "MobileAgent/ReceivedFiles/<profile type>_<profile id>/<contact id>". Each
 * directory is created with mkdirs, and null is returned if it still does not exist.
 * FileReceiverProtocol.requestNextFile uses getFileWithUniqueNameInDirectory to name each file it
 * saves.
 */
package ru.alverex.instantmessanger.mrim.filetransfer;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMProfile;
import ru.alverex.instantmessanger.mrim.MRIMContact;
import ru.alverex.instantmessanger.mrim.MRIMProfile;

public class FileReceiverStorageHelper {

    private static final String FILES_INTERNAL_DIRECTORY = "receivedfiles";
    private static final String SEND_IMAGES_INTERNAL_DIRECTORY = "imgtosend";

    /**
     * External storage is used only when it is mounted with more than 1 MiB free; otherwise the
     * app-private directory is used. If the external directory cannot be created, null is returned
     * without falling back.
     */
    public static final File getDirectoryToSaveImagesToSend(IMProfile mrimProfile, Context context) {
        File res;

        if (isSDCardPresent() && getSDCardAvailableSpace() > 1024 * 1024) {
            //if we have sdcard with more than 1 mb free
            StringBuffer sb = new StringBuffer();
            sb.append("MobileAgent/");
            sb.append("SentImages/");
            sb.append(mrimProfile.getImProfileType()).append('_').append(mrimProfile.getImProfileId());

            File sdcard = Environment.getExternalStorageDirectory();
            File dir = new File(sdcard, sb.toString());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!dir.exists()) {
                dir = null;
            }

            res = dir;
        } else {
            res = getImagesToSendDirectory(context);
        }

        return res;
    }

    /**
     * Same per-profile, per-contact layout as the external storage path, but nested under the
     * app-private files directory.
     */
    public static final File getInternalStorageDirectoryToSaveFiles(Context context, FileReceiverProtocol protocol) {
        MRIMProfile mrimProfile = protocol.getMrimProfile();
        MRIMContact mrimContact = protocol.getMrimContact();

        StringBuffer sb = new StringBuffer();
        sb.append("MobileAgent/");
        sb.append("ReceivedFiles/");
        sb.append(mrimProfile.getImProfileType()).append('_').append(mrimProfile.getImProfileId());
        sb.append("/").append(mrimContact.getImContactId());

        File dir = new File(getFilesDirectory(context), sb.toString());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dir.exists()) {
            dir = null;
        }

        return dir;
    }

    public static final File getSDCardDirectoryToSaveFiles(IMProfile profile, IMContact imContact) {
        StringBuffer sb = new StringBuffer();
        sb.append("MobileAgent/");
        sb.append("ReceivedFiles/");
        sb.append(profile.getImProfileType()).append('_').append(profile.getImProfileId());
        sb.append("/").append(imContact.getImContactId());

        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard, sb.toString());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dir.exists()) {
            dir = null;
        }

        return dir;
    }

    /**
     * Context.getDir creates the directory if needed and returns it.
     */
    public static File getFilesDirectory(Context context) {
        File res = context.getDir(FILES_INTERNAL_DIRECTORY, Context.MODE_PRIVATE);
        return res;
    }

    public static File getImagesToSendDirectory(Context context) {
        File res = context.getDir(SEND_IMAGES_INTERNAL_DIRECTORY, Context.MODE_PRIVATE);
        return res;
    }

    /**
     * Appends "_0", "_1", and so on before the last extension until no file of that name exists.
     * For example "docs/report.txt" becomes "report.txt", then "report_0.txt"; "archive.tar.gz"
     * becomes "archive.tar_0.gz". A leading-dot name like ".profile" or a name ending in '.'
     * counts as having no extension and becomes ".profile_0".
     */
    public static final File getFileWithUniqueNameInDirectory(File dir, String filename) {
        File res = null;
        // keep only the last path segment of the name
        filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        File potentialPlacetoSaveFile = new File(dir, filename);

        final boolean hasExtension = filename.indexOf('.') > 0 && filename.charAt(filename.length() - 1) != '.';

        // position of the last dot in the name
        int pointPosition = 0;
        if (hasExtension) {
            int nextPointPosition = 0;
            // The search starts after index 0, which is safe because hasExtension requires the
            // first dot to be past index 0.
            while ((nextPointPosition = filename.indexOf('.', nextPointPosition + 1)) >= 0) {
                pointPosition = nextPointPosition;
            }
        }

        if (hasExtension) {
            int i = 0;
            while (potentialPlacetoSaveFile.exists()) {
                StringBuffer sb = new StringBuffer(filename.substring(0, pointPosition));
                sb.append("_").append(i);
                sb.append(filename.substring(pointPosition));

                potentialPlacetoSaveFile = new File(dir, sb.toString());

                i++;
            }
        } else {
            int i = 0;
            while (potentialPlacetoSaveFile.exists()) {
                StringBuffer sb = new StringBuffer(filename);
                sb.append("_").append(i);

                potentialPlacetoSaveFile = new File(dir, sb.toString());

                i++;
            }
        }

        res = potentialPlacetoSaveFile;

        return res;
    }

    public static long getSDCardAvailableSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Free bytes are available blocks times block size; the long casts keep the product from
        // overflowing int.
        long sdAvailSize = (long) stat.getAvailableBlocks()
                * (long) stat.getBlockSize();
        return sdAvailSize;
    }

    public static long getInternalStorageDirectoryAvailableSpace(File fileInThisDir) {
        StatFs stat = new StatFs(fileInThisDir.getAbsolutePath());
        long sdAvailSize = (long) stat.getAvailableBlocks()
                * (long) stat.getBlockSize();
        return sdAvailSize;
    }

    public static boolean isSDCardPresent() {
        String state = Environment.getExternalStorageState();

        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and every other state return
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
