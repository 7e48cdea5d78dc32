/*
 * Runs as a sticky Android service that owns every IM profile and every open chat session. Type 1
 * profiles are built as MRIM and type 2 as ICQ. It is the callback target for the profiles,
 * protocol plugins, file transfer protocols and IMSettingsManager. Events come in through the
 * handle methods and go out through sendMessageToListeners, which posts a Message with a numeric
 * what code to each registered Handler, and through status-bar notifications, vibration and TMedia
 * sounds. Startup is a chain: initialize loads global settings, handleGlobalSettingsLoaded loads
 * profiles, handleIMProfilesLoaded loads their contact lists, and
 * handleImProfilesContactListsLoaded marks the service ready, connects profiles and replays the
 * force-close dump. Shutdown mirrors this: startShutdown saves contact lists and
 * handleImProfilesContactListsSaved disconnects and clears everything.
 */
package ru.alverex.instantmessanger;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import ru.alverex.R;
import ru.alverex.StatisticGlobals;
import ru.alverex.instantmessanger.activities.contactlist.ContactListAction;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActionConnectingFailed;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActionHandeStatServerResponse;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActionHandleIcqAuthorizationRequest;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActionHandleMrimAuthRequest;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActionIMProfileConnectingTimeout;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActionImProfileInvalideLoginOrPassword;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActivity;
import ru.alverex.instantmessanger.activities.main.NotificationActivity;
import ru.alverex.instantmessanger.icq.ICQChatSession;
import ru.alverex.instantmessanger.icq.ICQContact;
import ru.alverex.instantmessanger.icq.ICQMessage;
import ru.alverex.instantmessanger.icq.ICQProfile;
import ru.alverex.instantmessanger.icq.ICQProtocolPlugin;
import ru.alverex.instantmessanger.icq.ICQRequestContextFullContactInfo;
import ru.alverex.instantmessanger.icq.activities.ICQChatActivity;
import ru.alverex.instantmessanger.icq.filetransfer.ICQFileReceiverProtocol;
import ru.alverex.instantmessanger.icq.filetransfer.ICQFileSenderProtocol;
import ru.alverex.instantmessanger.mrim.MRIMChatSession;
import ru.alverex.instantmessanger.mrim.MRIMContact;
import ru.alverex.instantmessanger.mrim.MRIMContactInfo;
import ru.alverex.instantmessanger.mrim.MRIMMessage;
import ru.alverex.instantmessanger.mrim.MRIMProfile;
import ru.alverex.instantmessanger.mrim.MRIMProtocolPlugin;
import ru.alverex.instantmessanger.mrim.activities.MrimChatActivity;
import ru.alverex.instantmessanger.mrim.activities.MrimChatHistory;
import ru.alverex.instantmessanger.mrim.filetransfer.FileReceiverProtocol;
import ru.alverex.instantmessanger.mrim.filetransfer.FileSenderProtocol;
import ru.alverex.util.ErrorReporter;

/**
 * The service also registers itself, in initializeSharedPreferences, as a listener on the default
 * shared preferences, so changes made in a settings screen take effect here without a restart.
 */
public class IMService extends Service implements IMServiceInterface, SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Sent by onStart and onStartCommand when the start intent is not a control action and
     * mIsImServiceStarted is true. Since onCreate sets that flag, a normal first start also sends
     * this action rather than the other one.
     */
    public static final String BROADCAST_INTENT_IMSERVICE_ALREADY_STARTED = "ru.alverex.instantmessanger.IMServiceAlreadyStarted";
    /**
     * Sent only when mIsImServiceStarted is false. Only shutdown() clears that flag, so this goes
     * out when a start arrives after shutdown ran while the process is still alive.
     */
    public static final String BROADCAST_INTENT_IMSERVICE_HAS_STARTED = "ru.alverex.instantmessanger.IMServiceHasStarted";

    /**
     * Returned from onBind. In-process clients cast it to LocalBinder and call getService to get
     * direct access to this instance.
     */
    private final Binder binder = new LocalBinder();

    private IMSettingsManager mImSettingsManager;

    private SharedPreferences mSharedPreferences;

    /**
     * Message store. Sent and received messages are put here, and onDestroy shuts it down.
     */
    private IMMessageHistory mIMessageHistory;
    /**
     * Created lazily on the first startLoadingImContactImage call, which is why onDestroy checks
     * it for null before shutting it down.
     */
    private IMContactImageLoader mImContactImageLoader;

    /**
     * Handlers that receive every event. registerListener skips duplicates, and
     * sendMessageToListeners locks this vector while posting.
     */
    private final Vector<Handler> imServiceListeners = new Vector<Handler>();

    /**
     * Set true in onCreate and cleared only by shutdown(). It decides which start broadcast
     * onStart and onStartCommand send.
     */
    private boolean mIsImServiceStarted;
    /**
     * Becomes true only in handleImProfilesContactListsLoaded, after profiles and their contact
     * lists are loaded.
     */
    private boolean mIsImServiceInitialized;

    private NotificationManager mNotificationManager;
    /**
     * Ongoing notification rebuilt by updateNotificationBar. startForegroundCompat passes it to
     * startForeground, so it must be built before that call.
     */
    private Notification mNotification;
    /**
     * Created only in showMrimFileTransferStartedNotification. Until then
     * updateFileTransferNotification does nothing, and later updates reuse and modify this same
     * object.
     */
    private Notification mFileTransferNotification;

    private MRIMProtocolPlugin mMrimProtocolPlugin;
    private ICQProtocolPlugin mIcqProtocolPlugin;

    /**
     * Icon of the last ongoing notification posted. In the no-unread branch of
     * updateNotificationBar it prevents reposting when the icon has not changed.
     */
    private int mLastNotificationBarIcon;

    /**
     * The service uses three notification slots: the ongoing status or unread notification, one
     * alert at a time, and one file-transfer notification shared by sends and receives.
     */
    private static final int NOTIFICATION_ID_ONGOING_SERVICE = 1;

    /**
     * Each new alert cancels this slot first, so only the newest alert stays visible.
     */
    private static final int NOTIFICATION_ID_ALERT = 2;
    private static final int NOTIFICATION_ID_FILE_TRANSFER_SEND = 3;

    /**
     * Toggled by the contact list screen through setContactListActivityActive and
     * setContactListActivityInactive. While it is true, most alert handlers skip the status-bar
     * notification and rely on listeners and the delayed-action queue.
     */
    private boolean mIsContactListActivityActive;

    /**
     * Mirrors the micropost_notification preference. handleMrimUserBlogStatusReceived turns
     * incoming blog posts into chat messages only while it is true.
     */
    private boolean mMicropostNotifications;
    
    private ScreenStateReceiver mScreenStateReceiver;

    /**
     * When true, updateNotificationBar adds default lights and FLAG_SHOW_LIGHTS to the
     * unread-messages notification.
     */
    private boolean mLightsNotificationIsON;

    /**
     * Vibration preference. vibrate() needs both this flag and mVibratorAllowed to be true.
     */
    private boolean mVibratorIsOn;
    /**
     * Ringer-mode gate. onCreate sets it false only in silent mode, and the
     * DISABLE_SOUNDS_RINGER_MODE intent updates it afterwards.
     */
    private boolean mVibratorAllowed;
    /**
     * Vibration length in milliseconds, parsed from a string preference that defaults to "200".
     */
    private int mVibratorDuration;
    /**
     * The two typing-notification flags are exposed to chat code through
     * getTypingNotificationAcceptSettings and getTypingNotificationSendSettings.
     */
    private boolean mTypingNotificationAccept;
    private boolean mTypingNotificationSend;
    private boolean mSoundsIncomingMessageOn;
    private boolean mSoundsOutgoingMessageOn;
    private boolean mSoundsContactOnlineOn;
    private boolean mSoundsContactOfflineOn;
    private boolean mSoundsDisconnectOn;
    /**
     * Plays named sound events through playEvent, for example "receivedTextMessage" in
     * handleReceivedTextMessage.
     */
    private TMedia ivansuperMedia; 
    private Vibrator mVibrator;

    
    /**
     * Reflection handles for Service.startForeground and stopForeground. Both are null on
     * platforms where getMethod fails, and the compat wrappers then use setForeground.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    private static final Class[] mStartForegroundSignature = new Class[] {int.class, Notification.class };
    private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };
    /**
     * The argument arrays are reused for every reflective invoke, so each call overwrites their
     * slots right before invoking.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * All profiles in load and creation order. handleIMProfilesLoaded replaces this vector, so a
     * reference taken earlier from getImProfiles stops being current after that.
     */
    private Vector<IMProfile> mImProfiles = new Vector<IMProfile>();
    /**
     * Open chat sessions in creation order. Next and previous chat navigation and the unread
     * counts all walk this order.
     */
    private final Vector<IMChatSession> mImChatSessions = new Vector<IMChatSession>();

    private IMNetworkStateReceiver mNetworkStateReceiver;
    private PhoneStateReceiver mPhoneStateReceiver;

    /**
     * Set by startShutdown. It stops updateNotificationBar from posting and makes onDestroy delete
     * the force-close dump.
     */
    private boolean mShutdownStarted = false;

    public static final boolean VERSION_CONTROL_POLICY_ENABLED = true;

    /**
     * Last full contact-info result from handleMetaUserInfoReceived. It stays set until
     * clearCachedICQRequestContextFullContactInfo is called.
     */
    private ICQRequestContextFullContactInfo mCachedICQRequestContextFullContactInfo;
    /**
     * Alerts queued for the contact list screen. Handlers append to it and post what=42, the
     * screen reads it through getContactListDelayedActions, and nothing in this class removes
     * entries.
     */
    private Vector<ContactListAction> mContactListDelayedActions;

    private static final String TAG = "IMService";
    private static final boolean D = false;
    private static final boolean E = true;

    /**
     * Name of the profile-state dump file inside getCacheDir().
     */
    private static final String FORCE_CLOSE_DUMP_NAME = "forceclosedump";

    /**
     * Partial wake lock taken in onCreate. It is not created when the mp_powerfix_wake preference
     * is true.
     */
    private PowerManager.WakeLock mWakeLock;
    private boolean powerFixEnabledWake;

    public static ErrorReporter mErrorReporter;
    public static final boolean ERROR_REPORTER = false;

    /**
     * Wi-Fi lock taken in onCreate. It is not created when the mp_powerfix_wifi preference is
     * true.
     */
    private WifiManager.WifiLock mWiFiLock;
    private boolean powerFixEnabledWifi;
    /**
     * Title and body of the next unread-messages notification. putLastMessage sets them, and
     * updateNotificationBar resets both to a single space after posting.
     */
    private  String lastMsgNick;
    private  String lastMsgText;

    /**
     * Created with the service, so the delayed disconnect task runs on the thread that created the
     * service.
     */
    private Handler mIcqC1ProbeDisconnectIcqProfileHandler = new Handler();

    // Disconnects all connected ICQ profiles when no MRIM profile is connected any more
    private Runnable mIcqC1ProbeDisconnectIcqProfileTask = new Runnable()
    {
	@Override
	public void run()
	{
	    // The check runs when the task fires, not when it is scheduled. If an MRIM profile
	    // reconnects during the delay, the ICQ profiles stay connected.
	    if (getImProfilesConnectedCountByType(1) == 0)
	    {
		final Vector<IMProfile> icqProfiles = getImProfilesByType(2);
		int profilesCount = icqProfiles.size();
		// The loop walks the snapshot from the end. The count is taken once because
		// getImProfilesByType returns a new vector.
		while (--profilesCount >= 0)
		{
		    final IMProfile icqProfile = icqProfiles.elementAt(profilesCount);
		    if (icqProfile.isConnectedToServer())
		    {
			icqProfile.disconnectFromServer();
		    }
		}
	    }
	}
    };

    /**
     * Every bind gets the same LocalBinder. There is no per-intent handling.
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
	return binder;
    }

    /**
     * Local-only binder. It works only for clients in the same process because getService returns
     * the object itself.
     */
    public class LocalBinder extends Binder
    {
	public IMService getService()
	{
	    return IMService.this;
	}
    }

    /**
     * The order of steps matters: the powerfix preferences must be read before acquireWakeLock and
     * lockWiFi, which check them, and the plugins and settings manager exist before any profile
     * work starts.
     */
    @Override
    public void onCreate()
    {
	super.onCreate();

	SharedPreferences preferences;
        preferences  = PreferenceManager.getDefaultSharedPreferences(this);

        // For POWERFIX 
        powerFixEnabledWake = preferences.getBoolean(
                "mp_powerfix_wake", false);
        powerFixEnabledWifi = preferences.getBoolean(
                "mp_powerfix_wifi", false);

	// With mp_powerfix_wake true, no lock is created and mWakeLock stays null. releaseWakeLock
	// checks the same flag.
	acquireWakeLock();

	mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	try
	{
	    // getMethod on the runtime class finds the public methods Service inherits. If either
	    // lookup throws NoSuchMethodException, both handles are nulled so the wrappers
	    // consistently use the old API.
	    mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
	    mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
	}
	catch (NoSuchMethodException e)
	{
	    mStartForeground = mStopForeground = null;
	}

	// Both plugins get this service as their context and callback target and are later returned by
	// getIcqProtocolPlugin and getMrimProtocollugin.
	mMrimProtocolPlugin = new MRIMProtocolPlugin(this);
	mIcqProtocolPlugin = new ICQProtocolPlugin(this);

	mImSettingsManager = new IMSettingsManager(this);

	// Like the wake lock, the Wi-Fi lock is skipped when its powerfix preference is true.
	lockWiFi();

	//Инициализация и получение инстанса класса ДЛЯ ОПОВЕЩЕНИЙ
        ivansuperMedia = new TMedia(this);
   
	mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

	mIMessageHistory = new IMMessageHistory(this);

	// From here until shutdown(), onStart and onStartCommand send the already-started broadcast.
	mIsImServiceStarted = true;

	final AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	final int state = audiomanager.getRingerMode();

	// Only silent mode blocks vibration. Vibrate and normal modes both allow it. Later ringer
	// changes reach the service as DISABLE_SOUNDS_RINGER_MODE intents handled in
	// proceedTargetIntent.
	if (state == AudioManager.RINGER_MODE_SILENT)
	{
	    mVibratorAllowed = false;
	}
	else if (state == AudioManager.RINGER_MODE_VIBRATE)
	{
	    mVibratorAllowed = true;
	}
	else
	{
	    mVibratorAllowed = true;
	}

	// Listens for PHONE_STATE and RINGER_MODE_CHANGED broadcasts. unregisterPhoneStateReceiver
	// undoes this in onDestroy.
	registerPhoneStateReceiver();
	// The network-availability queries read mNetworkStateReceiver, so it must exist before any of
	// them is called.
	registerNetworkStateReceiver();
	// Sets mSharedPreferences and registers this service as its listener. onDestroy unregisters
	// through the same field.
	initializeSharedPreferences();

	// Created last. Any handler that appends a delayed action needs onCreate to have finished.
	mContactListDelayedActions = new Vector<ContactListAction>();
	
	StatisticGlobals.incrementStartupCount(this);
    }

    @Override
    public void onDestroy()
    {
        // Steps are undone roughly in reverse: preference listener and receiver first, then
        // history and image loader shutdown, then notifications, then the locks.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        
        unregisterPhoneStateReceiver();

        mIMessageHistory.shutdown();
        if (mImContactImageLoader != null)
        {
            mImContactImageLoader.shutdown();
        }

        // Passing true to stopForeground removes the ongoing notification, and
        // stopForegroundCompat also cancels this id explicitly.
        stopForegroundCompat(NOTIFICATION_ID_ONGOING_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID_FILE_TRANSFER_SEND);

        releaseWiFi();
        releaseWakeLock();

        // After a user-requested shutdown the dump is deleted, so the next start does not
        // reconnect profiles from it. After any other destroy the file stays and
        // handleImProfilesStateDump replays it.
        if (mShutdownStarted)
        {
            clearImProfilesStateDup();
        }
        // Kills this app's whole process, including any threads the profiles or history started.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    private void vibrate(final int durationMillis)
    {
	// Both flags must be true: mVibratorIsOn comes from the user preference and mVibratorAllowed
	// from the ringer mode.
	if (mVibratorIsOn && mVibratorAllowed)
	{
	    mVibrator.vibrate(durationMillis);
	}
    }

    /**
     * Called once from onCreate. It loads every cached preference flag and registers for later
     * changes.
     */
    private void initializeSharedPreferences()
    {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        mMicropostNotifications = mSharedPreferences.getBoolean("micropost_notification", true);

        mVibratorIsOn = mSharedPreferences.getBoolean("preference_vibro_is_on", true);
        final String vibrationDurationAsString = mSharedPreferences.getString("vibro_duration_preference", "200");
        // Integer.parseInt needs a decimal string, so the default "200" becomes 200 ms.
        mVibratorDuration = Integer.parseInt(vibrationDurationAsString);

        mLightsNotificationIsON = mSharedPreferences.getBoolean("preference_light_notification", true);

        mTypingNotificationAccept = mSharedPreferences.getBoolean("preference_typing_notification_accept", true);
        mTypingNotificationSend = mSharedPreferences.getBoolean("preference_typing_notification_send", true);

        mSoundsIncomingMessageOn = mSharedPreferences.getBoolean("preference_sounds_incoming_message", true);
        mSoundsOutgoingMessageOn = mSharedPreferences.getBoolean("preference_sounds_outgoing_message", true);
        mSoundsContactOnlineOn = mSharedPreferences.getBoolean("preference_sounds_contact_online", true);
        mSoundsContactOfflineOn = mSharedPreferences.getBoolean("preference_sounds_contact_offline", true);
        mSoundsDisconnectOn = mSharedPreferences.getBoolean("preference_sounds_disconnect", true);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key)
    {
	// Each key updates only its own field. The listener is registered only on mSharedPreferences,
	// so the preferences argument and mSharedPreferences refer to the same store.
	if ("micropost_notification".equals(key))
	{
	    mMicropostNotifications = preferences.getBoolean("micropost_notification", true);
	}
	else if ("preference_vibro_is_on".equals(key))
	{
	    mVibratorIsOn = preferences.getBoolean("preference_vibro_is_on", true);
	    if (mVibratorIsOn)
	    {
		// Turning vibration on gives one buzz of the current duration as immediate feedback. It is
		// still blocked in silent ringer mode.
		vibrate(mVibratorDuration);
	    }
	}
	else if ("vibro_duration_preference".equals(key))
	{
	    mVibratorDuration = Integer.parseInt(preferences.getString("vibro_duration_preference", "200"));
	    // A new duration is also tried out at once, for example a change to "500" gives one 500 ms
	    // buzz if vibration is on and allowed.
	    vibrate(mVibratorDuration);
	}
	else if ("preference_light_notification".equals(key))
	{
	    mLightsNotificationIsON = preferences.getBoolean("preference_light_notification", true);
	}
	else if ("preference_typing_notification_accept".equals(key))
	{
	    mTypingNotificationAccept = mSharedPreferences.getBoolean("preference_typing_notification_accept", true);
	}
	else if ("preference_typing_notification_send".equals(key))
	{
	    mTypingNotificationSend = mSharedPreferences.getBoolean("preference_typing_notification_send", true);
	}
	else if ("preference_sounds_incoming_message".equals(key))
	{
	    mSoundsIncomingMessageOn = mSharedPreferences.getBoolean("preference_sounds_incoming_message", true);
	}
	else if ("preference_sounds_outgoing_message".equals(key))
	{
	    mSoundsOutgoingMessageOn = mSharedPreferences.getBoolean("preference_sounds_outgoing_message", true);
	}
	else if ("preference_sounds_contact_online".equals(key))
	{
	    mSoundsContactOnlineOn = mSharedPreferences.getBoolean("preference_sounds_contact_online", true);
	}
	else if ("preference_sounds_contact_offline".equals(key))
	{
	    mSoundsContactOfflineOn = mSharedPreferences.getBoolean("preference_sounds_contact_offline", true);
	}
	else if ("preference_sounds_disconnect".equals(key))
	{
	    mSoundsDisconnectOn = mSharedPreferences.getBoolean("preference_sounds_disconnect", true);
	}
    }

    @Override
    public boolean getTypingNotificationAcceptSettings()
    {
	return mTypingNotificationAccept;
    }

    @Override
    public boolean getTypingNotificationSendSettings()
    {
	return mTypingNotificationSend;
    }

    /**
     * The first step of shutdown. Setting the flag first stops notification updates while profiles
     * go down. The actual teardown happens in shutdown() after handleImProfilesContactListsSaved
     * reports the save.
     */
    @Override
    public final void startShutdown()
    {
	mShutdownStarted = true;
	mImSettingsManager.saveImProfilesContactLists(mImProfiles);
    }

    /**
     * Final stage of shutdown. It disconnects every profile, empties the profile list, clears both
     * state flags and posts what=16 so listeners can close.
     */
    private void shutdown()
    {
        disconnectAllProfilesFromServers();

	mImProfiles.removeAllElements();

	mIsImServiceStarted = false;
	mIsImServiceInitialized = false;
	sendMessageToListeners(16, -1, -1, null);
    }

    /**
     * Starts connecting only profiles that are disconnected and marked connect-at-startup.
     * Profiles are visited from the end of the list.
     */
    private void connectImProfilesAtStartup()
    {
	final Vector<IMProfile> profiles = mImProfiles;
	int profilesCount = profiles.size();
	while (--profilesCount >= 0)
	{
	    // The try is inside the loop, so an IOException from one profile is logged and the
	    // remaining profiles are still tried.
	    try
	    {
		final IMProfile imProfile = profiles.elementAt(profilesCount);
		if (!imProfile.isConnectedToServer() && imProfile.isConnectAtStartup())
		{
		    profiles.elementAt(profilesCount).startConnectintToServer();
		}
	    }
	    catch (final IOException e)
	    {
		Log.e(TAG, e.getMessage());
	    }
	}
    }

    @Override
    public final boolean isImServiceInitialized()
    {
	return mIsImServiceInitialized;
    }

    /**
     * Starts the load chain. The settings manager loads global settings, and
     * handleGlobalSettingsLoaded then asks it to load profiles.
     */
    @Override
    public final void initialize()
    {
	mImSettingsManager.loadGlobalSettings();
    }

    @Override
    public void registerListener(final Handler listener)
    {
	// The contains check makes repeated registration harmless, so each Handler gets one Message
	// per event.
	if (!imServiceListeners.contains(listener))
	{
	    imServiceListeners.addElement(listener);
	}
    }

    @Override
    public void unregisterListener(final Handler listener)
    {
	imServiceListeners.removeElement(listener);
    }

    /**
     * The profile type chooses the session class: 1 builds MRIMChatSession and 2 builds
     * ICQChatSession. An existing session is not looked up first, so callers such as
     * handleMrimUserBlogStatusReceived call getImChatSession before this.
     */
    @Override
    public IMChatSession createNewImChatSession(final int imProfileType, final String imProfileId, final String imContactId)
    {
	IMChatSession chatSession = null;

	switch (imProfileType)
	{
	case 1:
	    {
		final IMProfile imProfile = getImProfile(imProfileType, imProfileId);
		if (imProfile != null)
		{
		    final IMContact imContact = imProfile.getImContact(imContactId);
		    if (imContact != null)
		    {
			chatSession = new MRIMChatSession(this, (MRIMProfile) imProfile, (MRIMContact) imContact, this);
		    }
		}
	    }
	break;

	case 2:
	    {
		final IMProfile imProfile = getImProfile(imProfileType, imProfileId);
		if (imProfile != null)
		{
		    final IMContact imContact = imProfile.getImContact(imContactId);
		    if (imContact != null)
		    {
			chatSession = new ICQChatSession(this, (ICQProfile) imProfile, (ICQContact) imContact, this);
		    }
		}
	    }
	break;

	default:
	    break;
	}

	// Only a created session is appended to mImChatSessions and announced with what=5 and the
	// session as obj.
	if (chatSession != null)
	{
	    mImChatSessions.addElement(chatSession);
	    sendMessageToListeners(5, -1, -1, chatSession);
	}

	return chatSession;
    }

    @Override
    public IMProfile createIMProfile(final int imProfileType, final String imProfileId, final String password, final boolean connectAtStartup)
    {
	// Lookup is by type and id. For an existing pair, nothing is created or saved and the password
	// argument is ignored.
	IMProfile imProfile = getImProfile(imProfileType, imProfileId);
	if (imProfile == null)
	{
	    switch (imProfileType)
	    {
	    case 1:
		imProfile = MRIMProfile.createMRIMProfile(this, imProfileType, imProfileId, password);
	    break;
	    case 2:
		imProfile = ICQProfile.createICQProfile(this, imProfileType, imProfileId, password);
	    break;
	    default:
	    break;
	    }

	    // setConnectAtStartup is applied before the profile is added, so the saved list already
	    // contains the flag.
	    imProfile.setConnectAtStartup(connectAtStartup);

	    mImProfiles.addElement(imProfile);

	    sendMessageToListeners(10, -1, -1, imProfile);

	    // The whole profile list is saved, not just the new profile.
	    mImSettingsManager.saveImProfiles(mImProfiles);
	}
	else
	{
	    // Duplicate case: listeners get what=9 with the existing profile, which is also returned.
	    sendMessageToListeners(9, -1, -1, imProfile);
	}
	return imProfile;
    }

    @Override
    public void deleteIMProfile(final IMProfile imProfile)
    {
	final Vector<IMProfile> imProfiles = mImProfiles;

	// Work happens only when the profile was in the list. Its chat sessions are closed first, each
	// announced with what=17, then it is disconnected, announced with what=12 and the list is
	// saved.
	if (imProfiles.remove(imProfile))
	{
	    closeImChatSessionsForImProfile(imProfile.getImProfileType(), imProfile.getImProfileId());

	    imProfile.disconnectFromServer();

	    sendMessageToListeners(12, -1, -1, imProfile);

	    mImSettingsManager.saveImProfiles(imProfiles);
	}
	else
	{
	    // A profile that was not in the list changes nothing and is reported with what=11.
	    sendMessageToListeners(11, -1, -1, imProfile);
	}
    }

    /**
     * Same loop as connectImProfilesAtStartup except that connect-at-startup is ignored, so every
     * disconnected profile starts connecting.
     */
    @Override
    public void startAllProfilesConnectingToServers()
    {
	final Vector<IMProfile> imProfiles = mImProfiles;

	int profilesCount = imProfiles.size();
	while (--profilesCount >= 0)
	{
	    try
	    {
		final IMProfile profile = imProfiles.elementAt(profilesCount);
		if (!profile.isConnectedToServer())
		{
		    imProfiles.elementAt(profilesCount).startConnectintToServer();
		}
	    }
	    catch (final IOException e)
	    {
		Log.e(TAG, e.getMessage());
	    }
	}
    }

    @Override
    public int getImProfilesCountByType(final int imProfileType)
    {
	// Counts profiles whose type equals the argument, for example two MRIM profiles and one ICQ
	// profile give 2 for type 1.
	int profilesCount = 0;

	if (mImProfiles != null)
	{
	    for (int i = 0, count = mImProfiles.size(); i < count; ++i)
	    {
		final IMProfile profile = mImProfiles.get(i);

		if (profile.getImProfileType() == imProfileType)
		{
		    profilesCount += 1;
		}
	    }
	}

	return profilesCount;
    }

    @Override
    public int getImProfilesConnectedCountByType(final int imProfileType)
    {
	int profilesCount = 0;

	if (mImProfiles != null)
	{
	    for (int i = 0, count = mImProfiles.size(); i < count; ++i)
	    {
		final IMProfile profile = mImProfiles.get(i);

		// Counts only profiles of this type that are also connected. The C1 probe code uses this
		// to see whether any MRIM profile is still online.
		if (profile.getImProfileType() == imProfileType && profile.isConnectedToServer())
		{
		    profilesCount += 1;
		}
	    }
	}

	return profilesCount;
    }

    @Override
    public int getImProfilesCount()
    {
	int profilesCount = 0;
	if (mImProfiles != null)
	{
	    profilesCount = mImProfiles.size();
	}
	return profilesCount;
    }

    @Override
    public Vector<IMProfile> getImProfiles()
    {
	return mImProfiles;
    }

    /**
     * Returns a new vector, so callers can loop over it while mImProfiles itself changes.
     */
    @Override
    public Vector<IMProfile> getImProfilesByType(final int imProfileType)
    {
	final Vector<IMProfile> profiles = new Vector<IMProfile>();
	final Vector<IMProfile> imProfiles = mImProfiles;
	for (int counter = 0, count = imProfiles.size(); counter < count; ++counter)
	{
	    final IMProfile profile = imProfiles.elementAt(counter);
	    if (profile.getImProfileType() == imProfileType)
	    {
		profiles.addElement(profile);
	    }
	}

	return profiles;
    }

    /**
     * Scans from the end and returns the first profile whose type and id both match, or null. The
     * id is compared with equals, so case must match.
     */
    @Override
    public IMProfile getImProfile(final int imProfileType, final String imProfileId)
    {
	IMProfile targetProfile = null;
	final Vector<IMProfile> imProfiles = mImProfiles;
	int profilesCount = imProfiles.size();

	while (--profilesCount >= 0)
	{
	    final IMProfile profile = imProfiles.elementAt(profilesCount);
	    if (profile.getImProfileType() == imProfileType && profile.getImProfileId().equals(imProfileId))
	    {
		targetProfile = profile;
		break;
	    }
	}

	return targetProfile;
    }

    @Override
    public void disconnectAllProfilesFromServers()
    {
	final Vector<IMProfile> imProfiles = mImProfiles;

	int profilesCount = imProfiles.size();
	while (--profilesCount >= 0)
	{
	    // Walks the list from the end and tells each profile to disconnect, connected or not.
	    imProfiles.elementAt(profilesCount).disconnectFromServer();
	}
    }

    @Override
    public void clearC1ProbeStatusConnectIfNeedFlag()
    {
	// Every type 2 profile is cast to ICQProfile, which relies on createIMProfile and the loader
	// building only ICQProfile for that type.
	final Vector<IMProfile> icqProfiles = getImProfilesByType(2);
	int profilesCount = icqProfiles.size();
	while (--profilesCount >= 0)
	{
	    ((ICQProfile) icqProfiles.elementAt(profilesCount)).clearC1ProbeStatusConnectIfNeedFlag();
	}
    }

    private void startIcqDiscnnectionTimer()
    {
	// Schedules the disconnect check 120000 ms, or two minutes, later. Each call posts another
	// run, and each run re-checks the MRIM state.
	mIcqC1ProbeDisconnectIcqProfileHandler.postDelayed(mIcqC1ProbeDisconnectIcqProfileTask, 120000L);
    }

    /**
     * Stops at the first connected profile. An empty list gives false, and updateNotificationBar
     * then picks the offline icon.
     */
    private boolean isAnyImProfileConnected()
    {
	boolean result = false;

	final Vector<IMProfile> imProfiles = mImProfiles;
	if (imProfiles != null)
	{
	    for (int counter = 0, count = imProfiles.size(); counter < count; ++counter)
	    {
		if (imProfiles.elementAt(counter).isConnectedToServer())
		{
		    result = true;
		    break;
		}
	    }
	}

	return result;
    }

    /**
     * Same scan as isAnyImProfileConnected but based on isConnecting.
     */
    @Override
    public boolean isAnyImProfileConnecting()
    {
	boolean result = false;

	final Vector<IMProfile> imProfiles = mImProfiles;
	if (imProfiles != null)
	{
	    for (int counter = 0, count = imProfiles.size(); counter < count; ++counter)
	    {
		if (imProfiles.elementAt(counter).isConnecting())
		{
		    result = true;
		    break;
		}
	    }
	}

	return result;
    }

    @Override
    public boolean isAllImProfilesHasNoContacts()
    {
	// Starts true, so no profiles also gives true. A null or empty contact vector counts as having
	// no contacts.
	boolean result = true;

	final Vector<IMProfile> imProfiles = mImProfiles;
	if (imProfiles != null)
	{
	    for (int counter = imProfiles.size(); --counter >= 0;)
	    {
		final Vector<IMContact> imContacts = imProfiles.elementAt(counter).getImContacts();
		if (imContacts != null && imContacts.size() > 0)
		{
		    result = false;
		    break;
		}
	    }
	}

	return result;
    }

    @Override
    public boolean isAnyImProfileHasContacts()
    {
	// The opposite test with a false start. For an empty profile list both this and
	// isAllImProfilesHasNoContacts are consistent with no contacts.
	boolean result = false;

	final Vector<IMProfile> imProfiles = mImProfiles;
	if (imProfiles != null)
	{
	    for (int counter = imProfiles.size(); --counter >= 0;)
	    {
		final Vector<IMContact> imContacts = imProfiles.elementAt(counter).getImContacts();
		if (imContacts != null && imContacts.size() > 0)
		{
		    result = true;
		    break;
		}
	    }
	}

	return result;
    }

    /**
     * Replaces the profile vector with the loaded one and starts loading contact lists. The
     * exception argument is not looked at.
     */
    public void handleIMProfilesLoaded(final Vector<IMProfile> imProfiles, final Exception ex)
    {
	mImProfiles = imProfiles;

	mImSettingsManager.loadIMProfilesContactLists(imProfiles);
    }

    public void handleIMProfilesSaved(final Exception ex)
    {
	sendMessageToListeners(8, -1, -1, null);
    }

    /**
     * The order here is what listeners rely on: what=15, then the initialized flag, then what=1,
     * then startup connections, a C1 probe settings request and finally replay of the force-close
     * dump.
     */
    public void handleImProfilesContactListsLoaded(final Exception ex)
    {
	sendMessageToListeners(15, -1, -1, null);

	mIsImServiceInitialized = true;

	sendMessageToListeners(1, -1, -1, null);

	connectImProfilesAtStartup();

	mImSettingsManager.requestIcqC1PorbeSettings();
	
        try {
        // Replays the saved connection state. Its own lock keeps status-change saves from
        // rewriting the dump while it is read.
        handleImProfilesStateDump();
        } catch (IOException e) {
        // If reading the dump fails, saves are unlocked here, because handleImProfilesStateDump
        // clears the lock only when it finishes normally.
        mSaveDumpLocked=false;
        }
    }

    /**
     * Second stage of shutdown: after what=14 is posted, shutdown() disconnects and clears
     * everything.
     */
    public void handleImProfilesContactListsSaved(final Exception ex)
    {
	sendMessageToListeners(14, -1, -1, null);

	shutdown();
    }

    public void handleIMProfileStatusChanged(final IMProfile imProfile, final int newStatus)
    {
	// Listeners get what=27 with the new status in arg1 and the profile in obj.
	sendMessageToListeners(27, newStatus, -1, imProfile);

	updateNotificationBar();

	// The ICQ disconnect timer is scheduled only when the C1 algorithm is on, an MRIM profile
	// reports status 1 and no MRIM profile is still connected.
	if (mImSettingsManager.getIcqC1ProbeAlgorithmIsOn() && imProfile.getImProfileType() == 1 && newStatus == 1 && getImProfilesConnectedCountByType(1) == 0)
	{
	    startIcqDiscnnectionTimer();
	}

	try
	{
	    // The dump is rewritten after every status change, so after a force close it holds the
	    // state of the last change.
	    saveImProfilesStateDump();
	}
	catch (final IOException e)
	{
	    e.printStackTrace();
	}
    }

    @Override
    public void hanldeProfileDisconnected(final IMProfile imProfile)
    {
	sendMessageToListeners(3, -1, -1, null);
    }

    @Override
    public IMChatSession getImChatSession(final int imProfileType, final String imProfileId, final String imContactId)
    {
	// A session matches only when profile type, profile id and contact id all match. The search
	// runs from the end.
	IMChatSession targetSession = null;
	final Vector<IMChatSession> openedSessions = mImChatSessions;
	int openedSessionsCount = openedSessions.size();

	while (--openedSessionsCount >= 0)
	{
	    final IMChatSession session = openedSessions.elementAt(openedSessionsCount);
	    if (session.getImProfileType() == imProfileType && session.getImProfileId().equals(imProfileId) && session.getImContactId().equals(imContactId))
	    {
		targetSession = session;
		break;
	    }
	}

	return targetSession;
    }

    @Override
    public void closeImChatSession(final IMChatSession imChatSession)
    {
	// Only a session that was actually open is announced with what=17. The notification bar is
	// refreshed because its unread messages no longer count.
	if (mImChatSessions.remove(imChatSession))
	{
	    updateNotificationBar();

	    sendMessageToListeners(17, -1, -1, imChatSession);
	}
    }

    @Override
    public void closeImChatSessionsForImProfile(final int imProfileType, final String imProfileId)
    {
	final Vector<IMChatSession> imChatSessions = mImChatSessions;

	int chatSessionsCount = imChatSessions.size();
	// Iterates from the end, so removing the current element does not shift sessions not yet
	// visited.
	while (--chatSessionsCount >= 0)
	{
	    final IMChatSession chatSession = imChatSessions.elementAt(chatSessionsCount);
	    if (chatSession.getImProfileType() == imProfileType && chatSession.getImProfileId().equals(imProfileId) && imChatSessions.remove(chatSession))
	    {
		sendMessageToListeners(17, -1, -1, chatSession);
	    }
	}
    }

    private int getUnreadMessagesCount()
    {
	final Vector<IMChatSession> allChatSessions = mImChatSessions;
	// Sum of every session's unread count. It drives both the notification text and the choice
	// between the unread and the status icon.
	int targetCount = 0;

	if (allChatSessions != null)
	{
	    final int chatSessionsCount = allChatSessions.size();
	    for (int counter = 0; counter < chatSessionsCount; ++counter)
	    {
		targetCount += allChatSessions.elementAt(counter).getUnreadMessageCount();
	    }
	}

	return targetCount;
    }

    @Override
    public IMChatSession getNextImChatSession(final IMChatSession currentSession, final boolean unreadSessionsOnly, final boolean nextState)
    {
	// Two stages. When unread sessions are requested and exist, the last session in the vector
	// with unread messages wins, even if it is the current one. Otherwise it moves one step and
	// wraps around.
	IMChatSession targetSession = null;

	final Vector<IMChatSession> imChatSessions = mImChatSessions;
	final int currentSessionPosition = imChatSessions.indexOf(currentSession);
	final int chatSessionsCount = imChatSessions.size();

	if (unreadSessionsOnly && getUnreadMessagesCount() > 0)
	{
	    for (int counter = imChatSessions.size(); --counter >= 0;)
	    {
		final IMChatSession session = imChatSessions.elementAt(counter);
		if (session.getUnreadMessageCount() > 0)
		{
		    targetSession = session;
		    break;
		}
	    }
	}

	// Needs at least two sessions, so zero or one gives null. Example with 3 sessions: next from
	// index 2 gives index 0 and previous from index 0 gives index 2. An unknown current session
	// has index -1, so next gives index 0 and previous gives the last.
	if (targetSession == null && chatSessionsCount > 1)
	{
	    if (nextState)
	    {
		if (currentSessionPosition < chatSessionsCount - 1)
		{
		    targetSession = imChatSessions.elementAt(currentSessionPosition + 1);
		}
		else
		{
		    targetSession = imChatSessions.elementAt(0);
		}
	    }
	    else
	    {
		if (currentSessionPosition > 0)
		{
		    targetSession = imChatSessions.elementAt(currentSessionPosition - 1);
		}
		else
		{
		    targetSession = imChatSessions.elementAt(chatSessionsCount - 1);
		}
	    }
	}

	return targetSession;
    }

    @Override
    public Vector<IMChatSession> getImChatSessions()
    {
	return mImChatSessions;
    }

    @Override
    public void handleSendingTextMessage(final IMChatSession imChatSession, final String message)
    {
	// The profile builds the protocol message for the session's contact. Only a non-null result is
	// added to the session, marked chatting, announced with what=5 and stored in history.
	final IMMessage imMessage = imChatSession.getImProfile().handleSendingTextMessage(imChatSession.getImContact(), message);

	if (imMessage != null)
	{
	    imChatSession.handleNewImMessage(imMessage);
	    imChatSession.setChating(true);
	    sendMessageToListeners(5, -1, -1, imChatSession);
	    mIMessageHistory.put(imMessage);
	}
	// The outgoing sound event plays even when the profile returned no message.
	ivansuperMedia.playEvent(this, "sendingTextMessage");
    }

    @Override
    public void handleSendingMrimSMSTextMessage(final IMChatSession imChatSession, final String contactId, final String message)
    {
	// The session's profile is cast to MRIMProfile, so this must only be called for MRIM sessions.
	// The SMS is shown in the session but not stored in mIMessageHistory.
	final MRIMProfile profile = (MRIMProfile) imChatSession.getImProfile();
	final MRIMMessage mrimMessage = profile.handleSendingSMSTextMessage(contactId, message);

	if (mrimMessage != null)
	{
	    imChatSession.handleNewImMessage(mrimMessage);
	    imChatSession.setChating(true);
	    sendMessageToListeners(5, -1, -1, imChatSession);
	}
    }

    @Override
    public void handleSendingMrimWakeupMessage(final MRIMContact contact, final MRIMChatSession imChatSession)
    {
	final MRIMProfile profile = contact.getImProfile();
	// The profile gets two localized texts, one for contacts that do not support wake-up and one
	// confirming it was sent, and returns the message to show.
	final MRIMMessage mrimMessage = profile.handleSendingWakeupMessage(contact, getString(R.string.chat_activity_wakyup_not_supported_message), getString(R.string.chat_activity_wakyup_message_sent));

	// With no session passed in, the message is not shown anywhere.
	if (mrimMessage != null && imChatSession != null)
	{
	    imChatSession.handleNewImMessage(mrimMessage);
	    imChatSession.setChating(true);
	    sendMessageToListeners(5, -1, -1, imChatSession);
	}
    }

    @Override
    public void handleReceivedTextMessage(final IMChatSession imChatSession, final IMMessage imMessage)
    {
	// Both events go out before the null check, so listeners may get what=30 with a null obj.
	sendMessageToListeners(5, -1, -1, imChatSession);
	sendMessageToListeners(30, -1, -1, imMessage);

	if (imMessage != null)
	{
	    mIMessageHistory.put(imMessage);
	}

	// Vibration, the incoming sound and the notification refresh happen for every call, including
	// blog posts forwarded from handleMrimUserBlogStatusReceived.
	vibrate(mVibratorDuration);
	ivansuperMedia.playEvent(this, "receivedTextMessage");

	updateNotificationBar();
    }

    @Override
    public void handleReceivedWakeupMessage(IMChatSession imChatSession, IMMessage imMessage)
    {
	sendMessageToListeners(5, -1, -1, imChatSession);
	sendMessageToListeners(30, -1, -1, imMessage);
	mIMessageHistory.put(imMessage);

	// Wake-up messages vibrate for the length in the vibrator_wakeup integer resource instead of
	// the preference, and play no sound.
	vibrate(getResources().getInteger(R.integer.vibrator_wakeup));

	updateNotificationBar();
    }

    @Override
    public boolean isChatWithContactOpened(final IMContact imContact)
    {
	boolean result = false;

	final Vector<IMChatSession> openedSessions = mImChatSessions;
	int openedSessionsCount = openedSessions.size();

	while (--openedSessionsCount >= 0)
	{
	    final IMChatSession session = openedSessions.elementAt(openedSessionsCount);
	    // Only a session for this contact that is also flagged as chatting counts as open.
	    if (session.isChatWithContactOpened(imContact) && session.isChating())
	    {
		result = true;
		break;
	    }
	}

	return result;
    }

    @Override
    public void startLoadingImContactImage(final IMContact imContact)
    {
	// The loader is created on first use and reused. onDestroy shuts it down only if it exists.
	if (mImContactImageLoader == null)
	{
	    mImContactImageLoader = new IMContactImageLoader(this);
	}

	mImContactImageLoader.loadImageForContact(imContact);
    }

    public void hadleImContactImageLoaded(final IMContact imContact)
    {
	sendMessageToListeners(6, -1, -1, imContact);
    }

    @Override
    public ICQRequestContextFullContactInfo getCachedICQRequestContextFullContactInfo()
    {
	return mCachedICQRequestContextFullContactInfo;
    }

    @Override
    public void clearCachedICQRequestContextFullContactInfo()
    {
	mCachedICQRequestContextFullContactInfo = null;
    }

    @Override
    public IMMessageHistoryAdapter getImMessageHistoryAdapter(final IMContact imContact, final Context context, final MrimChatHistory owner) throws IOException
    {
	// History adapters are opened per contact and must be released with
	// releaseImMessageHistoryAdapter when the caller is done.
	return mIMessageHistory.getIMMessageHistoryAdapter(imContact, context, owner);
    }

    @Override
    public void releaseImMessageHistoryAdapter(final int imProfileType, final String imProfileId, final String imContactId) throws IOException
    {
	mIMessageHistory.release(imProfileType, imProfileId, imContactId);
    }

    @Override
    public void deleteHistoryFiles(final IMContact contact)
    {
	if (mIMessageHistory != null)
	{
	    mIMessageHistory.deleteHistoryFiles(contact);
	}
    }

    public void handleIcqAuthorizationRequest(final ICQProfile icqProfile, final String contactId, final String contactTitle)
    {
	final ContactListActionHandleIcqAuthorizationRequest action = new ContactListActionHandleIcqAuthorizationRequest(icqProfile, contactId, contactTitle, null);

	// Builds the alert as part1, a space, the contact id, a space and part2, for example with
	// contact id 12345.
	final StringBuffer alertMessageText = new StringBuffer(getString(R.string.icq_protocol_auth_request_part1)).append(" ").append(contactId).append(" ").append(getString(R.string.icq_protocol_auth_request_part2));

	final String alerttText = alertMessageText.toString();

	// The status-bar alert appears only when the contact list is not visible. The queued action
	// and what=42 go out in both cases.
	if (!mIsContactListActivityActive)
	{
	    showNotification(alerttText, R.drawable.ic_notification_bar_alert);
	}

	mContactListDelayedActions.addElement(action);
	sendMessageToListeners(42, -1, -1, null);

	ivansuperMedia.playEvent(this, "IcqAuthorizationRequest");
    }

    public void handleIcqAuthorizationReply(final String imProfileId, final String contactId, final String contactTitle)
    {
	// A visible contact list gets what=37 with the title. Otherwise an alert notification carries
	// 37 as its messageId extra, so ContactListActivity can handle it when the alert is tapped.
	if (mIsContactListActivityActive)
	{
	    sendMessageToListeners(37, -1, -1, contactTitle);
	}
	else
	{
	    showAlertNotification(contactTitle, 37);
	}
    }

    public void handleIcqNeedCreateMrimProfile()
    {
	// The same split as the authorization reply, using code 34 and an empty alert text.
	if (mIsContactListActivityActive)
	{
	    sendMessageToListeners(34, -1, -1, null);
	}
	else
	{
	    showAlertNotification("", 34);
	}
    }

    public void handleIcqNeedOnlineMrimProfile()
    {
	// The same split again with code 33.
	if (mIsContactListActivityActive)
	{
	    sendMessageToListeners(33, -1, -1, null);
	}
	else
	{
	    showAlertNotification("", 33);
	}
    }

    public void handleIcqCloseConnectionNegotiation(final ICQProfile icqProfile, final int reason)
    {
	// Only reason 1 produces the double-login alert and queued action. The sound event plays for
	// any reason.
	if (reason == 1)
	{
	    final String alerttText = new StringBuffer(getString(R.string.double_login_part1)).append(" ").append(icqProfile.getImProfileId()).append(" ").append(getString(R.string.double_login_part2)).toString();

	    final ContactListAction action = new ContactListAction(alerttText);

	    if (!mIsContactListActivityActive)
	    {
		showNotification(alerttText, R.drawable.ic_notification_bar_alert_gray);
	    }

	    mContactListDelayedActions.addElement(action);
	    sendMessageToListeners(42, -1, -1, null);
	}

	ivansuperMedia.playEvent(this, "IcqCloseConnectionNegotiation");
    }

    public void handleMrimAuthorizationRequest(final MRIMContact mrimContact)
    {
	sendMessageToListeners(22, -1, -1, mrimContact);
    }

    @Override
    public void handleFindContactByEmailRequest(final String contactMailBoxName)
    {
	// Requires a connected MRIM profile. getAnyConnectedMrimProfile returns null when there is
	// none, and then nothing is requested.
	final MRIMProfile profile = getAnyConnectedMrimProfile();
	if (profile != null)
	{
	    profile.handleFindContactByEmailRequest(contactMailBoxName);
	}
    }

    public void handleContactFindedByEmail(final String mailBoxName, final Vector<MRIMContactInfo> contactsVector)
    {
	// obj is a two-element array of the mailbox name and the results. handleMrimCsAketaInfo sends
	// the same what=19 with only the vector, so receivers must check the obj type.
	sendMessageToListeners(19, -1, -1, new Object[] { mailBoxName, contactsVector });
    }

    @Override
    public void handleContactListLoaded(final IMProfile imProfile)
    {
	sendMessageToListeners(2, -1, -1, null);

	// When an MRIM contact list arrives, every ICQ profile is asked to run both C1 probe
	// connect-if-needed steps, base status first.
	if (imProfile.getImProfileType() == 1)
	{
	    final Vector<IMProfile> icqProfiles = getImProfilesByType(2);
	    int profilesCount = icqProfiles.size();
	    while (--profilesCount >= 0)
	    {
		final ICQProfile icqProfile = (ICQProfile) icqProfiles.elementAt(profilesCount);
		icqProfile.c1ProbeBaseStatusConnectToServerIfNeed();
		icqProfile.c1ProbeStatusConnectToServerIfNeed();
	    }
	}
    }

    @Override
    public void handleContactInfoRequest(final int imProfileType, final String imProfileId, final String imContactId)
    {
	// An unknown profile is silently ignored.
	final IMProfile profile = getImProfile(imProfileType, imProfileId);
	if (profile != null)
	{
	    profile.handleContactInfoRequest(imContactId);
	}
    }

    @Override
    public void handleContactInfoRequest(final IMContact imContact)
    {
	imContact.getImProfile().handleContactInfoRequest(imContact.getImContactId());
    }

    @Override
    public void handleContactNameModificationRequest(final MRIMProfile mrimProfile, final MRIMContact mrimContact, final String contactNickname)
    {
	mrimProfile.handleContactNameModificationRequest(mrimContact, contactNickname);
    }

    @Override
    public void handleImProfileChanged(final IMProfile imProfile)
    {
	sendMessageToListeners(13, -1, -1, imProfile);

	// Any profile change saves the complete profile list.
	mImSettingsManager.saveImProfiles(mImProfiles);
    }

    @Override
    public void handleImContactStatusChanged(final IMContact imContact, final int oldStatus, final int newStatus)
    {
	// Going from -1 to any other status plays the online event, and any change to -1 plays the
	// offline event. Other changes are silent, but every change posts what=4.
	if (oldStatus == -1 && newStatus != -1)
	{
	    ivansuperMedia.playEvent(this, "handleIMContactOnline");
	}
	else if (newStatus == -1)
	{
	    ivansuperMedia.playEvent(this, "handleIMContactOffline");
	}

	sendMessageToListeners(4, -1, -1, imContact);
    }

    public void handleRemoveContactRequest(final MRIMProfile mrimProfile, final MRIMContact mrimContact)
    {
	mrimProfile.handleRemoveContactRequest(mrimContact);
    }

    public void handleMrimCsAketaInfo(final Vector<MRIMContactInfo> contactsVector)
    {
	sendMessageToListeners(19, -1, -1, contactsVector);
    }

    public void handleMrimContactModificationStatus(final MRIMContact mrimContact, final int statusCode)
    {
	// Listeners get what=20 with the status code, and a NotificationActivity also opens showing
	// success text only for code 0.
	sendMessageToListeners(20, statusCode, -1, mrimContact);

	final String message = (statusCode == 0)
	? getString(R.string.operation_success)
	    : getString(R.string.operation_unsuccess);

	    final Intent intent = new Intent();

	    intent.setClass(this, NotificationActivity.class);
	    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra("message", message);

	    startActivity(intent);
    }

    public void handleMrimSmsAck(final int statusCode)
    {
	sendMessageToListeners(21, statusCode, -1, null);
    }

    public void handleMrimCsLogout(final MRIMProfile mrimProfile)
    {
	// Builds the same double-login text as the ICQ close-connection case, using this MRIM
	// profile's id.
	final StringBuffer alertMessageText = new StringBuffer(getString(R.string.double_login_part1)).append(" ").append(mrimProfile.getImProfileId()).append(" ").append(getString(R.string.double_login_part2));

	final String alerttText = alertMessageText.toString();

	final ContactListAction action = new ContactListAction(alerttText);

	if (!mIsContactListActivityActive)
	{
	    showNotification(alerttText, R.drawable.ic_notification_bar_alert_gray);
	}

	mContactListDelayedActions.addElement(action);
	sendMessageToListeners(42, -1, -1, null);
    }

    public void handleMrimMicropostResult(final int result)
    {
	sendMessageToListeners(29, result, -1, null);
    }

    public void handleMrimUserBlogStatusReceived(final MRIMProfile imProfile, final MRIMContact imContact, final int flags, final String fromHandle, final long messageId, final long messageTime, final String message, final String replyTo, final boolean isReply)
    {
	// A post becomes a chat message only when notifications are on, the text is non-empty, the
	// contact is not the profile itself and flags has bit 0x01 or 0x10. For example flags 0x10
	// pass and 0x02 do not.
	if (mMicropostNotifications &&
		message != null &&
		message.length() > 0 &&
		!imProfile.getImProfileId().equals(imContact.getImContactId()) &&
		(flags & 0x11) != 0)
	{
	    // Reuses the open session for the sender handle and creates one only when none is open.
	    MRIMChatSession session = (MRIMChatSession) getImChatSession(1, imProfile.getImProfileId(), fromHandle);

	    if (session == null)
	    {
		session = (MRIMChatSession) createNewImChatSession(1, imProfile.getImProfileId(), fromHandle);
	    }

	    // Replies get a suffix: "hi" replying to bob becomes "hi (" plus the reply-to string, "
	    // bob) ".
	    final String targetMessage = (isReply) ? new StringBuffer(message).append(" (").append(getString(R.string.microblog_reply_to)).append(" ").append(replyTo).append(") ").toString() : message;
		final MRIMMessage newMessage = new MRIMMessage(1, 1, targetMessage, messageTime, -1);
		// The blog id and flag mark it as a blog-status message, which
		// isUnreadChatSessionsWithMrimMicropostOnly later uses to pick the notification icon.
		newMessage.setBlogostatusId(messageId);
		newMessage.setBlogostatusMessage(true);

		session.handleNewImMessage(newMessage);
		session.setChating(true);

		// Goes through the normal received path for history, vibration, sound and notification.
		handleReceivedTextMessage(session, newMessage);

		updateNotificationBar();
	}

	// Listeners get what=7 with the contact for every blog status, whether or not it became a chat
	// message.
	sendMessageToListeners(7, -1, -1, imContact);
    }

    @Override
    public void handleMrimPostMicroblog(final MRIMProfile imProfile, final String postMessageString)
    {
	imProfile.handlePostMicroblog(postMessageString);
	// Uses the same what=27 as a status change, but with -1 in arg1.
	sendMessageToListeners(27, -1, -1, imProfile);
    }

    @Override
    public String getMicroblogMessage()
    {
	String microblogMessage = null;

	final Vector<IMProfile> imProfiles = mImProfiles;
	if (imProfiles != null)
	{
	    // Scans profiles from the end and returns the first MRIM profile's non-empty last
	    // micropost. It returns null when there is none.
	    for (int counter = imProfiles.size(); --counter >= 0;)
	    {
		final IMProfile profile = imProfiles.elementAt(counter);
		if (profile.getImProfileType() == 1)
		{
		    final String lastMicropost = ((MRIMProfile) profile).getLastMRIMProfileMicropost();
		    if (lastMicropost != null && lastMicropost.length() > 0)
		    {
			return lastMicropost;
		    }
		}
	    }
	}

	return microblogMessage;
    }

    public void handleReceivemTextMessageOutOfContactList(final IMContact imContact)
    {
	sendMessageToListeners(23, -1, -1, imContact);
    }

    public void handleMrimMessageStatusReceived(final int seq, final int status)
    {
	final Vector<IMChatSession> opendSessions = mImChatSessions;

	// Every open MRIM session is searched for the sequence number, and each match with status 0 is
	// confirmed, removed from its ack queue and announced with what=5.
	for (int counter = opendSessions.size(); --counter >= 0;)
	{
	    final IMChatSession imChatSession = opendSessions.elementAt(counter);
	    if (imChatSession.getImProfileType() == 1)
	    {
		final MRIMChatSession session = (MRIMChatSession) imChatSession;

		final MRIMMessage message = session.getMrimMessageBySeq(seq);
		// status 0 means the message was delivered
		if (message != null && status == 0)
		{
		    message.setMessageConfirmed();
		    session.removeMessageFromMessageQueueToAck(seq);
		    sendMessageToListeners(5, -1, -1, session);
		}
	    }
	}
    }

    public void handleMrimMessageIsNotDelivered(final MRIMMessage message)
    {
	final IMChatSession session = message.getImChatSession();

	// A message with no session is dropped. Otherwise a marked copy is added to the session, while
	// the original message goes into history.
	if (session != null)
	{
	    final MRIMMessage targetMessage = new MRIMMessage(message);
	    targetMessage.setIsNotDelivered();
	    session.handleNewImMessage(targetMessage);
	    sendMessageToListeners(5, -1, -1, session);
	    mIMessageHistory.put(message);
	}

    }

    public void handleBackgroundOperationSuccess()
    {
	sendMessageToListeners(39, -1, -1, null);
    }

    public void handleBackgroundOperationError()
    {
	sendMessageToListeners(40, -1, -1, null);
    }

    public void handleNetworkStateChanged(final boolean wiFiState, final boolean mobileState)
    {
    }

    public boolean isNetworkWifiConnectionAvailable()
    {
	// These queries read mNetworkStateReceiver, which onCreate creates, so they cannot be used
	// before onCreate.
	return mNetworkStateReceiver.getNotworkStateWifiActive();
    }

    public boolean isNetworkMobileConnectionAvailable()
    {
	return mNetworkStateReceiver.getNotworkStateMobileActive();
    }

    public boolean isNetworkConnectionAvailable()
    {
	// True when either Wi-Fi or mobile is reported active.
	return mNetworkStateReceiver.getNotworkStateWifiActive() || mNetworkStateReceiver.getNotworkStateMobileActive();
    }

    @Override
    public void sendMessageToListeners(final int what, final int arg1, final int arg2, final Object obj)
    {
	// Locking the vector makes register and unregister calls from other threads wait until every
	// handler has its Message.
	synchronized (imServiceListeners)
	{
	    for (int counter = imServiceListeners.size(); --counter >= 0;)
	    {
		// Each Handler gets its own Message, delivered later on that handler's thread. All of them
		// share the same obj reference.
		imServiceListeners.elementAt(counter).obtainMessage(what, arg1, arg2, obj).sendToTarget();
	    }
	}
    }

    @Override
    public void sendMrimAuthorize(final String imProfileId, final String contactId)
    {
	// A profile id with no MRIM profile sends nothing.
	final MRIMProfile profile = (MRIMProfile) getImProfile(1, imProfileId);
	if (profile != null)
	{
	    profile.sendAuthorize(contactId);
	}
    }

    @Override
    public void cancellAllNotificationBarAlerts()
    {
	mNotificationManager.cancel(NOTIFICATION_ID_ALERT);
    }

    public void showAlertNotification(final String alertText, final int messageId)
    {
	// Only one alert exists at a time. Cancelling first replaces any earlier one.
	mNotificationManager.cancel(NOTIFICATION_ID_ALERT);

	final long timestamp = System.currentTimeMillis();
	final Notification notification = new Notification(R.drawable.ic_notification_bar_alert, alertText, timestamp);
	// FLAG_AUTO_CANCEL removes the alert when the user taps it.
	notification.flags|= Notification.FLAG_AUTO_CANCEL;

	final Intent intent = new Intent(this, ContactListActivity.class);
	intent.setAction("ru.alverex.instantmessanger.showAlertNotification");

	// The extras let ContactListActivity replay the alert's code and text when it opens from this
	// notification.
	intent.putExtra("handlemessage", true);
	intent.putExtra("messageId", messageId);
	intent.putExtra("messageText", alertText);

	final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

	notification.setLatestEventInfo(this, getText(R.string.app_name), alertText, contentIntent);

	mNotificationManager.notify(NOTIFICATION_ID_ALERT, notification);
    }

    public void showNotification(final String alertText, final int imageResource)
    {
	mNotificationManager.cancel(NOTIFICATION_ID_ALERT);

	final long timestamp = System.currentTimeMillis();
	// Unlike showAlertNotification, this version has no ticker text and no extras, and the caller
	// picks the icon.
	final Notification notification = new Notification(imageResource, null, timestamp);
	notification.flags|= Notification.FLAG_AUTO_CANCEL;

	final Intent intent = new Intent(this, ContactListActivity.class);
	intent.setAction("ru.alverex.instantmessanger.showAlertNotification");

	final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

	notification.setLatestEventInfo(this, getText(R.string.app_name), alertText, contentIntent);

	mNotificationManager.notify(NOTIFICATION_ID_ALERT, notification);
    }

    public void updateNotificationBar()
    {
	// Nothing is posted once shutdown has started.
	if (!mShutdownStarted)
	{
	    final int unreadMessagesCount = getUnreadMessagesCount();
	    // With unread messages the notification is always rebuilt. Without them it is rebuilt only
	    // when the status icon changes.
	    if (unreadMessagesCount > 0)
	    {
                mNotificationManager.cancel(NOTIFICATION_ID_ONGOING_SERVICE);

                final String tickerText = new StringBuffer(getText(R.string.contact_list_new_messages)).append(" ").append(unreadMessagesCount).toString();


                // The icon is the file icon when a file request is unread, the blog icon when only
                // MRIM blog posts are unread, and the incoming-message icon otherwise.
                final int icon = getNotificationBarIncomingMessageDrawableId();

	        mNotification = new Notification(icon, null, 0);
		// Storing the icon here also makes the next no-unread call rebuild whenever its status
		// icon differs from this unread icon.
		mLastNotificationBarIcon = icon;

		// Ongoing plus no-clear keeps the notification from being swiped away.
		mNotification.flags = mNotification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		if (mLightsNotificationIsON)
		{
		    mNotification.defaults = mNotification.defaults | Notification.DEFAULT_LIGHTS;
		    mNotification.flags = mNotification.flags | Notification.FLAG_SHOW_LIGHTS;
		}


                final Intent intent = new Intent(this, ContactListActivity.class);
                intent.setAction("ru.alverex.instantmessanger.updateNotificationBar");
                intent.putExtra("scrolltotop", true);
                final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

                final String contentText = new StringBuffer(getText(R.string.contact_list_new_messages)).append(" ").append(unreadMessagesCount).toString();
                // Uses the last nick and text given to putLastMessage. Both are reset right after,
                // so a later refresh without a new message shows single spaces.
                mNotification.setLatestEventInfo(this, lastMsgNick, lastMsgText, contentIntent);

                mNotificationManager.notify(NOTIFICATION_ID_ONGOING_SERVICE, mNotification);
                lastMsgNick=" ";
                lastMsgText=" ";
            }
            else
            {
		int iconId;

		// With exactly one profile the icon shows that profile's status. With several it is just
		// online when any is connected and offline otherwise.
		if (getImProfilesCount() == 1)
		{
		    iconId = ContactListActivity.getImProfileStatusImageResourceIdStatic(getImProfiles().elementAt(0));
		}
		else
		{
		    iconId = (isAnyImProfileConnected()) ? R.drawable.mrim_contact_status_online : R.drawable.mrim_contact_status_offline;
		}

		// The first call always posts because mLastNotificationBarIcon starts at 0 and resource
		// ids are never 0.
		if (iconId != mLastNotificationBarIcon)
		{
		    mNotificationManager.cancel(NOTIFICATION_ID_ONGOING_SERVICE);

		    mNotification = new Notification(iconId, null, 0);
		    mLastNotificationBarIcon = iconId;
		    mNotification.flags = mNotification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		    final Intent intent = new Intent(this, ContactListActivity.class);
		    intent.setAction("ru.alverex.instantmessanger.updateNotificationBar");

		    final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		    mNotification.setLatestEventInfo(this, getText(R.string.app_name), "", contentIntent);

		    mNotificationManager.notify(NOTIFICATION_ID_ONGOING_SERVICE, mNotification);
		}
	    }
	}
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    void startForegroundCompat()
    {
	// If we have the new startForeground API, then use it.
	if (mStartForeground != null)
	{
	    // Runs first so mNotification exists before it is handed to startForeground.
	    updateNotificationBar();
	    mStartForegroundArgs[0] = Integer.valueOf(NOTIFICATION_ID_ONGOING_SERVICE);
	    mStartForegroundArgs[1] = mNotification;
	    try
	    {
		// Reflection errors are swallowed, and the service then keeps running without foreground
		// status.
		mStartForeground.invoke(this, mStartForegroundArgs);
	    }
	    catch (final InvocationTargetException e)
	    {
	    }
	    catch (final IllegalAccessException e)
	    {
	    }
	    // Refreshes again after entering the foreground.
	    updateNotificationBar();
	}
	else
	{
	    // Fall back on the old API.
	    setForeground(true);
	    updateNotificationBar();
	}
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(final int id)
    {
	// If we have the new stopForeground API, then use it.
	if (mStopForeground != null)
	{
	    // Boolean.TRUE asks stopForeground to also remove the notification.
	    mStopForegroundArgs[0] = Boolean.TRUE;
	    try
	    {
		mStopForeground.invoke(this, mStopForegroundArgs);
	    }
	    catch (final InvocationTargetException e)
	    {
	    }
	    catch (final IllegalAccessException e)
	    {
	    }
	    // Even with the new API, for consistency with the old API we should
	    // make sure the notification is actually removed.
	    mNotificationManager.cancel(id);
	}
	else
	{
	    // Fall back on the old API.  Note to cancel BEFORE changing the
	    // foreground state, since we could be killed at that point.
	    mNotificationManager.cancel(id);
	    setForeground(false);
	}
    }

    @Override
    public boolean getAppGlobalSettingsIcqC1AlgorithmIsOn()
    {
	// All six global setting accessors just delegate to IMSettingsManager, which stores the
	// values.
	return mImSettingsManager.getIcqC1ProbeAlgorithmIsOn();
    }

    @Override
    public void setAppGlobalSettingsIcqC1AlgorithmIsOn(final boolean icqC1ProbeAlgorithmIsOn)
    {
	mImSettingsManager.setIcqC1ProbeAlgorithmIsOn(icqC1ProbeAlgorithmIsOn);
    }

    @Override
    public long getAppGlobalSettingsIcqLastC1ProbeSettingsRequest()
    {
	return mImSettingsManager.getIcqLastC1ProbeAlgorithmSettingsRequest();
    }

    @Override
    public void setAppGlobalSettingsIcqLastC1ProbeSettingsRequest(final long icqLastC1ProbeSettingsRequest)
    {
	mImSettingsManager.setIcqLastC1ProbeAlgorithmSettingsRequest(icqLastC1ProbeSettingsRequest);
    }

    @Override
    public long getAppGlobalSettingsLastNewVersionNotificationShow()
    {
	return mImSettingsManager.getLastNewVersionNotificationShow();
    }

    @Override
    public void setAppGlobalSettingsLastNewVersionNotificationShow(final long lastNewVersionNotificationShow)
    {
	mImSettingsManager.setLastNewVersionNotificationShow(lastNewVersionNotificationShow);
    }

    public int getAppGlobalSettingsImageToSendQuality()
    {
	// Fixed values: 100 is returned for quality and 640 for size, and no setting is consulted.
	return 100;
    }

    public int getAppGlobalSettingsImageToSendSize()
    {
	return 640;
    }

    public void handleGlobalSettingsLoaded()
    {
	// Second step of the load chain: profiles are loaded after global settings.
	mImSettingsManager.loadIMProfiles();
    }

    public void handleGlobalSettingsSaved()
    {

    }

    @Override
    public boolean getContactListActivityIsActive()
    {
	return mIsContactListActivityActive;
    }

    @Override
    public void setContactListActivityActive()
    {
	mIsContactListActivityActive = true;
    }

    @Override
    public void setContactListActivityInactive()
    {
	mIsContactListActivityActive = false;
    }

    public ICQProtocolPlugin getIcqProtocolPlugin()
    {
	return mIcqProtocolPlugin;
    }

    public MRIMProtocolPlugin getMrimProtocollugin()
    {
	return mMrimProtocolPlugin;
    }

    public void handleIcqMessageAckReceived(final long cookie)
    {
	final Vector<IMChatSession> opendSessions = mImChatSessions;
	// Every open ICQ session is searched for the cookie. Each match is confirmed, removed from the
	// ack queue and announced with what=5.
	for (int counter = opendSessions.size(); --counter >= 0;)
	{
	    final IMChatSession imChatSession = opendSessions.elementAt(counter);
	    if (imChatSession.getImProfileType() == 2)
	    {
		final ICQChatSession session = (ICQChatSession) imChatSession;
		final ICQMessage message = session.getIcqMessageByCookie(cookie);
		if (message != null)
		{
		    message.setMessageConfirmed();
		    session.removeMessageFromMessageQueueToAck(cookie);
		    sendMessageToListeners(5, -1, -1, session);
		}
	    }
	}
    }

    @Override
    public void handleIcqFileTransferSendCanceledByUser(final ICQFileSenderProtocol fileSenderProtocol)
    {
	// ICQ send cancellation uses the same helper as MRIM, because both share one file-transfer
	// notification slot.
	cancelMrimFileTransferSendStartedNotification(fileSenderProtocol.getIcqProfile(), fileSenderProtocol.getIcqContact());
	ivansuperMedia.playEvent(this, "IcqFileTransferSendCanceledByUser");

    }

    @Override
    public void handleMrimFileTransferSendCanceledByUser(final FileSenderProtocol fileSenderProtocol)
    {
	cancelMrimFileTransferSendStartedNotification(fileSenderProtocol.getMrimProfile(), fileSenderProtocol.getMrimContact());
    }

    private void cancelMrimFileTransferSendStartedNotification(final IMProfile imProfile, final IMContact imContact)
    {
	// Cancels the single file-transfer slot that sends and receives of both protocols share.
	mNotificationManager.cancel(NOTIFICATION_ID_FILE_TRANSFER_SEND);
    }

    private void registerNetworkStateReceiver()
    {
	mNetworkStateReceiver = new IMNetworkStateReceiver(this);
    }

    private void acquireWakeLock()
    {
        // Only when the powerfix preference is off is a partial wake lock taken, which keeps the
        // CPU running with the screen off.
        if(powerFixEnabledWake==false){
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ru.alverex.instantmessanger");
		mWakeLock.acquire();
        }
    }

    private void releaseWakeLock()
    {
        // Uses the same flag as acquireWakeLock, so the release matches whether a lock was taken.
        if(powerFixEnabledWake==false){
    	mWakeLock.release();
        }
    }

    private void registerPhoneStateReceiver()
    {
	final IntentFilter filter = new IntentFilter();
	// Both phone and ringer changes are received here.
	filter.addAction("android.intent.action.PHONE_STATE");
	filter.addAction("android.media.RINGER_MODE_CHANGED");

	mPhoneStateReceiver = new PhoneStateReceiver();
	registerReceiver(mPhoneStateReceiver, filter);
    }
    
    private void unregisterPhoneStateReceiver()
    {
	// Unregisters only a receiver that was created.
	if (mPhoneStateReceiver != null)
	{
	    unregisterReceiver(mPhoneStateReceiver);
	}
    }

    @Override
    public void onStart(final Intent intent, final int startId)
    {
	// onStart serves older platforms and onStartCommand newer ones, and both use the same logic.
	// Control intents are consumed without a broadcast or a foreground call.
	if (!proceedTargetIntent(intent))
	{
	    if (mIsImServiceStarted)
	    {
		sendBroadcast(new Intent(BROADCAST_INTENT_IMSERVICE_ALREADY_STARTED));
	    }
	    else
	    {
		sendBroadcast(new Intent(BROADCAST_INTENT_IMSERVICE_HAS_STARTED));
	    }

	    startForegroundCompat();
	}
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
	if (!proceedTargetIntent(intent))
	{
	    if (mIsImServiceStarted)
	    {
		sendBroadcast(new Intent(BROADCAST_INTENT_IMSERVICE_ALREADY_STARTED));
	    }
	    else
	    {
		sendBroadcast(new Intent(BROADCAST_INTENT_IMSERVICE_HAS_STARTED));
	    }

	    startForegroundCompat();
	}

	// START_STICKY makes the system recreate the service after it is killed, possibly with a null
	// intent. proceedTargetIntent treats a null intent as not processed.
	return START_STICKY;
    }

    private boolean proceedTargetIntent(final Intent intent)
    {
	// Returns true only for the two sound-control actions. A null intent, a null action or any
	// other action gives false.
	boolean intentIsProcessed = false;

	if (intent != null)
	{
	    final String action = intent.getAction();

	    if (action != null)
	    {
		if ("ru.alverex.instantmessanger.DISABLE_SOUNDS_ACTIVE_CALL".equals(action))
		{
		    intentIsProcessed = true;
		    intent.getBooleanExtra("disable_sounds_dueto_active_call", false);
		}
		else if ("ru.alverex.instantmessanger.DISABLE_SOUNDS_RINGER_MODE".equals(action))
		{
		    intentIsProcessed = true;

		    intent.getBooleanExtra("disable_sounds", false);
		    // The ringer-mode action is the only one that changes state here: vibration is allowed
		    // unless disable_vibro is true.
		    mVibratorAllowed = !intent.getBooleanExtra("disable_vibro", false);
		}
	    }
	}

	return intentIsProcessed;
    }

    public void handleContactNotAddedToContactList(final int statusCode)
    {
	sendMessageToListeners(26, statusCode, -1, null);
	ivansuperMedia.playEvent(this, "contactNotAddedToContactList");

    }

    public void handleContactStatusImageTemporaryChanged(final IMContact imContact)
    {
	sendMessageToListeners(44, -1, -1, imContact);
    }

    @Override
    public Vector<ContactListAction> getContactListDelayedActions()
    {
	return mContactListDelayedActions;
    }

    public void handleInvalidLoginOrPassword(final IMProfile imProfile)
    {
	// The same text is used for the queued action and for the status-bar alert.
	final ContactListActionImProfileInvalideLoginOrPassword action = new ContactListActionImProfileInvalideLoginOrPassword(getString(R.string.contact_list_invalid_login), imProfile);

	if (!mIsContactListActivityActive)
	{
	    showNotification(getString(R.string.contact_list_invalid_login), R.drawable.ic_notification_bar_alert);
	}

	mContactListDelayedActions.addElement(action);
	sendMessageToListeners(42, -1, -1, null);
	ivansuperMedia.playEvent(this, "InvalidLoginOrPassword");


    }

    public void handleInvalidLoginAnotherReasone(final IMProfile imProfile, final String reasone)
    {
	// The message is part1, the profile id, part2 and the server's reason, joined with spaces and
	// shown in a NotificationActivity started as a new task.
	final StringBuffer message = new StringBuffer(getString(R.string.login_error_part1)).append(" ").append(imProfile.getImProfileId()).append(" ").append(getString(R.string.login_error_part2)).append(" ").append(reasone);

	final Intent intent = new Intent();
	intent.setClass(this, NotificationActivity.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.putExtra("message", message.toString());

	startActivity(intent);
	ivansuperMedia.playEvent(this, "InvalidLoginAnotherReasone");

    }

    public void handleImProfileConnectingTimeout(final IMProfile imProfile, final int timeoutSeconds)
    {
	final String alertText = getString(R.string.agent_connecting_timeout);
	// The action carries the profile and timeout in seconds, so the contact list can report or
	// retry it.
	final ContactListActionIMProfileConnectingTimeout action = new ContactListActionIMProfileConnectingTimeout(imProfile, timeoutSeconds, alertText);

	if (!mIsContactListActivityActive)
	{
	    showNotification(alertText, R.drawable.ic_notification_bar_alert_gray);
	}

	mContactListDelayedActions.addElement(action);
	sendMessageToListeners(42, -1, -1, null);
	ivansuperMedia.playEvent(this, "ImProfileConnectingTimeout");

    }

    public void handleIMProfileConnectingFailed(final IMProfile imProfile)
    {
	final String alertText = getString(R.string.agent_connecting_failed);
	// Same pattern as the timeout case but with a failure action and text.
	final ContactListActionConnectingFailed action = new ContactListActionConnectingFailed(alertText, imProfile);

	if (!mIsContactListActivityActive)
	{
	    showNotification(alertText, R.drawable.ic_notification_bar_alert_gray);
	}

	mContactListDelayedActions.addElement(action);
	sendMessageToListeners(42, -1, -1, null);
	ivansuperMedia.playEvent(this, "IMProfileConnectingFailed");

    }

    @Override
    public int checkVector(final Context context)
    {
	int  checkVectorResult=0;

	// Returns 1 when more than one chat is open. Otherwise it shows a toast in the given context
	// and returns 0.
	if(mImChatSessions.size()>1){
		checkVectorResult=1;
	}else{
	    showToast("Открыт только один чат", context);
	    checkVectorResult=0;
	}

	return checkVectorResult;
    }

    @Override
    public void intentPrevChat(final IMChatSession session, final Context context, final Activity activity)
    {
	final Vector<IMChatSession> sessions = mImChatSessions;

	// Does nothing unless at least two sessions are open.
	if(sessions.size()>1){

		int sessionIndex = sessions.indexOf(session);

		// Index 0 wraps to the end. With 3 sessions, index 0 becomes 3 and element 2 is opened.
		if(sessionIndex==0){
			sessionIndex = sessions.size();
		}

		final IMChatSession prevSession = sessions.elementAt(sessionIndex-1);

		switch (prevSession.getImProfileType())
		{
		case 2:
		    // The current chat activity finishes before the target chat activity starts. Animation
		    // 2 marks backward navigation, and profile types other than 1 or 2 do nothing.
		    activity.finish();
		    final Intent icqChatIntent = new Intent();
		    icqChatIntent.putExtra("profileid", prevSession.getImProfileId());
		    icqChatIntent.putExtra("contactid", prevSession.getImContactId());
		    icqChatIntent.putExtra("animation", 2);

		    icqChatIntent.setClass(context, ICQChatActivity.class);
		    activity.startActivity(icqChatIntent);
		break;

		case 1:
		    activity.finish();
		    final Intent mrimChatIntent = new Intent();
		    mrimChatIntent.putExtra("profileid", prevSession.getImProfileId());
		    mrimChatIntent.putExtra("contactid", prevSession.getImContactId());
		    mrimChatIntent.putExtra("animation", 2);

		    mrimChatIntent.setClass(context, MrimChatActivity.class);
		    activity.startActivity(mrimChatIntent);
		break;
		}
	}
    }

    @Override
    public void intentNextChat(final IMChatSession session, final Context context, final Activity activity)
    {
	final Vector<IMChatSession> sessions = mImChatSessions;

	if(sessions.size()>1){

		// The index is moved one past the current session and wrapped. The increment and the later
		// -1 cancel out: with 3 sessions, index 2 gives 3, then 0, then 1, so element 0 opens. An
		// unknown session opens element 0.
		int sessionIndex = sessions.indexOf(session) + 1;
		if(sessionIndex==sessions.size()){
			sessionIndex=0;
		}
		sessionIndex++;
		final IMChatSession nextSession = sessions.elementAt(sessionIndex-1);

		switch (nextSession.getImProfileType())
		{
		case 2:
		    activity.finish();
		    final Intent icqChatIntent = new Intent();
		    icqChatIntent.putExtra("profileid", nextSession.getImProfileId());
		    icqChatIntent.putExtra("contactid", nextSession.getImContactId());
		    // Animation 1 marks forward navigation, the counterpart of 2 in intentPrevChat.
		    icqChatIntent.putExtra("animation", 1);

		    icqChatIntent.setClass(context, ICQChatActivity.class);
		    activity.startActivity(icqChatIntent);
		break;

		case 1:

		    activity.finish();
		    final Intent mrimChatIntent = new Intent();
		    mrimChatIntent.putExtra("profileid", nextSession.getImProfileId());
		    mrimChatIntent.putExtra("contactid", nextSession.getImContactId());
		    mrimChatIntent.putExtra("animation", 1);

		    mrimChatIntent.setClass(context, MrimChatActivity.class);
		    activity.startActivity(mrimChatIntent);
		break;
		}
	}
    }

    @Override
    public void handleImChatSessionBecomeActive(final IMChatSession session)
    {
	sendMessageToListeners(5, -1, -1, session);
	// Activating a session can change unread counts, so the notification bar is refreshed too.
	updateNotificationBar();
    }

    @Override
    public void handleImChatSessionBecomeInactive(final IMChatSession session)
    {
	sendMessageToListeners(5, -1, -1, session);
    }

    public void handleIcqC1ProbeReceived(final ICQProfile icqProfile, final int myUIN, final int serverTime, final String clientIP, final int httpPort, final String url)
    {
	// With the C1 algorithm on, the probe data is forwarded through any connected MRIM profile and
	// dropped if none is connected.
	if (getAppGlobalSettingsIcqC1AlgorithmIsOn())
	{
	    final MRIMProfile mrimProfile = getAnyConnectedMrimProfile();
	    if (mrimProfile != null)
	    {
        	mrimProfile.sendGetMpopSessionRequestC1PropeData(icqProfile, myUIN, serverTime, clientIP, httpPort, url);
	    }
	}
	else
	{
	    // With the algorithm off, settings are requested only when more than 10000 ms passed since
	    // the stored request time. A probe 5000 ms after the last request does nothing. This
	    // method does not update the stored time itself.
	    if (System.currentTimeMillis() - getAppGlobalSettingsIcqLastC1ProbeSettingsRequest() > 10000)
	    {
		icqProfile.requestC1PorbeSettings();

	    }
	}
    }

    public MRIMProfile getAnyConnectedMrimProfile()
    {
    	MRIMProfile profile = null;	

	final Vector<IMProfile> imProfiles = mImProfiles;
        if (imProfiles != null)
        {
            // Scans from the end, so with several connected MRIM profiles the one latest in the
            // list is returned.
            int counter = imProfiles.size();
            while (--counter >= 0)
            {
                final IMProfile checkProfile = imProfiles.elementAt(counter);
                if (checkProfile.getImProfileType() == 1 && checkProfile.isConnectedToServer())
                {
                    profile = (MRIMProfile) checkProfile;
                    break;
                }
            }
        }

	return profile;
    }

    public void handleMrimAuthorizationRequest(final MRIMProfile imProfile, final String uin, final String fullName, final String authorizationMessage)
    {
	final ContactListActionHandleMrimAuthRequest contactListAction = new ContactListActionHandleMrimAuthRequest(null, imProfile, uin, fullName, authorizationMessage);

	// The alert includes the full name in parentheses, for example the uin, then (Jane Doe), then
	// part2.
	final StringBuffer alertMessageText = new StringBuffer(getString(R.string.icq_protocol_auth_request_part1)).append(" ").append(uin).append(" (").append(fullName).append(") ").append(getString(R.string.icq_protocol_auth_request_part2));

	final String alerttText = alertMessageText.toString();

	if (!mIsContactListActivityActive)
	{
	    showNotification(alerttText, R.drawable.ic_notification_bar_alert);
	}

	mContactListDelayedActions.addElement(contactListAction);
	sendMessageToListeners(42, -1, -1, null);
    }

    public void handleStatServerResponse(final String responseText)
    {
	final String alertText = getString(R.string.new_version_available);
	// This action is only queued, so no status-bar alert appears.
	final ContactListActionHandeStatServerResponse action = new ContactListActionHandeStatServerResponse(alertText, responseText);

	mContactListDelayedActions.addElement(action);
	sendMessageToListeners(42, -1, -1, null);
    }

    private void showToast(final String message, final Context context)
    {
	Toast.makeText(context, message, 200).show();
    }

    public void handleMrimFileTransferReceiveRequest(final FileReceiverProtocol fileReceiverProtocol)
    {
	sendMessageToListeners(54, -1, -1, fileReceiverProtocol);
    }

    public void handleMrimFileTransferRecvStarted(final FileReceiverProtocol fileReceiverProtocol)
    {
	showMrimFileTransferStartedNotification(fileReceiverProtocol.getMrimProfile(), fileReceiverProtocol.getMrimContact());
    }

    public void handleMrimFileTransferRecvCanceledByuser()
    {
	mNotificationManager.cancel(NOTIFICATION_ID_FILE_TRANSFER_SEND);
    }

    public void handleIcqFileTransferRecvStarted(final ICQFileReceiverProtocol icqFileReceiverProtocol)
    {
	showMrimFileTransferStartedNotification(icqFileReceiverProtocol.getIcqProfile(), icqFileReceiverProtocol.getIcqContact());
    }

    public void handleIcqFileTransferRecvCanceledByuser()
    {
	mNotificationManager.cancel(NOTIFICATION_ID_FILE_TRANSFER_SEND);
    }

    private void showMrimFileTransferStartedNotification(final IMProfile imProfile, final IMContact imContact)
    {
	// Cancels any earlier file notification and builds a new object. Later updates then start from
	// fresh flags.
	mNotificationManager.cancel(NOTIFICATION_ID_FILE_TRANSFER_SEND);

	final long timestamp = System.currentTimeMillis();

	// specify   icon which will appear in status bar
	mFileTransferNotification = new Notification(R.drawable.ic_files, getString(R.string.files_transfer), timestamp);
	updateFileTransferNotification(imProfile, imContact, getString(R.string.files_transfer), 0);
    }

    public void handleFileTransferSendDeclineReceived(final FileSenderProtocol fileSenderProtocol)
    {
	sendMessageToListeners(52, -1, -1, fileSenderProtocol);
	// Adding FLAG_AUTO_CANCEL to the shared notification lets a tap dismiss the finished transfer.
	updateFileTransferNotification(fileSenderProtocol.getMrimProfile(), fileSenderProtocol.getMrimContact(), getString(R.string.file_sending_declined), Notification.FLAG_AUTO_CANCEL);
    }

    public void handleMrimFileSendingProgressUpdate(final FileSenderProtocol fileSenderProtocol, final int progressInPercents)
    {
	sendMessageToListeners(46, progressInPercents, -1, fileSenderProtocol);
    }

    public void handleFileReceiverProtocolHandleProgressUpdate(final FileReceiverProtocol fileReceiverProtocol, final int progressInPercents)
    {
	sendMessageToListeners(55, progressInPercents, -1, fileReceiverProtocol);
    }

    public void handleFileTransferRecvCanceledByPeer(final FileReceiverProtocol fileReceiverProtocol)
    {
	sendMessageToListeners(57, -1, -1, fileReceiverProtocol);
	updateFileTransferNotification(fileReceiverProtocol.getMrimProfile(), fileReceiverProtocol.getMrimContact(), getString(R.string.file_sending_canceled_by_peer), Notification.FLAG_AUTO_CANCEL);
	ivansuperMedia.playEvent(this, "fileTransferRecvCanceledByPeer");
    }

    public void handleFileTransferRecvCanceledByPeer(final FileSenderProtocol fileSenderProtocol)
    {
	sendMessageToListeners(52, -1, -1, fileSenderProtocol);
	updateFileTransferNotification(fileSenderProtocol.getMrimProfile(), fileSenderProtocol.getMrimContact(), getString(R.string.file_sending_error), Notification.FLAG_AUTO_CANCEL);
	ivansuperMedia.playEvent(this, "fileTransferRecvCanceledByPeer");
    }

    public void handleFileTransferReceiveCompetedSuccess(final FileReceiverProtocol fileReceiverProtocol)
    {
	sendMessageToListeners(56, -1, -1, fileReceiverProtocol);
	updateFileTransferNotification(fileReceiverProtocol.getMrimProfile(), fileReceiverProtocol.getMrimContact(), getString(R.string.files_receiving_completed_success_notification), Notification.FLAG_AUTO_CANCEL);
	ivansuperMedia.playEvent(this, "fileTransferReceiveCompetedSuccess");
    }

    public void mrimFileTransferReceiveOpenReceivedFilesNo()
    {
	mNotificationManager.cancel(NOTIFICATION_ID_FILE_TRANSFER_SEND);
    }

    public void mrimFileTransferReceiveOpenReceivedFilesYes()
    {
	mNotificationManager.cancel(NOTIFICATION_ID_FILE_TRANSFER_SEND);
    }

    public void icqFileTransferReceiveOpenReceivedFilesYes()
    {
	mNotificationManager.cancel(NOTIFICATION_ID_FILE_TRANSFER_SEND);
    }

    public void icqFileTransferReceiveOpenReceivedFilesNo()
    {
	mNotificationManager.cancel(NOTIFICATION_ID_FILE_TRANSFER_SEND);
    }

    public void handleFileTransferRecvError(final FileSenderProtocol fileSenderProtocol)
    {
	updateFileTransferNotification(fileSenderProtocol.getMrimProfile(), fileSenderProtocol.getMrimContact(), getString(R.string.file_sending_error), Notification.FLAG_AUTO_CANCEL);
	ivansuperMedia.playEvent(this, "fileTransferRecvError");
    }

    public void handleFileSenderProtocolCompletedError(final FileSenderProtocol fileSenderProtocol)
    {
	sendMessageToListeners(48, -1, -1, fileSenderProtocol);
	updateFileTransferNotification(fileSenderProtocol.getMrimProfile(), fileSenderProtocol.getMrimContact(), getString(R.string.file_sending_error), Notification.FLAG_AUTO_CANCEL);
	ivansuperMedia.playEvent(this, "fileSenderProtocolCompletedError");
    }

    public void handleFileSenderProtocolCompletedSuccess(final FileSenderProtocol fileSenderProtocol)
    {
	sendMessageToListeners(47, -1, -1, fileSenderProtocol);
	cancelMrimFileTransferSendStartedNotification(fileSenderProtocol.getMrimProfile(), fileSenderProtocol.getMrimContact());
	ivansuperMedia.playEvent(this, "fileSenderProtocolCompletedSuccess");
    }

    public void handleFileSenderProtocolCompletedNoReply(final FileSenderProtocol fileSenderProtocol)
    {
	sendMessageToListeners(50, -1, -1, fileSenderProtocol);
	updateFileTransferNotification(fileSenderProtocol.getMrimProfile(), fileSenderProtocol.getMrimContact(), getString(R.string.file_sending_no_reply), Notification.FLAG_AUTO_CANCEL);
    }

    public void handleFileTransferSendCanceledByPeer(final FileSenderProtocol fileSenderProtocol)
    {
	sendMessageToListeners(53, -1, -1, fileSenderProtocol);
	updateFileTransferNotification(fileSenderProtocol.getMrimProfile(), fileSenderProtocol.getMrimContact(), getString(R.string.file_sending_canceled_by_peer), Notification.FLAG_AUTO_CANCEL);
	ivansuperMedia.playEvent(this, "fileTransferSendCanceledByPeer");
    }

    public void handleMrimStartSendingFiles(final FileSenderProtocol fileSenderProtocol)
    {
	sendMessageToListeners(45, -1, -1, fileSenderProtocol);
	showMrimFileTransferStartedNotification(fileSenderProtocol.getMrimProfile(), fileSenderProtocol.getMrimContact());
    }

    public void handleIcqStartSendingFiles(final ICQFileSenderProtocol fileSenderProtocol)
    {
	sendMessageToListeners(58, -1, -1, fileSenderProtocol);
	showMrimFileTransferStartedNotification(fileSenderProtocol.getIcqProfile(), fileSenderProtocol.getIcqContact());
    }

    public void handleIcqFileSendingProgressUpdate(final ICQFileSenderProtocol fileSenderProtocol, final int progressInPercents)
    {
	// Both arg1 and obj carry the percentage here, with obj as a boxed Integer.
	sendMessageToListeners(59, progressInPercents, -1, progressInPercents);
    }

    public void handleIcqFileSenderProtocolCompletedSuccess(final ICQFileSenderProtocol icqFileSenderProtocol)
    {
	sendMessageToListeners(60, -1, -1, icqFileSenderProtocol);
	cancelMrimFileTransferSendStartedNotification(icqFileSenderProtocol.getIcqProfile(), icqFileSenderProtocol.getIcqContact());
    }

    public void handleIcqFileTransferReceiveRequest(final ICQFileReceiverProtocol fileReceiverProtocol)
    {
	sendMessageToListeners(63, -1, -1, fileReceiverProtocol);
    }

    public void handleIcqFileTransferRecvCanceledByPeer(final ICQFileReceiverProtocol fileReceiverProtocol)
    {
	sendMessageToListeners(67, -1, -1, fileReceiverProtocol);
	updateFileTransferNotification(fileReceiverProtocol.getIcqProfile(), fileReceiverProtocol.getIcqContact(), getString(R.string.file_sending_canceled_by_peer), Notification.FLAG_AUTO_CANCEL);
	ivansuperMedia.playEvent(this, "fileTransferRecvCanceledByPeer");
    }

    public void handleIcqFileTransferSendDeclineReceived(final ICQFileSenderProtocol fileSenderProtocol)
    {
	sendMessageToListeners(62, -1, -1, fileSenderProtocol);
	updateFileTransferNotification(fileSenderProtocol.getIcqProfile(), fileSenderProtocol.getIcqContact(), getString(R.string.file_sending_declined), Notification.FLAG_AUTO_CANCEL);

    }

    public void handleIcqFileTransferReceiveCompetedSuccess(final ICQFileReceiverProtocol fileReceiverProtocol)
    {
	sendMessageToListeners(65, -1, -1, fileReceiverProtocol);
	updateFileTransferNotification(fileReceiverProtocol.getIcqProfile(), fileReceiverProtocol.getIcqContact(), getString(R.string.files_receiving_completed_success_notification), Notification.FLAG_AUTO_CANCEL);
    }

    public void handleIcqFileReceiverProtocolHandleProgressUpdate(final ICQFileReceiverProtocol fileReceiverProtocol, final int progressInPercents)
    {
	sendMessageToListeners(64, progressInPercents, -1, fileReceiverProtocol);
    }

    private void updateFileTransferNotification(final IMProfile imProfile, final IMContact imContact, final String contentNotificationString, final int flag)
    {
	// Does nothing until a start notification exists. Flags are ORed in, so FLAG_AUTO_CANCEL stays
	// once set.
	if (mFileTransferNotification != null)
	{
	    mFileTransferNotification.flags |= flag;

	    final Intent intent = new Intent();

            // A tap opens the chat activity that matches the profile type, with profileid and
            // contactid extras.
            if (imProfile.getImProfileType() == 1)
            {
                intent.setClass(this, MrimChatActivity.class);
            }
            else if (imProfile.getImProfileType() == 2)
            {
                intent.setClass(this, ICQChatActivity.class);
            }

	    intent.putExtra("profileid", imProfile.getImProfileId());
	    intent.putExtra("contactid", imContact.getImContactId());

	    final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

	    mFileTransferNotification.setLatestEventInfo(this, getText(R.string.app_name), contentNotificationString, contentIntent);

	    mNotificationManager.notify(NOTIFICATION_ID_FILE_TRANSFER_SEND, mFileTransferNotification);
	}
    }

    private boolean isHaveUnreadFileTransferReceiceiveIncomigRequest()
    {
	boolean haveUnreadFileTransferIncomingRequest = false;

	// True as soon as any session has an unread incoming file request.
	for (int i = mImChatSessions.size(); --i >= 0;)
	{
	    final IMChatSession session = mImChatSessions.elementAt(i);
	    if (session.haveUnreadFileTransferReceiveIncomingRequest())
	    {
		haveUnreadFileTransferIncomingRequest = true;
		break;
	    }
	}

	return haveUnreadFileTransferIncomingRequest;
    }

    private boolean isUnreadChatSessionsWithMrimMicropostOnly()
    {
	// True only when there are unread messages and every session with unread messages is MRIM with
	// only blog posts unread. No unread messages gives false.
	boolean isUnreadChatSessionsWithMrimMicropostOnly = true;

	if (mImChatSessions != null)
	{
	    if (getUnreadMessagesCount() != 0)
	    {
		for (int i = 0, count = mImChatSessions.size(); i < count; ++i)
		{
		    final IMChatSession session = mImChatSessions.elementAt(i);
		    if (session.getUnreadMessageCount() > 0)
		    {
			if (session.getImProfileType() == 1)
			{
			    if (!((MRIMChatSession) session).isOnlyMicroblogMessagesUnread())
			    {
				isUnreadChatSessionsWithMrimMicropostOnly = false;
			    }
			}
			else
			{
			    isUnreadChatSessionsWithMrimMicropostOnly = false;
			}
		    }
		}
	    }
	    else
	    {
		isUnreadChatSessionsWithMrimMicropostOnly = false;
	    }
	}

	return isUnreadChatSessionsWithMrimMicropostOnly;
    }

    public int getNotificationBarIncomingMessageDrawableId()
    {
	// The file request icon wins over the blog icon, and the blog icon wins over the normal
	// message icon.
	return (isHaveUnreadFileTransferReceiceiveIncomigRequest()) ? R.drawable.ic_files : (isUnreadChatSessionsWithMrimMicropostOnly()) ? R.drawable.ic_message_blogostatus : R.drawable.icq_msg_in;
    }

    public void handleImContactSuccessfullyAddedToContactList(final IMContact resultContact)
    {
	sendMessageToListeners(25, -1, -1, resultContact);
    }

    public void handleMetaUserInfoReceived(final ICQRequestContextFullContactInfo searchResultInfo)
    {
	// Kept until clearCachedICQRequestContextFullContactInfo is called, so the result can
	// be read again later.
	mCachedICQRequestContextFullContactInfo = searchResultInfo;
	sendMessageToListeners(36, -1, -1, searchResultInfo);
    }

    @Override
    public void handleMrimContactPhonesModified(final MRIMProfile mrimProfile, final MRIMContact mrimContact, final String phones)
    {
	mrimProfile.handleContactPhonesModified(mrimContact, phones);
    }

    public void handleContactListNeedToBeInvalidated() {
    	sendMessageToListeners(43, -1, -1, null);
    }

	public void putLastMessage(String nick, String text) {
		// Stored until the next unread notification is built, which shows and then resets these
		// values.
		lastMsgNick=nick;
		lastMsgText=text;
		
	}

	private void lockWiFi()
	{
	    // Takes a full-mode Wi-Fi lock tagged with this class name unless the Wi-Fi powerfix
	    // preference is on.
	    if(powerFixEnabledWifi==false){
			final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			mWiFiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, IMService.class.getName());
			mWiFiLock.acquire();
	    }
	}

	private void  releaseWiFi()
	{
	    // Releases only a lock that was created.
	    if(powerFixEnabledWifi==false && mWiFiLock!=null){
		mWiFiLock.release();
	    }
	}

    // Stores type, id, connection state and login status of every profile to restore them after a force close
    private void saveImProfilesStateDump() throws IOException {
            // Skipped while the dump is being replayed. Otherwise the file is rewritten from the
            // start on each call.
            if(!mSaveDumpLocked){
            final File targetFile = new File(getCacheDir(), FORCE_CLOSE_DUMP_NAME);
            final FileOutputStream fos = new FileOutputStream(targetFile);

            final DataOutputStream dos = new DataOutputStream(fos);

            final Vector<IMProfile> profiles = mImProfiles;

            final int profilesCount = profiles.size();

            // Layout: an int count, then per profile an int type, a UTF id, a boolean connected
            // flag and an int login status. One profile with id "abc" takes 4 + 4 + 5 + 1 + 4 = 18
            // bytes.
            dos.writeInt(profilesCount);

            for (int i = 0; i < profilesCount; ++i)
        	{
        	    final IMProfile profile = profiles.elementAt(i);

        	    dos.writeInt(profile.getImProfileType());
        	    dos.writeUTF(profile.getImProfileId());
        	    dos.writeBoolean(profile.isConnectedToServer());
        	    dos.writeInt(profile.getImProfileLoginStatus());
        	}
            // Closing the DataOutputStream flushes and closes the file stream it wraps.
            dos.close();
            fos.close();
            }
    }
    /**
     * True while handleImProfilesStateDump reads the file, so status changes caused by its
     * reconnects do not overwrite it.
     */
    private  boolean mSaveDumpLocked;
    /**
     * Reads the fields in exactly the order saveImProfilesStateDump writes them, so both methods
     * must change together. Without the file, only the lock is set and cleared.
     */
    private void handleImProfilesStateDump() throws IOException { 
        mSaveDumpLocked=true;
        final File targetFile = new File(getCacheDir(), FORCE_CLOSE_DUMP_NAME);
        if(targetFile.exists()){
        
        final FileInputStream fia = new FileInputStream(targetFile);

        final DataInputStream dis = new DataInputStream(fia);
        try {

        final int profilesCount = dis.readInt();
        

        for (int i = 0; i < profilesCount; ++i)
        {
            final int profileType = dis.readInt();
            final String profileId = dis.readUTF();
            boolean profileStatusIsconnected = dis.readBoolean();
            int profileStatusLogin = dis.readInt();
            
            Log.d("dump!!!!!!!!!!!!!!!",profileId+" status: "+profileStatusLogin+
        		    (profileStatusIsconnected?" connected":" disconnected"));
            final IMProfile profile = getImProfile(profileType, profileId);
            
            // Only entries saved as connected are acted on. Their login status is set before
            // connecting starts.
            if(profileStatusIsconnected){

        	profile.setmLoginStatus(profileStatusLogin);
        	profile.startConnectintToServer();
            }
        }
        } finally {
        // The finally block closes the streams whether reading succeeds or throws.
        dis.close();
        fia.close();
        }
        }
        // Reached only without an exception. Otherwise handleImProfilesContactListsLoaded clears
        // the lock.
        mSaveDumpLocked=false;
    }
    /**
     * Deletes the dump so a start after a deliberate shutdown does not reconnect profiles.
     */
    private void clearImProfilesStateDup() {
        final File targetFile = new File(getCacheDir(), FORCE_CLOSE_DUMP_NAME);
        if(targetFile.exists()){
            targetFile.delete();
        }
    }

}
