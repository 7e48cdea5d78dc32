/*
 * Plain holder for one menu entry's label, icon, id and attached object.
 */
package ru.alverex.util.ui;

public class MyMenuItem
{
  public int textResId;
  public int iconResId;
  public int itemId;
  public Object object;
  public String text;
}
