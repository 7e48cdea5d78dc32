/*
 * Shows one MRIM contact's profile card and fills it in two stages. onCreate reads the profile id,
 * contact id and nickname from the launching Intent and binds every view, and those views must
 * exist before either service callback runs. When the service is ready,
 * handleIMServiceConnectedAndInitialized shows the identifiers already known, may start a
 * background photo download, and asks the service for the contact's details. The reply arrives in
 * handleMessageFromSerivce as message 19 carrying a Vector of MRIMContactInfo, whose first element
 * fills the remaining rows. Each row is a value view paired with a title view, and both are hidden
 * together when the value is null or empty.
 */
package ru.alverex.instantmessanger.mrim.activities.anketa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMContactImageLoader;
import ru.alverex.instantmessanger.IMServiceConnectedActivity;
import ru.alverex.instantmessanger.mrim.MRIMContactInfo;
import ru.alverex.instantmessanger.mrim.MRIMProfile;

public class MRIMAnketa extends IMServiceConnectedActivity {
    
    /**
     * Taken from the Intent extras "profileid", "contactid" and "contactnickname". The contact id
     * is used both to build the photo URL and to request the contact's details from the service.
     */
    private String mMrimProfileId;
    private String mMrimContactId;
    private String mMrimContactNickname;
    
    
    /**
     * Value views. Each one is shown or hidden together with its matching ...Title view declared
     * below.
     */
    private EditText mEmail;
    private EditText mNickname;
    private TextView mFirstname;
    private TextView mLastname;
    private TextView mSex;
    private TextView mAge;
    private TextView mBirthdat;
    
    private TextView mLocation;
    private TextView mPhone;
    private TextView mClientType;
    
    private TextView mEmailTitle;
    private TextView mNicknameTitle;
    private TextView mFirstnameTitle;
    private TextView mLastnameTitle;
    private TextView mSexTitle;
    private TextView mAgeTitle;
    private TextView mBirthdatTitle;
    
    private TextView mLocationTitle;
    private TextView mPhoneTitle;
    private TextView mClientTypeTitle;

    private TextView mPhotoTitle;
    /**
     * Shown while the photo downloads. If no bitmap arrives, it is reused to show the no_photo
     * text instead of being hidden.
     */
    private TextView mPhotoLoadingTitle;
    
    /**
     * Chooses which unit word follows the age number. Ages 5 to 20 always get the _let string;
     * otherwise the last digit decides: 1 gives _god, 2 to 4 give _goda, and the rest give _let.
     * For example, 12 gives _let, 21 gives _god, 23 gives _goda and 25 gives _let.
     */
    private String getAgeString(int age) {
        String result = null;
        
        int moduled = age % 10;
        if (age >= 5 && age <= 20) {
            result = getResources().getString(R.string.mrim_contact_info_contact_age_let);
        } else if (moduled == 1) {
            result = getResources().getString(R.string.mrim_contact_info_contact_age_god);
        } else if (moduled >= 2 && moduled <= 4) {
            result = getResources().getString(R.string.mrim_contact_info_contact_age_goda);
        } else {
            result = getResources().getString(R.string.mrim_contact_info_contact_age_let);
        }
        
        return result;
    }

    /**
     * Maps a raw user agent to a readable client name by testing substrings from resources in a
     * fixed order, so the first match wins. Both Windows Mobile markers map to the same
     * description. A null, empty or unmatched agent returns null, which hides the client type row.
     */
    private String getUserAgentDescription(String userAgent) {
        String result = null;
        
        if (userAgent != null && userAgent.length() > 0) {
            Resources resources = getResources();
            if (userAgent.contains(resources.getString(R.string.contact_user_agent_win_agent))) {
                result = resources.getString(R.string.contact_user_agent_win_agent_desc);
            } else if (userAgent.contains(resources.getString(R.string.contact_user_agent_android_agent))) {
                result = resources.getString(R.string.contact_user_agent_android_agent_desc);
            } else if (userAgent.contains(resources.getString(R.string.contact_user_agent_iphone_agent))) {
                result = resources.getString(R.string.contact_user_agent_iphone_agent_desc);
            } else if (userAgent.contains(resources.getString(R.string.contact_user_agent_j2me_agent))) {
                result = resources.getString(R.string.contact_user_agent_j2me_agent_desc);
            } else if (userAgent.contains(resources.getString(R.string.contact_user_agent_mac_agent))) {
                result = resources.getString(R.string.contact_user_agent_mac_agent_desc);
            } else if (userAgent.contains(resources.getString(R.string.contact_user_agent_symbian_agent))) {
                result = resources.getString(R.string.contact_user_agent_symbian_agent_desc);
            } else if (userAgent.contains(resources.getString(R.string.contact_user_agent_web_agent))) {
                result = resources.getString(R.string.contact_user_agent_web_agent_desc);
            } else if (userAgent.contains(resources.getString(R.string.contact_user_agent_win_mobile))) {
                result = resources.getString(R.string.contact_user_agent_win_mobile_desc);
            } else if (userAgent.contains(resources.getString(R.string.contact_user_agent_win_mobile_2))) {
                result = resources.getString(R.string.contact_user_agent_win_mobile_desc);
            }
        }
        
        return result;
    }
    
    @Override
    protected void handleIMServiceConnectedAndInitialized() {
        
        // The cast assumes the service returns an MRIMProfile for these arguments. A null profile
        // would throw at isConnectedToServer.
        MRIMProfile mrimProfile = (MRIMProfile) mIMService.getImProfile(1, mMrimProfileId);
        
        TextView loadingTextView = (TextView) findViewById(R.id.mrim_contact_info_loading);
        TextView offlineTextView = (TextView) findViewById(R.id.mrim_contact_info_offline);
        // When connected, the loading label stays up until the reply arrives and case 19 hides it;
        // otherwise the offline label is shown instead.
        if (mrimProfile.isConnectedToServer()) {
            loadingTextView.setVisibility(View.VISIBLE);
            offlineTextView.setVisibility(View.GONE);
        } else {
            loadingTextView.setVisibility(View.GONE);
            offlineTextView.setVisibility(View.VISIBLE);
        }
        
        if (mMrimContactId != null && mMrimContactId.length() > 0) {
            mEmail.setVisibility(View.VISIBLE);
            mEmailTitle.setVisibility(View.VISIBLE);
            mEmail.setText(mMrimContactId);
        } else {
            mEmail.setVisibility(View.GONE);
            mEmailTitle.setVisibility(View.GONE);
        }
        
        if (mMrimContactNickname != null && mMrimContactNickname.length() > 0) {
            mNickname.setVisibility(View.VISIBLE);
            mNicknameTitle.setVisibility(View.VISIBLE);
            mNickname.setText(mMrimContactNickname);
        } else {
            mNickname.setVisibility(View.GONE);
            mNicknameTitle.setVisibility(View.GONE);
        }
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MRIMAnketa.this);
        // The photo is fetched only when the "contactlist_show_photo" preference is true; it
        // defaults to false.
        if (settings.getBoolean("contactlist_show_photo", false) == true) {
            String imageURL = IMContactImageLoader.getContactMediumImageURL(mMrimContactId, 1);
            // A null URL starts no download and hides both photo labels.
            if (imageURL != null) {
                // A new task is created on each call because an AsyncTask can execute only once.
                // Its onPostExecute writes into this activity's views.
                HttpGetContactImage httpGetContactImage = new HttpGetContactImage(imageURL);
                httpGetContactImage.execute();
                mPhotoTitle.setVisibility(View.VISIBLE);
                mPhotoLoadingTitle.setVisibility(View.VISIBLE);
            } else {
                mPhotoTitle.setVisibility(View.GONE);
                mPhotoLoadingTitle.setVisibility(View.GONE);
            }
        } else {
            mPhotoTitle.setVisibility(View.GONE);
            mPhotoLoadingTitle.setVisibility(View.GONE);
        }
        
        // The request is sent whether or not the profile is connected. Any reply comes back
        // through handleMessageFromSerivce.
        mIMService.handleContactInfoRequest(1, mMrimProfileId, mMrimContactId);
    }

    @Override
    protected void handleMessageFromSerivce(Message msg) {
        
        // Only message 19 is handled; every other message is ignored.
        switch (msg.what) {
            case 19: {
                
                TextView loadingTextView = (TextView) findViewById(R.id.mrim_contact_info_loading);
                TextView offlineTextView = (TextView) findViewById(R.id.mrim_contact_info_offline);
                
                loadingTextView.setVisibility(View.GONE);
                offlineTextView.setVisibility(View.GONE);
                
                @SuppressWarnings("unchecked")
                Vector<MRIMContactInfo> result = (Vector<MRIMContactInfo>) msg.obj;
                // After the vector is taken, the message no longer refers to it.
                msg.obj = null;
                
                // Assumes the reply holds at least one entry. An empty Vector makes elementAt
                // throw ArrayIndexOutOfBoundsException.
                MRIMContactInfo mrimContactInfo = result.elementAt(0);
                
                String firstnameData = mrimContactInfo.getFirstname();
                if (firstnameData != null && firstnameData.length() > 0) {
                    mFirstname.setVisibility(View.VISIBLE);
                    mFirstnameTitle.setVisibility(View.VISIBLE);
                    mFirstname.setText(firstnameData);
                } else {
                    mFirstname.setVisibility(View.GONE);
                    mFirstnameTitle.setVisibility(View.GONE);
                }
                
                String lastnameData = mrimContactInfo.getLastname();
                if (lastnameData != null && lastnameData.length() > 0) {
                    mLastname.setVisibility(View.VISIBLE);
                    mLastnameTitle.setVisibility(View.VISIBLE);
                    mLastname.setText(lastnameData);
                } else {
                    mLastname.setVisibility(View.GONE);
                    mLastnameTitle.setVisibility(View.GONE);
                }
                
                String sexData = mrimContactInfo.getSex();
                // Only the codes "1" and "2" are turned into text. Any other code becomes null,
                // which hides the sex row the same way a missing value does.
                if (sexData != null) {
                    if ("1".equals(sexData)) {
                        sexData = getResources().getString(R.string.mrim_contact_info_contact_sex_male);
                    } else if ("2".equals(sexData)) {
                        sexData = getResources().getString(R.string.mrim_contact_info_contact_sex_female);
                    } else {
                        sexData = null;
                    }
                }
                if (sexData != null && sexData.length() > 0) {
                    mSex.setVisibility(View.VISIBLE);
                    mSexTitle.setVisibility(View.VISIBLE);
                    mSex.setText(sexData);
                } else {
                    mSex.setVisibility(View.GONE);
                    mSexTitle.setVisibility(View.GONE);
                }
                
                // ageYears stays 0 unless a birthday parses, and then it is used only when ageData
                // was set.
                int ageYears = 0;
                String birthdayData = mrimContactInfo.getBirthday();
                String ageData = null;
                if (birthdayData != null && birthdayData.length() > 0) {
                    long nowTime = System.currentTimeMillis();
                    // Expects the birthday as yyyy-MM-dd. A parse failure is swallowed and leaves
                    // ageData null, so the age row is hidden while the birthday row below still
                    // shows the raw string.
                    SimpleDateFormat birthdayDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    try {
                        long birthdayTime = birthdayDateFormat.parse(birthdayData).getTime();
                        if (nowTime != birthdayTime) {
                            
                            Calendar currentCalendar = Calendar.getInstance();
                            Calendar birthdayCalendar = Calendar.getInstance();
                            birthdayCalendar.setTimeInMillis(birthdayTime);
                            
                            // The age is the plain difference of the calendar years; the month and
                            // day are not compared. A result of 0 or less leaves ageData null and
                            // hides the age row.
                            ageYears = currentCalendar.get(Calendar.YEAR) - birthdayCalendar.get(Calendar.YEAR);
                            if (ageYears > 0) {
                                ageData = String.valueOf(ageYears);
                            }
                        }
                    } catch (Exception e) {}
                }
                
                if (ageData != null && ageData.length() > 0) {
                    mAge.setVisibility(View.VISIBLE);
                    mAgeTitle.setVisibility(View.VISIBLE);
                    // The number and the unit word are joined with a space. For example, ageYears
                    // 23 gives "23" followed by the _goda string.
                    StringBuffer ageSB = new StringBuffer(ageData).append(" ").append(getAgeString(ageYears));
                    mAge.setText(ageSB);
                } else {
                    mAge.setVisibility(View.GONE);
                    mAgeTitle.setVisibility(View.GONE);
                }
                
                // This depends only on whether the string is present, not on whether it parsed,
                // and it shows the server's text unchanged.
                if (birthdayData != null && birthdayData.length() > 0) {
                    mBirthdat.setVisibility(View.VISIBLE);
                    mBirthdatTitle.setVisibility(View.VISIBLE);
                    mBirthdat.setText(birthdayData);
                } else {
                    mBirthdat.setVisibility(View.GONE);
                    mBirthdatTitle.setVisibility(View.GONE);
                }
                
                String locationData = mrimContactInfo.getLocation();
                if (locationData != null && locationData.length() > 0) {
                    mLocation.setVisibility(View.VISIBLE);
                    mLocationTitle.setVisibility(View.VISIBLE);
                    mLocation.setText(locationData);
                } else {
                    mLocation.setVisibility(View.GONE);
                    mLocationTitle.setVisibility(View.GONE);
                }
                
                String phoneData = mrimContactInfo.getPhone();
                if (phoneData != null && phoneData.length() > 0) {
                    mPhone.setVisibility(View.VISIBLE);
                    mPhoneTitle.setVisibility(View.VISIBLE);
                    mPhone.setText(phoneData);
                } else {
                    mPhone.setVisibility(View.GONE);
                    mPhoneTitle.setVisibility(View.GONE);
                }
                
                String clientTypeData = getUserAgentDescription(mrimContactInfo.getUserAgent());
                // The version and build are appended only after a known client name is found. For
                // example, name D with version "5.9" and build "3000" becomes "D", the version
                // label, "5.9", the build label, "3000", each separated by a space. Without a
                // recognised name the whole row is hidden, even when a version is present.
                if (clientTypeData != null && clientTypeData.length() > 0) {
                    String clientVersion = mrimContactInfo.getUserAgentVersion();
                    if (clientVersion != null && clientVersion.length() > 0) {
                        StringBuffer ctsb = new StringBuffer(clientTypeData).append(" ");
                        ctsb.append(getText(R.string.version)).append(" ").append(clientVersion);
                        clientTypeData = ctsb.toString();
                    }
                    String clientBuild = mrimContactInfo.getUserAgentBuild();
                    if (clientBuild != null && clientBuild.length() > 0) {
                        StringBuffer ctsb = new StringBuffer(clientTypeData).append(" ");
                        ctsb.append(getText(R.string.build)).append(" ").append(clientBuild);
                        clientTypeData = ctsb.toString();
                    }
                    mClientType.setVisibility(View.VISIBLE);
                    mClientTypeTitle.setVisibility(View.VISIBLE);
                    mClientType.setText(clientTypeData);
                } else {
                    mClientType.setVisibility(View.GONE);
                    mClientTypeTitle.setVisibility(View.GONE);
                }
                
                break;
            }
            default:
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra yields null. The contact id and nickname are null-checked before they
        // are displayed.
        mMrimProfileId = intent.getStringExtra("profileid");
        mMrimContactId = intent.getStringExtra("contactid");
        mMrimContactNickname = intent.getStringExtra("contactnickname");
        
        setContentView(R.layout.mrim_contact_info);
        
        mEmail = (EditText) findViewById(R.id.mrim_contact_info_contact_email);
        mNickname = (EditText) findViewById(R.id.mrim_contact_info_contact_nickname);
        mFirstname = (TextView) findViewById(R.id.mrim_contact_info_contact_firstname);
        mLastname = (TextView) findViewById(R.id.mrim_contact_info_contact_lastname);
        mSex = (TextView) findViewById(R.id.mrim_contact_info_contact_sex);
        mAge = (TextView) findViewById(R.id.mrim_contact_info_contact_age);
        mBirthdat = (TextView) findViewById(R.id.mrim_contact_info_contact_birthday);
        mLocation = (TextView) findViewById(R.id.mrim_contact_info_contact_location);
        mPhone = (TextView) findViewById(R.id.mrim_contact_info_contact_phone);
        mClientType = (TextView) findViewById(R.id.mrim_contact_info_contact_client_type);
        
        mEmailTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_email_title);
        mNicknameTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_nickname_title);
        mFirstnameTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_firstname_title);
        mLastnameTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_lastname_title);
        mSexTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_sex_title);
        mAgeTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_age_title);
        mBirthdatTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_birthday_title);
        mLocationTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_location_title);
        mPhoneTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_phone_title);
        mClientTypeTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_client_type_title);

        mPhotoTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_photo_title);
        mPhotoLoadingTitle = (TextView) findViewById(R.id.mrim_contact_info_contact_photo_loading);
    }
    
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
    
    /**
     * Downloads the contact's photo on a background thread. onPostExecute then runs on the UI
     * thread to put the bitmap in the avatar view or show the no-photo text.
     */
    private class HttpGetContactImage extends AsyncTask<Void, Void, Bitmap> {

        private String mImageUrl;
        
        public HttpGetContactImage(String url) {
            mImageUrl = url;
        }
        
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap result = null;
            // A new client is created for each download, and the finally block shuts down its
            // connection manager after success and failure alike.
            HttpClient httpclient = new DefaultHttpClient();
            
            try {
                HttpGet httpGet = new HttpGet(mImageUrl);
                
                HttpResponse response = httpclient.execute(httpGet);
                int statusCode = response.getStatusLine().getStatusCode();
                response.getEntity().getContentLength();
                // Only an HTTP 200 response is decoded. Any other status, any exception, or data
                // BitmapFactory cannot decode leaves result null.
                if (statusCode == HttpStatus.SC_OK) {
                    InputStream instream = response.getEntity().getContent();
                    result = BitmapFactory.decodeStream(instream);
                    instream.close();
                }
            } catch (Exception e) {
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            // On success only the loading label is hidden and the photo title stays. On failure
            // the avatar view is hidden and the loading label now shows no_photo.
            ImageView avatarView = (ImageView) findViewById(R.id.mrim_contact_info_avatar);
            if (result != null) {
                avatarView.setImageBitmap(result);
                mPhotoLoadingTitle.setVisibility(View.GONE);
            } else {
                avatarView.setVisibility(View.GONE);
                mPhotoLoadingTitle.setText(R.string.no_photo);
            }
        }
    }
    
}
