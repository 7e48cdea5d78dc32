/*
 * Lists the user's messenger profiles and lets them be added, edited and deleted through dialogs,
 * with every change made by a call on mIMService. The list is built only once the service is
 * connected. The service reports results back through handleMessageFromSerivce, which closes the
 * please-wait progress dialog and rebuilds the list or, for a newly created profile, moves on to
 * the next dialog. Launching with the "showadddialog" extra runs a wizard: a Mail.Ru form, then an
 * ICQ form, then an offer to connect, with mWizardNextAction recording which step comes next. The
 * edit dialogs read mImProfileToEdit, so a caller must set it before showing one of them.
 */
package ru.alverex.instantmessanger.mrim.activities.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.Vector;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMProfile;
import ru.alverex.instantmessanger.IMServiceConnectedActivity;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActivity;
import ru.alverex.util.ui.MyMenuAdapter;

public class AccountManagementActivity extends IMServiceConnectedActivity
{
  private static final boolean E = true;

  /**
   * Ids passed to showDialog and removeDialog; Android builds each dialog through onCreateDialog
   * only on its first showDialog and then shows the cached one, until removeDialog drops it.
   */
  private static final int DIALOG_ADD_MRIM_ACCOUNT_ID = 1;
  private static final int DIALOG_EDIT_MRIM_ACCOUNT_ID = 2;
  private static final int DIALOG_CONNECT_ACCOUNT = 3;
  private static final int DIALOG_SELECT_PROFILE_TYPE_TO_ADD = 4;
  private static final int DIALOG_ADD_ICQ_ACCOUNT_ID = 5;
  private static final int DIALOG_EDIT_ICQ_ACCOUNT_ID = 6;

  /**
   * Wizard steps held in mWizardNextAction; its default 0 matches neither, which means no wizard
   * is running and a created profile leads straight to the connect offer.
   */
  private static final int WIZARD_NEXT_ACTION_ADD_ICQ_CONTACT = 1;
  private static final int WIZARD_NEXT_ACTION_CONNECT_ALL = 2;

  private AccountManagementActivityAdapter mAccountManagementActivityAdapter;
  private EditText mAddNewProfileLogin;
  private EditText mAddNewProfilePassword;
  private CheckBox mAddNewProfileConnectAtStartup;
  private Spinner mAddeNewProfileDomen;
  /**
   * Please-wait dialog shown after a create, edit or delete request; service messages 8, 9 and 11
   * dismiss it and set this back to null.
   */
  private ProgressDialog mProgressDialog;
  /**
   * Profile the edit dialogs read when they are built and again when their save button is pressed;
   * set from the launch intent or from the context menu.
   */
  private IMProfile mImProfileToEdit;
  private int mWizardNextAction;

  /**
   * Profile taken from service message 10 or 13; the connect dialog uses its id as the title and,
   * outside the connect-all step, connects only this one.
   */
  private IMProfile mJustAddedProfile;

  private void deleteProfile(int pos)
  {
    // pos is the row position from the context menu; it indexes the same vector the adapter was
    // built from, the service's profile list.
    IMProfile profile = (IMProfile) mAccountManagementActivityAdapter.getItem(pos);

    mIMService.deleteIMProfile(profile);
  }

  private final View.OnClickListener mAddClickListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      showDialog(DIALOG_SELECT_PROFILE_TYPE_TO_ADD);
    }
  };

  /**
   * Builds a fresh adapter over the service's current profile vector rather than updating the old
   * adapter.
   */
  private void handleImProfilesChanged()
  {
    mAccountManagementActivityAdapter = new AccountManagementActivityAdapter(mIMService.getImProfiles(), this);
    ListView list = (ListView) findViewById(R.id.accounts_management_accounts_list);
    list.setAdapter(mAccountManagementActivityAdapter);
  }

  private void initializeViews()
  {
    mAccountManagementActivityAdapter = new AccountManagementActivityAdapter(mIMService.getImProfiles(), this);
    ListView list = (ListView) findViewById(R.id.accounts_management_accounts_list);
    list.setAdapter(mAccountManagementActivityAdapter);
  }

  /**
   * Called when mIMService is usable, which is why the list, whose data comes from the service, is
   * set up here and not in onCreate.
   */
  protected void handleIMServiceConnectedAndInitialized()
  {
    initializeViews();

    Intent intent = getIntent();
    boolean showAddDialog = intent.getBooleanExtra("showadddialog", false);
    boolean showEditDialog = intent.getBooleanExtra("showeditdialog", false);

    if (showAddDialog)
    {
      showDialog(DIALOG_ADD_MRIM_ACCOUNT_ID);
      // Set after showDialog, which still works because the add form's buttons read
      // mWizardNextAction only when pressed; both its cancel button and the creation message move
      // on to the ICQ step.
      mWizardNextAction = WIZARD_NEXT_ACTION_ADD_ICQ_CONTACT;
    }
    else if (showEditDialog)
    {
      // When the extras are missing these stay -1 and null; a null result from getImProfile means
      // no dialog is shown.
      int improfiletype = intent.getIntExtra("improfiletype", -1);
      String improfileid = intent.getStringExtra("improfileid");

      mImProfileToEdit = mIMService.getImProfile(improfiletype, improfileid);
      if (mImProfileToEdit != null)
      {
        // profile type 1 is Mail.Ru, 2 is ICQ
        if (mImProfileToEdit.getImProfileType() == 1)
          showDialog(DIALOG_EDIT_MRIM_ACCOUNT_ID);
        else if (mImProfileToEdit.getImProfileType() == 2)
          showDialog(DIALOG_EDIT_ICQ_ACCOUNT_ID);
      }
    }
  }

  @Override
  protected void handleMessageFromSerivce(Message msg)
  {
    // Codes 8, 9 and 11 are handled alike, closing the progress dialog and rebuilding the list; 10
    // and 13 both carry a profile in msg.obj.
    switch (msg.what)
    {
      case 8:
        if (mProgressDialog != null)
        {
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
        handleImProfilesChanged();
        break;

      case 9:
        if (mProgressDialog != null)
        {
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
        handleImProfilesChanged();
        break;

      case 10:
      case 13:
        mJustAddedProfile = (IMProfile) msg.obj;
        // Drops the message's reference, so the profile is kept only through mJustAddedProfile.
        msg.obj = null;
        // Step 1 shows the ICQ form and moves to step 2; step 2 and the no-wizard state both offer
        // to connect, e.g. Mail.Ru created leads to the ICQ form, ICQ created leads to the connect
        // offer.
        if (mWizardNextAction == WIZARD_NEXT_ACTION_ADD_ICQ_CONTACT)
        {
          showDialog(DIALOG_ADD_ICQ_ACCOUNT_ID);
          mWizardNextAction = WIZARD_NEXT_ACTION_CONNECT_ALL;
        }
        else if (mWizardNextAction == WIZARD_NEXT_ACTION_CONNECT_ALL)
        {
          showDialog(DIALOG_CONNECT_ACCOUNT);
        }
        else
          showDialog(DIALOG_CONNECT_ACCOUNT);
        break;

      case 11:

        if (mProgressDialog != null)
        {
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
        handleImProfilesChanged();
        break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The cast holds because the context menu is registered only on the profile ListView, in
    // onStart.
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    switch (item.getItemId())
    {
      case R.id.profile_management_context_menu_edit:
        // Each edit dialog is removed before being shown so onCreateDialog builds it again with
        // this profile's values instead of reusing a form filled for an earlier one.
        mImProfileToEdit = (IMProfile) mAccountManagementActivityAdapter.getItem(menuInfo.position);
        if (mImProfileToEdit.getImProfileType() == 1)
        {
          removeDialog(DIALOG_EDIT_MRIM_ACCOUNT_ID);
          showDialog(DIALOG_EDIT_MRIM_ACCOUNT_ID);
        }
        else if (mImProfileToEdit.getImProfileType() == 2)
        {
          removeDialog(DIALOG_EDIT_ICQ_ACCOUNT_ID);
          showDialog(DIALOG_EDIT_ICQ_ACCOUNT_ID);
        }
        return true;

      case R.id.profile_management_context_menu_delete:
        // The delete is requested first; the progress dialog then stays up until one of the
        // service messages that dismiss it arrives.
        deleteProfile(menuInfo.position);

        Resources res = getResources();
        String title = res.getString(R.string.string_mailru_mobile_agent);
        String message = res.getString(R.string.add_account_dialog_please_wait);

        mProgressDialog = ProgressDialog.show(AccountManagementActivity.this, title, message, true);

        return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Only the layout and the add button are set up here; the account list waits for the service
   * connection.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.accounts_management);

    ((TextView) findViewById(R.id.accounts_management_accounts_add)).setOnClickListener(mAddClickListener);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater menuInflater = getMenuInflater();

    menuInflater.inflate(R.menu.profiles_management_context_menu, menu);
  }

  /**
   * Every form case rebinds the shared mAddNewProfile* fields to its own views. Button listeners,
   * except the add dialogs', read those fields when clicked, so they act on the views of the
   * dialog created last.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    AlertDialog.Builder builder;
    View layout;

    switch (id)
    {
      case DIALOG_ADD_MRIM_ACCOUNT_ID:
        layout = inflater.inflate(R.layout.edit_improfile_dialog, null);
        mAddNewProfileLogin = (EditText) layout.findViewById(R.id.add_new_account_dialog_name_edit);
        mAddNewProfilePassword = (EditText) layout.findViewById(R.id.add_new_account_dialog_password_edit);
        mAddNewProfileConnectAtStartup = (CheckBox) layout.findViewById(R.id.add_new_account_dialog_connect_at_startup);
        mAddeNewProfileDomen = (Spinner) layout.findViewById(R.id.add_new_account_dialog_domen_value);

        // init dialog
        builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(R.string.Mail_Ru);
        // These final copies tie the listeners to this dialog's own views, so a later dialog
        // rebinding the shared fields does not change what this add form reads.
        final EditText addMrimLogin = mAddNewProfileLogin;
        final EditText addMrimPassword = mAddNewProfilePassword;
        final CheckBox addMrimConnectAtStartup = mAddNewProfileConnectAtStartup;
        final Spinner addMrimDomen = mAddeNewProfileDomen;

        builder.setPositiveButton(R.string.add_account_add, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            String login = addMrimLogin.getText().toString();
            // The selected spinner position is used directly as an index into entryvalues_domains,
            // so that array needs an entry for every position the spinner offers.
            String domen = getResources().getStringArray(R.array.entryvalues_domains)[addMrimDomen.getSelectedItemPosition()];
            String password = addMrimPassword.getText().toString();

            // A login containing the fixed corporate suffix is kept as typed; any other gets the
            // selected domain value appended, e.g. "user" with position 0 becomes "user" followed
            // by the array's first entry.
            if (!login.contains("@corp.mail.ru"))
              login = new StringBuffer(login).append(domen).toString();

            // Type 1 is Mail.Ru; the activity learns of the new profile from a later service
            // message, not from this call.
            mIMService.createIMProfile(1, login, password, addMrimConnectAtStartup.isChecked());

            Resources res = getResources();
            String lTitle = res.getString(R.string.string_mailru_mobile_agent);
            String lMessage = res.getString(R.string.add_account_dialog_please_wait);

            mProgressDialog = ProgressDialog.show(AccountManagementActivity.this, lTitle, lMessage, true);
          }
        }).setNegativeButton(R.string.add_account_add_cances, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            // Cancelling the Mail.Ru step of the wizard still moves on to the ICQ form, so the
            // wizard does not end here.
            if (mWizardNextAction == WIZARD_NEXT_ACTION_ADD_ICQ_CONTACT)
            {
              showDialog(DIALOG_ADD_ICQ_ACCOUNT_ID);
              mWizardNextAction = WIZARD_NEXT_ACTION_CONNECT_ALL;
            }
          }
        });
        builder.setCancelable(true);
        dialog = builder.create();
        break;

      case DIALOG_EDIT_MRIM_ACCOUNT_ID:
        // The form is filled from mImProfileToEdit only when Android builds the dialog.
        IMProfile profile = mImProfileToEdit;

        layout = inflater.inflate(R.layout.edit_improfile_dialog, null);
        mAddNewProfileLogin = (EditText) layout.findViewById(R.id.add_new_account_dialog_name_edit);
        mAddNewProfilePassword = (EditText) layout.findViewById(R.id.add_new_account_dialog_password_edit);
        mAddNewProfileConnectAtStartup = (CheckBox) layout.findViewById(R.id.add_new_account_dialog_connect_at_startup);
        mAddeNewProfileDomen = (Spinner) layout.findViewById(R.id.add_new_account_dialog_domen_value);

        // init dialog
        builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        String profileId = profile.getImProfileId();
        if (profileId != null)
        {
          int ind = profileId.indexOf('@');
          // ind > 0 needs at least one character before '@'; an id starting with '@' or lacking
          // one leaves the spinner at its default.
          if (ind > 0)
          {
            ind++;
            char domenChar = profileId.charAt(ind);
            // first letter of the domain selects the spinner entry
            final String domenid = "mibl";
            // The character right after '@' is looked up in this string and its index becomes the
            // spinner position; e.g. for "user@host" the 'h' is not found, so the spinner keeps
            // its default.
            int pos = domenid.indexOf(domenChar);
            if (pos >= 0)
              mAddeNewProfileDomen.setSelection(pos);
          }
        }

        String login = profileId;

        // The domain part is cut off for display because the save button appends the spinner's
        // domain again; e.g. "user@host" shows "user", while an id with the corporate suffix is
        // shown whole.
        if (!profileId.contains("@corp.mail.ru"))
        {
          int ind = profileId.indexOf('@');
          if (ind > 0)
          {
            login = login.substring(0, ind);
          }
        }

        mAddNewProfileLogin.setText(login);
        mAddNewProfilePassword.setText(profile.getImProfilePassword());
        mAddNewProfileConnectAtStartup.setChecked(profile.isConnectAtStartup());

        builder.setTitle(R.string.edit_account_dialog_title);

        builder.setPositiveButton(R.string.add_account_edit, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            IMProfile profile = mImProfileToEdit;

            String login = mAddNewProfileLogin.getText().toString();
            String domen = getResources().getStringArray(R.array.entryvalues_domains)[mAddeNewProfileDomen.getSelectedItemPosition()];
            if (!login.contains("@corp.mail.ru"))
              login = new StringBuffer(login).append(domen).toString();
            String password = mAddNewProfilePassword.getText().toString();

            // Changes the profile object in place before handing it to the service.
            profile.setImProfileId(login);
            profile.setImProfilePassword(password);
            profile.setConnectAtStartup(mAddNewProfileConnectAtStartup.isChecked());
            mIMService.handleImProfileChanged(profile);

            Resources res = getResources();
            String lTitle = res.getString(R.string.string_mailru_mobile_agent);
            String lMessage = res.getString(R.string.add_account_dialog_please_wait);

            mProgressDialog = ProgressDialog.show(AccountManagementActivity.this, lTitle, lMessage, true);
          }
        }).setNegativeButton(R.string.add_account_add_cances, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.dismiss();
          }
        });
        builder.setCancelable(true);
        dialog = builder.create();
        break;

      case DIALOG_CONNECT_ACCOUNT:
        // Without a just-added profile no dialog is built and onCreateDialog returns null, so
        // showDialog displays nothing.
        if (mJustAddedProfile != null)
        {
          builder = new AlertDialog.Builder(this);
          builder.setMessage(R.string.add_contact_connect_right_now);
          // The title is fixed when Android first builds this dialog; later showDialog calls for
          // the same id reuse it.
          builder.setTitle(mJustAddedProfile.getImProfileId());
          builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {
              try
              {
                // In the connect-all step every profile, not only the new one, gets base status 2;
                // an IOException on one profile is ignored so the loop still reaches the rest.
                if (mWizardNextAction == WIZARD_NEXT_ACTION_CONNECT_ALL)
                {
                  Vector<IMProfile> profiles = mIMService.getImProfiles();
                  int profilesCount = profiles.size();
                  for (int i = 0; i < profilesCount; ++i)
                  {
                    IMProfile p = profiles.elementAt(i);
                    try {
                      p.setBaseStatus(2);
                    } catch (IOException e) {
                    }
                  }
                }
                else
                {
                  // Outside that step only the new profile is connected; if this throws, the outer
                  // catch prints the trace and the screen stays open without going to the contact
                  // list.
                  mJustAddedProfile.setBaseStatus(2);
                  mJustAddedProfile = null;
                }
                Intent intent = new Intent();
                intent.setClass(AccountManagementActivity.this, ContactListActivity.class);
                startActivity(intent);
                // finish() closes this screen, so going back from the contact list does not return
                // here.
                finish();
              }
              catch (IOException e)
              {
                e.printStackTrace();
              }
            }
          }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {
              mIMService.clearC1ProbeStatusConnectIfNeedFlag();

              Intent intent = new Intent();
              intent.setClass(AccountManagementActivity.this, ContactListActivity.class);
              startActivity(intent);
              finish();
            }
          });
          dialog = builder.create();
        }
        break;

      case DIALOG_SELECT_PROFILE_TYPE_TO_ADD:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_new_account_select_type);
        // The string resource ids double as item ids, which lets the click handler switch on
        // R.string values.
        final MyMenuAdapter myMenuAdapterSelectProfileType = new MyMenuAdapter(this);
        myMenuAdapterSelectProfileType.addItem(R.string.Mail_Ru, R.drawable.mrim_contact_status_online, R.string.Mail_Ru, null);
        myMenuAdapterSelectProfileType.addItem(R.string.Icq, R.drawable.icq_status_online, R.string.Icq, null);
        builder.setAdapter(myMenuAdapterSelectProfileType, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // Negative values are skipped, since Android uses them for dialog buttons rather than
            // list rows.
            if (which >= 0)
            {
              int itemId = (int) myMenuAdapterSelectProfileType.getItemId(which);

              switch (itemId)
              {
                case R.string.Mail_Ru:
                  showDialog(DIALOG_ADD_MRIM_ACCOUNT_ID);
                  break;

                case R.string.Icq:
                  showDialog(DIALOG_ADD_ICQ_ACCOUNT_ID);
                  break;
              }
            }
            dialog.dismiss();
          }
        });
        dialog = builder.create();
        break;

      case DIALOG_ADD_ICQ_ACCOUNT_ID:
        layout = inflater.inflate(R.layout.edit_icq_profile_dialog, null);
        mAddNewProfileLogin = (EditText) layout.findViewById(R.id.add_new_icq_account_dialog_uin_edit);
        mAddNewProfilePassword = (EditText) layout.findViewById(R.id.add_new_icq_account_dialog_password_edit);
        mAddNewProfileConnectAtStartup = (CheckBox) layout.findViewById(R.id.add_new_icq_account_dialog_connect_at_startup);

        // init dialog
        builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(R.string.Icq);
        // Same pinning to this form's own views as in the Mail.Ru add form.
        final EditText addIcqLogin = mAddNewProfileLogin;
        final EditText addIcqPassword = mAddNewProfilePassword;
        final CheckBox addIcqConnectAtStartup = mAddNewProfileConnectAtStartup;

        builder.setPositiveButton(R.string.add_account_add, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            String login = addIcqLogin.getText().toString();
            String password = addIcqPassword.getText().toString();

            // Type 2 is ICQ; the uin is sent as typed, with no domain added.
            mIMService.createIMProfile(2, login, password, addIcqConnectAtStartup.isChecked());

            Resources res = getResources();
            String lTitle = res.getString(R.string.string_mailru_mobile_agent);
            String lMessage = res.getString(R.string.add_account_dialog_please_wait);

            mProgressDialog = ProgressDialog.show(AccountManagementActivity.this, lTitle, lMessage, true);
          }
        }).setNegativeButton(R.string.add_account_add_cances, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            // In the wizard's last step, cancelling the ICQ form still offers to connect as long
            // as at least one profile exists.
            if (mWizardNextAction == WIZARD_NEXT_ACTION_CONNECT_ALL)
            {
              if (mIMService.getImProfilesCount() != 0)
              {
                showDialog(DIALOG_CONNECT_ACCOUNT);
              }
            }
          }

        });
        builder.setCancelable(true);
        dialog = builder.create();
        break;

      case DIALOG_EDIT_ICQ_ACCOUNT_ID:
        // Unlike the Mail.Ru edit form, the id is shown and saved unchanged.
        profile = mImProfileToEdit;

        layout = inflater.inflate(R.layout.edit_icq_profile_dialog, null);
        mAddNewProfileLogin = (EditText) layout.findViewById(R.id.add_new_icq_account_dialog_uin_edit);
        mAddNewProfilePassword = (EditText) layout.findViewById(R.id.add_new_icq_account_dialog_password_edit);
        mAddNewProfileConnectAtStartup = (CheckBox) layout.findViewById(R.id.add_new_icq_account_dialog_connect_at_startup);

        // init dialog
        builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        profileId = profile.getImProfileId();
        mAddNewProfileLogin.setText(profileId);
        mAddNewProfilePassword.setText(profile.getImProfilePassword());
        mAddNewProfileConnectAtStartup.setChecked(profile.isConnectAtStartup());

        builder.setTitle(R.string.edit_account_dialog_title);

        builder.setPositiveButton(R.string.add_account_edit, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            IMProfile profile = mImProfileToEdit;

            String login = mAddNewProfileLogin.getText().toString();
            String password = mAddNewProfilePassword.getText().toString();
            profile.setImProfileId(login);
            profile.setImProfilePassword(password);
            profile.setConnectAtStartup(mAddNewProfileConnectAtStartup.isChecked());
            mIMService.handleImProfileChanged(profile);

            Resources res = getResources();
            String title = res.getString(R.string.string_mailru_mobile_agent);
            String message = res.getString(R.string.add_account_dialog_please_wait);

            mProgressDialog = ProgressDialog.show(AccountManagementActivity.this, title, message, true);
          }
        }).setNegativeButton(R.string.add_account_add_cances, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.dismiss();
          }
        });
        builder.setCancelable(true);
        dialog = builder.create();
        break;
    }

    return dialog;
  }

  @Override
  protected void onDestroy()
  {
    unregisterForContextMenu((ListView) findViewById(R.id.accounts_management_accounts_list));
    super.onDestroy();
  }

  @Override
  protected void onStart()
  {
    // Lets a long press on a profile row open the menu built in onCreateContextMenu.
    registerForContextMenu((ListView) findViewById(R.id.accounts_management_accounts_list));
    super.onStart();
  }
}
