/*
 * Callbacks through which a file sender reports byte progress and completion.
 */
package ru.alverex.instantmessanger.mrim.filetransfer;

public interface FileTransferHandler {
	
	public void handleAFileTransferDone(int resultCode);
	
	public void handleFileSendingProgressUpdate(int progress);
	
}
