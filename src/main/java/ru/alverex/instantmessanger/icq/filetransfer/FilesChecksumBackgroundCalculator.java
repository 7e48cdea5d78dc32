/*
 * Computes whole-file checksums for an array of files on a background thread. The resulting array,
 * in the same order as the input, goes to the sender protocol's handleFilesChecksumsCalculated on
 * the main thread.
 */
package ru.alverex.instantmessanger.icq.filetransfer;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

public class FilesChecksumBackgroundCalculator extends AsyncTask<File[], Void, long[]> {

    @SuppressWarnings("unused")
    private static final String TAG = "FilesChecksumBackgroundCalculator";

    private ICQFileSenderProtocol mFileSenderProtocol;

    public FilesChecksumBackgroundCalculator(final ICQFileSenderProtocol fsp) {
        this.mFileSenderProtocol = fsp;
    }

    @Override
    protected long[] doInBackground(File[]... args) {
        File[] files = args[0];

        long checksums[] = new long[files.length];

        int idx = 0;
        for (File file : files) {
            try {
                // The seed is stored first, so a file that is missing or fails to read keeps
                // 0xFFFF0000 in its slot instead of 0.
                checksums[idx] = 0xFFFF0000L;
                checksums[idx] = FileTransferUtils.calculateFileChecksum(file);
            } catch (IOException e) {
                // missing or unreadable file keeps the default checksum
            }
            // idx advances after a failure too, keeping each checksum aligned with its file.
            idx++;
        }

        return checksums;
    }

    protected void onPostExecute(long[] result) {
        this.mFileSenderProtocol.handleFilesChecksumsCalculated(result);
    }
}
