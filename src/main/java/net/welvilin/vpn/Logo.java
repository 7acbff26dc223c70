/*
 * Splash screen that decides whether to open Main or Login. Unless started with the EXIT extra,
 * which ends the process, it logs the app version, initialises the native library and, after
 * SPLASH_DISPLAY_TIME, runs mFirewallTestRunnable. That runnable probes three TCP endpoints on a
 * background thread and turns on bypass mode in the MainFirewallBypass singleton if any probe
 * fails, a flag every WelvilinAPI built here and in Login reads. It then runs mAutoLoginRunnable
 * on the UI thread, which opens Main in view-recovery mode if WelvilinService runs, or tries
 * native auto-login on another thread and opens Main or falls back to Login.
 */
package net.welvilin.vpn;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainLogger;

public class Logo extends Activity {

	/* Splash screen timer */
	private static final int SPLASH_DISPLAY_TIME = 500;
	/**
	 * Status text, changed only from the UI-thread parts of the two runnables.
	 */
	private TextView mLogoText;
	/**
	 * Both worker threads are interrupted in onDestroy and before being replaced.
	 */
	private Thread mAutoLoginThread;
	private Thread mFirewallTestThread;

	private WelvilinAPI mApiUserInfo;
	private WelvilinAPI mApiStaticNodes;

	// Native functions
	public native int JniLibInit(String dir, String conf);
	public native int JniTryAutoLogin();
	public native String JniGetUsername();
	public native int JniFetchSNodes();

	static {
		System.loadLibrary("welvilin_android");
	}

	/**
	 * A missing package info is swallowed, and only the version log line is skipped.
	 */
	private void printPackageVersion() {
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			LogI("Welvilin for Android: v" + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	private String getConfFile() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		return p.getString(".conf", "");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAutoLoginThread != null)
			mAutoLoginThread.interrupt();
		if (mFirewallTestThread != null)
			mFirewallTestThread.interrupt();
	}

	/**
	 * Finishes the activity, sends the task to the background and then kills the app's own
	 * process; System.exit is reached only if killProcess returns.
	 */
	private void terminateApp() {
		finish();
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * The EXIT check comes before setContentView, so a terminating launch inflates no layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* terminate the application */
		boolean exit = getIntent().getBooleanExtra("EXIT", false);
		if (exit) {
			terminateApp();
			return;
		}

		setContentView(R.layout.logo);

		mLogoText = findViewById(R.id.logoText);

		printPackageVersion();

		/* set log/data path */
		Context ctx = getApplicationContext();
		// Same native initialisation as Login, fed the config text Login saved under ".conf".
		JniLibInit(ctx.getFilesDir().getAbsolutePath(), getConfFile());

		/* check auto-login mode */
		Handler handler = new Handler();
		handler.postDelayed(mFirewallTestRunnable, SPLASH_DISPLAY_TIME);
	}

	/**
	 * Stores the flag in the application object when getApplication is non-null.
	 */
	public void setAutoLoginMode(boolean automode) {
		MainApplication application = (MainApplication)getApplication();
		if (application != null)
			application.setAutoLoginMode(automode);
	}

	/**
	 * Writes the singleton that getFirewallBypassMode in both Login and Logo reads; the only call,
	 * in the firewall test, ever passes true.
	 */
	public void setFirewallBypassMode(boolean bypass) {
		MainApplication application = (MainApplication)getApplication();
		if (application != null)
			MainFirewallBypass.getInstance().setMode(bypass);
	}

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

	/* check whether tcp port is opened */
	private final Runnable mFirewallTestRunnable = new Runnable() {
		// True only when connect completes within timeoutms; a refused connection, a timeout or
		// any other exception gives false.
		public boolean isPortOpen(String host, int port, int timeoutms) {
			try {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), timeoutms);
				socket.close();
				return true;
			} catch(ConnectException e) {
				return false;
			} catch(Exception e) {
				/* we do not expect other kind of exception anyway */
			}
			return false;
		}

		// Runs on the UI thread, so setText is allowed here, while the socket probes go to a new
		// thread because Android forbids network calls on the main thread.
		@Override
		public void run() {
			if (mFirewallTestThread != null)
				mFirewallTestThread.interrupt();
			if (mLogoText != null)
				mLogoText.setText(getString(R.string.logo_checking_firewall));
			mFirewallTestThread = new Thread(new Runnable() {

				private void moveToAutoLoginRunnable() {
					// The auto-login runnable updates mLogoText, so it starts on the UI thread and
					// moves its own work to mAutoLoginThread.
					Logo.this.runOnUiThread(mAutoLoginRunnable);
				}

				@Override
				public void run() {
					// All three probes always run, each waiting up to 1000 ms to connect, so a
					// fully blocked network costs about three seconds before auto-login starts.
					boolean firewallPresent = false;
					if (!isPortOpen("203.0.113.10", 80, 1000)) {
						LogW("Testing to 203.0.113.10:80 failed.");
						firewallPresent = true;
					}
					if (!isPortOpen("203.0.113.20", 10009, 1000)) {
						LogW("Testing to 203.0.113.20:10009 failed.");
						firewallPresent = true;
					}
					if (!isPortOpen("gateway.example", 443, 1000)) {
						LogW("Testing to gateway.example:443 failed.");
						firewallPresent = true;
					}
					// One failed probe is enough to enable bypass; when all succeed the mode is
					// left as it was.
					if (firewallPresent) {
						setFirewallBypassMode(true);
						LogI("Enabled the bypass feature for network firewall.");
					} else
						LogI("Good to go without bypassing the network firewall.");
					/* fetch static nodes since if it's correctly fetched use it instead */
					JniFetchSNodes();
					moveToAutoLoginRunnable();
				}
			});
			mFirewallTestThread.start();
		}
	};

	private final Runnable mAutoLoginRunnable = new Runnable() {

		// Matches by fully qualified class name across every running service the system reports.
		private boolean isMyServiceRunning(Class<?> classz) {
			ActivityManager manager = (ActivityManager) Logo.this.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (classz.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
			return false;
		}

		// An unknown reason is logged and nothing is started. The recovery extra is keyed by the
		// package name, and auto-login mode is stored before Main starts; unlike MoveToLoginView,
		// this does not finish the splash.
		private void MoveToMainView(final String reason) {
			Logo.this.runOnUiThread(new Runnable() {
				public void run() {
					String pkgName = Logo.this.getPackageName();
					Intent intent = new Intent(Logo.this, Main.class);
					if (reason.equals("ServiceIsRunning"))
						intent = intent.putExtra(pkgName + ".VIEWRECOVERY_MODE", true);
					else if (reason.equals("AutoLoginMode"))
						setAutoLoginMode(true);
					else {
						LogW("Unexpected reason: " + reason);
						return;
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		}

		// Passes no username or password and true as the third argument, where Login passes typed
		// credentials and false; failures reach the catch below.
		private void fetchUserInfo() throws Exception {
			mApiUserInfo = new WelvilinAPI(getApplicationContext(),
					getFirewallBypassMode(), getFirewallBypassHostPort());
			mApiUserInfo.signin(null, null, true);
		}

		private void fetchStaticNodes() throws Exception {
			mApiStaticNodes = new WelvilinAPI(getApplicationContext(),
					getFirewallBypassMode(), getFirewallBypassHostPort());
			mApiStaticNodes.staticnodes();
		}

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

		// Finishing the splash keeps back from returning to it, and the fade animations replace
		// the default transition.
		private void MoveToLoginView() {
			Logo.this.runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(Logo.this, Login.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
				}
			});
		}

		// Runs on the UI thread, posted by the firewall thread, so the service check and setText
		// happen there before the network work moves to mAutoLoginThread.
		@Override
		public void run() {
			// If WelvilinService is already running, auto-login is skipped and Main opens in
			// view-recovery mode.
			if (isMyServiceRunning(WelvilinService.class)) {
				MoveToMainView("ServiceIsRunning");
				return;
			}

			if (mAutoLoginThread != null)
				mAutoLoginThread.interrupt();
			if (mLogoText != null)
				mLogoText.setText(getString(R.string.logo_checking_autologin));
			mAutoLoginThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// A result of 0 continues the auto-login; any other value goes straight to
						// Login.
						if (JniTryAutoLogin() == 0) {
							fetchUserInfo();
							fetchStaticNodes();
							LogI("Username: " + JniGetUsername());
							MoveToMainView("AutoLoginMode");
						} else
							MoveToLoginView();
					} catch (Exception e) {
						// Any failure in sign-in or node fetching is logged and falls back to
						// Login.
						LogE("Unexpected exception: " + e.toString(), e);
						MoveToLoginView();
					}
				}
			});
			mAutoLoginThread.start();
		}
	};
}
