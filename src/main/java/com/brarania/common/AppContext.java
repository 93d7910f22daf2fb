/*
 * Application-wide singleton that holds state shared across screens: the logged-in user and login
 * flags, keys, service addresses, screen size, focus flags, dialog callbacks and the Handlers that
 * screens register to receive updates. When onCreate runs it publishes itself in the static
 * instance and starts push work through PushManager. onTerminate clears that instance, so
 * getInstance and getAppContext return null before onCreate or after onTerminate. Most members are
 * plain fields with getters and setters that other code fills in. The derived values are service
 * addresses looked up in serviceAddressJSON, download URLs built from them, and lazily created
 * image options and wait dialog.
 */
package com.brarania.common;

import android.os.Handler;

import com.baidu.android.pushservice.PushManager;
import com.baidu.frontia.FrontiaApplication;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.model.DeviceInfo;
import com.brarania.common.model.HospitalAndDepartment;
import com.brarania.common.model.Tag;
import com.brarania.common.model.User;
import com.brarania.common.model.XGNotification;
import com.brarania.common.ui.common.WaitAnimatingDialog;
import com.brarania.doctor.ui.push.Utils;
import com.brarania.patient.ui.login.controller.LocationDialogFragment;
import com.brarania.patient.ui.profile.controller.DateSelectDialogFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppContext extends FrontiaApplication{
    /**
     * Static so the static getAppContext can log as well as the instance methods.
     */
    private static Logger logger = LoggerFactory.getLogger(AppContext.class);

    /**
     * Set in onCreate and cleared in onTerminate; setInstance can also replace it directly, and
     * nothing here checks what it is given.
     */
    private static AppContext instance;
    /**
     * Holds the activity passed to setCurrentActivity until it is replaced; nothing in this class
     * clears it.
     */
    private BaseFragmentActivity currentActivity;
    private User currentUser;
    private WaitAnimatingDialog waitAnimatingDialog;

    private JSONObject version;
    private int dpHeight;
    private int dpWidth;
    private JSONObject serviceAddressJSON;
    private Tag tag;
    private XGNotification xgNotification;
    private DeviceInfo deviceInfo;

    private byte[] AESKey;

    private String LCID;
    private JSONObject publicKeyJson;
    /**
     * Both login flags start false and are independent; setting one never changes the other or
     * currentUser.
     */
    private boolean isLogin = false;
    private boolean isLoginOffLine = false;
    /**
     * hasFocus starts true and isHidden false, so before any focus change the app counts as
     * focused and not hidden.
     */
    private boolean hasFocus = true;
    private boolean isHidden = false;

    private boolean isLoginView;

    private DisplayImageOptions displayImgOptions ;

    /**
     * Starts at 1 and keeps that value until setApplicationType replaces it.
     */
    private int applicationType = 1;
    private String webUrl;
    /**
     * Each Handler stays null until a screen registers one through its setter, so callers must
     * null-check before posting; a later setter call replaces the earlier handler.
     */
    private Handler chatMsgHandler, chatSessionHandler,chatsessionNewPatientHandler, newNoticeHandler, newCountDoctorHandle, newInviteListHandle, newRelationHandle, newNoticeListHandler, newPatientListHandler, fileTransferHandler;
    /**
     * Boxed, so it is null until setNetState is first called; unboxing getNetState() into a
     * boolean at that point throws NullPointerException.
     */
    private Boolean netState;
    /**
     * Both ids start as empty strings, so their getters return null only if a setter was given
     * null.
     */
    private String baiduId = "";
    private String channelId = "";

    private boolean showingRecommendNotificationUI;
    /**
     * Starts empty rather than null, like the push ids above.
     */
    private String phone = "";

	public int newPatient;
	
	private boolean showingLogoutUI;
	
	/**
	 * Each callback is kept until replaced, and this context keeps a reference to whatever object
	 * was passed for as long as it lives.
	 */
	private DateSelectDialogFragment.DateSelectInterface dataSelectCallback;
	private LocationDialogFragment.LocationInterface locationSelectCallback;
	
    public void setPhone(String phone){
    	this.phone = phone;
    }
    
    public String getPhone(){
    	return phone;
    }


    public void setTotalPatient(int totalPatient) {
		this.totalPatient = totalPatient;
	}

	public int getTotalPatient() {
		return totalPatient;
	}

	/**
	 * Declared below its accessors, which Java allows; it reads 0 until setTotalPatient is called.
	 */
	private int totalPatient;
    
    public void setBaiduId(String baiduId) {
        this.baiduId = baiduId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getBaiduId() {
        return baiduId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }
    public Tag getTag() {
        return tag;
    }
    
    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
    public String getWebUrl() {
        return webUrl;
    }

    private String callNum;

    private HashMap cachePatientsMap;
    
    /**
     * Stores the caller's map itself, so later changes the caller makes to it show through
     * getCachePatientsMap.
     */
    public void setCachePatientsMap(HashMap iconMap) {
		this.cachePatientsMap = iconMap;
	}
	
	public HashMap getCachePatientsMap() {
		return cachePatientsMap;
	}
	
    public void setCallNum(String callNum) {
        this.callNum = callNum;
    }
    public String getCallNum() {
        return callNum;
    }

	public Handler getNewPatientListHandler() {
		return newPatientListHandler;
	}

	public void setNewPatientListHandler(Handler newPatientListHandler) {
		this.newPatientListHandler = newPatientListHandler;
	}

	public void setHospitalAndDepartment(HospitalAndDepartment hospitalAndDepartment) {
		this.hospitalAndDepartment = hospitalAndDepartment;
	}
	private HospitalAndDepartment hospitalAndDepartment;

	public HospitalAndDepartment getHospitalAndDepartment() {
		return hospitalAndDepartment;
	}
	
	

    public Handler getChatsessionNewPatientHandler() {
		return chatsessionNewPatientHandler;
	}

	public void setChatsessionNewPatientHandler(Handler chatsessionNewPatientHandler) {
		this.chatsessionNewPatientHandler = chatsessionNewPatientHandler;
	}

    public void setShowingRecommendNotificationUI(boolean showingRecommendNotificationUI){
        this.showingRecommendNotificationUI = showingRecommendNotificationUI;
    }

    public boolean isShowingRecommendNotificationUI(){
        return this.showingRecommendNotificationUI;
    }
    
    public void setDataSelectCallback(DateSelectDialogFragment.DateSelectInterface dataSelectCallback) {
		this.dataSelectCallback = dataSelectCallback;
	}
    
    public DateSelectDialogFragment.DateSelectInterface getDataSelectCallback() {
		return dataSelectCallback;
	}
    
    public void setLocationSelectCallback(LocationDialogFragment.LocationInterface locationSelectCallback) {
		this.locationSelectCallback = locationSelectCallback;
	}
    
    public LocationDialogFragment.LocationInterface getLocationSelectCallback() {
		return locationSelectCallback;
	}
    
    // Static method
    //------------------------------------------------------------------------------------------------------------------------
    public static AppContext getAppContext(){

        // Logs at warn level on every call, whether or not instance is set, then returns it, which
        // may be null.
        logger.warn("AppContext is null: " + (instance == null));
        return instance;
    }

	/**
	 * Same result as getAppContext without the log line.
	 */
	public static AppContext getInstance() {
		return instance;
	}

	public static void setInstance(AppContext instance) {
		AppContext.instance = instance;
	}

	public boolean isLoginOffLine() {
		return isLoginOffLine;
	}

	public void setLoginOffLine(boolean isLoginOffLine) {
		this.isLoginOffLine = isLoginOffLine;
	}


	//------------------------------------------------------------------------------------------------------------------------

    public BaseFragmentActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(BaseFragmentActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public JSONObject getVersion() {
        return version;
    }

    public void setVersion(JSONObject version) {
        this.version = version;
    }

    public int getDpHeight() {
        return dpHeight;
    }

    public void setDpHeight(int dpHeight) {
        this.dpHeight = dpHeight;
    }

    public int getDpWidth() {
        return dpWidth;
    }

    public void setDpWidth(int dpWidth) {
        this.dpWidth = dpWidth;
    }

    public ImageLoader getImageLoader(){
        // Returns the library's process-wide ImageLoader; this class keeps no loader of its own.
        return ImageLoader.getInstance();
    }

    @Override
    public void onCreate()
    {

        // The base class is set up first, before the instance is published and push work starts.
        super.onCreate();
        // Assigns the static field through this, so later getInstance calls see this object.
        this.instance = this;
        //baidu api key
        PushManager.startWork(getApplicationContext(),
                0,
                Utils.getMetaValue(this, "api_key"));
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
        // Clears the singleton so static lookups return null after termination.
        this.instance = null;
    }

    public JSONObject getServiceAddressJSON() {
        return serviceAddressJSON;
    }

    public void setServiceAddressJSON(JSONObject serviceAddressJson) {
        this.serviceAddressJSON = serviceAddressJson;
    }

    public JSONObject getPublicKeyJson() {
        return publicKeyJson;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public boolean isLoginView() {
        return isLoginView;
    }

    public void setLoginView(boolean isLoginView) {
        this.isLoginView = isLoginView;
    }

    /**
     * Looks the name up in the address table set by setServiceAddressJSON, returning null when no
     * table is set.
     */
    public String getServiceAddress(String serviceName) {
        String serviceAddressString = null;

        // Any exception is swallowed and the method returns what was assigned so far, which is
        // null if the lookup did not finish.
        try {
            if(serviceAddressJSON == null){
                logger.warn("serviceAddressJSON is null");
            }else{
                // optString gives an empty string, not null, when serviceName has no entry, so
                // null here means only that the table itself is missing.
                serviceAddressString = serviceAddressJSON.optString(serviceName);
            }
        } catch (Exception e) {
        }

        return serviceAddressString;
    }

    public void setPublicKey(JSONObject publicKey) {
        this.publicKeyJson = publicKey;
    }

    public byte[] getAESKey() {
        return AESKey;
    }

    /**
     * Keeps the caller's array itself; later changes the caller makes to it are visible through
     * getAESKey.
     */
    public void setAESKey(byte[] aESKey) {
        this.AESKey = aESKey;
    }

    public String getLCID() {
        return LCID;
    }

    public void setLCID(String lCID) {
        this.LCID = lCID;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public Handler getChatMessageHandler() {
        return chatMsgHandler;
    }

    public void setChatMessageHandler(Handler chatMsgHandler) {
        this.chatMsgHandler = chatMsgHandler;
    }
    public Handler getChatSessionHandler() {
        return chatSessionHandler;
    }

    public void setChatSessionHandler(Handler chatSessionHandler) {
        this.chatSessionHandler = chatSessionHandler;
    }

    public Handler getNewNoticeHandler() {
        return newNoticeHandler;
    }

    public void setNewNoticeHandler(Handler newNoticeHandler) {
        this.newNoticeHandler = newNoticeHandler;
    }
    
    public Handler getNewCountDoctorHandle() {
		return newCountDoctorHandle;
	}

	public void setNewCountDoctorHandle(Handler newCountDoctorHandle) {
		this.newCountDoctorHandle = newCountDoctorHandle;
	}



    public Handler getNewInviteListHandle() {
		return newInviteListHandle;
	}

	public void setNewInviteListHandle(Handler newInviteListHandle) {
		this.newInviteListHandle = newInviteListHandle;
	}

    public Handler getNewRelationHandle() {
		return newRelationHandle;
	}

	public void setNewRelationHandle(Handler newRelationHandle) {
		this.newRelationHandle = newRelationHandle;
	}

    public Handler getNewNoticeListHandler() {
		return newNoticeListHandler;
	}

	public void setNewNoticeListHandler(Handler newNoticeListHandler) {
		this.newNoticeListHandler = newNoticeListHandler;
	}

    public Handler getFileTransferHandler() {
        return fileTransferHandler;
    }

    public void setFileTransferHandler(Handler fileTransferHandler) {
        this.fileTransferHandler = fileTransferHandler;
    }

    public Boolean getNetState() {
        return netState;
    }

    public void setNetState(Boolean netState) {
        this.netState = netState;
    }

    public String getDownloadUrl(String pictureId) {
        String downloadUrl = null;
        // A null or empty pictureId gives null without consulting the address table.
        if(pictureId != null && !pictureId.isEmpty()){
            // For pictureId "42" the result is the object_download address followed by
            // "/objects/download?object_id=42".
            downloadUrl = getServiceAddress("object_download") + "/objects/download?object_id=" + pictureId;
        }

        return downloadUrl;
    }

    public DisplayImageOptions getDisplayImgOptions() {
        // Built on the first call and reused afterwards: EXIF orientation is applied, images are
        // cached in memory and on disk, and they are downsampled by powers of two.
        if(displayImgOptions == null){
            displayImgOptions = new DisplayImageOptions.Builder()
                    .considerExifParams(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
        }
        return displayImgOptions;
    }

    public int getApplicationType() {

        return applicationType;
    }

    public void setApplicationType(int applicationType) {
        this.applicationType = applicationType;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUserInfo) {
        this.currentUser = currentUserInfo;
    }

    public WaitAnimatingDialog getWaitAnimatingDialog() {
        // Created on first use. If setWaitAnimatingDialog is given null, the next call here
        // creates a fresh dialog.
        if(waitAnimatingDialog == null){
            waitAnimatingDialog = new WaitAnimatingDialog();
        }
        return waitAnimatingDialog;
    }

    public void setWaitAnimatingDialog(WaitAnimatingDialog waitAnimatingDialog) {
        this.waitAnimatingDialog = waitAnimatingDialog;
    }

    public void setHasFocus(boolean isFocus){
        this.hasFocus = isFocus;
        logger.debug("[Focus] setHasFocus="+isFocus);
        // Gaining focus also clears the hidden flag; losing focus leaves isHidden as it was.
        if(isFocus){setHidden(false);}
    }

    public boolean isHidden(){
        boolean isHiddenWithoutFocus = (isHidden && (!hasFocus));
        logger.debug("[Focus] current state: hasFocus="+hasFocus+" isHidden="+isHidden+" isHidden && !hasFocus:"+isHiddenWithoutFocus);
        return this.isHidden;
    }

    public void setHidden(boolean isHid){
        // Changes only the hidden flag; hasFocus is untouched.
        this.isHidden = isHid;
        logger.debug("[Focus] setHidden="+isHid);
    }

    public XGNotification getXgNotification() {
        return xgNotification;
    }

    public void setXgNotification(XGNotification xgNotification) {
        this.xgNotification = xgNotification;
    }
    
    public void setShowingLogoutUI(boolean showingLogoutUI){
        this.showingLogoutUI = showingLogoutUI;
    }

    public boolean isShowingLogoutUI(){
        return this.showingLogoutUI;
    }

    /**
     * Stored as the given string; no date parsing or checking happens here.
     */
    public void setProfileBirthday(String ProfileBirthday) {
		this.ProfileBirthday = ProfileBirthday;
	}
	
	public String getProfileBirthday() {
		return ProfileBirthday;
	}
	/**
	 * Null until setProfileBirthday is called.
	 */
	private String ProfileBirthday;
}
