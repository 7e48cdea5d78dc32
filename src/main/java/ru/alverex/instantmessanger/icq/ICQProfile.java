/*
 * Keeps the state of one ICQ account and links the messenger service to an ICQProtocol connection.
 * Callers change status, send messages and files, or edit contacts through it, and the protocol
 * calls back into its handle methods, which update the local lists and forward events to
 * mImManager. Contacts sit in the mIcqContacts vector and in the mIcqContactsHashMap index by id,
 * and the add, remove and load methods keep the two in step. mConfiguredStatus holds the requested
 * status and mStatus the confirmed one. Profile fields and the contact list are written to and
 * read from data streams in matching field orders.
 */
package ru.alverex.instantmessanger.icq;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import ru.alverex.R;
import ru.alverex.StatisticGlobals;
import ru.alverex.instantmessanger.IMChatSession;
import ru.alverex.instantmessanger.IMContact;
import ru.alverex.instantmessanger.IMGroup;
import ru.alverex.instantmessanger.IMMessage;
import ru.alverex.instantmessanger.IMProfile;
import ru.alverex.instantmessanger.IMProfileReconectionManager;
import ru.alverex.instantmessanger.IMProfileSendBasicLoginStatisticTask;
import ru.alverex.instantmessanger.IMService;
import ru.alverex.instantmessanger.activities.contactlist.ContactListActivity;
import ru.alverex.instantmessanger.filetransfer.ResizeImageInFileTask;
import ru.alverex.instantmessanger.icq.filetransfer.ICQFileReceiverProtocol;
import ru.alverex.instantmessanger.icq.filetransfer.ICQFileSenderProtocol;

/**
 * The constructor registers the profile as a listener on the default shared preferences, so a
 * change of the client id preference can re-send client info while connected.
 */
public class ICQProfile extends IMProfile implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Values 1 to 6 are the statuses setBaseStatus acts on. Configuring STATUS_OFFLINE also resets
     * mStatus and both C1 flags in setConfiguredStatus.
     */
    public final static int STATUS_OFFLINE = 1;
    public final static int STATUS_ONLINE = 2;
    public final static int STATUS_AWAY = 3;
    public final static int STATUS_INVISIBLE = 4;
    public final static int STATUS_CHATREADY = 5;
    public final static int STATUS_DND = 6;
    
    /**
     * isConnecting reports true only while mConfiguredStatus holds one of these two values.
     */
    public final static int STATUS_CONNECTING_OFFLINE = 7;
    public final static int STATUS_CONNECTING_ONLINE = 8;
    
    private String mLogin;
    private String mPassword;
    private String mNickname;
    private int    mUin;
    /**
     * Set true by setConfiguredStatus for any non-offline value. Cleared by
     * handleStatusChangeConfirmation, by handleProtocolDisconnected, or when offline is
     * configured.
     */
    private boolean mStatusIsUndetermined; //текущее значение статуса неизвестно, а попытка изменить его не завершена
    /**
     * Status last confirmed through handleStatusChangeConfirmation. It is reset to STATUS_OFFLINE
     * when the protocol disconnects or when offline is configured.
     */
    private int mStatus;
    /**
     * Requested status. setConfiguredStatus sets it, the profile stream restores it and
     * setmLoginStatus overwrites it; getImProfileLoginStatus and getConfiguredStatus both return
     * it.
     */
    private int mConfiguredStatus;
    /**
     * Starts at STATUS_CHATREADY. setConfiguredStatus switches it to 3 when invisible is chosen,
     * and from 3 to 5 when any other status is chosen.
     */
    private int mPrivateStatus;
    
    /**
     * While true, a connecting failure goes to the reconnection manager instead of being reported.
     * startReconnectintToServer sets it; startConnectintToServer and
     * handleReconnectionManagerMaxRetryExided clear it.
     */
    private boolean mDoNotHandleConnectingFail;
    
    /**
     * Created lazily by the first startConnectintToServer and reused by later connects.
     */
    private ICQProtocol mIcqProtocol;
    
    //слушатель событий переподключения
    private IMProfileReconectionManager mImProfileReconectionManager;
    
    /**
     * This field is not read in this class. handleAuthorizationRequest and the message handlers
     * read the anti-spam preference into local variables of the same name on each call.
     */
    private boolean antiSpamEnabled;
	
    private static final String TAG = "ICQProfile";
    private static final boolean  DEBUG = false;
    private static final boolean  ENABLED = true;
	
    /**
     * Usage counters. postSerializeToDataOutputStream writes all seven; they are read back only
     * when restoration is requested and the database version is 3 or later.
     */
    private int mStatisticLoginCnt;
    private int mStatisticMsgSendCnt;
    private int mStatisticMsgRecvCnt;
    private int mStatisticAuthSendCnt;
    private int mStatisticAuthRecvCnt;
    private int mStatisticAuthAcceptCnt;
    private int mStatisticAuthRejectCnt;
	
    //переменные C1 пробы
    private int mC1ProbeStatus;             // для запуска c1 пробы, когда планировалось открыть соединение
    /**
     * Set by setC1ProbeStatusSelected and acted on by c1ProbeStatusConnectToServerIfNeed. Cleared
     * when offline is configured or by clearC1ProbeStatusConnectIfNeedFlag.
     */
    private boolean mC1ProbeStatusNeedConnect;
    
    private int mC1ProbeBaseStatus;          // для запуска c1 пробы, когда планировалось открыть соединение
    /**
     * Set by setC1ProbeAllStatusSelected and acted on by c1ProbeBaseStatusConnectToServerIfNeed.
     * It is cleared only when offline is configured.
     */
    private boolean mC1ProbeBaseStatusNeedConnect;

    /**
     * SSI item id that createRandomSSIItemId must not return.
     */
    private int mVisibilityId;

    /**
     * handleContactListLoaded refills this same Vector object, whereas
     * inflateContactListFromDataInputStream replaces it with a new one.
     */
    private Vector<ICQContact> mIcqContacts;
    private Vector<ICQGroup> mIcqGroups;
    
    /**
     * Index from contact id to contact. It stays null until a contact list is loaded or inflated,
     * and until then getImContact returns null.
     */
    private HashMap<String, ICQContact> mIcqContactsHashMap;

    /**
     * Seeded in the constructor with the current time XORed with the creating thread's hash code.
     */
    private Random mSSIItemIdRandomGenerator;
    
    private String xtrazTitle = "";
    private String xtrazMessage = "";


    /**
     * Raw vectors of contact uin strings. The put methods append without checking for duplicates,
     * and the del methods remove a single occurrence.
     */
    private Vector visibleList;
    private Vector invisibleList;
    private Vector ignoreList;
    
    /**
     * visIdList holds the visible, invisible and ignore ids together, told apart by the suffix of
     * each key.
     */
    private HashMap<String, Integer> visIdList;
    private HashMap<String, Integer> invisIdList;
    private HashMap<String, Integer> ignoreIdList;
    
    /**
     * Stays -1 until setImProfileId loads the saved value from preferences.
     */
    private int mXStatus = -1;
    
    /**
     * Sets the default server host and port and sets both statuses to offline. mIcqContactsHashMap
     * is left null until a contact list arrives.
     */
    public ICQProfile(IMService imManager) {
        
        super(imManager);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(imManager);
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        visIdList = new HashMap<String, Integer>();
        invisIdList = new HashMap<String, Integer>();
        ignoreIdList = new HashMap<String, Integer>();
        
        visibleList = new Vector();
        invisibleList = new Vector();
        ignoreList = new Vector();
        
        mXStatus = -1;
        xtrazTitle = "";
        xtrazMessage = "";
        
        mIcqContacts = new Vector<ICQContact>();
        mIcqGroups = new Vector<ICQGroup>(); 
        
        mImServerName = "login.icq.com";
        mImServerPort = 5190;
        
        mConfiguredStatus = STATUS_OFFLINE;
        mStatus = STATUS_OFFLINE;
        mPrivateStatus = STATUS_CHATREADY;
        
        mSSIItemIdRandomGenerator = new Random(System.currentTimeMillis() ^ Thread.currentThread().hashCode());
    }
    
    /**
     * Функция ДОбавляет контакты, которые были созданы временно
     * @param aContacts Вектор контактов
     * @param aGroups Вектор групп
     */
    private void addTemporaryContacts(Vector<ICQContact> aContacts, Vector<ICQGroup> aGroups){

        // This must run before the current list is replaced. It walks the current mIcqContacts
        // from the end, takes each temporary contact not already in aContacts, moves it to the
        // group with SSI id -1 from aGroups, and appends it.
        int ContactsCount,i;
        ICQGroup group = null;
        ICQContact contact = null;
        
 	group = ICQProtocol.getIcqGroupBySSIGroupId(-1, aGroups);
        
        if (mIcqContacts == null) return;
        
        ContactsCount = mIcqContacts.size();

        for (i = --ContactsCount; i>=0; --i){
            contact = mIcqContacts.elementAt(i);
            if (!contact.isTemporary()) continue; // только для временных контактов
            if (aContacts.contains(contact)) continue; // пропускаем уже добавленные контакты
            contact.setIcqGroup(group);
            aContacts.addElement(contact);
        }
    }
    
    /**
     * Копирует состояние групп (развёрнута или нет) из старого списка групп в новый
     * @param aICQGroupsSource Старый список групп
     * @param aICQGroupsTarget Новый список групп
     */
    
    private void copyGroupSettings(Vector<ICQGroup> aICQGroupsSource,Vector<ICQGroup> aICQGroupsTarget){
        // For each new group, finds the old group with the same SSI id and copies its expanded
        // flag. New groups with no match keep their own value; for example, new group 5 becomes
        // collapsed if old group 5 was collapsed.
        int GroupCount = aICQGroupsTarget.size();
        int i;
        ICQGroup group;
        ICQGroup groupSource;
        for (i = 0; i<GroupCount; i++){
            group = aICQGroupsTarget.elementAt(i);
            groupSource = ICQProtocol.getIcqGroupBySSIGroupId(group.getSSIGroupId(),aICQGroupsSource);
            if (groupSource != null)
                group.setExpanded(groupSource.isExpanded());
        }
    }
    
    /**
     * Builds a profile from a login and a password. setImProfileId also loads the saved X-status,
     * title and message for that login from preferences.
     */
    public static final ICQProfile createICQProfile(IMService aImService, int aProfileType, String aLogin, String aPassword) {
        
        ICQProfile icqProfile = new ICQProfile(aImService);
        icqProfile.setImProfileId(aLogin);
        icqProfile.setImProfilePassword(aPassword);
        return icqProfile;
    }
    
    
    private void handleContactStatusImageTemporaryChanged(ICQContact aIcqContact){
        mImManager.handleContactStatusImageTemporaryChanged(aIcqContact);
    }
    
    /**
     * Reads fields in the order postSerializeToDataOutputStream writes them: login, name,
     * password, connect flag, private status, configured status, then seven counters. The counters
     * are read only when aRestoreStatisticState is true and aIcqProfileDBVersion is at least 3;
     * otherwise reading stops right after the configured status. The name becomes the nickname, so
     * a profile saved without a nickname comes back with its login as nickname.
     */
    public static final ICQProfile inflateICQProfileFromDataOutputStream(boolean aRestoreStatisticState, int aIcqProfileDBVersion, IMService aImService, DataInputStream aInputStream) throws IOException{
        
        ICQProfile icqProfile = null;
        
        String login = null;
        String name = null;
        String password = null;
        boolean connectAtStartup = false;
        
        icqProfile = new ICQProfile(aImService);
        
        
        login = aInputStream.readUTF();
        icqProfile.setImProfileId(login);
        
        name = aInputStream.readUTF();
        icqProfile.setNickname(name);
        
        password = aInputStream.readUTF();
        icqProfile.setImProfilePassword(password);
        
        connectAtStartup = aInputStream.readBoolean();
        icqProfile.setConnectAtStartup(connectAtStartup);

        int privateStatus = aInputStream.readInt();
        // mIcqProtocol is still null at this point, so setPrivateStatus only stores the value.
        icqProfile.setPrivateStatus(privateStatus);
        
        // Assigned directly rather than through setConfiguredStatus, so no status notification is
        // sent and the private status is not adjusted.
        icqProfile.mConfiguredStatus = aInputStream.readInt();

        if (aRestoreStatisticState && (aIcqProfileDBVersion >= 3)){
            icqProfile.mStatisticLoginCnt = aInputStream.readInt();
            icqProfile.mStatisticMsgSendCnt = aInputStream.readInt();
            icqProfile.mStatisticMsgRecvCnt = aInputStream.readInt();
            icqProfile.mStatisticAuthSendCnt = aInputStream.readInt();
            icqProfile.mStatisticAuthRecvCnt = aInputStream.readInt();
            icqProfile.mStatisticAuthAcceptCnt = aInputStream.readInt();
            icqProfile.mStatisticAuthRejectCnt = aInputStream.readInt();
        }
        
        return icqProfile;
    }
    
    /**
     * The vector and the id index change together here. The index must already exist, which holds
     * only after a list has been loaded or inflated.
     */
    private void internalAddIcqContact(ICQContact aIcqContact){
        mIcqContacts.addElement(aIcqContact);
        mIcqContactsHashMap.put(aIcqContact.getImContactId(), aIcqContact);
    }
    
    /**
     * Counterpart of internalAddIcqContact; it removes the contact from both structures so they
     * stay in step.
     */
    private void internalRemoveIcqContact(ICQContact aIcqContact){
        mIcqContacts.removeElement(aIcqContact);
        mIcqContactsHashMap.remove(aIcqContact.getImContactId());
    }
    
    /**
     * Example: id "123" and text "hi" produce "ANTISPAM: [123]:\nhi" in the activity log.
     */
    private void putAntiSpamLog(String aImContactId, String aMessage){
        String message = "ANTISPAM:".concat(" [").concat(aImContactId).concat("]:\n").concat(aMessage);
        ContactListActivity.putLog(message);        
    }
    
    /**
     * Three exact codes map to fixed values and -1 stays -1; any other input keeps only its low 16
     * bits. Example: 0x00010004 does not equal 0x0004, so it takes the default branch and yields
     * 4, not the 5 that an exact 0x0004 gives.
     */
    public static final int translateStatus(int aIcqStatus) {
        
        int imStatus;
        
        switch (aIcqStatus) {
            case -1:
                imStatus = -1;
                break;
            case 0x0002:
                imStatus = 19;
                break;
            case 0x0004:
                imStatus = 5;
                break;
            case 0x0010:
                imStatus = 17;
                break;
            default:
                imStatus = aIcqStatus & 0xFFFF;
                break;
        }
        
        return imStatus;
    }

    
    /**
     * Does nothing before a protocol exists. Otherwise the protocol is told first and the service
     * second.
     */
    public void FileTransferReceiveOpenReceivedFilesNo(){

        if (mIcqProtocol == null) return;

        mIcqProtocol.FileTransferReceiveOpenReceivedFilesNo();

        mImManager.icqFileTransferReceiveOpenReceivedFilesNo();

    }
    
    /**
     * Same order as the No variant: the protocol first, then the service.
     */
    public void FileTransferReceiveOpenReceivedFilesYes(){
        
        if (mIcqProtocol == null) return;
        
        mIcqProtocol.FileTransferReceiveOpenReceivedFilesYes();
        
        mImManager.icqFileTransferReceiveOpenReceivedFilesYes();

    }

    /**
     * Applies the remembered base status through setBaseStatus when one was selected. The flag
     * stays set until offline is configured, and an IOException is only printed.
     */
    public void c1ProbeBaseStatusConnectToServerIfNeed(){   
        try {
			if (mC1ProbeBaseStatusNeedConnect == true){
			    setBaseStatus(mC1ProbeBaseStatus);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}    
    }
    
    public void c1ProbeStatusConnectToServerIfNeed(){ 
        
        // The flag is not cleared here. If the C1 check fails again, startConnectintToServer sets
        // it once more with the current status. An IOException from connecting is reported as a
        // connecting failure.
        if (mC1ProbeStatusNeedConnect == true){
            
            
            setConfiguredStatus(mC1ProbeStatus);
            if (isConnectedToServer() == false){
                try {
                    startConnectintToServer();
                } catch (IOException e) {
                    handleConnectingFailed();
                }
            }
        }
    }
    
    /**
     * isConnectedToServer returns false when there is no protocol, so mIcqProtocol is non-null
     * whenever the update is sent.
     */
    public void callSendXtrazStatus(){
        if (isConnectedToServer() == true){
            mIcqProtocol.callSendUpdateClientInfo();
        }
    }
    
    public void cancellCurrentFileTransfer(){    	
    	if (null != mIcqProtocol)
    		mIcqProtocol.cancelCurrentFileTransfer();
    }
    
    public void clearC1ProbeStatusConnectIfNeedFlag(){
        mC1ProbeStatusNeedConnect = false;
    }
    
    /**
     * Empties only the three uin lists; ids stored in visIdList stay.
     */
    public void clearVisibilityLists() {
        if (visibleList != null) {
            visibleList.clear();
        }
        if (invisibleList != null) {
            invisibleList.clear();
        }        
        if (ignoreList != null) {
            ignoreList.clear();
        }
    }
    
    /**
     * 
     * @param aImContactId  ID контакта
     * @param aImContactNickname Отображаемое имя
     * @param aGropToMoveContact Группа, в которую надо добавить контакт
     */
    public void contactInfoRequest(final String aImContactId, final String aImContactNickname, final ICQGroup aGropToMoveContact, String aRequestDescription ) {
        if (mIcqProtocol != null) {
        	try {
        		mIcqProtocol.contactInfoRequest(aImContactId,aImContactNickname,aGropToMoveContact, aRequestDescription);
        	} catch (NumberFormatException e) {
        		Log.e(TAG, e.getMessage());
        	}
        }
    }
    
    /**
     * Draws random candidates until one collides with nothing already in use, and returns it.
     */
    final public int createRandomSSIItemId() {
        
        int randomSSIItemId;
        boolean isBusy;
        
        do {
            // nextInt() & 0x6fff leaves at most the low 15 bits with bit 12 cleared, so results
            // run from 4096 to 4096 + 28671 = 32767. For example, a masked value of 0 gives 4096.
            randomSSIItemId = 4096 + (mSSIItemIdRandomGenerator.nextInt() & 0x6fff);
            
            // A candidate is retried when it equals the visibility id, any group SSI id, or any
            // contact SSI item id. Contacts are checked only if no group matched.
            if (randomSSIItemId == mVisibilityId) {
                
                isBusy = true;
                
            } else {
                
                isBusy = false;
                
                if (mIcqGroups != null) {
                    
                    Vector<ICQGroup> icqGroups = mIcqGroups;
                    ICQGroup icqGroup;
                    int icqGroupsCount = icqGroups.size();
                    
                    for (int i = 0; i < icqGroupsCount; ++i) {
                        
                        icqGroup = icqGroups.elementAt(i);
                        
                        if (icqGroup.getSSIGroupId() == randomSSIItemId) {
                            
                            isBusy = true;
                            
                            break;
                        }
                    } // Конец цикла for
                    
                } // Конец if (mIcqGroups != null)
                
                if ((isBusy == false) && (mIcqContacts != null)) {
                    
                    Vector<ICQContact> icqContacts = mIcqContacts;
                    ICQContact icqContact;
                    int icqContactsCount = icqContacts.size();
                    
                    for (int i = 0; i < icqContactsCount; ++i) {
                        
                        icqContact = icqContacts.elementAt(i);
                        
                        if (icqContact.getSSIItemId() == randomSSIItemId) {
                            
                            isBusy = true;
                            
                            break;
                        }
                    } // Конец цикла for
                    
                } // Конец if ((isBusy == false) && (mIcqContacts != null))
                
            } // Конец if (randomSSIItemId == mVisibilityId)
            
        } while (isBusy);
        
        return randomSSIItemId;
    }
    
    /**
     * Создаёт временный контакт, не сохранённый на сервере
     * @param aImContactId ID контакта
     * @return временный контакт
     */
    
    public ICQContact createTemporaryContact(String aImContactId) {
        
        // The contact gets SSI item and group ids of -1, a nickname equal to its id, and the group
        // with SSI id -1. It is not added to the contact list here; handleTextMessageReceived adds
        // it through internalAddIcqContact when needed.
        ICQGroup icqGroup = getGroupBySSIId(-1);
        
        ICQContact icqContact = new ICQContact(aImContactId, mImManager, this, -1, -1);
        
        icqContact.setIcqGroup(icqGroup);
        
        icqContact.setNickname(aImContactId);

        icqContact.setTemporary(true);

        return icqContact;
    }
    
    
    /**
     * Vector.remove(Object) drops only the first equal entry, so a uin added twice remains listed
     * once.
     */
    public void delFromIgnore(String uin) {
        if (ignoreList != null) {
            ignoreList.remove(uin);
        }
    }
    
    public void delFromInvisible(String uin) {
        if (invisibleList != null) {
            invisibleList.remove(uin);
        }
    }
    
    public void delFromVisible(String uin) {
        if (visibleList != null) {
            visibleList.remove(uin);
        }
    }
    
    /**
     * The protocol closes the link first, and the reconnection manager is told before the status
     * changes. setConfiguredStatus(STATUS_OFFLINE) then resets mStatus and both C1 flags, which
     * drops any pending C1 reconnect.
     */
    @Override
    public void disconnectFromServer(){
        
        if (mIcqProtocol != null) {
            mIcqProtocol.disconnectFromServer();
        }
        
        if (mImProfileReconectionManager != null){
            mImProfileReconectionManager.handleIMProfileDisconnected();
        }
        
        setConfiguredStatus(STATUS_OFFLINE);
    }
    
    public int getConfiguredStatus() {
        
        return mConfiguredStatus;
    }
    
    public ICQFileReceiverProtocol getCurrentFileReceiverSession(){
    	return mIcqProtocol != null ? mIcqProtocol.getCurrentFileReceiverProtocol() : null;
    }
    public ICQFileSenderProtocol getCurrentFileSenderSession(){
        return mIcqProtocol != null ? mIcqProtocol.getCurrentFileSenderProtocol() : null;
    }
    
    /**
     * Scans from the end, so when SSI ids repeat the group with the highest index is returned.
     * Returns null when nothing matches or when there is no group vector.
     */
    public ICQGroup getGroupBySSIId(int aSSIGroupId){
        
        ICQGroup icqGroup = null;
        Vector<ICQGroup> icqGroups = mIcqGroups;
        int i;
        int groupCount;
        
        if (icqGroups != null) {
            
            groupCount = icqGroups.size();
            
            for (i = --groupCount; i>=0; i--){
                
                icqGroup = icqGroups.elementAt(i);
                
                if (icqGroup.getSSIGroupId() == aSSIGroupId){
                    
                    return icqGroup;
                }
            }
        }
        
        return null;
        
    }
    
    /**
     * Дает контакт по ICQ
     * @param aImContactId ID контакта
     * @return
     */
    public ICQContact getIcqContact(String aImContactId){
        
        // Casts whatever getImContact finds. Returns null when the index is missing or has no
        // entry for the id.
        IMContact imContact = getImContact(aImContactId);
        
        if (imContact != null) {
            
            return (ICQContact)imContact;
            
        } else {
            
            return null;
        }
    }
    
    /**
     * Compares each contact's SSI group id with the group's id, not the group objects. Because the
     * loop runs backwards, matches come out in reverse order: contacts A, B, C in group 7 are
     * returned as C, B, A.
     */
    public Vector<ICQContact> getIcqContactsByIcqGroup(ICQGroup aICQGroup){
        
        Vector<ICQContact> imContacts = new Vector<ICQContact>();
        
        Vector<ICQContact> icqContacts = mIcqContacts;
        
        if ((icqContacts != null) && (icqContacts.size() > 0)){
            
            ICQContact icqContact;
            
            int icqGroupId = aICQGroup.getSSIGroupId();
            
            int count = icqContacts.size();
            
            for (int i = --count; i>=0; --i){
                icqContact = icqContacts.elementAt(i);
                if (icqContact.getSSIGroupId() == icqGroupId){
                    imContacts.addElement(icqContacts.elementAt(i));
                }
            }
        }
        
        return imContacts;
        
    }
    
    
    public ICQProtocol getIcqProtocolA(){
        return mIcqProtocol;
    }
    
    /**
     * Reads visIdList under login + uin + "_i_id", the key putIgnoreId writes; 0 means no id is
     * stored. Example: login "100" and uin "200" give the key "100200_i_id".
     */
    public int getIgnoreId(String uin) {
        String key = mLogin.concat(uin).concat("_i_id"); 
        Integer i = visIdList.get(key);
        if (i != null) {
            return visIdList.get(key).intValue();
        } else {
            return 0;
        }
    }
    
    @Override
    public IMContact getImContact(String aImContactId) {
        
        if (mIcqContactsHashMap != null) {
            
            return mIcqContactsHashMap.get(aImContactId);
            
        } else {
            
            return null;
        }
    }
    
    /**
     * Returns a shallow clone, so callers may change the returned vector but share the contact
     * objects. The cast to Vector<IMContact> is unchecked.
     */
    @Override
    public Vector<IMContact> getImContacts() {
        
        Vector<ICQContact> icqContacts = mIcqContacts;
        
        if (icqContacts != null) {
            
            return (Vector<IMContact>)(icqContacts.clone());
            
        } else {
            
            return null;
        }
    }
    
    /**
     * Shallow clone as in getImContacts, so the group objects are shared with the caller.
     */
    @Override
    public Vector<IMGroup> getImGroups() {
        
        Vector<ICQGroup> icqGroups = mIcqGroups;
        
        if (icqGroups != null) {
            
            return (Vector<IMGroup>)(icqGroups.clone());
            
        } else {
            
            return null;
        }
    }
    
    @Override
    public String getImProfileId() {
        
        return mLogin;
    }
    
    @Override
    public int getImProfileLoginStatus()  {
        
        return mConfiguredStatus;
    }
    
    /**
     * Falls back to the login while no nickname is set. This is the value
     * postSerializeToDataOutputStream writes as the name.
     */
    @Override
    public String getImProfileName() {
        
        return mNickname == null ? mLogin : mNickname;
    }
    
    @Override
    public String getImProfilePassword() {
        
        return mPassword;
    }
    
    /**
     * Type 2 is the same value this class passes to getImChatSession and createNewImChatSession
     * for its chat sessions.
     */
    @Override
    public int getImProfileType() {
        
        return 2;
    }
    
    public IMService getImServiceA() {
        
        return mImManager;
    }
    
    
    
    /**
     * Key is login + uin + "_inv_id" in visIdList, as written by putInvisId. Returns 0 when no id
     * is stored.
     */
    public int getInvisId(String aUin) {
        
        String key = mLogin.concat(aUin).concat("_inv_id"); 
        Integer i = visIdList.get(key);
        if (i != null) {
            return visIdList.get(key).intValue();
        } else {
            return 0;
        }
    }
    
    public int getPrivateStatus() {
        
        return mPrivateStatus;
    }
    
    
    public int getStatus() {
        
        return mStatus;
    }
    
    public boolean getStatusUndetermined() {
        
        return mStatusIsUndetermined;
    }
    
    public int getUin() {
        
        return mUin;
    }
    
    /**
     * Key is login + uin + "_v_id" in visIdList, as written by putVisId. Returns 0 when no id is
     * stored.
     */
    public int getVisId(String aUin) { // возвращаем ID видимости для контакта, если он был послан на сервер как видимый
        
        String key = mLogin.concat(aUin).concat("_v_id");
        Integer i = visIdList.get(key);
        if (i != null) {
            return visIdList.get(key).intValue();
        } else {
            return 0;
        }
    }
    
    public int getVisibilityId() {
        
        return mVisibilityId;
    }
    
    public int getXStatus() {
        return mXStatus;
    }
    
    /**
     * Decimal text of mXStatus, used inside preference keys; for example, -1 becomes "-1".
     */
    public String getXStatusStr() {
        return String.valueOf(mXStatus); 
    }

    public String getXtrazMessageB() {
        return xtrazMessage;
    }
    
    public String getXtrazTitleB() {
        return xtrazTitle;
    }
    
    public void handeDeleteContactError(ICQContact aIcqContact){
        mImManager.handleBackgroundOperationError();
    }
    
    /**
     * Performs the local cleanup once a delete succeeds: removes the contact from the list and the
     * index, closes its chat session, reports success and asks for the list to be redrawn.
     */
    public void handeDeleteContactSuccess(ICQContact aIcqContact){
        internalRemoveIcqContact(aIcqContact);
        IMChatSession chatSession = mImManager.getImChatSession(aIcqContact.getImProfileType(), aIcqContact.getImProfileId(), aIcqContact.getImContactId());
        mImManager.closeImChatSession(chatSession);
        mImManager.handleBackgroundOperationSuccess();
        mImManager.handleContactListNeedToBeInvalidated();
    }
    
    public void handeRenameContactError(ICQContact aIcqContact, String aNewName){
        mImManager.handleBackgroundOperationError();
    }
    
    /**
     * The nickname changes only here; the request method waits for this call for permanent
     * contacts.
     */
    public void handeRenameContactSuccess(ICQContact aIcqContact, String aNewName){
        aIcqContact.setNickname(aNewName);
        mImManager.handleBackgroundOperationSuccess();
        mImManager.handleContactListNeedToBeInvalidated();
    }
    
    /**
     * The authorization-send counter grows only when a protocol exists to take the request.
     */
    public void handleAddContacFromRequest(final ICQRequestContextFullContactInfo aRequestContext) {

        if (mIcqProtocol != null) {
        	mIcqProtocol.handleAddContacFromRequest(aRequestContext);
        	mStatisticAuthSendCnt++;
        }
    }

    
    /**
     * Результат успешного добавления контакта
     * @aRequestContextBase - Контект добавления контакта
     */
    public void handleAddingIcqContactSucceess(ICQRequestContextAddContact aRequestContextBase){
        
        // Builds the contact with the item id from the request and the SSI id of its group. Any
        // existing contact with the same uin is removed first, so the list and the index keep one
        // entry per id.
        ICQContact icqContact = null;
        
        icqContact = new ICQContact(aRequestContextBase.getUin(),
                mImManager,
                this,
                aRequestContextBase.getItemId(),
                aRequestContextBase.getIcqGroup().getSSIGroupId()
                );
        
        icqContact.setNickname(aRequestContextBase.getNickname());
        
        icqContact.setIcqGroup(aRequestContextBase.getIcqGroup());
        
        // Takes the authorization-required flag, so a contact that needs authorization starts out
        // as not authorized.
        icqContact.setNotAuthorized(aRequestContextBase.getAuthorizationRequired());
        
        // Проверяем, нет ли такого контакта в списке контактов
        ICQContact existedContact = getIcqContact(aRequestContextBase.getUin());
        
        if (existedContact != null){
            // Если есть - удаляем этот контакт
            internalRemoveIcqContact(existedContact);
        }
        
        // Теперь добавляем контакт, чего уж там
        internalAddIcqContact(icqContact);
        
    }


    
    /**
     * Обрабатывает полученную авторизацию
     * @param aImContactId ИД контакта
     * @param aMessage Сообщение
     */
    
    public void handleAuthorizationRequest(String aImContactId, String aMessage){
    	// The preference is read on every request, so switching anti-spam on or off affects the
    	// next request directly.
    	SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(mImManager);
        boolean antiSpamEnabled = Prefs.getBoolean("mp_antispam", false);
        
        if (antiSpamEnabled == true) {
	    	ICQContact contact = getIcqContact(aImContactId);
	    	// With anti-spam on, only a known contact whose isThrusted and getNotAuthorizedA both
	    	// return more than zero is granted. Any other sender is only logged: the user is not
	    	// asked and no counter grows.
	    	if (contact != null && contact.isThrusted()>0 && contact.getNotAuthorizedA()>0) {
	    		mIcqProtocol.sendAuthorizationGranted(contact);
	    	} else {
	    		putAntiSpamLog(aImContactId, "Авторизация отклонена");
	    	}
        } else {
	    	// Получаем контакт по ID в списке контактов
	        ICQContact contact = getIcqContact(aImContactId);
	        
	        // With anti-spam off, a permanent contact is granted at once. Temporary or unknown
	        // senders, or a missing protocol, send the request to the user, and only this branch
	        // increments the received counter.
	        if ((contact != null) && (contact.isTemporary() == false) && (mIcqProtocol != null)){
	            // Если контакт не временный - подтверждаем его сразу 
	            mIcqProtocol.sendAuthorizationGranted(contact);
	        } else {
	            // Иначе передаём запрос на обработку пользователю
	            mImManager.handleIcqAuthorizationRequest(this, aImContactId,aMessage);
	            
	          	mStatisticAuthRecvCnt++;
	        }
        }
        
        
    }
    
    
    
    public void handleC1ProbeReceived(final int aPrivateStatus, final int aStatus, final String INITIATOR, final int OPTIONS, final String CHALLENGE) {
        
    	mImManager.handleIcqC1ProbeReceived(this, aPrivateStatus, aStatus, INITIATOR, OPTIONS, CHALLENGE);
        
    }
    
    /**
     * Обрабатывает запрос на закрытие сетевого соединения
     * @param reason Причина 
     */
    public void handleCloseConnectionNegotiation(int reason){
        
        // Disconnecting first makes the configured status offline before the service learns the
        // reason.
        disconnectFromServer();
        mImManager.handleIcqCloseConnectionNegotiation(this, reason);
    }
    
    public void handleConnectedToIcqAuthorizerServer() {
        
        mImManager.handleIMProfileStatusChanged(this, -1); // -1 - соединение с сервером авторизации есть, но профиль ещё не готов
        
    }
    
    /**
     * Lets the reconnection manager know the link is up; before any connect attempt there is no
     * manager and nothing happens.
     */
    public void handleConnectedToIcqServerAndReady() {
        
        if (mImProfileReconectionManager != null){
            
            mImProfileReconectionManager.handleIMProfileConnected();
        }
    }
    
    
    /**
     * Обрабатывает неудачу соединения с сервером ICQ
     */
    public void handleConnectingFailed() {
        
        // During a reconnect, marked by the flag that startReconnectintToServer sets, a failure is
        // treated like a lost socket and goes to the reconnection manager. Otherwise the service
        // is told that connecting failed.
        if (!mDoNotHandleConnectingFail){
            
            mImManager.handleIMProfileConnectingFailed(this);
            
        } else {
            
            //-- Обрабатываем как потерю сокетного соединения
            handleSocketConnectionLost();
        }
    }
    
    
    /**
     * Stays silent while reconnecting. handleReconnectionManagerMaxRetryExided clears the flag
     * before calling here, so the timeout is then reported with the configured status.
     */
    public void handleConnectingTimeout(){
        
        if (!mDoNotHandleConnectingFail){
            
            mImManager.handleImProfileConnectingTimeout(this, getConfiguredStatus());
            
        }
        
    }
    
    
    @Override
    public void handleContactInfoRequest(final String aImContactId) {
        
        
    }
    
    /**
     * Обрабатывает полученное событие об окончании загрузки контакт-листа
     * @param aIcqContacts Вектор контактов
     * @param aIcqGroups Вектор групп
     */
    public void handleContactListLoaded(Vector<ICQContact> aIcqContacts, Vector<ICQGroup> aIcqGroups){
        
    	// Добавляем временные контакты
    	copyGroupSettings(mIcqGroups, aIcqGroups);  addTemporaryContacts(aIcqContacts, aIcqGroups);
    	
        // Group flags and temporary contacts were merged in from the old lists just before this,
        // since both helpers read mIcqGroups and mIcqContacts. The vectors are then refilled in
        // place, so anyone holding these Vector objects sees the new contents.
        mIcqContacts.removeAllElements();
        mIcqGroups.removeAllElements();
        
        mIcqContacts.addAll(aIcqContacts);
        mIcqGroups.addAll(aIcqGroups);
        
        mImManager.handleContactListLoaded(this);
        
		// Each completed load counts as one login. It also starts a statistics task carrying the
		// app version, the stored GUID, a fixed "0" and the login.
		mStatisticLoginCnt++;
		
		IMProfileSendBasicLoginStatisticTask rslt = new IMProfileSendBasicLoginStatisticTask( 
				mImManager, 
				mImManager.getString(R.string.app_version),
				StatisticGlobals.getStatGUID(PreferenceManager.getDefaultSharedPreferences(mImManager)),
				"0",  
		        getImProfileId());
		rslt.execute(new Void[0]);
		
        // The index is rebuilt from the new contacts, including the temporary ones merged in
        // above. Because the loop runs backwards, when ids repeat the contact earlier in the
        // vector is written last and wins.
        mIcqContactsHashMap = null;
        mIcqContactsHashMap = new HashMap<String, ICQContact>(aIcqContacts.size());
        
        HashMap<String, ICQContact> hashMap = mIcqContactsHashMap;
        
        int i;
        int icqContactsCount = aIcqContacts.size();
        ICQContact icqContact;
        
        for (i = --icqContactsCount; i >= 0 ; --i){
            icqContact = aIcqContacts.elementAt(i);
            hashMap.put(icqContact.getImContactId(), icqContact);
        }
        
    }
    
    /**
     * Обрабатывает событие смены статуса у контакта
     * @param aIcqContact сам контакт
     * @param aStatus Новый статус
     * @param aXstatus  Новый Xstatus
     */
    public void handleContactStatusChanged(ICQContact aIcqContact, int aStatus, int aXstatus){
        
        mImManager.handleImContactStatusChanged(aIcqContact, aStatus, aXstatus);
        
    }
    
    /**
     * Передаёт ошибку при добавлении контакта
     * @param aStatus Код ошибки
     */
    
    public void handleErrorWhileAddingIcqContact(int aStatus){
        mImManager.handleContactNotAddedToContactList(aStatus);
    }
    
    public void handleFileReceiverProtocolHandleProgressUpdate(ICQFileReceiverProtocol aReceiverProtocol,int aPercentProgress){
        mImManager.handleIcqFileReceiverProtocolHandleProgressUpdate(aReceiverProtocol, aPercentProgress);
    }
    
    
    /**
     * Notifies the service, then adds a note to the contact's chat history, opening a session if
     * needed. The text resource chosen depends on whether exactly one file was sent.
     */
    public void handleFileSenderProtocolCompletedSuccess(ICQFileSenderProtocol aSenderProtocol){
        
        // Посылаем уведомление
        mImManager.handleIcqFileSenderProtocolCompletedSuccess(aSenderProtocol);
        
        if (aSenderProtocol.getFilesCountToSend() == 1){
            // Every file transfer note in this class is stored with type 2 and subtype -1.
            putMessageToHistory(2, -1, aSenderProtocol.getIcqContactId(), mImManager.getString(R.string.files_sending_completed_success), System.currentTimeMillis(), false);
        } else {
            putMessageToHistory(2, -1, aSenderProtocol.getIcqContactId(), mImManager.getString(R.string.file_sending_completed_success), System.currentTimeMillis(), false);
        }
    }
    
    public void handleFileSenderProtocolProgressUpdate(ICQFileSenderProtocol aSenderProtocol,int aPercentProgress){
        
        mImManager.handleIcqFileSendingProgressUpdate(aSenderProtocol, aPercentProgress);
        
    }
    
    /**
     * The chat session is opened and flagged before the service shows the receive request.
     */
    public void handleFileTransferPrpposalReceived(ICQFileReceiverProtocol aReceiverProtocol){
        openChatSessionAndNotifyIncomingMessage(aReceiverProtocol.getIcqContactId());
    	mImManager.handleIcqFileTransferReceiveRequest(aReceiverProtocol);
    }
    
    public void handleFileTransferReceiveCompetedSuccess(ICQFileReceiverProtocol aReceiverProtocol){
        
        mImManager.handleIcqFileTransferReceiveCompetedSuccess(aReceiverProtocol);
        
        // The note is the resource text, a space, and the folder the received files were saved to.
        putMessageToHistory(2, -1, aReceiverProtocol.getIcqContactId(), new StringBuffer(mImManager.getString(R.string.file_receiving_files_saved_to_dir)).append(" ").append(aReceiverProtocol.getNameOfDirToSaveFiels()).toString(), System.currentTimeMillis(), false);

    }
    
    /**
     * Calls the protocol's decline handling, then tells the service the receive was cancelled.
     * handleFileTransferReceiveUserDeclined does only the protocol part.
     */
    public void handleFileTransferReceiveUserCancel(){

        if (mIcqProtocol == null) return;

        mIcqProtocol.handleFileTransferReceiveUserDeclined();

        mImManager.handleIcqFileTransferRecvCanceledByuser();

    }
    
    public void handleFileTransferRecvCanceledByPeer(ICQFileReceiverProtocol aReceiverProtocol){
        mImManager.handleIcqFileTransferRecvCanceledByPeer(aReceiverProtocol);
        putMessageToHistory(2, -1, aReceiverProtocol.getIcqContactId(), mImManager.getString(R.string.file_sending_canceled_by_peer), System.currentTimeMillis(), false);
    }
    
    public void handleFileTransferReceiveUserDeclined(){

        if (mIcqProtocol == null) return;

        mIcqProtocol.handleFileTransferReceiveUserDeclined();

    }
    
    public void handleFileTransferRecvStarted(ICQFileReceiverProtocol aReceiverProtocol){
        mImManager.handleIcqFileTransferRecvStarted(aReceiverProtocol);
    }
    
    public void handleFileTransferSendDeclineReceived(ICQFileSenderProtocol aSenderProtocol){
        mImManager.handleIcqFileTransferSendDeclineReceived(aSenderProtocol);
        putMessageToHistory(2, -1, aSenderProtocol.getIcqContactId(), mImManager.getString(R.string.file_sending_declined), System.currentTimeMillis(), false);
    }

    /**
     * Ignored for unknown, temporary or unauthorized contacts. A value of 0 stops typing and 2
     * starts it; any other value leaves the flag unchanged but still refreshes the status image.
     */
    public void handleIncomingTypingNotification(String aImContactId,int aTypingNotification) {
    
        ICQContact contact = getIcqContact(aImContactId);
        
        if (contact != null && !contact.isTemporary() && !contact.getNotAuthorized()){
        
	        if (aTypingNotification ==  0) {
	            contact.setIsTyping(false);
	        } else if (aTypingNotification ==  2) {
	            contact.setIsTyping(true);
	        }
	        
	        handleContactStatusImageTemporaryChanged(contact);
        }
    }
    
    /**
     * Обрабатывает ошибку логина в сеть
     * @param aErrorCode Код ошибки
     * @param aErrorSubcode Подкод ошибки
     * @param aErrorMessage Текст ошибки
     */
    public void handleLoginError(final int aErrorCode, final int aErrorSubcode, final String aErrorMessage) {
        
        // Codes 4, 5, 7 and 8, and code 330 with subcode 3011, report a bad login or password.
        // Code 1, codes 0x15 and 0x16, and codes 0x18, 0x1d and 0x25f each report their own
        // message. Any other code reports the unknown-error text.
        switch (aErrorCode) {
            
            
            case 0x0001:
                
                String message1 = mImManager.getString(R.string.icq_protocol_login_reject_multiple_login);
                
                mImManager.handleInvalidLoginAnotherReasone(this, message1);
                
                break;


            case 0x0004:
                
            case 0x0005:
                
                mImManager.handleInvalidLoginOrPassword(this);
                
                break;
                
                
                
            case 0x0007:
                
            case 0x0008:
                
                mImManager.handleInvalidLoginOrPassword(this);
                
                break;
            
            
            // В том числе неправильный логин или пароль
            case 330:
                
                // Only this subcode gets a response. Code 330 with any other subcode, including
                // the -1 that the two-argument overload passes, reports nothing.
                if (aErrorSubcode == 3011) {
                    
                    String message25 = mImManager.getString(R.string.icq_protocol_login_reject_invalid_login_or_password);
                    
                    mImManager.handleInvalidLoginOrPassword(this);
                    
                }
                
                break;
                
                
                
            case 0x0015:

            case 0x0016:
                
                // Too many clients from same IP.
                String message29 = mImManager.getString(R.string.icq_protocol_login_reject_to_many_ip);
                
                mImManager.handleInvalidLoginAnotherReasone(this, message29);
                
                break;

            case 0x0018:

            case 0x001d:
                
            case 0x025f:
                
                
                // Too many error requests.
                String message30 = mImManager.getString(R.string.icq_protocol_login_reject_to_many_attempt);;
                mImManager.handleInvalidLoginAnotherReasone(this, message30);
                
                break;
                
            // An unknown error occured.
            default: 
            
                String message31 = mImManager.getString(R.string.icq_protocol_login_reject_unknown_error);;
                mImManager.handleInvalidLoginAnotherReasone(this, message31);
                
                break;
        }
        
    }
    
    
    /**
     * 
     * @param aErrorCode Код ошибки
     * @param aErrorMessage Сообщение об ошибке
     */
    public void handleLoginError(final int aErrorCode, final String aErrorMessage) {

        // Because the subcode is -1, a code of 330 reported through this overload produces no
        // message.
        handleLoginError(aErrorCode, -1, aErrorMessage);
        
    }
    
    /**
     * Обрабатывает пришедший ACK
     */
    public void handleMessageAckReceived(long aMessageId){
        mImManager.handleIcqMessageAckReceived(aMessageId);
    }

    
    /**
     * Обрабатывает событие возврата информации о пользователе
     * @param aRequestContext
     */
    
    public void handleMetaUserInfoReceived(ICQRequestContextFullContactInfo aRequestContext){
        mImManager.handleMetaUserInfoReceived(aRequestContext);
    }

    
    public void handleMrimMpopSessionC1ProbeResponse(byte[] aRawData) {
        
        if (mIcqProtocol != null) {
            mIcqProtocol.handleMrimMpopSessionC1ProbeResponse(aRawData);
        }
    }
    
    
    /**
     * Обрабатывает ОТКЛЮЧЕНИЕ от сервер
     */
    public void handleProtocolDisconnected(){
        
        // Resets every contact's status to -1 before the profile's own status drops to offline and
        // the service is notified. Unlike disconnectFromServer, it leaves mConfiguredStatus
        // untouched.
        Vector<ICQContact> imContacts = mIcqContacts;
        
        if (imContacts != null) {
            
            ICQContact imContact;
            
            for (int i = imContacts.size() - 1; i >= 0; --i) {
                
                imContact = imContacts.elementAt(i);
                imContact.setStatus(-1); // Сбрасываем статус контакта
            }
        }
        
        // Изменяем собственный статус
        mStatus = STATUS_OFFLINE;
        mStatusIsUndetermined = false;

        mImManager.handleIMProfileStatusChanged(this, mStatus);
        
        // Изменяем собственный статус (смена завершена)
        mStatusIsUndetermined = false;
        
        // Уведомляем об отсоединении
        mImManager.hanldeProfileDisconnected(this);

    }
    
    
    /**
     * Clearing the flag first makes handleConnectingTimeout report the timeout instead of staying
     * silent.
     */
    @Override
    public void handleReconnectionManagerMaxRetryExided(){
        
        mDoNotHandleConnectingFail = false;
        handleConnectingTimeout();
        
    }

    
    /**
     * Обрабатывает запрос на удаление контакта
     * @param aIcqContact Сам контакт
     */
    public void handleRemoveContactRequest(ICQContact aIcqContact){
        
        // Temporary contacts exist only locally, so they are removed at once. For permanent ones
        // only a delete request is sent, and nothing happens without a protocol; the local removal
        // is in handeDeleteContactSuccess.
        if (aIcqContact.isTemporary()){
            internalRemoveIcqContact(aIcqContact);
            IMChatSession chatSession = mImManager.getImChatSession(aIcqContact.getImProfileType(), aIcqContact.getImProfileId(), aIcqContact.getImContactId());
            mImManager.closeImChatSession(chatSession);
            mImManager.handleBackgroundOperationSuccess();
            mImManager.handleContactListNeedToBeInvalidated();
        } else {
            if (mIcqProtocol != null){
                mIcqProtocol.sendDeleteContactRequest(aIcqContact);
            }
        }
    }
    
    /**
     * Обрабатывает запрос на изменение контакта
     * @param aIcqContact Сам контакт
     * @param aNewName Новое имя
     */
    public void handleRenameContactRequest(ICQContact aIcqContact, String aNewName) {
        
        // A temporary contact is renamed locally and reported at once. A permanent one only gets a
        // rename request sent, and its nickname changes in handeRenameContactSuccess.
        if (aIcqContact.isTemporary()) {
            
            aIcqContact.setNickname(aNewName);
            mImManager.handleBackgroundOperationSuccess();
            mImManager.handleContactListNeedToBeInvalidated();
            
        } else {
            
            if (mIcqProtocol != null) {
                
                mIcqProtocol.sendRenameContactRequest(aIcqContact, aNewName);
 
            }
        }
    }
    
    
    /**
     * Обрабатывает запрос на отправление авторизации
     * @param aIcqContact Сам колнтакт
     */
    public void handleSendingAuthorizationRequestMessage(ICQContact aIcqContact){
        if (mIcqProtocol != null){
            mIcqProtocol.handleSendingAuthorizationRequestMessage(aIcqContact);
        }
    }
    
    /**
     * Returns null and counts nothing when there is no protocol. The contact must be an ICQContact
     * because of the cast.
     */
    @Override
    public IMMessage handleSendingTextMessage(final IMContact aImContact, final String aMessageText) {
        
        IMMessage returnValue = null;
        
        if (mIcqProtocol != null) {
            
            returnValue = mIcqProtocol.handleSendingTextMessage((ICQContact)aImContact, aMessageText);
            mStatisticMsgSendCnt++;
            
        }
        
        return returnValue;
        
    }
    
    public void handleServerContactIconReply(String aImContactId,Bitmap aIcon){
        
    }
    
    /**
     * Обрабатывает ответ от сервера на авторизацию контакта
     * @param aImContactId Id контакта
     * @param aAuthorizeSuccess Авторизация успешна или нет
     */
    public void handleServerSSIAuthenticationReply(String aImContactId,int aAuthorizeSuccess){
        
        // A value of 1 means success; any other value is treated as a decline. The not-authorized
        // flag is cleared only on success, and nothing is reported when the id is not in the
        // contact list.
        ICQContact contact = getIcqContact(aImContactId);
        
        String message = null;
        
        if ((aAuthorizeSuccess == 1) && (contact != null)){
        	
        	contact.setNotAuthorized(false);
        }
        
        if (contact != null){
            
            String nickName = contact.getImContactName();
            
            if (aAuthorizeSuccess == 1){
                
                // The message is built from resource part one, the id, the nickname in
                // parentheses, and resource part two.
                message = new StringBuffer().append(mImManager.getString(R.string.icq_protocol_auth_reply_accept_part1)).append(" ").append(aImContactId).append(" (").append(nickName).append(") ").append(mImManager.getString(R.string.icq_protocol_auth_reply_accept_part2)).toString();
                
            } else{
                
                message = new StringBuffer().append(mImManager.getString(R.string.icq_protocol_auth_reply_decline_part1)).append(" ").append(aImContactId).append(" (").append(nickName).append(") ").append(mImManager.getString(R.string.icq_protocol_auth_reply_decline_part2)).toString();
                
            }

            mImManager.handleIcqAuthorizationReply(aImContactId, nickName,message);
            
        }
        
    }
    
    
    /**
     * Обрабатывает ситуацию потери сокетного соединения с сервисом, когда профиль был не в-оффлайн
     */
    public void handleSocketConnectionLost(){
        
        // Before the first connect attempt there is no reconnection manager, so a lost connection
        // is dropped.
        if (mImProfileReconectionManager != null){
            mImProfileReconectionManager.handleIMProfileConnectionLost();
        }
        
    }
    
    public void handleStartSendingFiles(ICQFileSenderProtocol aSenderProtocol){
        mImManager.handleIcqStartSendingFiles(aSenderProtocol);
    }
    
    public void handleStatisticAuthAccept(){
    	mStatisticAuthAcceptCnt++;
    }
    
    public void handleStatisticAuthReject(){
    	mStatisticAuthRejectCnt++;
    }
    
    
    /**
     * 
     * @param aStatus
     */
    public void handleStatusChangeConfirmation(int aStatus){
        
        // Records the server-confirmed status and ends the undetermined phase that
        // setConfiguredStatus started.
        mStatus = aStatus;
        mStatusIsUndetermined = false;
        
        mImManager.handleIMProfileStatusChanged(this, aStatus);
        
    }
    
    /**
     * Обрабатывает пришедшее сообщение из сети
     * @param aSenderId Id выслалвшего контакта
     * @param aMessageText текст самого сообщения
     * @param aMessageDt  момент получения сообщения (т.к. системные часы телефона много куда могут быть перенастроены)
     */
    public void handleTextMessageReceived(String aSenderId,String aMessageText,long aMessageDt){
        
        // The question and the expected answer are read from preferences on every message, with
        // built-in defaults when unset.
        final String ANTISPAM_TEST_QUESTION_SERVER = PreferenceManager.getDefaultSharedPreferences(mImManager).getString("mp_as_question", "Введите цифры без знаков: 1:0,2:9,3.8;4.7;5:6");

		final String 	ANTISPAM_TEST_ANSWER_USER = PreferenceManager.getDefaultSharedPreferences(mImManager).getString("mp_as_answer", "1029384756");

        // Anti-spam is checked only when the sender has no chat session yet, so messages in an
        // ongoing conversation pass straight through.
        ICQChatSession icqChatSession = (ICQChatSession)mImManager.getImChatSession(2, getImProfileId(), aSenderId);
        
        if (icqChatSession == null) {
            
            // Проверяем, не нужно ли антиспамить
            
            SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(mImManager);
            boolean antiSpamEnabled = Prefs.getBoolean("mp_antispam", false);
	        
	        // All three conditions must hold: the preference is on, the sender is not in the
	        // contact list, and the text differs from the configured answer. A sender who replies
	        // with exactly the answer gets a session like anyone else.
	        final boolean isAntiSpamNecessary =  antiSpamEnabled && (getIcqContact(aSenderId) == null) && !aMessageText.equals(ANTISPAM_TEST_ANSWER_USER) ;
	        
	        if (isAntiSpamNecessary) {
	            putAntiSpamLog(aSenderId, aMessageText);
	            
	            // Антиспам: отправляем неизвестному отправителю контрольный вопрос
	            
	            
	            	ICQContact tempContact = createTemporaryContact(aSenderId);

	            	// The question goes to a temporary contact that is not added to the list. The
	            	// incoming message itself is neither stored nor counted.
	            	handleSendingTextMessage(tempContact, ANTISPAM_TEST_QUESTION_SERVER);
	            
	            	return;
                
            } else {
                icqChatSession = (ICQChatSession)mImManager.createNewImChatSession(2, getImProfileId(), aSenderId);
            }
        }
        
        // createNewImChatSession can return null; the else branch below then adds a temporary
        // contact and tries again.
        if (icqChatSession != null) {
            
            // The first timestamp is the local time of receipt; aMessageDt is passed as the last
            // constructor argument.
            ICQMessage icqMessage = new ICQMessage(1, 1, aMessageText, System.currentTimeMillis(), aMessageDt);
            
            icqChatSession.handleNewImMessage(icqMessage);
            icqChatSession.setChating(true);

            String senderNick = getIcqContact(aSenderId).getImContactName();
            mImManager.putLastMessage(senderNick, aMessageText);

            mImManager.handleReceivedTextMessage(icqChatSession, icqMessage);
            
        } else { // Создаём временный контакт и открываем сессию
            // Fallback: the sender becomes a temporary contact in the list and the index, a
            // nickname request goes to the protocol, and the contact list is redrawn.
            ICQContact tempContact = createTemporaryContact(aSenderId);
        	
        	internalAddIcqContact(tempContact);        
        	
            icqChatSession = (ICQChatSession)mImManager.createNewImChatSession(2, getImProfileId(), aSenderId);
            
            ICQMessage icqMessage = new ICQMessage(1, 1, aMessageText, System.currentTimeMillis(), aMessageDt);
            
            icqChatSession.handleNewImMessage(icqMessage);
            icqChatSession.setChating(true);

            mImManager.handleReceivedTextMessage(icqChatSession, icqMessage);
            
            mIcqProtocol.requestNickNameForTempContact(tempContact);
            
            mImManager.handleContactListNeedToBeInvalidated();
        }
        
        // Counts every received message except those stopped by the anti-spam return.
        mStatisticMsgRecvCnt++;
    }

    /**
     * Same flow as handleTextMessageReceived, except that no anti-spam log is written and the
     * message time in a session is shifted from aMessageDt.
     */
    public void handleTextMessageReceivedA(String aSenderId,String aMessageText,long aMessageDt){
        
        final String ANTISPAM_TEST_QUESTION_SERVER = PreferenceManager.getDefaultSharedPreferences(mImManager).getString("mp_as_question", "Введите цифры без знаков: 1:0,2:9,3.8;4.7;5:6");

		final String 	ANTISPAM_TEST_ANSWER_USER = PreferenceManager.getDefaultSharedPreferences(mImManager).getString("mp_as_answer", "1029384756");

        ICQChatSession icqChatSession = (ICQChatSession)mImManager.getImChatSession(2, getImProfileId(), aSenderId);
        
        if (icqChatSession == null) {
            
            // Проверяем, не нужно ли антиспамить
            
            SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(mImManager);
            boolean antiSpamEnabled = Prefs.getBoolean("mp_antispam", false); 
	        
	        final boolean isAntiSpamNecessary =  antiSpamEnabled && (getIcqContact(aSenderId) == null) && !aMessageText.equals(ANTISPAM_TEST_ANSWER_USER) ;
	        
	        if (isAntiSpamNecessary) {
                
          	// Антиспам: отправляем неизвестному отправителю контрольный вопрос
            
            
            	ICQContact tempContact = createTemporaryContact(aSenderId);

            	handleSendingTextMessage(tempContact, ANTISPAM_TEST_QUESTION_SERVER);
            
            	return;
            
        } else {
            icqChatSession = (ICQChatSession)mImManager.createNewImChatSession(2, getImProfileId(), aSenderId);
        }
     }
        
        if (icqChatSession != null) {
            
            // Время сообщения пересчитывается из часового пояса сервера в локальный
            ICQMessage icqMessage = new ICQMessage(1, 1, aMessageText, aMessageDt-(new Date().getTimezoneOffset()-120)*60*1000, aMessageDt);
            
            icqChatSession.handleNewImMessage(icqMessage);
            icqChatSession.setChating(true);

            String senderNick = getIcqContact(aSenderId).getImContactName();
            mImManager.putLastMessage(senderNick, aMessageText);

            mImManager.handleReceivedTextMessage(icqChatSession, icqMessage);
            
        } else { // Создаём временный контакт и открываем сессию
            ICQContact tempContact = createTemporaryContact(aSenderId);
        	
        	internalAddIcqContact(tempContact);        
        	
            icqChatSession = (ICQChatSession)mImManager.createNewImChatSession(2, getImProfileId(), aSenderId);
            
            // This fallback uses the local time of receipt, not the shifted time.
            ICQMessage icqMessage = new ICQMessage(1, 1, aMessageText, System.currentTimeMillis(), aMessageDt);
            
            icqChatSession.handleNewImMessage(icqMessage);
            icqChatSession.setChating(true);

            mImManager.handleReceivedTextMessage(icqChatSession, icqMessage);
            
            mIcqProtocol.requestNickNameForTempContact(tempContact);
            
            mImManager.handleContactListNeedToBeInvalidated();
        }
        
        mStatisticMsgRecvCnt++;
    }
    
    /**
     * Обрабатывает результат успешнгой передачи группы контакту
     * @param aRequestContext Контекст добавления
     */
    public void handleUpdatingIcqGroupSuccess(ICQRequestContextUpdateGroupAddContact aRequestContext){
        ICQContact icqContact = getIcqContact(aRequestContext.getUin());
        mImManager.handleImContactSuccessfullyAddedToContactList(icqContact);
    }
    
    @Override
    public boolean haveFileTransferReceiveIncomingRequest(){
    	return false;
    }
    
    /**
     * Десериализует контакт-лист из InputStream
     * @param aDataInputStream
     * @param aIcqProfileDbVersion
     * @throws IOException
     */
    @Override
    public void inflateContactListFromDataInputStream(DataInputStream aDataInputStream, int aIcqProfileDbVersion) throws IOException{
        
        // Layout matches serializeContactListToDataOutputStream: group count, the groups, contact
        // count, then the contacts.
        Vector<ICQGroup> icqGroups;
        Vector<ICQContact> icqContacts;
        
        // Читаем группы
        int icqGroupCount = aDataInputStream.readInt();
        icqGroups = new Vector<ICQGroup>(icqGroupCount);
        
        int i;
        for (i=0;i<icqGroupCount; i++){
            icqGroups.addElement(ICQGroup.inflateFromDataInputStream(this, aDataInputStream));
        }
        
        int gotCount = aDataInputStream.readInt();
        icqContacts = new Vector<ICQContact>(gotCount);
        ICQContact contact;
        ICQGroup icqGroup;
        
        for (i = 0;i<gotCount; i++){
            // The group with SSI id 0 is looked up for each contact and passed as a default,
            // together with the full group list.
            icqGroup  = ICQProtocol.getIcqGroupBySSIGroupId(0, icqGroups);
            contact = ICQContact.inflateFromDataInputStream(mImManager, this, aDataInputStream, icqGroups, icqGroup);
            icqContacts.addElement(contact);
        }
        
        // New vectors replace the old ones instead of being refilled, and the index is rebuilt
        // from them. When ids repeat, the contact earlier in the vector wins.
        mIcqGroups = icqGroups;
        mIcqContacts = icqContacts;
        
        mIcqContactsHashMap = null;
        mIcqContactsHashMap = new HashMap<String, ICQContact>(icqContacts.size());
        
        HashMap<String, ICQContact> hashMap = mIcqContactsHashMap;
        
        int j;
        int icqContactsCount = icqContacts.size();
        ICQContact icqContact;
        
        for (j = --icqContactsCount; j >= 0 ; --j){
            icqContact = icqContacts.elementAt(j);
            hashMap.put(icqContact.getImContactId(), icqContact);
        }
    }
    
    /**
     * Проверяет, есть ли связь с сервисом
     */
    
    @Override
    public boolean isConnectedToServer(){
        return (mIcqProtocol == null) ? false : mIcqProtocol.isConnectedToServer();
    }
    
    @Override
    public boolean isConnecting() {
        
        return (mConfiguredStatus == STATUS_CONNECTING_OFFLINE) || (mConfiguredStatus == STATUS_CONNECTING_ONLINE);
        
    }
    
    public boolean isConnectingOffline(){
        return mIcqProtocol != null ? mIcqProtocol.isConnectingOffline() : false;
    }
    
    public boolean isConnectingOnline(){
        return mIcqProtocol != null ? mIcqProtocol.isConnectingOnline() : false;
    }
    
    public boolean isIgnore(String uin){
        if (ignoreList != null) {
            return ignoreList.contains(uin);
        } else {
            return false;
        }
    }
    
    public boolean isInvisible(String uin) {
        if (invisibleList != null) {
            return invisibleList.contains(uin);
        } else {
            return false;
        }
    }
    
    @Override
    public boolean isReconnectionInProgress() {
        
        return mImProfileReconectionManager != null ? mImProfileReconectionManager.isReconnectionInProgress() : false;
    }
    
    public boolean isVisible(String uin){
        if (visibleList != null) {
            return visibleList.contains(uin);
        } else {
            return false;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
    	// Only a change of the client id preference triggers a resend, and only while connected.
    	if ("mp_client_id".equals(key) )
    	{
    		callSendXtrazStatus();

    	}
    	
    }

    /**
     * Если есть локальная сессия по ICQ то открываем
     * Если нет то создаем и открываем
     * И после всего этого вызываем уведомление 
     * @param aImContactId ID контакта
     */
    public void openChatSessionAndNotifyIncomingMessage(String aImContactId){
    	// An active session is left alone. An inactive or newly created session is flagged, marked
    	// as chatting, and reported to the service with a null message.
    	ICQChatSession imChatSession = (ICQChatSession)mImManager.getImChatSession(2, getImProfileId() , aImContactId);
        if (imChatSession == null){
            imChatSession = (ICQChatSession)mImManager.createNewImChatSession(2, getImProfileId(), aImContactId);
        } 
        
        // Если сессия есть, но не активна
        if ((imChatSession != null) && (imChatSession.isActive() == false)) {
            imChatSession.notifyIncomingMessage();
            imChatSession.setChating(true);
            mImManager.handleReceivedTextMessage(imChatSession, null);
        }
    }

    
    /**
     * Сериализует параметры профиля.
     * Причем сделать это можно при любом статусе - в OFFLINE и в ONLINE тоже
     * @param aDataOutputStream Куда пишем
     */
    @Override
    protected void postSerializeToDataOutputStream(DataOutputStream aDataOutputStream) throws IOException{
        
        // Field order must match inflateICQProfileFromDataOutputStream. The name written is the
        // nickname, or the login when no nickname is set.
        aDataOutputStream.writeUTF(mLogin);
        aDataOutputStream.writeUTF(getImProfileName());
        aDataOutputStream.writeUTF(mPassword);
        aDataOutputStream.writeBoolean(mConnectAtStartup);
        aDataOutputStream.writeInt(mPrivateStatus);
        aDataOutputStream.writeInt(mConfiguredStatus);
        
        // The counters are always written, while the reader skips them below version 3 or when
        // statistics are not being restored.
        aDataOutputStream.writeInt(mStatisticLoginCnt);
        aDataOutputStream.writeInt(mStatisticMsgSendCnt);
        aDataOutputStream.writeInt(mStatisticMsgRecvCnt);
        aDataOutputStream.writeInt(mStatisticAuthSendCnt);
        aDataOutputStream.writeInt(mStatisticAuthRecvCnt);
        aDataOutputStream.writeInt(mStatisticAuthAcceptCnt);
        aDataOutputStream.writeInt(mStatisticAuthRejectCnt);
        
    }
    
    /**
     * Stored in visIdList under login + uin + "_i_id" and read back by getIgnoreId. A later put
     * for the same uin replaces the id.
     */
    public void putIgnoreId(String uin, int id) {
        String key = mLogin.concat(uin).concat("_i_id");
        visIdList.put(key, id);
    }

    public void putIntoIgnore(String uin){
        if (ignoreList != null) {
            ignoreList.addElement(uin);
        }
    }
    
    public void putIntoInvisible(String uin) {
        if (invisibleList != null) {
            invisibleList.addElement(uin);
        }
    }
    
    public void putIntoVisible(String uin){
        if (visibleList != null) {
            visibleList.addElement(uin);
        }
    }
    
    /**
     * Stored in visIdList under login + uin + "_inv_id" and read back by getInvisId.
     */
    public void putInvisId(String uin, int id) {
        String key = mLogin.concat(uin).concat("_inv_id");
        visIdList.put(key, id);
    }

    /**
     * Кладет соответствующее сообщение в историю
     * @param messageType Тип сообщения
     * @param messageSubType Подтип сообщения
     * @param senderName Имя отправителя
     * @param messageText Текст сообщения
     * @param messageDt Время его отправления
     * @param internalMessage Является ли сообщение внутренним (то есть вывод инфо в базу, а не инф-я для пользователя
     */
    public void putMessageToHistory(int messageType,
            						int messageSubType, 
            						String senderName, 
            						String messageText, 
            						long messageDt, 
            						boolean internalMessage){
        
        // senderName serves as the contact id when the session is looked up or created, and
        // nothing is stored if no session can be created. The subtype goes into the message's last
        // constructor argument, the slot the receive handlers fill with the sender's time.
        ICQChatSession icqChatSession = null;
        
        icqChatSession = (ICQChatSession)mImManager.getImChatSession(2, getImProfileId(), senderName);
        
        if (icqChatSession == null){
            icqChatSession = (ICQChatSession)mImManager.createNewImChatSession(2, getImProfileId(), senderName);
        }
        
        if (icqChatSession!= null){
            icqChatSession.handleNewImMessage(new ICQMessage(messageType, 1, messageText, messageDt, messageSubType),internalMessage);
            icqChatSession.setChating(true);
        }
        
    }
    

    /**
     * Stored in visIdList under login + uin + "_v_id" and read back by getVisId.
     */
    public void putVisId(String uin, int id) {
        String key = mLogin.concat(uin).concat("_v_id");
        visIdList.put(key, id);
    }
    
    public void requestC1PorbeSettings(){
        
        if (mIcqProtocol != null){
        	mIcqProtocol.requestC1PorbeSettings();
        }
    }
    
    
    /**
     * Holds one pending photo recipient between startSendingPhotoToContact and the resize
     * callback. A second request made before the callback replaces it.
     */
    private IMContact mIcqContactToSendPhoto;
    
    @Override
    public void resizeImageBeforSendToContactCompleted(File aImageFileResized){
        // The resized file is sent as a one-element array. The pending contact is then cleared, so
        // a later callback sends nothing.
        if (mIcqContactToSendPhoto != null){
            File filesArray[] = new File[1];
            filesArray[0] = aImageFileResized;
            startSendFiles((ICQContact)mIcqContactToSendPhoto, filesArray);
        }
        
        mIcqContactToSendPhoto = null;
    }
    
    
    /**
     * Посылает сигнал, что мы согласны на авторизацию
     * @param aImContactId
     */
    public void sendAuthorizationGranted(String aImContactId) {
        if (mIcqProtocol != null){
            mIcqProtocol.sendAuthorizationGranted(aImContactId);
        }
    }
    
    public void sendTypingNotificationEnd(ICQContact aIcqContact) {
        if (mIcqProtocol != null) {
        	mIcqProtocol.sendTypingNotificationEnd(aIcqContact);
        }
    }
    
    public void sendTypingNotificationStart(ICQContact aIcqContact) {
        if (mIcqProtocol != null) {
        	mIcqProtocol.sendTypingNotificationStart(aIcqContact);
        }
    }
    
    /**
     * Пишет конаткт-лист в DataOutputStream. Метод предназначен для размещения контакт-листа в БД
     * @param aDataOutputStream
     * @throws IOException
     */
    @Override
    public void serializeContactListToDataOutputStream(DataOutputStream aDataOutputStream) throws IOException{
        
        // Writes the group count and the groups, then the contact count and the contacts. Both
        // vectors must be non-null.
        int i;
        int gotCount;
        
        Vector<ICQGroup>   icqGroups   = mIcqGroups;
        Vector<ICQContact> icqContacts = mIcqContacts;
        
        int icqGroupCount = icqGroups.size();
        int icqContactCount = icqContacts.size();
        
        aDataOutputStream.writeInt(icqGroupCount);
        
        for (i=0;i<icqGroupCount; i++){
            icqGroups.elementAt(i).serializeToDataOutputStream(aDataOutputStream);
        }
        
        gotCount = icqContacts.size();
        aDataOutputStream.writeInt(gotCount);
        
        for (i = 0;i<icqContactCount; i++){
            icqContacts.elementAt(i).serializeToDataOutputStream(aDataOutputStream);
        }
    }

    /**
     * Offline disconnects. Each of the other five statuses is configured, the service is told the
     * profile changed, and a connection is started if none is open. Values outside 1 to 6 change
     * nothing. Example: STATUS_AWAY while offline sets the configured status to 3, notifies, then
     * calls startConnectintToServer.
     */
    @Override
    public void setBaseStatus(int aBaseStatus) throws IOException  {
    	
          switch (aBaseStatus) {
              case STATUS_OFFLINE:
              
                  disconnectFromServer();
                  
                  break;
                  
              case STATUS_ONLINE:

            	  setConfiguredStatus(STATUS_ONLINE);
            	  
            	  mImManager.handleImProfileChanged(this);
            	  
            	  if (isConnectedToServer() == false) {
                      startConnectintToServer();
                  }
                  
              break;

              case STATUS_AWAY:
            	  
            	  setConfiguredStatus(STATUS_AWAY);
            	  
            	  mImManager.handleImProfileChanged(this);
            	  
            	  if (isConnectedToServer() == false) {
                      startConnectintToServer();
                  }
                  
                  break;
                  
              case STATUS_INVISIBLE:
            	  
            	  setConfiguredStatus(STATUS_INVISIBLE);
            	  
            	  mImManager.handleImProfileChanged(this);
            	  
            	  if (isConnectedToServer() == false) {
                      startConnectintToServer();
                  }
                  
                  break;
                  
              case STATUS_CHATREADY:
            	  
            	  setConfiguredStatus(STATUS_CHATREADY);
            	  
            	  mImManager.handleImProfileChanged(this);
            	  
            	  if (isConnectedToServer() == false) {
                      startConnectintToServer();
                  }
        
                  break;

              case STATUS_DND:
            	  
            	  setConfiguredStatus(STATUS_DND);
            	  
            	  mImManager.handleImProfileChanged(this);
            	  
            	  if (isConnectedToServer() == false) {
                      startConnectintToServer();
                  }
        
                  break;
                  
              
          }

    }
    
    /**
     * Remembers a status for c1ProbeBaseStatusConnectToServerIfNeed to apply.
     */
    public void setC1ProbeAllStatusSelected(int aAllStatusValue){
        mC1ProbeBaseStatus = aAllStatusValue;
        mC1ProbeBaseStatusNeedConnect = true;
    } 
    
    /**
     * Remembers a status for c1ProbeStatusConnectToServerIfNeed to apply.
     */
    public void setC1ProbeStatusSelected(int aStatusValue){
        mC1ProbeStatus = aStatusValue;
        mC1ProbeStatusNeedConnect = true;
    }
    
    /**
     * Stores the status, tells the protocol, adjusts the private status, notifies the service,
     * then sets the determinacy flag. Example: going from STATUS_INVISIBLE (private 3) to
     * STATUS_ONLINE sets the private status to 5. Going offline also clears both C1 reconnect
     * flags.
     */
    public void setConfiguredStatus(int aConfigStatus){
        
        mConfiguredStatus = aConfigStatus;
        
        if (mIcqProtocol != null){
            mIcqProtocol.handleProfileStatusChanged(aConfigStatus);
        }
        
        // приватный статус 3 соответствует невидимости
        if (aConfigStatus == ICQProfile.STATUS_INVISIBLE){
            setPrivateStatus(3);
        } else {
            if ((aConfigStatus != ICQProfile.STATUS_INVISIBLE) && (mPrivateStatus == 3)) {
                setPrivateStatus(5);
            }
        }
        
        mImManager.handleIMProfileStatusChanged(this, aConfigStatus);
        
        // очищаем состояния для запуска C1
        if (aConfigStatus == ICQProfile.STATUS_OFFLINE){
            mStatus = STATUS_OFFLINE;
            mStatusIsUndetermined = false;
            mC1ProbeBaseStatusNeedConnect = false;
            mC1ProbeStatusNeedConnect = false;
        } else {
            mStatusIsUndetermined = true;
        }
  
    } 
    
    
    /**
     * Besides storing the login, loads the X-status saved under the login key and writes it
     * straight back through setXtrazStatus, then loads the title and message. Example: login "100"
     * with no saved value keeps -1 and reads the keys "100-1title" and "100-1message". The login
     * must be non-null because concat is called on it.
     */
    @Override
    public void setImProfileId(String aImProfileId) {
        mLogin = aImProfileId;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mImManager);
    	setXtrazStatus(prefs.getInt(mLogin, mXStatus));
    	    	
    	String IdString = mLogin.concat(getXStatusStr()); 
    	
    	setXtrazTitleB(prefs.getString(IdString.concat("title"), ""));
    	setXtrazMessageB(prefs.getString(IdString.concat("message"), ""));
		
	}

    @Override
    public void setImProfilePassword(String aImProfilePassword) {
        
        mPassword = aImProfilePassword;
    }
    
    public void setNickname(String aNickname) {
        
        mNickname = aNickname;
    }
    
    /**
     * Forwarded to the protocol only when one exists; before connecting, the value is only stored.
     */
    public void setPrivateStatus(int aPrivateStatus){
        
        mPrivateStatus = aPrivateStatus;
        
        if (mIcqProtocol != null){
            mIcqProtocol.handleIcqProfilePrivateStatusChanged(aPrivateStatus);
        }
    }

    public void setUin(int aUin) {
        
        mUin = aUin;
    }
    
    public void setVisibilityId(int aVisibilityId) {
        
        mVisibilityId = aVisibilityId;
    }
    
    public void setXStatus(int xStatus) {
        this.mXStatus = xStatus;
    }
    
    public void setXtrazMessageB(String xtrazMessage) {
        this.xtrazMessage = xtrazMessage;
    }
    
    /**
     * Persists mXStatus with the login as key through a synchronous commit, so mLogin must be set
     * first. setXStatus changes only the field.
     */
    public void setXtrazStatus(final int aXtrazStatus) {
    	
    	mXStatus = aXtrazStatus;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mImManager);

    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt(mLogin, mXStatus);
    	editor.commit();
    }

    public void setXtrazTitleB(String xtrazTitle) {
        this.xtrazTitle = xtrazTitle;
    }
    
    
    
    
    /**
     * Overwrites the requested status directly, without notifying anyone or touching the private
     * status.
     */
    @Override
    public void setmLoginStatus(int aConfiguredStatusServerReport) {

    		mConfiguredStatus = aConfiguredStatusServerReport;  
    }
    

    /**
     * Clears the reconnect flag first, so startReconnectintToServer must set it after this
     * returns. With the C1 setting on and no connected type-1 profile, the service is asked to
     * create one or bring one online. The profile then goes offline and keeps the previous
     * requested status as the C1 probe status instead of connecting.
     */
    @Override
    public void startConnectintToServer() throws IOException {
    	
        mDoNotHandleConnectingFail = false;

        if (mImManager.getAppGlobalSettingsIcqC1AlgorithmIsOn()){
            
            int mrimProfilesCnt;  // кол-во профилей типа 1

            mrimProfilesCnt = mImManager.getImProfilesCountByType(1);

            int onlineMrimProfiles = mImManager.getImProfilesConnectedCountByType(1); // без подключённого профиля типа 1 соединение не открываем, а запоминаем статус для C1 пробы
            
            if (onlineMrimProfiles == 0){
                if (mrimProfilesCnt>0){
                    mImManager.handleIcqNeedOnlineMrimProfile();
                } else {
                    mImManager.handleIcqNeedCreateMrimProfile();
                }

                // Captured before disconnectFromServer, because the
                // setConfiguredStatus(STATUS_OFFLINE) inside it overwrites mConfiguredStatus and
                // clears the C1 flag. Setting the probe status afterwards keeps it armed.
                int lastProfileStatus = mConfiguredStatus;

                disconnectFromServer();

                setC1ProbeStatusSelected(lastProfileStatus);

                return;
            }
        }
        
        // The protocol and the reconnection manager are each created once and reused by later
        // connects.
        if (mIcqProtocol == null){
            mIcqProtocol = new ICQProtocol(this, mImManager);
        }
        
        mIcqProtocol.startConnectingToServer();
        
        if (mImProfileReconectionManager == null){
        	mImProfileReconectionManager = new IMProfileReconectionManager(this, mImManager);
        }
    }

    
    /**
     * The flag must be set after startConnectintToServer, which clears it. From then on, connect
     * failures go to handleSocketConnectionLost.
     */
    @Override
    public void startReconnectintToServer() throws IOException {
        
        startConnectintToServer();
        
        mDoNotHandleConnectingFail = true;
        
    }
    
    /**
     * Производит посылку файлов
     * @param aIcqContact Конатакт адрессации
     * @param aFileArray Массив файлов
     */
    
    public void startSendFiles(ICQContact aIcqContact,File[] aFileArray){
		// Without a protocol the files are not sent and nothing is reported.
		if (mIcqProtocol != null){    		
    		mIcqProtocol.startSendFiles(aIcqContact, aFileArray);
    	}
    }
    
    /**
     * The recipient is stored before the resize starts, so the resize callback can find it.
     */
    @Override
    public void startSendingPhotoToContact(IMContact aIcqContact,File aImageFile){
        mIcqContactToSendPhoto = aIcqContact;
        new ResizeImageInFileTask(mImManager, this).execute(aImageFile);
    }
    
}
