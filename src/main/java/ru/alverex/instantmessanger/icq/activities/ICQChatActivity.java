/*
 * Runs one ICQ chat window. It binds to the IM service, finds or creates the chat session for the
 * profile and contact ids in the launching intent, and shows that session's messages through a
 * session adapter. Service events arrive as Handler messages and refresh the contact header,
 * message list, connection controls and the file-send and file-receive panels; most of them are
 * filtered to this profile and contact. Sending, history, camera photos and file transfers go
 * through the profile and service objects fetched once the service is initialized. Unsent input is
 * parked in the session on destroy and restored on the next setup, and horizontal swipes ask the
 * service to open the previous or next chat.
 */
package ru.alverex.instantmessanger.icq.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMChatSession;
import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMMessageHistoryAdapter;
import ru.alverex.instantmessanger.IMProfile;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.IMServiceInterface;
import ru.alverex.instantmessanger.activities.ChatPaintingTool;
import ru.alverex.instantmessanger.filebrowser.FileBrowserActivity;
import ru.alverex.instantmessanger.icq.ICQChatSession;
import ru.alverex.instantmessanger.icq.ICQContact;
import ru.alverex.instantmessanger.icq.ICQMessage;
import ru.alverex.instantmessanger.icq.ICQProfile;
import ru.alverex.instantmessanger.icq.ICQProtocol;
import ru.alverex.instantmessanger.icq.filetransfer.ICQFileReceiverProtocol;
import ru.alverex.instantmessanger.icq.filetransfer.ICQFileSenderProtocol;
import ru.alverex.instantmessanger.mrim.activities.smileys.IMSmilesSelectActivity;
import ru.alverex.instantmessanger.mrim.filetransfer.FileReceiverStorageHelper;
import ru.alverex.util.externalResourses;
import ru.alverex.util.ui.MyMenuAdapter;

/**
 * Implements the three listener interfaces itself: it reacts to the send-by-Enter preference,
 * catches swipes on the message list, and is told when a chat-closing slide animation ends.
 */
public class ICQChatActivity 
extends Activity 
implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener, Animation.AnimationListener

{
	@SuppressWarnings("unused")
	private static final String TAG = "ICQChatActivity";
	/**
	 * Constant true, so every branch it guards in the service handler runs.
	 */
	private static final boolean ENABLED = true;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_IMCONTACT_ACTIONS = 1;
	private static final int DIALOG_NOT_CONNECTED = 2;
	private static final int DIALOG_NOTIFICATION  = 3;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int START_ACTIVITY_FOR_RESULT_CHOOSE_SMILE = 1;
	private static final int START_ACTIVITY_FOR_RESULT_SELECT_FILE  = 2;
	private static final int START_ACTIVITY_FOR_RESULT_TAKE_CAMERA_PICTURE  = 3;

	/**
	 * Registered on the history adapter only while a newly created session loads its first
	 * messages; historyMessagesLoaded unregisters and clears it.
	 */
	private DataSetObserver mDataSetObserver;
	/**
	 * 0 for the light theme and 1 for dark; it selects both the inflated layout and which root
	 * view id is animated.
	 */
	private int mCurrentTheme;	
	private Button sendTextMessageButton;
	private EditText editTextMessage;
	private TextView mIcqContactNameAndStatus; 
	private TextView mIcqContactStatus;
	private TextView mOfflineMessage;
	private ListView mMessagesList;
	/**
	 * Null until onServiceConnected and again after a disconnect; many callbacks check it before
	 * use.
	 */
	private IMServiceInterface mIMService;
	private String mIcqProfileId;
	private String mIcqContactId;    
	private ICQProfile mIcqProfile;
	private ICQContact mIcqContact;
	private ICQChatSession mIcqChatSession;
	private ICQChatSessionAdapter mIcqChatSessionAdapter;	
	private ChatPaintingTool mMrimChatPaintingTool;
	private SharedPreferences mSharedPreferences;    
	/**
	 * Non-null only while send-by-Enter is on; initializeSendMessageByEnter uses it to know
	 * whether a listener must be removed.
	 */
	private OnMessageTextKeyListener mOnMessageTextKeyListener;
	private boolean mPreferenceSendMessageByEnter;
	/**
	 * Counts MENU key events seen by the actions dialog; reset to 0 each time MENU opens that
	 * dialog.
	 */
	private  int mKeyCodeEventsCounter;
	/**
	 * String resource id that the notification dialog shows; set by showNotificationDialog before
	 * the dialog is rebuilt.
	 */
	private int mDialogNotificationText;
	/**
	 * Input text size read from the preferences in onCreate, default 16.
	 */
	private int inputTextSize;


	// FILE TRANSFER VARIABLES
	private String mIcqContactName;
	private String mIcqProfileName;
	/**
	 * Output file handed to the camera; read in onActivityResult and cleared there after a
	 * successful capture.
	 */
	private File mJustTakenImage;
	private LinearLayout mFileTransferSendControls;
	private TextView mFileTransferSendContactNockname;
	private TextView mFileTransferSendTextProgressFilename;
	private TextView mFileTransferSendTextProgressCount;
	private ProgressBar mFileTransferSendProgressBar;
	private Button mFileTransferSendCancelButton;
	private Button mFileTransferSendCancelWithTryButton;
	private Button mFileTransferSendTryAgainButton;

	private LinearLayout mFileTransferReceiveControls;
	private LinearLayout mFileTransferReceiveSubControlsAcceptDecline;
	private LinearLayout mFileTransferReceiveSubControlsCancel;
	private LinearLayout mFileTransferReceiceSubControlsOpenYesNo;

	private TextView mFileTransferRecvContactNickname;
	private TextView mFileTransferRecvContactStatusSummary;  // Parameter count, size
	private TextView mFileTransferRecvContactStatusDetails;  // Filename
	private ProgressBar mFileTransferRecvProgressBar;
	private Button mFileTransferRecvAcceptButton;
	private Button mFileTransferRecvDeclineButton;

	private Button mFileTransferRecvCancelButton;
	private Button mFileTransferRecvOpenYes;
	private Button mFileTransferRecvOpenNo;	
	/**
	 * Wall-clock time of the last edit of the input box, which the typing task compares against a
	 * 7 second limit.
	 */
	private long mLastTextUpdate;
	/**
	 * True between sending a typing-start and the matching typing-end.
	 */
	private boolean mTypingNotificationStarted;


	/**
	 * Where the last touch went down on the message list; compared on release to detect a
	 * horizontal swipe.
	 */
	private float touchDownX;
	private float touchDownY;
	/**
	 * The launching intent's animation extra: 0 for none, 1 to slide in from the right, any other
	 * value from the left.
	 */
	private int aniExtra;
	private LinearLayout lay;
	private Button addSmileButton;
	/**
	 * Direction of the pending close animation: 1 after a left swipe (next chat), 0 after a right
	 * swipe (previous chat); read in onAnimationEnd.
	 */
	private int usedAnimation;
	/**
	 * View visibility constants, VISIBLE or GONE, computed from preferences in onCreate and
	 * applied when the views are built.
	 */
	private int showSendButton;
	private int showSmileButton;
	private ImageView clientIcon;
	private ImageView mainStsImage;
	private TextView xtrazTitle;
	private TextView xtrazMsg;


	/**
	 * Created as a field on the main thread, so notifications the service delivers through
	 * registerListener run on the UI thread and may touch views. Object payloads are cleared from
	 * the message once read, so the message no longer holds them.
	 */
	private final Handler mImServiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			IMProfile profile;
			// Local copy of the session; it is null before setup, and the profile and session
			// filters below then skip the event.
			ICQChatSession s = mIcqChatSession;
			switch (msg.what) {
			case 1 :
				// the service has finished initializing after this chat connected
				handleIMServiceConnectedAndInitialized();
				break;
			case 12 :
				if(ICQChatActivity.ENABLED) {
					// A profile whose type and id match this session's closes the window.
					profile = (IMProfile) msg.obj;
					msg.obj = null;
					if(s != null && profile.getImProfileType() == s.getImProfileType()
							&& profile.getImProfileId().equals(s.getImProfileId())) {
						finish();
					}
				}
				break;
			case 13 :
				if(ICQChatActivity.ENABLED) {
					// For a matching profile the message list is redrawn, provided the adapter
					// exists.
					profile = (IMProfile) msg.obj;
					msg.obj = null;
					if(s != null && profile.getImProfileType() == s.getImProfileType()
							&& profile.getImProfileId().equals(s.getImProfileId())
							&& mIcqChatSessionAdapter != null) {
						mIcqChatSessionAdapter.notifyDataSetChanged();
					}
				}
				break;
			case 27 :
				// Redraws the connected or offline controls and the contact header.
				updateControls();
				updateContactView();
				break;
			case 2 :
				if(ICQChatActivity.ENABLED) {
					// Looks the contact up again by id; the current object is kept when the
					// profile returns null.
					ICQContact contact = mIcqProfile.getIcqContact(mIcqContactId);
					if(contact != null) {
						mIcqContact = contact;
					}
					updateContactView();
				}
				// falls through
			case 44 :
				if(ICQChatActivity.ENABLED) {
					updateContactView();
				}
				break;
			case 4 :
				if(ICQChatActivity.ENABLED) {
					IMContact contact = (IMContact) msg.obj;
					msg.obj = null;
					// Only a contact equal to the one shown triggers a header refresh.
					if(mIcqContact.equals(contact)) {
						updateContactView();
					}
				}
				break;
			case 5 :
				if(ICQChatActivity.ENABLED) {		      
					IMChatSession s2 = (IMChatSession) msg.obj;
					msg.obj = null;

					// The session must match by profile type, profile id and contact id before the
					// list is redrawn.
					if(s != null
							&& s2 != null
							&& s2.getImProfileType() == s.getImProfileType()
							&& s2.getImProfileId().equals(s.getImProfileId())
							&& s2.getImContactId().equals(s.getImContactId())) {
						if(mIcqChatSessionAdapter != null) {
							mIcqChatSessionAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

				// FILE SEND NOTIFICATIONS

			case 59 :
				// Progress updates are applied only while the send panel is showing; the values
				// are read back from the profile's current sender session rather than from the
				// message.
				if(mFileTransferSendControls.getVisibility() == View.VISIBLE) {
					handleFileTransferSendProgressUpdate();
				}
				break;
			case 58 :
				ICQFileSenderProtocol sp = (ICQFileSenderProtocol) msg.obj;
				msg.obj =  null;
				// Start and completion notices are matched against this chat's profile and contact
				// ids before the panel changes.
				if(sp.getIcqProfileId().equals(mIcqProfileId) && sp.getIcqContactId().equals(mIcqContactId)) {
					handleFileTransferSendStarted();
				}
				break;
			case 60 :
				ICQFileSenderProtocol psc = (ICQFileSenderProtocol) msg.obj;
				msg.obj =  null;
				if(psc.getIcqProfileId().equals(mIcqProfileId) && psc.getIcqContactId().equals(mIcqContactId)) {
					handleFileTransferSendCompletedSuccess();
				}
				break;
			case 62 :
				// A peer decline just hides the send panel, and only if it is showing.
				if(mFileTransferSendControls.getVisibility() == View.VISIBLE) {
					handleFileTransferSendDeclinedByPeer();
				}
				break;
				// FILE RECEIVING HANDLERS
			case 63 :
				ICQFileReceiverProtocol rl = (ICQFileReceiverProtocol) msg.obj;
				msg.obj = null;
				// An incoming request is shown only when the receiver session belongs to this
				// chat's profile and contact.
				if(rl.getIcqProfileId().equals(mIcqProfileId) && rl.getIcqContactId().equals(mIcqContactId)) {
					handleFileTransferReceiveIncomingRequest(rl);
				}
				break;
			case 65 :
				// Receive completion and progress are applied whenever the receive panel is
				// visible; unlike the request and end events they have no id check.
				if(mFileTransferReceiveControls.getVisibility() == View.VISIBLE) {
					ICQFileReceiverProtocol rp = (ICQFileReceiverProtocol) msg.obj;
					msg.obj = null;
					handleIcqFileTransferReceiveCompletedSuccess(rp);
				}
				break;
			case 64 :
				if(mFileTransferReceiveControls.getVisibility() == View.VISIBLE) {
					ICQFileReceiverProtocol rp = (ICQFileReceiverProtocol) msg.obj;
					msg.obj = null;
					handleFileTransferReceivingUpdate(rp);
				}
				break;
			case 67 :
				ICQFileReceiverProtocol rc = (ICQFileReceiverProtocol) msg.obj;
				msg.obj = null;
				// Hides the receive panel when the matching receiver session ends.
				if(rc.getIcqProfileId().equals(mIcqProfileId) && rc.getIcqContactId().equals(mIcqContactId)) {
					hideFileReceiverControls();
				}
				break;
			}
		}
	};

	private final ServiceConnection mImServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// Registers for notifications at once; the chat itself is set up here only when the
			// service reports it is already initialized, and otherwise when message 1 arrives.
			mIMService = ((IMService.LocalBinder)service).getService(); 
			mIMService.registerListener(mImServiceHandler);
			if(mIMService.isImServiceInitialized()) {
				handleIMServiceConnectedAndInitialized();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Cleared before finishing so onDestroy skips the service calls it guards with a null
			// check.
			mIMService = null;
			finish();
		}
	};

	/**
	 * Shared by the send button and every file-transfer button; it dispatches on the clicked
	 * view's id, and ids with no branch are ignored.
	 */
	private View.OnClickListener mOnButtonsClickListener = new View.OnClickListener() { 

		public void onClick(View v) {
			int id = v.getId();

			if(id == R.id.button_send_message) {
				sendMessage();
				return;
			}
			if(id == R.id.file_transfer_send_cancel
					|| id == R.id.file_transfer_send_cancel_with_try) {
				handleFileTransferSendCancel();
				return;
			}
			// FILE RECEIVE CONTROLS
			if(id == R.id.file_transfer_recv_accept) {
				handleFileTransferReceiveUserAccepted();
				return;
			}
			if(id == R.id.file_transfer_recv_decline) {
				handleFileTransferReceiveUserDecline();
				return;
			}
			if(id == R.id.file_transfer_recv_cancel) {
				handleFileTransferReceiveUserCancel();
				return;
			}
			if(id == R.id.file_transfer_recv_open_yes) {
				handleFileTransferReceiveOpenReceivedFilesYes();
				return;
			}
			if(id == R.id.file_transfer_recv_open_no) {
				handleFileTransferReceiveOpenReceivedFilesNo();
				return;
			}
		}
	};

	private View.OnClickListener mOnResendButtonClickListener = new View.OnClickListener() { 

		public void onClick(View button) {
			// The resend button's tag holds its ICQMessageView, and that view's tag holds the
			// message. The old copy is removed from the session before the same text is sent as a
			// new message. Offline, the press does nothing and the copy stays.
			if(!mIcqProfile.isConnectedToServer()) {
				return;
			}
			ICQMessageView messageView = (ICQMessageView) button.getTag();
			ICQMessage m = (ICQMessage) messageView.getTag();
			mIcqChatSession.removeIcqMessageFromSession(m);			
			handleSengingTextMessage(m.getContent());
		}
	};

	/**
	 * Runs the typing check on the main thread.
	 */
	private Handler mTypingNotificationHandler = new Handler();
	/**
	 * Re-checks every 3 seconds and sends typing-end once more than 7 seconds have passed since
	 * the last edit. With the last keystroke at t=0, checks run at 3 s (3000 ms, reposted), 6 s
	 * (reposted) and 9 s (9000 > 7000, end sent), so the end goes out 7 to 10 seconds after typing
	 * stops.
	 */
	private Runnable mTypingNotificatioTask = new Runnable() {
		public void run() {
			long delta = System.currentTimeMillis()-mLastTextUpdate;
			if (delta > 7000L) {
				mIcqProfile.sendTypingNotificationEnd(mIcqContact);
				mTypingNotificationStarted = false;
			} else {
				// Removing first keeps at most one pending copy of the task in the queue.
				mTypingNotificationHandler.removeCallbacks(mTypingNotificatioTask);
				mTypingNotificationHandler.postDelayed(mTypingNotificatioTask, 3000L);
			}
		}		
	};






	/**
	 * Opens the smiley picker with the blur and fullscreen preferences, both false when unset, as
	 * extras; the chosen pattern comes back through onActivityResult.
	 */
	private View.OnClickListener mOnAddSmileClickListener = new View.OnClickListener() {
		

		
		private void putBlurEnabled(Intent intent) {
			if (ICQChatActivity.this != null) {
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ICQChatActivity.this);
				boolean enabled = p.getBoolean("smileys_blur", false);
				intent.putExtra("is_blur_enabled", enabled);
			}
		}
		
		private void putFullScreenEnabled(Intent intent) {
			if (ICQChatActivity.this != null) {
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ICQChatActivity.this);
				boolean enabled = p.getBoolean("mp_fullscreen", false);
				intent.putExtra("mp_fullscreen", enabled);
			}
		}



		public void onClick(View v) {
			Intent  i = new Intent(ICQChatActivity.this, IMSmilesSelectActivity.class);
			putBlurEnabled(i);
			putFullScreenEnabled(i);
			startActivityForResult(i, START_ACTIVITY_FOR_RESULT_CHOOSE_SMILE);
		}
	};

	///////////////////////////////////////////////////////////////////////////////////////
	private void setAnimCloseLeft(int lid, Activity a1) {

		// No slide starts when the service is unbound or its checkVector returns 0 for this
		// activity, so the swipe then changes nothing.
		if (mIMService == null || mIMService.checkVector(this) == 0)
			return;

		// A left swipe stores 1 so onAnimationEnd opens the next chat; the layout slides out by
		// its own width to the left over 256 ms.
		usedAnimation =1;
		LinearLayout lay = (LinearLayout) a1.findViewById(lid);
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,-1.0f,
				Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,0.0f
		); 
		anim.setDuration(256);
		// Only the closing animations get this listener, so onAnimationEnd fires after a swipe and
		// never after the opening slide.
		anim.setAnimationListener(this); 
		lay.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		lay.setAnimation(anim);                 
	}
	private void setAnimCloseRight(int lid, Activity a1) {
		if (mIMService == null || mIMService.checkVector(this) == 0)
			return;

		// A right swipe stores 0 so onAnimationEnd opens the previous chat; the layout slides out
		// to the right.
		usedAnimation =0;
		LinearLayout lay = (LinearLayout) a1.findViewById(lid);
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,1.0f,
				Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,0.0f
		); 
		anim.setDuration(256);
		anim.setAnimationListener(this); 
		lay.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		lay.setAnimation(anim);      
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Records the press point; the swipe decision is made on release.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getX();
			touchDownY = event.getY();
		}    
		if(event.getAction() == MotionEvent.ACTION_UP) {
			// A swipe needs more than 140 px horizontally and less than 80 px vertically. Down at
			// x=300 and up at x=100 is 200 px to the left, so the left close starts; the same move
			// with 90 px of vertical drift is ignored.
			if(Math.abs(touchDownX - event.getX())>140 &&
					Math.abs(touchDownY -  event.getY())<80 ) {
				if(touchDownX - event.getX() > 0) {
					// The dark layout's root is chat_black, the light one's chat, so the animated
					// view matches the inflated layout.
					setAnimCloseLeft(mCurrentTheme == 1 ? R.id.chat_black : R.id.chat , this);
				} else {  
					setAnimCloseRight(mCurrentTheme == 1 ? R.id.chat_black : R.id.chat , this);
				}
			}   
		}
		// Returns false so the list still scrolls and handles clicks and long presses from the
		// same events.
		return false;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// Without fillAfter the view returns to its place when the animation ends, so the window
		// is hidden first; the switch happens only when both the service and the session exist.
		setVisible(false);
		if(mIMService!=null && mIcqChatSession!= null) {
			if (usedAnimation == 0) {
				mIMService.intentPrevChat(mIcqChatSession,this,this);
			} else {
				mIMService.intentNextChat(mIcqChatSession,this,this);
			}
		}

	}
	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
	///////////////////////////////////////////////////////////////////////////////////////
	private void handleIMServiceConnectedAndInitialized() {
		// Type 2 is passed to each service lookup here. The profile and contact are assumed to
		// exist for the intent's ids, since their methods are called straight away.
		mIcqProfile = (ICQProfile) mIMService.getImProfile(2, mIcqProfileId);
		mIcqProfileName = mIcqProfile.getImProfileName();
		mIcqContact = (ICQContact) mIcqProfile.getImContact(mIcqContactId);
		mIcqContactName = mIcqContact.getImContactName();

		boolean createdChatSession;
		createdChatSession = false;
		// Reuses the service's session for this contact when there is one; otherwise a new one is
		// created and flagged so its history is loaded below.
		ICQChatSession s = (ICQChatSession) mIMService.getImChatSession(2, mIcqProfileId, mIcqContactId);
		if(s == null) {
			s = (ICQChatSession) mIMService.createNewImChatSession(2,mIcqProfileId, mIcqContactId);  
			createdChatSession = true;
		}
		// Marked active and announced to the service before the adapter is attached, as onResume
		// and onStart do when the window returns.
		s.setActive();
		mIMService.handleImChatSessionBecomeActive(s);
		mIcqChatSession = s;
		// The adapter wraps the session, so later notifyDataSetChanged calls show whatever the
		// session gains; it also receives the resend listener and the painting tool.
		mMessagesList.setAdapter(mIcqChatSessionAdapter = new ICQChatSessionAdapter(this, s, mOnResendButtonClickListener, mMrimChatPaintingTool));
		updateControls();
		updateContactView();

		// History is fetched only for a session created just now; a reused session is left as it
		// is. The observer fires once the history adapter reports data and hands off to
		// historyMessagesLoaded.
		if(createdChatSession) {
			try {
				mIMessageHistoryAdapter  = mIMService.getImMessageHistoryAdapter(mIcqContact, 
						this,
						null);
				mIMessageHistoryAdapter.registerDataSetObserver(
						mDataSetObserver = new HistoryLoaderListener());
			} catch (IOException e) {

				e.printStackTrace();
			} }

		// MOVE TEXT FROM CHAT SESSION INTO CONTROL
		String preparedText = mIcqChatSession.getPreparedToSendText();
		if(preparedText != null) {
			editTextMessage.setText(preparedText);
			mIcqChatSession.setPreparedToSendText(null);
		}

		// Rebuilds both transfer panels from the profile's current sender and receiver sessions,
		// so a transfer already under way shows its panel when the window opens.
		updateFileTransferView();
		updateFileTransferReceiveView();

		// X-trazs
		if (mIcqContact !=null){
			String m = mIcqContact.getImContactId();
			ICQProfile p = mIcqContact.getIcqProfile();
			if (p !=null){
				ICQProtocol prot = p.getIcqProtocolA();
				if (prot !=null)
					prot.sendXRequestA(m);
			}
		}

	}
	/////////////////////////////////////////////////////////////////////////////////////////////
	private IMMessageHistoryAdapter mIMessageHistoryAdapter;
	/**
	 * Upper bound on the history messages copied into a new session.
	 */
	private static final int HISTORY_LOAD_MESSAGES_COUNT = 5;  


	private void sendMessage() {
		String text = editTextMessage.getText().toString();
		// Empty text, or a press before the chat is set up or while offline (Enter sends too),
		// sends nothing; the box is cleared only after the text is handed to the service.
		if(text != null && text.length() > 0 && mIcqChatSession != null && mIcqProfile.isConnectedToServer()) {
			handleSengingTextMessage(text);
			editTextMessage.setText("");
		}
	}
	/**
	 * Shared by the send button, Enter and resend; it does nothing while the service is unbound.
	 */
	private void handleSengingTextMessage(String text) {
		if(mIMService != null) {
			mIMService.handleSendingTextMessage(mIcqChatSession, text);
		}
	}

	/**
	 * Shows the receive panel with the contact's name; callers set the sub-panels.
	 */
	private void showFileTransferRecvControls() {
		mFileTransferReceiveControls.setVisibility(View.VISIBLE);  
		mFileTransferRecvContactNickname.setText(mIcqContact.getImContactName());
	}

	/**
	 * Switches the receive panel to its accepted layout: accept and decline hidden; cancel,
	 * progress bar and filename shown; summary set to the connection-setup text.
	 */
	private void showFileTransferReceivingShowAcceptedControls(ICQFileReceiverProtocol rs) {
		mFileTransferReceiveSubControlsAcceptDecline.setVisibility(View.GONE);
		mFileTransferReceiveSubControlsCancel.setVisibility(View.VISIBLE);
		mFileTransferRecvProgressBar.setVisibility(View.VISIBLE);
		mFileTransferRecvContactStatusDetails.setVisibility(View.VISIBLE);

		SpannableString ss = new SpannableString(getString(R.string.file_receiving_setup_connection));
		// The span covers only the first character, 0 to 1, of the text.
		ss.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFileTransferRecvContactStatusSummary.setText(ss);
		mFileTransferRecvContactStatusDetails.setText(rs.getCurrentReceivingFilename());
	}

	private void hideFileReceiverControls() {
		mFileTransferReceiveControls.setVisibility(View.GONE);
	}

	/////////////////////////////////////////////////////////////////////////////
  private void historyMessagesLoaded() {
	// Copies at most HISTORY_LOAD_MESSAGES_COUNT items from the front of the history adapter: with
	// 12 items i is 5, with 3 it is 3, and with 0 the loop does not run. Null items are skipped.
	int count = mIMessageHistoryAdapter.getCount();
	int i = HISTORY_LOAD_MESSAGES_COUNT;
	if(count <= i) {
		i = count;
	}

	for(int j = 0; j < i; ++j) {
		ICQMessage m = (ICQMessage) mIMessageHistoryAdapter.getItem(j);
		if(m != null) {
			mIcqChatSession.addImMessageFromHistory(m);
		}
	}
	// The history adapter is released in the service, then the observer is unregistered before
	// both fields are cleared, because unregistering needs both references.
	if(mIMService != null) {
		try {
			mIMService.releaseImMessageHistoryAdapter(2, mIcqProfileId, mIcqContactId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	mIMessageHistoryAdapter.unregisterDataSetObserver(mDataSetObserver);
	mIMessageHistoryAdapter = null;
	mDataSetObserver = null;
	// Redraws the list so the added history shows.
	if(mIcqChatSessionAdapter != null) {
		mIcqChatSessionAdapter.notifyDataSetChanged();
	}
}

	private void showFileTransferControls() {
		mFileTransferSendControls.setVisibility(View.VISIBLE);
	}

	/**
	 * Besides hiding the panel, resets the two cancel layouts to the plain cancel button shown and
	 * cancel-with-try hidden, ready for the next transfer.
	 */
	private void hideFileSenderControls() {
		mFileTransferSendControls.setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.file_transfer_layout_cancel_try)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.file_transfer_layout_cancel)).setVisibility(View.VISIBLE);
		// HIDE ALL CONTROLS ABOUT THIS FILE SENDING
	}

	/**
	 * A change and an invalidation from the history adapter both lead to the same load, and
	 * historyMessagesLoaded then unregisters this observer.
	 */
	private class HistoryLoaderListener extends DataSetObserver {

		@Override
		public void onChanged() {
			super.onChanged();
			historyMessagesLoaded();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			historyMessagesLoaded();
		}

	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void initStartAnimation() {
		// Opening slide: 0 means none, 1 from the right, any other value from the left; lid picks
		// the root of the current theme's layout.
		if (aniExtra != 0) { 

			int lid = mCurrentTheme == 1 ? R.id.chat_black : R.id.chat;
			switch(aniExtra) {
			case 1:setAnimStartFromRight(lid);
			break;
			default:setAnimStartFromLeft(lid); 
			break;
			} 
		}
	}



	private void setAnimStartFromLeft(int lid) {
		LinearLayout lay = (LinearLayout)findViewById(lid);                 
		// Slides the layout in from one width to the left of its place to its place over 256 ms;
		// no listener is set, so onAnimationEnd is not called for it.
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,-1.0f,
				Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,0.0f
		); 
		anim.setDuration(256);
		lay.setAnimation(anim);             
	}
	private void setAnimStartFromRight(int lid) {
		LinearLayout lay = (LinearLayout)findViewById(lid);                 
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,1.0f,
				Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,0.0f
		); 
		anim.setDuration(256);
		lay.setAnimation(anim);         
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void initializeActivityViews() {  
		if (mCurrentTheme == 1 ) {//dark
			lay =(LinearLayout)findViewById(R.id.chat);
			setContentView(R.layout.chatsession_dark_theme);
		} else {
			lay =(LinearLayout)findViewById(R.id.chat_black);
			setContentView(R.layout.chatsession);
		}  

		// Every view lookup from here on needs the layout set just above.
		mMessagesList = (ListView) findViewById(R.id.list_chat_session);
		sendTextMessageButton = (Button) findViewById(R.id.button_send_message);
		// These visibility values come from onCreate, which must compute them before calling this
		// method.
		sendTextMessageButton.setVisibility(showSendButton);
		editTextMessage = (EditText) findViewById(R.id.edittext_message);
		editTextMessage.setTextSize(inputTextSize);
		addSmileButton = (Button) findViewById(R.id.add_smiley_button);
		addSmileButton.setVisibility(showSmileButton);
		mOfflineMessage = (TextView) findViewById(R.id.chat_session_you_must_be_connected);
		mIcqContactNameAndStatus = (TextView) findViewById(R.id.chat_session_imcontact_name_and_status);
		xtrazTitle = (TextView) findViewById(R.id.xtraz_msg_title);
		xtrazMsg = (TextView) findViewById(R.id.xtraz_msg_main);
		mainStsImage = (ImageView) findViewById(R.id.main_sts);
		clientIcon = (ImageView) findViewById(R.id.client_icon);
		mIcqContactStatus = (TextView) findViewById(R.id.chat_session_imcontact_status);

		// FILESENDER
		mFileTransferSendControls = (LinearLayout) findViewById(R.id.file_transfer_send);
		mFileTransferSendContactNockname = (TextView) findViewById(R.id.file_transfer_send_contact_name);
		mFileTransferSendTextProgressFilename = (TextView) findViewById(R.id.file_transfer_send_status_string_filename);
		mFileTransferSendTextProgressCount = (TextView) findViewById(R.id.file_transfer_send_status_string_count);
		mFileTransferSendProgressBar = (ProgressBar) findViewById(R.id.file_transfer_send_progress_bar);
		mFileTransferSendCancelButton = (Button) findViewById(R.id.file_transfer_send_cancel);
		mFileTransferSendCancelWithTryButton = (Button) findViewById(R.id.file_transfer_send_cancel_with_try);
		mFileTransferSendTryAgainButton = (Button) findViewById(R.id.file_transfer_send_try_again); 		

		mFileTransferSendCancelButton.setOnClickListener(mOnButtonsClickListener);

		// FILERECEIVER
		mFileTransferReceiveControls = (LinearLayout) findViewById(R.id.file_transfer_receive_controls);
		mFileTransferReceiveSubControlsAcceptDecline = (LinearLayout) findViewById(R.id.file_transfer_recv_layout_accept_decline);
		mFileTransferReceiveSubControlsCancel = (LinearLayout) findViewById(R.id.file_transfer_recv_layout_cancel);
		mFileTransferReceiceSubControlsOpenYesNo = (LinearLayout) findViewById(R.id.file_transfer_recv_layout_open_yes_no);

		mFileTransferRecvContactNickname = (TextView) findViewById(R.id.file_transfer_recv_contact_name);
		mFileTransferRecvContactStatusSummary = (TextView) findViewById(R.id.file_transfer_recv_status_string_summary);
		mFileTransferRecvContactStatusDetails = (TextView) findViewById(R.id.file_transfer_recv_status_string_details);
		mFileTransferRecvProgressBar = (ProgressBar) findViewById(R.id.file_transfer_recv_progress_bar);
		mFileTransferRecvAcceptButton = (Button) findViewById(R.id.file_transfer_recv_accept);
		mFileTransferRecvDeclineButton = (Button) findViewById(R.id.file_transfer_recv_decline);
		mFileTransferRecvCancelButton = (Button) findViewById(R.id.file_transfer_recv_cancel);
		mFileTransferRecvOpenYes = (Button) findViewById(R.id.file_transfer_recv_open_yes);
		mFileTransferRecvOpenNo = (Button) findViewById(R.id.file_transfer_recv_open_no);

		// END OF FILE SEN BUTTONS
		mFileTransferSendCancelButton.setOnClickListener(mOnButtonsClickListener);
		mFileTransferSendCancelWithTryButton.setOnClickListener(mOnButtonsClickListener);
		mFileTransferSendTryAgainButton.setOnClickListener(mOnButtonsClickListener);


		// FILE RECEIVE BUTTONS
		mFileTransferRecvAcceptButton.setOnClickListener(mOnButtonsClickListener);
		mFileTransferRecvDeclineButton.setOnClickListener(mOnButtonsClickListener);
		mFileTransferRecvCancelButton.setOnClickListener(mOnButtonsClickListener);

		mFileTransferRecvOpenYes.setOnClickListener(mOnButtonsClickListener);
		mFileTransferRecvOpenNo.setOnClickListener(mOnButtonsClickListener);

		addSmileButton.setOnClickListener(mOnAddSmileClickListener);  

		sendTextMessageButton.setOnClickListener(mOnButtonsClickListener);
		ListView l = (ListView) findViewById(R.id.list_chat_session);
		// Set only when an adapter already exists; otherwise
		// handleIMServiceConnectedAndInitialized attaches it once the session is known.
		if(mIcqChatSessionAdapter != null) {
			l.setAdapter(mIcqChatSessionAdapter);
		}
		editTextMessage.requestFocus();
		// Must run after editTextMessage is found, since it attaches the Enter key listener to it.
		initializeSendMessageByEnter();

		// Long presses on messages open the copy and quote menu handled in onContextItemSelected.
		registerForContextMenu(mMessagesList);


		// Touches on the message list feed the swipe detection in onTouch.
		mMessagesList.setOnTouchListener(this);
		editTextMessage.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			// Each edit refreshes mLastTextUpdate when the service has typing notifications
			// enabled and the profile is known. Only the first edit after an idle period sends
			// typing-start and schedules the 3 second check; later edits just move the timestamp.
			public void afterTextChanged(Editable s) {
				if(mIMService != null && mIcqProfile != null && mIMService.getTypingNotificationSendSettings()) {
					mLastTextUpdate = System.currentTimeMillis();
					if(!mTypingNotificationStarted) {
						mIcqProfile.sendTypingNotificationStart(mIcqContact);
						mTypingNotificationStarted = true;
						mTypingNotificationHandler.removeCallbacks(mTypingNotificatioTask);
						mTypingNotificationHandler.postDelayed(mTypingNotificatioTask, 3000L);
					}
				}
			}
		});
	}

	/**
	 * Called at view setup and whenever that preference changes; it attaches a fresh Enter
	 * listener when the preference is on and detaches the old one when it is off.
	 */
	private void initializeSendMessageByEnter() {
		mPreferenceSendMessageByEnter = mSharedPreferences.getBoolean("preference_send_message_by_enter", false);
		if(mPreferenceSendMessageByEnter) {
			if(editTextMessage != null) {
				editTextMessage.setOnKeyListener(mOnMessageTextKeyListener = new OnMessageTextKeyListener());
			}
		} else {
			// The listener field shows whether one is attached; removal is skipped otherwise.
			if(mOnMessageTextKeyListener != null) {
				editTextMessage.setOnKeyListener(null);
				mOnMessageTextKeyListener = null;
			}
		}
	}

	/**
	 * Enter on key-down sends and consumes the event; other keys and the Enter key-up pass on to
	 * the text box.
	 */
	private class OnMessageTextKeyListener implements View.OnKeyListener {
		public boolean onKey(View v, int keyCode, KeyEvent event) {	
			if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
				sendMessage();
				return true;
			}
			return false;
		}
	}

	/**
	 * The send button works and the offline notice hides only while the profile is connected.
	 */
	private void updateControls() {
		if(mIcqProfile.isConnectedToServer()) {
			sendTextMessageButton.setEnabled(true);
			mOfflineMessage.setVisibility(View.GONE);
		} else {
			sendTextMessageButton.setEnabled(false);
			mOfflineMessage.setVisibility(View.VISIBLE);
		}
	} 

	/**
	 * Rebuilds the header from the current contact: name, client icon, status icon, extra-status
	 * icon and text, and client name.
	 */
	private void updateContactView() {
		mIcqContactNameAndStatus.setText(mIcqContact.getImContactName());
		Drawable clientdrw = mIcqContact.getClientIdDrawable();
		if (clientIcon!=null) {
			clientIcon.setImageDrawable(clientdrw);
		}

		Drawable drw = mIcqContact.getIcqContactStatusDrawable();
		mainStsImage.setImageDrawable(drw);
		Drawable xdrw = mIcqContact.getIcqContactXStatusDrawable();
		// While the contact is typing, the typing icon replaces the extra-status icon beside the
		// name.
		if(mIcqContact.getIsTyping()) {
			xdrw = getResources().getDrawable(R.drawable.im_contact_status_typing);
		}
		mIcqContactNameAndStatus.setCompoundDrawablesWithIntrinsicBounds(xdrw, null, null, null);
		// Xtrazs
		xtrazTitle.setText(mIcqContact.getXtrazMessageTitle());
		xtrazMsg.setText(mIcqContact.getXtrazMessage());
		// Client Name near main state ICON
		StringBuffer sb = new StringBuffer(" ");
		sb.append(mIcqContact.getClientIdNameA());
		mIcqContactStatus.setText(sb.toString());
		// A temporary contact's name is re-read and copied into the session on each refresh, which
		// also updates the sender name used by the context menu.
		if (mIcqContact.isTemporary()) {		    
			mIcqContactName = mIcqContact.getImContactName();
			mIcqChatSession.setImContactName(mIcqContactName);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Before the chat is set up there is no contact to act on, and MENU does nothing.
			if(mIcqChatSession == null) {
				break;
			}
			showDialog(DIALOG_IMCONTACT_ACTIONS);
			// Resets the count the dialog's key listener uses to tell a later MENU event from the
			// first.
			mKeyCodeEventsCounter = 0;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	} 

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		AlertDialog alertDialog  = null;
		getResources(); 
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		switch(id) {
		case DIALOG_NOTIFICATION :
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			// mDialogNotificationText must be set before this dialog is built;
			// showNotificationDialog removes the cached dialog so each call builds it again with
			// the new text.
			builder.setMessage(mDialogNotificationText);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case DIALOG_IMCONTACT_ACTIONS :        	
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_action);
			// Item ids are the string resource ids, which the click switch below matches.
			final MyMenuAdapter mia = new MyMenuAdapter(this);
			mia.addItem(R.string.contact_list_close_chat, R.drawable.ic_close_chat, R.string.contact_list_close_chat, null);
			mia.addItem(R.string.contact_list_contact_details, R.drawable.ic_contact_info, R.string.contact_list_contact_details, null);
			mia.addItem(R.string.contact_list_history, R.drawable.ic_contact_history, R.string.contact_list_history, null);
			mia.addItem(R.string.contact_action_send_file, R.drawable.ic_files, R.string.contact_action_send_file, null);
			mia.addItem(R.string.contact_action_send_foto_from_cam, R.drawable.ic_take_picture, R.string.contact_action_send_foto_from_cam, null);
			builder.setAdapter(mia, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int index) {  

					// A negative index skips the switch; the dialog is dismissed in every case.
					if(index >= 0) {
						int itemId = (int) mia.getItemId(index);
						mIcqProfile.isConnectedToServer();
						switch(itemId) {

						case R.string.contact_list_contact_details :
							Intent intent_details = new Intent(ICQChatActivity.this, ICQUserInfoForm.class);
							intent_details.putExtra("profileid", mIcqProfileId);
							intent_details.putExtra("contactid", mIcqContactId);
							intent_details.putExtra("contactnickname", mIcqContactName);
							startActivity(intent_details);
							break;

						case R.string.contact_list_close_chat:
							// Closing needs the service; without it the choice does nothing.
							if(mIMService != null) {
								mIMService.closeImChatSession(mIcqChatSession);
								finish();
							}
							break;
						case R.string.contact_list_history:
							Intent intent = new Intent();
							intent.setClass(ICQChatActivity.this, ICQChatHistory.class);
							intent.putExtra("profileid", mIcqProfileId);
							intent.putExtra("contactid", mIcqContactId);
							startActivity(intent);
							break;
						case R.string.contact_action_send_file:
							Intent i = new Intent(ICQChatActivity.this, FileBrowserActivity.class);
							// The file browser gets the contact's display name under the contactId
							// key; the chosen paths come back in onActivityResult.
							i.putExtra("contactId", mIcqContact.getImContactName());
							startActivityForResult(i, START_ACTIVITY_FOR_RESULT_SELECT_FILE);
							break;
						case R.string.contact_action_send_foto_from_cam:       	    	   

							startCameraToGetoFotoAndSendIt();

							break;
						} 
					}
					dialog.dismiss();
				}
			});
			alertDialog = builder.create();
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_MENU) {
						// The first MENU event the dialog sees raises the count from 0 to 1 and is
						// left to the dialog; any later one dismisses it and is consumed.
						if(mKeyCodeEventsCounter++ > 0) {
							dialog.dismiss();
							return true;
						}
					}
					return false;
				}
			});
			return alertDialog;     	
		case DIALOG_NOT_CONNECTED:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.string_mailru_mobile_agent);
			builder.setMessage(R.string.contact_list_not_connected_question);
			// Yes starts connecting the profile, ignoring an IOException; No just dismisses.
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {            		
					if(mIcqProfile != null) {
						try {
							mIcqProfile.startConnectintToServer();
						} catch (IOException e) { }
					}
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		// Unknown ids give no dialog.
		default:
			return null;
		}
		alertDialog = builder.create(); 
		return alertDialog;
	}
	@Override
	protected void onDestroy() {
		// Pairs with the registration made in onCreate.
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

		// MOVE EDITED TEXT INTO CHAT SESSION OBJECT
		String editedText = editTextMessage.getText().toString();
		if(editedText != null && editedText.length() > 0 && mIcqChatSession != null) {
			mIcqChatSession.setPreparedToSendText(editedText);
		}

		unregisterForContextMenu(mMessagesList);
		if(mIcqChatSession != null) {
			mIcqChatSession.setInactive();
		}
		// The session is closed in the service only when it is not chatting; otherwise it outlives
		// this window.
		if(mIcqChatSession != null && !mIcqChatSession.isChating() && mIMService != null) {
			mIMService.closeImChatSession(mIcqChatSession);
		}
		if(mIMService != null) {
			if(mIcqChatSession != null) {
				mIMService.handleImChatSessionBecomeInactive(mIcqChatSession);
			}
			mIMService.unregisterListener(mImServiceHandler);
		}
		// unbindService throws IllegalArgumentException when this activity is not bound, which is
		// ignored here.
		try {
			unbindService(mImServiceConnection);
		} catch(IllegalArgumentException e) { }
		super.onDestroy(); 
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.chatactivity_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AdapterView.AdapterContextMenuInfo menuInfo;
		menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo( );
		// The pressed row's position indexes the session adapter.
		ICQMessage m = (ICQMessage) mIcqChatSessionAdapter.getItem(menuInfo.position);
		StringBuffer sb = new StringBuffer();
		// Direction type 1 is attributed to the contact and any other value to the profile's own
		// name; both actions build "Name: text" from it.
		String sender_name = m.getDirectionType() == 1 ? mIcqContactName : mIcqProfileName;
		mMrimChatPaintingTool.mDate.setTime(m.getTimestamp());
		String date = mMrimChatPaintingTool.mDateFormatHoursAndDay.format(mMrimChatPaintingTool.mDate);

		String message = m.getContent();
		sb.append(sender_name).append(": ").append(message);
		switch(item.getItemId()) {
		case R.id.chatactivitymenu_copy_message:        	
			ClipboardManager clipboard =(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(sb.toString());
			result = true;
			break;

		case R.id.chatactivitymenu_quote_message:
			// Quoting prefixes ">>" and adds a newline, so "Name: hi" appends ">>Name: hi" plus a
			// line break to the end of the input.
			sb = new StringBuffer(">>").append(sb).append('\n');
			editTextMessage.append(sb.toString());
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;  
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the keyboard hidden when the window opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent intent = getIntent();
		mIcqProfileId = intent.getStringExtra("profileid");
		mIcqContactId = intent.getStringExtra("contactid");   
		// 0 when the intent has no animation extra, which means no opening slide.
		aniExtra =intent.getIntExtra("animation",0);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The size is stored as a string preference; a value that is not an integer makes parseInt
		// throw.
		inputTextSize = Integer.parseInt(mSharedPreferences.getString("mp_chat_intext_size", "16"));

		// The fullscreen theme is applied before super.onCreate and before any view is created,
		// where setTheme still affects the window.
		if(mSharedPreferences.getBoolean("mp_fullscreen", false)) 
			setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		super.onCreate(savedInstanceState);   
		// This preference hides the send button; both visibility fields must be set before
		// initializeActivityViews reads them.
		boolean hideSendButton = mSharedPreferences.getBoolean("preference_send_message_by_enter_a", false);
		showSendButton = (hideSendButton ==true)?View.GONE:View.VISIBLE;
		boolean hideSmileButton = mSharedPreferences.getBoolean("mp_hide_smileys_button", false);
		showSmileButton = (hideSmileButton == true)?View.GONE:View.VISIBLE;
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		String theme= mSharedPreferences.getString("theme_preference", "light");
		// Any theme value other than light or dark leaves mCurrentTheme at its default 0.
		if ("light".equals(theme)) mCurrentTheme = 0; 
		else if ("dark".equals(theme)) mCurrentTheme = 1;
		// Built before the views, since the file panels and the session adapter use its spans and
		// date fields later.
		mMrimChatPaintingTool = new ChatPaintingTool(this, mCurrentTheme);
		initializeActivityViews();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().setBackgroundDrawable(externalResourses.filter(externalResourses.icq_chat_window_bg));
	}

	@Override
	protected void onStop() {
		// Marks the session inactive as onPause does, and also ends an open typing notification,
		// removing the pending check so it cannot send a second end.
		if(mIcqChatSession != null && mIMService != null) {
			mIcqChatSession.setInactive();
			mIMService.handleImChatSessionBecomeInactive(mIcqChatSession);
		}
		if(mTypingNotificationStarted) {
			mTypingNotificationHandler.removeCallbacks(mTypingNotificatioTask);
			mIcqProfile.sendTypingNotificationEnd(mIcqContact);
			mTypingNotificationStarted = false;
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Marks the session inactive while the window is in the background; onResume reverses it.
		if(mIcqChatSession != null && mIMService != null) {
			mIcqChatSession.setInactive();
			mIMService.handleImChatSessionBecomeInactive(mIcqChatSession);
		}    
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Before setup the session is null, and setup itself marks it active.
		if(mIcqChatSession != null && mIMService != null) {
			mIcqChatSession.setActive();
			mIMService.handleImChatSessionBecomeActive(mIcqChatSession);
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// bind to service
		if(mIMService == null) {
			bindService(new Intent(this, IMService.class), mImServiceConnection, 0);
		} else {
			if(mIcqChatSession != null) {
				mIcqChatSession.setActive();
				mIMService.handleImChatSessionBecomeActive(mIcqChatSession);
			}
		}
		// Runs on each start, so the opening slide chosen by the intent extra plays every time the
		// window returns.
		initStartAnimation();
	}

	/**
	 * Only the send-by-Enter key is handled; other keys are ignored here.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if("preference_send_message_by_enter".equals(key)) {
			initializeSendMessageByEnter();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CharSequence smile;
		switch(requestCode) {
		case START_ACTIVITY_FOR_RESULT_CHOOSE_SMILE :
			// Any result other than cancelled is accepted, and the picked pattern is appended at
			// the end of the input.
			if(resultCode != RESULT_CANCELED) {
				smile = data.getCharSequenceExtra("smileyPattern");
				if(smile != null) {
					editTextMessage.append(smile);
				}
			}
			break;
		case START_ACTIVITY_FOR_RESULT_SELECT_FILE :
			String [] filePathsToSend;
			if(resultCode == RESULT_OK) {
				// Each returned path becomes a File and the whole set goes to the profile in one
				// call; a missing or empty array sends nothing.
				filePathsToSend = data.getStringArrayExtra("ru.alverex.instantmessanger.filebrowser.paths");
				if(filePathsToSend != null && filePathsToSend.length > 0) {
					int count = filePathsToSend.length;
					File [] files = new File[count];
					for(int i = 0; i < count; ++i) {
						files[i] = new File(filePathsToSend[i]);
					}
					mIcqProfile.startSendFiles(mIcqContact, files);
				}
			}
			break;
		case START_ACTIVITY_FOR_RESULT_TAKE_CAMERA_PICTURE :
			// The photo is sent only if the camera actually wrote the file; after a cancelled
			// capture mJustTakenImage stays set.
			if(resultCode == RESULT_OK) {
				  if(mJustTakenImage != null && mJustTakenImage.exists()) {
	      				mIcqProfile.startSendingPhotoToContact(mIcqContact, mJustTakenImage);
	      		}
	      		mJustTakenImage = null;
			}
			break;
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////								///////////////////////////////////////////////
	////////////////////////////////////// FILE RECEIVER SECTION 		/////////////////////////////////////////////
	/////////////////////////////////////                              ///////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateFileTransferView() {
		// Shows the send panel only for a sender session of this chat. State 100 hides it as
		// complete, states 20 to 70 show the waiting layout, and any other state shows progress. A
		// session for another contact leaves the panel as it is; with no session it is hidden.
		ICQFileSenderProtocol sp= mIcqProfile.getCurrentFileSenderSession();
		if(sp != null) {
			if(sp.getIcqProfileId().equals(mIcqProfileId) && sp.getIcqContactId().equals(mIcqContactId)) {
				showFileTransferControls();
				int senderState = sp.getState();
				switch(senderState) {
				case 100 :
					handleFileTransferSendCompletedSuccess();
					break;
				case 20 :
				case 30 :
				case 40 :
				case 50 :
				case 60 :
				case 70 :
					handleFileTransferSendStarted();
					break;
				default :
					handleFileTransferSendProgressUpdate();
					break;
				}

			}
		} else {
			hideFileSenderControls();
		}
	}

	private void updateFileTransferReceiveView() {
		// Same pattern for receiving: state 9 shows the accept or decline request, 70 the
		// completed layout, 50 the accepted layout plus current progress, and any other state the
		// accepted layout alone.
		ICQFileReceiverProtocol rp = mIcqProfile.getCurrentFileReceiverSession();
		if(rp != null) {
			if(rp.getIcqProfileId().equals(mIcqProfileId) && rp.getIcqContactId().equals(mIcqContactId)) {
				int state = rp.getState();
				showFileTransferRecvControls();
				switch(state) {
				case 9 :
					handleFileTransferReceiveIncomingRequest(rp);
					break;
				case 70 :
					handleFileTransferReceiveCompletedSuccess(rp);
					break;
				case 50 :
					showFileTransferReceivingShowAcceptedControls(rp);
					handleFileTransferReceivingUpdate(rp);
					break;
				default :
					showFileTransferReceivingShowAcceptedControls(rp);
					break;
				}
			}
		} else {
			hideFileReceiverControls();
		}
	}

	protected void startCameraToGetoFotoAndSendIt() {

		// The camera writes its picture to the file named in EXTRA_OUTPUT.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File tempFile = new File(FileReceiverStorageHelper.getImagesToSendDirectory(this),"img.jpg");
		// Removes a leftover img.jpg from the images-to-send directory; the new photo gets a
		// unique name in the profile's image directory instead.
		if(tempFile.exists()) {
			tempFile.delete();
		}


		File justTakenImage = FileReceiverStorageHelper.getFileWithUniqueNameInDirectory(FileReceiverStorageHelper.getDirectoryToSaveImagesToSend(mIcqProfile, this), "img.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(justTakenImage));
  	
		// Kept for onActivityResult, which sends the file after RESULT_OK.
		mJustTakenImage = justTakenImage;
		startActivityForResult(intent, START_ACTIVITY_FOR_RESULT_TAKE_CAMERA_PICTURE);
	}


	protected void handleFileTransferSendCancel() {
		// The service hears of the cancel only when a sender session exists; the profile cancel,
		// the hidden panel and a history note stamped with the current time happen either way.
		ICQFileSenderProtocol sp= mIcqProfile.getCurrentFileSenderSession();
		if(sp != null) {
			mIMService.handleIcqFileTransferSendCanceledByUser(sp);
		}
		mIcqProfile.cancellCurrentFileTransfer();
		hideFileSenderControls();
		mIcqProfile.putMessageToHistory(2, -1, mIcqContactId, (getString(R.string.file_sending_canceled_by_user)), System.currentTimeMillis(), false);
	}

	protected void handleFileTransferSendProgressUpdate() {
		ICQFileSenderProtocol sp = mIcqProfile.getCurrentFileSenderSession();
		// Assumes a current sender session. Three files with one sent shows " (2/3):" after the
		// sending-files text, since the counter is files sent plus one; a single file shows just
		// the sending-file text. Progress is cut to an int for the bar.
		int count = sp.getFilesCountToSend();
		if(count == 1) {
			mFileTransferSendTextProgressCount.setText(R.string.sending_file);
		} else {
			StringBuffer sb = new StringBuffer(getString(R.string.sending_files)).append(" (").append(sp.getFilesCountSent() + 1).append("/").append(count).append("):");
			mFileTransferSendTextProgressCount.setText(sb);
		}
		mFileTransferSendTextProgressFilename.setText(sp.getCurrentSeningFileName());
		mFileTransferSendProgressBar.setProgress((int) sp.getFilesSendingProgress());
	}

	protected void handleFileTransferSendStarted() {
		ICQFileSenderProtocol sp = mIcqProfile.getCurrentFileSenderSession();
		if(sp != null) {
			// Shows 1/count and the waiting-for-answer text in place of a filename until progress
			// arrives.
			int count = sp.getFilesCountToSend();
			if(count == 1) {
				mFileTransferSendTextProgressCount.setText(R.string.sending_file);
			} else {
				StringBuffer sb = new StringBuffer(getString(R.string.sending_files)).append(" (").append("1").append("/").append(count).append("):");
				mFileTransferSendTextProgressCount.setText(sb);
			}
			mFileTransferSendContactNockname.setText(sp.getMrimContactNickname());
			mFileTransferSendTextProgressFilename.setText(R.string.file_sending_wait_answer);
			mFileTransferSendProgressBar.setProgress((int) sp.getFilesSendingProgress());
			showFileTransferControls();
		}
	}

	protected void handleFileTransferSendCompletedSuccess() {
		hideFileSenderControls();
	}

	protected void handleFileTransferSendDeclinedByPeer() {
		hideFileSenderControls();
	}

	protected void handleFileTransferReceiveIncomingRequest(ICQFileReceiverProtocol rp) {
		// One file: the summary says incoming file and details give "name (formatted size)".
		// Several files: details list the total count and total size on two lines.
		int count = rp.getFilesCountToReceive();
		StringBuffer sb = new StringBuffer();
		if(count == 1) {		
			SpannableString ss = new SpannableString(getString(R.string.file_receiving_incoming_request));
			ss.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mFileTransferRecvContactStatusSummary.setText(ss);
			sb.append(rp.getFilenameToReceive()).append(" ")
			.append("(")
			.append(Formatter.formatFileSize(this, rp.getFilesSize()))
			.append(')');
		} else {
			SpannableString ss = new SpannableString(getString(R.string.files_receiving_incoming_request));
			ss.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mFileTransferRecvContactStatusSummary.setText(ss);        	
			sb.append(getString(R.string.file_receiving_all_files_count))
			.append(" ")
			.append(rp.getFilesCountToReceive())
			.append('\n');
			sb.append(getString(R.string.file_receiving_all_files_size))
			.append(" ")
			.append(Formatter.formatFileSize(this, rp.getFilesSize())).append('\n');
		}
		mFileTransferRecvContactStatusDetails.setText(sb);

		// Resets the panel to request mode: accept and decline shown; cancel, progress and
		// open-files hidden; progress back to 0.
		mFileTransferReceiveSubControlsAcceptDecline.setVisibility(View.VISIBLE);
		mFileTransferReceiveSubControlsCancel.setVisibility(View.GONE);
		mFileTransferRecvProgressBar.setVisibility(View.GONE);
		mFileTransferReceiceSubControlsOpenYesNo.setVisibility(View.GONE);
		mFileTransferRecvContactStatusDetails.setVisibility(View.VISIBLE);
		mFileTransferRecvProgressBar.setProgress(0);

		showFileTransferRecvControls();
	}

	protected void handleFileTransferReceivingUpdate(ICQFileReceiverProtocol rp) {
		// The summary wording depends on one file or several; details show the file currently
		// arriving.
		String filename = rp.getCurrentReceivingFilename();
		int progress = rp.getReceivingProggress();
		if(rp.getFilesCountToReceive() == 1) {
			SpannableString ss = new SpannableString(getString(R.string.file_receiving));
			ss.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mFileTransferRecvContactStatusSummary.setText(ss);
		} else {
			SpannableString ss = new SpannableString(getString(R.string.files_receiving));
			ss.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mFileTransferRecvContactStatusSummary.setText(ss);
		}
		mFileTransferRecvContactStatusDetails.setText(filename);
		mFileTransferRecvProgressBar.setProgress(progress);
	}

	protected void handleFileTransferReceiveCompletedSuccess(ICQFileReceiverProtocol fr) {
		// Completed layout: only the summary and the open-files yes and no buttons stay visible.
		mFileTransferReceiveSubControlsAcceptDecline.setVisibility(View.GONE);
		mFileTransferReceiveSubControlsCancel.setVisibility(View.GONE);
		mFileTransferReceiceSubControlsOpenYesNo.setVisibility(View.VISIBLE);
		mFileTransferRecvProgressBar.setVisibility(View.GONE);
		mFileTransferRecvContactStatusDetails.setVisibility(View.GONE);
		SpannableString ss = new SpannableString(getString(R.string.files_receiving_completed_success));
		ss.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFileTransferRecvContactStatusSummary.setText(ss);
	}

	protected void handleFileTransferReceiveUserAccepted() {
		ICQFileReceiverProtocol rp = mIcqProfile.getCurrentFileReceiverSession();

		// Accepts only with an SD card present and the total size strictly below the free space. A
		// 10 MB offer with 5 MB free shows the no-space dialog and declines the transfer.
		if(FileReceiverStorageHelper.isSDCardPresent()) {
			if(rp.getFilesSize() < FileReceiverStorageHelper.getSDCardAvailableSpace()) {
				rp.setDirFileToSaveFiles(FileReceiverStorageHelper.getSDCardDirectoryToSaveFiles(rp.getIcqProfile(), rp.getIcqContact()));
				rp.startReceivingFiles();
				showFileTransferReceivingShowAcceptedControls(rp);
			} else {
				showNotificationDialog(R.string.file_receiving_no_space_available);
				handleFileTransferReceiveUserDecline();
			}
		} else {
			showNotificationDialog(R.string.file_receiving_no_sd_card);
			handleFileTransferReceiveUserDecline();
		}
	}

	/**
	 * removeDialog discards the cached dialog so onCreateDialog runs again and picks up the new
	 * text id.
	 */
	private void showNotificationDialog(int textId) {
		mDialogNotificationText = textId;
		removeDialog(DIALOG_NOTIFICATION);
		showDialog(DIALOG_NOTIFICATION);
	}

	protected void handleFileTransferReceiveUserDecline() {
		// Hides the panel before the profile handles the decline.
		mFileTransferReceiveControls.setVisibility(View.GONE);
		mIcqProfile.handleFileTransferReceiveUserDeclined();
	}

	protected void handleFileTransferReceiveUserCancel() {
		mFileTransferReceiveControls.setVisibility(View.GONE);
		mIcqProfile.handleFileTransferReceiveUserCancel();
	}

	protected void handleFileTransferReceiveOpenReceivedFilesYes() {
		ICQFileReceiverProtocol rp = mIcqProfile.getCurrentFileReceiverSession();
		// The browser opens in the folder the files were saved to, with the same contactId extra
		// as send-file plus action and browsto; the panel is hidden and the profile told before
		// the browser starts.
		Intent intent = new Intent(ICQChatActivity.this, FileBrowserActivity.class);
		intent.putExtra("contactId", mIcqContact.getImContactName());
		intent.putExtra("action", "open");
		intent.putExtra("browsto", rp.getDirToSaveFiles().getAbsolutePath());
		mFileTransferReceiveControls.setVisibility(View.GONE);
		mIcqProfile.FileTransferReceiveOpenReceivedFilesYes();
		startActivity(intent);
	}

	protected void handleFileTransferReceiveOpenReceivedFilesNo() {
		// Dismisses the panel and tells the profile the files will not be opened.
		mFileTransferReceiveControls.setVisibility(View.GONE);
		mIcqProfile.FileTransferReceiveOpenReceivedFilesNo();
	}

	/**
	 * Called by the service handler's completion event; it lays out the panel the same way as
	 * handleFileTransferReceiveCompletedSuccess.
	 */
	protected void handleIcqFileTransferReceiveCompletedSuccess(ICQFileReceiverProtocol fr) {
		mFileTransferReceiveSubControlsAcceptDecline.setVisibility(View.GONE);
		mFileTransferReceiveSubControlsCancel.setVisibility(View.GONE);
		mFileTransferReceiceSubControlsOpenYesNo.setVisibility(View.VISIBLE);
		mFileTransferRecvProgressBar.setVisibility(View.GONE);
		mFileTransferRecvContactStatusDetails.setVisibility(View.GONE);
		SpannableString ss = new SpannableString(getString(R.string.files_receiving_completed_success));
		ss.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFileTransferRecvContactStatusSummary.setText(ss);
	}
}
