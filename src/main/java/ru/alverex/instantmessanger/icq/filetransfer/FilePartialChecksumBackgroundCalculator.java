/*
 * Computes the partial checksum of one file off the UI thread. doInBackground takes a one-element
 * Object array holding the File and a Long byte count. onPostExecute then hands the result to the
 * sender protocol on the main thread.
 */
package ru.alverex.instantmessanger.icq.filetransfer;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

public class FilePartialChecksumBackgroundCalculator extends AsyncTask<Object[], Void, Long> {
    @SuppressWarnings("unused")
    private static final String TAG = "FilePartialChecksumBackgroundCalculator";

    private ICQFileSenderProtocol mFileSenderProtocol;

    public FilePartialChecksumBackgroundCalculator(final ICQFileSenderProtocol fsp) {
        this.mFileSenderProtocol = fsp;
    }

    protected Long doInBackground(Object[]... args) {
        File file = (File) args[0][0];
        int dataLen = (int) ((Long) args[0][1]).longValue();

        // Seed that calculateFilePartialChecksum also starts from, so a file that is missing or
        // fails to read reports the value returned for zero bytes.
        long checksum = 0xFFFF0000L;

        try {
            checksum = FileTransferUtils.calculateFilePartialChecksum(file, dataLen);
        } catch (IOException e) {
            // missing or unreadable file keeps the default checksum
        }

        return new Long(checksum);
    }

    protected void onPostExecute(Long result) {
        this.mFileSenderProtocol.handleFilePartialChecksumsCalculated(result);
    }
}
