/*
 * Runs the app's main screen: onCreate sets up the drawer, the tab fragment and the native
 * library, then the connect button drives the VPN service through intents and a binding. A click
 * checks the node mode and picked SIDs through JniGetParam, asks the system for VPN consent, and
 * onActivityResult then starts and binds WelvilinService. The service reports back through
 * ConnectResultReceiver, whose result codes set the button text or raise dialogs that stop the
 * service. A background MainUserAndNodesFetcher loop, woken by volatile flags that
 * notifyUserAndNodes sets, reloads user info and static nodes and stamps mUserAndNodesSyncEpoch
 * for readers of the getters.
 */
package net.welvilin.vpn.ui.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.io.File;
import java.util.Locale;

import net.welvilin.vpn.MainApplication;
import net.welvilin.vpn.WelvilinService;
import net.welvilin.vpn.R;
import net.welvilin.vpn.api.WelvilinAPI;
import net.welvilin.vpn.api.WelvilinAPIResp;
import net.welvilin.vpn.main.MainConfSync;
import net.welvilin.vpn.main.MainLogger;
import net.welvilin.vpn.ui.logo.Logo;
import net.welvilin.vpn.ui.pref.Preferences;
import net.welvilin.vpn.util.EdgeToEdgeHelper;

/**
 * Main screen: hosts the tab fragment and the navigation drawer, starts and stops WelvilinService,
 * and keeps user info and static nodes loaded on a background thread.
 */
public class Main extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Logger shared by the activity, its receivers and the fetcher thread.
	 */
	private MainLogger mLogger = MainLogger.getInstance();
	private MainConfSync mConfSync = MainConfSync.getInstance();

	// UI elements
	private ActionBarDrawerToggle mActionBarDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private NavigationView mNavigationView;
	private Button mConnect;

	/**
	 * Written only by the fetcher thread and read by UI code through getUserInfo and
	 * getStaticNodes; volatile so a reader on another thread sees the latest reference. Both stay
	 * null until a pass has loaded the cached files.
	 */
	private volatile WelvilinAPIResp mUserInfo, mStaticNodes;

	/**
	 * Set by notifyUserAndNodes to make the next fetcher pass sign in and download nodes; the
	 * fetcher clears it before it fetches.
	 */
	private volatile boolean mUserAndNodesForce = false;
	private Thread mUserAndNodesThread = null;

	/**
	 * Polled once a second by the fetcher; true means run a pass, and the fetcher sets it back to
	 * false before running one.
	 */
	private volatile boolean mUserAndNodesSyncNeeds = true;
	/**
	 * Wall-clock milliseconds of the last complete pass, 0 until one finishes; a caller can
	 * compare it with a value seen earlier to spot fresh data.
	 */
	private volatile long mUserAndNodesSyncEpoch = 0;

	private static String TAG = "Welvilin";

	static
	{
		// Loads the native library when the class is initialized, before any of the Jni methods
		// below can be called.
		System.loadLibrary("welvilin_android");
	}

	private PreferencesResultReceiver mPreferencesResultReceiver;
	/**
	 * Put into every service intent so WelvilinService can post results; it is built with a null
	 * handler, so results arrive on whatever thread sends them and onReceiveResult moves its work
	 * to the UI thread.
	 */
	public ConnectResultReceiver mConnectResultReceiver;

	public ConnectResultReceiver getConnectResultReceiver() {
		return mConnectResultReceiver;
	}

	//
	// Welvilin class declarations
	//
	private WelvilinService mWelvilinService = null;
	private boolean mWelvilinServiceBound = false;
	/**
	 * On connect, the binder gives direct access to the service so it can be promoted to the
	 * foreground; on disconnect only the bound flag is cleared.
	 */
	private ServiceConnection mWelvilinServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			WelvilinService.WelvilinBinder binder = (WelvilinService.WelvilinBinder) service;
			mWelvilinService = binder.getService();
			mWelvilinServiceBound = true;
			mLogger.i("WelvilinService is connected to the main activity.");
			bringServiceToForeground();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mLogger.i("WelvilinService is disconnected from the main activity.");
			mWelvilinServiceBound = false;
		}
	};

	/**
	 * Scans the running services reported by ActivityManager for one whose class name matches and
	 * that runs in the foreground; Integer.MAX_VALUE puts no limit on the list length.
	 */
	public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				if (service.foreground) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called once the binding is up. It does nothing when there is no service reference or the
	 * service already runs in the foreground, so repeated bindings do not promote it twice;
	 * otherwise it sends a FOREGROUND intent and then asks the bound service to make itself
	 * foreground.
	 */
	private void bringServiceToForeground() {
		if (mWelvilinService == null) {
			mLogger.w("WelvilinService is null.");
			return;
		}
		if (isServiceRunningInForeground(this.getApplicationContext(), WelvilinService.class)) {
			mLogger.i("WelvilinService is already in the foreground.");
			return;
		}
		/* This is where actually the service becomes a foreground service  */
		ContextCompat.startForegroundService(this, getServiceIntentForForeground());
		mWelvilinService.makeForeground();
		mLogger.i("Completed to make WelvilinService foreground.");
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
	 * mWelvilinServiceConnection.
	 */
	private void bindWelvilinService() {
		final Context applicationContext = this.getApplicationContext();
		mLogger.i("Trying to bind with WelvilinService.");
		final Intent welvilinServiceIntent = new Intent(applicationContext, WelvilinService.class);
		this.bindService(welvilinServiceIntent, mWelvilinServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Guarded by the bound flag, because unbinding a connection that is not bound throws
	 * IllegalArgumentException.
	 */
	private void unbindWelvilinService() {
		if (mWelvilinServiceBound) {
			mLogger.i("Trying to unbind WelvilinService.");
			this.unbindService(mWelvilinServiceConnection);
			mWelvilinServiceBound = false;
			mLogger.i("Completed to unbind WelvilinService.");
		}
	}

	/**
	 * Posted to the main looper so the start and the bind run in that order on the UI thread
	 * whatever thread calls this; the started service outlives the binding, which only serves
	 * bringServiceToForeground.
	 */
	private void startWelvilinService() {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> {
			startService(getServiceIntent());
			bindWelvilinService();
		});
	}

	/**
	 * Sends a DISCONNECT action through startService rather than calling stopService, so the
	 * service runs its own shutdown, then drops the binding.
	 */
	private void stopWelvilinService() {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> {
			startService(getServiceIntentForDisconnect());
			unbindWelvilinService();
		});
	}

	/**
	 * Force is set before the wake flag, so the pass that wakes on the second write also sees the
	 * first.
	 */
	public void notifyUserAndNodes() {
		mLogger.i("Notify that we need to update the userinfo and staticnodes.");
		mUserAndNodesForce = true;
		mUserAndNodesSyncNeeds = true;
	}

	private int n_backpressed = 0;
	/**
	 * The first press in a resumed session shows a toast; the second moves the task to the
	 * background instead of finishing. onResume resets the count to 0.
	 */
	private void handleBackPressed() {
		if (n_backpressed < 1) {
			n_backpressed++;
			Toast.makeText(this, getString(R.string.main_back_again), Toast.LENGTH_LONG).show();
		} else {
			moveTaskToBack(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// check the preference to update the userinfo and nodes (forcibly)
		if (this.getRefreshUserinfo()) {
			notifyUserAndNodes();
		}
		// handle connect button again
		handleConnectButton();

		// clear the backpress counter
		n_backpressed = 0;
	}

	/**
	 * Both loaders read the cached files through a fresh WelvilinAPI and may throw; the fetcher
	 * thread is their only caller.
	 */
	private void loadUserInfo() throws Exception {
		mUserInfo = (new WelvilinAPI(this.getApplicationContext())).loadUserInfoFromFile();
	}

	private void loadStaticNodes() throws Exception {
		mStaticNodes = (new WelvilinAPI(this.getApplicationContext())).loadStaticNodesFromFile();
	}

	public long getUserAndNodesSyncEpoch() {
		return mUserAndNodesSyncEpoch;
	}

	public WelvilinAPIResp getUserInfo() {
		return mUserInfo;
	}

	public WelvilinAPIResp getStaticNodes() {
		return mStaticNodes;
	}

	/**
	 * Stores the native configuration under the .conf key, which onCreate hands back to JniLibInit
	 * on the next start; commit writes synchronously. A null result leaves the stored value as it
	 * was.
	 */
	private void saveConf() {
		final String conf = JniReadConfFile();

		// Saving the conf data into the preferences manager
		if (null != conf) {
			mLogger.i("Saving .conf file into preferences (MAIN): " + conf);

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putString(".conf", conf);

			prefsEditor.commit();
		}
	}

	/**
	 * Returns the stored configuration, or an empty string before any save and after logout.
	 */
	private String getConfFile() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(".conf", "");
	}

	/**
	 * Reached when Main is launched with the EXIT extra: it sends the disconnect, finishes, and
	 * relaunches Logo in a cleared task with EXIT set, so Logo decides what the flag does there.
	 */
	private void terminateApp() {
		try {
			stopWelvilinService();
		} catch (Exception e) {
			mLogger.w("MUDEXP_00031: Exception: " + e.toString());
		}
		finish();

		final Intent intent = new Intent(getApplication(), Logo.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("EXIT", true);
		startActivity(intent);
	}

	private void printPackageVersion() {
		try {
			final String packageName = this.getPackageName();
			final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packageName, 0);
			final String version = packageInfo.versionName;
			mLogger.i("Welvilin for Android: v" + version);
		} catch (PackageManager.NameNotFoundException e) {
			mLogger.w("MUDEXP_00128: Failed to find the package version: " + e.toString());
		} catch (Exception e) {
			mLogger.e("MUDEXP_00129: Unexpected exception: " + e.toString(), e);
		}
	}

	/**
	 * Opens the link in whatever activity handles ACTION_VIEW; if none exists or the start fails,
	 * it logs and shows a toast.
	 */
	private void openDrawerMenuURL(String urlStr) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
		try {
			startActivity(intent);
		} catch (Exception e) {
			mLogger.e("MUDEXP_00289: Failed to open URL.", e);
			Toast.makeText(this, getString(R.string.failed_to_open_url), Toast.LENGTH_LONG).show();
			return;
		}
	}

	private void saveConfFromString(String key, String conf) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(key, conf);
		prefsEditor.commit();
	}

	/**
	 * Restarts Main in a cleared task with EXIT set, so the new instance's onCreate goes straight
	 * to terminateApp.
	 */
	private void clearAllActivity() {
		final Intent intent = new Intent(getApplication(), Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("EXIT", true);
		startActivity(intent);
	}

	/**
	 * Empties the three stored values and the native cached files before the restart, so the next
	 * start finds no configuration, user info or nodes.
	 */
	private void doLogout(String message) {
		mLogger.i("Logout and terminate the program");
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		saveConfFromString(".conf", "");
		saveConfFromString(".staticnodes", "");
		saveConfFromString(".userinfo", "");
		JniRemoveCachedFiles();
		clearAllActivity();
	}

	/**
	 * Catches any Throwable so a failing report cannot crash the dialog callback.
	 */
	public void toggleSendProblemReport(String reason) {
		try {
			final MainApplication mainApplication = (MainApplication)getApplication();
			if (mainApplication != null) {
				mainApplication.sendProblemReport(reason);
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "MUDEXP_00294: failed to toggle the send-problem-report event.");
		}
	}

	/**
	 * The reason text is read when the positive button is pressed, not when the dialog is built.
	 */
	private void showProblemReportDialog() {
		final LayoutInflater li = getLayoutInflater();
		final View layout = li.inflate(R.layout.main_drawer_problem_report, null);
		EditText edittext = (EditText)layout.findViewById(R.id.pref_pr_reason);
		new MaterialAlertDialogBuilder(this)
				.setTitle(getString(R.string.send_pr))
				.setMessage(getString(R.string.send_pr_confirm))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(layout)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String reason = edittext.getText().toString();
						mLogger.i("MUDEXP_00138: Sending the problem report.");
						toggleSendProblemReport(reason);
						Toast.makeText(Main.this, getString(R.string.send_pr_done), Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Returns the first locale of the current configuration, which the documentation menu compares
	 * against Korean forms.
	 */
	Locale getCurrentLocale(Context context) {
		final Configuration config = context.getResources().getConfiguration();

		return config.getLocales().get(0);
	}

	/**
	 * Wires the drawer toggle and the menu handler; each menu branch closes the drawer except
	 * logout, which restarts the activity instead.
	 */
	private void setDrawerMenu() {
		mNavigationView = (NavigationView) findViewById(R.id.main_nav_view);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);

		mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
		mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
		mActionBarDrawerToggle.syncState();

		//
		// Handle the selection of a menu
		//
		mNavigationView.setNavigationItemSelectedListener(menuItem -> {
			int id = menuItem.getItemId();
			if (id == R.id.main_drawer_menu_my_account) {
				openDrawerMenuURL("https://vpnservice.example/admin/front");
				mDrawerLayout.closeDrawer(GravityCompat.START);
			}
			else if (id == R.id.main_drawer_menu_my_topics) {
				openDrawerMenuURL("https://vpnservice.example/forums/iwrote");
				mDrawerLayout.closeDrawer(GravityCompat.START);
			}
			else if (id == R.id.main_drawer_menu_forums) {
				openDrawerMenuURL("https://forums.vpnservice.example/");
				mDrawerLayout.closeDrawer(GravityCompat.START);
			}
			else if (id == R.id.main_drawer_menu_document) {
				try {
					final Locale curLocale = getCurrentLocale(getApplicationContext());
					mLogger.i("Locale: " + curLocale.toString());
					// Only the exact strings ko and ko_KR pick the Korean page; any other locale,
					// including other Korean regions, gets the English one.
					if ("ko".equals(curLocale.toString()) || "ko_KR".equals(curLocale.toString())) {
						openDrawerMenuURL("https://docs.vpnservice.example/v3/ko/docs/vpn-product/vpn-apps/android/intro");
					}
					else {
						openDrawerMenuURL("https://docs.vpnservice.example/v3/en/docs/vpn-product/vpn-apps/android/intro");
					}
				} catch (Throwable e) {
					mLogger.e("MUDEXP_00344: " + e, e);
				}
				mDrawerLayout.closeDrawer(GravityCompat.START);
			}
			else if (id == R.id.main_drawer_menu_wiki) {
				openDrawerMenuURL("http://wiki.vpnservice.example");
				mDrawerLayout.closeDrawer(GravityCompat.START);
			}
			else if (id == R.id.main_drawer_menu_problem_report) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
				showProblemReportDialog();
			}
			else if (id == R.id.main_drawer_menu_logout) {
				doLogout(getString(R.string.logout_done));
			}
			// Returning true marks every item as handled, listed or not.
			return true;
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//
		// Check if the exit flag is on...
		//
		if (getIntent().getBooleanExtra("EXIT", false)) {
			// An EXIT launch skips all setup, so that instance never sets the receivers, drawer or
			// fetcher thread.
			terminateApp();
			return;
		}

		OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
			@Override
			public void handleOnBackPressed() {
				// Handle the back button event
				handleBackPressed();
			}
		};
		// Registered with this activity as lifecycle owner, so the dispatcher drops the callback
		// when the activity is destroyed.
		getOnBackPressedDispatcher().addCallback(this, callback);

		// Enable EdgeToEdge display
		EdgeToEdgeHelper.enableEdgeToEdge(this);

		// Built before any service intent exists, since getServiceIntent puts
		// mConnectResultReceiver into every one.
		mPreferencesResultReceiver = new PreferencesResultReceiver(null);
		mConnectResultReceiver = new ConnectResultReceiver(null);

		final File dir = this.getApplicationContext().getFilesDir();

		setContentView(R.layout.main);

		// Apply window insets for layouts if needed
		final View rootView = findViewById(android.R.id.content);
		if (rootView != null) {
			EdgeToEdgeHelper.applyWindowInsets(rootView);
		}

		setDrawerMenu();

		// Native setup takes the files directory and the stored configuration and runs before the
		// other Jni calls that onCreate makes through saveConf and the later helpers.
		JniLibInit(dir.getAbsolutePath(), getConfFile(), 4);

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.main_fragment, new MainSlidingTabsFragment());
			fragmentTransaction.commit();
		}

		printPackageVersion();

		saveConf();

		initUserAndNodes();

		handleConnectButton();

		// Starts the chain of prompts: battery optimisation first, then data saving.
		checkDozeMode();
	}

	private void initUserAndNodes() {
		// A new fetcher thread starts on each onCreate, and onDestroy interrupts it. Its first pass
		// runs at once because the sync flag starts true, and with force false it reads only the
		// cached files.
		mUserAndNodesThread = new Thread(new MainUserAndNodesFetcher(), "MainUserAndNodesFetcher");
		mUserAndNodesThread.start();
	}

	/**
	 * Looks the button up again each call and sets the disconnect label when the service runs; it
	 * never sets the connect label, which comes from the layout or from ConnectResultReceiver.
	 */
	private void handleConnectButton() {
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		mConnect = (Button) mainLayout.findViewById(R.id.connect);
		mConnect.setOnClickListener(this);

		// check if the welvilin service is running, or not
		if (isMyServiceRunning(WelvilinService.class)) {
			mConnect.setText(getString(R.string.disconnect));
		}
	}

	/**
	 * Unlike isServiceRunningInForeground, a running instance counts whether or not it is in the
	 * foreground.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the FOREGROUND action to the common service intent; the receiver extra uses the same
	 * key getServiceIntent already sets.
	 */
	private Intent getServiceIntentForForeground() {
		final String packageName = this.getPackageName();
		final Intent intent = getServiceIntent().setAction("FOREGROUND");
		if (mConnectResultReceiver != null) {
			return intent.putExtra(packageName + ".RESULT_RECEIVER", mConnectResultReceiver);
		}
		return intent;
	}

	private Intent getServiceIntentForDisconnect() {
		final String packageName = this.getPackageName();
		final Intent intent = getServiceIntent().setAction("DISCONNECT");
		if (mConnectResultReceiver != null) {
			return intent.putExtra(packageName + ".RESULT_RECEIVER", mConnectResultReceiver);
		}
		return intent;
	}

	/**
	 * True when the app is not exempt from battery optimisation.
	 */
	private boolean isBatteryOptimizingEnabled(Context context) {
		final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		final String packageName = context.getPackageName();
		return !powerManager.isIgnoringBatteryOptimizations(packageName);
	}

	/**
	 * True only when background data is restricted for this app; the whitelisted and disabled
	 * statuses both give false.
	 */
	private boolean isDataSavingEnabled(Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	/**
	 * Second prompt in the chain, shown only when data saving is on, the settings screen resolves
	 * and nodata is not set. Either button stores the checkbox state under nodata, so ticking it
	 * silences later prompts.
	 */
	private void checkDataSaving() {
		final Intent dataSaving = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + getPackageName()));
		if (!isDataSavingEnabled(this) || getPackageManager().resolveActivity(dataSaving, 0) == null)
			return;

		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean dontAsk = prefs.getBoolean("nodata", false);
			if (dontAsk)
				return;

			LayoutInflater inflater = LayoutInflater.from(this);
			View dontShowView = inflater.inflate(R.layout.datasaving_alert, null, false);
			final CheckBox cbDontShow = dontShowView.findViewById(R.id.cbDontAsk);

			// Stored in dialogDoze so onDestroy can dismiss this dialog as well.
			dialogDoze = new AlertDialog.Builder(this)
					.setView(dontShowView)
					.setCancelable(true)
					.setPositiveButton(android.R.string.yes, (dialog, which) -> {
						prefs.edit().putBoolean("nodata", cbDontShow.isChecked()).apply();
						startActivity(dataSaving);
					})
					.setNegativeButton(android.R.string.no, (dialog, which) -> {
						prefs.edit().putBoolean("nodata", cbDontShow.isChecked()).apply();
					})
					.setOnDismissListener(dialog -> dialogDoze = null)
					.create();
			dialogDoze.show();
		} catch (Throwable error) {
			mLogger.e("MUDEXP_00276: " + error, error);
		}
	}

	/**
	 * When the app is already exempt, no settings screen resolves or nodoze is set, control passes
	 * straight to checkDataSaving. Otherwise the dismiss listener calls checkDataSaving after this
	 * dialog closes, so the two prompts never show at once.
	 */
	private void checkDozeMode() {
		final Intent dozeMode = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		if (!isBatteryOptimizingEnabled(this) || getPackageManager().resolveActivity(dozeMode, 0) == null) {
			checkDataSaving();
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean dontAsk = prefs.getBoolean("nodoze", false);
		if (dontAsk) {
			checkDataSaving();
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		View dontShowView = inflater.inflate(R.layout.doze_alert, null, false);
		final CheckBox cbDontShow = dontShowView.findViewById(R.id.cbDontAsk);

		dialogDoze = new AlertDialog.Builder(this)
				.setView(dontShowView)
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes, (dialog, which) -> {
					prefs.edit().putBoolean("nodoze", cbDontShow.isChecked()).apply();
					startActivity(dozeMode);
				})
				.setNegativeButton(android.R.string.no, (dialog, which) -> {
					prefs.edit().putBoolean("nodoze", cbDontShow.isChecked()).apply();
				})
				.setOnDismissListener(dialog -> {
					dialogDoze = null;
					checkDataSaving();
				})
				.create();
		dialogDoze.show();
	}

	@Override
	public void onClick(View v) {
		// The button toggles: a running service is stopped; otherwise the node settings are
		// checked before asking for VPN consent.
		try {
			if (isMyServiceRunning(WelvilinService.class)) {
				mLogger.i("Try to disconnect the welvilin service by the user.");

				// Stays disabled until ConnectResultReceiver re-enables it.
				mConnect.setEnabled(false);
				stopWelvilinService();
			} else {
				mLogger.i("Try to connect the welvilin service by the user.");

				// check if the service node is picked
				if (JniGetFullVPNSid() == -1) {
					Toast.makeText(this, getString(R.string.main_no_welvilin_node_picked), Toast.LENGTH_LONG).show();
					return;
				}

				// Advanced mode
				if (isAdvancedNodeModeEnabled()) {
					try {
						String param_first = JniGetParam("welvilin.fullvpn_sid_advanced_first");
						String param_second = JniGetParam("welvilin.fullvpn_sid_advanced_second");
						// Both advanced SIDs come back as strings and 0 in either means unset; a
						// value that does not parse throws, is logged, and the connection attempt
						// goes on.
						if (Integer.parseInt(param_first) == 0 || Integer.parseInt(param_second) == 0) {
							// Since one of them is not set, we couldn't let the user to
							// connect to the node
							Toast.makeText(this, getString(R.string.main_no_advanced_sids_picked), Toast.LENGTH_LONG).show();
							return;
						}
						if (Integer.parseInt(param_first) == Integer.parseInt(param_second)) {
							// Same SID, please select other one
							Toast.makeText(this, getString(R.string.main_same_advanced_sids_picked), Toast.LENGTH_LONG).show();
							return;
						}
					} catch (Exception e) {
						mLogger.e("MUDEXP_00339: Exception: " + e.toString(), e);
					}
				}

				// Multi-Path mode
				if (isMultiPathNodeModeEnabled()) {
					// Multi-path needs MainApplication to report its SIDs ready, and the toast
					// then adds the current ping status; when ready, the first multi-path SID is
					// handed to the application with startEnd 1.
					if (!isMultiPathSidsReady()) {
						Toast.makeText(this, getString(R.string.main_no_multi_path_sids_picked) + " " + getPingStatusString(), Toast.LENGTH_LONG).show();
						return;
					} else {
						try {
							String fullvpnSidStr = JniGetParam("welvilin.fullvpn_sid_multipath_first");
							final int fullvpnSidInt = Integer.parseInt(fullvpnSidStr);
							setMultiPathOverrideSelectedSids(1, fullvpnSidInt);
						} catch (Exception e) {
							mLogger.e("MUDEXP_00321: Exception: " + e.toString(), e);
						}
					}
				}

				mConnect.setEnabled(false);

				// VpnService.prepare returns an intent only while user consent is still needed;
				// null means consent exists, so the result path runs directly with RESULT_OK.
				final Intent i = VpnService.prepare(this);
				if (i != null) {
					startActivityForResult(i, 0);
				} else {
					onActivityResult(0, RESULT_OK, null);
				}
			}
		} catch (Exception e) {
			mLogger.e("MUDEXP_00011: Exception: " + e.toString(), e);
		}
	}

	/**
	 * Every service intent carries the receiver, the node mode, the credentials and the login
	 * flags; each extra key is the package name followed by a suffix such as .USERNAME.
	 */
	private Intent getServiceIntent() {
		final String packageName = this.getPackageName();

		return new Intent(this.getApplicationContext(), WelvilinService.class)
				.putExtra(packageName + ".RESULT_RECEIVER", mConnectResultReceiver)
				.putExtra(packageName + ".NODE_MODE", getNodeMode())
				.putExtra(packageName + ".USERNAME", getUsername())
				.putExtra(packageName + ".PASSWORD", getPassword())
				.putExtra(packageName + ".REMEMBER_ME", getRememberMe())
				.putExtra(packageName + ".AUTOLOGIN_MODE", getAutoLoginMode());
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// The request code is not checked; any non-OK result counts as a refused consent and
		// re-enables the button.
		if (result != RESULT_OK) {
			Toast.makeText(this, getString(R.string.vpn_cancelled), Toast.LENGTH_LONG).show();
			mConnect.setEnabled(true);
			return ;
		}

		startWelvilinService();
	}

	/**
	 * Holds whichever prompt is showing, doze or data saving; each dismiss listener resets it to
	 * null.
	 */
	private AlertDialog dialogDoze;

	@Override
	public void onDestroy() {
		// Interrupts the fetcher, drops the binding without stopping the service, and dismisses
		// any open prompt.
		super.onDestroy();
		if (mUserAndNodesThread != null) {
			mUserAndNodesThread.interrupt();
		}
		unbindWelvilinService();
		if (dialogDoze != null) {
			// without the listener, so the dismissal does not chain the next prompt
			dialogDoze.setOnDismissListener(null);
			dialogDoze.dismiss();
			dialogDoze = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Menu icons are drawn from an icon font at action bar size.
		final IconDrawable preferencesDrawable = new IconDrawable(this, Iconify.IconValue.fa_cog)
				.colorRes(R.color.grey_light)
				.actionBarSize();
		menu.findItem(R.id.preferences).setIcon(preferencesDrawable);

		final IconDrawable refreshDrawable = new IconDrawable(this, Iconify.IconValue.fa_refresh)
				.colorRes(R.color.grey_light)
				.actionBarSize();
		menu.findItem(R.id.refresh).setIcon(refreshDrawable);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.preferences) {
			// Preferences cannot open while the service runs. The receiver passed along lets the
			// preferences screen post a message that ends in a stop dialog.
			if (isMyServiceRunning(WelvilinService.class)) {
				Toast.makeText(this, getString(R.string.pref_disconnect), Toast.LENGTH_LONG).show();
				return super.onOptionsItemSelected(item);
			}
			startActivity(new Intent(this, Preferences.class).putExtra(".RESULT_RECEIVER", mPreferencesResultReceiver));
			return true;
		}
		if (id == R.id.refresh) {
			Toast.makeText(this, getString(R.string.refresh_userinfo), Toast.LENGTH_LONG).show();

			// Notify to refresh the userinfo and map data
			notifyUserAndNodes();
			return true;
		}
		if (id == android.R.id.home) {
			// The home button toggles the drawer, opening it when closed and closing it when open.
			if (!mDrawerLayout.isDrawerOpen(GravityCompat.START))
				mDrawerLayout.openDrawer(Gravity.LEFT);
			else
				mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
        return super.onOptionsItemSelected(item);
    }

	/**
	 * The native value on or true turns the mode on; null or any other text, including other
	 * casing, means off.
	 */
	public boolean isMultiPathNodeModeEnabled() {
		boolean multiPathModeBoolean = false;
		final String multiPathModeStr = JniGetParam("welvilin.multipath_mode");
		if (multiPathModeStr != null) {
			if (multiPathModeStr.equals("on") || multiPathModeStr.equals("true")) {
				multiPathModeBoolean = true;
			}
		}
		return multiPathModeBoolean;
	}

	public boolean isAdvancedNodeModeEnabled() {
		boolean advancedNodeModeBoolean = false;
		final String advancedNodeModeStr = JniGetParam("welvilin.advanced_node_mode");
		if (advancedNodeModeStr != null) {
			if (advancedNodeModeStr.equals("on") || advancedNodeModeStr.equals("true")) {
				advancedNodeModeBoolean = true;
			}
		}
		return advancedNodeModeBoolean;
	}

	/**
	 * Multi-path wins when both modes are on; basic is the default.
	 */
	public String getNodeMode() {
		String returnString = "basic";
		if (isMultiPathNodeModeEnabled()) {
			returnString = "multi_path";
		}
		else if (isAdvancedNodeModeEnabled()) {
			returnString = "advanced";
		}
		return returnString;
	}

	/**
	 * Prefers the application's username, falls back to native storage, and returns null with a
	 * toast when neither has one. The toast goes through runOnUiThread because the fetcher thread
	 * calls this too.
	 */
	public String getUsername() {
		String username = null;
		final MainApplication mainApplication;
		try {
			mainApplication = (MainApplication)getApplication();
		}
		catch (Exception e) {
			Log.i(TAG, "MUDEXP_00227: Exception: " + e.toString());
			return null;
		}
		if (mainApplication != null) {
			username = mainApplication.getUsername();
			if (username == null) {
				// JNI function to get the username
				final String jniUsername = JniGetUsername();
				if (jniUsername != null && jniUsername.length() > 0) {
					username = jniUsername;
				}
				else {
					runOnUiThread(() -> Toast.makeText(this, "[FATAL] Can't get the username information", Toast.LENGTH_LONG).show());
				}
			}
		}
		return username;
	}

	/**
	 * Same lookup order as getUsername, for the token string: application first, then native
	 * storage, null with a toast otherwise.
	 */
	public String getPassword() {
		String token_str = null;
		final MainApplication mainApplication;
		try {
			mainApplication = (MainApplication)getApplication();
		}
		catch (Exception e) {
			Log.i(TAG, "MUDEXP_00228: Exception: " + e.toString());
			return null;
		}
		if (mainApplication != null) {
			token_str = mainApplication.getPassword();
			if (token_str == null) {
				// JNI function to get the token string
				final String jniTokenStr = JniGetTokenStr();
				if (jniTokenStr != null && jniTokenStr.length() > 0) {
					token_str = jniTokenStr;
				}
				else {
					runOnUiThread(() -> Toast.makeText(this, "[FATAL] Can't get the password token information", Toast.LENGTH_LONG).show());
				}
			}
		}
		return token_str;
	}

	/**
	 * These wrappers forward to MainApplication and return their default, false here, when the
	 * cast throws.
	 */
	public boolean getNoDataPlanSubAlert() {
		boolean val = false;
		try {
			final MainApplication mainApplication = (MainApplication)getApplication();
			if (mainApplication != null) {
				val = mainApplication.getNoDataPlanSubAlert();
			}
		}
		catch (Exception e) {
			Log.i(TAG, "MUDEXP_00229: Exception: " + e.toString());
		}
		return val;
	}

	public void setNoDataPlanSubAlert() {
		try {
			final MainApplication mainApplication = (MainApplication)getApplication();
			if (mainApplication != null) {
				mainApplication.setNoDataPlanSubAlert();
			}
		}
		catch (Exception e) {
			Log.i(TAG, "MUDEXP_00230: Exception: " + e.toString());
		}
	}

	public boolean getRememberMe() {
		boolean val = false;
		try {
			final MainApplication mainApplication = (MainApplication)getApplication();
			if (mainApplication != null) {
				val = mainApplication.getRememberMe();
			}
		}
		catch (Exception e) {
			Log.i(TAG, "MUDEXP_00231: Exception: " + e.toString());
		}
		return val;
	}

	public boolean getAutoLoginMode() {
		boolean val = false;
		try {
			final MainApplication mainApplication = (MainApplication)getApplication();
			if (mainApplication != null) {
				val = mainApplication.getAutoLoginMode();
			}
		}
		catch (Exception e) {
			Log.i(TAG, "MUDEXP_00232: Exception: " + e.toString());
		}
		return val;
	}

	public void resetTrafficBytes() {
		try {
			final MainApplication mainApplication = (MainApplication)getApplication();
			if (mainApplication != null) {
				mainApplication.resetTrafficBytes();
			}
		}
		catch (Exception e) {
			Log.i(TAG, "MUDEXP_00233: Exception: " + e.toString());
		}
	}

	public boolean getRefreshUserinfo() {
		boolean val = false;
		try {
			final MainApplication mainApplication = (MainApplication)getApplication();
			if (mainApplication != null) {
				val = mainApplication.getRefreshUserinfo();
			}
		}
		catch (Exception e) {
			Log.i(TAG, "MUDEXP_00234: Exception: " + e.toString());
		}
		return val;
	}

	public boolean isMultiPathSidsReady() {
		boolean val = false;
		try {
			final MainApplication mainApplication = (MainApplication)getApplication();
			if (mainApplication != null) {
				val = mainApplication.isMultiPathSidsReady();
			}
		}
		catch (Exception e) {
			Log.i(TAG, "MUDEXP_00235: Exception: " + e.toString());
		}
		return val;
	}

	/**
	 * Forwards the override to MainApplication; onClick calls it with startEnd 1.
	 */
	public void setMultiPathOverrideSelectedSids(int startEnd, int sid) {
		try {
			final MainApplication mainApplication = (MainApplication)getApplication();
			if (mainApplication != null) {
				mainApplication.setMultiPathOverrideSelectedSids(startEnd, sid);
			}
		}
		catch (Exception e) {
			Log.i(TAG, "MUDEXP_00322: Exception: " + e.toString());
		}
	}

	/**
	 * Returns Unknown when the application cannot be reached.
	 */
	public String getPingStatusString() {
		String val = "Unknown";
		try {
			final MainApplication mainApplication = (MainApplication)getApplication();
			if (mainApplication != null) {
				val = mainApplication.getPingStatusString();
			}
		}
		catch (Exception e) {
			Log.i(TAG, "MUDEXP_00236: Exception: " + e.toString());
		}
		return val;
	}

	/**
	 * Receives connection status from WelvilinService and updates the connect button and dialogs on
	 * the UI thread.
	 */
	class ConnectResultReceiver extends ResultReceiver {
		public ConnectResultReceiver(Handler handler) {
			super(handler);
		}

		/**
		 * Ends the whole process, not just the activity: after finishing and moving the task back
		 * it kills its own pid. Only the fatal 519 dialog calls it.
		 */
		private void terminateApp() {
			finish();
			moveTaskToBack(true);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}

		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {
			// The msg entry is what the error dialogs show; codes 200 to 202 do not use it.
			final String msg = resultData.getString("msg");
			mLogger.i("ConnectResultReceiver: " + resultCode);

			// Posted because, with no handler, this method can run off the UI thread.
			runOnUiThread(() -> {
				if (resultCode == 200) {
					// the service succefully started
					if (mConnect != null) {
						mConnect.setEnabled(true);
						mConnect.setText(getString(R.string.disconnect));
					}

					// Save the conf and show the started message
					runOnUiThread(() -> {
						saveConf();
						Toast.makeText(Main.this, getString(R.string.welvilin_started), Toast.LENGTH_LONG).show();
					});

				} else if (resultCode == 201) {
					// The service has been finished
					if (mConnect != null) {
						// Clear the traffic byte statistics
						resetTrafficBytes();
						mConnect.setEnabled(true);
						mConnect.setText(getString(R.string.connect));
					}

				} else if (resultCode == 202) {
					// The service would be finished soon
					if (mConnect != null) {
						// Only a disabled button, as after a user-started disconnect in onClick,
						// switches to the disconnecting label.
						if (!mConnect.isEnabled()) {
							mConnect.setText(getString(R.string.disconnecting));
						}
					}

				} else if (resultCode == 519) {
					// Fatal error
					if (!isFinishing()) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
						if (mConnect != null) {
							mConnect.setEnabled(true);
						}
						builder.setMessage(msg).setCancelable(false)
								.setPositiveButton(getString(R.string.ok),
										(dialog, id) -> {
											// Sends the disconnect, then ends the process.
											try {
												stopWelvilinService();
												terminateApp();
											} catch (Exception e) {
												mLogger.e("MUDEXP_00196: Exception: " + e.toString(), e);
											}
										});
						final AlertDialog alert = builder.create();
						try {
							alert.show();
						} catch (Exception e) {
							mLogger.w("MUDEXP_00197: Exception: " + e.toString());
						}
					}
				}
				else {
					// Any other code counts as an error: the message is shown, and OK only sends
					// the disconnect, leaving the app running.
					if (!isFinishing()) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
						if (mConnect != null) {
							mConnect.setEnabled(true);
						}
						builder.setMessage(msg).setCancelable(false)
								.setPositiveButton(getString(R.string.ok),
										(dialog, id) -> {
											try {
												stopWelvilinService();
											} catch (Exception e) {
												mLogger.e("MUDEXP_00009: Exception: " + e.toString(), e);
											}
										});
						final AlertDialog alert = builder.create();
						try {
							alert.show();
						} catch (Exception e) {
							mLogger.w("MUDEXP_00190: Exception: " + e.toString());
						}
					}
				}
			});
		}
	}

	/**
	 * Every result from the preferences screen shows its msg in a dialog that cannot be cancelled
	 * and whose OK sends the disconnect; resultCode is not read.
	 */
	class PreferencesResultReceiver extends ResultReceiver {
		public PreferencesResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {
			final String msg = resultData.getString("msg");

			runOnUiThread(() -> {
				final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				builder.setMessage(msg).setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
								(dialog, id) -> {
									try {
										stopWelvilinService();
									} catch (Exception e) {
										mLogger.e("MUDEXP_00030: Exception: " + e.toString(), e);
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
			});
		}
	}


	/**
	 * Runs on the fetcher thread and works through the outer activity's volatile fields, so it
	 * keeps almost no state of its own.
	 */
	private class MainUserAndNodesFetcher implements Runnable {

		/**
		 * Auto-login signs in with no credentials and the auto flag set; the manual path passes
		 * the username and token, either of which may be null.
		 */
		private void fetchUserInfoAuto() throws Exception {
			mApiUserInfo = new WelvilinAPI(Main.this.getApplicationContext());
			mApiUserInfo.signin(null, null, true);
		}

		private void fetchUserInfo() throws Exception {
			mApiUserInfo = new WelvilinAPI(Main.this.getApplicationContext());
			mApiUserInfo.signin(Main.this.getUsername(), Main.this.getPassword(), false);
		}

		private void fetchStaticNodes() throws Exception {
			mApiStaticNodes = new WelvilinAPI(Main.this.getApplicationContext());
			mApiStaticNodes.loadStaticNodesFromWeb();
		}

		/**
		 * Clears the application's refresh request after a forced fetch, so onResume does not
		 * queue another.
		 */
		public void setRefreshUserinfo(boolean val) {
			try {
				final MainApplication mainApplication = (MainApplication)getApplication();
				if (mainApplication != null) {
					mainApplication.setRefreshUserinfo(val);
				}
			}
			catch (Exception e) {
				Log.i(TAG, "MUDEXP_00198: Exception: " + e.toString());
			}
		}

		/**
		 * Sleeps one second; an interrupt is swallowed here, so the loop ends through its
		 * isDestroyed check.
		 */
		private void sleepForce() {
			try {
				Thread.sleep(1000);
			}
			catch (Exception e) { }
		}

		@Override
		public synchronized void run() {
			boolean bExit = false;
			// onDestroy interrupts the sleep, and the loop ends with its activity.
			while (!bExit && !Main.this.isDestroyed()) {
				if (!mUserAndNodesSyncNeeds) {
					sleepForce();
					continue;
				}
				else {
					mUserAndNodesSyncNeeds = false;
				}

				try {
					mLogger.i("Fetching the userinfo and staticnodes: force " + mUserAndNodesForce);

					// A forced pass signs in and downloads nodes from the web before reading the
					// cached files. The force flag is cleared first, so a refresh requested during
					// the fetch forces the next pass too.
					if (mUserAndNodesForce) {
						mUserAndNodesForce = false;
						if (Main.this.getAutoLoginMode()) {
							fetchUserInfoAuto();
						}
						else {
							fetchUserInfo();
						}
						fetchStaticNodes();
						setRefreshUserinfo(false);
					}

					// User info loads before nodes, so when nodes fail the user info is already
					// replaced but the epoch is not.
					loadUserInfo();
					try {
						loadStaticNodes();
					}
					catch (Exception e) {
						sleepForce();
						// Queues the pass again without force, so the retry reads only the cached
						// files.
						mUserAndNodesSyncNeeds = true;
						continue;
					}

					// Stamped only after both loads succeed.
					mUserAndNodesSyncEpoch = System.currentTimeMillis();

					mLogger.i("Fetched the userinfo and staticnodes.");

				} catch (InterruptedException ie) {
					// Reached only when a called method throws InterruptedException; it ends the
					// loop.
					mLogger.i("MainUserAndNodesFetcher: " + ie.toString());
					bExit = true;
				} catch (Exception e) {
					mLogger.e("MUDEXP_00135: MainUserAndNodesFetcher: exception!", e);
				}
			}
			mLogger.i("MainUserAndNodesFetcher exited.");
		}

		/**
		 * Each fetch replaces these with a new WelvilinAPI.
		 */
		private WelvilinAPI mApiUserInfo, mApiStaticNodes;
	}

	// Native methods
	public native int JniLibInit(String path, String conf, int target);
	/**
	 * Native bridge into the welvilin_android library; JniGetParam returns configuration values as
	 * strings, which callers compare or parse.
	 */
	public native String JniReadConfFile();
	public native int JniGetFullVPNSid();
	public native String JniGetUsername();
	public native String JniGetTokenStr();
	public native String JniGetParam(String name);
	public native int JniSetParam(String name, String value);
	/**
	 * Deletes the native cached files; doLogout calls it after emptying the stored values.
	 */
	public native void JniRemoveCachedFiles();

}
