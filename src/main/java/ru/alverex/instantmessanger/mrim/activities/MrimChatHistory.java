/*
 * Shows the stored message history of one MRIM contact once the IM service is connected. onCreate
 * only reads the profile and contact ids from the intent. handleIMServiceConnectedAndInitialized
 * then picks a layout by theme, resolves the profile and contact, and binds a history adapter
 * obtained from the service to the list. A scroll listener asks that adapter to load the visible
 * rows whenever the list comes to rest, and service messages refresh the contact header. A context
 * menu copies one message to the clipboard, the menu key opens a dialog that leads to deleting the
 * history, and onDestroy hands the adapter back to the service.
 */
package ru.alverex.instantmessanger.mrim.activities;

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
import ru.alverex.instantmessanger.mrim.MRIMContact;
import ru.alverex.instantmessanger.mrim.MRIMMessage;
import ru.alverex.instantmessanger.mrim.MRIMProfile;
import ru.alverex.util.ui.MyMenuAdapter;

// ---------------------------------------------------------------------
// Chat History Activity of Mail.Ru Agent 
// ---------------------------------------------------------------------
public class MrimChatHistory extends IMServiceConnectedActivity {
	
	// Constants
	private static final int DIALOG_MAIN_MENU = 1;
	private static final int DIALOG_DELETE_CONFIRMATION = 2;
	private static final boolean ENABLED = true;

	// Variables
	private TextView mMrimContactNameAndStatus;
	private TextView mMrimContactStatus;
	private ListView mMessagesList;
	private String mMrimProfileName;
	private String mMrimProfileId;
	private String mMrimContactName;
	private String mMrimContactId;
	private MRIMContact mMrimContact;
	private IMMessageHistoryAdapter imMessageHistoryAdapter;
	/**
	 * Reset to zero by onKeyDown each time the main menu dialog is shown. The dialog's key
	 * listener counts menu-key events against it and closes the dialog only from the second such
	 * event on.
	 */
	private int mKeyCodeEventsCounter;
	/**
	 * Non-null only while the loading dialog is on screen. showLoadingDialog and
	 * dismissLoadingDialog use it as their flag, so repeated calls neither stack dialogs nor
	 * dismiss twice.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created with index 1 for the dark theme and 0 otherwise. It is shared with the history
	 * adapter and also supplies the Date and format used when copying a message.
	 */
	private ChatPaintingTool mMrimChatPaintingTool;
	
	// listener for scroll events
	private AbsListView.OnScrollListener mHistoryListScrollListener = new AbsListView.OnScrollListener() {
        
		// Last range reported by onScroll, kept so onScrollStateChanged can load it when scrolling
		// stops.
		private int mFirstVisibleItem;

		private int mVisibleItemCount;
		// Starts idle, so the first onScroll after the listener is attached loads the rows visible
		// at that moment.
		private int mState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		
		// Passes an inclusive range: a first visible item of 10 with 8 visible rows requests rows
		// 10 to 17.
		private void checkAndLoad(int firstVisibleItem, int visibleItemCount) {
			if(imMessageHistoryAdapter != null) {
				imMessageHistoryAdapter.load(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			// While the list is touch-scrolling or flinging, loading is deferred, so intermediate
			// positions are not requested.
			if(mState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				checkAndLoad(firstVisibleItem, visibleItemCount);
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mState = scrollState;
			// When the list comes to rest, the range last stored by onScroll is loaded.
			if(mState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				checkAndLoad(mFirstVisibleItem, mVisibleItemCount);
			}
		}
	};
	
	// Adapter representation
	private void updateAdapterRepresantation() {
		ListView listView;
		// Made visible only when the service throws IOException; on success its visibility is left
		// as the layout defines it.
		TextView textViewHistoryEmptyMessage = (TextView) findViewById(R.id.history_empty_message);
		try {
			// Also called after the history is deleted, so the list is rebound to whatever adapter
			// the service returns for the contact at that time.
			imMessageHistoryAdapter = mIMService.getImMessageHistoryAdapter(mMrimContact, this, this);
			imMessageHistoryAdapter.setMrimChatPaintingTools(mMrimChatPaintingTool);
			listView = (ListView) findViewById(R.id.mrim_history_list);
			listView.setAdapter(imMessageHistoryAdapter);
			// The scroll listener is attached only after the adapter field is set, so its first
			// load reaches this adapter.
			listView.setOnScrollListener(mHistoryListScrollListener);
		} catch (IOException e) {
			e.printStackTrace();
			textViewHistoryEmptyMessage.setVisibility(View.VISIBLE);
		}
	}
	
	// Updates contact name and status representation
	private void updateContactView() {
		// Requires mMrimContact to be set; it is called only after the contact has been resolved.
		mMrimContactNameAndStatus.setText(mMrimContact.getImContactName());
		Drawable contactStatusDrawable = mMrimContact.getMrimContactStatusDrawable();
		mMrimContactNameAndStatus.setCompoundDrawablesWithIntrinsicBounds(contactStatusDrawable, null, null, null);
		// Renders the status name with a leading space in parentheses, for example " (Online)".
		mMrimContactStatus.setText(new StringBuffer(" (").append(mMrimContact.getMrimContactStatusName()).append(')').toString());
	}
	
	// Dismisses loading dialog
	public void dismissLoadingDialog() {
		// Clearing the field lets showLoadingDialog create a new dialog next time.
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	// IM service connected and initialized
	@Override
	protected void handleIMServiceConnectedAndInitialized()
	{
        // Theme
        String rosterColorTheme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme_preference", "light");
        // Any value other than "dark", including the "light" default, selects the standard layout
        // and painting index 0.
        if("dark".equals(rosterColorTheme)) {
        	setContentView(R.layout.history_dark_theme);
    		mMrimChatPaintingTool = new ChatPaintingTool(this, 1);
        } else {
        	setContentView(R.layout.history);
    		mMrimChatPaintingTool = new ChatPaintingTool(this, 0);
        }

		// Retrieve bindings to UI widgets
		mMrimContactNameAndStatus = (TextView) findViewById(R.id.history_imcontact_name_and_status);
		mMrimContactStatus = (TextView) findViewById(R.id.history_imcontact_status);
		mMessagesList = (ListView) findViewById(R.id.mrim_history_list);
		// Long-pressing a row opens the menu handled in onContextItemSelected.
		registerForContextMenu(mMessagesList);
		
        // Get the MRIM profile
        MRIMProfile mrimProfile = (MRIMProfile) mIMService.getImProfile(1, mMrimProfileId);
        // If the profile id does not resolve, mMrimContact stays null and no adapter is bound.
        if(mrimProfile != null) {
			// Get active profile name
			mMrimProfileName = mrimProfile.getImProfileName();
			// Get mrim contact bi id
			mMrimContact = mrimProfile.getMrimContact(mMrimContactId);
			// Get chat session mrim contact name
			mMrimContactName = mMrimContact.getImContactName();
			// Update UI
			updateContactView();
			// The contact header is filled first, then the history list is bound.
			updateAdapterRepresantation();
        }
	}
	
	// Handle event messages from service
	@Override
    protected void handleMessageFromSerivce(Message msg) {
    	// Only what value 4, a contact update, is acted on; all other values are ignored.
    	switch(msg.what) {
    		// contact updated
    		case 4:
    			IMContact imContact = (IMContact) msg.obj;
    			// The contact is read into a local variable, and the message's object reference is
    			// then cleared.
    			msg.obj = null;
    			// Refreshes the header only when the updated contact is the one this history
    			// shows.
    			if(mMrimContact != null && mMrimContact.equals(imContact)) {
    				updateContactView();
    			}
    		break;
    		default:
    			// do nothing
    		break;
    	}
    }
    	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	     AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	     switch (item.getItemId()) {
	         // Builds text such as "Name (time): content". Direction 1 takes the contact's name
	         // and any other direction takes the profile name.
	         case R.id.history_session_copy_message:
	        	// get selected message
	        	MRIMMessage message = (MRIMMessage) imMessageHistoryAdapter.getItem(info.position);
	        	// buffer for copied text
	        	StringBuffer messageToCopy = new StringBuffer();
	        	// check from field
	        	String userName = message.getDirectionType() == 1 ? mMrimContactName : mMrimProfileName; 
	        	// format message time and date
	            mMrimChatPaintingTool.mDate.setTime(message.getTimestamp());
	            // Always uses the hours-and-day format, so the copied text carries the date even
	            // for today's messages, unlike MrimMessageView, which shows only hours for today.
	            String timestamp =  mMrimChatPaintingTool.mDateFormatHoursAndDay.format(mMrimChatPaintingTool.mDate);
	            // get message text
	            String messageText = message.getContent(); 
	            // compose copied text
	            messageToCopy.append(userName).append(" (").append(timestamp).append("): ").append(messageText);
	            // get clipboard manager
				ClipboardManager clipboardManager =  (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				// Replaces the clipboard's current content with the composed line.
				clipboardManager.setText(messageToCopy.toString());
	            return true;
	         default:
	             return super.onContextItemSelected(item);
	     }
	}
	
	// called when the activity is first created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve Intent extras
        Intent intent = getIntent();
        // The ids are stored as given; nothing is looked up until the service reports that it is
        // initialized.
        mMrimProfileId = intent.getStringExtra("profileid");
        mMrimContactId = intent.getStringExtra("contactid");
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu's items are handled by id in onContextItemSelected.
		getMenuInflater().inflate(R.menu.history_context_menu, menu);
	}
	
    // create history dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		switch(id) {
			// main menu dialog
			case DIALOG_MAIN_MENU:
				AlertDialog.Builder mMainMenuDialogBuilder  = new AlertDialog.Builder(this);
				// set title
				mMainMenuDialogBuilder.setTitle(R.string.history_main_menu);
				// create adapter
				final MyMenuAdapter myMenuAdapterMainMenu = new MyMenuAdapter(this);
				// add items
				myMenuAdapterMainMenu.addItem(R.string.history_delete_history, -1, R.string.history_delete_history, null);
				// Show main menu model
				mMainMenuDialogBuilder.setAdapter( myMenuAdapterMainMenu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Negative positions are ignored. Each item's id is the string resource it
						// was added with, so the switch compares against that resource id.
						if(item>=0){
							switch((int)myMenuAdapterMainMenu.getItemId(item)){
								case R.string.history_delete_history:
									showDialog(DIALOG_DELETE_CONFIRMATION);
									break;
								default:
									// do nothing
									break;
							}
						}
						// The menu dialog closes after any choice, including the one that opens
						// the confirmation dialog.
						dialog.dismiss();
					}
				});
				dialog = mMainMenuDialogBuilder.create();
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event) {
						// Post-increment means the first menu-key event after onKeyDown's reset
						// sees 0 and passes through. Every later menu-key event closes the dialog
						// and is consumed.
						if(keyCode == KeyEvent.KEYCODE_MENU && mKeyCodeEventsCounter++ > 0) {
							dialog.dismiss();
							return true;
						} else {
							return false;
						}
				   }
				});
				break;
			// delete confirmation dialog
			case DIALOG_DELETE_CONFIRMATION:
				AlertDialog.Builder mDeleteDialogBuilder = new AlertDialog.Builder(this);
				// set title
				mDeleteDialogBuilder.setTitle(R.string.app_name);
				// set message
				mDeleteDialogBuilder.setMessage(R.string.history_delete_history_confirmation);
				// positive button for delete
				mDeleteDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// delete history files
						mIMService.deleteHistoryFiles(mMrimContact);
						// delete adapter representation
						ListView lvHistory = (ListView) findViewById(R.id.mrim_history_list);
						// The list is detached first so it stops showing the deleted rows.
						// updateAdapterRepresantation then fetches and binds a new adapter.
						lvHistory.setAdapter(null);
						// update history representation
						updateAdapterRepresantation();
						dialog.dismiss();
					}
				});
				// negative button for cancel the deleting action
				mDeleteDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog = mDeleteDialogBuilder.create();
				break;
			// invalid dialog id
			default:
				// do nothing
				break;
		}
		// Returns null for any id other than the two dialog constants.
		return dialog;
	}
	
    // cleanup code
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// mMessagesList is assigned only once the service has initialized, so it can still be null
    	// here.
    	if(mMessagesList != null) {
    		unregisterForContextMenu(mMessagesList);
    	}
        if(mIMService != null) {
        	try {
    			// Uses the same type value 1 that was passed to getImProfile, together with the
    			// ids taken from the intent.
    			mIMService.releaseImMessageHistoryAdapter(1, mMrimProfileId, mMrimContactId);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
	    }
    }
    
	// Handle key down action
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_MENU:
			showDialog(DIALOG_MAIN_MENU);
			// The counter is reset after showDialog, so the dialog's key listener counts from this
			// press.
			mKeyCodeEventsCounter = 0;
			return (true);
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

    // called when the activity is started
    @Override
    protected void onStart() {
        super.onStart();
    }

	// show loading dialog
	public void showLoadingDialog() {
		// Shows an indeterminate, cancelable dialog only when none is already shown.
		if(mProgressDialog == null) {
			Resources res = getResources();
			mProgressDialog = ProgressDialog.show(this, res.getString(R.string.string_mailru_mobile_agent), res.getString(R.string.loading), true);
		}
	}
}
