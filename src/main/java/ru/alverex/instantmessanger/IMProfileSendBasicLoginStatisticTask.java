/*
 * Sends one login statistics request in the background and passes the server's reply to the
 * service. doInBackground builds a GET query from the client version, device model, guid, a
 * millisecond startup id, and the protocol and profile ids, plus an MD5 check value, and returns
 * the body as a string or null. onPostExecute then runs on the UI thread and forwards the fifth
 * '|'-separated field of that body to handleStatServerResponse.
 */
package ru.alverex.instantmessanger;

import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.alverex.util.MD5;

public class IMProfileSendBasicLoginStatisticTask extends AsyncTask<Void, Void, String>   {

	private static final String TAG = "IMProfileSendBasicLoginStatisticTask";
	
	private IMService mImService;
	
	private String mVersion;
	private String mGuid;
	private String mProtocolId;
	private String mProfileId;
	
	public IMProfileSendBasicLoginStatisticTask(IMService imService,String version,String guid,String protocolId,String profileId) {
		mVersion = version;
		mGuid = guid;
		mProfileId = profileId;
		mProtocolId = protocolId;
		mImService = imService;
	}
	
	/**
	 * Hashes the startup id minus a fixed offset, followed by the version and the id string:
	 * startup "1000", version "Android abc" and "Android" give the MD5 of "894Android abcAndroid".
	 * The startup id must be numeric, which getStartupId ensures.
	 */
	private static final String calcDigest(String startupId,String version,String androidId) throws NoSuchAlgorithmException
    {
        return MD5.digest_hex(
            String.valueOf(Long.parseLong(startupId)-106)+
            version+
            androidId);
    }

    private static final String getStartupId()
    {
        return String.valueOf(System.currentTimeMillis());
    }
	
	@Override
	protected void onPostExecute(String result) {
		// StringTokenizer skips empty fields, so "a||b" counts as two; a reply with fewer than
		// five fields sends nothing.
		if(result != null && result.length() > 0) {
			// the fifth '|'-separated field of the response is the message
			StringTokenizer st = new StringTokenizer(result, "|");
			int i = 0;
			String message = null;
			while (st.hasMoreTokens()) {
				String next = st.nextToken();
				if(i == 4) message = next;
				i++;
			}
			if(message != null) {
				mImService.handleStatServerResponse(message);
			}
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		
		String result = null;
		HttpClient httpClient = new DefaultHttpClient();
		
		String id = getStartupId();
		// The same string feeds parameter b and the digest, just as the same id feeds parameter e
		// and the digest.
		String version = "Android"+' '+mVersion;
		
		//оготоваление запроса
		StringBuffer sb = new StringBuffer();
        sb.append("http://stat.example/agent_stat");
        sb.append("?a=").append(URLEncoder.encode("Android"));
        sb.append("&b=").append(URLEncoder.encode(version));
        sb.append("&c=").append(URLEncoder.encode(Build.MODEL));
        sb.append("&d=").append(URLEncoder.encode(mGuid));
        sb.append("&e=").append(URLEncoder.encode(id));
        sb.append("&f=").append(URLEncoder.encode(mProtocolId));
        sb.append("&g=").append(URLEncoder.encode(mProfileId));
        try {
            // If MD5 is unavailable, the q parameter is left out.
            sb.append("&q=").append(URLEncoder.encode(calcDigest(id,version,"Android")));
        } catch (NoSuchAlgorithmException ex) {}
        
		HttpGet httpGet = new HttpGet(sb.toString());
		
		try {
            HttpResponse response = httpClient.execute(httpGet);
            final int statusCode = response.getStatusLine().getStatusCode();
            // A length the server does not state comes back negative, so the byte-by-byte branch
            // below handles it.
            int contentLength = (int)response.getEntity().getContentLength();
            
            byte[] data = null;
            // With a known length, reads repeatedly because one read may return fewer bytes than
            // asked.
            if(statusCode == HttpStatus.SC_OK && contentLength > 0) {
            	InputStream is = response.getEntity().getContent();
            	 data =  new byte[contentLength];
		         int oset=0;
		         int read=0;
		         while (oset < contentLength && read != -1) 
		         {
		             read = is.read(data, oset, contentLength-oset);
		             oset+=read;
		         }
		         is.close();
            }else
            if(statusCode == HttpStatus.SC_OK ) {
            	InputStream is = response.getEntity().getContent();
            	StringBuffer stringRespBuffer = new StringBuffer();
            	int b = -1;
            	while ((b = is.read()) != -1) {
            		stringRespBuffer.append((char)b);
            	}
            	is.close();
            	data = stringRespBuffer.toString().getBytes();
            }
            
            
            // A non-200 status or any caught exception leaves result null, and onPostExecute then
            // does nothing.
            if(data != null) result = new String(data);
            
            } catch (ClientProtocolException e) {
            	
            } catch (IOException e) {
            	
            } finally {
            	// Runs on every path so the client's connections are released.
            	httpClient.getConnectionManager().shutdown();
            }
		return result;
	}
	
}
