/*
 * The byte channel shared by the transfer tasks: FileReceiver reads through it, and FileSender
 * writes chunks and registers itself for drain callbacks.
 */
package ru.alverex.instantmessanger.filebrowser;

import java.io.IOException;

import ru.alverex.instantmessanger.filetransfer.FileSender;

public interface FileTransferSocketInterface {

	/**
	 * FileReceiver treats a return of 0 as no data yet and polls again.
	 */
	public abstract int readDataFromSocket(byte[] buffer, int offset, int count) throws IOException;
	public abstract  void write(byte[] buffer);
	 
	public void writeDataToSocket(byte[] buffer, int offset, int count);
	
	public void setFileSender(FileSender rs);
}
