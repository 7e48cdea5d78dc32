/*
 * Row view for one profile: the constructor inflates the row layout into the view itself, and
 * setProfile shows the profile id with, for type 1 or 2, a matching status icon to the left of the
 * text.
 */
package ru.alverex.instantmessanger.mrim.activities.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMProfile;

public class AccountManagementActivityListItemAccount extends LinearLayout
{
  private TextView mAccountName;

  public AccountManagementActivityListItemAccount(Context context)
  {
    super(context);

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot true places the inflated children inside this LinearLayout, which is why
    // findViewById on this view finds the name field right afterwards.
    inflater
        .inflate(R.layout.account_management_activity_list_item_account, this, true);

    mAccountName = (TextView) findViewById(R.id.account_management_activity_list_item_account_name);
  }

  public void setProfile(IMProfile profile)
  {
    int imProfileType = profile.getImProfileType();
    mAccountName.setText(profile.getImProfileId());
    // profile type 1 is Mail.Ru, 2 is ICQ
    if (imProfileType == 1)
      mAccountName.setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.mrim_contact_status_online, 0, 0, 0);
    else if (imProfileType == 2)
      mAccountName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icq_status_online, 0, 0, 0);
  }
}
