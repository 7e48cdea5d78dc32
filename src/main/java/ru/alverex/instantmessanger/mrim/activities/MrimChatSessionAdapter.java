package ru.alverex.instantmessanger.mrim.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

import ru.alverex.instantmessanger.activities.ChatPaintingTool;
import ru.alverex.instantmessanger.mrim.MRIMChatSession;
import ru.alverex.instantmessanger.mrim.MRIMMessage;

// ---------------------------------------------------------------------
// Chat Session Adapter of Mail.Ru Agent 
// ---------------------------------------------------------------------
public class MrimChatSessionAdapter extends BaseAdapter {
	
	// Constants
	private final static boolean ENABLED = true;
	private final static String TAG = "MrimChatSessionAdapter";
	
	// Variables
	private Context mContext; 
	private MRIMChatSession mMrimChatSession;
	private Vector<MRIMMessage> mMrimMessages;
	private ChatPaintingTool mMrimChatPaintingTool;
	private View.OnClickListener mResendButtonListener;
	private View.OnClickListener mBlogostatusReplyButtonListener;
	
	// Constructor
	public MrimChatSessionAdapter(Context context, MRIMChatSession mrimChatSession, View.OnClickListener resendButtonListener, ChatPaintingTool chatPaintingTool, 
			View.OnClickListener blogostatusReplyButtonListener) {
		// Save values
		mContext = context;
		mMrimChatSession = mrimChatSession;
		// Retrieve MRIM messages
		mMrimMessages = mrimChatSession.getMrimMessages();
		// Save chat painting tools
		mMrimChatPaintingTool = chatPaintingTool;
		// Resend button listener
		mResendButtonListener = resendButtonListener;
		// Blogostatus reply button listener
		mBlogostatusReplyButtonListener = blogostatusReplyButtonListener;
	}

	// Returns how many entries are inside this chat session
	@Override
	public int getCount() {
		return mMrimMessages.size();
	}

	// Returns the MRIM message at specified position
	@Override
	public Object getItem(int position) {
		return mMrimMessages.elementAt(position);
	}

	// Item ids are not used
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	// Every entry belongs to one type, so there's always one type
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	// Constructs view for the entry at specified position
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Retrieve MRIM message
		MRIMMessage message = mMrimMessages.elementAt(position);
		// Check if user message from prev message should be shown 
		boolean omitUserName = false;
		// The first message always shows its sender name.
		if(position > 0) {
			// Retrieve previous MRIM message
			MRIMMessage prevMessage = mMrimMessages.elementAt(position - 1);
			// Chat session or multichat
			if(message.isMultichatMessage()){
				// Outgoing and incoming message types occupy separate spaces
				if(message.getDirectionType() == 2) {
					// For direction type 2, a matching direction alone hides the name. Otherwise
					// the previous message must also be multichat from the same sender.
					omitUserName = prevMessage.getDirectionType() == message.getDirectionType();
				} else {
					omitUserName = prevMessage.getDirectionType() == message.getDirectionType() &&
					prevMessage.isMultichatMessage() &&
					prevMessage.getMultichatFrom().equals(message.getMultichatFrom());
				}
			} else {
				// Compare direction types from previous and selected messages
				omitUserName = prevMessage.getDirectionType() == message.getDirectionType();
			}
		}
		
		// Construct result view
		View result;
		// With a single view type, any recycled view is an MrimMessageView. set() overwrites every
		// shown field.
		if (convertView == null) {
			result = new MrimMessageView(mContext, mMrimChatPaintingTool, mResendButtonListener, mBlogostatusReplyButtonListener);
		} else {
			result = convertView;
		}
		((MrimMessageView) result).set(
				mMrimChatSession.getImContactName(), 
				mMrimChatSession.getImProfileName(), 
				message, 
				omitUserName);
		// Return result view
		return result;
	}

	// There's only one type of view, so there's always one view
	public int getViewTypeCount() {
		return 1;
	}
};
