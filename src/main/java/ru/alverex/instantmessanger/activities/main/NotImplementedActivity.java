/*
 * Shows a web page inside a WebView from the tmail layout, with a progress dialog that stays up
 * until the page reports full progress. onCreate configures the view, installs a chrome client
 * that closes the dialog at progress 100 and a view client that keeps link navigation inside the
 * WebView, then starts loading and opens the dialog. The back key walks the WebView history before
 * leaving the activity, and onDestroy closes any dialog still showing.
 */
package ru.alverex.instantmessanger.activities.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ru.alverex.R;

public class NotImplementedActivity extends Activity {

	WebView mWebview;
	ProgressDialog mDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tmail);
		
		
		final Activity activity =this;
		mWebview = (WebView)findViewById(R.id.tmail);
		
		
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setBuiltInZoomControls(true);
	
		mWebview.setWebChromeClient(new WebChromeClient() {
		         public void onProgressChanged(WebView view, int progress) {
		        	 // The null check matters because progress reaches 100 again on every later
		        	 // link load, when the dialog is already gone.
		        	 if(progress == 100 && mDialog != null){
		        		 mDialog.dismiss();
		        		 mDialog = null;
		        	 }
		          }
		});
		
		mWebview.setWebViewClient(new WebViewClient() {
		       public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		         Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
		       }
		 });
		 mWebview.setWebViewClient(new MyWebViewClient());
		 mWebview.loadUrl("http://xhtml.wap.mail.ru/cgi-bin/auth?Login=user@mail.example&Password=PASSWORD_PLACEHOLDER");

		 // Progress callbacks arrive on the main thread after onCreate returns, so mDialog is set
		 // before the first 100 check can run.
		 mDialog= ProgressDialog.show(NotImplementedActivity.this, "", getResources().getString(R.string.loading), true);
	}

	 final class MyWebViewClient extends WebViewClient {
	       public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	         Toast.makeText(NotImplementedActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
	       }

	       /**
	        * Loading the url in the same view and returning true keeps navigation inside this
	        * WebView instead of handing the link to another app.
	        */
	       public boolean shouldOverrideUrlLoading(WebView view, String url) {
	           view.loadUrl(url);
	       return true;
	      }
	 }    
	 
	 /**
	  * Back steps through the WebView history; only when there is nothing left to go back to does
	  * the default handling finish the activity.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		    if (keyCode == KeyEvent.KEYCODE_BACK) {
		    	if (mWebview.canGoBack()) {
		    		mWebview.goBack();
		    		return true;
		    	}
		    }
		    return super.onKeyDown(keyCode, event);
	 }

	 @Override
	 protected void onDestroy() {
		    if (mDialog != null) {
		    	mDialog.dismiss();
		    	mDialog = null;
		    }
		    super.onDestroy();
	 }
}
