/*
 * Runs the app's startup screen: it initialises the native engine, checks network reachability,
 * tries an automatic login and then opens the login or main screen. onCreate either posts
 * mSyncConfRunnable, which fetches a remote configuration and calls doSyncConfLibInit, or calls
 * doDefaultLibInit directly. Both init paths run JniLibInit on the UI thread and then post
 * mFirewallTestRunnable. That runnable probes on a worker thread, may switch on the shared bypass
 * mode, and then calls moveToAutoLoginRunnable, whose worker branches on the native auto-login
 * result. Each stage keeps its worker thread in a field, so running a stage again interrupts its
 * previous worker.
 */
package net.welvilin.vpn.ui.logo

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.TimeUnit
import net.welvilin.vpn.MainApplication
import net.welvilin.vpn.WelvilinService
import net.welvilin.vpn.R
import net.welvilin.vpn.api.WelvilinAPI
import net.welvilin.vpn.api.WelvilinAPIResp
import net.welvilin.vpn.main.MainFirewallBypass
import net.welvilin.vpn.main.MainLogger
import net.welvilin.vpn.ui.login.Login
import net.welvilin.vpn.ui.main.Main
import net.welvilin.vpn.util.EdgeToEdgeHelper
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class Logo : Activity() {
    /**
     * Shared singleton whose mode flag is both read and changed here; after each change
     * JniSetFirewallBypassMode is called so the native engine gets the same value.
     */
    private val mFirewallBypass = MainFirewallBypass.getInstance()
    private val mLogger = MainLogger.getInstance()
    /**
     * Null until onCreate looks it up; updateLogoText does nothing while it is still null.
     */
    private var mLogoText: TextView? = null
    /**
     * Worker threads for each stage; starting a stage again interrupts the stored worker before
     * replacing it, and onDestroy interrupts the auto-login and firewall-test workers.
     */
    private var mSyncConfThread: Thread? = null
    private var mAutoLoginThread: Thread? = null
    internal var mFirewallTestThread: Thread? = null
    /**
     * Incremented once per auto-login attempt, including retries started from the failure dialog.
     */
    private var mAutoLoginTryCount: Int = 0
    /**
     * Hold the API clients created by the most recent fetchUserInfo and fetchStaticNodes calls.
     */
    private var mApiUserInfo: WelvilinAPI? = null
    private var mApiStaticNodes: WelvilinAPI? = null

    // JNI functions
    external fun JniLibInit(rootdir: String, conf: String?, init_from: Int): Int
    /**
     * Values are text: doSyncConfLibInit passes booleans as "on" or "off" and ints as decimal
     * strings, for example an mtu of 1400 as "1400".
     */
    external fun JniSetParam(key: String, value: String?): Int
    /**
     * Result codes as handled in mAutoLoginRunnable: -1 opens the login screen, 0 means success,
     * and any other value shows a retry dialog.
     */
    external fun JniTryAutoLogin(): Int
    external fun JniReadConfFile(): String?
    external fun JniSetFirewallBypassMode(v: Boolean)
    external fun JniFetchSNodes(): Int
    external fun JniSetStaticNodes(json: String)
    external fun JniGetUsername(): String
    /**
     * The static initializer loads the native library the first time the class is used, before any
     * external function can be called.
     */
    companion object {
        private const val TAG = "VpnClient"
        init { System.loadLibrary("welvilin_android") }
    }

    /**
     * Firewall-test stage: it is posted to the UI thread by either init path, and it hands control
     * on to the auto-login stage whatever the probes find.
     */
    private val mFirewallTestRunnable = object : Runnable {
        // Returns true only if the TCP connect finishes within timeout milliseconds; a refused
        // connection, a timeout or an unresolvable host all end in the catch and give false.
        fun isPortOpen(ip: String, port: Int, timeout: Int): Boolean {
            try {
                val s = Socket()
                val address = InetSocketAddress(ip, port)
                s.connect(address, timeout)
                s.close()
                return true
            } catch (ex: Exception) { }
            return false
        }

        // Returns true only for a 2xx reply to a plain GET with 3-second timeouts; on any other
        // status the body is logged, and any exception is logged and gives false.
        fun isHttpGood(): Boolean {
            try {
                val o = OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                    .writeTimeout(3, TimeUnit.SECONDS)
                    .build()
                val r = Request.Builder()
                    .url("https://service.example/api/reqheaders")
                    .build()
                val resp = o.newCall(r).execute()
                if (!resp.isSuccessful) {
                    mLogger.w("MUDEXP_00120: " + resp.body!!.string())
                    return false
                } else {
                    resp.close()
                    return true
                }
            } catch (ex: Exception) {
                mLogger.e("MUDEXP_00121: " + ex, ex)
                return false
            }
        }

        // Runs on the UI thread through Handler.post, so the blocking probes are moved onto a new
        // worker thread after the status text is shown.
        override fun run() {
            if (mFirewallTestThread != null) {
                mFirewallTestThread!!.interrupt()
            }
            updateLogoText(getString(R.string.logo_checking_firewall))
            mFirewallTestThread = Thread(object : Runnable {
                override fun run() {
                    var needToBypass = false
                    // The probe host can be set through a JVM system property; otherwise the
                    // literal default is used.
                    val probeHost = System.getProperty("welvilin.firewall.probe", "203.0.113.10")
                    // The HTTP check runs only if the port probe succeeded, and either failure
                    // sets needToBypass; for example, an open port with a 503 reply still turns on
                    // the bypass.
                    if (!isPortOpen(probeHost, 10009, 3000)) {
                        mLogger.w("MUDEXP_00123: Testing to $probeHost:10009 failed.")
                        needToBypass = true
                    } else if (!isHttpGood()) {
                        mLogger.w("MUDEXP_00125: Fetching to service.example/api/reqheaders failed.")
                        needToBypass = true
                    }
                    if (needToBypass) {
                        // This path only ever turns the mode on; the Kotlin flag is set first and
                        // then the native engine is told.
                        mFirewallBypass.setMode(true)
                        // Update native engine bypass mode
                        JniSetFirewallBypassMode(true)
                        runOnUiThread {
                            Toast.makeText(this@Logo, getString(R.string.logo_firewall_bypass_mode_enabled), Toast.LENGTH_LONG).show()
                        }
                        mLogger.i("Enabled the bypass feature for network firewall.")
                    } else {
                        mLogger.i("Good to go without bypassing the network firewall.")
                    }
                    (Thread { JniFetchSNodes() }).start()
                    moveToAutoLoginRunnable()
                }
            })
            mFirewallTestThread!!.start()
        }
    }

    private val mAutoLoginRunnable = object : Runnable {
        // Matches the class name against the entries returned by getRunningServices; on recent
        // Android versions that call only lists the app's own services, which is enough for this
        // check.
        private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        // Only two reasons start Main: "ServiceIsRunning" adds a recovery extra whose key starts
        // with the package name, and "AutoLoginMode" sets the application-wide auto-login flag
        // instead. Any other reason is logged and nothing starts. Unlike MoveToLoginView, this
        // does not finish the activity.
        private fun MoveToMainView(reason: String) {
            runOnUiThread {
                val pkgName: String = getPackageName()
                var call: Intent = Intent(this@Logo, Main::class.java)
                if (reason == "ServiceIsRunning") {
                    call.putExtra("${pkgName}.VIEWRECOVERY_MODE", true)
                } else if (reason == "AutoLoginMode") {
                    setAutoLoginMode(true)
                } else {
                    mLogger.w("MUDEXP_00126: Unexpected reason: " + reason)
                    return@runOnUiThread
                }
                call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(call)
            }
        }

        // commit writes synchronously, so the caller blocks until the value is stored.
        private fun saveConfFromString(conf: String) {
            var prefs = PreferenceManager.getDefaultSharedPreferences(this@Logo)
            var prefsEdit = prefs.edit()
            // This is the same key that getConfFile reads and hands to JniLibInit on the next
            // launch.
            prefsEdit.putString(".conf", conf)
            prefsEdit.commit()
        }

        // When the native side returns null, the value stored earlier under ".conf" stays as it
        // is.
        private fun saveConf() {
            val conf = JniReadConfFile()
            if (conf != null) {
                mLogger.i("Saving .conf file into preferences...")
                saveConfFromString(conf)
            } else {
                mLogger.i("MUDEXP_00136: Failed to read the .conf file.")
            }
        }

        // Each entry becomes one line made of the creation time in the device's zone, a level tag
        // and the text; for example, level 1 with text "hi" gives "<time> [WARN] hi". Levels other
        // than 0, 1 and 2 get no tag. The try is per entry, so one bad entry does not stop the
        // others.
        private fun handleUserNotifications(resp: WelvilinAPIResp) {
            val userNotis = resp.user?.notifications
            if (userNotis == null) return
            for (notification in userNotis) {
                try {
                    var msg = LocalDateTime.ofInstant(Instant.ofEpochSecond(notification.created_epoch.toLong()), ZoneId.systemDefault()).toString() + " "
                    if (notification.level == 0) {
                        msg += "[ERROR]"
                    } else if (notification.level == 1) {
                        msg += "[WARN]"
                    } else if (notification.level == 2) {
                        msg += "[INFO]"
                    }

                    msg += " " + notification.msg
                    val globalVariable = getApplication() as MainApplication
                    globalVariable.addWelvilinNotification(msg)
                } catch (ex: Exception) {
                    mLogger.e("MUDEXP_00295: Failed to add the user notification.", ex)
                }
            }
        }

        // Runs synchronously on the auto-login worker: the JWT is handed to the native engine
        // before Main is started. Any exception from signin goes up to the worker's catch, which
        // opens the login screen.
        private fun fetchUserInfo() {
            mApiUserInfo = WelvilinAPI(this@Logo.applicationContext)
            var resp = mApiUserInfo!!.signin(null, null, true)
            JniSetParam("mudrun.jwt", resp.user.jwt)
            handleUserNotifications(resp)
            saveConf()
        }

        // The web load runs before the two file reads; the parsed result goes to the application
        // object and the raw text goes to the native engine.
        private fun fetchStaticNodes() {
            mApiStaticNodes = WelvilinAPI(this@Logo.applicationContext)
            mApiStaticNodes!!.loadStaticNodesFromWeb()
            setApiStaticNodes(mApiStaticNodes!!.loadStaticNodesFromFile())
            JniSetStaticNodes(mApiStaticNodes!!.readStaticNodesRawFromFile())
        }

        // Finishing here with a fade transition means Back does not return to this splash screen.
        private fun MoveToLoginView() {
            runOnUiThread {
                val call: Intent = Intent(this@Logo, Login::class.java)
                startActivity(call)
                finish()
                overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout)
            }
        }

        // Runs on a plain thread from moveToAutoLoginRunnable. If the VPN service is already
        // running, the app goes straight to Main without trying to log in.
        override fun run() {
            if (isMyServiceRunning(WelvilinService::class.java)) {
                MoveToMainView("ServiceIsRunning")
                return
            }

            if (mAutoLoginThread != null) {
                mAutoLoginThread!!.interrupt()
            }
            updateLogoText(getString(R.string.logo_checking_autologin))
            mAutoLoginThread = Thread {
                try {
                    mAutoLoginTryCount++
                    var autoLoginRes: Int = JniTryAutoLogin()
                    // On -1 the native conf is saved first, so the login screen starts from stored
                    // settings.
                    if (autoLoginRes == -1) {
                        saveConf()
                        MoveToLoginView()
                    } else if (autoLoginRes == 0) {
                        // fetchUserInfo finishes before Main opens, but the static nodes load in
                        // the background, so Main can open before they arrive.
                        fetchUserInfo()
                        (Thread {
                            try {
                                fetchStaticNodes()
                            } catch(ex: Exception) {
                                mLogger.w("MUDEXP_00347: Failed to fetch the staticnodes: " + ex)
                            }
                        }).start()
                        mLogger.i("Username: " + JniGetUsername())
                        MoveToMainView("AutoLoginMode")
                    } else { // Auto-login failed; offer a retry with the bypass mode toggled
                        runOnUiThread {
                            var authFailMsg = getString(R.string.autologin_failed_retry_msg)
                            val builder = AlertDialog.Builder(this@Logo)
                            builder.setTitle(getString(R.string.warning))
                                .setMessage(authFailMsg).setPositiveButton(getString(R.string.yes)) {
                                        dialog, whichButton ->
                                    mFirewallBypass.setMode(!mFirewallBypass.getMode())
                                    JniSetFirewallBypassMode(mFirewallBypass.getMode())
                                    moveToAutoLoginRunnable()
                                }.setNegativeButton(getString(R.string.no)) {
                                        dialog, whichButton -> saveConf(); MoveToLoginView()
                                }
                            val d: AlertDialog = builder.create()
                            // The dialog is shown only while the activity is not finishing, and
                            // errors from show are ignored because the window may already be gone.
                            if (!isFinishing()) {
                                try {
                                    d.show()
                                } catch (ex: Exception) { }
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // Any exception in this worker, including one thrown by fetchUserInfo, ends on
                    // the login screen.
                    mLogger.e("MUDEXP_00127: Unexpected exception: " + ex, ex)
                    MoveToLoginView()
                }
            }
            mAutoLoginThread!!.start()
        }
    }

    /**
     * Remote-config stage, posted from onCreate only when sync is enabled and a stored token
     * exists.
     */
    private val mSyncConfRunnable = Runnable {
        if (mSyncConfThread != null) {
            mSyncConfThread!!.interrupt()
        }
        updateLogoText(getString(R.string.logo_syncing_conf))
        mSyncConfThread = Thread {
            try {
                var respJson: String
                val gson = Gson()
                // The stored token is sent unchanged as the Authorization header value.
                val jwt = getSyncConfJWT()
                val o = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .build()
                val r = Request.Builder()
                    .url(mFirewallBypass.U("https://service.example/api/android/conf"))
                    .addHeader("Authorization", jwt)
                    .build()
                val resp = o.newCall(r).execute()
                if (resp.isSuccessful) {
                    respJson = resp.body!!.string()
                    // Fields that are missing from the JSON stay 0, false or null, so a reply
                    // without a status fails the check below.
                    val apiResp = gson.fromJson<SyncConfResp>(respJson, SyncConfResp::class.java)
                    // The HTTP status and the status field in the body must both be 200, and the
                    // body must hold android_conf. Any error, including a parse failure, falls
                    // into the catch and the default init runs, so startup always reaches the
                    // firewall test.
                    if (apiResp.status != 200) {
                        throw IOException("Unexpected status " + apiResp.status)
                    }
                    if (apiResp.android_conf == null) {
                        throw IOException("No android_conf in the reply")
                    }

                    // The raw body is passed along only so it can be logged; the settings come
                    // from the parsed object.
                    doSyncConfLibInit(respJson, apiResp.android_conf)
                } else {
                    // The response is closed before throwing so the connection is released; the
                    // catch then runs the default init.
                    resp.close()
                    throw IOException("Unexpected code " + resp)
                }
            } catch(ex: Exception) {
                // The fallback keeps startup moving, because doDefaultLibInit also posts the
                // firewall test.
                Log.w(TAG, "MUDEXP_00214: " + ex, ex)
                doDefaultLibInit()
            }
        }
        mSyncConfThread!!.start()
    }

    /**
     * Can be called from any thread because it moves the update onto the UI thread.
     */
    private fun updateLogoText(msg: String) {
        runOnUiThread {
            if (mLogoText != null) {
                mLogoText!!.setText(msg)
            }
        }
    }

    /**
     * Example: manufacturer "acme" with model "Acme X1" starts with the manufacturer when case is
     * ignored, so the result is "Acme X1"; model "X1" gives "Acme X1" through the else branch.
     */
    private fun getDeviceName(): String {
        val manufacturer: String = Build.MANUFACTURER
        val model: String = Build.MODEL
        if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
            return capitalize(model)
        } else {
            return capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is; an empty string returns
     * empty.
     */
    private fun capitalize(s: String): String {
        if (s.isEmpty()) { return "" }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first) + s.substring(1)
        }
    }

    private fun getAndroidVersion(): String {
        val release: String = Build.VERSION.RELEASE
        val sdkVersion: Int = Build.VERSION.SDK_INT
        // Gives text such as "Android SDK: 34 (release 14)".
        return "Android SDK: " + sdkVersion + " (release " + release + ")"
    }

    private fun getAndroidLocale(): String {
    	return Locale.getDefault().getLanguage()
    }

    /**
     * Runs on the UI thread whether it is called from onCreate or from the sync worker's catch. It
     * passes 1 as the third JniLibInit argument, where the synced path passes 2, and it posts the
     * firewall test only after init returns.
     */
    fun doDefaultLibInit() {
        runOnUiThread {
            JniLibInit(applicationContext.filesDir.absolutePath, getConfFile(), 1)
            mLogger.i("Android: " + getAndroidVersion())
            mLogger.i("Device name: " + getDeviceName())
            mLogger.i("Locale: " + getAndroidLocale())
            Handler().post(mFirewallTestRunnable)
        }
    }

    /**
     * The caller has already checked that conf is not null, so conf!! does not throw on this path.
     * Booleans become "on" or "off", ints become strings through concatenation, and the two string
     * fields are passed as they are, null included.
     */
    fun doSyncConfLibInit(body: String, conf: SyncConfRespAndroidConf?) {
        runOnUiThread {
            JniLibInit(applicationContext.filesDir.absolutePath, getConfFile(), 2)
            mLogger.i("Android: " + getAndroidVersion())
            mLogger.i("Device name: " + getDeviceName())
            mLogger.i("Locale: " + getAndroidLocale())
            // The whole reply body goes into the log.
            mLogger.i("Syncing the configuration from the remote server: " + body)
            JniSetParam("welvilin.fullvpn_mode",            if (conf!!.welvilin_fullvpn_mode) "on" else "off")
            JniSetParam("welvilin.fullvpn_sid",             "" + conf.welvilin_fullvpn_sid)
            JniSetParam("welvilin.fullvpn_sid_advanced_first",  "" + conf.welvilin_fullvpn_sid_advanced_first)
            JniSetParam("welvilin.fullvpn_sid_advanced_second", "" + conf.welvilin_fullvpn_sid_advanced_second)
            JniSetParam("welvilin.fullvpn_sid_multipath_first",    "" + conf.welvilin_fullvpn_sid_multipath_first)
            JniSetParam("welvilin.fullvpn_sid_multipath_second",   "" + conf.welvilin_fullvpn_sid_multipath_second)
            JniSetParam("welvilin.mtu",                     "" + conf.welvilin_mtu)
            JniSetParam("welvilin.advanced_node_mode",      if (conf.welvilin_advanced_node_mode) "on" else "off")
            JniSetParam("welvilin.multipath_mode",          if (conf.welvilin_multipath_mode) "on" else "off")
            JniSetParam("welvilin.packetdump_mode",         if (conf.welvilin_packetdump_mode) "on" else "off")
            JniSetParam("welvilin.per_app",                 conf.welvilin_per_app)
            JniSetParam("welvilin.per_app_reverse",         if (conf.welvilin_per_app_reverse) "on" else "off")
            JniSetParam("welvilin.protomethod",             conf.welvilin_protomethod)
            JniSetParam("welvilin.sync_conf",               if (conf.welvilin_sync_conf) "on" else "off")
            // Posted last so the firewall test starts only after every parameter is set.
            Handler().post(mFirewallTestRunnable)
        }
    }

    // Run the auto-login check on a new thread.
    fun moveToAutoLoginRunnable() {
        (Thread(mAutoLoginRunnable)).start()
    }

    /**
     * Returns false when the key has never been stored.
     */
    private fun isSyncConfEnabled(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        return prefs.getBoolean(".sync_conf", false)
    }

    /**
     * A missing, null or empty token all give "", so callers only need isNotEmpty.
     */
    private fun getSyncConfJWT(): String {
        var prefs = PreferenceManager.getDefaultSharedPreferences(this)
        var jwt = prefs.getString(".sync_conf_jwt", "")
        if (jwt != null && jwt.isNotEmpty()) {
            return jwt
        }
        return ""
    }

    /**
     * Returns "" when nothing has been saved yet; the nullable type comes from getString.
     */
    private fun getConfFile(): String? {
        var prefs = PreferenceManager.getDefaultSharedPreferences(this)
        return prefs.getString(".conf", "")
    }

    /**
     * Interrupting only signals the workers; whether a blocking network or native call stops early
     * depends on that call.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mAutoLoginThread != null) {
            mAutoLoginThread!!.interrupt()
        }

        if (mFirewallTestThread != null) {
            mFirewallTestThread!!.interrupt()
        }
    }

    /**
     * Ends the whole process after finishing the activity and moving its task to the back.
     */
    private fun terminateApp() {
        finish()
        moveTaskToBack(true)
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the launch intent has the boolean extra "EXIT" set to true, the process ends
        // instead of starting up.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            terminateApp()
            return
        }

        // Enable edge-to-edge display
        EdgeToEdgeHelper.enableEdgeToEdge(this)

        setContentView(R.layout.logo)

        // Apply window insets after setContentView
        val rootView = findViewById<View>(android.R.id.content)
        rootView?.let {
            EdgeToEdgeHelper.applyWindowInsets(it)
        }

        mLogoText = findViewById<TextView>(R.id.logoText)
        // The remote-sync path needs both the enabled flag and a non-empty token; otherwise init
        // runs right away with the stored conf.
        if (isSyncConfEnabled() && getSyncConfJWT().isNotEmpty()) {
            Handler().post(mSyncConfRunnable)
        } else {
            doDefaultLibInit()
        }
    }

    /**
     * Any failure, such as the application object not being MainApplication, is silently ignored.
     */
    fun setAutoLoginMode(v: Boolean) {
        try {
            val globalVariable = getApplication() as MainApplication
            globalVariable.setAutoLoginMode(v)
        } catch (ex: Exception) {}
    }

    /**
     * Stores the parsed static-node reply on the application object, which may be null; any
     * failure is ignored.
     */
    fun setApiStaticNodes(resp: WelvilinAPIResp?) {
        try {
            val globalVariable = getApplication() as MainApplication
            globalVariable.setApiStaticNodes(resp)
        } catch (ex: Exception) {}
    }

    // Posts the request body to the auth server and returns the raw response body.
    fun authc_http(reqBody: ByteArray?): ByteArray? {
        try {
            val octetMediaType = "application/octet-stream".toMediaTypeOrNull()
            val o = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            // A null reqBody throws here, and the catch turns that into a null return.
            val rb: RequestBody = RequestBody.create(octetMediaType, reqBody!!)
            val r = Request.Builder()
                .url(mFirewallBypass.U("https://auth.service.example/"))
                .post(rb)
                .build()
            // execute blocks the calling thread until a reply arrives or a timeout expires (5 s
            // for connect and write, 10 s for read).
            val resp = o.newCall(r).execute()
            if (!resp.isSuccessful) {
                resp.close()
                throw IOException("MUDEXP_00244: Unsuccessful response")
            }

            // Returns the whole body as bytes; every failure is logged and then gives null.
            return resp.body!!.bytes()
        } catch (ex: Exception) {
            mLogger.e("MUDEXP_00346: Failed to call the auth request: " + ex, ex)
        }
        return null
    }

    // Posts the request body to the talk server and returns the response lines.
    fun talkc_http(reqBody: ByteArray?): ByteArray? {
        try {
            val octetMediaType = "application/octet-stream".toMediaTypeOrNull()
            val o = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val rb: RequestBody = RequestBody.create(octetMediaType, reqBody!!)
            val r = Request.Builder()
                .url(mFirewallBypass.U("https://talk.service.example/"))
                .post(rb)
                .build()
            val resp = o.newCall(r).execute()
            if (!resp.isSuccessful) {
                // The error body goes into the exception message, which the catch logs as a
                // warning before returning null.
                val apiErr = "MUDEXP_00245: Unsuccessful response - " + resp.body!!.string()
                throw IOException(apiErr)
            }

            // Lines are joined again with CRLF endings, and reading stops at end of stream or
            // after the first line exactly two characters long, which is kept; for example, lines
            // "abc", "12", "x" give "abc\r\n12\r\n" and "x" is never read.
            var reader: BufferedReader = BufferedReader(InputStreamReader(resp.body!!.byteStream()))
            var line: String?
            var bodyText: String = ""
            while (true) {
                line = reader.readLine()
                if (line == null) {
                    break
                }
                bodyText += line + "\r\n"
                if (line.length == 2) {
                    break
                }
            }
            reader.close()
            return bodyText.toByteArray()
        } catch (ex: Exception) {
            mLogger.w("Failed to call the talk request: " + ex)
        }
        return null
    }

    /**
     * Gson target for the configuration reply; a status other than 200 or a missing android_conf
     * is treated as failure.
     */
    inner class SyncConfResp() {
        var status: Int = 0
        var android_conf: SyncConfRespAndroidConf? = null
    }

    /**
     * Each SerializedName maps a dotted JSON key to a field, for example "welvilin.mtu" to
     * welvilin_mtu; doSyncConfLibInit then sends each field back under the same dotted key.
     */
    inner class SyncConfRespAndroidConf() {
        @SerializedName(value="welvilin.fullvpn_mode")
        var welvilin_fullvpn_mode: Boolean = false

        @SerializedName(value="welvilin.fullvpn_sid")
        var welvilin_fullvpn_sid: Int = 0

        @SerializedName(value="welvilin.fullvpn_sid_advanced_first")
        var welvilin_fullvpn_sid_advanced_first: Int = 0

        @SerializedName(value="welvilin.fullvpn_sid_advanced_second")
        var welvilin_fullvpn_sid_advanced_second: Int = 0

        @SerializedName(value="welvilin.fullvpn_sid_multipath_first")
        var welvilin_fullvpn_sid_multipath_first: Int = 0

        @SerializedName(value="welvilin.fullvpn_sid_multipath_second")
        var welvilin_fullvpn_sid_multipath_second: Int = 0

        @SerializedName(value="welvilin.mtu")
        var welvilin_mtu: Int = 0

        @SerializedName(value="welvilin.advanced_node_mode")
        var welvilin_advanced_node_mode: Boolean = false

        @SerializedName(value="welvilin.multipath_mode")
        var welvilin_multipath_mode: Boolean = false

        @SerializedName(value="welvilin.packetdump_mode")
        var welvilin_packetdump_mode: Boolean = false

        @SerializedName(value="welvilin.per_app")
        var welvilin_per_app: String? = null

        @SerializedName(value="welvilin.per_app_reverse")
        var welvilin_per_app_reverse: Boolean = false

        @SerializedName(value="welvilin.protomethod")
        var welvilin_protomethod: String? = null

        @SerializedName(value="welvilin.sync_conf")
        var welvilin_sync_conf: Boolean = false
    }
}
