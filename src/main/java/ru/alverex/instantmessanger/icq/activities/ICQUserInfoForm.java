/*
 * Shows a contact's profile details for one profile and offers add and cancel buttons that finish
 * with RESULT_OK or RESULT_CANCELED. onCreate reads the profile id, contact id and nickname
 * extras, binds every field and title view, fills the id and nickname from the extras and, when
 * the photo preference is on, starts a background avatar download. Once the service is connected
 * the form either applies the service's cached full contact info or, when the profile is
 * connected, sends a request whose answer arrives later as service message 36. Both paths go
 * through handleIcqProfileFullContactInfoReceived, which shows each field with its title only when
 * it has a value.
 */
package ru.alverex.instantmessanger.icq.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMServiceConnectedActivity;
import ru.alverex.instantmessanger.icq.ICQProfile;
import ru.alverex.instantmessanger.icq.ICQRequestContextFullContactInfo;

public class ICQUserInfoForm extends IMServiceConnectedActivity {
	private TextView mNickname;
	private EditText mUin;
	private TextView mFirstname;
	private TextView mLastname;
	private TextView mEmail;
	private TextView mAuthorizationFlagRequired;
	private TextView mAge;
	private TextView mGender;
	private TextView mBirthday;
	
	private TextView mNicknameTitle;
	private TextView mUinTitle;
	private TextView mFirstnameTitle;
	private TextView mLastnameTitle;
	private TextView mEmailTitle;
	private TextView mAuthorizationFlagRequiredTitle;
	private TextView mAgeTitle;
	private TextView mGenderTitle;
	private TextView mBirthdayTitle;
	private TextView mPhotoTitle;
	private TextView mPhotoLoadingTitle;
	
	private LinearLayout mAddControls;
	
	private String mIcqProfileId;
	private String mIcqContactId;
	private String mIcqContactNickname;
	
	/**
	 * Downloads the avatar off the UI thread: doInBackground returns a bitmap or null, and
	 * onPostExecute, which runs on the UI thread, shows the bitmap or replaces the loading label
	 * with the no-photo text.
	 */
	private class HttpGetContactImage extends AsyncTask<Void, Void, Bitmap> {
		private String mImageUrl;
		
		
	    public HttpGetContactImage(final String url) {
			mImageUrl = url;
		}

		@Override
	    protected Bitmap doInBackground(Void... params ) {
	        Bitmap bitmap = null;
	        // A new client is made for each download; its connection manager is shut down in
	        // finally whether the request succeeded or threw.
	        HttpClient httpClient = new DefaultHttpClient();
	        try {
	        	HttpResponse httpResponse = httpClient.execute(new HttpGet(mImageUrl));
	        	int statusCode = httpResponse.getStatusLine().getStatusCode();
	            // Any status other than 200 leaves bitmap null, and decodeStream also returns null
	            // when the body is not a decodable image.
	            if (statusCode == HttpStatus.SC_OK) {
	                InputStream is = httpResponse.getEntity().getContent();
	                bitmap = BitmapFactory.decodeStream(is);
	                is.close();
	            }
	        } catch (Exception e) {
	        	// Failed download leaves bitmap null; shown as "no photo"
	        } finally {
	        	httpClient.getConnectionManager().shutdown();
	        }

	        return bitmap;
	    }

		@Override
	    protected void onPostExecute(Bitmap result) {
	        // On success the loading label is hidden; on failure the image view is hidden instead
	        // and the loading label stays visible with the no-photo text.
	        ImageView imageView = (ImageView) findViewById(R.id.icq_contact_info_avatar);
	        if (result != null) {
	            imageView.setImageBitmap(result);
	            mPhotoLoadingTitle.setVisibility(View.GONE);
	        } else {
		        imageView.setVisibility(View.GONE);
	            mPhotoLoadingTitle.setText(R.string.no_photo);
	        }        
	    }
	}
	
	/**
	 * Called once the service is ready. A cached result held by the service is applied at once;
	 * otherwise a request is sent only if the profile is connected to the server, and the loading
	 * or offline label shows which case holds.
	 */
	@Override
	protected void handleIMServiceConnectedAndInitialized() {		
		ICQRequestContextFullContactInfo mCachedICQRequestContextFullContactInfo = mIMService.getCachedICQRequestContextFullContactInfo();
		if (mCachedICQRequestContextFullContactInfo == null) {
			// The profile is looked up by the profile id from the launch intent and cast to
			// ICQProfile.
			ICQProfile icqProfile = (ICQProfile) mIMService.getImProfile(2, mIcqProfileId);
			if (icqProfile.isConnectedToServer()) {
				// Only the contact id is given; the three remaining arguments are passed as null.
				icqProfile.contactInfoRequest(mIcqContactId, null, null, null);				
			}
			
			TextView mrimContactLoading = ((TextView) findViewById(R.id.mrim_contact_info_loading));
			TextView mrimOffline = ((TextView) findViewById(R.id.mrim_contact_info_offline));
			if (icqProfile.isConnectedToServer()) {
				mrimContactLoading.setVisibility(View.VISIBLE);
				mrimOffline.setVisibility(View.GONE);
			} else {
				mrimContactLoading.setVisibility(View.GONE);
				mrimOffline.setVisibility(View.VISIBLE);
			}
		} else {
			handleIcqProfileFullContactInfoReceived(mCachedICQRequestContextFullContactInfo);
		}
		
		// Runs in both branches, after any cached result has been applied.
		mIMService.clearCachedICQRequestContextFullContactInfo();
	}
	
	/**
	 * Hides both status labels, turns each value into display text, and shows a field and its
	 * title only when that text is non-null and non-empty; otherwise both are hidden. The id from
	 * the response replaces the one onCreate took from the intent, or hides the row if empty.
	 */
	private void handleIcqProfileFullContactInfoReceived(ICQRequestContextFullContactInfo mCachedICQRequestContextFullContactInfo) {
		((TextView) findViewById(R.id.mrim_contact_info_loading)).setVisibility((View.GONE));
		((TextView) findViewById(R.id.mrim_contact_info_offline)).setVisibility((View.GONE));
		
		mCachedICQRequestContextFullContactInfo.getNickname();
		String firstname = mCachedICQRequestContextFullContactInfo.getFirsname();
		String lastname = mCachedICQRequestContextFullContactInfo.getLastname();
		String email = mCachedICQRequestContextFullContactInfo.getEmail();
		
		// The flag becomes the yes or no string from resources.
		String authorizationFlagRequired =
			(mCachedICQRequestContextFullContactInfo.getAuthorizationRequiredFlag()) ?
					getString(R.string.yes) : getString(R.string.no);
        
		int ageInt = mCachedICQRequestContextFullContactInfo.getAge();			
		String age;
		// An age of 0 becomes empty text, which hides the age row.
		if (ageInt == 0) {
			age = "";
		} else {
			age = String.valueOf(ageInt);				
		}
		
        int genderInt = mCachedICQRequestContextFullContactInfo.getGender();
        
        String gender;
        // Gender 0 hides the row, 1 shows female, and any other value shows male.
        if (genderInt == 0) {
            gender = "";
        } else if (genderInt == 1) {
        	gender = getString(R.string.mrim_contact_info_contact_sex_female);
        } else {
        	gender = getString(R.string.mrim_contact_info_contact_sex_male);        	
        }
        
        String birthday;
        // Only a positive year shows a birthday, built as day/month/year without padding: day 5,
        // month 3, year 1990 gives 5/3/1990.
        if (mCachedICQRequestContextFullContactInfo.getBirthdayYear() > 0) {
        	birthday = (new StringBuffer())
        				.append(mCachedICQRequestContextFullContactInfo.getBirthdayDay())
        				.append("/")
        				.append(mCachedICQRequestContextFullContactInfo.getBirthdayMonth())
        				.append("/")
        				.append(mCachedICQRequestContextFullContactInfo.getBirthdayYear()).toString();	
        } else {
        	birthday = "";
        }
        
        String clientId = mCachedICQRequestContextFullContactInfo.getUin();
        mCachedICQRequestContextFullContactInfo.getClientNickname();
        
		
		if (clientId != null && clientId.length() > 0) {
			mUin.setVisibility(View.VISIBLE);
			mUinTitle.setVisibility(View.VISIBLE);
			mUin.setText(clientId);
		} else {
			mUin.setVisibility(View.GONE);
			mUinTitle.setVisibility(View.GONE);
		}
		
		if (firstname != null && firstname.length() > 0) {
			mFirstname.setVisibility(View.VISIBLE);
			mFirstnameTitle.setVisibility(View.VISIBLE);
			mFirstname.setText(firstname);
		} else {
			mFirstname.setVisibility(View.GONE);
			mFirstnameTitle.setVisibility(View.GONE);
		}

		if (lastname != null && lastname.length() > 0) {
			mLastname.setVisibility(View.VISIBLE);
			mLastnameTitle.setVisibility(View.VISIBLE);
			mLastname.setText(lastname);
		} else {
			mLastname.setVisibility(View.GONE);
			mLastnameTitle.setVisibility(View.GONE);
		}

		if (email != null && email.length() > 0) {
			mEmail.setVisibility(View.VISIBLE);
			mEmailTitle.setVisibility(View.VISIBLE);
			mEmail.setText(email);
		} else {
			mEmail.setVisibility(View.GONE);
			mEmailTitle.setVisibility(View.GONE);
		}

		if (authorizationFlagRequired != null && authorizationFlagRequired.length() > 0) {
			mAuthorizationFlagRequired.setVisibility(View.VISIBLE);
			mAuthorizationFlagRequiredTitle.setVisibility(View.VISIBLE);
			mAuthorizationFlagRequired.setText(authorizationFlagRequired);
		} else {
			mAuthorizationFlagRequired.setVisibility(View.GONE);
			mAuthorizationFlagRequiredTitle.setVisibility(View.GONE);
		}

		if (age != null && age.length() > 0) {
			mAge.setVisibility(View.VISIBLE);
			mAgeTitle.setVisibility(View.VISIBLE);
			mAge.setText(age);
		} else {
			mAge.setVisibility(View.GONE);
			mAgeTitle.setVisibility(View.GONE);
		}

		if (gender != null && gender.length() > 0) {
			mGender.setVisibility(View.VISIBLE);
			mGenderTitle.setVisibility(View.VISIBLE);
			mGender.setText(gender);
		} else {
			mGender.setVisibility(View.GONE);
			mGenderTitle.setVisibility(View.GONE);
		}

		if (birthday != null && birthday.length() > 0) {
			mBirthday.setVisibility(View.VISIBLE);
			mBirthdayTitle.setVisibility(View.VISIBLE);
			mBirthday.setText(birthday);
		} else {
			mBirthday.setVisibility(View.GONE);
			mBirthdayTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Only what code 36 is handled; its obj must be an ICQRequestContextFullContactInfo or the
	 * cast throws ClassCastException. Other codes are ignored.
	 */
	@Override
	protected void handleMessageFromSerivce(Message inputMessage) {
		switch (inputMessage.what) {
			case 36: {
				ICQRequestContextFullContactInfo mCachedICQRequestContextFullContactInfo = (ICQRequestContextFullContactInfo) inputMessage.obj;
				// The message's reference to the result is cleared once it has been taken out.
				inputMessage.obj = null;				
				handleIcqProfileFullContactInfoReceived(mCachedICQRequestContextFullContactInfo);
				
				// The service cache is cleared after a delivered result, just as after a cached
				// one.
				mIMService.clearCachedICQRequestContextFullContactInfo();
			}
			break;
		}
	}

	/**
	 * Reads the extras before inflating the layout, then binds the views; every view field the
	 * other methods use is assigned here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		Intent launchIntent = getIntent();
    	mIcqProfileId = launchIntent.getStringExtra("profileid");
    	mIcqContactId = launchIntent.getStringExtra("contactid");
    	mIcqContactNickname = launchIntent.getStringExtra("contactnickname");

		setContentView(R.layout.icq_contact_info);
		
		mNickname = (TextView) findViewById(R.id.icq_contact_info_contact_nickname);
		mUin = (EditText) findViewById(R.id.icq_contact_info_contact_uin);
		mFirstname = (TextView) findViewById(R.id.icq_contact_info_contact_firstname);
		mLastname = (TextView) findViewById(R.id.icq_contact_info_contact_lastname);
		mEmail = (TextView) findViewById(R.id.icq_contact_info_contact_email);
		mAuthorizationFlagRequired = (TextView) findViewById(R.id.icq_contact_info_contact_authrequired);
		mAge = (TextView) findViewById(R.id.icq_contact_info_contact_age);
		mGender = (TextView) findViewById(R.id.icq_contact_info_contact_gender);
		mBirthday = (TextView) findViewById(R.id.icq_contact_info_contact_birthday);

		mNicknameTitle = (TextView) findViewById(R.id.icq_contact_info_contact_nickname_title);
		mUinTitle = (TextView) findViewById(R.id.icq_contact_info_contact_uin_title);
		mFirstnameTitle = (TextView) findViewById(R.id.icq_contact_info_contact_firstname_title);
		mLastnameTitle = (TextView) findViewById(R.id.icq_contact_info_contact_lastname_title);
		mEmailTitle = (TextView) findViewById(R.id.icq_contact_info_contact_email_title);
		mAuthorizationFlagRequiredTitle = (TextView) findViewById(R.id.icq_contact_info_contact_authrequired_title);
		mAgeTitle = (TextView) findViewById(R.id.icq_contact_info_contact_age_title);
		mGenderTitle = (TextView) findViewById(R.id.icq_contact_info_contact_gender_title);
		mBirthdayTitle = (TextView) findViewById(R.id.icq_contact_info_contact_birthday_title);
		
		mPhotoTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_photo_title);
		mPhotoLoadingTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_photo_loading);
		
		// Add and cancel each set a result with no data intent and close the form.
		Button addControl = (Button) findViewById(R.id.icq_contact_info_add);
		addControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(Activity.RESULT_OK, null); 
				finish();
			}
		});
		
		
		Button cancel = (Button) findViewById(R.id.icq_contact_info_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		});
		
		// The contact id from the intent is shown at once; a later response may overwrite it or
		// hide it.
		if (mIcqContactId != null && mIcqContactId.length() > 0) {
			mUin.setVisibility(View.VISIBLE);
			mUinTitle.setVisibility(View.VISIBLE);
			mUin.setText(mIcqContactId);
		} else {
			mUin.setVisibility(View.GONE);
			mUinTitle.setVisibility(View.GONE);
		}

		// The nickname row is filled only from the intent extra; no other method sets it.
		if (mIcqContactNickname != null && mIcqContactNickname.length() > 0) {
			mNickname.setVisibility(View.VISIBLE);
			mNicknameTitle.setVisibility(View.VISIBLE);
			mNickname.setText(mIcqContactNickname);
		} else {
			mNickname.setVisibility(View.GONE);
			mNicknameTitle.setVisibility(View.GONE);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean showMRIMImages = prefs.getBoolean("contactlist_show_photo", false);
    	// The download starts only when the contact list photo preference is on. The contact id is
    	// appended as the last query parameter of the request address, and the photo title and
    	// loading label stay visible until onPostExecute resolves them.
    	if (showMRIMImages) {
	    	StringBuffer imageUrlBuffer = (new StringBuffer())
			.append("http://api.icq.net/expressions/get?f=native&type=buddyIcon&t=")
			.append(mIcqContactId);
	    	
	    	((new HttpGetContactImage(imageUrlBuffer.toString()))).execute();
	    	
	    	
	    	mPhotoTitle.setVisibility(View.VISIBLE);
		    mPhotoLoadingTitle.setVisibility(View.VISIBLE);
    	} else {
    		mPhotoTitle.setVisibility(View.GONE);
    		mPhotoLoadingTitle.setVisibility(View.GONE);
    	}
	}

	/**
	 * onDestroy, onStart and onStop only call the superclass.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}	
}
