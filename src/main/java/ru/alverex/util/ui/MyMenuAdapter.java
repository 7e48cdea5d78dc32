/*
 * Backs a list view with an in-memory list of menu entries, each drawn as one TextView row with an
 * optional left icon. addItem appends an entry and notifies observers so the list redraws.
 * clearAll empties the list and invalidates it.
 */
package ru.alverex.util.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import ru.alverex.R;

public class MyMenuAdapter extends BaseAdapter
{

  private Context mContext;
  private Vector<MyMenuItem> mMyMenuItems;

  public MyMenuAdapter(Context c)
  {
    super();
    mMyMenuItems = new Vector<MyMenuItem>();
    mContext = c;
  }

  @Override
  public int getCount()
  {
    return mMyMenuItems.size();
  }

  @Override
  public Object getItem(int position)
  {
    return mMyMenuItems.elementAt(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Returns the caller-supplied itemId rather than the position, and nothing stops two items
    // from sharing an id.
    return mMyMenuItems.elementAt(position).itemId;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = null;
    if (convertView == null)
    {
      // New rows are inflated from the mymenuitem layout, whose root is cast to TextView below; a
      // recycled row is reused as is.
      v = View.inflate(mContext, R.layout.mymenuitem, null);
    }
    else
    {
      v = convertView;
    }
    final MyMenuItem curr = (MyMenuItem) getItem(position);
    // A non-negative resource id takes priority, and the String overload stores -1 so its text is
    // shown instead.
    if (curr.textResId >= 0 || curr.text == null)
    {
      ((TextView) v).setText(curr.textResId);
    }
    else
    {
      ((TextView) v).setText(curr.text);
    }
    // The icon is cleared when absent because a recycled row may still carry the previous item's
    // icon.
    if (curr.iconResId > 0)
    {
      ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(curr.iconResId, 0, 0, 0);
    }
    else
    {
      ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
    return v;
  }

  public void addItem(int textId, int iconId, int id, Object object)
  {
    final MyMenuItem item = new MyMenuItem();
    item.textResId = textId;
    item.iconResId = iconId;
    item.itemId = id;
    item.object = object;
    // Appends at the end, so the list position follows insertion order.
    mMyMenuItems.addElement(item);
    notifyDataSetChanged();
  }

  public void addItem(String text, int iconId, int id, Object object)
  {
    final MyMenuItem item = new MyMenuItem();
    item.textResId = -1;
    item.text = text;
    item.iconResId = iconId;
    item.itemId = id;
    item.object = object;
    mMyMenuItems.addElement(item);
    notifyDataSetChanged();
  }

  public void clearAll()
  {
    mMyMenuItems.removeAllElements();
    // Invalidating rather than signalling a change tells observers the old data is no longer
    // valid.
    notifyDataSetInvalidated();
  }
}
