package ru.alverex.instantmessanger.mrim.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.alverex.R;
import ru.alverex.instantmessanger.activities.ChatPaintingTool;
import ru.alverex.instantmessanger.mrim.MRIMMessage;
import ru.alverex.instantmessanger.mrim.activities.smileys.IMSmileEntry;
import ru.alverex.instantmessanger.mrim.activities.smileys.IMSmilesConverter;

// ---------------------------------------------------------------------
// Custom list view item represantation for messages 
// ---------------------------------------------------------------------
public class MrimMessageView extends LinearLayout {
	private static final boolean ENABLED = true;
	private static final boolean DEBUG = false;

    // Variables
	// flag to show username near the message
	private int nickEnabled;
	// message text size 
	private int textSize;
	// textViews to show username and message text
	private TextView textViewUserName;
	private TextView textViewMessageText;
	// background enabler
	private int EnableBackground;
	// user name and message text
	private String mUserName;
	private String mMessageText;
	private int mDirection;
	private long mTimestamp;
	private int mSMSMessageTextSize;
	private boolean mMessageConfirmed;
	private boolean mMessageUndelivered;
	private int mUndeliveredMessageTextSize;
	private boolean mIsSMSMessage;
	// MRIM message
	private MRIMMessage mMrimMessage;
	// resend button
	private Button mResendButton;
	// blogostauts reply button
	private Button mBlogostatusReplyButton;
	// date string size
	private int mDateStringSize;
	// chat painting tools
	private ChatPaintingTool mMrimChatPaintingTool;

	// Constructor
	public MrimMessageView(Context context, ChatPaintingTool chatPaintingTool, OnClickListener resendButtonListener, OnClickListener blogostatusReplyButtonListener) {
		// Preferences are read once here. Changes only affect views created afterwards.
		super(context);
		// setting layout inflater
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// get user preferences
		SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// define nick space preference
		nickEnabled = userPreferences.getBoolean("mp_nick_in_chat", false)? View.VISIBLE : View.GONE;
		// define text size
		textSize = Integer.parseInt(userPreferences.getString("mp_chat_text_size", "16"));
        // get theme preference
        String rosterColorTheme = userPreferences.getString("theme_preference", "light");
        // define backgrounds preferences
        if("light".equals(rosterColorTheme)) {
    		// initializing widgets from own layout file
    		inflater.inflate(R.layout.chatmessage, this, true);
        } else if("dark".equals(rosterColorTheme)) {
        	// initializing widgets from own layout file
    		inflater.inflate(R.layout.chatmessage_dark_theme, this, true);
        }
		textViewUserName = (TextView) findViewById(R.id.messageUsername);
		textViewMessageText = (TextView) findViewById(R.id.messageText);
		// setting message text size
		textViewMessageText.setTextSize(textSize);
		mResendButton = (Button) findViewById(R.id.resendMessageButton);
		if(resendButtonListener != null) {
			mResendButton.setOnClickListener(resendButtonListener);
		}
		// The button's tag is this view, so a click listener can get back to the message row.
		mResendButton.setTag(this);
		mBlogostatusReplyButton = (Button) findViewById(R.id.mrim_blogostatus_reply);
		if(blogostatusReplyButtonListener != null) {
			mBlogostatusReplyButton.setOnClickListener(blogostatusReplyButtonListener);
		}
		mBlogostatusReplyButton.setTag(this);
		mMrimChatPaintingTool = chatPaintingTool;
	}
	
	// Colorizes (UI) body and adjusts text view
	public void adjustMessageText() {
		// get spannable text and set it to the view if it exist
	    Spannable spannableMessageText = mMrimMessage.getSpannableText();
	    // The built text is cached on the message. Later binds reuse it with the icon and spans
	    // chosen the first time.
	    if(spannableMessageText == null) {
	        // construct spannable string
	        SpannableString messageText = new SpannableString(mMessageText);
	        // choose image span
	        ImageSpan imageSpan;
	        // check if message is a file transfer
	        if(mMrimMessage.getContentType() == 2){
	        	// Content type 2 always takes the file icon, whatever the direction or status.
	        	imageSpan = mMrimChatPaintingTool.imageSpanFileImage;
	        } else {
	        	// choose image by message direction
	        	if(mDirection == 1) {
					if(mMrimMessage.isBlogostatusMessage()) {
						imageSpan = mMrimChatPaintingTool.imageSpanBlogostatusMessage;
					} else if(mMrimMessage.isWakeup()) {
						imageSpan = mMrimChatPaintingTool.imageSpanWakeupMessage;
					} else {
						imageSpan = mMrimChatPaintingTool.imageSpanIncomingMessage;
					}
				} else {
					if(mMrimMessage.isWakeup()) {
						imageSpan = mMrimChatPaintingTool.imageSpanWakeupMessage;
					} else if(mMessageConfirmed) {
						imageSpan = mMrimChatPaintingTool.imageSpanOutgoingMessageConfirmed;
					} else if(mMessageUndelivered) {
						imageSpan = mMrimChatPaintingTool.imageSpanOutgoingMessageUndelivered;
						// Offsets follow the layout built in set(): "  [" + time + "] " + optional
						// SMS prefix and space + resend text. For example, "12:30" (5 chars) with
						// a 6-char resend text and no SMS prefix colors indices 10 to 15.
						int undeliveredStart = mDateStringSize + 2 + 3 + (mIsSMSMessage ? mSMSMessageTextSize + 1 : 0);
						messageText.setSpan(mMrimChatPaintingTool.mSpanUndeliveredMessageTextColor, undeliveredStart, undeliveredStart + mUndeliveredMessageTextSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						imageSpan = mMrimChatPaintingTool.imageSpanOutgoingMessageUnconfirmed;
					}
				}
	        }
	        // set image span for image view
	        messageText.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        // set timestamp color
	        messageText.setSpan(mMrimChatPaintingTool.mSpanTimestampColor, 2, mDateStringSize + 2 + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        // set timestamp size
	        messageText.setSpan(mMrimChatPaintingTool.mSpanTimestampSize, 2, mDateStringSize + 2 + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        // check if message contains sms message sign
	        if(mIsSMSMessage) {
	        	// Covers the space after "]" plus the SMS prefix, from index D+4 up to D+5+S,
	        	// where D is the timestamp length and S the prefix length.
	        	messageText.setSpan(mMrimChatPaintingTool.mSMSMessageTextSpan, mDateStringSize + 2 + 2, mDateStringSize + 2 + 2 + mSMSMessageTextSize + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	        
	        IMSmilesConverter mImSmilesConverter = mMrimChatPaintingTool.mImSmilesConverter;
	        // The converter and entry are reused from the painting tool rather than allocated per
	        // message.
	        IMSmileEntry mImSmileEntry = mMrimChatPaintingTool.mImSmileEntry;
	        // Smiley indices point into mMessageText, the full composed string, so they line up
	        // with the spans above.
	        mImSmilesConverter.setTextToParseSmiles(mMessageText);
	        while(mImSmilesConverter.getNextSmilePattern(mImSmileEntry))
	        {
	        	Drawable smiley = mImSmileEntry.smileyDrawable;            	
	        	// Bounds are set because an ImageSpan draws its drawable at its bounds.
	        	smiley.setBounds(0, 0, smiley.getIntrinsicWidth(), smiley.getIntrinsicHeight());
	            ImageSpan imgSpan = new ImageSpan(smiley);
	            // endIndex is inclusive, hence the +1 for the exclusive span end.
	            messageText.setSpan(imgSpan, mImSmileEntry.startIndex, mImSmileEntry.endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	        textViewMessageText.setText(messageText);
		    mMrimMessage.setSpannableText(messageText);
        } else {
			textViewMessageText.setText(spannableMessageText);
        }
	    
	    // set username
	    textViewUserName.setText(mUserName);
	    // change colors for message text and user name
	    if(mDirection == 1) {
			textViewUserName.setTextColor(mMrimChatPaintingTool.color_contact_name);
			textViewMessageText.setTextColor(mMrimChatPaintingTool.color_incoming_message_text);
		} else {
			textViewUserName.setTextColor(mMrimChatPaintingTool.color_profile_name);
			if(mMessageConfirmed) {
				textViewMessageText.setTextColor(mMrimChatPaintingTool.color_message_outgoing_confirmed);
			} else if(mMessageUndelivered) {
				textViewMessageText.setTextColor(mMrimChatPaintingTool.color_message_outgoing_notconfirmed_undelivered);
			} else {
				textViewMessageText.setTextColor(mMrimChatPaintingTool.color_message_outgoing_notconfirmed);
			}
		}
	}
	
	// Sets value of the view
	public void set(String contactName, String profileName, MRIMMessage message, boolean omitName) {
		// copy values
		mDirection = message.getDirectionType();
		// For multichat, incoming messages show the sender from the message and outgoing ones the
		// profile name.
		if(message.isMultichatMessage()){
			if(mDirection == 1 ){
				mUserName = message.getMultichatFrom();
			}else{
				mUserName = profileName;
			}
		} else {
			mUserName = mDirection == 1 ? contactName : profileName;
		}
		long timestamp = message.getTimestamp();
		
	    // define message time and date format
        mMrimChatPaintingTool.mDate.setTime(timestamp);
        // The shared Date holds this message's time only until the next view or copy action sets
        // it.
        String timestampString;
        // Dividing by 86400000 ms counts whole UTC days since the epoch. A message from the same
        // UTC day shows hours only, and any other shows hours and day.
        if(message.getTimestamp() / 86400000 != System.currentTimeMillis() / 86400000) {
        	timestampString = mMrimChatPaintingTool.mDateFormatHoursAndDay.format(mMrimChatPaintingTool.mDate);
        } else {
        	timestampString = mMrimChatPaintingTool.mDateFormatHours.format(mMrimChatPaintingTool.mDate);
        }
        
        String mResendText =  getResources().getString(R.string.chat_activity_resend_text);
        // These lengths become the span offsets in adjustMessageText. They must be set before it
        // runs at the end of this method.
        mDateStringSize = timestampString.length();
        mUndeliveredMessageTextSize = mResendText.length();
        
        String mSMSMessagePrefix = getResources().getString(R.string.chat_activity_sms_message);
        mSMSMessageTextSize = mSMSMessagePrefix.length();
        
        StringBuffer messageBuffer = new StringBuffer();
        // The text starts with two spaces. Index 0 later gets the status icon and index 2 begins
        // "[time]". With "12:30", indices 2 to 8 hold "[12:30]".
        messageBuffer.append("  [").append(timestampString).append("] ");
        // The assignment stores the SMS flag for adjustMessageText while testing it.
        if(mIsSMSMessage = message.isSMSMessage()) {
        	messageBuffer.append(mSMSMessagePrefix).append(" ");
        }
        if(message.getIsNotDelivered()) {
        	messageBuffer.append(mResendText).append(" ");
        }
        messageBuffer.append(message.getContent());
        mMessageText = messageBuffer.toString();
        
        // set message timetstamp
        mTimestamp = message.getTimestamp();
        // set message confirmation status
        mMessageConfirmed = message.getConfirmationStatus();
        // set message undelivered status
        mMessageUndelivered = message.getIsNotDelivered();
        // check if profile name should be displayed or not
        int visibleStatus = omitName ? View.GONE : View.VISIBLE;
        // check that name should be hidden anyway
        visibleStatus = (nickEnabled != View.VISIBLE) ? nickEnabled : visibleStatus;
        // set the user name view visibility
        textViewUserName.setVisibility(visibleStatus);
        // set the resend button visibility
        mResendButton.setVisibility(message.getIsNotDelivered() ? View.VISIBLE : View.GONE);
        // set the blogostatus reply button visibility
        mBlogostatusReplyButton.setVisibility(message.isBlogostatusMessage() ? View.VISIBLE : View.GONE);
        // save message object
        mMrimMessage = message;
        // set current instance of message as tag data 
        setTag(mMrimMessage);
        // autolink text links
        if(mMrimMessage.getContentType() == 2){
      		// diable message highlighting for standart links 
        	textViewMessageText.setAutoLinkMask(0);
        } else {
        	// enable message highlighting for standart links
        	textViewMessageText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        }
        // colorize body and adjust text view
        adjustMessageText();
	}
}
