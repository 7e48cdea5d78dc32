/*
 * Lets the user edit up to three phone numbers for a contact and hands them back to the caller.
 * The extras phone0, phone1 and phone2 prefill three text fields. On save, each field is
 * normalized by getRightPhoneNumber and returned under the same key with RESULT_OK, and the screen
 * closes. The static normalizer is also used by the SMS screen to format a contact's stored
 * numbers for its phone list.
 */
package ru.alverex.instantmessanger.mrim.activities.sendsms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.alverex.R;

public class AddContactPhoneActivity extends Activity
{
    /**
     * Приведение номера телефона к международному формату: ведущая "8" заменяется на "+7", иначе при необходимости добавляется "+".
     * 
     * @param phoneNumber
     *            - строка с номером телефона
     * @return Полученный номер или null, если строка пустая
     */
    public static String getRightPhoneNumber( String phoneNumber )
    {
        // Stays null for null or empty input, so an empty field comes back to the caller as a null
        // extra rather than an empty string.
        String res = null;
        if ( phoneNumber != null && phoneNumber.length() > 0 )
        {
            StringBuffer sb = new StringBuffer();
            // Example: "89161234567" becomes "+79161234567", "79161234567" becomes "+79161234567",
            // and "+79161234567" is returned unchanged.
            if ( phoneNumber.startsWith( "8" ) )
            {
                sb.append( "+7" );
                sb.append( phoneNumber.substring( 1 ) );
            }
            else
            {
                if ( !phoneNumber.startsWith( "+" ) )
                {
                    sb.append( '+' );
                }
                sb.append( phoneNumber );
            }
            res = sb.toString();
        }
        return res;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.add_phone );

        Intent passedIntent = getIntent();
        // An extra the caller left out leaves the matching field untouched.
        String phone0 = passedIntent.getStringExtra( "phone0" );
        if ( phone0 != null )
        {
            EditText phone0Et = (EditText) findViewById( R.id.add_phone_phone_0 );
            phone0Et.setText( phone0 );
        }
        String phone1 = passedIntent.getStringExtra( "phone1" );
        if ( phone1 != null )
        {
            EditText phone1Et = (EditText) findViewById( R.id.add_phone_phone_1 );
            phone1Et.setText( phone1 );
        }
        String phone2 = passedIntent.getStringExtra( "phone2" );
        if ( phone2 != null )
        {
            EditText phone2Et = (EditText) findViewById( R.id.add_phone_phone_2 );
            phone2Et.setText( phone2 );
        }

        Button saveButton = (Button) findViewById( R.id.add_phone_save );
        saveButton.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                Intent resultIntent = new Intent();

                // The fields are read at click time, so whatever the user typed after onCreate is
                // what gets returned.
                resultIntent.putExtra( "phone0", getRightPhoneNumber( ( (EditText) findViewById( R.id.add_phone_phone_0 ) ).getText().toString() ) );
                resultIntent.putExtra( "phone1", getRightPhoneNumber( ( (EditText) findViewById( R.id.add_phone_phone_1 ) ).getText().toString() ) );
                resultIntent.putExtra( "phone2", getRightPhoneNumber( ( (EditText) findViewById( R.id.add_phone_phone_2 ) ).getText().toString() ) );

                setResult( RESULT_OK, resultIntent );
                finish();
            }
        } );
    }
}
