/*
 * Holds process-wide background drawables: two 1x1 fallbacks built in code and five optional skin
 * images loaded from external storage when the class initialises. Callers pass a possibly null
 * drawable through filter or filterTransparent to get one that is usable.
 */
package ru.alverex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class externalResourses
{
  public static Drawable simple_bg;
  public static Drawable simple_bg_alpha;

  public static Drawable cl_window_bg;
  public static Drawable cl_listview_divider;
  public static Drawable icq_chat_window_bg;
  public static Drawable mrim_chat_window_bg;
  public static Drawable smileys_window_bg;

  static
  {
    // A single opaque black pixel, the fallback returned by filter.
    Bitmap b1 = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    new Canvas(b1).drawRGB(0, 0, 0);
    simple_bg = new BitmapDrawable(b1);

    // ARGB_8888 is used because RGB_565 has no alpha channel for this fully transparent pixel.
    Bitmap b2 = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    new Canvas(b2).drawARGB(0, 0, 0, 0);
    simple_bg_alpha = new BitmapDrawable(b2);


    cl_window_bg = null;
    cl_listview_divider = null;
    icq_chat_window_bg = null;
    mrim_chat_window_bg = null;
    smileys_window_bg = null;
    // Each field is set to null first; if a load throws, the images not yet reached stay null and
    // the exception is only printed.
    try
    {
      cl_window_bg = Drawable.createFromPath("/sdcard/MobileAgent/Skin/cl_window_background.png");
      icq_chat_window_bg = Drawable.createFromPath("/sdcard/MobileAgent/Skin/icq_chat_window_background.png");
      mrim_chat_window_bg = Drawable.createFromPath("/sdcard/MobileAgent/Skin/mrim_chat_window_background.png");
      smileys_window_bg = Drawable.createFromPath("/sdcard/MobileAgent/Skin/smileys_window_background.png");
      cl_listview_divider = Drawable.createFromPath("/sdcard/MobileAgent/Skin/cl_listview_divider.png");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static Drawable filter(Drawable obj)
  {
    if (obj == null)
    {
      return simple_bg;
    }
    return obj;
  }

  /**
   * Works like filter but falls back to the transparent pixel.
   */
  public static Drawable filterTransparent(Drawable obj)
  {
    if (obj == null)
      return simple_bg_alpha;
    return obj;
  }
}
