/*
 * Decodes text in the standard Base64 alphabet into a ByteBuffer. Each group of four characters
 * gives up to three bytes, and CR and LF are skipped. Padding '=', any other character, or the end
 * of the string throws inside the group. That throw is caught, and decoding stops after the bytes
 * already gathered for that group.
 */
package ru.alverex.util;

import java.io.IOException;

public abstract class Base64 {
    /**
     * Maps A-Z to 0-25, a-z to 26-51, 0-9 to 52-61, '+' to 62 and '/' to 63. Any other character
     * throws, and the caller uses that as its stop signal.
     */
    private final static int decode(int octet) {
        if (octet >= 'A' && octet <= 'Z') {
            return octet - 'A';
        } else if (octet >= 'a' && octet <= 'z') {
            return octet - 'a' + 26;
        } else if (octet >= '0' && octet <= '9') {
            return octet - '0' + 52;
        } else if (octet == '+') {
            return 62;
        } else if (octet == '/') {
            return 63;
        } else {
            throw new RuntimeException();
        }
    }

    public final static ByteBuffer decode(String base64string) throws IOException {
        ByteBuffer bab = new ByteBuffer();
        for (int stringLength = base64string.length(), i = 0; i < stringLength;) {
            int octet0 = 0;
            int octet1 = 0;
            int octet2 = 0;
            int octet3 = 0;
            int octetCount = 0;
            // Reading past the end with charAt throws StringIndexOutOfBoundsException, which the
            // same catch turns into the end of decoding.
            try {
                char c0;
                for (;;) {
                    c0 = base64string.charAt(i++);
                    if (c0 != '\r' && c0 != '\n') break;
                }
                octet0 = decode(c0);
                ++octetCount;
                for (;;) {
                    char c1 = base64string.charAt(i++);
                    if (c1 != '\r' && c1 != '\n') {
                        octet1 = decode(c1);
                        ++octetCount;
                        for (;;) {
                            char c2 = base64string.charAt(i++);
                            if (c2 != '\r' && c2 != '\n') {
                                octet2 = decode(c2);
                                ++octetCount;
                                for (;;) {
                                    char c3 = base64string.charAt(i++);
                                    if (c3 != '\r' && c3 != '\n') {
                                        octet3 = decode(c3);
                                        ++octetCount;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            } catch (Throwable t) {
                // end of input or padding: stop decoding after this group
                i = stringLength;
            }
            // n decoded characters in a group give n-1 bytes. For "TQ==", T=19 and Q=16, so
            // octetCount is 2 and one byte (19<<2)|(16>>4) = 77 is written.
            if (--octetCount > 0) {
                bab.writeByte((octet0 << 2) | (octet1 >> 4));
            }
            if (--octetCount > 0) {
                bab.writeByte((octet1 << 4) | (octet2 >> 2));
            }
            if (--octetCount > 0) {
                bab.writeByte((octet2 << 6) | octet3);
            }
        }
        return bab;
    }
}
