package com.velvadex.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvadex.android.api.ApiRequest;
import com.velvadex.android.api.MMFAPIUser;
import com.velvadex.android.api.data.LoginInfo;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;
import com.velvadex.android.common.pool.Pool;
import com.velvadex.android.common.pool.Poolable;
import com.velvadex.android.common.pool.PoolableManager;
import com.velvadex.android.common.pool.Pools;
import com.velvadex.android.dal.user.UserManager;
import com.velvadex.android.socialutils.SocialConnect;
import com.velvadex.android.socialutils.SocialProviderFactory;
import com.velvadex.android.thread.NetworkThread;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

public class UserInfo {     
  public  final static String PREFS_NAME = "MMFPreferences";
  private final static String ISLOGGEDIN = "isLoggedIn";
  private final static String REMOTE_ID = "remoteId";
  private final static String REMOTE_USER_ID = "remoteUserId";
  private final static String REMOTE_USER_TYPE = "remoteUserType";
  private final static String VERSION_KEY = "versionName";
  public final static String USERNAME = "username";
  public final static String PASSWORD = "password";
  public final static String USERID = "userId";
  public final static String USERKEY = "userKey";
  public final static String ERRORDESCRIPTION = "errorDescription";
  public final static String AGE = "age";
  public final static String SEX = "sex";
  // Stored inverted: true when authentication of the user has failed.
  private final static String AUTHENTICATED_FAILED = "isUserAuthenticated";
  private final static String MEASUREMENTUNITS = "MeasurementUnits";
  @Deprecated
  public final static String VOICEFEEDBACKPERIOD = "VoiceFeedbackPeriod";
  // Indicating the last second interval voice feedback was in
  private final static String VOICE_FEED_BACK_LAST_SEC = "VoiceFeedbackLastSec";
  // Indicating the last meter interval voice feedback was in
  private final static String VOICE_FEED_BACK_LAST_METER = "VoiceFeedbackLastMeter";
  @Deprecated
  public final static String VOICEFEEDBACKPERIODTYPE = "VoiceFeedbackPeriodType";
  @Deprecated
  public final static String VOICEFEEDBACKVOLUME = "VoiceFeedbackVolume";  
  private final static String TWITTER_ACCESS_TOKEN = "TwitterAccessToken";    
  private final static String TWITTER_ACCESS_TOKEN_SECRET = "TwitterAccessTokenSecret";
  private final static String TWITTER_SCREEN_NAME = "TwitterScreenName";
  public final static String APPLICATION_UUID = "myUuid";
  private final static String TWITTER_POSTONFINISH = "TwitterAutoUpdate";  
  private final static String FACEBOOK_POSTONFINISH = "FacebookAutoUpdate";
  private final static String GENERIC_SOCIAL_POSTONFINISH = "_PostOnFinish";
  private final static String GENERIC_SOCIAL_POSTONSTART = "_PostOnStart";
  private final static String GENERIC_SOCIAL_POSTONINTERVAL = "_PostOnInterval";
  private final static String GENERIC_SOCIAL_POSTONINTERVAL_UNIT = "_PostOnIntervalUnit";
  private final static String GENERIC_SOCIAL_POSTONINTERVAL_FREQUENCY = "_PostOnIntervalFrequency";
  private final static String GENERIC_SOCIAL_POSTEDATDISTANCE = "_PostAtDistanceMeter";
  private final static String GENERIC_SOCIAL_POSTEDATTIME = "_PostAtTimeMs";
  private final static String GENERIC_SOCIAL_ALLOW_SOCIAL = "_AllowPost";
  private final static String LIVE_TRACKING_CONTROL = "LiveTracking";
  private final static String LIVE_TRACKING_KEY = "LiveTrackingKey";
  private final static String LIVE_TRACKING_LASTUPDATED = "LiveTrackingLastUpdate";
  
  private final static String VALUE_POSTONINTERVAL_DISTANCE = "distance";
  private final static String VALUE_POSTONINTERVAL_TIME = "time";
  
  private SharedPreferences sharedPreferences;
  private HashMap<String, String> stringPrefs;
  private HashMap<String, Integer> intPrefs;
  private HashMap<String, Float> floatPrefs;
  private HashMap<String, Long> longPrefs;
  private HashMap<String, Boolean> boolPrefs;
  private UserInfoPersistQueue writeQueue;
  
  private static UserInfo instance = null;
  
  /**
   * This class provides a queue for writing preferences to shared preferences
   */
  private class UserInfoPersistQueue extends Thread {
    private LinkedList<PreferencesMessage> queue = new LinkedList<PreferencesMessage>();
    private boolean exit = false;
    private Pool<PreferencesMessage> prefMsgPool = null;
    
    /**
     * Constructor to start thread and pool
     */
    public UserInfoPersistQueue () {
      super("UserInfoPersistQueue");
      prefMsgPool = Pools.synchronizedPool(Pools.<PreferencesMessage>simplePool(new MyPoolManager()));
    }
    
    @Override
    public void run() {
      while (!exit || !queue.isEmpty()) {
        SharedPreferences.Editor editor = null;       
        try {
          synchronized (queue) {
            if (queue.isEmpty())
                queue.wait();
            while (!queue.isEmpty()) {
              if (editor==null) {
                editor = UserInfo.this.sharedPreferences.edit();
              }
              PreferencesMessage msg = queue.poll();
              if (msg.value== null) {
                editor.remove(msg.key);
              } else if (msg.value instanceof String) {
                editor.putString(msg.key, (String) msg.value);
              } else if (msg.value instanceof Integer) {
                editor.putInt(msg.key, (Integer)msg.value);
              } else if (msg.value instanceof Float) {
                editor.putFloat(msg.key, (Float) msg.value);
              } else if (msg.value instanceof Long) {
                editor.putLong(msg.key, (Long)msg.value);
              } else if (msg.value instanceof Boolean) {
                editor.putBoolean(msg.key, (Boolean)msg.value);
              } else {
                MmfLogger.warn("Unknown sharedPreferences type for key, " + msg.key + ": " + msg.value);
              }
              prefMsgPool.release(msg);
            }
          }
          if (editor!=null) {
            editor.commit();
          }
        } catch (Exception e) {
          MmfLogger.error("Failed to commit UnerInfo to shared prefs.", e);                
        }
      }
    }
    
    public void addMsg(PreferencesMessage msg) {
      synchronized (queue) {
        queue.add(msg);
        queue.notify();
      }
    }
    
    public void finishQueue() {
      synchronized (queue) {
        exit = true;
        queue.notify();
      }
    }
    
    public PreferencesMessage acquire() {
      return prefMsgPool.acquire();
    }
    
    private class MyPoolManager implements PoolableManager<PreferencesMessage> {
      public PreferencesMessage newInstance() {
        return new PreferencesMessage();
      }
  
      public void onAcquired(PreferencesMessage element) {
      }
  
      public void onReleased(PreferencesMessage element) {
      }
    }
  }
  
  private static class PreferencesMessage implements Poolable<PreferencesMessage> {
    protected String key;
    protected Object value;
    private PreferencesMessage next;
    private boolean pooled;

    @Override
    public void setNextPoolable(PreferencesMessage element) {
      next = element;
    }

    @Override
    public PreferencesMessage getNextPoolable() {
      return next;
    }

    @Override
    public boolean isPooled() {
      return pooled;
    }

    @Override
    public void setPooled(boolean isPooled) {
      pooled = isPooled;
    }
  }
  
  /**
   * Constructor
   *   * Note:  This is a singleton, please use getInstance()
   */
  protected UserInfo(Context context) {
     sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
     initLocalMaps();     
     writeQueue = new UserInfoPersistQueue();
     writeQueue.start();
  }
  
  /**
   * Initialize the singleton
   */
  private static UserInfo getInstance() {
    if(instance == null) {
      instance = new UserInfo(MMFApplication.context);
    }
    return instance;
  }
  
  /**
   * Allow unit testing to set the userinfo instance so we can verify when and how it's called
   * @param testInstance
   */
  public static void testSetInstance(UserInfo testInstance) {
    instance = testInstance;
    init();
  }
  
  /**
   * Force init, need from unit test
   */
  public static void init() {
    getInstance();  // This will init if not init'd already
  }
  
  /**
   * Commit pending writes and release resources
   */
  public static void releaseInstance() {
    UserInfo me=UserInfo.getInstance();
    me.writeQueue.finishQueue();
    me.writeQueue=null;
    instance=null;
  }
  
  /**
   * Loads all the preferences to hashTables
   */
  private void initLocalMaps() {
    stringPrefs = new HashMap<String, String>();
    intPrefs = new HashMap<String, Integer>();
    floatPrefs = new HashMap<String, Float>();
    longPrefs = new HashMap<String, Long>();
    boolPrefs = new HashMap<String, Boolean>();
    
    Map<String, ?> prefs = sharedPreferences.getAll();
    
    for (Map.Entry<String, ?> entry : prefs.entrySet()) {
      Object val = entry.getValue();
      String key = entry.getKey();
      if (val instanceof String) {
        stringPrefs.put(key, (String) val);
      } else if (val instanceof Integer) {
        intPrefs.put(key, (Integer) val);
      } else if (val instanceof Float) {
        floatPrefs.put(key, (Float) val);
      } else if (val instanceof Long) {
        longPrefs.put(key, (Long) val);
      } else if (val instanceof Boolean) {
        boolPrefs.put(key, (Boolean) val);
      } else {
        MmfLogger.warn("Unknown sharedPreferences type for key, " + key + ": " + val);
      }
    }
  }
  
  public static boolean getIsLoggedIn() {
    return getUserInfoDataBoolean(ISLOGGEDIN);
  }

  public static void setIsLoggedIn(boolean isLoggedIn) {
    setUserInfoDataBoolean(ISLOGGEDIN, isLoggedIn);
  }
  
  /**
   * Check to see if the users password needs to be changed
   * Implemented by witnessing an authorization failure
   */
  public static void asynchronousUserAuthentication(Context context) {
    if (getIsLoggedIn()) {
      ApiRequest.MMFAPIRequestChain chain = new ApiRequest.MMFAPIRequestChain();
      // set start of Chain.
      chain.setStartMMFAPIRequest(new MMFAPIUser.AuthenticateUser());
      chain.addTransition(new ApiRequest.MMFAPIRequestChain.MMFAPITransition() {
        @Override
        public ApiRequest.MMFAPIRequest transition(ApiRequest.MMFAPIResponse prevMMFAPIOutput) {
          if (prevMMFAPIOutput.getData() instanceof Boolean && 
              (!(Boolean)prevMMFAPIOutput.getData())) {
            if (getIsLoggedIn()) {
              setIsAuthenticated(false);
            }
          }
          return null;
        }
      });
      NetworkThread.getInstance().execute(context, chain, null, null, true);
    }
  }
  
  /**
   * @return - true unless authentication of the current user has failed
   */
  public static boolean getIsAuthenticated() {
    return !UserInfo.getUserInfoDataBoolean(AUTHENTICATED_FAILED);
  }
  
  /**
   * Set whether the current user is authenticated.
   *  
   * @param isAuthenticated
   */
  public static void setIsAuthenticated(boolean isAuthenticated) {
    UserInfo.setUserInfoDataBoolean(AUTHENTICATED_FAILED, !isAuthenticated);
  }
  
  public static boolean getLiveTracking() {
    return UserInfo.getUserInfoDataBoolean(LIVE_TRACKING_CONTROL);
  }
  
  public static void setLiveTracking(boolean liveTrackingOn) {
    UserInfo.setUserInfoDataBoolean(LIVE_TRACKING_CONTROL, liveTrackingOn);
  }
  
  public static String getLiveTrackingKey() {
    return UserInfo.getUserInfoDataString(LIVE_TRACKING_KEY);
  }
  
  public static void setLiveTrackingKey(String liveTrackingKey) {
    UserInfo.setUserInfoDataString(LIVE_TRACKING_KEY, liveTrackingKey);
  }

  public static long getLiveTrackingLastUpdated() {
    return UserInfo.getUserInfoDataLong(LIVE_TRACKING_LASTUPDATED);
  }
  
  public static void setLiveTrackingLastUpdate(long lastUpdated) {
    UserInfo.setUserInfoDataLong(LIVE_TRACKING_LASTUPDATED, lastUpdated);
  }  
  
  public static boolean getSocialAllowPost(SocialProviderFactory.Provider provider) {
    String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_ALLOW_SOCIAL;
    return UserInfo.getUserInfoDataBoolean(key);
  }
  
  public static void setSocialAllowPost(SocialProviderFactory.Provider provider, boolean allowPost) {
    String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_ALLOW_SOCIAL;
    UserInfo.setUserInfoDataBoolean(key, allowPost);
  }
  
  /**
   * Does the user want to post to the given social provider when starting to record a workout
   * @param provider
   * @return true if user wants to be autoUpdated 
   */
  public static boolean getSocialPostOnStart(SocialProviderFactory.Provider provider) {
    return getSocialPostOnStart(provider, false);
  }
  
  /**
   * Does the user want to post to the given social provider when starting to record a workout
   * @param provider
   * @param onlySetting
   * @return true if user wants to be autoUpdated 
   */
  public static boolean getSocialPostOnStart(SocialProviderFactory.Provider provider, boolean onlySetting) {
    String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTONSTART;
    return (onlySetting || getSocialAllowPost(provider)) && 
                      UserInfo.getUserInfoDataBoolean(key);
  }
  
  public static void setSocialPostOnStart(SocialProviderFactory.Provider provider, boolean postOnStart) {
    String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTONSTART;
    UserInfo.setUserInfoDataBoolean(key, postOnStart);
  }
  
  /**
   * Does the user want to post to the given social provider at a certain distance or time interval 
   * @param provider
   * @return true if user wants to be autoUpdated 
   */
  public static boolean getSocialPostOnInterval(SocialProviderFactory.Provider provider) {
    return getSocialPostOnInterval(provider, false);
  }
  
  /**
   * Does the user want to post to the given social provider at a certain distance or time interval 
   * @param provider
   * @param onlySetting
   * @return true if user wants to be autoUpdated 
   */
  public static boolean getSocialPostOnInterval(SocialProviderFactory.Provider provider, boolean onlySetting) {
    String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTONINTERVAL;
    return (onlySetting || getSocialAllowPost(provider)) && 
                      UserInfo.getUserInfoDataBoolean(key);
  }
  
  public static void setSocialPostOnInterval(SocialProviderFactory.Provider provider, boolean postOnInterval) {
    String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTONINTERVAL;
    UserInfo.setUserInfoDataBoolean(key, postOnInterval);
  }
  
  /**
   * Check if its time to post to for the given provider
   * @param provider
   * @return true if enough distance or time has been traveled to post again
   */
  public static boolean getSocialPostedInterval(SocialProviderFactory.Provider provider, float meters, long timeMs) {
    boolean shouldPost=false;
    if(VALUE_POSTONINTERVAL_DISTANCE.equals(getSocialPostOnIntervalUnit(provider))) {
      String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTEDATDISTANCE;
      float lastPost = getUserInfoDataFloat(key);
      
      // calculated meters between post
      float metersBetween;
      boolean isMetric = !UserInfo.isEnglishUnits();
      if (isMetric) {
        metersBetween = (Utils.kmToMeters(getSocialPostOnIntervalFrequency(provider)));
      } else {
        metersBetween = (Utils.milesToMeters(getSocialPostOnIntervalFrequency(provider)));
      }
      shouldPost = (meters - lastPost) >= metersBetween;
    } else {  // Post on time
      String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTEDATTIME;
      long lastPost = getUserInfoDataLong(key);
      // calculated milli's between post
      long msBetween = getSocialPostOnIntervalFrequency(provider);
      msBetween = msBetween * 1000 * 60;  // convert to millis (from minutes)
      shouldPost = (timeMs - lastPost) >= msBetween;
    }
    
    return shouldPost;
  }
  
  /**
   * Update the distance / time of last post.
   * @param provider
   * @param meters
   * @param timeMs
   */
  public static void updateSocialPostedInterval(SocialProviderFactory.Provider provider, float meters, long timeMs) {
    String keyDistance = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTEDATDISTANCE;
    String keyTime = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTEDATTIME;
    if(VALUE_POSTONINTERVAL_DISTANCE.equals(getSocialPostOnIntervalUnit(provider))) {
      float lastPost = getUserInfoDataFloat(keyDistance);
      // calculated meters between post
      float metersBetween;
      boolean isMetric = !UserInfo.isEnglishUnits();
      if (isMetric) {
        metersBetween = Utils.kmToMeters(getSocialPostOnIntervalFrequency(provider));
      } else {
        metersBetween = Utils.milesToMeters(getSocialPostOnIntervalFrequency(provider));
      }
      meters = (lastPost + metersBetween);
    } else {  // Post on time
      long lastPost = getUserInfoDataLong(keyTime);
      
      // calculated milli's between post
      long msBetween = getSocialPostOnIntervalFrequency(provider);
      msBetween = msBetween * 1000 * 60;  // convert to millis (from minutes)
      timeMs = (lastPost + msBetween);
    }
    
    setUserInfoDataLong(keyTime, timeMs);
    setUserInfoDataFloat(keyDistance, meters);
  }
  
  public static void setSocialPostedInterval(SocialProviderFactory.Provider provider, float meters, long timeMs) {
    String keyTime = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTEDATTIME;
    String keyDistance = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTEDATDISTANCE;  
    setUserInfoDataLong(keyTime, timeMs);
    setUserInfoDataFloat(keyDistance, meters);   
  }
  
  /**
   * The unit of the interval at which the user wants to post to the given social provider
   * @param provider
   * @return "distance" or "time", "distance" if not set
   */
  public static String getSocialPostOnIntervalUnit(SocialProviderFactory.Provider provider) {
    String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTONINTERVAL_UNIT;
    String retVal = UserInfo.getUserInfoDataString(key);
    if(retVal.length()==0) retVal = VALUE_POSTONINTERVAL_DISTANCE;
    return retVal;
  }
  
  public static void setSocialPostOnIntervalUnit(SocialProviderFactory.Provider provider, String unit) {
    String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTONINTERVAL_UNIT;
    UserInfo.setUserInfoDataString(key, unit);
  }
  
  /**
   * The interval at which the user wants to post to the given social provider
   * @param provider
   * @return interval in distance units or minutes
   */
  public static int getSocialPostOnIntervalFrequency(SocialProviderFactory.Provider provider) {
    // default to one distance unit
    int defaultValue = 1;
    // default to 20 minutes
    if(getSocialPostOnIntervalUnit(provider).equals(VALUE_POSTONINTERVAL_TIME)) {
      defaultValue = 20;
    }
    String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTONINTERVAL_FREQUENCY;
    int retVal = UserInfo.getUserInfoDataInt(key);
    if(retVal == 0) {
      retVal = defaultValue;
    }
    return retVal;
  }
  
  public static void setSocialPostOnIntervalFrequency(SocialProviderFactory.Provider provider, int freq) {
    String key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTONINTERVAL_FREQUENCY;
    UserInfo.setUserInfoDataInt(key, freq);
  }
  
  
  /**
   * Does the user want to post to the given social provider when she finishes a workout
   * @param provider
   * @return true if user wants to be autoUpdated 
   */
  public static boolean getSocialPostOnFinish(SocialProviderFactory.Provider provider) {
    return getSocialPostOnFinish(provider, false);
  }
  
  /**
   * Does the user want to post to the given social provider when she finishes a workout
   * @param provider
   * @param onlySetting
   * @return true if user wants to be autoUpdated 
   */
  public static boolean getSocialPostOnFinish(SocialProviderFactory.Provider provider, boolean onlySetting) {
    String key = "";
    switch(provider){
      case FACEBOOK: {
        key = FACEBOOK_POSTONFINISH; break;
      }
      case TWITTER: {
        key = TWITTER_POSTONFINISH; break;
      }
      default:
        key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTONFINISH; break;
    }
    return (onlySetting || getSocialAllowPost(provider)) && 
                      UserInfo.getUserInfoDataBoolean(key);
  }
  
  public static void setSocialPostOnFinish(SocialProviderFactory.Provider provider, boolean postOnFinish) {
    String key = "";
    switch(provider){
      case FACEBOOK: {
        key = FACEBOOK_POSTONFINISH; break;
      }
      case TWITTER: {
        key = TWITTER_POSTONFINISH; break;
      }
      default:
        key = SocialConnect.getInstance().getProviderString(provider) + GENERIC_SOCIAL_POSTONFINISH; break;
    }
    UserInfo.setUserInfoDataBoolean(key, postOnFinish);
  }
  
  public static void setRemoteId(String remoteId) {
    UserInfo.setUserInfoDataString(REMOTE_ID, remoteId);
  }

  public static String getRemoteId() {
    return UserInfo.getUserInfoDataString(REMOTE_ID);
  }
  
  public static void setRemoteUserId(String remoteUserId) {
    UserInfo.setUserInfoDataString(REMOTE_USER_ID, remoteUserId);
  }

  public static String getRemoteUserId() {
    return UserInfo.getUserInfoDataString(REMOTE_USER_ID);
  }
  
  public static void setRemoteUserType(int siteId) {
    UserInfo.setUserInfoDataInt(REMOTE_USER_TYPE, siteId);
  }

  public static int getRemoteUserType() {
    return UserInfo.getUserInfoDataInt(REMOTE_USER_TYPE);
  }
  
  public static String getUserName() {
    return UserInfo.getUserInfoDataString(USERNAME);
  }

  public static void setUserName(String username) {
    UserInfo.setUserInfoDataString(USERNAME, username);
  }

  public static String getPassword() {
    return UserInfo.getUserInfoDataString(PASSWORD);
  }

  public static void setPassword(String password) {
    UserInfo.setUserInfoDataString(PASSWORD, password);
  }

  public static String getUserId() {
    return UserInfo.getUserInfoDataString(USERID);
  }
  
  public static Long getUserIdAsLong() {			 
    final String userIdText = UserInfo.getUserId();
    return Utils.isEmpty(userIdText) ? null : Long.parseLong(userIdText);
  }

  public static void setUserId(String userId) {			  
    UserInfo.setUserInfoDataString(UserInfo.USERID, userId);
  }	
  public static String getUserKey() {
    return UserInfo.getUserInfoDataString(USERKEY);
  }

  public static void setUserKey(String userKey) {
    UserInfo.setUserInfoDataString(USERKEY, userKey);
  }

  public static String getErrorDescription() {
    return UserInfo.getUserInfoDataString(ERRORDESCRIPTION);
  }

  public static void setErrorDescription(String errorDescription) {
    UserInfo.setUserInfoDataString(ERRORDESCRIPTION, errorDescription);
  }  
  
  public static int getVersionCode() {
    return UserInfo.getUserInfoDataInt(VERSION_KEY);
  }

  public static void setVersionCode(int versionCode) {
    UserInfo.setUserInfoDataInt(VERSION_KEY, versionCode);
  }
  
  /**
   * Get a UserInfo data string value based on a key
   * @param key
   * @return string value (empty string if not existent)
   */
  public static String getUserInfoDataString(String key) {
    String retVal = getInstance().stringPrefs.get(key);
    // a key set to null or removed reads as empty before the writer has removed it
    if (retVal == null) retVal = getInstance().stringPrefs.containsKey(key) ? "" : getInstance().sharedPreferences.getString(key, "");
    return retVal;
  }
  
  public static void setUserInfoDataString(String key, String value) {
    UserInfo me = getInstance();
    me.stringPrefs.put(key, value);
    PreferencesMessage msg = me.writeQueue.acquire();
    msg.key = key;
    msg.value = value;
    me.writeQueue.addMsg(msg);
  }

  /**
   * Get a UserInfo data long value based on a key
   * @param key
   * @return long value (0 if not existent)
   */
  public static long getUserInfoDataLong(String key) {
    Long check = getInstance().longPrefs.get(key);
    return check==null ? getInstance().sharedPreferences.getLong(key, 0) : check;
  }
  
  public static void setUserInfoDataLong(String key, long value) {
    UserInfo me = getInstance();
    me.longPrefs.put(key, value);
    PreferencesMessage msg = me.writeQueue.acquire();
    msg.key = key;
    msg.value = value;
    me.writeQueue.addMsg(msg);
  }
  
  /**
   * Get a UserInfo data float value based on a key
   * @param key
   * @return float value (0 if not existent)
   */
  public static float getUserInfoDataFloat(String key) {
    Float check = getInstance().floatPrefs.get(key);
    return check==null ? getInstance().sharedPreferences.getFloat(key, 0) : check;
  }
  
  public static void setUserInfoDataFloat(String key, float value) {
    UserInfo me = getInstance();
    me.floatPrefs.put(key, value);
    PreferencesMessage msg = me.writeQueue.acquire();
    msg.key = key;
    msg.value = value;
    me.writeQueue.addMsg(msg);
  }
  
  /**
   * Get a UserInfo data int value based on a key
   * @param key
   * @return int value (0 if not existent)
   */
  public static int getUserInfoDataInt(String key) {
    return getUserInfoDataInt(key, 0);
  }

  /**
   * Get a UserInfo data int value based on a key
   * @param key
   * @param defValue value to return if type is incorrect or not existent
   * @return int value
   */
  public static int getUserInfoDataInt(String key, int defValue) {
    int retVal;
    Integer check = getInstance().intPrefs.get(key);
    if(check==null) {
      try {
        retVal = getInstance().sharedPreferences.getInt(key, defValue);
      } catch (ClassCastException e) {  // If the value was stored with a different class, return defValue
        retVal=defValue;
        MmfLogger.warn("UserInfo was stored as a different class. key=" + key);
      }
    } else {
      retVal = check;
    }
    return retVal;
  }
  
  public static void setUserInfoDataInt(String key, int value) {
    UserInfo me = getInstance();
    me.intPrefs.put(key, value);
    PreferencesMessage msg = me.writeQueue.acquire();
    msg.key = key;
    msg.value = value;
    me.writeQueue.addMsg(msg);
  }
  
  /**
   * Get a UserInfo data boolean value with a default value of false
   * @param key
   * @return checks for key and returns the value.  Returns false if !exists
   */
  public static boolean getUserInfoDataBoolean(String key) {
    Boolean check = getInstance().boolPrefs.get(key);
    return check==null ? getInstance().sharedPreferences.getBoolean(key, false) : check;
  }  
  /**
   * Get a UserInfo data boolean value with a default
   * @param key
   * @param defValue the value returned if the property does not exist
   * @return checks for key and returns the value.  Returns the defalut value of !exists
   */
  public static boolean getUserInfoDataBoolean(String key, boolean defValue) {
    Boolean check = getInstance().boolPrefs.get(key);
    return check==null ? getInstance().sharedPreferences.getBoolean(key, defValue) : check;
  }
  
  public static void setUserInfoDataBoolean(String key, boolean value) {
    UserInfo me = getInstance();
    me.boolPrefs.put(key, value);
    PreferencesMessage msg = me.writeQueue.acquire();
    msg.key = key;
    msg.value = value;
    me.writeQueue.addMsg(msg);
  }
  
  /**
   * Removes a preference from the local maps (the string one keeps a null) and the storage
   * @param key
   */
  public static void removeUserInfoData(String key) {
    UserInfo me = getInstance();
    me.boolPrefs.remove(key);
    me.floatPrefs.remove(key);
    me.intPrefs.remove(key);
    me.longPrefs.remove(key);
    me.stringPrefs.put(key, null);
    PreferencesMessage msg = me.writeQueue.acquire();
    msg.key = key;
    msg.value = null;
    me.writeQueue.addMsg(msg);
  }
  
  public static boolean isEnglishUnits() {
    return "english".equals(getMeasurementUnits());
  }
  
  public static String getMeasurementUnits() {
    String retVal = UserInfo.getUserInfoDataString(MEASUREMENTUNITS);
    if(retVal.length()==0) retVal = "english";
    return retVal;
  }

  public static void setMeasurementUnits(String measurementUnits) {
    UserInfo.setUserInfoDataString(MEASUREMENTUNITS, measurementUnits);
  }
  
  @Deprecated
  public static int getVoiceFeedbackVolume() {
    int retVal = UserInfo.getUserInfoDataInt(VOICEFEEDBACKVOLUME);
    if (retVal == 0) retVal = 5;
    return retVal;
  }

  @Deprecated
  public static void setVoiceFeedbackVolume(int voiceFeedbackVolume) {
    UserInfo.setUserInfoDataInt(VOICEFEEDBACKVOLUME, voiceFeedbackVolume);
  }
  
  @Deprecated
  public static int getVoiceFeedbackPeriod() {
    int retVal = UserInfo.getUserInfoDataInt(VOICEFEEDBACKPERIOD);
    if (retVal == 0) retVal = 1;
    return retVal;
  }

  @Deprecated
  public static void setVoiceFeedbackPeriod(int voiceFeedbackPeriod) {
    UserInfo.setUserInfoDataInt(VOICEFEEDBACKPERIOD, voiceFeedbackPeriod);
  }
  
  public static int getVoiceFeedbackLastSec() {
    return UserInfo.getUserInfoDataInt(VOICE_FEED_BACK_LAST_SEC);
  }

  public static void setVoiceFeedbackLastSec(int voiceFeedbackLastSec) {
    UserInfo.setUserInfoDataInt(VOICE_FEED_BACK_LAST_SEC, voiceFeedbackLastSec);
  }
  
  public static int getVoiceFeedbackLastMeter() {
    return UserInfo.getUserInfoDataInt(VOICE_FEED_BACK_LAST_METER);
  }

  public static void setVoiceFeedbackLastMeter(int voiceFeedbackLastMeter) {
    UserInfo.setUserInfoDataInt(VOICE_FEED_BACK_LAST_METER, voiceFeedbackLastMeter);
  }
  
  @Deprecated
  public static boolean isVoiceFeedbackPeriodTypeTime() {
    String typeTime = UserInfo.getUserInfoDataString(VOICEFEEDBACKPERIODTYPE);
    if (typeTime.length() == 0) typeTime = "distance";
    return typeTime.equals("time");
  }

  @Deprecated
  public static void setVoiceFeedbackPeriodTypeTime() {
    UserInfo.setUserInfoDataString(VOICEFEEDBACKPERIODTYPE, "time");
  }
  
  @Deprecated
  public static void setVoiceFeedbackPeriodTypeDistance() {
    UserInfo.setUserInfoDataString(VOICEFEEDBACKPERIODTYPE, "distance");
  }
  
  
  public static void setLoginInfo(LoginInfo loginInfo) {
    UserInfo.setIsAuthenticated(true);
    UserInfo.setIsLoggedIn(loginInfo.isLoggedIn);
    UserInfo.setUserInfoDataString(UserInfo.USERNAME, loginInfo.username);
    UserInfo.setUserInfoDataString(UserInfo.PASSWORD, loginInfo.password);
    UserInfo.setUserInfoDataString(UserInfo.USERID, loginInfo.userId);
    UserInfo.setUserInfoDataString(UserInfo.USERKEY, loginInfo.userKey);
    UserInfo.setUserInfoDataString(UserInfo.ERRORDESCRIPTION, loginInfo.errorDescription);
    UserInfo.setUserInfoDataString(AGE, loginInfo.age);
    UserInfo.setUserInfoDataString(SEX, loginInfo.sex);
    UserInfo.setMeasurementUnits(loginInfo.measurementUnits);
    
    MMFApplication.updateTrackingInfo();
  }
  
  public static void logout() {
    UserManager userMgr = new UserManager();
    userMgr.clearUserData();
    
    UserInfo.setIsAuthenticated(true);
    UserInfo.setIsLoggedIn(false);
    UserInfo.setUserInfoDataString(UserInfo.USERNAME, "");
    UserInfo.setUserInfoDataString(UserInfo.PASSWORD, "");
    UserInfo.setUserInfoDataString(UserInfo.USERID, "");
    UserInfo.setUserInfoDataString(UserInfo.USERKEY, "");
    UserInfo.setUserInfoDataString(UserInfo.ERRORDESCRIPTION, "");
    UserInfo.setUserInfoDataString(AGE, "");
    UserInfo.setUserInfoDataString(SEX, "");
  }
  
  /**
   * For updating the previous version access code
   * @return old access code for twitter.
   */
  public static String getLegacyTwitterAccessToken() {
    return UserInfo.getUserInfoDataString(TWITTER_ACCESS_TOKEN);
  }
  
  public static void setLegacyTwitterAccessToken(String accessToken) {
    UserInfo.setUserInfoDataString(TWITTER_ACCESS_TOKEN, accessToken);
  }
  
  public static String getLegacyTwitterScreenName() {
    return UserInfo.getUserInfoDataString(TWITTER_SCREEN_NAME);
  }
  
  public static void setLegacyTwitterScreenName(String screenName) {
    UserInfo.setUserInfoDataString(TWITTER_SCREEN_NAME, screenName);
  }
  
  
  /**
   * @return old access token secret for twitter.
   */
  public static String getLegacyTwitterAccessTokenSecret() {
    return UserInfo.getUserInfoDataString(TWITTER_ACCESS_TOKEN_SECRET);
  }
  
  public static void setLegacyTwitterAccessTokenSecret(String accessTokenSecret) {
    UserInfo.setUserInfoDataString(TWITTER_ACCESS_TOKEN_SECRET, accessTokenSecret);
  }

  public static String getApplicationUuid() {
    String uuid = getUserInfoDataString(APPLICATION_UUID);

    if(Utils.isEmpty(uuid)) {
      uuid=UUID.randomUUID().toString();
      setUserInfoDataString(APPLICATION_UUID, uuid);
    }
    return uuid;
  }
}
