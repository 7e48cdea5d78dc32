/*
 * Static helpers for converting between the single-byte Cp1251 code page and Java chars, splitting
 * "host:port" strings, parsing hex, comparing byte arrays, filtering phone strings and encoding
 * strings through DataOutputStream. The methods do not depend on each other, except that the
 * String overloads reuse the single-character ones. The only shared state is a lazily created
 * random generator used by getRandomInt.
 */
package ru.alverex.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

public abstract class Util
{

  public final static String STRING_EMPTY = "";

  public final static String getEmptyString()
  {
    return STRING_EMPTY;
  }

  /**
   * Masks to the low byte, then maps codes 192 to 255 onto 1040 to 1103 by adding 848 (192 becomes
   * 1040), maps 168 and 184 to 1025 and 1105, and passes every other code through unchanged.
   */
  public final static char cp1251ToUnicode(final int pCharCode)
  {
    int code = (pCharCode & 0xff);
    final char unicodeChar;
    if ((code >= 192))
      unicodeChar = (char) (848 + code);
    else
    {
      if (168 == code)
        unicodeChar = (char) 1025;
      else
      {
        if (184 == code)
          unicodeChar = (char) 1105;
        else
          unicodeChar = (char) code;
      }
    }
    return unicodeChar;
  }

  /**
   * Reverses the byte-to-char mapping: chars 1040 to 1103 lose 848 (1103 becomes 255), 1025 and
   * 1105 go back to 168 and 184, and any other char is cast down to its low byte.
   */
  public final static byte unicpdeToCp1251(final char pCharCode)
  {
    if ((pCharCode >= 1040) && (pCharCode <= 1103))
      return (byte) (pCharCode - 848);
    if (pCharCode == 1025)
      return (byte) 168;
    if (pCharCode == 1105)
      return (byte) 184;
    return (byte) pCharCode;
  }

  public final static String remove(final String str, final char charToRemove)
  {
    final StringBuffer buffer = new StringBuffer();
    for (int i = 0, strLen = str.length(); i < strLen; i++)
    {
      char chr = str.charAt(i);
      if (chr != charToRemove)
        buffer.append(chr);
    }
    return buffer.toString();
  }

  public final static String remove0x0D(final String str)
  {
    return Util.remove(str, (char) 13);
  }

  public final static String cp1251ToUnicode(final String str)
  {
    final StringBuffer buffer = new StringBuffer();
    for (int i = 0, strLen = str.length(); i < strLen; i++)
    {
      final char chr = str.charAt(i);
      // Each char is widened to int and masked by the single-character overload, so only its low
      // byte chooses the result.
      buffer.append(Util.cp1251ToUnicode(chr));
    }
    return buffer.toString();
  }

  public static String getIpAddressFromFullServiceAddress(final String fullServiceAddress) throws IllegalArgumentException
  {
    final String res;
    final int index = fullServiceAddress.indexOf(':');
    // A missing colon gives -1 and a leading colon gives 0, and both are rejected; for "abc:80"
    // the index is 3 and the result is "abc".
    if (index <= 0)
      throw new IllegalArgumentException();
    res = fullServiceAddress.substring(0, index);
    return res;
  }


  public static int getPortNumberFromFullServiceAddress(final String fullServiceAddress) throws IllegalArgumentException
  {
    final int index = fullServiceAddress.indexOf(':');
    if (index <= 0)
      throw new IllegalArgumentException();
    // Everything after the first colon is parsed, so "abc:80" yields 80, and a non-numeric tail
    // makes parseInt throw NumberFormatException.
    return Integer.parseInt(fullServiceAddress.substring(index + 1));
  }

  public static final boolean isValidInetChar(final char chr)
  {
    return ((chr >= '0') && (chr <= '9')) || (chr == '.') || (chr == ':');
  }

  private static Random mRandomGenerator = null;

  public static int getRandomInt()
  {
    // The generator is created on the first call, seeded from the clock mixed with the current
    // thread's hash code, and reused on later calls.
    if (null == mRandomGenerator)
      mRandomGenerator = new Random(System.currentTimeMillis() ^ Thread.currentThread().hashCode());
    return mRandomGenerator.nextInt();
  }

  public static byte[] hexStringToBytesArray(final String string)
  {
    final int len = string.length();
    if (len % 2 != 0)
      throw new IllegalArgumentException("Input string must contain an even number of characters");
    final byte[] data = new byte[string.length() / 2];
    // Each pair of hex digits becomes one byte; "0aFF" gives 10 and then 255, which the cast
    // stores as -1.
    for (int i = 0; i < len; i += 2)
      data[i / 2] = (byte) Integer.parseInt(string.substring(i, i + 2), 16);
    return data;
  }

  public static final boolean isByteArraysEquals(final byte[] one, final byte[] two)
  {
    if (one.length != two.length)
      return false;
    // The lengths already match, so one backward index walks both arrays and the first differing
    // byte ends the comparison.
    for (int len = one.length - 1; len >= 0; len--)
    {
      if (one[len] != two[len])
        return false;
    }
    return true;
  }

  public static final String toPhoneString(final String UI)
  {
    final StringBuffer Phone = new StringBuffer();
    if (UI != null)
      for (int i = 0; i < UI.length(); i++)
      {
        char ch = UI.charAt(i);
        // Digits and '+' are kept, while a comma is kept only once something is already in the
        // buffer; for " ,+7 (123)" the leading comma is dropped and the result is "+7123".
        if ((ch == ',') && (Phone.length() > 0) || ((ch >= '0') && (ch <= '9')) || (ch == '+'))
        {
          Phone.append(ch);
        }
      }
    return Phone.toString();
  }

  public static byte[] utf8Of(final String string)
  {
    try
    {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final DataOutputStream dos = new DataOutputStream(baos);
      // writeUTF emits a two-byte length prefix followed by modified UTF-8, so the returned array
      // is not plain UTF-8 text; its own failures surface here as a bare RuntimeException.
      dos.writeUTF(string);
      return baos.toByteArray();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      throw new RuntimeException();

    }
  }


}
