/*
 * Collects contact search criteria from a form and hands them back to the calling activity as
 * Intent extras. onCreate inflates the layout and attaches one listener to both buttons. Start
 * builds the extras in getRequestParamsIntent, sets RESULT_OK and finishes. Cancel finishes
 * without setting a result. The text fields are always stored, even when empty, while sex and the
 * two age bounds are stored only when a value is chosen.
 */
package ru.alverex.instantmessanger.mrim.activities.anketa;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ru.alverex.R;

public class MrimSearchContacts extends Activity {
    
    /**
     * Extra keys used by getRequestParamsIntent to store form values in the result Intent.
     */
    public final static String RESULT_USER = "user";
    public final static String RESULT_DOMAIN = "domain";
    public final static String RESULT_NICKNAME = "nickname";
    public final static String RESULT_FIRSTNAME = "firstname";
    public final static String RESULT_LASTNAME = "lastname";
    public final static String RESULT_SEX = "sex";
    public final static String RESULT_DATE1 = "date1";
    public final static String RESULT_DATE2 = "date2";
    public final static String RESULT_ONLINE = "online";
    public final static String RESULT_STATUS = "status";
    
    public final static String RESULT_UNICODE = "unicode";
    public final static String RESULT_COUNTRY_ID = "countryid";
    public final static String RESULT_CITY_ID = "citiid";
    public final static String RESULT_ZODIAC = "zodiac";
    public final static String RESULT_BIRTHDAY = "birthday";
    public final static String RESULT_BIRTHDAY_DAY = "bday";
    public final static String RESULT_BIRTHDAY_MONTH = "bmonth";
    
    /**
     * A single listener serves both buttons and tells them apart by view id.
     */
    private View.OnClickListener mOnActionListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                // Start returns the form's search parameters; cancel only closes the screen.
                case R.id.find_contact_start: {
                    setResult(RESULT_OK, getRequestParamsIntent());
                    finish();
                    break;
                }
                case R.id.find_contact_cancel: {
                    finish();
                    break;
                }
            }
        }
    };
    
    /**
     * Returns 0 when the text cannot be parsed as an int. For example, "" or "abc" give 0, "25"
     * gives 25 and "-3" gives -3. Callers treat any value of 0 or less as not set.
     */
    private int getNumberSafe(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {}
        return result;
    }
    
    /**
     * Reads each form control and stores its value under the matching RESULT_ key. The caller can
     * tell an unset sex or age bound by the missing key.
     */
    private Intent getRequestParamsIntent() {
        Resources resources = getResources();
        Intent result = new Intent();
        
        // user
        EditText userView = (EditText) findViewById(R.id.mrim_find_contact_name_edit);
        String userValue = userView.getText().toString();
        result.putExtra(MrimSearchContacts.RESULT_USER, userValue);
        
        // domain
        Spinner domainValue = (Spinner) findViewById(R.id.mrim_find_contact_domen_value);
        int domenPos = domainValue.getSelectedItemPosition();
        String[] domains = resources.getStringArray(R.array.entryvalues_domains);
        // The spinner position indexes the domain array directly. The spinner's entries must match
        // entryvalues_domains in count and order, and a position of -1 (no selection) would throw.
        String domainValueStr = domains[domenPos];
        result.putExtra(MrimSearchContacts.RESULT_DOMAIN, domainValueStr);
        
        // nickname
        EditText nicknameView = (EditText) findViewById(R.id.mrim_find_contact_nickname_value);
        String nicknameValue = nicknameView.getText().toString();
        result.putExtra(MrimSearchContacts.RESULT_NICKNAME, nicknameValue);
        
        // firstname
        EditText firstnameView = (EditText) findViewById(R.id.mrim_find_contact_name_value);
        String firstnameValue = firstnameView.getText().toString();
        result.putExtra(MrimSearchContacts.RESULT_FIRSTNAME, firstnameValue);
        
        // lastname
        EditText lastnameView = (EditText) findViewById(R.id.mrim_find_contact_surname_value);
        String lastnameValue = lastnameView.getText().toString();
        result.putExtra(MrimSearchContacts.RESULT_LASTNAME, lastnameValue);
        
        // sex
        Spinner genderValue = (Spinner) findViewById(R.id.mrim_find_contact_gender_value);
        int genderPos = genderValue.getSelectedItemPosition();
        // Position 0 means no gender filter, so the key is left out. Other positions are sent as
        // their own index.
        if (genderPos > 0) {
            // 1 - man, 2 - female
            String sex = String.valueOf(genderPos);
            result.putExtra(MrimSearchContacts.RESULT_SEX, sex);
        }
        
        // age min
        EditText ageMinValueView = (EditText) findViewById(R.id.mrim_find_contact_age_min_value);
        String ageMinValueStr = ageMinValueView.getText().toString();
        int ageMinValue = getNumberSafe(ageMinValueStr);
        // For example, "25" stores date1 "25", and "007" is stored as "7". Empty, zero, negative
        // or non-numeric input leaves date1 out.
        if (ageMinValue > 0) {
            String date1 = String.valueOf(ageMinValue);
            result.putExtra(MrimSearchContacts.RESULT_DATE1, date1);
        }
        
        // age max
        EditText ageMaxValueView = (EditText) findViewById(R.id.mrim_find_contact_age_max_value);
        String ageMaxValueStr = ageMaxValueView.getText().toString();
        int ageMaxValue = getNumberSafe(ageMaxValueStr);
        // Follows the same rule as the minimum, under date2. The two bounds are stored
        // independently of each other.
        if (ageMaxValue > 0) {
            String date2 = String.valueOf(ageMaxValue);
            result.putExtra(MrimSearchContacts.RESULT_DATE2, date2);
        }
        
        return result;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.mrim_find_contact);
        
        Button startSearch = (Button) findViewById(R.id.find_contact_start);
        Button cancelSearch = (Button) findViewById(R.id.find_contact_cancel);
        
        // Both buttons share mOnActionListener, which chooses the action by view id.
        startSearch.setOnClickListener(mOnActionListener);
        cancelSearch.setOnClickListener(mOnActionListener);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
}
