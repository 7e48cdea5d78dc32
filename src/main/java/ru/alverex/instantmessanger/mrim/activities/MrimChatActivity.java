/*
 * Shows one chat between a profile and a contact, backed by a local IM service that the activity
 * binds to. onCreate reads the profile and contact ids from the intent, picks the theme and builds
 * the views. onStart binds the service, and once the service reports it is initialized,
 * handleIMServiceConnectedAndInitialized resolves the profile, contact and chat session and
 * attaches the message adapter. After that, service events arrive on mImServiceHandler and refresh
 * the contact header, the message list and the file send and receive panels. mMrimChatSession,
 * mMrimProfile and mMrimContact stay null until that setup runs, so many handlers first check the
 * session or the service. A horizontal swipe on the message list slides the layout off screen and,
 * when the animation ends, asks the service to open the previous or next chat.
 */
package ru.alverex.instantmessanger.mrim.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.GestureDetector;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMChatSession;
import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMMessageHistoryAdapter;
import ru.alverex.instantmessanger.IMProfile;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.IMServiceInterface;
import ru.alverex.instantmessanger.activities.ChatPaintingTool;
import ru.alverex.instantmessanger.filebrowser.FileBrowserActivity;
import ru.alverex.instantmessanger.mrim.MRIMChatSession;
import ru.alverex.instantmessanger.mrim.MRIMContact;
import ru.alverex.instantmessanger.mrim.MRIMMessage;
import ru.alverex.instantmessanger.mrim.MRIMProfile;
import ru.alverex.instantmessanger.mrim.MrimBlogostatus;
import ru.alverex.instantmessanger.mrim.activities.anketa.MRIMAnketa;
import ru.alverex.instantmessanger.mrim.activities.sendsms.MRIMSendSms;
import ru.alverex.instantmessanger.mrim.activities.smileys.IMSmilesSelectActivity;
import ru.alverex.instantmessanger.mrim.filetransfer.FileReceiverProtocol;
import ru.alverex.instantmessanger.mrim.filetransfer.FileReceiverStorageHelper;
import ru.alverex.instantmessanger.mrim.filetransfer.FileSenderProtocol;
import ru.alverex.util.externalResourses;
import ru.alverex.util.ui.MyMenuAdapter;

public class MrimChatActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener,View.OnTouchListener,Animation.AnimationListener {
    /**
     * Fling handler that replaces this activity with another chat. A fling counts only when
     * vertical drift is at most 250 px and horizontal travel is over 200 px at more than 400 px/s.
     * For example, a 300 px leftward fling at 500 px/s with 40 px of drift opens the session that
     * getNextImChatSession returns with its last argument false.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {	
	private static final int SWIPE_MAX_OFF_PATH 		= 250;
	private static final int SWIPE_MIN_DISTANCE = 200;
	private static final int SWIPE_THRESHOLD_VELOCITY = 400;
		
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    // Any exception thrown here, including one from a service that is not bound yet, is
	    // swallowed, and the fling is then reported as unhandled.
	    try {
	    	if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	    		return false;
	    	
	    	// right to left swipe
	    	if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	    	{
	    		// Right-to-left passes false as the last argument and left-to-right passes true;
	    		// the two branches differ in nothing else.
	    		IMChatSession next_session = mIMService.getNextImChatSession(mMrimChatSession, false, false);
			    	if (next_session != null) {
			        	// The new chat activity is started with the next session's ids, and
			        	// finish() closes this one so the swipe replaces the chat instead of
			        	// stacking another one.
			        	Intent intent = new Intent();
					intent.setClass(MrimChatActivity.this, MrimChatActivity.class);
					intent.putExtra("profileid", next_session.getImProfileId());
			        	intent.putExtra("contactid", next_session.getImContactId());
				    	startActivity(intent);
					finish();
			    	}
	        } 
	    		
	    	else if  (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	    		IMChatSession next_session = mIMService.getNextImChatSession(mMrimChatSession, false, true);
			    	if (next_session != null) {
			        	Intent intent = new Intent();
					intent.setClass(MrimChatActivity.this, MrimChatActivity.class);					
					intent.putExtra("profileid", next_session.getImProfileId());
			        	intent.putExtra("contactid", next_session.getImContactId());
				    	startActivity(intent);
					finish();
			    	}
	    	}
	    } catch (Exception e) {
	    	// nothing
	    }
	    // Returns false even after switching chats, so the fling is never reported as consumed.
	    return false;
	  }
    }	
    
    /**
     * Slides the given layout one full width to the left over 256 ms, with this activity as
     * listener, so onAnimationEnd opens the next chat. It does nothing while the service is
     * unbound or checkVector returns 0.
     */
    private void setAnimCloseLeft(int group, Activity myA){
	if (mIMService == null || mIMService.checkVector(this) == 0){
		return;
	}
    	// onAnimationEnd reads this value to choose the direction, so it must be set before the
    	// animation can end.
    	usedAnimation = 1;
    	LinearLayout mContainer_l;
	mContainer_l = (LinearLayout)myA.findViewById(group);
        // X goes from 0 to -1 times the view's own width; Y does not move.
        TranslateAnimation anim = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,-1.0f,
            TranslateAnimation.RELATIVE_TO_SELF,0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,0.0f
        );
        anim.setDuration(256);
	anim.setAnimationListener(this);
        mContainer_l.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        mContainer_l.setAnimation(anim);
    }
    
    /**
     * Mirror of setAnimCloseLeft: it slides right by one width and sets usedAnimation to 0, which
     * onAnimationEnd turns into a request for the previous chat.
     */
    private void setAnimCloseRight(int group, Activity myA){
	if (mIMService == null || mIMService.checkVector(this) == 0){
		return;
	}
    	usedAnimation = 0;
    	LinearLayout mContainer_r;    	
        mContainer_r = (LinearLayout)myA.findViewById(group);
        TranslateAnimation anim = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f
        );
        anim.setDuration(256);
	anim.setAnimationListener(this);
        mContainer_r.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        mContainer_r.setAnimation(anim);
    }
    
    /**
     * Runs after either slide-out, because both close animations use this activity as listener.
     * The window is hidden first. Then usedAnimation 0 asks the service for the previous chat and
     * any other value asks for the next one. With no service or session, the window just stays
     * hidden.
     */
    public void onAnimationEnd(Animation a){
        setVisible(false);
	if (mIMService != null && mMrimChatSession != null){
		if (usedAnimation == 0){
		    	mIMService.intentPrevChat(mMrimChatSession,this,this); 
		}else{
		    	mIMService.intentNextChat(mMrimChatSession,this,this);            
		}
	}
    }
    
    public void onAnimationRepeat(Animation a){}
    
    public void onAnimationStart(Animation a){}
    
    /**
     * Swipe detection on the message list. ACTION_DOWN records the start point, and ACTION_UP
     * compares against it. Example: down at (400,300) and up at (200,320) gives dx 200 > 140 and
     * dy 20 < 80, and since 400-200 > 0 it starts the left slide, which leads to the next chat.
     */
    public boolean onTouch(View v, MotionEvent event) {
    	if(event.getAction() == MotionEvent.ACTION_DOWN){
        touchDownX = event.getX();
        touchDownY = event.getY();
	}
        if(event.getAction() == MotionEvent.ACTION_UP){
    	    // Both thresholds are in raw pixels, so the same gesture covers a different share of
    	    // the screen on different densities.
    	    if ( Math.abs(touchDownX - event.getX()) > 140 && Math.abs(touchDownY - event.getY()) < 80) {
    		if (touchDownX - event.getX() > 0){
    		    // The animated container is chosen by theme, chat_black for the dark theme (1) and
    		    // chat otherwise, and it has to match the layout set in initializeActivityViews.
    		    setAnimCloseLeft(mCurrentTheme == 1 ? R.id.chat_black : R.id.chat, this);
                } else {
                    setAnimCloseRight(mCurrentTheme == 1 ? R.id.chat_black : R.id.chat, this);
                }
    	        return false;
    	    }
    	}
    	// Always returns false, so the list still handles the touch itself and keeps scrolling and
    	// long-press menus working.
    	return false;
    }
        
    private static final boolean FLAG_ENABLED = true;

    
    /**
     * Request codes that onActivityResult switches on to route each returning activity's result.
     */
    private static final int START_ACTIVITY_FOR_RESULT_CHOOSE_SMILE = 1;
    private static final int START_ACTIVITY_FOR_RESULT_SEND_SMS = 2;
    private static final int START_ACTIVITY_FOR_RESULT_SELECT_FILE = 3;
    private static final int START_ACTIVITY_FOR_RESULT_TAKE_CAMERA_PICTURE = 4;
    
    /**
     * Ids passed to showDialog and built in onCreateDialog; the activity caches each managed
     * dialog after its first creation.
     */
    private static final int DIALOG_SMS_SERVICE_UNAVAILABLE = 1;
    private static final int DIALOG_SMS_INVALID_DATA = 2;    
    private static final int DIALOG_BLOGOSTATUS_REPLY = 3;
    private static final int DIALOG_IMCONTACT_ACTIONS = 4;
    private static final int DIALOG_NOT_CONNECTED = 5;
    private static final int DIALOG_NOTIFICATION = 6;
    
    private static final String TAG = "MrimChatActivity";
    /**
     * 0 for the light theme and 1 for the dark theme, set in onCreate from theme_preference; any
     * other preference value leaves the field default 0.
     */
    private int mCurrentTheme;
    /**
     * 1 after a left slide-out and 0 after a right one; read only by onAnimationEnd.
     */
    private int usedAnimation;
		   
    /**
     * Null until onServiceConnected and again after the service disconnects, so most calls into it
     * are guarded.
     */
    private IMServiceInterface mIMService;
    private LinearLayout lay;
    private ListView mMessagesList;
    private Button sendTextMessageButton;
    private EditText editTextMessage;
    private Button addSmileButton;
    /**
     * Taken from the "animation" extra: 0 plays no entry animation, 1 slides in from the right,
     * and any other value slides in from the left.
     */
    private int aniExtra;
   
    private TextView mOfflineMessage;
        
    private TextView mMrimContactNameAndStatus; 
    private TextView mMrimContactStatus;
    
    /**
     * Ids from the starting intent; they locate the profile, contact and session and filter the
     * file-transfer events in the handler.
     */
    private String mMrimProfileId;
    private String mMrimContactId;
    
    /**
     * Profile and contact objects resolved during setup; they stay null before it, while several
     * listeners read them directly.
     */
    private MRIMProfile mMrimProfile;
    private String mMrimProfileName;
    private MRIMContact mMrimContact;
    private String mMrimContactName;
    
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    
    /**
     * Position of the last ACTION_DOWN on the message list, compared against ACTION_UP in onTouch.
     */
    private float touchDownX,touchDownY;// для улавливания свайпов :)
    
    private ChatPaintingTool mMrimChatPaintingTool;
    /**
     * Set only at the end of session setup; a null value tells lifecycle methods, the MENU key and
     * the handler that the chat is not ready.
     */
    private MRIMChatSession mMrimChatSession;
    private MrimChatSessionAdapter mMrimChatSessionAdapter;
    /**
     * The history adapter and its observer exist only while preloading a new session's history;
     * historyMessagesLoaded drops both.
     */
    private IMMessageHistoryAdapter mIMessageHistoryAdapter;
    private DataSetObserver mDataSetObserver;
    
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
    private TextView mFileTransferRecvContactStatusSummary;
    private TextView mFileTransferRecvContactStatusDetails;
    private ProgressBar mFileTransferRecvProgressBar;
    private Button mFileTransferRecvAcceptButton;
    private Button mFileTransferRecvDeclineButton;
    private Button mFileTransferRecvCancelButton;
    private Button mFileTransferRecvOpenYes;
    private Button mFileTransferRecvOpenNo;
        
    /**
     * Reset to 0 when MENU opens the contact-actions dialog. In that dialog, the first MENU key
     * event, often the key-up of the press that opened it, only bumps the counter to 1, and the
     * next MENU event dismisses the dialog.
     */
    private int mKeyCodeEventsCounter;    
    /**
     * String resource id that onCreateDialog reads when it builds DIALOG_NOTIFICATION.
     */
    private int mDialogNotificationText;
    /**
     * Set by the blog-status reply button before the reply dialog opens; the dialog's send button
     * passes it on.
     */
    private long mReplyBlogostatusId;
    
    private SharedPreferences mSharedPreferences;
    private boolean mPreferenceSendMessageByEnter;
    
    private OnMessageTextKeyListener mOnMessageTextKeyListener;
    /**
     * From the "startSmsSend" extra; when true, setup opens the SMS screen as soon as the session
     * is ready.
     */
    private boolean mStartSmsSend;
    
    /**
     * Created on the activity's thread, so every service event is handled on the UI thread. Events
     * carrying a sender, receiver, session or profile are filtered by profile and contact ids.
     * Cases 12 and 13 read the session's ids, so they do nothing before the chat is set up.
     */
    private final Handler mImServiceHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    // Read once, so every case in this call sees the same session, null before setup.
	    MRIMChatSession chatSession = mMrimChatSession;
	    switch (msg.what) {
	    case 1:
		// the service has finished initializing after this chat connected
		handleIMServiceConnectedAndInitialized();
		break;
	    case 2:
		// refreshes the contact reference, then updates the view as in the next case
		final IMContact imcontactauth = mMrimProfile.getMrimContact(mMrimContactId);
		// A null lookup keeps the contact object already held.
		if (imcontactauth != null) {
		    mMrimContact = (MRIMContact)imcontactauth;
		}
		// The header is redrawn twice for this message, once here and again after falling into the
		// next case.
		updateContactView();
		// falls through
	    case 44:
		updateContactView();
		break;
	    case 4:
		// Events about other contacts are ignored; the match uses equals against the contact this
		// chat holds.
		IMContact contact = (IMContact)msg.obj;
		msg.obj = null; // frees strong reference
		if (mMrimContact.equals(contact)) {
		    updateContactView();
		}
		break;
	    case 5:
		// new message in a chat session
		IMChatSession chatsession = (IMChatSession)msg.obj;
		msg.obj = null; // frees strong reference
		// A session event applies only when profile type, profile id and contact id all match this
		// chat's session.
		if (chatSession != null && chatsession != null) {
		    if (chatsession.getImProfileType() == chatSession.getImProfileType() && chatsession.getImProfileId().equals(chatSession.getImProfileId()) && chatsession.getImContactId().equals(chatSession.getImContactId())) {
			if (mMrimChatSessionAdapter != null) {
			    mMrimChatSessionAdapter.notifyDataSetChanged();
			}
		    }
		}
		break;
	    case 12:
		// profile removed: closes the chat of this profile
		IMProfile aprofile = (IMProfile)msg.obj;
		msg.obj = null; // frees strong reference
		if (chatSession != null && aprofile.getImProfileType() == chatSession.getImProfileType() && aprofile.getImProfileId().equals(chatSession.getImProfileId())) {
		    finish();
		}
		break;
	    case 13:
		IMProfile profile = (IMProfile)msg.obj;
		msg.obj = null; // frees strong reference
		if (chatSession != null && profile.getImProfileType() == chatSession.getImProfileType() && profile.getImProfileId().equals(chatSession.getImProfileId())) {
		    if (mMrimChatSessionAdapter != null) {
			mMrimChatSessionAdapter.notifyDataSetChanged();
		    }
		}
		break;
	    case 21:
		// sms sending failed
		if (msg.arg1 == 2) {
		    showDialog(DIALOG_SMS_SERVICE_UNAVAILABLE);
		} else if (msg.arg1 == 65536) {
		    showDialog(DIALOG_SMS_INVALID_DATA);
		}
		break;
	    case 27:
		// Re-evaluates the send button and offline banner, then the contact header.
		updateControls();
		updateContactView();
		break;
	    case 45:
		// file sending started
		FileSenderProtocol tmpsender = (FileSenderProtocol)msg.obj;
		msg.obj = null; // frees strong reference
		// Sender events carry the sender, so they are matched on both profile id and contact id
		// before touching the panel.
		if (tmpsender.getMrimProfileId().equals(mMrimProfileId) && tmpsender.getMrimContactId().equals(mMrimContactId)) {
		    handleFileTransferSendStarted();
		}
		break;
	    case 46:
		// The send panel is made visible only for a sender matching this chat, so its visibility
		// acts as the filter for progress and completion events that are not checked by id.
		if (mFileTransferSendControls.getVisibility() == View.VISIBLE) {
		    handleFileTransferSendProgressUpdate();
		}
		break;
	    case 47:
		tmpsender = (FileSenderProtocol)msg.obj;
		msg.obj = null; // frees strong reference
		if (tmpsender.getMrimProfileId().equals(mMrimProfileId) && tmpsender.getMrimContactId().equals(mMrimContactId)) {
		    handleFileTransferSendCompletedSuccess();
		}	    	    
		break;
	    case 48:
		// file sending failed: shows the error with its Try again and Cancel buttons
		if (mFileTransferSendControls.getVisibility() == View.VISIBLE) {
		    handleFileTransferSendCompletedError();
		}
		break;
	    case 50:
		if (mFileTransferSendControls.getVisibility() == View.VISIBLE) {
		    handleFileTransferSendCompletedNoReply();
		}
		break;
	    case 52:
		if (mFileTransferSendControls.getVisibility() == View.VISIBLE) {
		    handleFileTransferSendDeclinedByPeer();
		}
		break;
	    case 53:
		if (mFileTransferSendControls.getVisibility() == View.VISIBLE) {
		    handleFileTransferSendCanceledByPeer();
		}
		break;
	    case 54:
		// incoming file receiving request
		FileReceiverProtocol tmpreciver = (FileReceiverProtocol)msg.obj;
		msg.obj = null; // frees strong reference
		// Incoming requests for other contacts or profiles are ignored here.
		if (tmpreciver.getMrimProfileId().equals(mMrimProfileId) && tmpreciver.getMrimContactId().equals(mMrimContactId)) {
		    handleFileTransferReceiveIncomingRequest(tmpreciver);
		}
		break;
	    case 55:
		// As with sending, the receive panel is shown only for a receiver matching this chat, so
		// these updates rely on its visibility rather than on ids.
		if (mFileTransferReceiveControls.getVisibility() == View.VISIBLE) {
		    FileReceiverProtocol receiver = (FileReceiverProtocol)msg.obj;
		    msg.obj = null; // frees strong reference
		    handleFileTransferReceivingUpdate(receiver);
		}
		break;
	    case 56:
		if (mFileTransferReceiveControls.getVisibility() == View.VISIBLE) {
		    FileReceiverProtocol receiver = (FileReceiverProtocol)msg.obj;
		    msg.obj = null; // frees strong reference
		    handleMrimFileTransferReceiveCompletedSuccess(receiver);
		}
		break;
	    case 57:
		if (mFileTransferReceiveControls.getVisibility() == View.VISIBLE) {
		    mFileTransferReceiveControls.setVisibility(View.GONE);
		}
		break;
	    default:
		break;
	    }
	}	
    };
    
    private final ServiceConnection mImServiceConnection = new ServiceConnection() {
	public void onServiceConnected(ComponentName className, IBinder service) {
	    // The binder is cast to IMService.LocalBinder, which works only when the service runs in
	    // this process.
	    mIMService = ((IMService.LocalBinder) service).getService();
	    // Registering before the initialization check means an initialization event sent in
	    // between still reaches the handler.
	    mIMService.registerListener(mImServiceHandler);
	    // The chat is set up only when the service reports it is initialized. Otherwise only the
	    // listener is registered here, and the chat is set up when message 1 arrives.
	    if (mIMService.isImServiceInitialized()) {
		handleIMServiceConnectedAndInitialized();
	    }
	}

	// Losing the service drops the reference, so onDestroy skips unbinding, and the chat closes.
	public void onServiceDisconnected(ComponentName className) {
	    mIMService = null;
	    finish();
	}
    };
    
    // Listeners
    
    private class OnMessageTextKeyListener implements View.OnKeyListener {
		
	/**
	 * Enter sends on its key-down and consumes it; the matching key-up returns false and is left
	 * to the text field.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    boolean done = false;
	    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
		sendMessage();
		done = true;
	    }
	    return done;
	}
    }
    
    /**
     * One shared listener for the send button and all file-transfer buttons, dispatched by view
     * id.
     */
    private View.OnClickListener mOnButtonsClickListener = new View.OnClickListener() {
	public void onClick(View v) {
	    int v_id = v.getId();
	    if (v_id == R.id.button_send_message) {
		sendMessage();
	    }
	    // File sending
	    else if (v_id == R.id.file_transfer_send_cancel || v_id == R.id.file_transfer_send_cancel_with_try) {
		handleFileTransferSendCancel();
	    }
	    else if (v_id == R.id.file_transfer_send_try_again) {
		handleFileTransferSendTryAgain();
	    }
	    // File receiving
	    else if (v_id == R.id.file_transfer_recv_accept) {
		handleFileTransferReceiveUserAccepted();
	    }
	    else if (v_id == R.id.file_transfer_recv_decline) {
		handleFileTransferReceiveUserDecline();
	    }
	    else if (v_id == R.id.file_transfer_recv_cancel) {
		handleFileTransferReceiveUserCancel();
	    }
	    else if (v_id == R.id.file_transfer_recv_open_yes) {
		handleFileTransferReceiveOpenReceivedFilesYes();
	    }
	    else if (v_id == R.id.file_transfer_recv_open_no) {
		handleFileTransferReceiveOpenReceivedFilesNo();
	    }
	}
    };
    
    /**
     * The button's tag holds the message view, and that view's tag holds the message. The old copy
     * is removed from the session before resending so it is not listed twice. Offline, the press
     * does nothing and the copy stays.
     */
    private View.OnClickListener mOnResendButtonClickListener = new View.OnClickListener() {
	public void onClick(View v) {
	    if (!mMrimProfile.isConnectedToServer()) {
		return;
	    }
	    final MrimMessageView mmv = (MrimMessageView)v.getTag();
	    MRIMMessage message;
	    message = (MRIMMessage)mmv.getTag();
	    mMrimChatSession.removeMrimMessageFromSession(message);
	    handleSengingTextMessage(message.getContent());
	}
    };
    
    /**
     * Online, stores the status id from the message behind the pressed view and opens the reply
     * dialog; offline, it offers to connect instead.
     */
    private View.OnClickListener mOnBlogostatusReplyButtonClickListener = new View.OnClickListener() {
	public void onClick(View v) {
	    if (mMrimProfile.isConnectedToServer()) {
		final MrimMessageView mmv = (MrimMessageView)v.getTag();
		final MRIMMessage message = (MRIMMessage)mmv.getTag();
		// Kept in a field because the dialog's button callback runs later and reads it from there.
		mReplyBlogostatusId = message.getBlogostatusId();
		showDialog(DIALOG_BLOGOSTATUS_REPLY);
	    } else {
		showDialog(DIALOG_NOT_CONNECTED);
	    }
	}
    };
    
    /**
     * Opens the smiley picker with the blur and full-screen preferences as extras; request code 1
     * brings back the chosen pattern, which onActivityResult appends to the message field.
     */
    private View.OnClickListener mOnAddSmileClickListener = new View.OnClickListener() {

	private void putBlurEnabled(Intent smileySelectIntent) {
	    if (MrimChatActivity.this != null) {
		SharedPreferences sharedPreferences;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MrimChatActivity.this);
		smileySelectIntent.putExtra("is_blur_enabled", sharedPreferences.getBoolean("smileys_blur", false));
	    }
	}
	
	private void putFullScreenEnabled(Intent smileySelectIntent) {
	    if (MrimChatActivity.this != null) {
		SharedPreferences sharedPreferences;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MrimChatActivity.this);
		smileySelectIntent.putExtra("mp_fullscreen", sharedPreferences.getBoolean("mp_fullscreen", false));
	    }
	}

	public void onClick(View v) {
	    Intent chooseSmileIntent = new Intent(MrimChatActivity.this, IMSmilesSelectActivity.class);
	    putBlurEnabled(chooseSmileIntent);
	    putFullScreenEnabled(chooseSmileIntent);
	    startActivityForResult(chooseSmileIntent, START_ACTIVITY_FOR_RESULT_CHOOSE_SMILE);
	}
    };
    
    // Private methods
    
    private void handleIMServiceConnectedAndInitialized() {
	
	// Without a service there is nothing to show, so the chat closes.
	if (mIMService == null) {
	    finish();
	    return;
	}
	
	boolean preloadingHistory = false;
	
	// Gets profile informations
	IMProfile improfile = mIMService.getImProfile(1, mMrimProfileId);
	mMrimProfile = (MRIMProfile)improfile;
	mMrimProfileName = improfile.getImProfileName();
	IMContact imcontact = improfile.getImContact(mMrimContactId);
	mMrimContact = (MRIMContact)imcontact;
	mMrimContactName = imcontact.getImContactName();
	
	// Gets chats session information
	MRIMChatSession chatsession = (MRIMChatSession)mIMService.getImChatSession(1, mMrimProfileId, mMrimContactId);
	// A session is created only when the service has none for this profile and contact. An
	// existing session keeps its messages and skips both the blog-status message and the history
	// preload.
	if (chatsession == null) {
	    chatsession = (MRIMChatSession)mIMService.createNewImChatSession(1, mMrimProfileId, mMrimContactId);
	    preloadingHistory = true;
	    
	    //Microblog
	    MrimBlogostatus status = mMrimContact.getMrimContactBlogStatus();
            if (status != null) {
                String text = status.getText();
                if (text != null && text.length() > 0) {
                    // A reply status gets a suffix: text "hi" replying to nick N becomes "hi (" +
                    // reply label + " N)".
                    if(status.ismIsReply())
                        text = new StringBuffer(text).append(" (").append(getString(R.string.microblog_reply_to)).append(" ").append(status.getmReplyToNick()).append(")").toString();
                    MRIMMessage message = new MRIMMessage(1, 
                                                          1, 
                                                          text, 
                                                          status.getTime(), 
                                                          -1);
                    // The status id stored on the message is what the reply button later reads
                    // back through the message view's tag.
                    message.setBlogostatusId(status.getId());
                    message.setBlogostatusMessage(true);
                    chatsession.handleNewImMessage(message);
                }
            }
	}
	// The session is marked active and reported to the service before the field is set, so handler
	// cases that read the field still see null until this point.
	chatsession.setActive();
	mIMService.handleImChatSessionBecomeActive(chatsession);
	mMrimChatSession = chatsession;
	
	// The adapter needs the session, so it can only be built here. initializeActivityViews
	// attaches it only if it already exists, which on first creation it does not.
	mMrimChatSessionAdapter = new MrimChatSessionAdapter(this, mMrimChatSession, mOnResendButtonClickListener, mMrimChatPaintingTool, mOnBlogostatusReplyButtonClickListener);

	ListView view = (ListView)findViewById(R.id.list_chat_session);
	view.setAdapter(mMrimChatSessionAdapter);
	
	// The SMS screen opens right after the adapter is attached and before the header and controls
	// are refreshed.
	if (mStartSmsSend) {
	    startMrimSendSmsActivity();
	}
	
	// Views initialization
	updateControls();
	updateContactView();
	
	// Preloading history
	if (preloadingHistory) {
	    // The history adapter loads asynchronously. Its first onChanged or onInvalidated runs
	    // historyMessagesLoaded. An IOException only prints a trace, and no history is preloaded.
	    try {
		mIMessageHistoryAdapter = mIMService.getImMessageHistoryAdapter(mMrimContact, this, null);
		mIMessageHistoryAdapter.registerDataSetObserver(mDataSetObserver = new HistoryLoaderListener());
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	
	// Retrives prepared message text
	String textToSend = mMrimChatSession.getPreparedToSendText();
	if (textToSend != null) {
	    editTextMessage.setText(textToSend);
	    mMrimChatSession.setPreparedToSendText(null);
	}
	
	// Updates File transfer information
	updateFileTransferView();
	updateFileTransferReceiveView();
    }
    
    private void handleSendingWakeupMessage() {
	if (mIMService != null) {
	    mIMService.handleSendingMrimWakeupMessage(mMrimContact, mMrimChatSession);
	}
    }

    private void handleSengingMrimSMSTextMessage(String phone, String message) {
	if (mIMService != null) {
	    mIMService.handleSendingMrimSMSTextMessage(mMrimChatSession, phone, message);
	}
    }
    
    /**
     * Phone contacts cannot take chat messages, so the text goes to the SMS screen prefilled
     * instead. Other contacts send through the service and are skipped while it is unbound.
     */
    private void handleSengingTextMessage(String message) {
	
	if (mMrimContact.isPhoneContact()) {
	    startMrimSendSmsActivity(message);
	} else if (mIMService != null) {
	    mIMService.handleSendingTextMessage(mMrimChatSession, message);
	}
    }

    /**
     * Hides the send panel and resets it to the plain Cancel row, so the next transfer does not
     * open with the Try again row left over from an error.
     */
    private void hideFileSenderControls() {
	mFileTransferSendControls.setVisibility(View.GONE);
	// inits again send controls
	LinearLayout layout = (LinearLayout)findViewById(R.id.file_transfer_layout_cancel_try);
	layout.setVisibility(View.GONE);
	layout = (LinearLayout)findViewById(R.id.file_transfer_layout_cancel);	
	layout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Copies at most the first five history items into the session, skipping null items. For
     * example, 12 loaded rows copy items 0 to 4, and 3 rows copy all three. It then releases the
     * adapter through the service, unregisters the observer, drops both references and refreshes
     * the list.
     */
    private void historyMessagesLoaded() {
	int count = mIMessageHistoryAdapter.getCount();
	// Caps the copy at five items, whatever the history holds.
	if (count > 5)
	    count = 5;
	for (int i = 0; i < count; i++) {
	    MRIMMessage message = ((MRIMMessage)mIMessageHistoryAdapter.getItem(i));
	    if (message != null)
		mMrimChatSession.addImMessageFromHistory(message);
	}
	try {
	    if (mIMService != null) {
		mIMService.releaseImMessageHistoryAdapter(1, mMrimProfileId, mMrimContactId);
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
	// The observer is removed here so later changes to the adapter no longer reach this method.
	mIMessageHistoryAdapter.unregisterDataSetObserver(mDataSetObserver);
	mIMessageHistoryAdapter = null;
	mDataSetObserver = null;
	if (mMrimChatSessionAdapter != null) {
	    mMrimChatSessionAdapter.notifyDataSetChanged();
	}
    } 
    
    /**
     * Runs on every onStart, so the entry slide replays each time the activity comes back to the
     * foreground while aniExtra is non-zero.
     */
    private void initStartAnimation(){
	if (aniExtra != 0){
	    int view = mCurrentTheme == 1 ? R.id.chat_black : R.id.chat;
	    if (aniExtra != 1){
		setAnimStartFromLeft(view);
	    }else{
		setAnimStartFromRight(view);
	    }
	}
    }
    
    /**
     * Sets the content view for the current theme and wires every view. All findViewById lookups
     * after setContentView depend on both layouts defining the same ids.
     */
    private void initializeActivityViews() {
	if (mCurrentTheme == 1){
	    lay = (LinearLayout)findViewById(R.id.chat);
            setContentView(R.layout.chatsession_dark_theme);      
	}else{
	    lay = (LinearLayout)findViewById(R.id.chat_black);
	    setContentView(R.layout.chatsession);
	}
	mMessagesList = (ListView)findViewById(R.id.list_chat_session);
	sendTextMessageButton = (Button)findViewById(R.id.button_send_message);
	
	editTextMessage = (EditText)findViewById(R.id.edittext_message);
	
	addSmileButton = (Button)findViewById(R.id.add_smiley_button);
	
	mOfflineMessage = (TextView)findViewById(R.id.chat_session_you_must_be_connected);
	mMrimContactNameAndStatus = (TextView)findViewById(R.id.chat_session_imcontact_name_and_status);
	mMrimContactStatus = (TextView)findViewById(R.id.chat_session_imcontact_status);
        mFileTransferSendControls = (LinearLayout)findViewById(R.id.file_transfer_send);
	mFileTransferSendContactNockname = (TextView)findViewById(R.id.file_transfer_send_contact_name);
	mFileTransferSendTextProgressFilename = (TextView)findViewById(R.id.file_transfer_send_status_string_filename);
	mFileTransferSendTextProgressCount = (TextView)findViewById(R.id.file_transfer_send_status_string_count);
	mFileTransferSendProgressBar = (ProgressBar)findViewById(R.id.file_transfer_send_progress_bar);
	mFileTransferSendCancelButton = (Button)findViewById(R.id.file_transfer_send_cancel);
	mFileTransferSendCancelWithTryButton = (Button)findViewById(R.id.file_transfer_send_cancel_with_try);
	mFileTransferSendTryAgainButton = (Button)findViewById(R.id.file_transfer_send_try_again);	
        mFileTransferReceiveControls = (LinearLayout)findViewById(R.id.file_transfer_receive_controls);
	mFileTransferReceiveSubControlsAcceptDecline = (LinearLayout)findViewById(R.id.file_transfer_recv_layout_accept_decline);
	mFileTransferReceiveSubControlsCancel = (LinearLayout)findViewById(R.id.file_transfer_recv_layout_cancel);
	mFileTransferReceiceSubControlsOpenYesNo = (LinearLayout)findViewById(R.id.file_transfer_recv_layout_open_yes_no);
	mFileTransferRecvContactNickname = (TextView)findViewById(R.id.file_transfer_recv_contact_name);
	mFileTransferRecvContactStatusSummary = (TextView)findViewById(R.id.file_transfer_recv_status_string_summary);
	mFileTransferRecvContactStatusDetails = (TextView)findViewById(R.id.file_transfer_recv_status_string_details);
	mFileTransferRecvProgressBar = (ProgressBar)findViewById(R.id.file_transfer_recv_progress_bar);
	mFileTransferRecvAcceptButton = (Button)findViewById(R.id.file_transfer_recv_accept);
	mFileTransferRecvDeclineButton = (Button)findViewById(R.id.file_transfer_recv_decline);
	mFileTransferRecvCancelButton = (Button)findViewById(R.id.file_transfer_recv_cancel);
	mFileTransferRecvOpenYes = (Button)findViewById(R.id.file_transfer_recv_open_yes);
	mFileTransferRecvOpenNo = (Button)findViewById(R.id.file_transfer_recv_open_no);

	mFileTransferSendCancelButton.setOnClickListener(mOnButtonsClickListener);
	mFileTransferSendCancelWithTryButton.setOnClickListener(mOnButtonsClickListener);
	mFileTransferSendTryAgainButton.setOnClickListener(mOnButtonsClickListener);
	mFileTransferRecvAcceptButton.setOnClickListener(mOnButtonsClickListener);
	mFileTransferRecvDeclineButton.setOnClickListener(mOnButtonsClickListener);
	mFileTransferRecvCancelButton.setOnClickListener(mOnButtonsClickListener);
	mFileTransferRecvOpenYes.setOnClickListener(mOnButtonsClickListener);
	mFileTransferRecvOpenNo.setOnClickListener(mOnButtonsClickListener);
	
	addSmileButton.setOnClickListener(mOnAddSmileClickListener);
	
	sendTextMessageButton.setOnClickListener(mOnButtonsClickListener);
	
	// On first creation the adapter is still null, and session setup attaches it later.
	final ListView view = (ListView)findViewById(R.id.list_chat_session);
	if (mMrimChatSessionAdapter != null) {
	    view.setAdapter(mMrimChatSessionAdapter);
	}
	
	// focus on view
	editTextMessage.requestFocus();
	
	
	// apply send message by enter setting
	initializeSendMessageByEnter();
	
	// enables the context menu on the messages list
	registerForContextMenu(mMessagesList);
	
	// The list's touch listener feeds onTouch, which drives the swipe to another chat.
	mMessagesList.setOnTouchListener(this);
	
	// Sends a typing notification at most once per 5000 ms, and only when the service, the profile
	// and the service's typing setting all allow it. For example, edits at 0 s, 2 s and 6 s send
	// notifications at 0 s and 6 s. Because mLastTextUpdate starts at 0, the first edit always
	// qualifies.
	editTextMessage.addTextChangedListener(new TextWatcher() {
	    private long mLastTextUpdate;
	    public void afterTextChanged(Editable s) {
		if (mIMService != null && mMrimProfile != null && mIMService.getTypingNotificationSendSettings()) {
		    long now = System.currentTimeMillis();
		    // The interval runs from the last notification sent, not from the last keystroke.
		    if (now - mLastTextUpdate > 5 * 1000) {
			mMrimProfile.sendTypingNotification(mMrimContact);
			mLastTextUpdate = now;
		    }
		}
	    }
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }  
	});
    }
    
    /**
     * Reads the send-by-Enter preference and either installs a new key listener on the message
     * field or removes the one installed earlier. It runs when the views are built and whenever
     * that preference changes.
     */
    private void initializeSendMessageByEnter() {
	mPreferenceSendMessageByEnter = mSharedPreferences.getBoolean("preference_send_message_by_enter", false);
	if (mPreferenceSendMessageByEnter) {
	    if (editTextMessage != null) {
		editTextMessage.setOnKeyListener(mOnMessageTextKeyListener = new OnMessageTextKeyListener());
	    }
	} else {
	    // Removal happens only when this method installed a listener earlier, so a disabled
	    // setting with nothing installed leaves the field alone.
	    if (mOnMessageTextKeyListener != null) {
		editTextMessage.setOnKeyListener(null);
		mOnMessageTextKeyListener = null;
	    }
	}
    }
    
    private void sendMessage() {
	String text = editTextMessage.getText().toString();
	// Empty input, or a press before the chat is set up or while offline (Enter sends too), is
	// ignored and keeps the text; the field is cleared after handing the text off.
	if (text != null && text.length() > 0 && mMrimChatSession != null && mMrimProfile.isConnectedToServer()) {
	    handleSengingTextMessage(text);
	    editTextMessage.setText("");
	}
    }
    
    /**
     * Entry animation: the layout starts one width to the left and slides to its place in 256 ms.
     */
    private void setAnimStartFromLeft(int group){
	LinearLayout aniLay;
	aniLay = (LinearLayout)findViewById(group);
        TranslateAnimation anim = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,1.0f*-1.0f,
            TranslateAnimation.RELATIVE_TO_SELF,1.0f*0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,0.0f
        );
        anim.setDuration(256);
        aniLay.setAnimation(anim);
    }
    
    /**
     * Entry animation: the layout starts one width to the right and slides to its place in 256 ms.
     */
    private void setAnimStartFromRight(int group){
	LinearLayout aniLay;
	aniLay = (LinearLayout)findViewById(group);
        TranslateAnimation anim = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,1.0f,
            TranslateAnimation.RELATIVE_TO_SELF,1.0f*0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,0.0f
        );
        anim.setDuration(256);
        aniLay.setAnimation(anim);
    }
        
    private void showFileTransferControls() {
	mFileTransferSendControls.setVisibility(View.VISIBLE);
    }
    
    /**
     * Switches the receive panel from Accept/Decline to Cancel plus progress, shows the
     * setup-connection summary and the current file name.
     */
    private void showFileTransferReceivingShowAcceptedControls(FileReceiverProtocol receiver) {
	mFileTransferReceiveSubControlsAcceptDecline.setVisibility(View.GONE);
	mFileTransferReceiveSubControlsCancel.setVisibility(View.VISIBLE);
	mFileTransferRecvProgressBar.setVisibility(View.VISIBLE);
	mFileTransferRecvContactStatusDetails.setVisibility(View.VISIBLE);
	SpannableString spanString = new SpannableString(getString(R.string.file_receiving_setup_connection));
	// The file icon span covers the first character, so each summary string resource needs at
	// least one character.
	spanString.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	mFileTransferRecvContactStatusSummary.setText(spanString);
	mFileTransferRecvContactStatusDetails.setText(receiver.getCurrentReceivingFilename());
    }
        
    private void showFileTransferRecvControls() {
	mFileTransferReceiveControls.setVisibility(View.VISIBLE);
	mFileTransferRecvContactNickname.setText(mMrimContact.getImContactName());
    }
    
    /**
     * removeDialog discards the cached dialog, so onCreateDialog rebuilds it with the new text
     * instead of showing the old message.
     */
    private void showNotificationDialog(int resourceStringId) { 
	mDialogNotificationText = resourceStringId;
	// Must run before showDialog, or the dialog built for an earlier notification would be shown
	// again.
	removeDialog(DIALOG_NOTIFICATION);
	showDialog(DIALOG_NOTIFICATION);
    }
    
    private void startMrimSendSmsActivity() {
	startMrimSendSmsActivity(null);
    }
    
    /**
     * Opens the SMS screen for this contact, adding the text only when it is non-empty. A
     * non-cancelled result comes back with request code 2 and its phone and message extras go to
     * the service.
     */
    private void startMrimSendSmsActivity(String message) {
	Intent intent = new Intent();
	intent.setClass(this, MRIMSendSms.class);
	intent.putExtra("profileid", mMrimContact.getImProfileId());
	intent.putExtra("contactid", mMrimContact.getImContactId());
	if (message != null && message.length() > 0) {
	    intent.putExtra("message", message);
	}
	startActivityForResult(intent, START_ACTIVITY_FOR_RESULT_SEND_SMS);
    }
    
    /**
     * Redraws the header with the contact name, a status icon and a status line; a status name X
     * is shown as " (X)".
     */
    private void updateContactView() {
	mMrimContactNameAndStatus.setText(mMrimContact.getImContactName());
	Drawable d = mMrimContact.getMrimContactStatusDrawable();
	// While the contact is typing, the typing icon replaces the status icon.
	if (mMrimContact.getIsTyping()) {
	    d = getResources().getDrawable(R.drawable.im_contact_status_typing);
	}
	mMrimContactNameAndStatus.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	// Only the status-name line is built here; the name itself sits in the other TextView.
	StringBuffer sb = new StringBuffer();
	sb.append(" (");
	sb.append(mMrimContact.getMrimContactStatusName());
	sb.append(')');
	mMrimContactStatus.setText(sb.toString());
    }
    
    /**
     * Enables sending and hides the offline banner only while the profile is connected; otherwise
     * it disables sending and shows the banner.
     */
    private void updateControls() {
	if (mMrimProfile.isConnectedToServer()) {
	    sendTextMessageButton.setEnabled(true);
	    mOfflineMessage.setVisibility(View.GONE);
	} else {
	    sendTextMessageButton.setEnabled(false);
	    mOfflineMessage.setVisibility(View.VISIBLE);
	}
    }
    
    /**
     * Rebuilds the receive panel from the profile's current receiver. With no receiver, the panel
     * is hidden. A receiver for another chat leaves the panel as it is.
     */
    private void updateFileTransferReceiveView() {
	FileReceiverProtocol receiver = mMrimProfile.getCurrentFileReceiverSession();
	if (receiver == null) {
	    mFileTransferReceiveControls.setVisibility(View.GONE);
	    return;
	}
	
	if (receiver.getMrimProfileId().equals(mMrimProfileId) && receiver.getMrimContactId().equals(mMrimContactId)) {
	    final int state = receiver.getState();
	    
	    showFileTransferRecvControls();
	    // State 9 shows the incoming request with Accept/Decline, and state 60 shows the completed
	    // view with the open prompt.
	    if (state == 9) {
		handleFileTransferReceiveIncomingRequest(receiver);
	    } else if (state == 60) {
		handleMrimFileTransferReceiveCompletedSuccess(receiver);
	    } else if (state != 50 && state != 90 && state != 140) {
		showFileTransferReceivingShowAcceptedControls(receiver);
	    } else {
		showFileTransferReceivingShowAcceptedControls(receiver);
		handleFileTransferReceivingUpdate(receiver);
	    }
	}
    }
        
    /**
     * Rebuilds the send panel from the profile's current sender. With no sender, the panel is
     * hidden and reset. A sender for another chat leaves it as it is.
     */
    private void updateFileTransferView() {
	FileSenderProtocol tmpsender = mMrimProfile.getCurrentFileSenderSession();
	if (tmpsender == null) {
	    hideFileSenderControls();
	    return;
	}
	
	if (tmpsender.getMrimProfileId().equals(mMrimProfileId) && tmpsender.getMrimContactId().equals(mMrimContactId)) {
	    showFileTransferControls();
	    int state = tmpsender.getState();
	    
	    // Routing: 180 shows the error text, 200 the no-reply text, 170 and 190 hide the panel, 30
	    // the started view, and any other state the progress view.
	    if (state == 180) {
		handleFileTransferSendCompletedError();
	    } else if (state == 200) {
		handleFileTransferSendCompletedNoReply();
	    } else if (state == 170) {
		handleFileTransferSendCompletedSuccess();
	    } else if (state == 30) {
		handleFileTransferSendStarted();
	    } else if (state == 190) {
		hideFileSenderControls();
	    }
	    else {
		handleFileTransferSendProgressUpdate();
	    }
	}
    }
    
    /**
     * Shows an incoming request. The summary uses the singular string for one file and the plural
     * one otherwise, and the plural case adds a total-size line. Details list each file as its
     * name and formatted size. Files of 1024 and 2048 bytes give a total line for 3072 bytes
     * followed by two lines, with no newline after the last.
     */
    protected void handleFileTransferReceiveIncomingRequest(FileReceiverProtocol protocol) {
	int numfiles = protocol.getFilesCountToReceive();

	StringBuffer detailsString = new StringBuffer();
	// A count of 0 also takes the plural branch and lists no files.
	if (numfiles == 1) {
	    SpannableString spanString = new SpannableString(getString(R.string.file_receiving_incoming_request));
	    spanString.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    mFileTransferRecvContactStatusSummary.setText(spanString);
	} else {
	    SpannableString spanString = new SpannableString(getString(R.string.files_receiving_incoming_request));
	    spanString.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    mFileTransferRecvContactStatusSummary.setText(spanString);
	    detailsString.append(getString(R.string.file_receiving_all_files_size)).append(" ").append(Formatter.formatFileSize(this, protocol.getFilesSize())).append('\n');
	}
	
	String files[] = protocol.getFilesNames();
	int sizes[] = protocol.getFilesSizes();
	
	// Assumes the name and size arrays hold at least numfiles entries.
	for (int j = 0; j < numfiles; j++) {
	    detailsString.append(files[j]).append(' ').append(Formatter.formatFileSize(this, sizes[j]));
	    if (j < (numfiles - 1)) {
		detailsString.append('\n');
	    }
	}
	
	mFileTransferRecvContactStatusDetails.setText(detailsString);
		
	// Resets the panel to the request layout: Accept/Decline visible, progress hidden at 0, open
	// prompt hidden.
	mFileTransferReceiveSubControlsAcceptDecline.setVisibility(View.VISIBLE);
	mFileTransferReceiveSubControlsCancel.setVisibility(View.GONE);
	mFileTransferRecvProgressBar.setVisibility(View.GONE);
	mFileTransferReceiceSubControlsOpenYesNo.setVisibility(View.GONE);
	mFileTransferRecvContactStatusDetails.setVisibility(View.VISIBLE);
	mFileTransferRecvProgressBar.setProgress(0);

	showFileTransferRecvControls();
    }

    /**
     * Hides the panel and tells the profile the received files will not be opened.
     */
    protected void handleFileTransferReceiveOpenReceivedFilesNo() {
	mFileTransferReceiveControls.setVisibility(View.GONE);
	mMrimProfile.FileTransferReceiveOpenReceivedFilesNo();
    }

    /**
     * The save directory is read before the profile is notified. The file browser then opens there
     * with action "open".
     */
    protected void handleFileTransferReceiveOpenReceivedFilesYes() {
	FileReceiverProtocol protocol = mMrimProfile.getCurrentFileReceiverSession();
	Intent intent = new Intent(this, FileBrowserActivity.class);
	intent.putExtra("contactId", mMrimContact.getImContactName());
	intent.putExtra("action", "open");
	intent.putExtra("browsto", protocol.getDirToSaveFiles().getAbsolutePath());
	mFileTransferReceiveControls.setVisibility(View.GONE);
	mMrimProfile.FileTransferReceiveOpenReceivedFilesYes();
	startActivity(intent);
    }

    /**
     * Starts receiving only when an SD card is present and the total size is strictly below the
     * free space. Exactly 10 MB to receive with exactly 10 MB free is refused. Either refusal
     * shows a notification and declines the request.
     */
    protected void handleFileTransferReceiveUserAccepted() {
	FileReceiverProtocol receivingProtocol = mMrimProfile.getCurrentFileReceiverSession();
	// system start receiving files
	if (FileReceiverStorageHelper.isSDCardPresent()) {
	    // Files are saved in a directory chosen for this profile and contact before receiving
	    // starts.
	    if (receivingProtocol.getFilesSize() < FileReceiverStorageHelper.getSDCardAvailableSpace()) {
		receivingProtocol.setDirFileToSaveFiles(FileReceiverStorageHelper.getSDCardDirectoryToSaveFiles(receivingProtocol.getMrimProfile(), receivingProtocol.getMrimContact()));
		receivingProtocol.startReceivingFiles();
		showFileTransferReceivingShowAcceptedControls(receivingProtocol);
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
     * The panel is hidden before the profile is told, so it stays hidden even when the cancel
     * throws IOException.
     */
    protected void handleFileTransferReceiveUserCancel() {
	mFileTransferReceiveControls.setVisibility(View.GONE);
	try {
	    mMrimProfile.handleFileTransferReceiveUserCancel();
	} catch (IOException e) {
	    // no need to log this
	}
    }

    protected void handleFileTransferReceiveUserDecline() {
	mFileTransferReceiveControls.setVisibility(View.GONE);
	try {
	    mMrimProfile.handleFileTransferReceiveUserDeclined();
	} catch (IOException e) {
	    // no need to log this
	}
    }
    
    /**
     * Shows the singular or plural receiving summary, the current file name and the receiver's
     * progress value as given.
     */
    protected void handleFileTransferReceivingUpdate(FileReceiverProtocol receiver) {
	String filename = receiver.getCurrentReceivingFilename();
	int progress = receiver.getReceivingProggress();
	if (receiver.getFilesCountToReceive() == 1) {
	    SpannableString spanString = new SpannableString(getString(R.string.file_receiving));
	    spanString.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    mFileTransferRecvContactStatusSummary.setText(spanString);
	} else {
	    SpannableString spanString = new SpannableString(getString(R.string.files_receiving));
	    spanString.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    mFileTransferRecvContactStatusSummary.setText(spanString);
	}
	mFileTransferRecvContactStatusDetails.setText(filename);
	mFileTransferRecvProgressBar.setProgress(progress);
    }
    
    /**
     * The service is told of the cancel only when a sender exists and the service is bound. The
     * profile cancel, the panel reset and the history note always happen.
     */
    protected void handleFileTransferSendCancel() {
	FileSenderProtocol sender = mMrimProfile.getCurrentFileSenderSession();
	if (sender != null && mIMService != null)
	    mIMService.handleMrimFileTransferSendCanceledByUser(sender);
	mMrimProfile.cancellCurrentFileTransfer();
	hideFileSenderControls();
	// Writes the cancellation note into history with the current time.
	mMrimProfile.putMessageToHistory(2, -1, mMrimContactId, getString(R.string.file_sending_canceled_by_user), System.currentTimeMillis(), false);
    }
    
    protected void handleFileTransferSendCanceledByPeer() {
	hideFileSenderControls();
    }
    
    /**
     * Shows the error text and swaps the plain Cancel row for the Cancel + Try again row. It reads
     * the current sender without a null check.
     */
    protected void handleFileTransferSendCompletedError() {
	FileSenderProtocol tmpsender = mMrimProfile.getCurrentFileSenderSession();
	int filesCount = tmpsender.getFilesCountToSend();
	if (filesCount == 1) {
	    mFileTransferSendTextProgressCount.setText(R.string.sending_file);	    
	} else {
	    mFileTransferSendTextProgressCount.setText(new StringBuffer(getString(R.string.sending_files)).append(":"));	    
	}
	mFileTransferSendTextProgressFilename.setText(R.string.file_sending_error);
	LinearLayout layout = (LinearLayout)findViewById(R.id.file_transfer_layout_cancel_try);
	layout.setVisibility(View.VISIBLE);
	layout = (LinearLayout)findViewById(R.id.file_transfer_layout_cancel);	
	layout.setVisibility(View.GONE);
    }
    
    protected void handleFileTransferSendCompletedNoReply() {
	FileSenderProtocol tmpsender = mMrimProfile.getCurrentFileSenderSession();
	int filesCount = tmpsender.getFilesCountToSend();
	if (filesCount == 1) {
	    mFileTransferSendTextProgressCount.setText(R.string.sending_file);	    
	} else {
	    mFileTransferSendTextProgressCount.setText(new StringBuffer(getString(R.string.sending_files)).append(":"));	    
	}
	mFileTransferSendTextProgressFilename.setText(R.string.file_sending_no_reply);
	LinearLayout layout = (LinearLayout)findViewById(R.id.file_transfer_layout_cancel_try);
	layout.setVisibility(View.VISIBLE);
	layout = (LinearLayout)findViewById(R.id.file_transfer_layout_cancel);	
	layout.setVisibility(View.GONE);
    }
    
    protected void handleFileTransferSendCompletedSuccess() {
	hideFileSenderControls();
    }

    protected void handleFileTransferSendDeclinedByPeer() {
	hideFileSenderControls();
    }
    
    /**
     * Shows the singular label for one file. For several, it shows the 1-based number of the file
     * in progress: 1 sent of 3 gives "(2/3):". It also sets the file name and progress bar.
     */
    protected void handleFileTransferSendProgressUpdate() {
	FileSenderProtocol tmpsender = mMrimProfile.getCurrentFileSenderSession();
	int filesCount = tmpsender.getFilesCountToSend();
	if (filesCount == 1) {
	    mFileTransferSendTextProgressCount.setText(R.string.sending_file);	    
	} else {
	    // getFilesCountSent() + 1 turns the count of finished files into the number of the file
	    // now being sent.
	    mFileTransferSendTextProgressCount.setText(new StringBuffer(getString(R.string.sending_files)).append(" (").append(tmpsender.getFilesCountSent() + 1).append("/").append(filesCount).append("):"));
	}
	mFileTransferSendTextProgressFilename.setText(tmpsender.getCurrentSeningFileName());
	mFileTransferSendProgressBar.setProgress(tmpsender.getFilesSendingProgress());
    }
    
    /**
     * With a sender present, shows "(1/n):" for several files, the contact's nickname, the
     * waiting-for-answer text and the current progress, then reveals the panel.
     */
    protected void handleFileTransferSendStarted() {
	FileSenderProtocol tmpsender = mMrimProfile.getCurrentFileSenderSession();
	if (tmpsender != null) {
	    int filesCount = tmpsender.getFilesCountToSend();
	    if (filesCount == 1) {
		mFileTransferSendTextProgressCount.setText(R.string.sending_file);	    
	    } else {
		// Sending always starts at file 1 of n.
		mFileTransferSendTextProgressCount.setText(new StringBuffer(getString(R.string.sending_files)).append(" (1/").append(filesCount).append("):"));
	    }
	    mFileTransferSendContactNockname.setText(tmpsender.getMrimContactNickname());
	    mFileTransferSendTextProgressFilename.setText(R.string.file_sending_wait_answer);
	    mFileTransferSendProgressBar.setProgress(tmpsender.getFilesSendingProgress());
	    showFileTransferControls();
	}
    }
    
    /**
     * Asks the profile to resend and restores the plain Cancel row in place of Try again.
     */
    protected void handleFileTransferSendTryAgain() {
	mMrimProfile.startResendFiles();
	LinearLayout layout = (LinearLayout)findViewById(R.id.file_transfer_layout_cancel_try);
	layout.setVisibility(View.GONE);
	layout = (LinearLayout)findViewById(R.id.file_transfer_layout_cancel);	
	layout.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves only the open-files Yes/No row visible and shows the completed summary.
     */
    protected void handleMrimFileTransferReceiveCompletedSuccess(FileReceiverProtocol protocol) {
	mFileTransferReceiveSubControlsAcceptDecline.setVisibility(View.GONE);
	mFileTransferReceiveSubControlsCancel.setVisibility(View.GONE);
	mFileTransferReceiceSubControlsOpenYesNo.setVisibility(View.VISIBLE);
	mFileTransferRecvProgressBar.setVisibility(View.GONE);
	mFileTransferRecvContactStatusDetails.setVisibility(View.GONE);
	SpannableString spanString = new SpannableString(getString(R.string.files_receiving_completed_success));
	spanString.setSpan(mMrimChatPaintingTool.imageSpanFileImage, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	mFileTransferRecvContactStatusSummary.setText(spanString);
    }
    
    /**
     * File the camera writes to; onActivityResult sends it when capture succeeds.
     */
    private File mJustTakenImage;
    
    // Handling activities results
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Each returning activity is handled by its request code; cancelled or failed results are
	// ignored.
	switch (requestCode) {
	case START_ACTIVITY_FOR_RESULT_CHOOSE_SMILE:
	    if (resultCode != RESULT_CANCELED) {
		// The smiley pattern is appended at the end of the text, not at the cursor.
		CharSequence smileyPattern = data.getCharSequenceExtra("smileyPattern");
		if (smileyPattern != null) {
		    editTextMessage.append(smileyPattern);
		}
	    }
	    break;
	case START_ACTIVITY_FOR_RESULT_SEND_SMS:
	    if (resultCode != RESULT_CANCELED) {
		handleSengingMrimSMSTextMessage(data.getStringExtra("phone"), data.getStringExtra("message"));
	    }
	    break;
	case START_ACTIVITY_FOR_RESULT_SELECT_FILE:
	    if (resultCode  == RESULT_OK) {
		// Files are keyed by name in insertion order. Two paths with the same file name keep only
		// the later File, at the position of the first.
		final String[] paths = data.getStringArrayExtra("ru.alverex.instantmessanger.filebrowser.paths");
		if (paths != null && paths.length > 0) {
		    // An empty or missing path list starts no transfer.
		    LinkedHashMap<String, File> map = new LinkedHashMap<String, File>();
		    int len = paths.length;
		    for (int i = 0; i < len; i++) {
			File f = new File(paths[i]);
			map.put(f.getName(), f);
		    }
		    mMrimProfile.startSendFiles(mMrimContact, map);
		}
	    }
	    break;
	case START_ACTIVITY_FOR_RESULT_TAKE_CAMERA_PICTURE:
	    if (resultCode == RESULT_OK) {
		// The photo is sent only if the camera really produced the file. The field is cleared
		// after a successful result, while other results leave it set until the next capture
		// replaces it.
		if (mJustTakenImage != null && mJustTakenImage.exists()) {
		    mMrimProfile.startSendingPhotoToContact(mMrimContact, mJustTakenImage);
		}
		mJustTakenImage = null;
	    }
	    break;
	default:
	    break;
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Builds "name (time): text" for the long-pressed message, with the contact's name for
     * direction type 1 and the profile's name otherwise. Copy puts that line on the clipboard, and
     * Quote appends it in quotes after the quote label.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	
	AdapterView.AdapterContextMenuInfo info;
	
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	MRIMMessage message = (MRIMMessage)mMrimChatSessionAdapter.getItem(info.position);
    	
	StringBuffer sb = new StringBuffer();
	String name;
	
	// Only direction type 1 takes the contact's name; every other value is labelled with the
	// profile's name.
	if (message.getDirectionType() == 1) {
	    name = mMrimContactName;
	} else {
	    name = mMrimProfileName;
	}
	
	mMrimChatPaintingTool.mDate.setTime(message.getTimestamp());
	String time = mMrimChatPaintingTool.mDateFormatHoursAndDay.format(mMrimChatPaintingTool.mDate);
	String text = message.getContent();
	// The time comes from the painting tool's shared Date and format, so this must run on the UI
	// thread like the rest of the activity.
	sb.append(name).append(" (").append(time).append("): ").append(text);
	
	boolean done;
	
	switch (item.getItemId()) {
	case R.id.chatactivitymenu_copy_message:
	    ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
	    clipboard.setText(sb.toString());
	    done = true;
	    break;
	case R.id.chatactivitymenu_quote_message:
	    // Produces: quote label, a space, then the whole line in double quotes, appended to the
	    // end of the message field.
	    StringBuffer quote = new StringBuffer(getResources().getString(R.string.chat_activity_quote)).append(" \"");
	    quote.append(sb).append("\"");
	    editTextMessage.append(quote);
	    done = true;	
	    break;
	default:
	    done = super.onContextItemSelected(item);
	    break;
	}
	return done;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// The soft keyboard stays hidden when the chat opens.
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	Intent intent = getIntent();
	mMrimProfileId = intent.getStringExtra("profileid");
	mMrimContactId = intent.getStringExtra("contactid");
	mStartSmsSend = intent.getBooleanExtra("startSmsSend", false);
        //for animation
        aniExtra = intent.getIntExtra("animation", 0);
        
	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	// The full-screen theme must be set before super.onCreate and before any view is created, or
	// it does not apply.
	if (mSharedPreferences.getBoolean("mp_fullscreen", false)) {
	    setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}
	
	super.onCreate(savedInstanceState);

	mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	// Unknown theme values leave mCurrentTheme at its default 0, the light theme.
	final String theme = mSharedPreferences.getString("theme_preference", "light");
	if ("light".equals(theme)) {
	    mCurrentTheme = 0;
	} else if ("dark".equals(theme)) {
	    mCurrentTheme = 1;
	}
	// The painting tool is created before the views and the adapter, which both use it.
	mMrimChatPaintingTool = new ChatPaintingTool(this, mCurrentTheme);
	
	initializeActivityViews();
	// Volume keys adjust the music stream while the chat is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	getWindow().setBackgroundDrawable(externalResourses.filter(externalResourses.mrim_chat_window_bg));
    }
    
    /**
     * Inflated for the message list, which initializeActivityViews registers for context menus.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.chatactivity_context_menu, menu);
    }
    
    /**
     * Builds each managed dialog on its first showDialog. DIALOG_NOTIFICATION is rebuilt each time
     * because showNotificationDialog removes it first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	AlertDialog.Builder builder;
	AlertDialog alert;
	Dialog dialog = null;
	final Resources res = getResources();
	final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	switch (id) {
	case DIALOG_SMS_INVALID_DATA:
	    builder = new AlertDialog.Builder(this);
	    builder.setMessage(res.getString(R.string.send_sms_incorrect_data)).setCancelable(false).
	    setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    dialog.cancel();
		}
	    });
	    alert = builder.create();
	    dialog = alert;
	    break;
	case DIALOG_SMS_SERVICE_UNAVAILABLE:
	    builder = new AlertDialog.Builder(this);
	    builder.setMessage(res.getString(R.string.send_sms_service_unavailable)).setCancelable(false).
	    setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    dialog.cancel();
		}
	    });
	    alert = builder.create();
	    dialog = alert;
	    break;
	case DIALOG_BLOGOSTATUS_REPLY:
            // The reply layout is inflated once per dialog instance, and its send button reads the
            // edit text and checkbox from that same view.
            final View layout = layoutInflater.inflate(R.layout.blogostatus_reply, null);
            builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setTitle(R.string.chat_activity_reply_blogostatus_dialog_title);
            
            builder.setPositiveButton(R.string.chat_activity_blogostatus_reply, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        	    try {
                	// Sends the reply text, the checkbox flag and the stored status id; the
                	// confirmation appears only if no IOException is thrown.
                	mMrimProfile.handleSendMicropost(((EditText)layout.findViewById(R.id.blogostatus_reply_message_edit)).getText().toString(),
                			   ((CheckBox)layout.findViewById(R.id.blogostatus_reply_message_checkbox)).isChecked(),
                			   mReplyBlogostatusId);
                	showNotificationDialog(R.string.microblog_answer_sent);
                    } catch (IOException e) {
                    }
        	}
            }).
            setNegativeButton(R.string.add_account_add_cances, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        	    dialog.dismiss();
        	}
            });

            dialog = builder.create();
            break;
	case DIALOG_IMCONTACT_ACTIONS:
	    builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.select_action);

	    // Each item's id is its string resource, which the click handler switches on.
	    final MyMenuAdapter myMenuAdapterSelectImcontactAction = new MyMenuAdapter(this);
	    myMenuAdapterSelectImcontactAction.addItem(R.string.contact_list_close_chat, R.drawable.ic_close_chat, R.string.contact_list_close_chat, null);
	    myMenuAdapterSelectImcontactAction.addItem(R.string.contact_list_send_sms, R.drawable.ic_send_sms, R.string.contact_list_send_sms, null);
	    // Phone contacts get only Close chat, Send SMS and History; other contacts also get
	    // details, wakeup, send file and camera photo.
	    if (!mMrimContact.isPhoneContact()) {
		myMenuAdapterSelectImcontactAction.addItem(R.string.contact_list_contact_details, R.drawable.ic_contact_info, R.string.contact_list_contact_details, null);
	    }
	    myMenuAdapterSelectImcontactAction.addItem(R.string.contact_list_history, R.drawable.ic_contact_history, R.string.contact_list_history, null);
	    
	    if (!mMrimContact.isPhoneContact()) {
	        myMenuAdapterSelectImcontactAction.addItem(R.string.contact_action_wakeup, R.drawable.ic_wakeup, R.string.contact_action_wakeup, null);
	        myMenuAdapterSelectImcontactAction.addItem(R.string.contact_action_send_file, R.drawable.ic_files, R.string.contact_action_send_file, null);
	        myMenuAdapterSelectImcontactAction.addItem(R.string.contact_action_send_foto_from_cam, R.drawable.ic_take_picture, R.string.contact_action_send_foto_from_cam, null);
	    }
	    
	    builder.setAdapter(myMenuAdapterSelectImcontactAction, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int position) {
		    if (position >= 0) {
			int actionId = (int)myMenuAdapterSelectImcontactAction.getItemId(position);
			// Connection is checked at click time, and only SMS and wakeup require it.
			boolean isTrueConnected = mMrimProfile.isConnectedToServer();
			switch (actionId) {
			case R.string.contact_list_close_chat:
			    // Closing needs the bound service. Without it, the dialog is dismissed and the
			    // chat stays open.
			    if (mIMService != null) {
				mIMService.closeImChatSession(mMrimChatSession);
				finish();
			    }
			    break;
			case R.string.contact_list_contact_details:
			    Intent intent = new Intent();
			    intent.setClass(MrimChatActivity.this, MRIMAnketa.class);
			    intent.putExtra("profileid", mMrimProfileId);
			    intent.putExtra("contactid", mMrimContactId);
			    intent.putExtra("contactnickname", mMrimContactName);
			    startActivity(intent);
			    break;
			case R.string.contact_list_history:
			    Intent historyintent = new Intent();
			    historyintent.setClass(MrimChatActivity.this, MrimChatHistory.class);
			    historyintent.putExtra("profileid", mMrimProfileId);
			    historyintent.putExtra("contactid", mMrimContactId);
			    startActivity(historyintent);
			    break;
			case R.string.contact_list_send_sms:
			    if (isTrueConnected) {
				startMrimSendSmsActivity();
			    } else {
					showDialog(DIALOG_NOT_CONNECTED);
			    }
			    break;
			// File sending starts only after the browser returns paths through request code 3.
			case R.string.contact_action_send_file:
			    Intent intentFileBrowser = new Intent(MrimChatActivity.this, FileBrowserActivity.class);
			    intentFileBrowser.putExtra("contactId", mMrimContact.getImContactName());
			    startActivityForResult(intentFileBrowser, START_ACTIVITY_FOR_RESULT_SELECT_FILE);
			    break;
			case R.string.contact_action_send_foto_from_cam:
			    startCameraToGetoFotoAndSendIt();
			    break;
			case R.string.contact_action_wakeup:
			    if (isTrueConnected) {
				handleSendingWakeupMessage();
			    } else {
					showDialog(DIALOG_NOT_CONNECTED);
			    }
			    break;
			}
		    }
		    dialog.dismiss();
		}
	    });
	    
	    alert = builder.create();
	    
	    // MENU key events are counted through mKeyCodeEventsCounter, so a second MENU event closes
	    // the menu.
	    alert.setOnKeyListener(new DialogInterface.OnKeyListener() {


		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Post-increment: the first event sees 0 and passes through, and the next one sees 1
			// and dismisses.
			if (mKeyCodeEventsCounter++ > 0) {
			    dialog.dismiss();
			    return true;
			}
		    }
		    return false;
		}
	    });
	    dialog = alert;
	    break;
	case DIALOG_NOT_CONNECTED:
	    builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.string_mailru_mobile_agent);
	    builder.setMessage(R.string.contact_list_not_connected_question);
	    // Yes starts connecting the profile; any IOException is dropped.
	    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    if (mMrimProfile != null) {
			try {
			    mMrimProfile.startConnectintToServer(); 
			} catch (IOException e) {
			    // no need to log this
			}
		    }
		}
	    });
	    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
		}
	    });
	    
	    dialog = builder.create();
	    break;
	case DIALOG_NOTIFICATION:
	    // The text is read from mDialogNotificationText when the dialog is built, which is why
	    // showNotificationDialog removes the old one first.
	    builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.app_name);
	    builder.setMessage(mDialogNotificationText);
	    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
		}
	    });
	    
	    dialog = builder.create();
	    break;
	}
	return dialog;
    }

    /**
     * Saves unsent text as the session draft, closes the session if it is not chatting, then
     * unregisters the handler and unbinds. With no session set up, only the last two are done.
     */
    @Override
    protected void onDestroy() {
	// stop listening for changing user preferences
	mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	
	// Draft text survives only in the session, so it is lost when the session is closed a few
	// lines below.
	String text = editTextMessage.getText().toString();
	if (text.length() > 0 && mMrimChatSession != null) {
	    mMrimChatSession.setPreparedToSendText(text);
	}
	
	// Undoes the registration made in initializeActivityViews.
	unregisterForContextMenu(mMessagesList);
	if (mMrimChatSession != null) {
	    mMrimChatSession.setInactive();
	}
	if (mMrimChatSession != null && mMrimChatSession.isChating() == false && mIMService != null) {
	    mIMService.closeImChatSession(mMrimChatSession);
	}
	if (mIMService != null) {
	    if (mMrimChatSession != null) {
		mIMService.handleImChatSessionBecomeInactive(mMrimChatSession);
	    }
	    mIMService.unregisterListener(mImServiceHandler);
		    // Unbinding happens only while the service reference is held, so after a disconnect or
		    // a failed bind nothing is unbound here.
		    unbindService(mImServiceConnection);
	}
	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean done;
	// MENU opens the contact actions and resets the counter used by that dialog, once the chat is
	// set up.
	if (keyCode == KeyEvent.KEYCODE_MENU && mMrimChatSession != null) {
	    showDialog(DIALOG_IMCONTACT_ACTIONS);
	    mKeyCodeEventsCounter = 0;
	    done = true;
	} else {
	    done = super.onKeyDown(keyCode, event);
	}
	return done;
    }
    
    /**
     * Marks the session inactive and tells the service whenever the chat leaves the foreground;
     * onResume reverses it.
     */
    @Override
    protected void onPause() {
	if (mMrimChatSession != null) {
	    mMrimChatSession.setInactive();
	    if (mIMService != null) {
		mIMService.handleImChatSessionBecomeInactive(mMrimChatSession);
	    }
	}
	super.onPause();
    }

    /**
     * Marks the session active again after a pause, once setup has run.
     */
    @Override
    protected void onResume() {
	if (mMrimChatSession != null) {
	    mMrimChatSession.setActive();
	    if (mIMService != null) {
		mIMService.handleImChatSessionBecomeActive(mMrimChatSession);
	    }
	}
	super.onResume();
    }
    
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	if ("preference_send_message_by_enter".equals(key)) {
	    initializeSendMessageByEnter();
	}
    }
    
    /**
     * The first start binds with flags 0, so the bind does not create the service and
     * onServiceConnected waits until it is running. Later starts re-activate the existing session
     * directly.
     */
    @Override
    protected void onStart() {
        super.onStart();
	
	if (mIMService == null) {
	    bindService(new Intent(this, IMService.class), mImServiceConnection, 0);
	} else if (mMrimChatSession != null) {
	    mMrimChatSession.setActive();
		mIMService.handleImChatSessionBecomeActive(mMrimChatSession);
	}
	
	// Replays the entry slide on every start.
	initStartAnimation();
    }
    
    /**
     * Same bookkeeping as onPause, so stopping after a pause reports the session inactive again.
     */
    @Override
    protected void onStop() {
	if (mMrimChatSession != null) {
	    mMrimChatSession.setInactive();
	    if (mIMService != null) {
		mIMService.handleImChatSessionBecomeInactive(mMrimChatSession);
	    }
	}
	super.onStop();
    }
    
    /**
     * Deletes any old img.jpg in the images directory, then picks a uniquely named img.jpg in the
     * profile's send directory. It passes that file to the camera and remembers it for
     * onActivityResult.
     */
    protected void startCameraToGetoFotoAndSendIt() {
	Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	File dirToSaveImages = FileReceiverStorageHelper.getImagesToSendDirectory(this);
	File generalFile = new File(dirToSaveImages, "img.jpg");
	// The deletion and the unique file come from two separate helper directories, as returned by
	// the storage helper.
	if (generalFile.exists()) {
	    generalFile.delete();
	}
	File imageFile = FileReceiverStorageHelper.getFileWithUniqueNameInDirectory(
		FileReceiverStorageHelper.getDirectoryToSaveImagesToSend(mMrimProfile, this), "img.jpg");
	captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
	mJustTakenImage = imageFile;
	startActivityForResult(captureIntent, START_ACTIVITY_FOR_RESULT_TAKE_CAMERA_PICTURE);
    }
    
    /**
     * Either callback marks the end of the history load and triggers the copy of preloaded
     * messages.
     */
    private class HistoryLoaderListener extends DataSetObserver {
	@Override
	public void onChanged() {
	    super.onChanged();
	    // completed loading history
	    historyMessagesLoaded();
	}
	
	@Override
	public void onInvalidated() {
	    super.onInvalidated();
	    historyMessagesLoaded();
	}
    }
    
}
