/*
 * Background task that sends a local file to the transfer socket, starting at a resume offset
 * given to startSendingFile. It registers itself with the socket so the socket side can call
 * handleSocketSendBufferIsEmpty. That call clears the pending timeout and releases the worker to
 * read the next chunk. If no drain arrives in time, the timeout task cancels the send and marks it
 * as a timeout. Progress and the result go to the FileTransferHandler only while the task is still
 * running.
 */
package ru.alverex.instantmessanger.filetransfer;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.alverex.instantmessanger.filebrowser.FileTransferSocketInterface;
import ru.alverex.instantmessanger.mrim.filetransfer.FileTransferHandler;

/**
 * Streams a file to the socket in 8 KB chunks. After each chunk it waits until
 * handleSocketSendBufferIsEmpty() reports the socket buffer has drained, for at most 60 s.
 */
public class FileSender extends AsyncTask<Void, Integer, Integer>{

	public static final int FILE_SENDER_BUFFER_SIZE = 8192;
	public static final int RESULT_CODE_OK = 1;
	public static final int RESULT_CODE_ERROR = 2;
	public static final int RESULT_CODE_TIMEOUT = 3;
	private static final String TAG = "FileSender";
	private int mToSkip;
	private FileTransferSocketInterface mSocket;
	private FileTransferHandler mHandler;
	private File mFile;
	private String mFileName;
	private volatile boolean mRunning;
	private boolean mCancelled;
	/**
	 * Shared between the worker, which clears it after each write, and
	 * handleSocketSendBufferIsEmpty, which sets it; the worker re-reads it under the lock.
	 */
	private boolean isEmpty = true;
	private boolean mTimeout;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the FileSender must be
     * created on a Looper thread, and the timeout task runs there.
     */
    private Handler mTimeoutHandler = new Handler();
    /**
     * Sets mTimeout before cancelling, so doInBackground reports RESULT_CODE_TIMEOUT instead of OK
     * or error.
     */
    private Runnable mTimeoutTask = new Runnable() {
        public void run() {
        	mTimeout = true;
        	cancel();
        }
	};
	
	public FileSender(File file, FileTransferSocketInterface socket,
	    		FileTransferHandler theCallback, String fileName){
	    	
			mFile = file;
	    	mSocket = socket;
	    	mHandler = theCallback;
	    	mFileName = fileName;
	    	
	    	// Registers here so drain signals can reach this sender; socket must be non-null.
	    	mSocket.setFileSender(this);
	    }
	    
	    /**
	     * Calls for the canceling of the FileSender.
	     */
	    public synchronized void cancel() {
	        mCancelled = true;
	        mRunning = false;
	        // The worker sleeps rather than waits on this monitor, so it sees mRunning go false at
	        // its next 200 ms check.
	        notifyAll();
	    }
	    
	    
	    /**
	     * Unlike cancel, this removes any pending timeout, so mTimeout stays false.
	     */
	    public synchronized void cancelFileTransfer(){
        	// Cancel the timeout timer
	    	mTimeoutHandler.removeCallbacks(mTimeoutTask);
	        mCancelled = true;
	        mRunning = false;	        
	    }
	     
	    @Override
	    protected Integer doInBackground(Void... unused) {
	    	FileInputStream fileInputStream = null;
	    	int result = RESULT_CODE_ERROR;
	    	
	        try {
	            // Taken once before sending; the loop also stops when read returns -1 at end of
	            // file.
	            long fileLength = mFile.length();
	            int bufferSize = FILE_SENDER_BUFFER_SIZE;
	          
	            byte[] buf = new byte[bufferSize];
	            long uploadedBytes = 0;
	            fileInputStream = new FileInputStream(mFile);

	            synchronized (this) {
	                mRunning = !mCancelled;
	            }

	            // Skip bytes if we need //ONLY AT THE BEGINNING
	            int skipped = 0;
	            int toSkip = mToSkip;         
	            
	            // skip may move fewer bytes than asked, so it repeats; with toSkip 20000 and a
	            // first skip of 8192, the next call asks for 11808.
	            while(mRunning && skipped < toSkip){
	            	skipped += fileInputStream.skip(toSkip - skipped);
	            }
	            
	            // Here we read bytes in chunks of the buffer size
	            long bytesRead = 0;
	            
	            while (mRunning && uploadedBytes < fileLength && bytesRead != -1) {

	                bytesRead = fileInputStream.read(buf,0,FILE_SENDER_BUFFER_SIZE);
	                
	                if(bytesRead > 0){
	                	uploadedBytes += bytesRead;
	                	// Cleared before the write, so a drain signal that arrives during
	                	// writeDataToSocket still ends the wait at once.
	                	isEmpty = false;
	                	// Armed before the write and removed by the drain signal, so a chunk that
	                	// does not drain within 60 s ends the send as a timeout.
	                	mTimeoutHandler.postDelayed(mTimeoutTask, 60000);
		                // Write data to the socket
	                	mSocket.writeDataToSocket(buf, 0, (int) bytesRead);
		                	
		              // Block until socket's buffer is empty; handleSocketSendBufferIsEmpty() signals it.
	                    while (mRunning && !isEmpty) {
	                    	Thread.sleep(200);
	                    	// Reading the field inside the lock makes the worker see the value
	                    	// written by handleSocketSendBufferIsEmpty on another thread.
	                    	synchronized (this) {
	                    		isEmpty = this.isEmpty;
	                    	}
	                    }
		                
	                }else{
	                	// read returned 0 or -1; with -1 the loop condition ends the send on the
	                	// next check.
	                	Thread.sleep(200);	                	
	                }
	                // Reports this chunk's byte count, not a running total.
	                publishProgress((int) bytesRead);
	                
	            }

	            // Also reached after a cancel, because the loop simply exits; only mTimeout
	            // changes this result below.
	            result = RESULT_CODE_OK;

	        } catch (Exception ex) {
	            result = RESULT_CODE_ERROR;
	            
	        }finally{
	        	
	            if(fileInputStream != null){
	                try{
	                	fileInputStream.close();
	                }catch(IOException e){
	                 }
	            }
	        }
	        
	        // A timeout overrides both OK and error.
	        if (mTimeout)
	        	result = RESULT_CODE_TIMEOUT;

	        return new Integer(result);
	    }
	    
	    
	    public String getFileName() {
			return mFileName;
		}
	    
	    /**
	     * Called from the socket side when the last written chunk has drained; stops that chunk's
	     * 60-second timeout.
	     */
	    public synchronized void handleSocketSendBufferIsEmpty() {
	        mTimeoutHandler.removeCallbacks(mTimeoutTask);
	        isEmpty = true;
	        notifyAll();
	    }

	    protected void onPostExecute(Integer result) {
	    	
	        // After cancel or a timeout, mRunning is false and the handler is not notified.
	        if (mRunning) {
				if(mHandler != null){
				    mHandler.handleAFileTransferDone(result);
				}
	    	}
	    }

	    protected void onProgressUpdate(Integer... values) {
    		
	    	if (mRunning) {
	    		if (mHandler != null){
				    int progress = values[0];
				    this.mHandler.handleFileSendingProgressUpdate(progress);
	    		}
	    	}
		}
	    
	    public void startSendingFile(int fileTransferProgress) {
	    	// Number of bytes skipped from the start of the file before sending begins; 0 sends
	    	// the whole file.
	    	mToSkip = fileTransferProgress;
	    	execute();
	   }
	    
}
