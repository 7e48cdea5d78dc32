/*
 * Shows the stored message history with one ICQ contact. onCreate only reads the profile and
 * contact ids; once the service is connected, handleIMServiceConnectedAndInitialized picks the
 * themed layout, resolves the contact and binds the service's history adapter to the list. A
 * scroll listener loads visible rows when scrolling is idle, service messages with what 4 refresh
 * the header for this contact, and onDestroy releases the adapter. The menu key opens a dialog
 * leading to a confirmation that deletes the history files and rebinds the list.
 */
package ru.alverex.instantmessanger.icq.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMMessageHistoryAdapter;
import ru.alverex.instantmessanger.IMServiceConnectedActivity;
import ru.alverex.instantmessanger.activities.ChatPaintingTool;
import ru.alverex.instantmessanger.icq.ICQContact;
import ru.alverex.instantmessanger.icq.ICQMessage;
import ru.alverex.instantmessanger.icq.ICQProfile;
import ru.alverex.util.ui.MyMenuAdapter;

public class ICQChatHistory extends IMServiceConnectedActivity {

	private static final boolean E = true;

	private static final int DIALOG_MAIN_MENU = 1;
	private static final int DIALOG_DELETE_CONFIRMATION = 2;

	private ICQContact mIcqContact;
	/**
	 * Built with index 1 for the dark theme and 0 otherwise; it styles history rows and also
	 * supplies the Date and format used when copying a message.
	 */
	private ChatPaintingTool mMrimChatPaintingTool;
	private ProgressDialog mProgressDialog;
	private TextView mIcqContactNameAndStatus;
	private TextView mIcqContactStatus;
	/**
	 * Read from the intent in onCreate and used later to find the contact and to release its
	 * history adapter in onDestroy.
	 */
	private String mIcqContactId;
	private String mIcqProfileId;
	private ListView mMessagesList;
	// Loads the visible range of history items whenever scrolling comes to rest
	private AbsListView.OnScrollListener mHistoryListScrollListener = new AbsListView.OnScrollListener() {
		
		// Last range reported by onScroll, kept so the switch to idle can load the rows the list
		// stopped on.
		private int mFirstVisibleItem;
		private int mVisibleItemCount;
		private int mState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

		// Loads the inclusive range from the first visible row to the last; e.g. first 10 and
		// count 5 load rows 10 to 14. Nothing happens while no adapter has been obtained.
		private void checkAndLoad(int firstVisibleItem, int visibleItemCount) {
			if (imMessageHistoryAdapter != null) {
				imMessageHistoryAdapter.load(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			// While the list is moving, positions are only recorded, so rows are not loaded on
			// every scroll step.
			if (mState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				checkAndLoad(firstVisibleItem, visibleItemCount);
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mState = scrollState;
			// Uses the range saved by onScroll, since this callback gets no positions of its own.
			if (mState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				checkAndLoad(mFirstVisibleItem, mVisibleItemCount);
			}
		}
	};
	private String mIcqContactName;
	private String mIcqProfileName;
	/**
	 * Counts menu key events seen by the main menu dialog; onKeyDown resets it to 0 each time the
	 * dialog is shown.
	 */
	private int mKeyCodeEventsCounter;
	private IMMessageHistoryAdapter imMessageHistoryAdapter;

	/**
	 * Asks the service for this contact's history adapter, gives it the painting tool and binds it
	 * with the scroll listener. On IOException the empty-history message is shown and the list
	 * keeps whatever adapter it had.
	 */
	private void updateAdapterRepresantation() {
		TextView emptyMessageView = (TextView)findViewById(R.id.history_empty_message);
		try {
			imMessageHistoryAdapter = mIMService.getImMessageHistoryAdapter(mIcqContact, this, null);
			imMessageHistoryAdapter.setMrimChatPaintingTools(mMrimChatPaintingTool);
			ListView listView = (ListView)findViewById(R.id.mrim_history_list);
			listView.setAdapter(imMessageHistoryAdapter);
			listView.setOnScrollListener(mHistoryListScrollListener);
		} catch (IOException e) {
			e.printStackTrace();
			emptyMessageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Requires mIcqContact to be set. Puts the name with the status icon on its left, and the
	 * status name in parentheses, e.g. status name S becomes " (S)".
	 */
	private void updateContactView() {
		mIcqContactNameAndStatus.setText(mIcqContact.getImContactName());
		Drawable statusDrawable = mIcqContact.getIcqContactStatusDrawable();
		mIcqContactNameAndStatus.setCompoundDrawablesWithIntrinsicBounds(statusDrawable, null, null, null);
		mIcqContactStatus.setText(new StringBuffer(" (").append(mIcqContact.getIcqContactStatusName()).append(')').toString());
	}

	public void dismissLoadingDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected void handleIMServiceConnectedAndInitialized() {
		// Only the value "dark" picks the dark layout; a missing or any other value falls back to
		// the light one.
		final String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme_preference", "light");
		if ("dark".equals(theme)) {
			setContentView(R.layout.history_dark_theme);
			mMrimChatPaintingTool = new ChatPaintingTool(this, 1);
		} else {
			setContentView(R.layout.history);
			mMrimChatPaintingTool = new ChatPaintingTool(this, 0);
		}
		mIcqContactNameAndStatus = (TextView)findViewById(R.id.history_imcontact_name_and_status);
		mIcqContactStatus = (TextView)findViewById(R.id.history_imcontact_status);
		mMessagesList = (ListView)findViewById(R.id.mrim_history_list);
		registerForContextMenu(mMessagesList);		

		ICQProfile icqProfile = (ICQProfile)mIMService.getImProfile(2, mIcqProfileId);
		// When no profile matches the id, mIcqContact stays null, the header is not filled and no
		// adapter is bound.
		if (icqProfile != null) {
			mIcqProfileName = icqProfile.getImProfileName();
			mIcqContact = icqProfile.getIcqContact(mIcqContactId);
			mIcqContactName = mIcqContact.getImContactName();
			updateContactView();
			updateAdapterRepresantation();
		}
	}

	@Override
	protected void handleMessageFromSerivce(Message message) {
		switch (message.what) {
			case 4: {
				IMContact imContact = (IMContact)message.obj;
				message.obj = null;
				
				// Only a change to the contact shown here refreshes the header; the null check
				// covers updates arriving before the contact is resolved.
				if (mIcqContact != null && mIcqContact.equals(imContact)) {
					updateContactView();
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.history_session_copy_message: {
				// Copies one line of the form name (date): text, where name is the contact for
				// direction type 1 and the profile otherwise, with the date in the painting tool's
				// hours-and-day format.
				ICQMessage message = (ICQMessage)imMessageHistoryAdapter.getItem(info.position);
				StringBuffer sb = new StringBuffer();
				String senderName = (message.getDirectionType() == 1) ? mIcqContactName : mIcqProfileName;
				mMrimChatPaintingTool.mDate.setTime(message.getTimestamp());
				String date = mMrimChatPaintingTool.mDateFormatHoursAndDay.format(mMrimChatPaintingTool.mDate);
				String messageText = message.getContent();
				sb.append(senderName).append(" (").append(date).append("): ").append(messageText);

				ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				clipboardManager.setText(sb.toString());
				
				result = true;
				break;
			}
			default: {
				result = super.onContextItemSelected(item);
			}
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mIcqProfileId = intent.getStringExtra("profileid");
		mIcqContactId = intent.getStringExtra("contactid");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.history_context_menu, menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		switch (id) {
			case DIALOG_MAIN_MENU: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.history_main_menu);
				final MyMenuAdapter myMenuAdapterMainMenu = new MyMenuAdapter(this);
				// The string resource id doubles as the item id, so the click handler maps a
				// position back to it through getItemId.
				myMenuAdapterMainMenu.addItem(R.string.history_delete_history, -1, R.string.history_delete_history, null);

				builder.setAdapter(myMenuAdapterMainMenu, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						if (position >= 0) {
							int menuItemId = (int)myMenuAdapterMainMenu.getItemId(position);
							switch (menuItemId) {
								case R.string.history_delete_history: {
									showDialog(DIALOG_DELETE_CONFIRMATION);
									break;
								}
							}
						}
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				// A second menu key press closes the menu dialog
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_MENU) {
							// The first menu key event the dialog receives only raises the counter
							// from 0 to 1; from the next one on, the counter is above 0 and the
							// dialog closes. Key-down and key-up events both arrive here.
							int prevCounter = mKeyCodeEventsCounter++;
							if (prevCounter > 0) {
								dialog.dismiss();
								return true;
							}
						}
						return false;
					}
				});
				break;
			}
			case DIALOG_DELETE_CONFIRMATION: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.history_delete_history_confirmation);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the stored files, detaches the old adapter and asks the service
						// for a new one, so the list shows the history after deletion.
						mIMService.deleteHistoryFiles(mIcqContact);
						ListView listView = (ListView)findViewById(R.id.mrim_history_list);
						listView.setAdapter(null);
						updateAdapterRepresantation();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMessagesList != null) {
			unregisterForContextMenu(mMessagesList);
		}
		if (mIMService != null) {
			try {
				mIMService.releaseImMessageHistoryAdapter(2, mIcqProfileId, mIcqContactId);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showDialog(DIALOG_MAIN_MENU);
			// Reset after opening so the key listener counts events from this opening only; the
			// managed dialog is created once and reused by showDialog.
			mKeyCodeEventsCounter = 0;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void showLoadingDialog() {
		if (mProgressDialog == null) {
			Resources res = getResources();
			mProgressDialog = ProgressDialog.show(this, res.getString(R.string.string_mailru_mobile_agent), res.getString(R.string.loading), true);
		}
	}
	
}
