/*
 * Runs the sign-up screen. It collects a username, password and email, then submits them on a
 * background thread while a progress dialog is shown. On a response with status 200 the thread
 * signs in, loads static nodes, stores the credentials in the application object, shows the
 * server's message and opens Main with the credentials as extras. Any other status, or any
 * exception, re-enables the button and shows an error toast. Only one request thread is tracked: a
 * new click or onDestroy interrupts the previous one.
 */
package net.welvilin.vpn.ui.signup

import android.content.Intent
import android.os.Bundle
import android.app.ProgressDialog
import android.text.Html
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import net.welvilin.vpn.MainApplication
import net.welvilin.vpn.R
import net.welvilin.vpn.api.WelvilinAPI
import net.welvilin.vpn.api.WelvilinAPIResp
import net.welvilin.vpn.main.MainLogger
import net.welvilin.vpn.ui.main.Main
import net.welvilin.vpn.util.EdgeToEdgeHelper

class SignUp : AppCompatActivity(), View.OnClickListener {
    private lateinit var mUsername: EditText
    private lateinit var mPassword: EditText
    private lateinit var mEmail: EditText
    private lateinit var mSignUpButton: Button
    /**
     * Holds the most recent sign-up thread; each click replaces it, and onDestroy interrupts it.
     */
    private var mThread: Thread? = null
    private val mLogger = MainLogger.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EdgeToEdgeHelper.enableEdgeToEdge(this)
        setContentView(R.layout.signup)

        // Apply window insets to content view
        findViewById<android.view.View>(android.R.id.content)?.let {
            EdgeToEdgeHelper.applyWindowInsets(it)
        }

        val viewAgreement = findViewById<TextView>(R.id.signup_agreement)
        // The agreement string is rendered as HTML, and LinkMovementMethod makes its links respond
        // to taps.
        viewAgreement.text = Html.fromHtml(getString(R.string.agreement))
        viewAgreement.movementMethod = LinkMovementMethod.getInstance()

        mUsername = findViewById(R.id.username)
        mPassword = findViewById(R.id.password)
        mEmail = findViewById(R.id.email)
        mSignUpButton = findViewById(R.id.signup)
        mSignUpButton.setOnClickListener(this)

        val viewShowPassword = findViewById<CheckBox>(R.id.show_password)
        // Both branches keep TYPE_CLASS_TEXT and only swap the password variation, so the field
        // stays a text field while visibility changes.
        viewShowPassword.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // The visible-password variation shows the text and keeps the text class
                mPassword.inputType =
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            } else {
                mPassword.inputType =
                    InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            }
        }
    }

    override fun onDestroy() {
        // Interrupts any in-flight sign-up thread and drops the reference before the activity is
        // torn down.
        mThread?.interrupt()
        mThread = null

        super.onDestroy()
    }

    override fun onClick(v: android.view.View) {
        // Disabled to block repeat submits; only the failure paths enable it again, because on
        // success the screen moves on to Main.
        mSignUpButton.isEnabled = false
        val dialog = ProgressDialog.show(
            this, getString(R.string.signup_dialog_title),
            getString(R.string.signup_dialog_msg), true
        )
        // The user can dismiss the dialog with back; no cancel listener is set, so that does not
        // stop the running thread.
        dialog.setCancelable(true)

        // A still-running earlier thread is interrupted before the field is pointed at the new
        // one.
        mThread?.interrupt()
        mThread = Thread {
            try {
                // The request runs off the main thread, so these helpers post their toasts through
                // runOnUiThread.
                fun showOkToast(resp: WelvilinAPIResp) {
                    runOnUiThread {
                        Toast.makeText(
                            this@SignUp,
                            resp.info, Toast.LENGTH_LONG
                        ).show()
                    }
                }

                fun showErrorToast(resp: WelvilinAPIResp) {
                    runOnUiThread {
                        Toast.makeText(
                            this@SignUp,
                            resp.error, Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // Reads the fields from the worker thread and calls signup. It then parses the
                // reply from the same api instance, so getJSONObject has to follow signup on that
                // instance.
                fun signup(): WelvilinAPIResp {
                    val username = mUsername.text.toString()
                    val password = mPassword.text.toString()
                    val email = mEmail.text.toString()
                    val api = WelvilinAPI(applicationContext)
                    api.signup(username, password, email)
                    return api.getJSONObject(WelvilinAPIResp::class.java) as WelvilinAPIResp
                }

                // Credentials travel under package-prefixed keys with AUTOLOGIN set to false.
                // FLAG_ACTIVITY_NEW_TASK is added to the intent before it is started.
                fun changeToMainView() {
                    val intent =
                        Intent(this@SignUp, Main::class.java)
                            .putExtra(packageName + ".USERNAME", mUsername.text.toString())
                            .putExtra(packageName + ".PASSWORD", mPassword.text.toString())
                            .putExtra(packageName + ".AUTOLOGIN", false)
                            .also { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    startActivity(intent)
                }

                // Signs in with the just-registered credentials, passing false as the third
                // argument.
                fun fetchUserInfo() {
                    val username = mUsername.text.toString()
                    val api = WelvilinAPI(applicationContext)
                    api.signin(
                        username, mPassword.text.toString(),
                        false
                    )
                }

                fun fetchStaticNodes() {
                    val api = WelvilinAPI(applicationContext)
                    api.loadStaticNodesFromWeb()
                }

                // Errors here are swallowed so the toast and navigation still happen.
                fun setUserInfo() {
                    try {
                        val app = application as MainApplication
                        app.setUserInfo(
                            mUsername.text.toString(),
                            mPassword.text.toString(),
                            false
                        )
                    } catch (e: Exception) {
                        // Ignore
                    }
                }

                // Only status 200 counts as success; a reply with, say, status 400 takes the else
                // branch and shows resp.error.
                val resp = signup()
                if (resp.status == 200) {
                    // Steps run in this order. If sign-in or node loading throws, control jumps to
                    // the catch block and the remaining steps are skipped.
                    fetchUserInfo()
                    fetchStaticNodes()
                    setUserInfo()
                    showOkToast(resp)
                    changeToMainView()
                } else {
                    dialog.dismiss()
                    runOnUiThread { mSignUpButton.isEnabled = true }
                    showErrorToast(resp)
                    // Leaves the thread lambda early; the dialog was already dismissed just above,
                    // so the final dismiss is skipped.
                    return@Thread
                }
            } catch (e: Exception) {
                // Failures in any step are logged and shown, the button is enabled again, and
                // execution continues to dismiss the dialog.
                mLogger.e("MUDEXP_00012: Got " + e, e)
                runOnUiThread {
                    mSignUpButton.isEnabled = true
                    Toast.makeText(this@SignUp, getString(R.string.signup_failed, e.message), Toast.LENGTH_LONG).show()
                }
            }
            // Reached after the success branch and after a caught exception.
            dialog.dismiss()
        }

        mThread?.start()
    }
}
