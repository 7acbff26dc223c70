/*
 * A sign-in screen. A tap on the login button checks both text fields, disables the button and
 * starts a worker thread that runs mLoginRunnable. That runnable shows a progress dialog and signs
 * in through WelvilinAPI. It then passes the token, UID, JWT and username to the native library,
 * stores the user on the application object and opens the main screen. On failure it reads the
 * number after a MUDEXP_ prefix in the exception message to choose a captcha prompt, a plain
 * message or a generic alert, and it enables the button again. The native library is loaded by the
 * companion object and initialised in onCreate with the .conf text kept in default shared
 * preferences, and each successful sign-in refreshes that text from the native side.
 */
package net.welvilin.vpn.ui.login

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.joanzapata.android.iconify.IconDrawable
import com.joanzapata.android.iconify.Iconify

import java.time.Instant
import java.time.ZoneId

import net.welvilin.vpn.MainApplication
import net.welvilin.vpn.R
import net.welvilin.vpn.api.WelvilinAPI
import net.welvilin.vpn.api.WelvilinAPIResp
import net.welvilin.vpn.main.MainConfSync
import net.welvilin.vpn.main.MainFirewallBypass
import net.welvilin.vpn.main.MainLogger
import net.welvilin.vpn.ui.main.Main
import net.welvilin.vpn.ui.signup.SignUp
import net.welvilin.vpn.util.EdgeToEdgeHelper

/**
 * The activity is its own click listener, and only the login button registers it, so onClick does
 * not check which view was tapped.
 */
class Login : AppCompatActivity(), View.OnClickListener {
    /**
     * A new instance is assigned on every login attempt, on the login worker thread.
     */
    private lateinit var mApiUserInfo: WelvilinAPI
    /**
     * A new instance is assigned on every attempt, on the separate thread that fetches the static
     * nodes.
     */
    private lateinit var mApiStaticNodes: WelvilinAPI
    private val mFirewallBypass = MainFirewallBypass.getInstance()
    private val mLogger = MainLogger.getInstance()
    private val mConfSync = MainConfSync.getInstance()
    /**
     * Runs on the worker thread started by onClick, so the API and JNI calls stay off the UI
     * thread. All widget and dialog work inside it goes through runOnUiThread or a main-looper
     * Handler.
     */
    private val mLoginRunnable: Runnable = object : Runnable {
        private fun saveConfFromString(conf: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this@Login)
            val editor = prefs.edit()

            // This is the same key that getConfFile reads, so the saved text reaches JniLibInit
            // the next time this activity is created.
            editor.putString(".conf", conf)
            editor.apply()
        }

        private fun saveConf() {
            // A null result from the native side leaves whatever text was saved earlier in
            // preferences.
            val conf = JniReadConfFile()
            if (conf != null) {
                mLogger.i("Saving .conf file into preferences...")
                saveConfFromString(conf)
            } else {
                mLogger.w("MUDEXP_00242: Failed to read the .conf file")
            }
        }

        private fun handleUserNotifications(resp: WelvilinAPIResp) {
            if (resp.user != null && resp.user.notifications != null) {
                val notifications = resp.user.notifications

                for (notification in notifications) {
                    try {
                        // The epoch seconds are turned into a local date-time in the device's
                        // zone. A level 1 note with message "x" becomes "<time> [WARN] x". A level
                        // outside 0 to 2 gets no tag, which leaves two spaces before the message.
                        var msg = Instant.ofEpochSecond(notification.created_epoch.toLong()).atZone(ZoneId.systemDefault()).toLocalDateTime().toString() + " "
                        if (notification.level == 0) msg = "$msg[ERROR]"
                        else if (notification.level == 1) msg = "$msg[WARN]"
                        else if (notification.level == 2) msg = "$msg[INFO]"
                        msg = "$msg ${notification.msg}"

                        (application as MainApplication).addWelvilinNotification(msg)
                    } catch (e: Exception) {
                        mLogger.e("MUDEXP_00296: Failed to add the user notification.", e)
                    }
                }
            }
        }

        private fun fetchUserInfo(username: String, password: String) {
            mApiUserInfo = WelvilinAPI(applicationContext)

            // Signin
            val resp = mApiUserInfo.signin(username, password, false)

            // The token and the autologin flag go to the native side only when "remember me" is
            // checked.
            if (mRememberMe.isChecked) {
                JniSetParam("mudrun.autologin", "on")
                JniSetParam("mudrun.token_v3", resp.user.token_v3)
            }
            // A UID of zero or below is not passed on, so the native side keeps its previous
            // value.
            if (resp.user.uid > 0) JniSetUID(resp.user.uid)

            JniSetParam("mudrun.jwt", resp.user.jwt)
            JniSetParam("mudrun.username", username)

            handleUserNotifications(resp)

            // This runs after the sign-in parameters are set, so the .conf text read back from the
            // native side comes after them.
            saveConf()
        }

        private fun fetchStaticNodes() {
            mApiStaticNodes = WelvilinAPI(applicationContext)

            // Initialize the staticnodes
            mApiStaticNodes.loadStaticNodesFromWeb()
            // The web load runs first, so both the parsed response for the application and the raw
            // text for the native library come from the file as it stands after that load.
            setApiStaticNodes(mApiStaticNodes.loadStaticNodesFromFile())
            JniSetStaticNodes(mApiStaticNodes.readStaticNodesRawFromFile())
        }

        private fun moveToMainView() {
            val togoMain = Intent(this@Login, Main::class.java)
            // The login activity is not finished here, so it stays in the back stack.
            togoMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(togoMain)

            mLogger.i("UI: Moving to the main view")
        }

        // The five characters after "MUDEXP_" are parsed. For "MUDEXP_00302: ..." the substring is
        // "00302", which gives 302. A null message, a missing prefix, a message shorter than
        // twelve characters or non-digits all give -1.
        private fun getMudExpNumber(e: Exception): Int {
            val msg = e.message ?: return -1

            if (!msg.startsWith("MUDEXP_")) return -1

            return try {
                msg.substring(7, 12).toInt()
            } catch (e: Exception) {
                -1
            }
        }
        
        private fun enableLoginButton() {
            runOnUiThread {
                mLogin.isEnabled = true
            }
        }

        private fun alertMudExpNumber(e: Exception) {
            // The whole exception message is shown, prefix included.
            alertMessage(e.message)
        }

        private fun alertSignInCaptcha(e: Exception) {
            runOnUiThread {
                val dialogBuilder = AlertDialog.Builder(this@Login)
                dialogBuilder.setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.signin_captcha))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                        val intent = Intent(Intent.ACTION_VIEW,
                            Uri.parse(mFirewallBypass.U("https://vpn-service.example/signin_captcha"))
                        )
                        // The failure to start the view intent, for example when no app can open
                        // it, is only logged, and the dialog is still dismissed.
                        try {
                            this@Login.startActivity(intent)
                        } catch (e: Exception) {
                            mLogger.e("MUDEXP_00303: Failed to open URL.", e)
                        }
                        dialog.dismiss()
                    }

                val alert = dialogBuilder.create()

                // The dialog is not shown on an activity that is already finishing.
                if (!isFinishing) {
                    alert.show()
                }
            }
        }

        // The text fields are read from this worker thread, before the dialog is posted.
        override fun run() {
            val username = mUsername.text.toString()
            val password = mPassword.text.toString()

            // The dialog is posted to the main looper, so it may appear a little after the network
            // work begins.
            showConnectingDialog()

            // setUserInfo and the move to the main view run only if fetchUserInfo returns without
            // throwing.
            try {
                // Show the username on the log
                mLogger.i("Username: $username")

                // Fetch UID from the server
                fetchUserInfo(username, password)

                // Store our username/password into application
                setUserInfo(username, password, mRememberMe.isChecked)

                // Run the fetchStaticNodes with separate Thread
                Thread {
                    // A failure here is only logged, so the main view opens whether or not the
                    // static nodes arrive.
                    try {
                        fetchStaticNodes()
                    } catch(e: Exception) {
                        mLogger.w("MUDEXP_00348: Failed to fetch the staticnodes: $e")
                    }
                }.start()

                // Move to Main view
                moveToMainView()

            } catch (e: Exception) {
                // Code 302 leads to the captcha prompt, code 2 shows the server's message as it
                // is, and everything else, including -1, gets a generic alert and an error log.
                when (getMudExpNumber(e)) {
                    302 -> alertSignInCaptcha(e)
                    2 -> alertMudExpNumber(e)
                    else -> {
                        alertMessage("MUDEXP_00137: Unexpected exception: $e")
                        mLogger.e("MUDEXP_00137: Unexpected exception: $e", e)
                    }
                }

                // The button is enabled again only after a failure. After a success it stays
                // disabled while the main view opens.
                enableLoginButton()
            }

            // This runs on both the success path and the failure path, because the catch block
            // does not rethrow.
            dismissConnectingDialog()
        }

    }
    /**
     * It holds the most recent login thread, so onClick can interrupt it before starting a new
     * one.
     */
    private var mLoginThread: Thread? = null
    private var mLoginDialog: ProgressDialog? = null
    private lateinit var mUsername: TextView
    private lateinit var mPassword: TextView
    private lateinit var mRememberMe: CheckBox
    private lateinit var mLogin: Button

    /**
     * Any exception while building or showing the dialog is swallowed. The OK button has an empty
     * listener, and the dialog closes on the tap.
     */
    private fun alertMessage(msg: String?) {
        runOnUiThread {
            try {
                val dialogBuilder = AlertDialog.Builder(this@Login)
                dialogBuilder.setTitle(getString(R.string.warning))
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    }

                val alert = dialogBuilder.create()

                if (!isFinishing) {
                    alert.show()
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun getConfFile(): String? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Returns an empty string when no .conf text has been saved yet.
        return prefs.getString(".conf", "")
    }

    private fun initJNI() {
        JniLibInit(applicationContext.filesDir.absolutePath, getConfFile(), 5)
    }

    companion object {
        // Load the 'welvilin_android' native library.
        init {
            // Runs once when the companion object is initialised, before any external function of
            // this class is called.
            System.loadLibrary("welvilin_android")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable edge-to-edge display
        EdgeToEdgeHelper.enableEdgeToEdge(this)

        setContentView(R.layout.login)

        // Apply window insets to prevent content from being drawn under system bars
        val rootView = findViewById<View>(android.R.id.content)
        if (rootView != null) {
            EdgeToEdgeHelper.applyWindowInsets(rootView)
        }

        // Runs before the widgets are looked up, so the native library is set up before any login
        // can start.
        initJNI()

        // Set UserInfo
        mUsername = findViewById(R.id.username)
        mPassword = findViewById(R.id.password)
        mRememberMe = findViewById(R.id.remember_me)

        // Login
        mLogin = findViewById(R.id.login)
        mLogin.setOnClickListener(this)

        // Set HTML texts
        findViewById<TextView>(R.id.login_bottom_menus).apply {
            // The string is rendered as HTML, and LinkMovementMethod makes the links in it
            // clickable.
            this.text = Html.fromHtml(getString(R.string.login_bottom_menus))
            this.movementMethod = LinkMovementMethod.getInstance()
        }

        mLogger.i("Show sign-in screen letting user put ID/PWD")
    }

    private fun getBypassFirewallIcon(): Drawable {
        // The same icon is used either way, and only its colour shows the mode: red when on, light
        // grey when off.
        return if (getFirewallBypassMode()) {
            IconDrawable(this, Iconify.IconValue.fa_fire)
                .colorRes(R.color.red)
                .actionBarSize()
        } else {
            IconDrawable(this, Iconify.IconValue.fa_fire)
                .colorRes(R.color.grey_light)
                .actionBarSize()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.login, menu)

        val addIcon =
            IconDrawable(this, Iconify.IconValue.fa_plus)
                .colorRes(R.color.grey_light)
                .actionBarSize()

        menu.findItem(R.id.menu_signup).icon = addIcon
        menu.findItem(R.id.menu_bypass_firewall).icon = getBypassFirewallIcon()

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            R.id.menu_signup -> {
                startActivity(Intent(this, SignUp::class.java))
                return true
            }

            // After the toggle, control falls through to super, so the result comes from the base
            // class rather than true.
            R.id.menu_bypass_firewall -> {
                setFirewallBypassMode(!getFirewallBypassMode())
                item.icon = getBypassFirewallIcon()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The username is checked first, so only one toast shows when both fields are empty.
     */
    private fun validateUsernamePassword(): Boolean {
        val username = mUsername.text.toString()
        val password = mPassword.text.toString()

        if (username.isEmpty()) {
            runOnUiThread {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.login_empty_username),
                    Toast.LENGTH_LONG
                ).show()
            }
            return false
        }

        if (password.isEmpty()) {
            runOnUiThread {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.login_empty_password),
                    Toast.LENGTH_LONG
                ).show()
            }
            return false
        }
        return true
    }

    override fun onClick(v: View) {
        try {
            if (validateUsernamePassword()) {
                // A new thread is made on each valid tap. The button is disabled before the thread
                // starts, so another tap cannot start one until a failure enables the button
                // again.
                if (mLoginThread != null) mLoginThread!!.interrupt()

                mLogin.isEnabled = false

                mLoginThread = Thread(mLoginRunnable)
                mLoginThread!!.start()
            }
        } catch (e: Exception) {
            mLogger.e("MUDEXP_00013: Exception: $e", e)
        }
    }

    // Dismiss the "Connecting... Please wait" dialog box
    private fun dismissConnectingDialog() {
        // The null check runs on the main thread. The field is cleared only when the dialog was
        // still showing.
        Handler(Looper.getMainLooper()).post {
            if (mLoginDialog != null) {
                if (mLoginDialog!!.isShowing) {
                    mLoginDialog!!.dismiss()
                    mLoginDialog = null
                }
            }
        }
    }

    private fun showConnectingDialog() {
        Handler(Looper.getMainLooper()).post {
            // The dialog is indeterminate. Because it is cancelable, the back key can close it
            // without stopping the login thread.
            mLoginDialog = ProgressDialog.show(
                this,
                getString(R.string.login_dialog_title),
                getString(R.string.login_dialog_msg),
                true
            )
            // The dialog is made cancelable here, on the main thread, right after it is created.
            mLoginDialog!!.setCancelable(true)
        }
    }

    /**
     * Exceptions are swallowed, so a failure to store the user does not stop the login flow.
     */
    fun setUserInfo(username: String, password: String, rememberMe: Boolean) {
        try {
            (application as MainApplication).setUserInfo(username, password, rememberMe)
        } catch (e: Exception) {
        }
    }

    private fun getFirewallBypassMode(): Boolean {
        return mFirewallBypass.mode
    }

    private fun setFirewallBypassMode(v: Boolean) {
        try {
            // The shared mode is set before the toast is posted. The native call below runs even
            // if this block throws.
            mFirewallBypass.mode = v
            if (v) {
                runOnUiThread {
                    Toast.makeText(
                        this@Login,
                        getString(R.string.logo_firewall_bypass_mode_enabled),
                        Toast.LENGTH_LONG
                    ).show()
                }

            } else {
                runOnUiThread {
                    Toast.makeText(
                        this@Login,
                        getString(R.string.logo_firewall_bypass_mode_disabled),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } catch (e: Exception) {

        }
        JniSetFirewallBypassMode(v)
    }

    /**
     * Called from the static-nodes thread. Failures are swallowed there, so they never reach that
     * thread's own catch.
     */
    fun setApiStaticNodes(resp: WelvilinAPIResp) {
        try {
            (application as MainApplication).setApiStaticNodes(resp)
        } catch (e: Exception) {
        }
    }

    /**
     * These are implemented in the welvilin_android library loaded by the companion object.
     * JniSetParam takes keys such as "mudrun.jwt" and "mudrun.username".
     */
    external fun JniLibInit(rootdir: String?, conf: String?, init_from: Int): Int
    external fun JniReadConfFile(): String?

    external fun JniSetStaticNodes(json: String?)
    external fun JniSetUID(uid: Int)

    external fun JniSetFirewallBypassMode(v: Boolean)

    external fun JniSetParam(key: String?, value: String?): Int

    /**
     * The dialog is dismissed directly rather than posted, so it is gone before the window is torn
     * down.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Make sure the connecting dialog box was destroyed. This runs on the UI thread, so it is
        // dismissed now rather than posted to run after the window is gone.
        mLoginDialog?.dismiss()
        mLoginDialog = null
    }
}
