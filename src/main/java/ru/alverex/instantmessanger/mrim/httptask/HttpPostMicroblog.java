/*
 * Posts a text as a microblog entry for an MRIM profile on a background thread, then reports a
 * numeric status to that profile on the UI thread. doInBackground builds a URL-encoded form from
 * the profile id, the password and the text, and sends it in one HTTP POST. It reads the body of a
 * 200 response and parses the number between the first status tags. That number goes to
 * handleMicropostResult in onPostExecute, or -1 if any step fails.
 */
package ru.alverex.instantmessanger.mrim.httptask;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

import ru.alverex.instantmessanger.mrim.MRIMProfile;

//for microblogging
public class HttpPostMicroblog extends AsyncTask<Void, Void, Integer> {
	private static final boolean ENABLED = true;
	private MRIMProfile mMrimProfile;
	private String mText;
	
	public HttpPostMicroblog(MRIMProfile mrimProfile, String text){
		if(ENABLED){
			this.mMrimProfile = mrimProfile;
			this.mText = text;
		}
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		// Stays -1 on a non-200 reply, on a missing or empty status element, on any exception, or
		// when parseInt rejects non-numeric status text, since that exception is caught below.
		Integer result = new Integer(-1);
		if(ENABLED){
			// Produces a=<id>&b=<password>&z=android&c=2&e=<text>, with each variable part
			// URL-encoded so that an '&' or '=' in the text cannot split a field.
			String form = new StringBuffer("a=").
				append(URLEncoder.encode(mMrimProfile.getImProfileId())).
				append("&b=").
				append(URLEncoder.encode(mMrimProfile.getImProfilePassword())).
				append("&z=android").append("&c=2&e=").
				append(URLEncoder.encode(mText)).
				toString();
			
			HttpClient httpClient = new DefaultHttpClient();
			try {
				// The account and password go in the form body, not in the address.
				HttpPost post = new HttpPost("http://mobile.mail.ru/data/agentupload");
				StringEntity entity = new StringEntity(form);
				entity.setContentType("application/x-www-form-urlencoded");
				post.setEntity(entity);
				HttpResponse response = httpClient.execute(post);

				int code = response.getStatusLine().getStatusCode();
				long length = response.getEntity().getContentLength();

				if (code == 200){
					InputStream is = response.getEntity().getContent();
					BufferedInputStream bis = new BufferedInputStream(is);
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					
					int current = 0;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					
					String responseText = new String(baf.toByteArray());
					is.close();
					String statusText = null;
					// i1 is moved past the opening tag, so a found tag gives i1 >= 8 and the i1 >
					// 0 test below also means it was found; for "<status>0</status>", i1=8, i2=9
					// and the status text is "0".
					int i1 = responseText.indexOf("<status>");
					if (i1 >= 0) {
						i1 += "<status>".length();
					}
					int i2 = responseText.indexOf("</status>");
					if (i1 > 0 && i2 > 0 && i1 < i2) {
						statusText = responseText.substring(i1, i2);
					}
					
					if (statusText != null && statusText.length() > 0){
						result = Integer.parseInt(statusText);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Runs on success, failure and early exit alike, so the client's connections are
				// always released.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result){
		if(ENABLED){
			// onPostExecute runs on the UI thread, so the profile receives the result there.
			mMrimProfile.handleMicropostResult(result);
		}
		
	}
}
