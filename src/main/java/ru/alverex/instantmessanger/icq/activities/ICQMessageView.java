/*
 * Renders one chat message as a row: a user name line above a styled text body with a status icon,
 * a bracketed time, smiley images and an optional resend button. The constructor reads display
 * preferences and inflates the themed layout once. set() then loads a message, builds its plain
 * display text, records its status and ends by calling adjustMessageText(), which turns that text
 * into spans or reuses spans already cached on the message. Spans, colors, date formatters, the
 * shared Date and the smiley converter all come from the ChatPaintingTool passed in, so every row
 * built with the same tool shares and changes that state.
 */
package ru.alverex.instantmessanger.icq.activities;

import android.content.Context;
import android.content.SharedPreferences;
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
import ru.alverex.instantmessanger.icq.ICQMessage;
import ru.alverex.instantmessanger.mrim.activities.smileys.IMSmileEntry;
import ru.alverex.instantmessanger.mrim.activities.smileys.IMSmilesConverter;

public class ICQMessageView extends LinearLayout {
	private static final boolean D = false;
	
	private static final boolean E = true;
	/**
	 * INCOMING - 1
	 * 
	 * OUTGOING - any other value
	 */
	private int mDirection;

	private TextView textViewUserName;
	private TextView textViewMessageText;
	/**
	 * User name shown above the message (sender's or ours)
	 */
	private String mUserName;
	/**
	 * Message text. It includes information about date.
	 */
	private String mMessageText;
	private long mTimestamp;
	private boolean mMessageConfirmed;
	private boolean mMessageUndelivered;
	private int mUndeliveredMessageTextSize;

	private Button mResendButton;

	private ChatPaintingTool mMrimChatPaintingTool;

	private ICQMessage mIcqMessage;
	/**
	 * Size of date string
	 */
	private int mDateStringSize;
	private int EnableBackground;
	/**
	 * Holds VISIBLE when the nickname preference is on and GONE otherwise; set() reads it as a
	 * visibility code.
	 */
	private int nickEnabled;
	private LinearLayout mBackground;
	
	private int textSize;

	/**
	 * A given listener goes to the resend button, and the button is tagged with this row so that
	 * listener can tell which row was clicked.
	 */
	public ICQMessageView(Context context,
			ChatPaintingTool mrimChatPaintingTool,
			android.view.View.OnClickListener onClickListener) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		nickEnabled = prefs.getBoolean("mp_nick_in_chat", false)?View.VISIBLE:View.GONE;
		EnableBackground = prefs.getBoolean("mp_back_in_chat", false) ? 1 : 0;
		// The size preference is stored as a string; a value that is not an integer makes parseInt
		// throw NumberFormatException.
		textSize = Integer.parseInt(prefs.getString("mp_chat_text_size", "16"));
		String theme = prefs.getString("theme_preference", "light");
		if ("light".equals(theme)) {
			inflater.inflate(R.layout.chatmessage, this, true);
			mBackground = (LinearLayout) findViewById(R.id.myBackLayout);	
		} else if ("dark".equals(theme)) {
			inflater.inflate(R.layout.chatmessage_dark_theme, this, true);
			mBackground = (LinearLayout) findViewById(R.id.myBackLayout);	
		}

		
		textViewUserName = (TextView) findViewById(R.id.messageUsername);
		textViewMessageText = ((TextView) findViewById(R.id.messageText));
		textViewMessageText.setTextSize(textSize);
		mResendButton = (Button) findViewById(R.id.resendMessageButton);
		if (onClickListener != null) {
			mResendButton.setOnClickListener(onClickListener);
		}
		mResendButton.setTag(this);
		mMrimChatPaintingTool = mrimChatPaintingTool;
	}

	/**
	 * Needs set() to have run first, since it reads mIcqMessage, mMessageText and mDateStringSize.
	 * The spannable is built once per message and cached on it, so later calls reuse it, status
	 * icon included.
	 */
	public void adjustMessageText() {
		Spannable spannableText = mIcqMessage.getSpannableText();
		if (spannableText == null) {
			SpannableString messageSpannable = new SpannableString(mMessageText);

			ImageSpan statusSpan;
			// Content type 2 takes the file icon in either direction; otherwise incoming messages
			// take their icon and outgoing ones are checked for confirmed, then undelivered, then
			// unconfirmed.
			if (mIcqMessage.getContentType() == 2) {
				statusSpan = mMrimChatPaintingTool.imageSpanFileImage;				
			} else {
				if (mDirection == 1) {
					statusSpan = mMrimChatPaintingTool.imageSpanIncomingMessage;				
				} else {
					if (mMessageConfirmed) {
						statusSpan = mMrimChatPaintingTool.imageSpanOutgoingMessageConfirmed;
					} else if (mMessageUndelivered) {
						statusSpan = mMrimChatPaintingTool.imageSpanOutgoingMessageUndelivered;
					} else {
						statusSpan = mMrimChatPaintingTool.imageSpanOutgoingMessageUnconfirmed;
					}
				}
			}
			
			// Index 0 is the first of the two leading spaces written by set(), so the icon stands
			// in for that space.
			messageSpannable.setSpan(statusSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// For a five-character date such as 12:30 the text begins with two spaces and [12:30],
			// so the range 2 to 2+5+2 = 9 covers indexes 2 to 8, brackets included.
			messageSpannable.setSpan(mMrimChatPaintingTool.mSpanTimestampColor, 2, 2 + mDateStringSize + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			messageSpannable.setSpan(mMrimChatPaintingTool.mSpanTimestampSize, 2, 2 + mDateStringSize + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			IMSmilesConverter mImSmilesConverter = mMrimChatPaintingTool.mImSmilesConverter;
			IMSmileEntry mImSmileEntry = mMrimChatPaintingTool.mImSmileEntry;
			mImSmilesConverter.setTextToParseSmiles(mMessageText);
			
			// Each call refills the one shared entry object; endIndex is inclusive, hence the +1
			// for the exclusive span end.
			while (mImSmilesConverter.getNextSmilePattern(mImSmileEntry)) {
				mImSmileEntry.smileyDrawable.setBounds(0, 0,
						mImSmileEntry.smileyDrawable.getIntrinsicWidth(),
						mImSmileEntry.smileyDrawable.getIntrinsicHeight());
				messageSpannable.setSpan(new ImageSpan(mImSmileEntry.smileyDrawable),
						mImSmileEntry.startIndex, mImSmileEntry.endIndex + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			textViewMessageText.setText(messageSpannable);
			mIcqMessage.setSpannableText(messageSpannable);
		} else {
			textViewMessageText.setText(spannableText);
		}

		textViewUserName.setText(mUserName);
		// Outgoing text color changes only for confirmed messages; for other outgoing messages the
		// view keeps its current color.
		if (mDirection == 1) {
			textViewUserName.setTextColor(mMrimChatPaintingTool.color_contact_name);
			textViewMessageText
					.setTextColor(mMrimChatPaintingTool.color_incoming_message_text);
		} else {
			textViewUserName.setTextColor(mMrimChatPaintingTool.color_profile_name);
			if (mMessageConfirmed) {
				textViewMessageText.setTextColor(mMrimChatPaintingTool.color_message_outgoing_confirmed);				
			}
		}
	}

	/**
	 * 
	 * @param incomingUserName User nickname for an incoming message sender
	 * @param ourUserName User nickname for an outgoing message
	 * @param icqMessage Message to display
	 * @param hidesUserNickname Whether the nickname is hidden
	 */
	public void set(String incomingUserName, String ourUserName, ICQMessage icqMessage, boolean hidesUserNickname) {
		mDirection = icqMessage.getDirectionType();	
		String userName;
		if (mDirection == 1) {
			if (mBackground != null&&EnableBackground!=0){
				mBackground.setBackgroundResource(R.color.chat_activity_message_background_a);
			}
			userName = incomingUserName;
		} else {
			if (mBackground != null&&EnableBackground!=0){
				mBackground.setBackgroundResource(R.color.chat_activity_message_background_b);
			}
			userName = ourUserName;
		}
		mUserName = userName;
		// Building message text for displaying (date and message content
		// including delivered or not delivered status
		long timestamp = icqMessage.getTimestamp();
		mMrimChatPaintingTool.mDate.setTime(timestamp);
		String stringDate;
		// Integer division by milliseconds per day gives whole days since the epoch in UTC; when
		// that day differs from today's, the format that includes the day is used.
		if (icqMessage.getTimestamp() / (86400 * 1000) != System
				.currentTimeMillis()
				/ (86400 * 1000)) {
			stringDate = mMrimChatPaintingTool.mDateFormatHoursAndDay
					.format(mMrimChatPaintingTool.mDate);
			// Date does not match current day
		} else {
			stringDate = mMrimChatPaintingTool.mDateFormatHours
					.format(mMrimChatPaintingTool.mDate);
		}
		
		String resendText = getResources().getString(
				R.string.chat_activity_resend_text);
		mDateStringSize = stringDate.length();
		mUndeliveredMessageTextSize = resendText.length();

		// The text is two spaces, [date], a newline, the resend text and a space only if
		// undelivered, then the content; adjustMessageText() relies on these fixed offsets.
		StringBuffer b = new StringBuffer("  ").append('[').append(stringDate)
				.append(']').append('\n');

		if (icqMessage.getIsNotDelivered()) {
			b.append(resendText).append(' ');
		}

		b.append(icqMessage.getContent()).toString();
		mMessageText = b.toString();
		mTimestamp = icqMessage.getTimestamp();
		mMessageConfirmed = icqMessage.getConfirmationStatus();
		mMessageUndelivered = icqMessage.getIsNotDelivered();
		
		// nickEnabled is VISIBLE (0) or GONE (8): with the preference off it is nonzero and the
		// name is always hidden; with it on, hidesUserNickname decides.
		textViewUserName.setVisibility(nickEnabled!=0?nickEnabled:hidesUserNickname?View.GONE : View.VISIBLE);
		int visibility = (icqMessage.getIsNotDelivered()) ? View.VISIBLE : View.GONE;
		mResendButton.setVisibility(visibility);
		
		mIcqMessage = icqMessage;
		setTag(mIcqMessage);
		// Autolinking is set before adjustMessageText() assigns the text: off for content type 2,
		// web addresses and phone numbers otherwise.
		if(mIcqMessage.getContentType() == 2){
			textViewMessageText.setAutoLinkMask(0);
		}else{
			textViewMessageText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
		}
		adjustMessageText();
	}
}
