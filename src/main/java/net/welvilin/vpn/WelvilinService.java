/*
 * Runs an Android VPN session. A start command records the login and node mode, and a session
 * thread then asks the native engine for tunnel parameters, builds the TUN interface from them and
 * sets up server connections through WelvilinBackendManager. Two more threads move the packets.
 * One reads the interface, passes each packet through JniMudTXOutput and sends it to the backends.
 * The other takes packets from a selected backend, passes them through JniMudRXInput and either
 * writes them to the interface or sends them back. The three threads share mDestroying and the
 * thread fields, which tell each loop when to stop; progress goes to the caller's ResultReceiver
 * as status codes.
 */
package net.welvilin.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainLogger;
import net.welvilin.vpn.service.WelvilinBackend;
import net.welvilin.vpn.service.WelvilinBackendManager;
import net.welvilin.vpn.service.WelvilinBackendType;
import net.welvilin.vpn.ui.main.Main;
import net.welvilin.vpn.ui.pref.Preferences;
import net.welvilin.vpn.utils.NetworkUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements Handler.Callback so that worker threads can show toasts by sending a string resource
 * id. Implements Runnable to supply the body of the session thread that onStartCommand starts.
 */
public class WelvilinService extends VpnService implements Handler.Callback, Runnable {

    private static String TAG = "Welvilin";

    private Context mContext;
    /**
     * Worker threads of the current session. Each packet loop exits once its field no longer
     * refers to itself, so clearing or replacing the field stops it.
     */
    private Thread mIfaceToServerThread;
    private Thread mServerToIfaceThread;

    /**
     * Created anew in each main_loop run; holds the server connections that both packet threads
     * read from and write to.
     */
    private WelvilinBackendManager mBackendManager;

    /**
     * Set by disconnect() and by main_loop when the heartbeat or credit check fails. Every loop
     * stops when it is true, and only onCreate sets it back to false.
     */
    private boolean mDestroying;

    /**
     * Created on the first start command that is not FOREGROUND or DISCONNECT; handleMessage turns
     * each message's what value into a toast.
     */
    private Handler mHandler;
    /**
     * Thread running run(). Compared with Thread.currentThread() to tell whether a session is
     * still the current one.
     */
    private Thread mMainThread;

    private final IBinder binder = new WelvilinBinder();

    /**
     * Opens the Preferences activity from the system's VPN entry; config() attaches it to every
     * interface it builds.
     */
    private PendingIntent mConfigureIntent;
    /**
     * Taken from each start intent. sendMsg reports status to it and drops reports with a warning
     * while it is null.
     */
    private ResultReceiver mResultReceiver;

    private InetAddress mServerAddr;
    private int mServerPort;
    /**
     * Filled by config() from the engine or by serverAutoDetect(). A value of 1 selects TCP
     * backends; any other value selects UDP.
     */
    private int mServerProtocol;

    private String mUsername;
    private String mPassword;

    /**
     * The node mode string comes from the intent or from preferences. "multi_path" and "advanced"
     * select the two flags below, which onStartCommand never sets true together.
     */
    private String mNodeMode;
    private boolean mAdvancedNodeModeEnabled = false;
    private boolean mMultiPathEnabled = false;

    private boolean mRememberMe;
    private boolean mAutoLoginMode = false;

    /**
     * Guards makeForeground so the notification and startForeground run once, until disconnect()
     * clears the flag.
     */
    private boolean mIsForeground = false;
    private static int NOTIFICATION_ID = 1327610211;
    private static String NOTIFICATION_CHANNEL_ID = "welvilinNotificationChannel";

    /**
     * Files directory, passed to JniLibInit as the engine's top directory.
     */
    private static String mTopDir;
    /**
     * Parameter string of the interface now established. config() reuses mIface when the same
     * string arrives again, and run() clears both when it exits.
     */
    private String mParams;

    /**
     * Raw descriptor of mIface, used by JniSelect. While it is -1 the tun -> server loop reads
     * without waiting on JniSelect.
     */
    private int mIfaceFd = -1;
    private ParcelFileDescriptor mIface;

    /**
     * Returns a uniformly random int over the whole int range. The span l2 - l1 + 1 is 2^32,
     * computed in long so it cannot overflow, and Math.random() in [0, 1) scales it to an offset
     * from Integer.MIN_VALUE. For 0.5 the result is -2147483648 + 2147483648 = 0.
     */
    public int randInt() {
        long l1 = Integer.MIN_VALUE;
        long l2 = Integer.MAX_VALUE;
        return (int) (l1 + Math.random() * (l2 - l1 + 1L));
    }

    /**
     * Returns the engine configuration text that saveConf() stored under the ".conf" key, or the
     * default when none is stored; onCreate hands it to JniLibInit.
     */
    private String getConfFile() {

        SharedPreferences prefs = PreferenceManager. getDefaultSharedPreferences(this);

        return prefs . getString(".conf", "");
    }

    /**
     * Uses commit(), which writes synchronously, so the text is stored before saveConf returns;
     * its only caller runs on the session thread.
     */
    private void saveConfFromString(String conf) {
        SharedPreferences prefs = PreferenceManager. getDefaultSharedPreferences(this);
        SharedPreferences. Editor edit = prefs . edit();
        edit. putString(".conf", conf);

        edit. commit();
    }

    /**
     * Copies the engine's configuration file text into preferences after a failed login. A null
     * read keeps any earlier copy.
     */
    private void saveConf() {

        String conf_content = JniReadConfFile();
        if (conf_content != null) {
            mLogger.i("Saving .conf file into preferences: " + conf_content);
            saveConfFromString(conf_content);
        } else {
            mLogger. w("MUDEXP_00195: Failed to read the .conf file");
        }
    }

    /**
     * Shared singletons; mFirewallBypass is used only to build the request URL in authc_http.
     */
    private MainLogger mLogger = MainLogger.getInstance();
    private MainFirewallBypass mFirewallBypass = MainFirewallBypass.getInstance();

    /**
     * Creates the low-importance channel for the ongoing notification. Creating an existing
     * channel id again only updates its name and description, so repeated calls are allowed.
     */
    private void createNotificationChannel() {

        CharSequence name = "Welvilin";
        String description = "Welvilin Desc";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, name, importance);

        channel.setDescription(description);

        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Promotes the service to the foreground with an ongoing notification; tapping it opens Main
     * on top of its parent stack. On Android 14 and later the foreground service type is passed
     * explicitly. Any exception is logged and leaves mIsForeground false, so a later call tries
     * again.
     */
    public void makeForeground() {

        if (mIsForeground)
            return;

        try {
            createNotificationChannel();

            Intent notifyIntent = new Intent(this, Main.class);
            TaskStackBuilder stackBuilder =
                    TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(notifyIntent);

            int flags;

            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
            // FLAG_UPDATE_CURRENT keeps one PendingIntent and updates its extras.
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent notifyPendingIntent =
                    stackBuilder.getPendingIntent(0, flags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).
                    setSmallIcon(R.drawable.logo).
                    setContentTitle(getString(R.string.app)).
                    setContentText(getString(R.string.app_is_running)).
                    setOngoing(true).
                    setContentIntent(notifyPendingIntent).
                    setPriority(NotificationCompat.PRIORITY_DEFAULT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID,
                        builder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else {
                startForeground(NOTIFICATION_ID, builder.build());
            }

            mIsForeground = true;
            mLogger.i("Marking as foreground service.");
        } catch (Exception e) {
            mLogger.e("MUDEXP_00191: makeForeground() failed: Got "
                    + e.toString(), e);
        }
    }

    /**
     * Called on creation. Initializes the native library.
     */
    @Override
    public void onCreate() {
        mContext = getApplicationContext();

        Intent intent = new Intent();

        intent.setClass(mContext, Preferences.class);
        mConfigureIntent = PendingIntent.getActivity(
                mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        mDestroying = false;

        // mTopDir is static, so every instance shares the most recent value.
        mTopDir = mContext.getFilesDir().getAbsolutePath();

        // Runs before any start command, so the service is already in the foreground when
        // onStartCommand arrives.
        makeForeground();

        // Initializes the engine before this service makes any other Jni call. It passes the files
        // directory, the saved configuration text and log_level 7.
        JniLibInit(mTopDir, getConfFile(), 7);

        // Restores the last stored login fields, so a start intent without those extras reuses
        // them.
        loadIntentValues();
    }

    /**
     * Returned by onBind, so a bound client can call the service's public methods directly.
     */
    public class WelvilinBinder extends Binder {
        public WelvilinService getService() {
            return WelvilinService.this;
        }
    }

    /**
     * @noinspection deprecation
     */
    private void storeIntentValues(String username,
                                   String password,
                                   boolean auto_login_mode,
                                   boolean remember_me,
                                   String node_mode) {
        // Persists the current login fields under package-prefixed keys so loadIntentValues can
        // restore them. apply() writes in the background, and failures are only logged.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = prefs.edit();

            String pkg = getPackageName();

            edit.putString(pkg + ".WELVILIN_SERVICE.USERNAME", username);
            // The password is not kept in clear text; a remembered sign-in uses the engine's token.
            edit.remove(pkg + ".WELVILIN_SERVICE.PASSWORD");
            edit.putBoolean(pkg + ".WELVILIN_SERVICE.AUTOLOGIN_MODE", auto_login_mode);
            edit.putBoolean(pkg + ".WELVILIN_SERVICE.REMEMBER_ME", remember_me);
            edit.putString(pkg + ".WELVILIN_SERVICE.NODE_MODE", node_mode);
            edit.apply();
        } catch (Exception e) {
            mLogger.e("MUDEXP_00355: Failed to store intent values: " + e.toString(), e);
        }
    }

    /**
     * @noinspection deprecation
     */
    private void loadIntentValues() {
        // Reads the keys written by storeIntentValues. Any exception resets every field to null or
        // false.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            String pkg = getPackageName();

            mUsername = prefs.getString(pkg + ".WELVILIN_SERVICE.USERNAME", null);
            mPassword = prefs.getString(pkg + ".WELVILIN_SERVICE.PASSWORD", null);
            mAutoLoginMode = prefs.getBoolean(pkg + ".WELVILIN_SERVICE.AUTOLOGIN_MODE", false);
            mRememberMe = prefs.getBoolean(pkg + ".WELVILIN_SERVICE.REMEMBER_ME", false);
            mNodeMode = prefs.getString(pkg + ".WELVILIN_SERVICE.NODE_MODE", null);
        } catch (Exception e) {
            mLogger.e("MUDEXP_00356: Failed to load intent values: " + e.toString(), e);
            mUsername = null;
            mPassword = null;
            mAutoLoginMode = false;
            mRememberMe = false;
            mNodeMode = null;
        }
    }

    /**
     * Called every time when an activity calls startService().
     * Basically, this function gets username and password stores in intents.
     *
     * @param intent:  Intent information from an activity.
     * @param flags:   Flags (FLAGS_START_REDELIVERY and FLAGS_START_RETRY are used).
     * @param StartId: Id that uniquely identifies this start request.
     * @return START_STICKY or START_NOT_STICKY.
     */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int StartId) {
        String pkg = getPackageName();

        if (intent == null) {
            //NOT_STICKY keeps the service from being restarted.
            return Service.START_NOT_STICKY;
        }
        // Replaced on every non-null intent, including FOREGROUND and DISCONNECT, so status goes
        // to the latest sender. An intent without the extra clears it.
        mResultReceiver = intent.getParcelableExtra(pkg + ".RESULT_RECEIVER");

        // FOREGROUND only ensures the notification and leaves any running session untouched.
        if ("FOREGROUND".equals(intent.getAction())) {
            makeForeground();
            return START_STICKY;
        }

        // Stops the session threads and the service and reports 202. START_NOT_STICKY keeps the
        // system from recreating the service.
        if ("DISCONNECT".equals(intent.getAction())) {
            disconnect(202,
                    "Disconnecting...");
            return Service.START_NOT_STICKY;
        }

        // Handler(this) binds to the looper of the thread delivering onStartCommand, so toasts
        // requested by worker threads show on that thread.
        if (mHandler == null)
            mHandler = new Handler(this);

        if (mMainThread != null) {
            // Cleared before the interrupt, so the replaced thread sees that it is no longer current.
            Thread previous = mMainThread;
            mMainThread = null;
            previous.interrupt();
        }

        // These extras override stored values only when present, so a start without credentials
        // reuses the restored ones.
        String username = intent.getStringExtra(pkg + ".USERNAME");
        if (username != null) {
            mUsername = username;
        }

        String password = intent.getStringExtra(pkg + ".PASSWORD");
        if (password != null) {
            mPassword = password;
        }

        Bundle bundle = intent.getExtras();

        // getBoolean returns false for a missing key, so an intent with extras but without these
        // flags turns both off.
        if (bundle != null) {
            mAutoLoginMode = bundle.getBoolean(pkg + ".AUTOLOGIN_MODE");
            mRememberMe = bundle.getBoolean(pkg + ".REMEMBER_ME");
        }

        String node_mode = intent.getStringExtra(pkg + ".NODE_MODE");
        if (node_mode != null) {
            mNodeMode = node_mode;
        }

        // Example: "multi_path" gives multi-path on and advanced off; null or any unlisted string
        // turns both off.
        if ((mNodeMode != null) && mNodeMode.equals("multi_path")) {
            mMultiPathEnabled = true;
            mAdvancedNodeModeEnabled = false;
        } else if ((mNodeMode != null) && mNodeMode.equals("advanced")) {
            mAdvancedNodeModeEnabled = true;
            mMultiPathEnabled = false;
        } else {
            mAdvancedNodeModeEnabled = false;
            mMultiPathEnabled = false;
        }

        // Stored before the session starts, so the next onCreate restores this choice.
        storeIntentValues(mUsername, mPassword, mAutoLoginMode, mRememberMe, mNodeMode);

        makeForeground();

        // Tells the engine the node mode before the session thread contacts the master server. A
        // random int from randInt() is passed as udp_port_start.
        JniNodeModeSet(mMultiPathEnabled, mAdvancedNodeModeEnabled, randInt());

        // The new thread blocks on run()'s monitor until any interrupted earlier session has
        // returned from run().
        mMainThread = new Thread(this, "WelvilinThread");
        mMainThread.start();

        return START_STICKY;
    }

    /**
     * Stops the session: it sets mDestroying, interrupts and forgets the three threads, drops the
     * notification, reports status and stops the service. Interrupting only signals the threads;
     * each loop then sees mDestroying or its cleared field and exits on its own.
     */
    private void disconnect(int status, String message) {

        mLogger.i("WelvilinService is being destroyed");

        mDestroying = true;

        if (mIfaceToServerThread != null) {
            mIfaceToServerThread.interrupt();
            mIfaceToServerThread = null;
        }

        if (mServerToIfaceThread != null) {
            mServerToIfaceThread.interrupt();
            mServerToIfaceThread = null;
        }

        if (mMainThread != null) {
            mMainThread.interrupt();
            mMainThread = null;
        }

        // Passing true also removes the notification.
        stopForeground(true);
        mIsForeground = false;

        sendMsg(status, message);
        stopSelf();
    }

    @Override
    public void onDestroy() {

        // After a DISCONNECT action this runs again once the service is destroyed, so that sender
        // receives 202 and then 201.
        disconnect(201, "Disconnected");
        mLogger. i("WelvilinService is destroyed now...");
    }

    @Override
    public boolean handleMessage(Message message) {
        // message.what carries a string resource id, which Toast.makeText resolves.
        if (message != null) {
            Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public WelvilinService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Native engine calls; config() uses these three getters only after JniGetInfoFromMasterServer
     * has returned parameters.
     */
    public native int JniGetServerProtocol();

    public native String JniGetServerAddr();

    public native int JniGetServerPort();

    public native String JniReadConfFile();

    public native String JniGetLastVTCLogError();

    public native int JniCheckCredits();

    public native int JniHeartBeat();

    public native int JniLibInit(String top_dir, String conf_file, int log_level);

    public native int JniGetErrorNo();

    public native void JniSetErrorNo(int errno);

    /**
     * run() treats an empty result as a failed login and reads the reason from JniGetErrorNo().
     */
    public native String JniGetInfoFromMasterServer(String username,
                                                    String password,
                                                    boolean remember_me,
                                                    boolean auto_login_mode);

    /**
     * Transforms one interface packet for sending. The caller sends nothing for that packet when
     * it returns null.
     */
    public native byte[] JniMudTXOutput(byte[] packet, int size);

    /**
     * Processes a received packet for the given backend type. Callers read the last byte of the
     * result as a flag: 1 sends the rest back to the same backend, and any other value writes the
     * rest to the interface.
     */
    public native byte[] JniMudRXInput(int backend_type, byte[] packet, int size);

    /**
     * Waits on the interface descriptor; WelvilinIfaceToServer.run() interprets its return codes.
     */
    public native int JniSelect(int fd);

    public native int JniNodeModeSet(boolean multi_path, boolean advanced_node_mode, int udp_port_start);

    public native String JniGetParam(String name);

    static {
        // Loaded when the class is initialized, before any instance exists or any native method
        // runs.
        System.loadLibrary("welvilin_android");
    }

    /**
     * Sends "ping" in one datagram and accepts only a reply of exactly 4 bytes starting with
     * "pong". The receive waits at most 3 seconds. A timeout returns false, other IOExceptions
     * propagate to the caller, and the socket is closed on every path.
     */
    private boolean serverAutoDetectUDPTest(InetAddress ia, int port) throws IOException {
        ByteBuffer bytebuf = ByteBuffer.allocate(16);
        byte[] test_message1 = "ping".getBytes("UTF-8");
        DatagramPacket p = new DatagramPacket(test_message1, test_message1.length, ia, port);
        DatagramSocket UDPS = new DatagramSocket();
        try {
            UDPS.setSoTimeout(3000);
            UDPS.send(p);

            bytebuf.clear();
            p = new DatagramPacket(bytebuf.array(), bytebuf.limit());
            UDPS.receive(p);
        } catch (SocketTimeoutException e) {
            mLogger.w("MUDEXP_00090: UDP test1 failed to "
                    + ia.toString() + ":" + port);
            return false;
        } finally {
            UDPS.close();
        }

        if (p.getLength() != 4) {
            mLogger. w("MUDEXP_00090: UDP test1 failed to "
                    + ia.toString() + ":" + port);
            return false;
        } else {
            // getData() is the whole 16-byte buffer, so startsWith compares only the leading bytes
            // the reply filled.
            String resp = new String(p.getData());
            if (!resp.startsWith("pong")) {
                mLogger.w("MUDEXP_00091: UDP test2 failed to "
                        + ia.toString() + ":" + port + " " + resp);
                return false;
            }
        }
        mLogger.i("UDP test worked.");
        return true;
    }

    /**
     * Sends "ping" framed as packets are framed for TCP backends: an empty write, the NetworkUtils
     * length prefix, then the payload. The first 4 reply bytes must start with "pong". The
     * 3-second timeout covers the read, not connect(). A read timeout returns false, other
     * IOExceptions propagate, and the socket is closed on every path.
     */
    private boolean serverAutoDetectTCPTest(InetAddress ia, int port) throws IOException {
        ByteBuffer bytebuf = ByteBuffer.allocate(16);
        byte[] test_message1 = "ping".getBytes("UTF-8");

        Socket s = new Socket();
        try {
            // Port 0 lets the system choose the local port.
            s.bind(new InetSocketAddress(0));
            s.setSoTimeout(3000);
            s.connect(new InetSocketAddress(ia, port));

            DataInputStream TCPin = new DataInputStream(s.getInputStream());
            DataOutputStream TCPout = new DataOutputStream(s.getOutputStream());

            TCPout.write(new byte[0]);
            TCPout.write(NetworkUtils.IntToLittleEndianByteArray2(test_message1.length));
            TCPout.write(test_message1);

            TCPin.readFully(bytebuf.array(), 0, 4);
        } catch (SocketTimeoutException e) {
            mLogger.w("MUDEXP_00092: TCP test1 failed to "
                    + ia.toString() + ":" + port);
            return false;
        } finally {
            s.close();
        }

        String resp = new String(bytebuf.array());
        if (!resp.startsWith("pong")) {
            mLogger.w("MUDEXP_00092: TCP test1 failed to "
                    + ia.toString() + ":" + port);
            return false;
        }
        mLogger.i("TCP test worked.");
        return true;
    }

    /**
     * Called when the engine reports port 0. It probes fixed pairs in this order and keeps the
     * first that answers: UDP 10008, UDP 53, TCP 443, TCP 10008, UDP 500, TCP 1723. Example: if
     * both UDP probes time out and TCP 443 answers, the protocol becomes 1 and the port 443. A
     * non-timeout IOException leaves the chain, and config() returns -1.
     */
    private boolean serverAutoDetect() throws IOException {

        mLogger.i("Performing the auto detect to server " + mServerAddr.toString());

        // protocol 0 is UDP, 1 is TCP
        if (serverAutoDetectUDPTest(mServerAddr, 10008)) {
            mServerProtocol = 0;
            mServerPort = 10008;
        } else if (serverAutoDetectUDPTest(mServerAddr, 53)) {
            mServerProtocol = 0;
            mServerPort = 53;
        } else if (serverAutoDetectTCPTest(mServerAddr, 443)) {
            mServerProtocol = 1;
            mServerPort = 443;
        } else if (serverAutoDetectTCPTest(mServerAddr, 10008)) {
            mServerProtocol = 1;
            mServerPort = 10008;
        } else if (serverAutoDetectUDPTest(mServerAddr, 500)) {
            mServerProtocol = 0;
            mServerPort = 500;
        } else if (serverAutoDetectTCPTest(mServerAddr, 1723)) {
            mServerProtocol = 1;
            mServerPort = 1723;
        } else {
            mLogger.e("MUDEXP_00093: No working server addr/port found.", null);
            return false;
        }

        return true;
    }

    /**
     * Turns the parameter string from the master server into an established TUN interface. It
     * reads protocol, address and port from the engine, auto-detecting the port when it is 0, then
     * builds the interface after closing any previous one. Returns 0 on success or reuse and -1 on
     * any failure. On success mIface, mIfaceFd and mParams describe the new interface.
     */
    private int config(String params) {

        String serverAddr = null;

        try {
            mServerProtocol = JniGetServerProtocol();

            if (mServerProtocol == -1) {
                mLogger.w("MUDEXP_00094: Unexpected server protocol.");
                return -1;
            }
            serverAddr = JniGetServerAddr();
            // A null address keeps mServerAddr from an earlier session.
            if (serverAddr != null) {
                mServerAddr = InetAddress.getByName(serverAddr);
            }

            mServerPort = JniGetServerPort();
            if (mServerPort == 0) {
                if (!serverAutoDetect())
                    return -1;
            }
        } catch (Exception e) {
            mLogger.e("MUDEXP_00095: Exception: " + e.toString(), e);
            return -1;
        }

        // An unchanged parameter string with an open interface skips the rebuild; the server
        // fields above are still refreshed.
        if (mIface != null && params.equals(mParams)) {
            mLogger.i("Using the previous interface");
            return 0;
        }

        Builder builder = new Builder();

        // Tokens are space-separated comma lists whose first character picks the setting. P and p
        // list excluded and included apps, a and r give an address or route with prefix length, d
        // a DNS server, s a search domain, m an MTU. Unknown letters are ignored. A token that
        // throws, such as an empty one or one missing its prefix length, is logged and skipped
        // while the rest still apply.
        for (String parameter : params.split(" ")) {
            String[] fields = parameter.split(",");
            try {
                switch (fields[0].charAt(0)) {
                    case 'P': {
                        // Empty names, such as those left by a trailing comma, are skipped.
                        for (String packageName : Arrays.copyOfRange(fields, 1, fields.length)) {
                            if (packageName.equals(""))
                                continue;
                            builder.addDisallowedApplication(packageName);
                            mLogger.i("Added the packageName for reverse per-app: "
                                    + packageName);
                        }
                        break;
                    }
                    case 'p': {
                        for (String packageName : Arrays.copyOfRange(fields, 1, fields.length)) {
                            if (packageName.equals(""))
                                continue;
                            builder.addAllowedApplication(packageName);
                            mLogger.i("Added the packageName: " + packageName);
                        }
                        break;
                    }
                    case 'a': {
                        builder.addAddress(
                                fields[1], Integer.parseInt(fields[2]));
                        break;
                    }
                    case 'r': {
                        builder.addRoute(
                                fields[1], Integer.parseInt(fields[2]));
                        break;
                    }
                    case 'd': {
                        builder.addDnsServer(fields[1]);
                        break;
                    }
                    case 's': {
                        builder.addSearchDomain(fields[1]);
                        break;
                    }
                    case 'm': {
                        // The MTU is set 50 below the given value: "m,1500" gives an interface MTU
                        // of 1450.
                        builder.setMtu(Short.parseShort(fields[1]) - 50);
                        break;
                    }
                }
            } catch (Exception e) {
                mLogger.w("MUDEXP_00096: Bad parameter: " + parameter + " reason " + e.toString());
            }
        }

        // excludeRoute exists only from Android 13. If one exclusion throws, the ones after it are
        // skipped and the interface is still built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            try {
                builder.excludeRoute(new IpPrefix(InetAddress.getByName(""), 32));
                builder.excludeRoute(new IpPrefix(InetAddress.getByName(""), 32));
                builder.excludeRoute(new IpPrefix(InetAddress.getByName(""), 32));
                builder.excludeRoute(new IpPrefix(InetAddress.getByName(""), 32));
            } catch (Exception e) {
                mLogger.w("MUDEXP_00307: " +
                        "builder.excludeRoute() failed: " + e.toString());
            }
            mLogger.i("Excluded welvilin IP addresses.");
        }

        try {
            // The previous interface is closed before establish() so its descriptor is released; a
            // close failure is only logged.
            if (mIface != null) {
                mIface.close();
            }
        } catch (Exception e) {
            mLogger.e("MUDEXP_00097: Exception: " + e.toString(), e);
        }

        try {
            // establish() returns null when the app is not, or no longer, prepared as the VPN. The
            // catch turns UnsupportedOperationException into a per-app error toast.
            mIface = builder.setSession("Welvilin").setConfigureIntent(mConfigureIntent).establish();
        } catch (UnsupportedOperationException e) {
            mLogger.e("MUDEXP_00098: Failed to set up the per-app mode.", e);
            mHandler.sendEmptyMessage(R.string.per_app_establish_error);
            return -1;
        }

        if (mIface == null) {
            mLogger.w("MUDEXP_00099: Failed to prepare VPN interface.");
            return -1;
        }
        // Kept so WelvilinIfaceToServer can wait on the raw descriptor through JniSelect.
        mIfaceFd = mIface.getFd();

        mParams = params;
        mHandler.sendEmptyMessage(R.string.connected);
        mLogger.i("New interface: " + params);
        return 0;
    }

    /**
     * Advanced mode uses a single backend, found from the SID the engine reports under a named
     * parameter and the public IP that MainApplication knows for it. TCP sessions use port 18085
     * with CT_MUDWFP; UDP sessions use 7879 with MUDURD. A -1 SID or unknown IP adds nothing. A
     * null or non-numeric parameter throws NumberFormatException out to main_loop's catch.
     */
    private void addBackendsForAdvancedNodeMode() {

        String sid_string = JniGetParam("welvilin.fullvpn_sid_advanced_first");
        int sid = Integer.parseInt(sid_string);

        if (sid == -1) {
            mLogger.w("MUDEXP_00340: sid is -1.");
            return;
        }

        String publicIp = getPublicIPBySID(sid);

        if (publicIp == null) {
            mLogger.w("MUDEXP_00341: Failed to find the public IP.");
            return;
        }

        int port;
        WelvilinBackendType type;
        boolean wrapWithTCP;

        if (mServerProtocol == 1) {
            port = 18085;
            type = WelvilinBackendType.CT_MUDWFP;
            wrapWithTCP = true;
        } else {
            port = 7879;
            type = WelvilinBackendType.MUDURD;
            wrapWithTCP = false;
        }

        try {
            mBackendManager. addBackend(wrapWithTCP, InetAddress.getByName(publicIp), port, type);
        } catch (Exception e) {
            mLogger.e("MUDEXP_00342: Failed to parse the IP string "
                    + e.toString(), e);
            return;
        }
    }

    /**
     * Fills the backend manager. Advanced mode delegates entirely. Otherwise the configured server
     * is added as a NORMAL backend, over TCP when mServerProtocol is 1 and over UDP otherwise.
     * With multi-path on, each SID with a known public IP adds one more backend on the same
     * protocol, using the fixed port and type pairs of advanced mode. Skipped SIDs can leave only
     * the primary backend.
     */
    private void addBackends() {

        if (mAdvancedNodeModeEnabled) {
            addBackendsForAdvancedNodeMode();
            return;
        }

        boolean wrapWithTCP = false;

        if (mServerProtocol == 1) {
            wrapWithTCP = true;
            mBackendManager.addBackend(wrapWithTCP, mServerAddr, mServerPort, WelvilinBackendType.NORMAL);
        } else {
            wrapWithTCP = false;
            mBackendManager.addBackend(wrapWithTCP, mServerAddr, mServerPort, WelvilinBackendType.NORMAL);
        }

        if (!mMultiPathEnabled) {
            return;
        }

        int[] sids = getMultiPathSids();
        if (sids == null) {
            return;
        }

        int port;
        WelvilinBackendType type;

        for (int sid : sids) {

            if (sid == -1) {
                continue;
            }

            String publicIp = getPublicIPBySID(sid);

            if (publicIp == null) {
                continue;
            }

            if (wrapWithTCP) {
                port = 18085;
                type = WelvilinBackendType.CT_MUDWFP;
            } else {
                port = 7879;
                type = WelvilinBackendType.MUDURD;
            }

            try {
                mBackendManager.addBackend(wrapWithTCP, InetAddress.getByName(publicIp), port, type);
            } catch (Exception e) {
                mLogger.e("MUDEXP_00166: Failed to parse the IP string " + e.toString(), e);
                continue;
            }
        }
    }

    /**
     * Runs an established session until it ends. It creates the manager and backends, starts both
     * packet threads on streams over the same descriptor, reports 200 and then ticks once a
     * second. Each tick lets the manager check for reconnects. The loop ends when mDestroying is
     * set or the thread is interrupted, and the method returns true on every path.
     */
    private boolean main_loop() {

        try {
            int tick = 0;
            FileInputStream in = new FileInputStream(mIface.getFileDescriptor());
            FileOutputStream out = new FileOutputStream(mIface.getFileDescriptor());

            mBackendManager = new WelvilinBackendManager(this, mServerAddr);

            addBackends();

            mIfaceToServerThread = new Thread(new WelvilinIfaceToServer(in),
                    "WelvilinIfaceToServerThread");
            mServerToIfaceThread = new Thread(new WelvilinServerToIface(out),
                    "WelvilinServerToIfaceThread");

            mIfaceToServerThread.start();
            mServerToIfaceThread.start();

            // Sent once both packet threads have started, before any traffic has passed.
            sendMsg(200, "Done");

            while (true) {
                if (mDestroying)
                    break;

                // At one tick per second, the checks run at ticks 250, 550, 850 and so on: first
                // after about 250 seconds, then every 300. A result of 1 from either check ends
                // the session at the next loop pass.
                if (tick % 300 == 250) {
                    if (JniHeartBeat() == 1) {
                        mLogger. w("MUDEXP_00277: Too many heartbeat gap.");
                        mDestroying = true; //disconnect immediately.
                    }
                    if (JniCheckCredits() == 1) {
                        mDestroying = true;
                    }
                }

                mBackendManager.checkReconnect();

                Thread.sleep(1000);
                tick += 1;
            }

            // Reached only on a normal loop exit; each packet thread also closes the manager when
            // it stops.
            mBackendManager.close();

        } catch (InterruptedException e) {
            mLogger.i("doit() interrupted.");
        } catch (Exception e) {
            mLogger.e("MUDEXP_00106: Got "
                    + e.toString(), e);
        } finally {
            // Local copies let the replaced-session branch below join the threads after their
            // fields are cleared.
            Thread ifaceToServer = mIfaceToServerThread;
            Thread serverToIface = mServerToIfaceThread;
            if (mIfaceToServerThread != null) {
                mIfaceToServerThread.interrupt();
                mIfaceToServerThread = null;
            }
            if (mServerToIfaceThread != null) {
                mServerToIfaceThread.interrupt();
                mServerToIfaceThread = null;
            }
            // Only the current session thread stops the service, because a replaced one's service
            // now belongs to the newer thread.
            if (mMainThread == Thread.currentThread()) {
                stopSelf();
            } else if (!mDestroying && mBackendManager != null) {
                // Replaced by a newer start command: this session's threads end before the next one starts.
                mBackendManager.close();
                try {
                    if (ifaceToServer != null) ifaceToServer.join();
                    if (serverToIface != null) serverToIface.join();
                } catch (InterruptedException e) {
                    mLogger.i("doit() interrupted.");
                }
            }
        }
        return true;
    }

    /**
     * Sends a status code with the text under the key "msg": 200 when running, 500 on failure, 519
     * for an expired token, and 201 or 202 on disconnect.
     */
    private void sendMsg(int status, String msg) {
        if (mResultReceiver == null) {
            mLogger.w("MUDEXP_00108: mResultReceiver is null.  "
                    + "No status and message is sent.");
            return;
        }
        Bundle bundle;
        bundle = new Bundle();
        bundle.putString("msg", msg);
        mResultReceiver.send(status, bundle);
    }

    /**
     * Body of the session thread: it asks the master server for parameters, builds the interface
     * with config() and runs main_loop(). It is synchronized on the service, so a newer session
     * thread waits here until this one returns. The application's running flag is true from entry
     * until each exit.
     */
    @Override
    public synchronized void run() {
        setWelvilinServiceRunning(true);

        try {
            mLogger.i("Getting the information from the master server.");
            mLogger.i("Android SDK_INT: " + Build.VERSION.SDK_INT);

            // Cleared first, so JniGetErrorNo afterwards reflects only this login attempt.
            JniSetErrorNo(0);
            String params = JniGetInfoFromMasterServer(mUsername,
                    mPassword,
                    mRememberMe,
                    mAutoLoginMode);
            // An empty parameter string means login failed, and the error number picks the
            // message. For example, -12 gives the no-credits text, and an unlisted number such as
            // -20 gives the unknown-error text with that number.
            if (params.length() <= 0) {
                int errno = JniGetErrorNo();

                // Saved even on failure, so the next onCreate can pass the engine's configuration
                // to JniLibInit.
                saveConf();

                JniGetLastVTCLogError();

                mHandler.sendEmptyMessage(R.string.disconnected);
                String errmsg;
                switch (errno) {
                    case -6:
                    case -5:
                    case -2:
                        errmsg = getString(R.string.error_invalid_password);
                        break;

                    case -4:
                    case -3:
                    case -1:
                        errmsg = getString(R.string.error_invalid_username);
                        break;

                    case -12:
                        errmsg = getString(R.string.error_no_credits);
                        break;

                    case -10:
                        errmsg = getString(R.string.error_fetch_snode);
                        break;

                    case -9:
                    case -7:
                        errmsg = getString(R.string.error_auth_failed);
                        break;

                    case -13:
                        errmsg = getString(R.string.error_node_unusable);
                        break;

                    case -11:
                        errmsg = getString(R.string.error_no_welvilin_node);
                        break;

                    // An expired token reports 519 instead of the generic 500, so the caller can
                    // tell the two cases apart.
                    case -8:
                        sendMsg(519,
                                getString(R.string.welvilin_server_token_expired));
                        setWelvilinServiceRunning(false);
                        return;

                    default:
                        errmsg = getString(R.string.error_unknown, errno);
                        break;
                }
                sendMsg(500, getString(
                        R.string.login_fail)
                        + " (" + errmsg + ")"
                );
                setWelvilinServiceRunning(false);
                return;
            }

            // On failure this shows a toast and reports 500; the finally block below still runs.
            if (config(params) == -1) {
                mHandler.sendEmptyMessage(R.string.failed_to_prepare_vpn);
                sendMsg(500, getString(R.string.welvilin_fail));

                setWelvilinServiceRunning(false);
                return;
            }

            main_loop();
        } catch (Exception e) {
            mLogger.e("MUDEXP_00109: Got "
                    + e.toString(), e);
        } finally {
            try {
                // Runs on every exit path, so no interface outlives its session thread. Clearing
                // mParams keeps config() from reusing a closed one.
                if (mIface != null) {
                    mIface.close();
                }
            } catch (Exception e) {
                mLogger.e("MUDEXP_00110: Exception: " + e.toString(), e);
            }
            mIface = null;
            mParams = null;

            mHandler.sendEmptyMessage(R.string.disconnected);
        }
        // A thread that a newer start command replaced leaves the service to its successor.
        if (mMainThread == Thread.currentThread()) {
            disconnect(202, "Disconnecting");
        }
        setWelvilinServiceRunning(false);
        mLogger.i("Exited the welvilin service thread (main).");
    }

    /**
     * Outbound loop: reads one packet at a time from the interface, lets the engine transform it
     * and sends the result to each backend that can take it. A TCP write error marks only that
     * backend for reconnect, and the others still get the packet. UDP send errors pause the loop a
     * second unless the session is ending.
     */
    private class WelvilinIfaceToServer implements Runnable {

        private FileInputStream mIfaceIn;

        WelvilinIfaceToServer(FileInputStream iface) throws IOException {
            mIfaceIn = iface;
        }

        /**
         * One-second pause after errors, skipped while stopping; an interrupt cuts it short.
         */
        private void just_sleep() {
            if (!mDestroying) {
                try {
                    Thread.sleep(1000); // 1 second wait
                } catch (Exception e) {
                }
            }
        }

        @Override
        public synchronized void run() {
            int length;
            // Buffer for one read; a TUN read returns one packet.
            ByteBuffer bytebuf = ByteBuffer.allocate(32768);

            mLogger.i("tun -> server is running.");

            while (true) {
                try {
                    // Ends when the session stops or when this thread is no longer the registered
                    // one.
                    if (mDestroying || mIfaceToServerThread != Thread.currentThread())
                        break;

                    if (mIfaceFd != -1) {
                        // Waits before reading: -1 and -2 end the loop, -3 and -4 loop again, and
                        // any other value goes on to the read.
                        int r = JniSelect(mIfaceFd);
                        if ((r == -1) || (r == -2)) {
                            mLogger.i("tun -> server: JniSelect() returned an error. r " + r);
                            break;
                        } else if ((r == -3) || (r == -4))
                            continue;
                    }

                    length = mIfaceIn.read(bytebuf.array());
                    // EOF and zero-length reads are only logged, and the loop continues.
                    if (length == -1) {
                        mLogger.i("tun -> server: EOF");
                    }
                    if (length == 0) {
                        mLogger.i("tun -> server: zero-length");
                    }
                    if (length > 0) {

                        byte[] ret;

                        bytebuf.limit(length);
                        // A null result means nothing is sent for this packet.
                        ret = JniMudTXOutput(bytebuf.array(), length);

                        if (ret == null) {
                            continue;
                        }

                        setTrafficOutputBytes(ret.length);

                        // Every backend gets the same packet, so with multi-path the data goes out
                        // on every path.
                        for (WelvilinBackend mb : mBackendManager.mBackends) {
                            if (mDestroying)
                                break;
                            if (mb.mTCPEnabled) {
                                try {
                                    if (mb.mTCPNeedReconnect)
                                        continue;

                                    // TCP framing: an empty write, the length prefix, then the
                                    // payload, as in serverAutoDetectTCPTest.
                                    mb.tcpWrite(new byte[]{});
                                    mb.tcpWrite(NetworkUtils.IntToLittleEndianByteArray2(ret.length));
                                    mb.tcpWrite(ret);

                                } catch (IOException e) {
                                    mLogger.i("tun -> server: Got " + e.toString());
                                    mb.mark_reconnect();
                                }
                            } else {
                                try {
                                    mb.udpSend(ret, ret.length);

                                } catch (IOException e) {
                                    mLogger.w("MUDEXP_00160: tun -> server: Got "
                                            + e.toString());
                                    just_sleep();
                                } catch (Exception e) {
                                    mLogger.e("MUDEXP_00103: tun -> server: Got "
                                            + e.toString(), e);
                                    just_sleep();
                                }
                            }
                        }
                        bytebuf.clear();
                    }
                } catch (IOException e) {
                    if (mDestroying)
                        break;
                    mLogger.w("MUDEXP_00161: tun -> server: Got "
                            + e.toString());
                    just_sleep();
                } catch (Exception e) {
                    if (mDestroying)
                        break;
                    mLogger.e("MUDEXP_00100: tun -> server: Got "
                            + e.toString(), e);
                }
            }
            // Closes the manager that the other packet thread also uses.
            mBackendManager.close();
            mLogger.i(String.format("Exited the welvilin service thread (tun -> server): %b",
                    mDestroying));
        }
    }

    /**
     * Inbound loop: selectBackend() chooses a backend, and the loop reads one packet from it, lets
     * the engine process it and acts on the flag in the result's last byte. An IOException marks
     * the current backend for reconnect and pauses a second; other exceptions only pause.
     */
    private class WelvilinServerToIface implements Runnable {

        private FileOutputStream mIfaceOut;

        private void just_sleep() {
            if (!mDestroying) {
                try {
                    Thread.sleep(1000); // 1 second wait
                } catch (Exception e) {
                }
            }
        }

        WelvilinServerToIface(FileOutputStream iface) throws IOException {
            mIfaceOut = iface;
        }

        @Override
        public synchronized void run() {
            DatagramPacket dp;
            byte[] retBuf;
            ByteBuffer bytebuf = ByteBuffer.allocate(32768);

            mLogger.i("server -> tun is running.");

            WelvilinBackend mb = null;

            while (true) {
                try {
                    if (mDestroying || mServerToIfaceThread != Thread.currentThread())
                        break;

                    bytebuf.clear();

                    // A null choice makes the loop try again at once.
                    mb = mBackendManager.selectBackend();

                    if (mb == null)
                        continue;

                    if (mb.mTCPEnabled) {
                        // TCP frames start with a 4-byte header. Byte 0 must be 'V', and bytes 2
                        // and 3 hold the payload length, low byte first.
                        mb.tcpReadFully(bytebuf.array(), 0, 4); //magic code and length

                        byte c = bytebuf.array()[0];

                        if (c != 'V') {
                            mLogger.w("MUDEXP_00101: Wrong magic key");
                            mb.mark_reconnect();
                            continue;
                        }

                        // The masks undo Java's signed bytes. Header bytes 0xDC and 0x05 give
                        // 0x0500 | 0x00DC = 1500, the largest size accepted.
                        int packetsize = bytebuf.array()[3] << 8 & 0xff00 | bytebuf.array()[2] & 0xff;
                        bytebuf.clear();

                        // A larger size marks the backend for reconnect and no payload is read.
                        if (packetsize > 1500) {
                            mLogger.w("MUDEXP_00349: Too big packet size: " + packetsize);
                            mb.mark_reconnect();
                            continue;
                        }

                        // A zero length reads no payload and passes nothing to the engine.
                        if (packetsize > 0) {
                            mb.tcpReadFully(bytebuf.array(), 0, packetsize);

                            retBuf = JniMudRXInput(mb.mType.getType(),
                                    bytebuf.array(),
                                    packetsize);

                            if (retBuf == null)
                                continue;

                            int rx_size = retBuf.length;
                            // The last byte is a flag, not data. With 1, the first rx_size - 1
                            // bytes go back over this backend in TCP framing; otherwise those
                            // bytes go to the interface. Example: a 101-byte result ending in 0
                            // writes 100 bytes, and the counter is given 101.
                            if (retBuf[rx_size - 1] == 1) {
                                // replay this packet to server
                                mb.tcpWrite(new byte[]{});
                                mb.tcpWrite(NetworkUtils.IntToLittleEndianByteArray2(rx_size - 1));
                                mb.tcpWrite(retBuf, 0, rx_size - 1);
                            } else {
                                // TX to iface
                                setTrafficInputBytes(rx_size);
                                mIfaceOut.write(retBuf, 0, rx_size - 1); // Write the output file (exclude the tail)
                            }
                        }
                    } else {
                        // For UDP backends one datagram is one packet; null and empty datagrams
                        // are skipped.
                        dp = mb.udpRecv();

                        if (dp != null) {
                            if (dp.getLength() <= 0) {
                                continue;
                            }

                            retBuf = JniMudRXInput(mb.mType.getType(),
                                    dp.getData(),
                                    dp.getLength());

                            if (retBuf == null)
                                continue;

                            int rx_size = retBuf.length;
                            if (retBuf[rx_size - 1] == 1) {
                                // Sent back to the same backend without the flag byte.
                                mb.udpSend(retBuf, rx_size - 1);
                            } else {
                                // TX to iface
                                setTrafficInputBytes(rx_size);
                                mIfaceOut.write(retBuf, 0, rx_size - 1); // Write the output file (exclude the tail)
                            }
                        }
                    }
                } catch (IOException e) {
                    if (mDestroying)
                        break;
                    mLogger.w("MUDEXP_00175: server -> tun: Got "
                            + e.toString());
                    if (mb != null)
                        mb.mark_reconnect();
                    just_sleep();
                } catch (Exception e) {
                    if (mDestroying)
                        break;
                    mLogger.e("MUDEXP_00102: server -> tun: Got "
                            + e.toString(), e);
                    just_sleep();
                }
            }
            mBackendManager.close();
            mLogger.i(String.format("Exited the welvilin service thread (server -> tun): %b",
                    mDestroying));
        }
    }

    /**
     * Passes each packet's byte count to MainApplication. Any failure, such as a different
     * Application class, is only logged.
     */
    public void setTrafficOutputBytes(long len) {
        try {
            MainApplication app = (MainApplication) this.getApplication();
            if (app != null) {
                app.setTrafficOutputBytes(len);
            }
        } catch (Exception e) {
            Log.w(TAG, "MUDEXP_00215: Exception: " + e.toString());
            return;
        }
    }

    public void setTrafficInputBytes(long len) {
        try {
            MainApplication app = (MainApplication) this.getApplication();
            if (app != null) {
                app.setTrafficInputBytes(len);
            }
        } catch (Exception e) {
            Log.w(TAG, "MUDEXP_00216: Exception: " + e.toString());
            return;
        }
    }

    /**
     * Set true when run() starts and false on each of its exits, so MainApplication can report
     * whether a session thread is active.
     */
    public void setWelvilinServiceRunning(boolean running) {
        try {
            MainApplication app = (MainApplication) this.getApplication();
            if (app != null) {
                app.setWelvilinServiceRunning(running);
            }
        } catch (Exception e) {
            Log.w(TAG, "MUDEXP_00220: Exception: " + e.toString());
            return;
        }
    }

    /**
     * Returns null when MainApplication has no list or the call throws; addBackends then adds no
     * extra paths.
     */
    public int[] getMultiPathSids() {
        int[] sids = null;
        try {
            MainApplication app = (MainApplication) this.getApplication();
            if (app != null) {
                sids = app.getMultiPathSids();
            }

        } catch (Exception e) {
            Log.w(TAG, "MUDEXP_00221: Exception: " + e.toString());
        }
        return sids;
    }

    /**
     * Returns null for an unknown SID or on failure, and callers then skip that backend.
     */
    public String getPublicIPBySID(int sid) {
        String ip = null;

        try {
            MainApplication app = (MainApplication) this.getApplication();
            if (app != null) {
                ip = app.getPublicIPBySID(sid);
            }
        } catch (Exception e) {
            Log.w(TAG, "MUDEXP_00222: Exception: " + e.toString());
        }
        return ip;
    }

    /**
     * POSTs the bytes as application/octet-stream to the URL built by mFirewallBypass.U and
     * returns the response body. It builds a new client per call, with 5-second connect and write
     * timeouts and a 10-second read timeout. A non-2xx status or any exception is logged and
     * returns null.
     */
    public byte[] authc_http(byte[] packet) {
        try {
            MediaType MEDIA_TYPE_BIN = MediaType.parse("application/octet-stream");

            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();

            RequestBody body = RequestBody.create(MEDIA_TYPE_BIN, packet);

            String url = mFirewallBypass.U("https://auth.vpnservice.example/");

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();

            // The response is closed here on failure; on success, bytes() reads the body and
            // closes it.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("MUDEXP_00243: Unsuccessful response");
            }
            return response.body().bytes();
        } catch (Exception e) {
            mLogger.e("MUDEXP_00345: Failed to call the auth request: " + e, e);
        }
        return null;
    }
}
