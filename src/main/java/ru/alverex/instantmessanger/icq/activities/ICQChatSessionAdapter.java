/*
 * Adapts a chat session's message vector to list rows, fetching the vector from the session once
 * in the constructor and reading it by position. Each row is an ICQMessageView, created when no
 * convertView is offered, filled with the session's current contact and profile names, the message
 * and a flag saying whether the previous message has the same direction.
 */
package ru.alverex.instantmessanger.icq.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

import ru.alverex.instantmessanger.activities.ChatPaintingTool;
import ru.alverex.instantmessanger.icq.ICQChatSession;
import ru.alverex.instantmessanger.icq.ICQMessage;

public class ICQChatSessionAdapter extends BaseAdapter {

	private static final String TAG = "ICQChatSessionAdapter";
	private static final boolean E = true;
	private Vector<ICQMessage> mIcqMessages;
	private ChatPaintingTool mMrimChatPaintingTool;
	private Context mContext;
	private View.OnClickListener mResendButtonListener;
	private ICQChatSession mIcqChatSession;
	
	public ICQChatSessionAdapter(Context context, ICQChatSession icqChatSession, View.OnClickListener onClickListener, ChatPaintingTool mrimChatPaintingTool) {
		mContext = context;
		mIcqChatSession = icqChatSession;
		mIcqMessages = mIcqChatSession.getIcqMessages();
		mMrimChatPaintingTool = mrimChatPaintingTool;
		mResendButtonListener = onClickListener;
	}

	@Override
	public int getCount() {
		int result = mIcqMessages.size();
		return result;
	}

	@Override
	public Object getItem(int position) {
		ICQMessage mrimMessage = mIcqMessages.elementAt(position);
		return mrimMessage;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart by position only.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// With one view type, any convertView the list passes back was built by this adapter, so
		// the cast to ICQMessageView holds.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		ICQMessage mrimMessage = mIcqMessages.elementAt(position);
		// Consecutive messages in the same direction are marked for the view
		boolean needIconNiche = false;
		// The first row never gets the flag; e.g. if rows 3 and 4 have the same direction type,
		// row 4 is flagged and row 3 depends on row 2.
		if (position > 0) {
			ICQMessage prevMessagesHistoryItem = mIcqMessages.elementAt(position - 1);
			if (prevMessagesHistoryItem.getDirectionType() == mrimMessage.getDirectionType()) {
				needIconNiche = true;
			}
		}
		if (result == null) {
			result = new ICQMessageView(mContext, mMrimChatPaintingTool, mResendButtonListener);
		}

		String contactName = mIcqChatSession.getImContactName();
		String profileName = mIcqChatSession.getImProfileName();
		
		((ICQMessageView)result).set(contactName, profileName, mrimMessage, needIconNiche);
		return result;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

}
