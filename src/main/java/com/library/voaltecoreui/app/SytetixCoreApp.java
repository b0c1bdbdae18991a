/*
 * Application subclass that acts as the process-wide hub between the UI and the communication
 * service, holding static caches of messages, quick messages, custom statuses, buildings and units
 * that other layers read and replace. onCreate fills these caches on background threads, creates
 * and connects the CommunicationService, registers content observers for buildings/units and
 * users, and installs a crash handler. When the service reports it is connected,
 * handleServiceConnected sets up logging, the user profile and the decryption manager, then tells
 * registered listeners. Listener lists are copied under a lock before callbacks run, and
 * setInForeground reports background state to the service only after a delay timer fires.
 */
package com.library.voaltecoreui.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.listeners.AuthenticationFlowListener;
import com.library.voaltecoreui.listeners.ForegroundListener;
import com.library.voaltecoreui.listeners.HierarchyReceivedListener;
import com.library.voaltecoreui.listeners.MessageReceivedListener;
import com.library.voaltecoreui.listeners.QuickMessagesReceived;
import com.library.voaltecoreui.listeners.UserProfileListener;
import com.library.voaltecoreui.listeners.SytetixServiceConnectedListener;
import com.library.voaltecoreui.managers.UiAuthenticationNotificationManager;
import com.library.voaltecoreui.managers.UserProfileManager;
import com.library.voaltecoreui.managers.SytetixNotificationManager;
import com.library.voaltecoreui.receivers.MessageReceiver;
import com.library.voaltecoreui.util.ArrayListMessages;
import com.library.voaltecoreui.util.DataBaseHelper;
import com.library.voaltecoreui.util.Helper;
import com.alronex.imgcache.ImageCacheListener;
import com.alronex.imgcache.SingletonCache;
import com.splunk.mint.Mint;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.CustomStatus;
import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.comunication.CommunicationService;
import com.sytetix.library.crypto.BeanDecryptionManager;
import com.sytetix.library.crypto.CryptoHelper;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.events.SytetixEventUIFlow;
import com.sytetix.library.events.SytetixServiceListener;
import com.sytetix.library.listeners.DecryptionListener;
import com.sytetix.library.logging.Level;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.library.sip.SipCallSession;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.utils.DBUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract class for initializing all necessary Voalteone configurations and to print crashes in Logcat. Also, it is responsible for creating layer between UI and Service, using {@link CommunicationService}. User management
 * is done through this class.
 */
public abstract class SytetixCoreApp extends Application implements SytetixServiceListener, AuthenticationFlowListener, UserProfileListener,
        DecryptionListener, MessageReceivedListener, ImageCacheListener {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String SOURCE = SytetixCoreApp.class.getSimpleName();

    /**
     * Delay in milliseconds (3000) that setInForeground waits after the app leaves the foreground
     * before reporting background state to the service; returning sooner cancels the report.
     */
    protected static final int BACKGROUND_DELAY = 3 * 1000;

    /**
     * Upper bound used by readCustomStatusesFromParcelable: once the list grows past 10 the oldest
     * entry is dropped, so only the last ten statuses of the input survive.
     */
    public static final int MAX_CUSTOM_STATUSES = 10;

    /**
     * When groupMessageDisplayName holds more than 1000 entries, getGroupMessageDisplayName clears
     * the whole table rather than evicting single entries.
     */
    private static final int MAX_HASHTABLE_SIZE = 1000;

    /**
     * Set in the constructor so getInstance works for static helpers such as the background timer
     * task in setInForeground.
     */
    private static SytetixCoreApp sInstance;
    /**
     * Message uuid to message, shared by decryption callbacks, addMessage and getDecryptedMessage;
     * it stays null until onCreate assigns it.
     */
    private static Hashtable<String, SytetixMessage> messageList;
    private static BeanDecryptionManager decryptionManager;
    protected ApplicationConfigurationInfo applicationConfiguration;
    private SytetixOneAppEventManager eventManager;
    private CommunicationService communicationService;
    /**
     * -1 means no disconnect reason recorded; onRestAuthenticationFailure sets it and
     * resetAppLayerDisconnectCode restores -1.
     */
    private int appLayerDisconnectCode = -1;
    /**
     * Set by handleServiceConnected and cleared by disconnectCommunicationApi; hangUpAllCalls and
     * disconnectCommunicationApi do nothing while it is false.
     */
    private boolean communicationServiceConnected = false;
    /**
     * True from onCreate until handleServiceConnected; while true, getCommunicationService does
     * not start another connect.
     */
    private boolean communicationServiceConnecting = false;
    /**
     * Guarded by synchronizing on the list itself; notifyServiceConnected works from a copy.
     */
    private ArrayList<SytetixServiceConnectedListener> sytetixServiceConnectedListener = new ArrayList<>();
    private ArrayList<UserProfileListener> userProfileListener = new ArrayList<>();
    private List<String> assetsList;
    private String myJabberId;
    private static Timer timer;
    private static TimerTask timerTask;
    SytetixCoreSharedPreferences sharedPreferences;
    private UserProfileManager userProfileManager;
    private SytetixUser myProfile;
    private static List<String> userQuickMessages = new ArrayList<>();
    private static List<String> systemQuickMessages = new ArrayList<>();
    private static List<String> customStatusTexts = new ArrayList<>();
    private static final List<HierarchyReceivedListener> hierarchyListeners = new ArrayList<>();
    /**
     * True once the service has been told the app is in the background; only then does
     * setInForeground(true) call inForeground and report foreground state.
     */
    private static boolean foregroundStateSent = false;
    protected static boolean isForeground = false;
    /**
     * If set, told about every setInForeground call, before any timer handling.
     */
    protected static ForegroundListener foregroundListener = null;
    private static boolean autoLogin = true;

    private static final ArrayList<QuickMessagesReceived> quickMessageListener = new ArrayList<>();
    /**
     * Chat thread id to that thread's messages, built by readSytetixMessages and shared by
     * reference with callers of getUserMessages.
     */
    private static Hashtable<String, List<SytetixMessage>> userMessages = new Hashtable<>();
    /**
     * Key is the raw comma-separated jid string of a group message; value is the sorted,
     * comma-joined display names from sortedUsers.
     */
    private static Hashtable<String, StringBuilder> groupMessageDisplayName = new Hashtable<>();
    /**
     * Building name to its units; readBuildingAndUnits swaps in a whole new table instead of
     * editing this one.
     */
    private static Hashtable<String, ArrayList<String>> unitResourceLocator = new Hashtable<>();
    private static ArrayList<String> buildings = new ArrayList<>();
    private static Hashtable<String, ArrayList<String>> usersResourceLocator = new Hashtable<>();

    static {
        // enable logcat logging at the default level as soon as the class loads
        Logger.enableLogcatLogging();
        // Runs once when the class loads, before any instance exists; handleServiceConnected later
        // sets the service's own level from preferences.
        Logger.setLevel(Level.createFromInt(SytetixCoreConstants.KEY_PREFERENCES_DEFAULT_LOGGING_LEVEL));
    }

    /**
     * Called first in onCreate; getConfiguration returns the protected applicationConfiguration
     * field, which this hook can fill.
     */
    protected abstract void createApplicationInfo();

    public abstract void managePinLockScreen(Context context, SytetixCoreConstants.PinLockActions action);

    public SytetixCoreApp() {
        super();
        // Android constructs the Application before calling onCreate, so getInstance is usable
        // from this point on.
        sInstance = this;
    }

    /**
     * Initializes logging, the communication service, content observers and listeners.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.enableUiFileLogging("core.ui", getString(R.string.app_name) + ".txt");
        Logger.trace(SOURCE, "onCreate()");

        // Boolean.parseBoolean yields true only for "true" in any letter case; any other resource
        // value leaves Mint uninitialized.
        boolean initSplunkMint = Boolean.parseBoolean(getResources().getString(R.string.initiate_splunk_mint));
        if (initSplunkMint) {
            Mint.disableNetworkMonitoring();
            Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
            Mint.enableLogging(true);
            Mint.setLogging(100);
        }

        // The order below matters: messageList must exist before readSytetixMessages, and the
        // service must exist before connectCommunicationApi, which does nothing while it is null.
        createApplicationInfo();
        // messageList must exist before readSytetixMessages(), which clears it, and before
        // addMessage() or any decryption callback can run; until onCreate it is null.
        messageList = new Hashtable<>();

        // Returns at once; the rows are loaded on a new thread, so the message caches can be empty
        // for a short time after onCreate.
        readSytetixMessages();
        eventManager = new SytetixOneAppEventManager(getApplicationContext());

        // This application is passed as the listener, so handleServiceConnected runs once the
        // connection is established.
        communicationService = new CommunicationService(getApplicationContext(), this);
        // Set before connecting so that a getCommunicationService call in the meantime does not
        // start a second connect.
        communicationServiceConnecting = true;
        connectCommunicationApi();
        // On the first run every shared preference is wiped before initSharedPreferences loads
        // them.
        DataBaseFirstRunHelper dh = new DataBaseFirstRunHelper(this);
        if (dh.isFirstRun()) {
            SytetixCoreSharedPreferences vsh = SytetixCoreSharedPreferences.getSharedPreferences();
            vsh.clearAll();
        }

        // notifyForDescendants is true, so changes under any building/unit sub-URI also trigger a
        // reload of buildings and units.
        getContentResolver().registerContentObserver(SytetixColumns.BuildingsUnitColumns.CONTENT_URI,
                true, new ChangeObserver());

        // A dedicated looper thread so UsersObserver's per-jid queries run off the main thread; it
        // is started here and never quit.
        final HandlerThread thread = new HandlerThread("All Users");
        thread.start();
        getContentResolver().registerContentObserver(SytetixColumns.UsersColumns.CONTENT_URI, false, new UsersObserver(new Handler(thread.getLooper())));
        readBuildingAndUnits();

        // Installed after the observers so that crashes from then on log, stop the LED flash and
        // hang up calls before the previous handler runs.
        setUpUncaughtExceptionHandler();
        userProfileManager = new UserProfileManager(getApplicationContext());
        // Until this runs, and in any process other than the main one, sharedPreferences is null
        // and the preference work in handleServiceConnected, notifyEvent and onUserProfileChanged
        // is skipped.
        initSharedPreferences();
        // onTerminate removes the decryption and message listeners; the SingletonCache
        // registration is not undone there.
        BeanDecryptionManager.addDecryptionListener(this);
        MessageReceiver.addMessageListener(this);
        SingletonCache.registerListener(this);
    }

    /**
     * Finds this process's name by matching its pid in the running-process list; if no entry
     * matches, the name stays empty and preferences are not loaded.
     */
    private void initSharedPreferences() {
        // Load the shared preferences only in the main application process
        String currentProcName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                currentProcName = processInfo.processName;
            }
        }

        if (currentProcName.equalsIgnoreCase(getApplicationContext().getPackageName())) {
            sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
        }
    }

    /**
     * Method for exception handling.
     */
    private void setUpUncaughtExceptionHandler() {
        // The previous default handler is captured before replacing it, so the new handler can
        // pass control on after its own work.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Logger.exception(SOURCE, throwable);
                SytetixNotificationManager.getInstance().stopLedFlash();
                manageUncaughtException(thread, throwable);
                // Delegating keeps the platform's normal crash handling once logging, LED shutdown
                // and call cleanup are done.
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
    }

    /**
     * Handles exceptions that were not caught anywhere else; by default hangs up all calls. Signature of this method is similar with the
     * {@link Thread.UncaughtExceptionHandler#uncaughtException(Thread, Throwable)}
     *
     * @param thread
     *            The {@link Thread} instance that throws an exception (the main thread if exception is thrown)
     * @param throwable
     *            The exception that was thrown by the whole application and for which termination is expected
     */

    protected void manageUncaughtException(Thread thread, Throwable throwable) {
        // Subclasses that override this should call super to keep the hang-up of active calls.
        hangUpAllCalls();
    }

    /**
     * Returns quietly when the service is missing, not connected or has no call list; otherwise
     * hangs up each call using its id and current state.
     */
    private void hangUpAllCalls() {
        if (communicationService == null || !communicationServiceConnected) {
            return;
        }

        List<SipCallSession> calls = communicationService.getCalls();

        if (calls == null) {
            return;
        }

        for (SipCallSession sipCallSession : calls) {
            communicationService.hangUpCall(sipCallSession.getCallId(), sipCallSession.getCallState());
        }
    }

    /**
     * Method for retrieving application configurations.
     *
     * @return ApplicationConfigurationInfo instance
     */
    public ApplicationConfigurationInfo getConfiguration() {
        return applicationConfiguration;
    }

    /**
     * Clears both caches on the caller's thread, then a worker thread reads every stored message,
     * indexes it by uuid and by chat thread, and for group messages resolves and caches member
     * display names.
     */
    private void readSytetixMessages() {
        userMessages.clear();
        messageList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(SytetixColumns.UserMessageColumns.CONTENT_URI_ALL_MESSAGES, DataBaseHelper.SYTETIX_MESSAGE_PROJECTION,
                            null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            String chatThreadId = cursor.getString(cursor.getColumnIndex("chatThreadId"));
                            String jid = cursor.getString(cursor.getColumnIndex("communicator"));
                            SytetixMessage message = DBUtils.readSytetixMessage(cursor);
                            messageList.put(message.getUuid(), message);

                            if (message.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_GROUP_MESSAGE) {
                                StringBuilder inClause = new StringBuilder();
                                // For jid "a@x,b@x,c@x" this builds " ( ? , ? , ?  ) " with args
                                // [a@x, b@x, c@x], giving one placeholder per member.
                                String[] chatJabberIds = jid.split(",");
                                String[] args = new String[chatJabberIds.length];
                                inClause.append(" ( ? ");
                                args[0] = chatJabberIds[0];
                                System.arraycopy(chatJabberIds, 0, args, 0, chatJabberIds.length);
                                for (int i = 1; i < chatJabberIds.length; i++) {
                                    inClause.append(", ? ");
                                }
                                inClause.append(" ) ");

                                Cursor groupCursor = null;
                                try {
                                    groupCursor = getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI,
                                            new String[]{"displayName"},
                                            "jabberId IN " + inClause, args,
                                            null);
                                    // The cursor is closed in the finally block below, because
                                    // sortedUsers only reads it.
                                    StringBuilder usernames = sortedUsers(groupCursor);
                                    putGroupMessageDisplayName(jid, usernames);
                                } catch (Exception e) {
                                    Logger.exception(SOURCE, e);
                                } finally {
                                    DbUtilHelper.closeCursor(groupCursor);
                                }
                            }

                            // The list for a thread is created on first use and then filled in
                            // cursor order.
                            List<SytetixMessage> messages = userMessages.get(chatThreadId);
                            if (messages == null) {
                                messages = new ArrayListMessages();
                            }
                            messages.add(message);
                            userMessages.put(chatThreadId, messages);
                        }
                    }
                } catch (Exception e) {
                    // Any failure stops loading the rows that remain; rows already read stay
                    // cached, and the cursor is still closed.
                    Logger.exception(SOURCE, e);
                } finally {
                    DbUtilHelper.closeCursor(cursor);
                }
            }
        }).start();

    }

    public static SytetixCoreApp getInstance() {
        return sInstance;
    }

    /**
     * Method which is called when application was terminated.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        // The old event manager is disconnected and replaced with a fresh one, so getEventManager
        // still returns a non-null instance afterwards.
        eventManager.disconnect();
        Logger.trace(SOURCE, "onTerminate()");
        eventManager = new SytetixOneAppEventManager(getApplicationContext());
        UiAuthenticationNotificationManager.getInstance().removeAuthenticationFlowListener(this);
        BeanDecryptionManager.removeDecryptionListener(this);
        MessageReceiver.removeMessageListener(this);
    }

    /**
     * Method for retrieving the application's event manager.
     *
     * @return {@link SytetixOneAppEventManager} instance
     */
    public SytetixOneAppEventManager getEventManager() {
        return eventManager;
    }

    /**
     * Returns communication service
     *
     * @return {@link CommunicationService} service
     */

    public CommunicationService getCommunicationService() {
        // Returns the same instance whether or not it is connected; if it is disconnected and no
        // connect is pending, a connect is started first. connectCommunicationApi does not set the
        // connecting flag, so each such call starts connect again.
        if (communicationService == null || !communicationService.isConnected()) {
            if (!communicationServiceConnecting) {
                Logger.trace(SOURCE, "getCommunicationService()");

                connectCommunicationApi();
            }
        }
        return communicationService;
    }

    /**
     * Identify if the foreground state has been changed
     *
     * @param foreground
     *            boolean
     */
    public static void setInForeground(boolean foreground, final Class classes) {

        // The listener is told on every call, including repeated calls with the same value.
        if (foregroundListener != null) {
            foregroundListener.stateChanged(classes);
        }

        SytetixCoreApp.isForeground = foreground;

        // Any pending background report is cancelled, so a quick background-to-foreground switch
        // within BACKGROUND_DELAY reports nothing to the service.
        if (timerTask != null && timer != null) {
            timerTask.cancel();
            timer.cancel();
            timer.purge();

            timerTask = null;
            timer = null;
        }

        // Example: going to background and returning after 1 s cancels the task,
        // foregroundStateSent stays false and nothing is sent; returning after 5 s finds it true,
        // so inForeground runs and the service gets false.
        if (!foreground) {
            timer = new Timer();
            timerTask = new TimerTask() {
                public void run() {
                    // Runs on the Timer's own thread rather than the main thread, so inBackground
                    // overrides must not touch views directly.
                    getInstance().inBackground(classes);
                    getInstance().getCommunicationService().setApplicationState(true);
                    foregroundStateSent = true;
                }
            };
            timer.schedule(timerTask, BACKGROUND_DELAY);
        } else {
            if (foregroundStateSent) {
                getInstance().inForeground(classes);
                foregroundStateSent = false;
                getInstance().getCommunicationService().setApplicationState(false);
            }
        }
    }

    /**
     * Connect communication service
     */

    public void connectCommunicationApi() {
        if (communicationService != null) {
            Logger.trace(SOURCE, "connectCommunicationApi() Start service from the UI");
            // Does nothing before onCreate creates the service; otherwise asks it to connect with
            // a null argument.
            communicationService.connect(null);
        }
    }

    /**
     * Disconnect method
     */

    public void disconnectCommunicationApi() {
        // Only acts while the connected flag is set; communicationServiceConnecting is left as it
        // is.
        if (communicationService != null && communicationServiceConnected) {
            communicationService.disconnect();
            communicationServiceConnected = false;
        }
    }

    /**
     * Identify if the lock screen is displayed; false by default
     *
     * @return boolean
     */
    public boolean isLockScreenDisplayed() {
        // Subclasses that show a lock screen override this.
        return false;
    }

    /**
     * Hook called from the background timer thread BACKGROUND_DELAY after the app leaves the
     * foreground.
     */
    protected void inBackground(Class classes) {

    }

    /**
     * Hook called from setInForeground(true) only when a background state was reported earlier.
     */
    protected void inForeground(Class classes) {

    }

    /**
     * Deletes the cached images from the internal storage in the background
     */
    public void removeImagesFromDisk() {
        // Returns at once; the task runs on AsyncTask's background executor.
        new DeleteImagesFromInternalStorageAsyncTask().execute();
    }

    /**
     * Implementation of the {@link SytetixServiceListener} interface: Method when the service was connected. The current application layer state is checked and corresponding action is taken after that.
     */
    @Override
    public void handleServiceConnected(String serviceClassName) {
        // Callbacks for any other service class name are ignored.
        if (serviceClassName.equals(CommunicationService.class.getName())) {
            communicationServiceConnected = true;
            communicationServiceConnecting = false;
            // Paired with the removal in onTerminate.
            UiAuthenticationNotificationManager.getInstance().addAuthenticationFlowListener(this);

            getInstance().getCommunicationService().enableLogcatLogging();
            getInstance().getCommunicationService().enableFileLogging();
            if (sharedPreferences != null) {
                // The level comes from the "loggingLevel" preference and falls back to Level.ALL
                // when none is stored.
                getInstance().getCommunicationService()
                        .setLoggingLevel(Level.createFromInt(sharedPreferences.getInt("loggingLevel", Level.ALL.value())));

                // Set the application state to background
                String username = getInstance().getCommunicationService().getUsername();
                if (username != null && !"".equals(username.trim())) {
                    String domain = sharedPreferences.getString("domain", "").toLowerCase(Locale.US);
                    Mint.addExtraData("Domain", domain);
                    String myJabberId = username + "@" + domain;
                    userProfileManager.init(myJabberId, this);

                    // A background state is reported on connect and foregroundStateSent is set, so
                    // the next setInForeground(true) reports foreground to the service.
                    getInstance().getCommunicationService().setApplicationState(true);
                    foregroundStateSent = true;
                }

            }
            Logger.setUserName(getInstance().getCommunicationService().getUsername());
            // The service password is the passphrase for decryption; startDecryptionManager keeps
            // the first manager it creates and ignores later passwords.
            String decryptPassword = getInstance().getCommunicationService().getPassword();
            if (!TextUtils.isEmpty(decryptPassword)) {
                startDecryptionManager(decryptPassword);
            }

            if (sytetixServiceConnectedListener != null) {
                notifyServiceConnected();
            }
        }
    }

    /**
     * Other layers can check if the communication service is connected
     *
     * @return boolean
     */

    public boolean isCommunicationServiceConnected() {
        return communicationServiceConnected;
    }

    public void addSytetixServiceConnectedListener(SytetixServiceConnectedListener listener) {
        synchronized (sytetixServiceConnectedListener) {
            sytetixServiceConnectedListener.add(listener);
        }
    }

    public void removeSytetixServiceConnectedListener(SytetixServiceConnectedListener listener) {
        synchronized (sytetixServiceConnectedListener) {
            sytetixServiceConnectedListener.remove(listener);
        }
    }

    /**
     * The notify of the service connected goes to all registered listeners
     */
    private void notifyServiceConnected() {
        // Listeners are called on a copy taken under the lock, so a listener may add or remove
        // itself inside connected() without breaking the loop or holding the lock.
        ArrayList<SytetixServiceConnectedListener> listeners;
        synchronized (sytetixServiceConnectedListener) {
            listeners = new ArrayList<>(sytetixServiceConnectedListener);
        }
        for (SytetixServiceConnectedListener listener : listeners) {
            listener.connected();
        }
    }

    /**
     * Returns current context date and time
     *
     * @return Date
     */
    public static Date getDeviceCurrentDate() {
        // Same value as new Date(); both read the current system time.
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        return date;
    }

    /**
     * Method for retrieving messages
     *
     * @return Hashtable with messages
     */
    public static Hashtable<String, List<SytetixMessage>> getUserMessages() {
        return userMessages;
    }

    /**
     * Removes every message with the given outbound value from the cached lists in place and
     * returns the shared table, so later getUserMessages callers no longer see them. The index
     * only advances when the current element is kept.
     */
    public static Hashtable<String, List<SytetixMessage>> getUserMessagesWithoutOutbound(int outbound) {
        Enumeration<String> jids = userMessages.keys();
        while (jids.hasMoreElements()) {
            String jid = jids.nextElement();
            ArrayList<SytetixMessage> messages = (ArrayList<SytetixMessage>) userMessages.get(jid);
            for (int i = 0; i < messages.size(); ) {
                SytetixMessage message = messages.get(i);
                if (message.getOutbound() == outbound) {
                    messages.remove(message);
                } else {
                    i++;
                }
            }
            // For the presence-received case, runs of timestamp messages are also collapsed in
            // each list.
            if (outbound == SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED) {
                removeMessageDuplicatesByOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_TIMESTAMP, messages);
            }
        }
        return userMessages;
    }

    /**
     * Removes a message of the given outbound type when it is last in the list or followed by
     * another of that type. For types [T, T, M, T] with T the given type: the first T goes, then
     * the trailing T goes, leaving [T, M].
     */
    private static void removeMessageDuplicatesByOutbound(int outbound, ArrayList<SytetixMessage> messages) {
        for (int i = 0; i < messages.size(); ) {
            SytetixMessage message = messages.get(i);
            if (message.getOutbound() == outbound && (i == messages.size() - 1 || messages.get(i + 1).getOutbound() == outbound)) {
                messages.remove(message);
            } else {
                i++;
            }
        }
    }

    public static Hashtable<String, StringBuilder> getGroupMessageDisplayName() {
        // The size check runs only on reads through this getter; putGroupMessageDisplayName never
        // trims.
        if (groupMessageDisplayName.size() > MAX_HASHTABLE_SIZE) {
            groupMessageDisplayName.clear();
        }
        return groupMessageDisplayName;
    }

    public static void putGroupMessageDisplayName(String key, StringBuilder username) {
        SytetixCoreApp.groupMessageDisplayName.put(key, username);
    }

    /**
     * Replaces the table reference; callers holding the old table keep their own copy of it.
     */
    public static void setGroupMessageDisplayName(Hashtable<String, StringBuilder> groupMessageDisplayName) {
        SytetixCoreApp.groupMessageDisplayName = groupMessageDisplayName;
    }

    /**
     * Returns the list of Quick Messages
     *
     * @return List<String> user quick messages
     */
    public static List<String> getUserQuickMessages() {
        return userQuickMessages;
    }

    /**
     * Sets the lists of user and system Quick Messages and notifies the listeners
     */
    public static void setQuickMessages(ArrayList<String> usersQuickMessages, ArrayList<String> serverQuickMessages) {
        // A null argument leaves that list as it was; non-null lists are stored by reference, and
        // listeners are notified in every case.
        if (usersQuickMessages != null) {
            SytetixCoreApp.userQuickMessages = usersQuickMessages;
        }
        if (serverQuickMessages != null) {
            SytetixCoreApp.systemQuickMessages = serverQuickMessages;
        }
        notifyListeners();
    }

    /**
     * Sum of both lists, with a null list counted as zero.
     */
    public static int getQuickMessagesSize() {
        int size = 0;
        if (userQuickMessages != null) {
            size += userQuickMessages.size();
        }
        if (systemQuickMessages != null) {
            size += systemQuickMessages.size();
        }
        return size;
    }

    /**
     * Returns the list of Quick Messages received from the server
     *
     * @return List<String> system quick messages
     */
    public static List<String> getSystemQuickMessages() {
        return systemQuickMessages;
    }

    /**
     * Returns the list of custom statuses
     *
     * @return List<String> custom statuses
     */
    public static List<String> getCustomStatusTexts() {
        return customStatusTexts;
    }

    /**
     * Sets the list of custom statuses
     *
     * @param list
     *            List<String> custom statuses
     */
    public static void setCustomStatusTexts(ArrayList<String> list) {
        SytetixCoreApp.customStatusTexts = list;
    }

    /**
     * A null input leaves the current statuses untouched. For 12 statuses the list is cleared,
     * filled in order, and trimmed from the front once it exceeds 10, so items 3 through 12
     * remain.
     */
    public static void readCustomStatusesFromParcelable(ArrayList<CustomStatus> parcelableList) {
        if (parcelableList != null) {
            customStatusTexts.clear();
            for (CustomStatus cs : parcelableList) {
                customStatusTexts.add(cs.getStatusText());
                if (customStatusTexts.size() > MAX_CUSTOM_STATUSES) {
                    customStatusTexts.remove(0);
                }
            }
        }
    }

    public static Hashtable<String, ArrayList<String>> getUnitResourceLocator() {
        return unitResourceLocator;
    }

    public static ArrayList<String> getBuildings() {
        return buildings;
    }

    /**
     * Sets the units of each building
     *
     * @param usersResourceLocator
     *            Hashtable<String, ArrayList<String>> units by building
     */
    public static void setUnitResourceLocator(Hashtable<String, ArrayList<String>> usersResourceLocator) {
        SytetixCoreApp.unitResourceLocator = usersResourceLocator;
    }

    public static void setBuildings(ArrayList<String> arrayList) {
        buildings = arrayList;
    }

    /**
     * Quick-message listeners are called on a copy taken under the list's lock, so they may
     * register or unregister during the callback.
     */
    private static void notifyListeners() {
        ArrayList<QuickMessagesReceived> listeners;
        synchronized (quickMessageListener) {
            listeners = new ArrayList<>(quickMessageListener);
        }
        for (QuickMessagesReceived listener : listeners) {
            listener.onQuickMessageReceived();
        }
    }

    /**
     * Adds Quick Messages Received to the list of listeners
     *
     * @param quickMessageReceiver
     *            QuickMessagesReceived quick messages received
     */
    public static synchronized void addQuickMessageReceived(QuickMessagesReceived quickMessageReceiver) {
        quickMessageListener.add(quickMessageReceiver);
    }

    /**
     * Removes Quick Messages Received from the list of listeners
     *
     * @param quickMessageReceiver
     *            QuickMessagesReceived quick messages received
     */
    public static synchronized void removeQuickMessageReceived(QuickMessagesReceived quickMessageReceiver) {
        quickMessageListener.remove(quickMessageReceiver);
    }

    /**
     * Removes content from message list and group display name message
     */
    public void clearAll() {
        // getGroupMessageDisplayName may already have cleared the table if it held more than
        // MAX_HASHTABLE_SIZE entries.
        getUserMessages().clear();
        getGroupMessageDisplayName().clear();
    }

    /**
     * Reads the displayName column of every row, sorts the names with
     * Helper.CharSequenceComparator and joins them with ", ", for example "Ann, Bob, Cy". A null
     * cursor gives an empty builder, and the cursor is not closed here.
     */
    public static StringBuilder sortedUsers(Cursor group) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> arr = new ArrayList<>();

        if (group != null) {
            while (group.moveToNext()) {
                arr.add(group.getString(group.getColumnIndex("displayName")));
            }
            Collections.sort(arr, new Helper.CharSequenceComparator());
        }

        for (int i = 0; i < arr.size(); i++) {
            sb.append(arr.get(i));
            if (i < arr.size() - 1) {
                sb.append(", ");
            }
        }

        return sb;
    }

    @Override
    public void notifyEvent(SytetixEvent event) {
        // Only LOGIN_SUCCESSFUL and WAITING_FOR_WIFI are handled; other event codes are ignored.
        switch (event.getEventCode()) {
            case SytetixEventAuthentication.LOGIN_SUCCESSFUL:
                // Builds the same user@domain jid as handleServiceConnected, but only when
                // preferences are loaded in this process.
                String username = getInstance().getCommunicationService().getUsername();
                if (sharedPreferences != null) {
                    String myJabberId = (username + "@" + sharedPreferences.getString("domain", "").toLowerCase(Locale.US));
                    userProfileManager.init(myJabberId, this);
                }
                break;

            case SytetixEventAuthentication.WAITING_FOR_WIFI:
                SytetixNotificationManager.getInstance().resetOfflineMessageAlarm();
                break;
        }
    }

    public static BeanDecryptionManager getBeanDecryptionManager() {
        return decryptionManager;
    }

    /**
     * Synchronized so that concurrent callers create at most one manager; the static field keeps
     * it across calls until stopDecryptionManager.
     */
    public synchronized void startDecryptionManager(String decryptPassword) {
        if (decryptionManager == null) {
            decryptionManager = new BeanDecryptionManager(decryptPassword);
        }
    }

    /**
     * Stops decryption and clears the field, so the next startDecryptionManager call creates a new
     * manager with the password it is given.
     */
    public void stopDecryptionManager() {
        if (decryptionManager != null) {
            decryptionManager.stopDecryption();
            decryptionManager = null;
        }
    }

    public static ArrayList<String> getUsersFromBuilding(String units) {
        return usersResourceLocator.get(units);
    }

    /**
     * With a null Handler, onChange runs on whichever thread delivers the notification;
     * readBuildingAndUnits then does its work on its own thread.
     */
    protected class ChangeObserver extends ContentObserver {

        public ChangeObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            readBuildingAndUnits();
        }
    }

    private class UsersObserver extends ContentObserver {

        public UsersObserver(Handler handler) {
            super(handler);
        }

        /**
         * Runs on the "All Users" looper thread. For each jid the notification manager wants
         * checked, it looks up display name, unit and title, and refreshes that jid's
         * notification.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            List<String> jids = SytetixNotificationManager.getInstance().copyJidsToVerify();
            for (String jidSender : jids) {
                String displayName = "";
                String unitName = "";
                String titleName = "";
                String whereClause = "jabberId= ? ";
                Cursor c = null;
                try {
                    // A null cursor or any query error is logged and leaves displayName empty, so
                    // that jid is skipped below.
                    c = getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI, new String[]{"displayName",
                                    "unit", "title"}, whereClause,
                            new String[]{jidSender}, null);
                    if (c.moveToFirst()) {
                        displayName = c.getString(c.getColumnIndex("displayName"));
                        unitName = c.getString(c.getColumnIndex("unit"));
                        titleName = c.getString(c.getColumnIndex("title"));
                    }

                } catch (Exception e) {
                    Logger.exception(SOURCE, e);
                } finally {
                    DbUtilHelper.closeCursor(c);
                }

                // Users not found, or found with a blank display name, keep their current
                // notification.
                if (TextUtils.isEmpty(displayName)) {
                    continue;
                }

                SytetixNotificationManager.getInstance().updateNotificationForJid(titleName, unitName, displayName, jidSender);
            }
        }
    }

    /**
     * Resets per-user caches and drops hierarchy listeners; group display names, buildings and
     * units are kept.
     */
    public void clearDataBeforeLogin() {
        getUserMessages().clear();
        userQuickMessages.clear();
        systemQuickMessages.clear();
        customStatusTexts.clear();
        hierarchyListeners.clear();
        messageList.clear();

    }

    public List<String> getAssetsList() {
        return assetsList;
    }

    public void setAssetsList(List<String> assetsList) {
        this.assetsList = assetsList;
    }

    /**
     * The profile is always stored and listeners always notified; preferences are written only
     * when they were loaded in this process.
     */
    @Override
    public void onUserProfileChanged(SytetixUser user) {
        this.myProfile = user;
        if (null != sharedPreferences) {
            sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
            if (null != sharedPreferences) {
                // Preferences are fetched again before writing unit, building, status and
                // extension under fixed keys.
                sharedPreferences.commitString("sytetixMyUnit", user.getUnit());
                sharedPreferences.commitString("sytetixMyBuilding", user.getBuilding());

                sharedPreferences.commitString("sytetixStatus", user.getStatus());

                sharedPreferences.commitString("SytetixPreferenceMyExtension", user.getTelephoneNumber());
            }
        }
        notifyUserProfileListeners(user);
    }

    /**
     * Plain list add: a listener registered twice is notified twice, and each remove takes out one
     * occurrence.
     */
    public void addUserProfileChangeListener(UserProfileListener userProfileListener) {
        synchronized (this.userProfileListener) {
            this.userProfileListener.add(userProfileListener);
        }

    }

    public void removeUserProfilechangeListener(UserProfileListener userProfileListener) {
        synchronized (this.userProfileListener) {
            this.userProfileListener.remove(userProfileListener);
        }
    }

    /**
     * Listeners are called on a copy taken under the lock, outside it.
     */
    private void notifyUserProfileListeners(SytetixUser sytetixUser) {
        ArrayList<UserProfileListener> tempListeners;
        synchronized (userProfileListener) {
            tempListeners = new ArrayList<>(userProfileListener);
        }
        for (UserProfileListener listener : tempListeners) {
            listener.onUserProfileChanged(sytetixUser);
        }
    }

    public SytetixUser getMyProfile() {
        return myProfile;
    }

    public boolean isForeground() {
        return isForeground;
    }

    protected boolean isAutoLoggedIn() {
        return autoLogin;
    }

    public void resetAutoLogin() {
        autoLogin = false;
    }

    /**
     * Deletes every file in the app's private files directory except names ending in ".txt", logs
     * the elapsed milliseconds, then notifies the users URI, which makes UsersObserver refresh
     * notifications.
     */
    public class DeleteImagesFromInternalStorageAsyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... objects) {
            Logger.debug(SOURCE, "deleting cached images from disk");
            long initialTime = System.currentTimeMillis();
            String[] urlImages = fileList();
            for (String urlImage : urlImages) {
                if (!urlImage.endsWith(".txt")) {
                    deleteFile(urlImage);
                }
            }
            Logger.debug(SOURCE, "deleted cached images from disk: " + (System.currentTimeMillis() - initialTime));
            getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI, null);
            return null;
        }
    }

    @Override
    public void onAlarmDecryption(String messageId, HashMap<String, String> decryptedMap) {

    }

    public static String getDecryptedMessage(String messageId) {
        // Returns the content only when the cached message exists and its encryption state equals
        // 1; unknown ids and other states give null.
        SytetixMessage message =  messageList.get(messageId);
        return  message != null && message.getEncryptionState()==1 ? message.getContent() : null;
    }

    @Override
    public void onMessageDecryption(String messageId, HashMap<String, String> decryptedMap) {
        // The decrypted values are unpacked into the cached message object itself; ids not in the
        // cache are ignored.
        SytetixMessage encryptedMessage = messageList.get(messageId);
        if (encryptedMessage != null) {
            CryptoHelper.unpackDecryptedMessage(encryptedMessage, decryptedMap);
        }
    }

    @Override
    public void onMessageReceived(SytetixMessage message) {
        addMessage(message);
    }

    /**
     * Putting a message with an existing uuid replaces the earlier entry.
     */
    public static void addMessage(SytetixMessage message) {
        messageList.put(message.getUuid(), message);
    }

    @Override
    public void onReceiptReceived(SytetixMessage message) {

    }

    @Override
    public void onReadReceiptReceived(SytetixMessage message) {

    }

    @Override
    public void onMessageWaitReceived(final SytetixMessage message) {

    }

    public String getMyJabberId() {
        return myJabberId;
    }

    public void setMyJabberId(String myJabberId) {
        this.myJabberId = myJabberId;
    }

    /**
     * Listeners registered here are called from readBuildingAndUnits' worker thread after a
     * successful unit reload, and clearDataBeforeLogin removes them all.
     */
    public static void addHierarchyListener(HierarchyReceivedListener hierarchyReceivedListener) {
        hierarchyListeners.add(hierarchyReceivedListener);
    }

    public static void removeHierarchyListener(HierarchyReceivedListener hierarchyReceivedListener) {
        hierarchyListeners.remove(hierarchyReceivedListener);
    }

    /**
     * The building list is replaced right away, but the unit table is replaced and listeners
     * notified only when every building has at least one unit.
     */
    private void readBuildingAndUnits() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<String> dbBuildings = DataBaseHelper.getBuildingsList(SytetixCoreApp.this);
                Hashtable<String, ArrayList<String>> localUnitResourceLocator = new Hashtable<>();

                SytetixCoreApp.setBuildings(dbBuildings);
                boolean hasUnits = true;
                // Example: for buildings [A, B] where only A has units, buildings becomes [A, B],
                // hasUnits becomes false, and the previous unit table is kept with no
                // notification. An empty building list keeps hasUnits true and installs an empty
                // table.
                for (String building : dbBuildings) {
                    ArrayList<String> units = DataBaseHelper.getUnitsFromBuilding(SytetixCoreApp.this, building);
                    if (units.size() > 0) {
                        localUnitResourceLocator.put(building, units);
                    } else {
                        hasUnits = false;
                    }
                }

                if (hasUnits) {
                    SytetixCoreApp.setUnitResourceLocator(localUnitResourceLocator);

                    // Notify listeners
                    for (HierarchyReceivedListener listener : hierarchyListeners) {
                        listener.onBuildingsUnitsChanged();
                    }
                }

            }
        });
        t.start();
    }

    /**
     * This method is invoked when the REST authentication fails. If the application layer is registered,
     * the disconnect code is set and the user is logged out.
     *
     **/
    @Override
    public void onRestAuthenticationFailure() {
        Logger.error(SOURCE, "REST Authentication Error on Image Request");
        // Acts only while the service state equals LOGIN_SUCCESSFUL: it records USER_DISCONNECTED
        // for getAppLayerDisconnectCode and logs out; in any other state the failure is only
        // logged.
        if (communicationService.getServiceState() == SytetixEventAuthentication.LOGIN_SUCCESSFUL) {
            appLayerDisconnectCode = SytetixEventUIFlow.USER_DISCONNECTED;
            communicationService.logout();
        }
    }

    public int getAppLayerDisconnectCode() {
        return appLayerDisconnectCode;
    }

    public void resetAppLayerDisconnectCode() {
        appLayerDisconnectCode = -1;
    }
}
