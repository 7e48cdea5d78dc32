/*
 * Composes an SMS to an MRIM contact and returns the chosen phone and text to the caller. Once the
 * service is ready, the contact's phones are normalized into a spinner. If there are none, a
 * dialog offers to add them through AddContactPhoneActivity; its result is joined into a comma
 * list and passed to the service, and a progress dialog stays up until the service answers for
 * this contact. A text watcher keeps a limit of 141 characters, or 41 once any Cyrillic letter
 * appears, and updates both a counter and a length filter. Sending puts the selected phone and the
 * text, cut to the same limit, into the result intent and finishes.
 */
package ru.alverex.instantmessanger.mrim.activities.sendsms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ru.alverex.R;
import ru.alverex.instantmessanger.IMServiceConnectedActivity;
import ru.alverex.instantmessanger.mrim.MRIMContact;
import ru.alverex.instantmessanger.mrim.MRIMProfile;
import ru.alverex.instantmessanger.mrim.activities.smileys.IMSmilesSelectActivity;

public class MRIMSendSms extends IMServiceConnectedActivity
{
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private static final int START_ACTIVITY_FOR_RESULT_CHOOSE_SMILE = 1;

    private static final int START_ACTIVITY_FOR_RESULT_PHONES = 2;

    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int DIALOG_NO_PHONE = 1;

    private static final int DIALOG_PHONES_MODIFICATION_UNSUCCESS = 2;

    /**
     * Current length limit, 141 or 41; it appears after the slash in the counter and is used by
     * the input filter.
     */
    private int mMaxSymbolsCount;

    /**
     * Non-null only while a phone save is waiting for the service's reply in
     * handleMessageFromSerivce.
     */
    private ProgressDialog mProgressDialog;

    private Spinner mChosePhone;

    private EditText mMessageText;

    private TextView mSMSSymbolsCounter;

    private String mPresetMessage;

    private String mMrimProfileId;

    private String mMrimContactId;

    private MRIMProfile mMrimProfile;

    private MRIMContact mMrimContact;

    /**
     * Normalized phones in spinner order, so the selected position indexes straight into this
     * array; it stays null until the contact has at least one phone.
     */
    private String[] mSpinnerValues;

    // По умолчанию алфавит позволяет использовать англ.
    // Если будет напечатана хоть одна рус. буква, счетчик сбросит свои показатели
    private boolean mEnLocale = true;

    private View.OnClickListener mOnAddSmileClickListener = new View.OnClickListener()
    {
        public void onClick( View v )
        {
            Intent smilesIntent = new Intent( MRIMSendSms.this, IMSmilesSelectActivity.class );
            startActivityForResult( smilesIntent, START_ACTIVITY_FOR_RESULT_CHOOSE_SMILE );

        }
    };

    private View.OnClickListener mOnSendSmsClickListener = new View.OnClickListener()
    {
        public void onClick( View v )
        {

            Intent resultIntent = new Intent();

            // The position is negative when the spinner has no selection. Either that or a null
            // array means there is nothing to send to, so the user is offered to add a phone
            // instead.
            int smsIndex = mChosePhone.getSelectedItemPosition();
            if ( mSpinnerValues == null || smsIndex < 0 )
            {
                showDialog( DIALOG_NO_PHONE );
                return;
            }

            resultIntent.putExtra( "phone", mSpinnerValues[smsIndex] );
            // The text goes through getStringSMSSize, so what is sent never exceeds the limit that
            // matches its letters.
            resultIntent.putExtra( "message", getStringSMSSize( mMessageText.getText().toString() ) );

            setResult( RESULT_OK, resultIntent );

            finish();
        }
    };

    private View.OnClickListener mOnAddPhoneClickListener = new View.OnClickListener()
    {
        public void onClick( View v )
        {
            startAddPhoneActivity();
        }
    };

    private class SymbolsCounterTextWatcher implements TextWatcher
    {
        /**
         * A single buffer is reused for the counter text and cleared on each change.
         */
        private StringBuffer sb = new StringBuffer();

        /**
         * Scans from the end and stops at the first Cyrillic letter found; Ё and ё are tested on
         * their own because they lie outside the А–я range. For example, "Hello" keeps 141, while
         * "Hello мир" gives 41.
         */
        private void actualSMSSize( Editable text )
        {
            mEnLocale = true;
            mMaxSymbolsCount = 141;
            int strLen = text.length();
            while ( --strLen >= 0 )
            {
                char currentSymbol = text.charAt( strLen );
                if ( currentSymbol >= 'А' && currentSymbol <= 'я' || currentSymbol >= 'а' && currentSymbol <= 'я' || currentSymbol == 'ё' || currentSymbol == 'Ё' )
                {
                    mEnLocale = false; // Меняем локаль на рус.
                    mMaxSymbolsCount = 41; // Устанавливаем максимальную длину сообщения
                    break;
                }
            }
        }

        public void afterTextChanged( Editable s )
        {
            // The flag and limit are computed first, and the filter and counter are then built
            // from them.
            actualSMSSize( s );
            setMessageTextAccordingToLocale();

            sb.setLength( 0 );
            // For example, "Hi" shows "2/141". The counter and the input filter follow the new
            // limit here; the filter is also set from mEnLocale in onStart and onResume.
            sb.append( s.length() ).append( '/' ).append( mMaxSymbolsCount );

            mSMSSymbolsCounter.setText( sb );
        }

        public void beforeTextChanged( CharSequence s, int start, int count, int after )
        {
        }

        public void onTextChanged( CharSequence s, int start, int before, int count )
        {
        }
    }

    // FIXME: ИЗМЕНИТЬ ВЫРЕЗАНИЕ ИЕРОГЛИФОВ НА ВЫРЕЗАНИЕ ПРИ ИЗМЕНЕНИИ ТЕКСТА
    private String getStringSMSSize( String paramStr )
    {
        // This is the same limit rule as the watcher's, applied to the preset message and to the
        // text sent. A text of 200 Latin characters keeps its first 141; a text with any Cyrillic
        // letter keeps at most 41.
        int msgLimit = 141;

        int strLen = paramStr.length();

        while ( --strLen >= 0 )
        {
            char currentSymbol = paramStr.charAt( strLen );
            if ( currentSymbol >= 'А' && currentSymbol <= 'я' || currentSymbol >= 'а' && currentSymbol <= 'я' || currentSymbol == 'ё' || currentSymbol == 'Ё' )
            {
                msgLimit = 41;
                break;
            }
        }

        // Если количество символов превысит максимальное, то вернем порезанную строку
        if ( paramStr.length() > msgLimit )
        {
            return paramStr.substring( 0, msgLimit );
        }

        return paramStr;
    }

    /*
     * Смена соответсвующей СМС локали
     */
    private void setMessageTextAccordingToLocale()
    {
        // The limit is derived from mEnLocale alone, so onStart and onResume restore the filter
        // that matches whatever the watcher last found. The new array replaces any filters set
        // earlier, which leaves only this length filter.
        mMaxSymbolsCount = mEnLocale ? 141 : 41;
        // Установка запрета на кол. символов в EditText
        InputFilter[] filters = { new InputFilter.LengthFilter( mMaxSymbolsCount ) };
        mMessageText.setFilters( filters );
    }

    private void setSpinnerValues()
    {
        // The adapter is replaced only when phones exist. With none, the previous adapter and
        // mSpinnerValues stay as they were and the no-phone dialog is shown.
        int length = mMrimContact.getPhonesCount();

        if ( length != 0 )
        {
            mSpinnerValues = new String[length];
            String[] phones = mMrimContact.getPhones();
            int i = 0;
            for ( i = 0; i < length; i++ )
            {
                // Each stored number is shown and sent in its +-prefixed form; for example,
                // "84951234567" appears as "+74951234567".
                mSpinnerValues[i] = AddContactPhoneActivity.getRightPhoneNumber( phones[i] );
            }

            ArrayAdapter adapter = new ArrayAdapter( this, android.R.layout.simple_spinner_item, mSpinnerValues );
            adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            mChosePhone.setAdapter( adapter );
        }
        else
        {
            showDialog( DIALOG_NO_PHONE );
        }
    }

    /**
     * Запускает активити редактирования телефонов контакта.
     */
    private void startAddPhoneActivity()
    {
        Intent addPhoneIntent = new Intent( this, AddContactPhoneActivity.class );
        // If the contact has not been loaded yet, the editor opens with empty fields.
        if ( mMrimContact != null )
        {
            String[] phones = mMrimContact.getPhones();

            if ( phones != null )
            {
                // Keys phone0, phone1, and so on are built by cutting the buffer back to "phone"
                // before each index is appended. The editor reads only the first three.
                StringBuffer sb = new StringBuffer( "phone" );
                int bufLength = sb.length();
                for ( int i = 0, n = phones.length; i < n; i++ )
                {
                    sb.setLength( bufLength );
                    sb.append( i );
                    addPhoneIntent.putExtra( sb.toString(), phones[i] );
                }
            }
        }

        startActivityForResult( addPhoneIntent, START_ACTIVITY_FOR_RESULT_PHONES );
    }

    // EFFECTS: создает и заполняет список телефонов MRIMContact
    // HACK: можно перенести в MRIMContact - ?
    @Override
    protected void handleIMServiceConnectedAndInitialized()
    {
        // The profile and contact are looked up by the ids from the starting intent only now,
        // because both come from the connected service.
        mMrimProfile = (MRIMProfile) mIMService.getImProfile( 1, mMrimProfileId );
        mMrimContact = (MRIMContact) mMrimProfile.getImContact( mMrimContactId );

        setSpinnerValues();
    }

    @Override
    protected void handleMessageFromSerivce( Message msg )
    {
        switch ( msg.what )
        {
            case 20:

                MRIMContact contact = (MRIMContact) msg.obj; // пришло обновление телефона на сервере
                msg.obj = null;

                // Only the reply for the contact whose phones were saved in onActivityResult is
                // handled; replies for other contacts are ignored.
                if ( contact.equals( mMrimContact ) )
                {

                    // The progress dialog shown after a save is closed whatever the outcome.
                    if ( mProgressDialog != null )
                    {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    if ( msg.arg1 == 0 )
                    { // 0 - success

                        // Заполняем спинер телефонами
                        setSpinnerValues();
                    }
                    else
                    {
                        // On failure the spinner keeps the phones it had before.
                        showDialog( DIALOG_PHONES_MODIFICATION_UNSUCCESS );
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            case START_ACTIVITY_FOR_RESULT_CHOOSE_SMILE:
                // Any result other than cancel counts as a choice. The pattern is appended at the
                // end of the text, which runs the watcher and updates the counter.
                if ( resultCode != RESULT_CANCELED )
                {
                    CharSequence smileyPattern = data.getCharSequenceExtra( "smileyPattern" );

                    if ( smileyPattern != null )
                    {
                        mMessageText.append( smileyPattern );
                    }
                }
                break;

            case START_ACTIVITY_FOR_RESULT_PHONES:

                if ( resultCode == RESULT_CANCELED )
                { // Юзер отказался от добавления номера - выходим
                    finish();
                    break;
                }

                String phone0 = data.getStringExtra( "phone0" );
                String phone1 = data.getStringExtra( "phone1" );
                String phone2 = data.getStringExtra( "phone2" );

                // Составляем строку с телефонами
                StringBuffer sb = new StringBuffer();
                // Empty or missing numbers are skipped, and a comma goes only between the ones
                // kept. For example, phone0 "+79161234567", phone1 null and phone2 "+74951234567"
                // give "+79161234567,+74951234567"; three empty fields give an empty string.
                if ( phone0 != null && phone0.length() > 0 )
                {
                    sb.append( phone0 );
                }
                if ( phone1 != null && phone1.length() > 0 )
                {
                    if ( sb.length() > 0 )
                    {
                        sb.append( ',' );
                    }
                    sb.append( phone1 );
                }
                if ( phone2 != null && phone2.length() > 0 )
                {
                    if ( sb.length() > 0 )
                    {
                        sb.append( ',' );
                    }
                    sb.append( phone2 );
                }

                // Просим сервис изменить телефоны контакта
                mIMService.handleMrimContactPhonesModified( mMrimProfile, mMrimContact, sb.toString() );

                Resources r = getResources();
                // Indeterminate progress dialog; handleMessageFromSerivce dismisses it when the
                // service answers for this contact.
                mProgressDialog = ProgressDialog.show( this, r.getString( R.string.string_mailru_mobile_agent ), r.getString( R.string.saving ), true );

                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Intent passedIntent = getIntent();
        // Caller's extras: the profile and contact ids used once the service connects, and an
        // optional preset text.
        mMrimProfileId = passedIntent.getStringExtra( "profileid" );
        mMrimContactId = passedIntent.getStringExtra( "contactid" );
        mPresetMessage = passedIntent.getStringExtra( "message" );

        setContentView( R.layout.sendsms );

        mMessageText = (EditText) findViewById( R.id.send_sms_message_text );
        mMessageText.addTextChangedListener( new SymbolsCounterTextWatcher() );
        mChosePhone = (Spinner) findViewById( R.id.send_sms_phone_number );
        mSMSSymbolsCounter = (TextView) findViewById( R.id.send_sms_symbols_left );

        Button addSmiley = (Button) findViewById( R.id.send_sms_add_smiley_button );
        addSmiley.setOnClickListener( mOnAddSmileClickListener );
        Button sendButton = (Button) findViewById( R.id.send_sms_send_button );
        sendButton.setOnClickListener( mOnSendSmsClickListener );
        Button addPhoneButton = (Button) findViewById( R.id.send_sms_add_phone_button );
        addPhoneButton.setOnClickListener( mOnAddPhoneClickListener );

        if ( mPresetMessage != null && mPresetMessage.length() > 0 )
        {
            // The length filter is not installed yet, so the preset text is cut to its
            // limit here. Setting it also runs the watcher, which fills the counter.
            mMessageText.setText( getStringSMSSize( mPresetMessage ) );
        }
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Resources r = getResources();
        Dialog result = null;

        switch ( id )
        {
            case DIALOG_NO_PHONE:
                // The dialog can't be cancelled, so the user must choose: yes opens the phone
                // editor, and no closes the whole SMS screen.
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setMessage( r.getString( R.string.send_sms_no_phones ) ).setCancelable( false ).setPositiveButton( r.getString( R.string.yes ), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        startAddPhoneActivity();
                    }
                } ).setNegativeButton( r.getString( R.string.no ), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        dialog.cancel();
                        finish();
                    }
                } );
                result = builder.create();
                break;
            case DIALOG_PHONES_MODIFICATION_UNSUCCESS:

                AlertDialog.Builder builder1 = new AlertDialog.Builder( this );
                // The dialog only informs the user; the activity stays open with its current
                // phones.
                builder1.setMessage( r.getString( R.string.send_sms_phone_modification_error ) ).setCancelable( false ).setPositiveButton( r.getString( R.string.ok ), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        dialog.cancel();
                    }
                } );

                result = builder1.create();
                break;
            default:
                break;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Reinstalls the length filter from the remembered locale each time the screen comes back
        // to the foreground.
        setMessageTextAccordingToLocale();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // This must run before the counter below, so that mMaxSymbolsCount is 141 or 41 instead of
        // its initial 0.
        setMessageTextAccordingToLocale();

        // An empty field may never have triggered the watcher, so the counter is written here, for
        // example "0/141".
        if ( mMessageText.length() == 0 )
        {
            StringBuffer sb = new StringBuffer();
            sb.append( '0' ).append( '/' ).append( mMaxSymbolsCount );
            mSMSSymbolsCounter.setText( sb );
        }
    }
}
