package ru.alverex.instantmessanger;

import ru.alverex.util.ByteBuffer;

/**
 * abstract class describes the message
 */
public abstract class IMMessage {
	/**  constant values of messages are incoming or outgoing */
	public static final int TYPE_INCOMING = 1;
	/**
	 * getDirectionType() implementations return TYPE_INCOMING or TYPE_OUTGOING.
	 */
	public static final int TYPE_OUTGOING = 2;
		
	/** contenttype constants, if it is text or not*/
	public static final int CONTENTTYPE_TEXT        = 1;
	/**
	 * getContentType() implementations return CONTENTTYPE_TEXT or CONTENTTYPE_BINARY_FILE.
	 */
	public static final int CONTENTTYPE_BINARY_FILE = 2;
	
	
	/** session to which the message belongs */
	private IMChatSession mImChatSession;
	
	/**
	 * returns the time, when the message is received or sent
	 * this is an abstract method that needs to be implemented by derived classes
	 * 
	 * @return long
	 */
	public abstract long getTimestamp();
	
	/**
	 * returns the content of the message
	 * this is an abstract method that needs to be implemented by derived classes
	 * 
	 * @return String
	 */
	public abstract String getContent();
	
	/**
	 * returns the status of confirmation of receipt of our messages in the hands of the recipient
	 * this is an abstract method that needs to be implemented by derived classes
	 * 
	 * @return boolean
	 */
	public abstract boolean getConfirmationStatus();
	
	/**
	 * Returns the direction of the message, incoming or outgoing
	 * 
	 * @return int
	 */
	public abstract int getDirectionType();
	
	
	/**
	 * Returns the type of protocol messages
	 * this is an abstract method that needs to be implemented by derived classes
	 * 
	 * @return int
	 */
	public abstract int getImProtocolType();
	
	/**
	 * returns the message type is text or not
	 * abstract method which should be implemented by derived classes
	 * 
	 * @return int
	 */
	public abstract int getContentType();
	
	/**
	 * This function serializes the current message in bytebufer
	 * storaged in the history of the dialogue
	 * to be implemented by abstract method of the derived classes
	 * 
	 * @param out the buffer to be filled
	 */
	public abstract void serializeToByteBufferForIMHistory(ByteBuffer out);
	
	/**
	 * marks the message as confirmed by the other side
	 */
	public abstract void setMessageConfirmed();
	
	/**
	 * returns whether the message was sent
	 * abstract method which should be implemented by derived classes
	 * 
	 * @return boolean
	 */
	public abstract boolean isMessageWasSend();

	/**
	 * get instance chat session, to which belongs the message
	 * 
	 * @return IMChatSession
	 */
	public IMChatSession getImChatSession() {
		// Null until setImChatSession is called.
		return mImChatSession;
	}
	
	/**
	 * sets the link to the chat session, which belongs to the message
	 * 
	 * @param imChatSession
	 */
	public void setImChatSession(IMChatSession imChatSession) {
		// Only the reference is stored. The session is not told about the message.
		mImChatSession = imChatSession;
	}
}
