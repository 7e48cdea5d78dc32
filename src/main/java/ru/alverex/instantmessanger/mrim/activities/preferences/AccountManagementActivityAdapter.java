/*
 * Presents a vector of profiles to a ListView, one row per element, building each row as an
 * AccountManagementActivityListItemAccount or reusing a recycled one and binding the profile to
 * it. It keeps a reference to the vector it is given; setImProfiles swaps in a new one and tells
 * the list to redraw.
 */
package ru.alverex.instantmessanger.mrim.activities.preferences;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

import ru.alverex.instantmessanger.IMProfile;

public class AccountManagementActivityAdapter extends BaseAdapter
{
  private Vector<IMProfile> mImProfiles;
  private Context mContext;

  public AccountManagementActivityAdapter(Vector<IMProfile> imProfiles, Context context)
  {
    mContext = context;
    setImProfiles(imProfiles);
  }

  public int getCount()
  {
    return mImProfiles.size();
  }

  public Object getItem(int position)
  {
    return mImProfiles.elementAt(position);
  }

  public long getItemId(int position)
  {
    return 0;
  }

  /**
   * Reusing convertView by cast relies on every row of this list being an
   * AccountManagementActivityListItemAccount.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    Vector<IMProfile> imProfiles = mImProfiles;

    AccountManagementActivityListItemAccount view = null;
    if (convertView != null)
    {
      view = (AccountManagementActivityListItemAccount) convertView;
    }

    IMProfile profile = imProfiles.elementAt(position);
    if (convertView != null)
    {
      view = (AccountManagementActivityListItemAccount) convertView;
    }
    else
    {
      view = new AccountManagementActivityListItemAccount(mContext);
    }
    view.setProfile(profile);

    return view;
  }

  public boolean isAddAccountActionItem(int position)
  {
    // True only for the position one past the last profile, e.g. position 3 when there are 3
    // profiles.
    return position == mImProfiles.size();
  }

  public void setImProfiles(Vector<IMProfile> imProfiles)
  {
    mImProfiles = imProfiles;
    notifyDataSetChanged();
  }
}
