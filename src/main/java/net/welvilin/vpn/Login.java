/*
 * Sign-in screen that turns typed credentials into a signed-in session and then opens Main.
 * onCreate first initialises the native library with the app files directory and the config text
 * saved under ".conf" in default preferences. Each tap on the login button disables it and runs
 * the shared mLoginRunnable on a new thread, which signs in, fetches static nodes, hands the
 * credentials to the application and starts Main. With remember-me checked, native params are set
 * and the native config text is written back to ".conf" for the next initJNI. Worker-thread UI
 * changes go through runOnUiThread or a main-looper Handler.
 */
package net.welvilin.vpn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainLogger;

public class Login extends AppCompatActivity implements View.OnClickListener {

	private TextView mUsername;
	private TextView mPassword;
	private CheckBox mRememberMe;
	private Button mLogin;
	private Thread mLoginThread;
	private ProgressDialog mLoginDialog;

	private WelvilinAPI mApiUserInfo;
	private WelvilinAPI mApiStaticNodes;

	/**
	 * Runs on mLoginThread, never on the UI thread, so every dialog or widget change it makes is
	 * posted to the UI thread.
	 */
	private final Runnable mLoginRunnable = new Runnable() {

		// commit writes synchronously, which is acceptable here because this runs on the worker
		// thread; getConfFile reads the same key on the next start.
		private void saveConfFromString(String conf) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Login.this).edit();
			editor.putString(".conf", conf);
			editor.commit();
		}

		// When native code returns null, only a warning is logged and the previously saved ".conf"
		// value stays in place.
		private void saveConf() {
			String conf = Login.this.JniReadConfFile();
			if (conf != null) {
				LogI("Saving .conf file into preferences...");
				saveConfFromString(conf);
			} else {
				LogW("Failed to read the .conf file");
			}
		}

		// Any exception from signin propagates to run's catch, so node fetching and moving to Main
		// are skipped. The token from the response is stored only with remember-me checked, and
		// saveConf runs after the three params are set.
		private void fetchUserInfo(String username, String password) throws Exception {
			mApiUserInfo = new WelvilinAPI(getApplicationContext(),
					getFirewallBypassMode(), getFirewallBypassHostPort());
			WelvilinAPIResp ret = mApiUserInfo.signin(username, password, false);

			if (mRememberMe.isChecked()) {
				JniSetParam("mudrun.autologin", "on");
				JniSetParam("mudrun.username", username);
				JniSetParam("mudrun.token", ret.user.token);
				saveConf();
			}
		}

		// The staticnodes result is not read here; the call matters for the exception it may
		// throw, which aborts the login.
		private void fetchStaticNodes() throws Exception {
			mApiStaticNodes = new WelvilinAPI(getApplicationContext(),
					getFirewallBypassMode(), getFirewallBypassHostPort());
			mApiStaticNodes.staticnodes();
		}

		// Reads the bypass flag that Logo's firewall test stored in the MainFirewallBypass
		// singleton; false when getApplication returns null.
		private boolean getFirewallBypassMode() {
			MainApplication application = (MainApplication)getApplication();
			if (application != null)
				return MainFirewallBypass.getInstance().getMode();
			return false;
		}

		private String getFirewallBypassHostPort() {
			// No bypass proxy in this version: MainFirewallBypass renames the API domain instead.
			return null;
		}

		private void moveToMainView() {
			Intent intent = new Intent(Login.this, Main.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		// Extracts the five digits after the prefix, e.g. "MUDEXP_00002: ..." gives substring
		// "00002" and so 2. A message too short for the substring, such as "MUDEXP_12", or with
		// non-digits there throws inside the try and yields -1.
		private int getMudExpNumber(Exception e) {
			String message = e.getMessage();
			if (message == null)
				return -1;
			if (!message.startsWith("MUDEXP_"))
				return -1;
			try {
				return Integer.parseInt(message.substring(7, 12));
			} catch (Exception e2) { /* fall through */ }
			return -1;
		}

		// The dialog is built on the UI thread and shown only while the activity is not finishing,
		// so no window is attached to a closing activity; the empty listener still lets the
		// positive button dismiss the dialog.
		private void alertMessage(final String msg) {
			Login.this.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
					builder.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
							/* make the alert button closable */
						}
					});
					AlertDialog alert = builder.create();
					if (!Login.this.isFinishing())
						alert.show();
				}
			});
		}

		// Called only on failure; after a successful login the button stays disabled while Main
		// starts.
		private void enableLoginButton() {
			Login.this.runOnUiThread(new Runnable() {
				public void run() {
					mLogin.setEnabled(true);
				}
			});
		}

		// Shows the raw exception message, prefix and number included.
		private void alertMudExpNumber(Exception e) {
			alertMessage(e.getMessage());
		}

		// The connecting dialog is posted before any network call, and dismissConnectingDialog
		// runs after the try/catch, so it is dismissed on both success and failure.
		@Override
		public void run() {
			/* fetch user information from edittext */
			String username = mUsername.getText().toString();
			String password = mPassword.getText().toString();

			Login.this.showConnectingDialog();
			try {
				LogI("Username: " + username);
				fetchUserInfo(username, password);

				/* fetch static nodes */
				fetchStaticNodes();

				/* finally set user information */
				setUserInfo(username, password, mRememberMe.isChecked());

				/* move to main view */
				moveToMainView();
			} catch (Exception e) {

				/* Handle MUDEXP_00002 separately */
				if (getMudExpNumber(e) == 2)
					alertMudExpNumber(e);
				else {
					// Covers every other exception, including MUDEXP messages with any number but
					// 2; toString adds the exception class name to the text.
					alertMessage("Unexpected exception: " + e.toString());
					LogE("Unexpected exception: " + e.toString(), e);
				}

				/* we failed to login. Enable the LOGIN button for next trying */
				enableLoginButton();
			}
			Login.this.dismissConnectingDialog();
		}
	};


	/**
	 * Implemented in the library loaded by the static block below, which runs when the class loads
	 * and so before any of these calls.
	 */
	public native int JniLibInit(String dir, String conf);
	public native int JniSetParam(String param, String val);
	public native String JniReadConfFile();

	static {
		System.loadLibrary("welvilin_android");
	}

	/**
	 * Returns an empty string when nothing has been saved yet, e.g. on first launch.
	 */
	private String getConfFile() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		return p.getString(".conf", "");
	}

	/**
	 * Must run before the login thread calls JniSetParam or JniReadConfFile.
	 */
	private void initJNI() {
		/* set .conf file path */
		Context ctx = getApplicationContext();
		JniLibInit(ctx.getFilesDir().getAbsolutePath(), getConfFile());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		/* must init JNI */
		initJNI();

		/* init layout items */
		mUsername = findViewById(R.id.username);
		mPassword = findViewById(R.id.password);
		mRememberMe = findViewById(R.id.remember_me);
		mLogin = findViewById(R.id.login);
		mLogin.setOnClickListener(this);

		LogI("Show sign-in screen letting user put ID/PWD");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		IconDrawable iconSignUp = new IconDrawable(this, Iconify.IconValue.fa_plus)
		.colorRes(R.color.grey_light)
		.actionBarSize();
		MenuItem signup_item = menu.findItem(R.id.menu_signup);
		signup_item.setIcon(iconSignUp);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_signup:
			Intent intent = new Intent(this, SignUp.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Each tap starts a fresh thread running the same mLoginRunnable; the earlier thread, if any,
	 * is interrupted first, and the button stays disabled until a failure re-enables it.
	 */
	@Override
	public void onClick(View v) {
		try {
			if (mLoginThread != null)
				mLoginThread.interrupt();
			mLogin.setEnabled(false);
			mLoginThread = new Thread(mLoginRunnable);
			mLoginThread.start();
		} catch(Exception e) {
			LogE("MUDEXP_00013: Exception: " + e.toString(), e);
		}
	}

	/* Message the user the tries to connecting to the network */
	private void dismissConnectingDialog() {
		// Posted to the main looper because it is called from the worker thread; posts from one
		// thread run in order, so this runs after the show posted earlier.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (mLoginDialog != null && mLoginDialog.isShowing()) {
					mLoginDialog.dismiss();
					mLoginDialog = null;
				}
			}
		});
	}

	/**
	 * Posted for the same reason; setCancelable lets the back key close the spinner while the
	 * login thread keeps going.
	 */
	private void showConnectingDialog() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				mLoginDialog = ProgressDialog.show(
						Login.this, getString(R.string.login_dialog_title),
						getString(R.string.login_dialog_msg), true);
				mLoginDialog.setCancelable(true);
			}
		});
	}

	/**
	 * Stores the credentials and remember-me choice in the application object; nothing is stored
	 * when getApplication returns null.
	 */
	public void setUserInfo(String username, String password, boolean rememberme) {
		MainApplication application = (MainApplication)getApplication();
		if (application != null)
			application.setUserInfo(username, password, rememberme);
	}

	/**
	 * The logging helpers write through the MainLogger singleton, and only when getApplication
	 * returns non-null.
	 */
	public void LogI(String text) {
		MainApplication application = (MainApplication)getApplication();
		if (application != null)
			MainLogger.getInstance().i(text);
	}

	public void LogE(String text, Throwable t) {
		MainApplication application = (MainApplication)getApplication();
		if (application != null)
			MainLogger.getInstance().e(text, t);
	}

	public void LogW(String text) {
		MainApplication application = (MainApplication)getApplication();
		if (application != null)
			MainLogger.getInstance().w(text);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// On the UI thread already: dismissed now, not posted to run after the window is gone.
		if (mLoginDialog != null) {
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}
	}
}
