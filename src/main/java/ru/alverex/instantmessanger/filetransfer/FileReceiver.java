/*
 * Background task that reads exactly the announced byte count from the transfer socket into an
 * output file. Each chunk's byte count is published as progress, and the final result code goes to
 * the handler. Either cancel method stops the read loop; a cancelled receive deletes the partial
 * file and sends no callbacks. startReceivingFile starts the task and may run only once, because
 * an AsyncTask cannot be executed twice.
 */
package ru.alverex.instantmessanger.filetransfer;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import ru.alverex.instantmessanger.filebrowser.FileTransferSocketInterface;
import ru.alverex.instantmessanger.mrim.filetransfer.FileTransferHandler;

public class FileReceiver extends AsyncTask<Void, Integer, Integer> {

	public static final int FILE_RECEIVER_BUFFER_SIZE = 4096;
	public static final int RESULT_CODE_OK = 1;
	public static final int RESULT_CODE_ERROR = 2;
	public static final int RESULT_CODE_TIMEOUT = 3; //Not yet used
	private static final String TAG = "FileReceiver";
	private String mFileName;
	private int mFileSize;
	/**
	 * Stored by setChecksum and returned by getFilecheckSum; doInBackground never reads it.
	 */
	private int mFileChecksum;
    /**
     * Written by the cancel methods from another thread while doInBackground polls it, hence
     * volatile; the UI callbacks also read it to decide whether to notify.
     */
    private volatile boolean mRunning;
    private boolean mCancelled;
	
	private FileTransferSocketInterface mSocket;
	private FileTransferHandler mHandler;
	private File mFile;
	
	/**
	 * Constructor
	 */
	public FileReceiver(File output,
			FileTransferSocketInterface socket, 
			FileTransferHandler cb, String name, int size){
		
		mFile = output;
		mSocket = socket;
		mHandler = cb;
		mFileName = name;
		mFileSize = size;
        
	    }
	    
    /**
     * Asynchronously cancel the FileReceiver.
     * Will cause AsyncTask.doInBackground() to return and onPostExecute() to be called.
     */
	public synchronized void cancel() {
		// Same effect as cancelFileTransfer.
		mCancelled = true;
		mRunning = false;
	}
	
	public synchronized void cancelFileTransfer(){
		mCancelled = true;
		mRunning = false;
	}

	   @Override
	    protected Integer doInBackground(Void... unused) {
	    	
	    	// Stays an error unless the loop reaches the full length.
	    	int result = RESULT_CODE_ERROR;
	    	
	        int fileLength = mFileSize;
	        int bufferSize = FILE_RECEIVER_BUFFER_SIZE;
	        FileOutputStream fos = null;
	        
	        int downloadedBytes = 0;
	        int bytesToDownload;
	        byte[] buf = new byte[bufferSize];
	        int bytesRead;
	        
	        try {
	        	
	        	// FileOutputStream below truncates an existing file, so earlier content is never
	        	// kept.
	        	if(!mFile.exists())
	        		mFile.createNewFile();
	        		
	            fos = new FileOutputStream(mFile);
	            
	            // Locked together with cancel, so a cancel made before the task started leaves
	            // mRunning false and the loop never runs.
	            synchronized (this) {
	                mRunning = !mCancelled;
	            }
	    		
	            while (mRunning && downloadedBytes < fileLength) {
	                // For a 10000-byte file, the chunks requested are 4096, 4096, then 10000 -
	                // 8192 = 1808, so the read never goes past the announced length.
	                if (fileLength - downloadedBytes > bufferSize) //If we have less than 4k left to download, download only that
	                    bytesToDownload = bufferSize; //else, download a regular chunk
	                else
	                    bytesToDownload = fileLength - downloadedBytes;
	
	                // The socket may return fewer bytes than requested; downloadedBytes advances
	                // by the actual count, and the next chunk size is recomputed from it.
	                bytesRead = mSocket.readDataFromSocket(buf, 0, bytesToDownload);
	                
	                // Poll until data arrives or the transfer is cancelled
	                while (mRunning && bytesRead == 0) {
	                    try {
	                    	Thread.sleep(200);
	                    }catch (Exception ex) {
	                    	
	                    }
	                    // Repeats every 200 ms; a cancel ends the wait with bytesRead still 0, and
	                    // the outer loop then exits.
	                    bytesRead = mSocket.readDataFromSocket(buf, 0, bytesToDownload);
	                }
	                downloadedBytes += bytesRead;
	                
	                fos.write(buf, 0, bytesRead);
	                // Reports the size of this chunk, not the running total.
	                publishProgress(bytesRead);
	            }
	            
	            //For now we always consider we have received a correct file
	            //TODO : Add checksum verification
	            if(downloadedBytes<fileLength)
	            	result = RESULT_CODE_ERROR;
	            else
	            	result = RESULT_CODE_OK;           	

	        } catch (Exception ex) {
	        	// Any exception, including one from the socket read or file write, yields
	        	// RESULT_CODE_ERROR.
	        	result = RESULT_CODE_ERROR;
	        } finally {
	           if(fos != null){
	        	   
	        	   try{
	        		   fos.close();
	        	   }catch(Exception ex){
	        		   //Could not close the stream
	        		   
	        	   }
	               
	               // mRunning is false only after a cancel; a completed or failed transfer leaves
	               // it true, and that file is kept.
	               if (!mRunning){
	                   //Got cancelled, delete file
	            	   mFile.delete();
	               }
	           }
	        }

	        return new Integer(result);
	    }

	public String getFileName() {
		return mFileName;
	}
	
	public int getFileSize() {
		return mFileSize;
	}

	public int getFilecheckSum() {
		return mFileChecksum;
		
	}
	
	protected void onPostExecute(Integer result) {

		// After a cancel the handler is not told the result.
		if(mRunning){
			if(mHandler != null){
				mHandler.handleAFileTransferDone(result);
			}
		}
	}

	protected void onProgressUpdate(Integer... values) {
    	if(mRunning){
    		if (mHandler != null){
			    int progress = values[0];

    			mHandler.handleFileSendingProgressUpdate(progress);
    		}
    	}
	}
	public void setChecksum(int checksum){
		mFileChecksum=checksum;
	}
	
	/**
	 * Runs doInBackground on a worker thread; progress and the result are delivered on the UI
	 * thread.
	 */
	public void startReceivingFile() {
		execute();
	  
	}
	
	
}
