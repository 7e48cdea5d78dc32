/*
 * Builds one set of span objects, colors, date formatters and calendars that chat-rendering code
 * reads through public final fields. The constructor first reads the date pattern from the default
 * shared preferences. It then picks a palette by theme number: 1 selects the dark-theme resource
 * colors, while 0 and every other value fall through to the light palette. Both branches assign
 * every final field exactly once, as Java requires, so a new field must be assigned in both. The
 * icons, smiley converter, bold SMS style and timestamp size are the same in both themes; only the
 * colors differ.
 */
package ru.alverex.instantmessanger.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.alverex.R;
import ru.alverex.instantmessanger.mrim.activities.smileys.IMSmileEntry;
import ru.alverex.instantmessanger.mrim.activities.smileys.IMSmilesConverter;

public class ChatPaintingTool {

	/**
	 * Both formatters are built from the same preference pattern, so they give identical output
	 * whatever their names suggest.
	 */
	public final SimpleDateFormat mDateFormatHours;
	public final SimpleDateFormat mDateFormatHoursAndDay;
	
	/**
	 * Single mutable instances kept for the tool's lifetime; Date, Calendar and SimpleDateFormat
	 * hold internal state, so they should be used from one thread at a time.
	 */
	public final Date mDate;
	public final Calendar mCalendar1;
	public final Calendar mCalendar2;
	public final ImageSpan imageSpanIncomingMessage;
	public final ImageSpan imageSpanBlogostatusMessage;
	public final ImageSpan imageSpanWakeupMessage;
	public final ImageSpan imageSpanOutgoingMessageUnconfirmed;
	public final ImageSpan imageSpanOutgoingMessageConfirmed;
	public final ImageSpan imageSpanOutgoingMessageUndelivered;
	public final ImageSpan imageSpanFileImage;
	
	public final ForegroundColorSpan mSpanTimestampColor;
	public final ForegroundColorSpan mSpanUndeliveredMessageTextColor;
	
	public final AbsoluteSizeSpan mSpanTimestampSize;
	
	public final int color_contact_name;
	public final int color_profile_name;
	public final int color_incoming_message_text;
	
	public final int color_message_outgoing_confirmed;
	public final int color_message_outgoing_notconfirmed;
	public final int color_message_outgoing_notconfirmed_undelivered;
	
	public final IMSmilesConverter mImSmilesConverter;
	public final IMSmileEntry mImSmileEntry;
	
	public final StyleSpan mSMSMessageTextSpan;
	
	/**
	 * Holds the pattern from preference key mp_chat_date_mask; a malformed pattern stored there
	 * makes the SimpleDateFormat constructors throw IllegalArgumentException.
	 */
	private String dateMask;
	
	public ChatPaintingTool(Context ctx, int theme) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The default pattern applies only when the key is absent, not when it holds an empty or
		// bad value.
		dateMask = prefs.getString("mp_chat_date_mask", "dd/MM/yy - HH:mm:ss");
		
		switch (theme) {
			case 1:
				imageSpanIncomingMessage = new ImageSpan(ctx, R.drawable.ic_message_incoming);
				imageSpanBlogostatusMessage = new ImageSpan(ctx, R.drawable.ic_message_blogostatus);
				imageSpanWakeupMessage = new ImageSpan(ctx, R.drawable.ic_wakeup);
				imageSpanOutgoingMessageUnconfirmed = new ImageSpan(ctx, R.drawable.ic_message_outgoing_unconfirmed);
				imageSpanOutgoingMessageConfirmed = new ImageSpan(ctx, R.drawable.ic_message_outgoing_confirmed);
				imageSpanOutgoingMessageUndelivered = new ImageSpan(ctx, R.drawable.ic_message_outgoing_undelivered);		
				imageSpanFileImage = new ImageSpan(ctx, R.drawable.ic_files);
				
				mDate = new Date();

				mDateFormatHours = new SimpleDateFormat(dateMask);
				mDateFormatHoursAndDay = new SimpleDateFormat(dateMask);
				
				
				// The timestamp color is the same light gray in both themes.
				mSpanTimestampColor = new ForegroundColorSpan( 0xffdcdcdc );
				// In the dark theme, undelivered text uses the same color resource as contact
				// names.
				mSpanUndeliveredMessageTextColor = new ForegroundColorSpan(ctx.getResources().getColor(R.color.chat_activity_contact_name_dark_theme));
				// Declared here but reassigned in the default branch without a declaration,
				// because all cases of a switch share one scope; removing or moving this
				// declaration breaks that branch.
				int mSpanTimestampSizeId = R.dimen.chat_activity_message_date_time_size;
				// getDimensionPixelSize rounds the dimension resource to whole pixels, which
				// AbsoluteSizeSpan(int) takes as a pixel size.
				mSpanTimestampSize = new AbsoluteSizeSpan(ctx.getResources().getDimensionPixelSize(mSpanTimestampSizeId));
				
				mImSmilesConverter = new IMSmilesConverter(ctx);
				mImSmileEntry = new IMSmileEntry();
				mSMSMessageTextSpan = new StyleSpan(android.graphics.Typeface.BOLD);
				
				mCalendar1 = Calendar.getInstance();
				mCalendar2 = Calendar.getInstance();
				
				color_contact_name = ctx.getResources().getColor(R.color.chat_activity_contact_name_dark_theme);
				color_incoming_message_text = 0xffffffff;
				color_profile_name = ctx.getResources().getColor(R.color.chat_activity_profile_name_dark_theme);

				// In the dark theme confirmed and undelivered outgoing text are opaque white; only
				// not-confirmed text takes a resource color.
				color_message_outgoing_confirmed = 0xffffffff;
				color_message_outgoing_notconfirmed = ctx.getResources().getColor(R.color.chat_activity_not_confirmed_outgoing_message_text_dark_theme);
				color_message_outgoing_notconfirmed_undelivered = 0xffffffff;
				
				// Without this break the dark branch would fall into the default one, which
				// assigns the same final fields again and would not compile.
				break;

			// Theme 0 and any unrecognized value get the light palette.
			case 0:
			default:
				imageSpanIncomingMessage = new ImageSpan(ctx, R.drawable.ic_message_incoming);
				imageSpanBlogostatusMessage = new ImageSpan(ctx, R.drawable.ic_message_blogostatus);
				imageSpanWakeupMessage = new ImageSpan(ctx, R.drawable.ic_wakeup);
				imageSpanOutgoingMessageUnconfirmed = new ImageSpan(ctx, R.drawable.ic_message_outgoing_unconfirmed);
				imageSpanOutgoingMessageConfirmed = new ImageSpan(ctx, R.drawable.ic_message_outgoing_confirmed);
				imageSpanOutgoingMessageUndelivered = new ImageSpan(ctx, R.drawable.ic_message_outgoing_undelivered);		
				imageSpanFileImage = new ImageSpan(ctx, R.drawable.ic_files);
				
				mDate = new Date();

				mDateFormatHours = new SimpleDateFormat(dateMask);
				mDateFormatHoursAndDay = new SimpleDateFormat(dateMask);
				
				mSpanTimestampColor = new ForegroundColorSpan( 0xffdcdcdc );
				mSpanUndeliveredMessageTextColor = new ForegroundColorSpan(Color.RED);
				mSpanTimestampSizeId = R.dimen.chat_activity_message_date_time_size;
				mSpanTimestampSize = new AbsoluteSizeSpan(ctx.getResources().getDimensionPixelSize(mSpanTimestampSizeId));
				
				mImSmilesConverter = new IMSmilesConverter(ctx);
				mImSmileEntry = new IMSmileEntry();
				mSMSMessageTextSpan = new StyleSpan(android.graphics.Typeface.BOLD);
				
				mCalendar1 = Calendar.getInstance();
				mCalendar2 = Calendar.getInstance();
				
				color_contact_name = Color.RED;
				color_incoming_message_text = Color.BLACK;
				color_profile_name = Color.BLUE;
				
				color_message_outgoing_confirmed = Color.BLACK;
				// Not-confirmed outgoing text uses the same light gray as timestamps.
				color_message_outgoing_notconfirmed = 0xffdcdcdc;
				color_message_outgoing_notconfirmed_undelivered = Color.BLACK;
		}
		
	}
	
}
