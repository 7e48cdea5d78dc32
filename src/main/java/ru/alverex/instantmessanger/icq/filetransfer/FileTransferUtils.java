/*
 * Computes a 16-bit subtract-with-borrow checksum over a whole file, or over only its first bytes,
 * reading 4096-byte chunks and feeding each one to calculateInternetChecksum. The running value
 * lives in the upper 16 bits of a long and starts at 0xFFFF0000. Each call takes it as offset and
 * returns it in the same layout. The parity of the stream position is passed along so that a chunk
 * starting at an odd byte keeps pairing bytes correctly.
 */
package ru.alverex.instantmessanger.icq.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileTransferUtils {
    public static long calculateFileChecksum(final File file) throws IOException {
        if (!file.exists()) {
            throw new IOException();
        }
        final FileInputStream fis = new FileInputStream(file);
        long checksum;
        try {
            byte buffer[] = new byte[4096];
            // The length is narrowed to int. The loop stops when that count is reached or when
            // read returns -1.
            int fileSize = (int) file.length();
            checksum = 0xFFFF0000L;
            int n = 0;
            int bytesRead = 0;

            while (bytesRead < fileSize && n != -1) {
                int bytesLeft = fileSize - bytesRead;
                // Each read asks for at most one buffer, so a 10000-byte file is read as 4096,
                // 4096 and 1808.
                if (bytesLeft >= 4096) bytesLeft = 4096;
                n = fis.read(buffer, 0, bytesLeft);

                // bytesRead & 1 is 1 when the previous chunks ended on an odd byte. read may
                // return fewer bytes than asked, so this parity can change from chunk to chunk.
                checksum = calculateInternetChecksum(buffer, n, checksum, bytesRead & 1);

                bytesRead += n;
            }
        } finally {
            fis.close();	
        }
        return checksum;
    }

    /**
     * Same as calculateFileChecksum but covers only the first dataLen bytes. A dataLen of zero or
     * less returns the seed 0xFFFF0000 unchanged.
     */
    public static long calculateFilePartialChecksum(final File file, final int dataLen) throws IOException {
        if (!file.exists()) {
            throw new IOException();
        }
        final FileInputStream fis = new FileInputStream(file);
        try {
            long checksum = 0xFFFF0000L;

            byte buffer[] = new byte[4096];
            int n = 0;
            int totalRead = 0;

            // stop early if the file is shorter than requested
            while (totalRead < dataLen && n != -1) {
                int bytesLeft = dataLen - totalRead;
                if (bytesLeft >= 4096) bytesLeft = 4096;
                n = fis.read(buffer, 0, bytesLeft);

                checksum = calculateInternetChecksum(buffer, n, checksum, totalRead & 1);

                totalRead += n;
            }

            return checksum;
        } finally {
            fis.close();	
        }
    }
	
    /**
     * offset carries the running sum in its upper 16 bits. totalRead is a parity flag (0 or 1),
     * not a count. Each byte is subtracted from the sum: a byte at an even stream position counts
     * as the high byte of a 16-bit word, a byte at an odd position as the low byte.
     */
    public static long calculateInternetChecksum(final byte data[], int n, final long offset, final int totalRead) {
		// long type to emulate unsigned int in java
        long checksum = (offset& 0xFFFFFFFFL) >> 16;
        checksum &= 0x0000FFFF;

        int i = 0, o = 0;;
		// if the data starts at an odd offset then
		// shift checksum input array by 1
        if(totalRead > 0) {
            // With odd parity the index starts at 1 and n grows by one, so data[0] is taken as a
            // low byte and index i reads data[i - 1]. For example, n=3 visits i=1,2,3 over
            // data[0..2].
            n++;
            o = 1;
            i++;
        }
        while(i < n) {
			// if loop iteration is odd then value is low byte
            long val;
            // Example: sum 0xFFFF and an even-position byte 0x01 give val 0x0100, and the
            // subtraction leaves 0xFEFF.
            if((i&1) > 0) {
                val = (data[i - o]&0xFFL);
			}
            else {
                val = ((data[i - o]&0xFFL) << 8);
			}
            
            long tmp = 0;
			// emulate overflow handling - sequential substraction from current checksum value;
            if (checksum < val) {
                tmp = (0xFFFFFFFFL - ((val - checksum) + 1));
            }
            else {
                tmp = checksum - val;
            }
            
            // tmp can exceed the old sum only when the subtraction wrapped, so one more is taken
            // off as the end-around borrow.
            if (tmp > checksum) {
                if (tmp == 0) {
                    checksum = 0xFFFFFFFFL;
                }
                else {
                    checksum = tmp - 1;
                }
            }
            else {
                checksum = tmp;
            }
            if (val < 0L) {
                Log.e("checksum", "val < 0");
            }
            if (checksum < 0L) {
                Log.e("checksum", "checksum < 0");
            }
            i++;
        }

		// get two parts - low 16 bits and the rest
        long low = (checksum & 0x0000FFFFL);
        long high = (checksum >> 16);

        if (0xFFFFFFFFL - low <= high) {
            checksum = ((checksum & 0x0000FFFFL) + (checksum >> 16));
        } else {
            checksum = (high - (0xFFFFFFFFL - low));
        }
        // fold the 32bit intermediate value back to 16 bits

        low = (checksum & 0x0000FFFFL);
        high = (checksum >> 16);

        if (0xFFFFFFFFL - low <= high) {
            checksum = ((checksum >> 16) + (checksum & 0x0000FFFFL));
        } else {
            checksum = (high - (0xFFFFFFFFL - low));
        }
        // Only the low 16 bits of the folded value survive. They are moved into the upper half so
        // the result can be passed back as the next chunk's offset.
        checksum = ((checksum << 16) & 0xFFFFFFFFL);

        return checksum;
	}
}
