package ru.alverex.instantmessanger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.alverex.R;

/**
 * Asynchronous loading images on a remote server
 * loading is done in two stages
 * first tries to load the image from local file cache
 * and only if the image is not found it tries to load
 * the image from a remote server
 */
public class IMContactImageLoader {
	/**
	 * Debug logging switch; when true, each network-loaded avatar is logged with the contact id.
	 */
	private static final boolean LOG_ENABLED = true;
	/**
	 * Values for Message.what that are handled by mImageLoadedHandler.
	 */
	private static final int IMAGE_LOADING_COMPLETED 					= 1;
	private static final int IMAGE_LOADING_FROM_FILE_CACHE_UNSUCCESS 	= 2;
	private static final String TAG = "IMContactImageLoader";
	private static final String AVATAR_DIR = "avatars";
	
	/** the queue to load the image from a remote server */
	private final ConcurrentLinkedQueue<IMContact> mQueue;
	/** queue for image loading from the file cache */
	private final ConcurrentLinkedQueue<IMContact> mQueueFileCache;
	/** for more information about the image last-modified */
	private final ConcurrentLinkedQueue<IMContact> mQueueCheckForLastModified;
	
	private final SimpleDateFormat mLastModifiedFormat;
	
	private IMService mImService;
	
	private File mBaseDir;
	
	/**
	 * Serializes cache file reads on the file cache thread with cache file writes on the network
	 * thread.
	 */
	private final Object mFileCacheLock = new Object();
	
	/** for transfer the downloaded image from this thread to the UI thread*/
	private Handler mImageLoadedHandler = new Handler()
	{ 
		@Override 
		public void handleMessage(Message msg) 
		{ 
			// Runs on the looper of the thread that constructed this loader, so the IMService
			// callback and queueing a network load happen there.
			switch (msg.what)
			{
				case IMAGE_LOADING_COMPLETED:
					mImService.hadleImContactImageLoaded((IMContact)msg.obj);
				break;
				
				case IMAGE_LOADING_FROM_FILE_CACHE_UNSUCCESS:
					// A cache miss is handed back to this thread and then put on the network
					// queue.
					loadImageForContactFromNetwork((IMContact)msg.obj);
				break;
			}	
			// Remove the reference to the contact
			msg.obj = null;
		}
	};
	
	/**
	 * Pixel size. It is part of every cache file name, so a different dimension resource misses
	 * all existing files.
	 */
	private int mAvatarSize;
	
	private LoadTask mLoadTask;
	private LoadTaskFileCache mLoadTaskFileCache;
	private LoadTaskCheckLastModified mLoadTaskCheckLastModified;
	
	
	/**
	 * The Handler field binds to the current thread's Looper, so this must be constructed on a
	 * thread that has one. The constructor starts three worker threads, one per queue.
	 */
	public IMContactImageLoader(IMService imService) {
		mImService = imService;
		mQueue = new ConcurrentLinkedQueue<IMContact>();
		mQueueFileCache = new ConcurrentLinkedQueue<IMContact>();
		mQueueCheckForLastModified = new ConcurrentLinkedQueue<IMContact>();
		mAvatarSize = mImService.getResources().getDimensionPixelSize(R.dimen.contact_list_item_mrim_contact_avatarsize);
		
		mLoadTask = new LoadTask();
		new Thread(mLoadTask).start();
		
		mLoadTaskFileCache = new LoadTaskFileCache();
		new Thread(mLoadTaskFileCache).start();
		mLoadTaskCheckLastModified = new LoadTaskCheckLastModified();
		new Thread(mLoadTaskCheckLastModified).start();
		
		// HTTP Last-Modified date pattern. Locale.US makes day and month names parse whatever the
		// device locale is.
		mLastModifiedFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	}
	
	/**
	 * checks for a new image
	 *  
	 * @param contact
	 */
	private void checkImageLastModified(IMContact contact) {
		// A contact already waiting is not queued again. The check uses IMContact.equals.
		if (!mQueueCheckForLastModified.contains(contact))
		{
			mQueueCheckForLastModified.add(contact);
			// The worker waits on its own monitor, so notify must hold the same lock.
			synchronized (mLoadTaskCheckLastModified) {
				mLoadTaskCheckLastModified.notifyAll();
			}
		}
	}
	
	private Bitmap getContactImageFromFileSystem(IMContact contact) throws IOException
	{	
		Bitmap icon = null;
		if (mBaseDir == null)
			mBaseDir = mImService.getApplication().getDir(AVATAR_DIR, 0);
	
		StringBuffer strbuf = new StringBuffer();
		strbuf.append(mAvatarSize).append('_').append(contact.getImContactType())
			.append('_').append(contact.getImContactId()).append(".jpg");
		
		File file = new File(mBaseDir, strbuf.toString());
		
		// Returns null when no file exists or the data cannot be decoded; the caller treats both
		// as a miss.
		if (file.exists())
		{
			FileInputStream fis = new FileInputStream(file);
			icon = BitmapFactory.decodeStream(fis);
			fis.close();
		}
		
		return icon;
	}
	
	/**
	 * method to generate the big image URL
	 * 
	 * @param contact
	 * @return the URL, or null for unsupported contact types
	 */
	public static final String getContactImageURL(IMContact contact){
		String url = null;
		// Only type 1 has a big image URL; every other type gives null.
		switch(contact.getImContactType()){
			
			case 1:
				StringBuffer buffer = new StringBuffer("http://obraz.foto.mail.ru/");
				String email = contact.getImContactId();
				int index = email.indexOf('@');
				if(index > 0){
					String a = email.substring(index+1);
					index = a.indexOf('.');
					if(index > 0){
						buffer.append(a.substring(0,index));
						buffer.append('/');
						buffer.append(email.substring(0,email.indexOf('@')));
						buffer.append("/_mrimavatarbig");
					}
				}
				url = buffer.toString();
				break;
		}
		return url;
	}
	
	
	/**
	 * method to generate the medium image URL
	 * 
	 * @param contact
	 * @return the URL, or null for unsupported contact types
	 */
	public static final String getContactMediumImageURL(IMContact contact){
		String url = null;
		switch(contact.getImContactType()){
			case 1:
				StringBuffer buffer = new StringBuffer("http://obraz.foto.mail.ru/");
				String email = contact.getImContactId();
				int index = email.indexOf('@');
				if(index > 0){
					String a = email.substring(index+1);
					index = a.indexOf('.');
					if(index > 0){
						buffer.append(a.substring(0,index));
						buffer.append('/');
						buffer.append(email.substring(0,email.indexOf('@')));
						buffer.append("/_mrimavatar");
					}
				}
				url = buffer.toString();
				break;
			case 2:
				// The id is appended without encoding.
				url = "http://api.icq.net/expressions/get?f=native&type=buddyIcon&t=" + contact.getImContactId();
				break;
		}
		return url;
	}
	
	/**
	 * method to generate the medium image URL
	 * 
	 * @param imContactId
	 * @param imContactProtocolType
	 * @return the URL, or null for unsupported contact types
	 */
	public static final String getContactMediumImageURL(String imContactId, int imContactProtocolType){
		// Same rules as the IMContact overload; keep both in step.
		String url = null;
		switch(imContactProtocolType){
			case 1:
				StringBuffer buffer = new StringBuffer("http://obraz.foto.mail.ru/");
				String email = imContactId;
				int index = email.indexOf('@');
				if(index > 0){
					String a = email.substring(index+1);
					index = a.indexOf('.');
					if(index > 0){
						buffer.append(a.substring(0,index));
						buffer.append('/');
						buffer.append(email.substring(0,email.indexOf('@')));
						buffer.append("/_mrimavatar");
					}
				}
				url = buffer.toString();
				break;
			case 2:
				url = "http://api.icq.net/expressions/get?f=native&type=buddyIcon&t="+imContactId;
				break;
		}
		return url;
	}
	
	private long getLastModifiedForCache(IMContact contact) {
		// -1 means no cached file. Otherwise the file time, which saving sets to the server's
		// Last-Modified.
		long lastModified = -1;
		
		if (mBaseDir == null)
			mBaseDir = mImService.getApplication().getDir(AVATAR_DIR, 0);
	
		StringBuffer strbuf = new StringBuffer();
		strbuf.append(mAvatarSize).append('_').append(contact.getImContactType())
			.append('_').append(contact.getImContactId()).append(".jpg");
		
		File file = new File(mBaseDir, strbuf.toString());
		
		if (file.exists())
		{
			lastModified = file.lastModified();
		}
		
		return lastModified;
	}

	/**
	 * the method loads the image to the queue
	 * the downloading on a separate thread
	 * 
	 * @param contact
	 */
	public void loadImageForContact(IMContact contact) {
		// Every load starts at the file cache; the network is tried only after a miss.
		if (!mQueueFileCache.contains(contact))
		{
			mQueueFileCache.add(contact);
			synchronized (mLoadTaskFileCache) {
				mLoadTaskFileCache.notifyAll();
			}
		}
	}
	
	/**
	 * The method loads the image to the queue for downloading it from a remote server
	 * 
	 * @param contact
	 */
	public void loadImageForContactFromNetwork(IMContact contact) {
		if (!mQueue.contains(contact))
		{
			mQueue.add(contact);
			synchronized (mLoadTask) {
				mLoadTask.notifyAll();
			}
		}
	}
	
	/**
	 * stop the thread
	 */
	public void shutdown()
	{
		// Only clears the run flags and wakes the workers. Each thread finishes its current item
		// first.
		mLoadTask.shutdown();
		mLoadTaskFileCache.shutdown();
		mLoadTaskCheckLastModified.shutdown();
	}
	
	private class LoadTaskFileCache implements Runnable
	{
		/** the thread runs while true */
		private boolean mRunning = true;
		/** the contact whose image is being processed */
		private IMContact imContact;
		
		public void run() 
		{
			while(mRunning)
			{
				synchronized (this) {
					// After any wake-up the loop starts over, so mRunning and the queue are
					// checked again.
					if (mQueueFileCache.isEmpty()) 
					{
						try {
							wait();
							continue;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				// The contact stays at the head while it is processed, so repeat requests for it
				// are rejected by contains().
				imContact = mQueueFileCache.peek();
				
				if (imContact != null)
				{
					Bitmap image = null;
					
					try 
					{					
						synchronized (mFileCacheLock) 
						{
							image = getContactImageFromFileSystem(imContact);
						}

					} 
					catch (IOException e)
					{
						/** some error with file cache, lets try load it from net */
						image = null;
					}
					
					if (image != null)
					{
						imContact.setImContactImage(image);
						mImageLoadedHandler.obtainMessage(IMAGE_LOADING_COMPLETED, -1, -1, imContact).sendToTarget();
					
						/** let's check last modified on time */
						if (!imContact.isTriedToUpdateAvatar())
						{
							// Only type 1 is checked for a newer server image. The flag is set for
							// every type, so each contact is checked at most once.
							if (imContact.getImContactType() == 1)
								checkImageLastModified(imContact); // check if the server image is changed
							
							imContact.setTriedToUpdateAvatar(true);
						}
					} else 
					{
						// loading image from net	
						mImageLoadedHandler.obtainMessage(IMAGE_LOADING_FROM_FILE_CACHE_UNSUCCESS, -1, -1, imContact).sendToTarget();
					}
					
					// Only this thread removes from this queue, so this removes the contact peeked
					// above.
					mQueueFileCache.poll();
				}
			}	
		}
		
		/**
		 * stop the thread
		 */
		public synchronized void shutdown() {
			mRunning = false;
			notifyAll();
		}
	}

	private class LoadTaskCheckLastModified implements Runnable
	{
		/** the thread runs while true */
		private boolean mRunning = true;
		/** the contact whose image is being processed */
		private IMContact imContact;
		
		public void run() 
		{
			long lastTimeInMillisModified = 0;
			HttpResponse response = null;
			
			while(mRunning)
			{
				try {
					// Every pass waits 2 s first, which spaces out HEAD requests and delays
					// shutdown by up to 2 s.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				synchronized (this) {
					if (mQueueCheckForLastModified.isEmpty()) 
					{
						try {
							wait();
							continue;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				lastTimeInMillisModified = 0;
				
				imContact = mQueueCheckForLastModified.peek();
				
				if (imContact != null)
				{
					// Uses the same URL that LoadTask downloads, so both timestamps refer to the
					// same resource.
					String url = getContactMediumImageURL(imContact);
					
					if(url != null){
						DefaultHttpClient client = new DefaultHttpClient();
						try{
							response = client.execute(new HttpHead(url));

							int statusCode = response.getStatusLine().getStatusCode();
							
							final Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
							if (lastModifiedHeader != null && statusCode == 200) 
							{
								try {
									synchronized (mLastModifiedFormat) {
										lastTimeInMillisModified = mLastModifiedFormat.parse(lastModifiedHeader.getValue()).getTime();
									}
								} catch (ParseException e) {
									/** do nothing */
								}
							}
							
							if (statusCode == 200)
							{
								/** ok, let's check local cache */
								long cacheLastTimeInMillis = getLastModifiedForCache(imContact);
								
								// Compares only when a cached file exists; without one the file
								// cache thread has already queued a download.
								if (cacheLastTimeInMillis >= 0)
								{
									// Exact millisecond match against the saved file time. A
									// missing header leaves 0, which differs from any real time
									// and triggers a download.
									if (cacheLastTimeInMillis != lastTimeInMillisModified)
									{
										/** yes, we have a new image */
										loadImageForContactFromNetwork(imContact);
									}
								}
							} else
							{
								/** we have no image on the server */
								loadImageForContactFromNetwork(imContact);
							}
						} catch (Exception e) {
							/** we do not care about exceptions, when download */
						} finally {
							client.getConnectionManager().shutdown();
						}
					}
					
					mQueueCheckForLastModified.poll();
				}
			}
		}
	
		/**
		 * stop the thread
		 */
		public synchronized void shutdown() {
			mRunning = false;
			notifyAll();
		}
	}
	
	private class LoadTask implements Runnable
	{
		/** the thread runs while true */
		private boolean mRunning = true;
		/** the contact whose image is being processed */
		private IMContact imContact; 
		
		public void run() 
		{
			HttpResponse response = null;
			InputStream in = null;
			while(mRunning)
			{
				synchronized (this) {
					if (mQueue.isEmpty()) 
					{
						try {
							wait();
							continue;
						} catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
				}
								
				imContact = mQueue.peek();
				
				// Stays 0 when no usable Last-Modified header arrives.
				long lastTimeInMillisModified = 0;
				
				if (imContact != null)
				{
					String url = getContactMediumImageURL(imContact);
					
					Bitmap b = null;
					DefaultHttpClient client = new DefaultHttpClient();
					
					if(url != null){
		
						try {		
							response = client.execute(new HttpGet(url));
							
							int statusCode = response.getStatusLine().getStatusCode();
							
							final Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
							if (lastModifiedHeader != null)
							{
								try {
									synchronized (mLastModifiedFormat) {
										lastTimeInMillisModified = mLastModifiedFormat.parse(lastModifiedHeader.getValue()).getTime();
									}
								} catch (ParseException e) {
									/** do nothing */
								}
							}
							
							if (statusCode == 200) 
							{
								// download
								in = response.getEntity().getContent();
								b = BitmapFactory.decodeStream(in);
								in.close();
							} else
							{
								// On a non-200 GET, a HEAD request may still supply the timestamp.
								// The bitmap stays null and falls back to the placeholder.
								if (response.getEntity() != null)
									response.getEntity().consumeContent();
								HttpResponse responseLastModified = client.execute(new HttpHead(url));
								statusCode = responseLastModified.getStatusLine().getStatusCode();
							
								final Header lastModifiedHeaderHead = responseLastModified.getFirstHeader("Last-Modified");
								if (lastModifiedHeaderHead != null && statusCode == 200)
								{
									try {
										synchronized (mLastModifiedFormat) {
											lastTimeInMillisModified = mLastModifiedFormat.parse(lastModifiedHeaderHead.getValue()).getTime();
										}
									} catch (ParseException e) {
										/** do nothing */
									}	
								}
								
								b = null;
							}
				   
							if(b == null){
								// The placeholder is scaled and cached like a real avatar, so a
								// missing image is not fetched again on each load.
								b = BitmapFactory.decodeResource( mImService.getResources(), R.drawable.nophoto_dark_theme);
							}
							if(b != null)
							{
								int w = b.getWidth();
								int h = b.getHeight();

								// Longer side becomes mAvatarSize, e.g. size 48 and 96x64 gives
								// res 0.5 and 48x32. Smaller images are scaled up. The compound
								// assignment truncates to int.
								float res = (float)mAvatarSize/Math.max(w,h);
								w*=res;
								h*=res;
								
								b = Bitmap.createScaledBitmap(b, w, h, true);
							} 
						}catch (Exception e) 
						{
							/** a failed download leaves no image */
							b = null;
						} finally
						{
							client.getConnectionManager().shutdown();
						}
						
						if (b != null)
						{
							try {
								synchronized (mFileCacheLock) {
									// Stores the server time as the file time, which
									// LoadTaskCheckLastModified compares against.
									saveContactImageToFileSystem(imContact, b, lastTimeInMillisModified, true);
								}
								
								if (LOG_ENABLED)
									Log.d(TAG, "contact is " + imContact.getImContactId() + " image loaded from a mrim server");
							} catch (Exception e)
							{
								/** the image is still used if it can not be cached */
							}
						}
					}
					
					/** remove the current contact from the queue */
					mQueue.poll();
					
					if (b != null)
					{
						imContact.setImContactImage(b);
						
						/** Notify the main thread that the image is ready 
						 * it should take care of updating the image
						 */
						mImageLoadedHandler.obtainMessage(IMAGE_LOADING_COMPLETED, -1, -1, imContact).sendToTarget();
					}
				}
			}	
		}
		
		/**
		 * stop the thread
		 */
		public synchronized void shutdown() {
			mRunning = false;
			notifyAll();
		}
		
		private void saveContactImageToFileSystem(IMContact contact, Bitmap image, long lastModified, boolean setLastModified) throws IOException
		{
			if (mBaseDir == null)
				mBaseDir = mImService.getApplication().getDir(AVATAR_DIR, 0);
		
			StringBuffer strbuf = new StringBuffer();
			strbuf.append(mAvatarSize).append('_').append(contact.getImContactType())
				.append('_').append(contact.getImContactId()).append(".jpg");
			
			File file = new File(mBaseDir, strbuf.toString());
			
			if (file.exists())
			{
				/** remove old avatar */
				file.delete();
			}
			
			file.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(file);
			try {
			
			image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			
			fos.flush();
			} finally {
				fos.close();
			}
			
			/** we need the last-modified for a new file */
			if (setLastModified)
				file.setLastModified(lastModified);
		}
	}
}
