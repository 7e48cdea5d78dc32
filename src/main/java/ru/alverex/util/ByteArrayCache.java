/*
 * Shared pool of byte arrays whose sizes are powers of two from 32 to 16384. getByteArray rounds a
 * request up to such a size and reuses a cached array of exactly that length, or allocates a new
 * one. A request over 16384 gets a fresh array 2048 bytes larger, and such arrays are never
 * pooled. recycleByteArray pools only arrays of a normalized size within the limit. Every access
 * to the shared Vector is synchronized on it.
 */
package ru.alverex.util;

import java.util.Vector;

public abstract class ByteArrayCache {
    public static final int BYTE_ARRAY_MAX_SIZE = 16*1024;
    private static final int BYTE_ARRAY_MIN_SIZE = 32;
    private static final int BYTE_ARRAY_OVERSIZE_INCREMENT = 2*1024;

    private static final String TAG = ByteArrayCache.class.getSimpleName();
    private final static boolean DEBUG = false;

    private static final Vector<byte[]> sByteArrayCache = new Vector<>();
    
    private static final int calcNormalizedSize ( int size ) {
    	int normalizedSz;
        // Doubles from 32 until the size is reached: 100 gives 128 and 32 gives 32, and zero or a
        // negative request gives 32.
        for ( normalizedSz = BYTE_ARRAY_MIN_SIZE ; (normalizedSz < size) ; normalizedSz <<= 1) { } 
        return normalizedSz;

    }
   

    /**
     * Starts down-count from the end of vector. 
     */
    private static final byte[] findInCache(final int minumumRequiredlength) {
        byte[] baRetVal = null;
           
        // Searches from the end, so the most recently recycled array of that size is reused first.
        // The array is removed, so it is never handed out twice from the pool.
        for (int i = sByteArrayCache.size(); --i >= 0;) {
        	
            byte[] ba = sByteArrayCache.elementAt(i);
            if (ba.length == minumumRequiredlength) {
                sByteArrayCache.removeElement(ba);
                baRetVal = ba;
                break;
            }
         }
        return baRetVal;
    }
    
    public static final byte[] getByteArray(final int minimumLength) {

    	
        synchronized (sByteArrayCache) {
           
            byte[] baRetVal;
            
            if (minimumLength > BYTE_ARRAY_MAX_SIZE) {
                
                // A 20000-byte request gets 22048 bytes.
                baRetVal = new byte[minimumLength + BYTE_ARRAY_OVERSIZE_INCREMENT];
                
            } else {
                
                final int normalizedSize = calcNormalizedSize(minimumLength);
                if ((baRetVal = findInCache(normalizedSize)) == null) {

                    baRetVal = new byte[normalizedSize];
                }
            }
            return baRetVal;
        }
    }

    private static final boolean isByteArraySizeNormalized(byte[] ba) {
        int len = ba.length;
        // True only for lengths the rounding leaves unchanged: 128 passes, while 100 (rounds to
        // 128) and 16 (rounds to 32) do not.
        return calcNormalizedSize( len ) == len;        
    }

    /**
     * Data is *NOT* cleared on recycling, so old data will be present when the array is allocated from cache.
     */ 
    public static final void recycleByteArray(byte[] byteArray) {
        if (byteArray != null) {
            synchronized (sByteArrayCache) {
                // do not re-use oversized arrays
                if (byteArray.length > BYTE_ARRAY_MAX_SIZE) {
                    return;
                }
                if (!isByteArraySizeNormalized(byteArray)) {
                    return;
                }
                // Callers must not use an array after recycling it, since the next getByteArray of
                // that size may hand it out with its old contents.
                sByteArrayCache.addElement(byteArray);
            }
        }
    }
}
