/*
 * Loads the user's info and the static node list from the API in onCreate, then shows the nodes in
 * a ListView. The list's order and contents come from the filter dialog's text, name switch and
 * ping switch. refreshStaticNodesList rebuilds both the displayed location strings and the
 * parallel mStaticNodes list whenever a setting changes, and the adapter reads RTT figures from
 * the native library for each row. A tap looks up the node's sid by its location and blocks
 * commercial nodes for a user without credits. A long press opens a context menu that leads to the
 * node's status screen.
 */
package net.welvilin.vpn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainLogger;
import net.welvilin.vpn.ui.staticnodes.StaticNodeStatus;
import net.welvilin.vpn.ui.staticnodes.StaticNodesPingCheck;

/**
 * Lists the static nodes returned by the API, with sorting and filtering. Tapping a node writes
 * its sid into the native config as welvilin.fullvpn_sid and saves that config to preferences.
 */
public class StaticNodes extends AppCompatActivity {
	/**
	 * These are whole API replies: staticnodes holds the node array, and user holds the account,
	 * including pay_credits.
	 */
	private WelvilinAPIResp mApiStaticNodes = null;
	private WelvilinAPIResp mApiUserInfo = null;
	/**
	 * Entry i is the node behind row i of the adapter, and getView relies on that match.
	 */
	private ArrayList<WelvilinAPIRespStaticNodes> mStaticNodes;
	private StaticNodesAdapter mStaticNodesAdapter;
	private ListView mList;
	private ResultReceiver mResultReceiver;
	/**
	 * This is the row of the last long press; onCreateContextMenu sets it and
	 * onContextItemSelected reads it.
	 */
	private int mListSelectedPosition;
	/**
	 * This is the substring filter typed in the filter dialog; null or empty shows every node.
	 */
	private String mFilteringText = null;
	/**
	 * Ping order wins when mFilteringSwitchPing is true; otherwise locations sort ascending when
	 * this is true and descending when it is false.
	 */
	private boolean mFilteringSwitchName = true;
	private boolean mFilteringSwitchPing = false;
	
	/**
	 * This is posted when a user with no credits taps a commercial node.
	 */
	private Runnable mNoCreditRunnable = new Runnable() {
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(StaticNodes.this);
			builder
				.setMessage(getString(R.string.pref_nodes_nocredits))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								return;
							}
					});				
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	static {
		// Loads the native library when the class is initialised, before any Jni method below can
		// be called.
		System.loadLibrary("welvilin_android");
	}
	/**
	 * ［共通］.confファイル取得
	 */
	private String getConfFile() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns the saved native config text, or an empty string before anything has been
		// stored.
		return prefs.getString(".conf", "");
	}

	/*
	 * ファイアエスープバイパスモードであるかどうか取得
	 */
	private boolean getFirewallBypassMode() {
		boolean firewall_bypass_mode = false;
		MainApplication appState = ((MainApplication) getApplication());
		if (appState != null) {
			firewall_bypass_mode = MainFirewallBypass.getInstance().getMode();
		}
		return firewall_bypass_mode;
	}

	/*
	 * ファイアエスープバイパスのIP:ポート情報を取得
	 */
	private String getFirewallBypassHostPort() {
		// No bypass proxy in this version: MainFirewallBypass renames the API domain instead.
		return null;
	}

	private ListView.OnItemClickListener mItemClickListener = new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped row's text is the location, and the sid is found from that text rather
			// than from mStaticNodes.
			String location = (String)mList.getAdapter().getItem(position);
			boolean ok = true;

			int sid = getSIDFromLocation(location);
			// A sid of 0 means no node has that location, and the tap is ignored.
			if (sid > 0) {
				// Rows exist only after both API calls in onCreate returned without exception, so
				// mApiUserInfo has been assigned before any tap. With pay_credits at 0 or below, a
				// node whose commercial_node is non-zero is refused and the screen stays open.
				if(mApiUserInfo.user.pay_credits <= 0) {
					for(int i = 0; i < mApiStaticNodes.staticnodes.length; i++) {
						if(mApiStaticNodes.staticnodes[i].sid == sid) {
							if(mApiStaticNodes.staticnodes[i].commercial_node != 0) {
								// no credits
								runOnUiThread(mNoCreditRunnable);
								ok = false;
								break;
							}
						}
					}
				}
				if(ok) {
					// This sets the choice in the native config; saveConf then copies that whole
					// config into preferences, where getConfFile reads it at the next onCreate.
					JniSetParam("welvilin.fullvpn_sid", Integer.toString(sid));
	
					Toast.makeText(StaticNodes.this, getString(R.string.sid_changed), Toast.LENGTH_SHORT).show();
					saveConf();
	
					finish();
				}
			}
		}
	};

/**
 * Returns without building anything before mList is set or when no node data was loaded, for
 * example after a failed API call.
 */
private void refreshStaticNodesList() {
	ArrayList<String> list = new ArrayList<String>();
	
	if(mList == null) {
		return;
	}
	if(mApiStaticNodes == null || mApiStaticNodes.staticnodes == null) {
		return;
	}
	
	String preFilter = mFilteringText;
	if(mFilteringText == null || mFilteringText.length() <= 0) {
		preFilter = null;
	}
	// Sorting a copy leaves the API's own array in its original order; getSIDFromLocation and the
	// tap handler scan that array.
	WelvilinAPIRespStaticNodes[] sn = new WelvilinAPIRespStaticNodes[mApiStaticNodes.staticnodes.length];
	for(int i = 0; i < mApiStaticNodes.staticnodes.length; i++) {
		sn[i] = mApiStaticNodes.staticnodes[i];
	}
	Arrays.sort(sn, new Comparator<WelvilinAPIRespStaticNodes>() {
		@Override
		public int compare(WelvilinAPIRespStaticNodes lhs, WelvilinAPIRespStaticNodes rhs) {
			// A negative RTT average counts as 0, so such nodes sort first. For averages of -1, 40
			// and 25 ms the keys are 0, 40 and 25, which gives the order -1, 25, 40.
			if(mFilteringSwitchPing) {
				double lhsRTTAvg = JniGetRTTAvg(lhs.sid);
				if(lhsRTTAvg < 0) {
					lhsRTTAvg = 0;
				}
				double rhsRTTAvg = JniGetRTTAvg(rhs.sid);
				if(rhsRTTAvg < 0) {
					rhsRTTAvg = 0;
				}
				return Double.compare(lhsRTTAvg, rhsRTTAvg);
			} else if (mFilteringSwitchName) {
				// compareTo is case-sensitive and compares char codes, so an uppercase initial
				// sorts before any lowercase one.
				return lhs.location.compareTo(rhs.location);
			} else {
				return rhs.location.compareTo(lhs.location);
			}
		}
	});
	mStaticNodes = new ArrayList<WelvilinAPIRespStaticNodes>();
	for(int i = 0; i < sn.length; i++) {
		String location = sn[i].location;
		if(preFilter != null && preFilter.length() > 0) {
			// The filter is a case-sensitive substring match: with the text "ok", "Tokyo" stays
			// but "OK" is dropped.
			if(location.indexOf(preFilter) == -1) {
				continue;
			}
		}
		list.add(location);
		mStaticNodes.add(sn[i]);
	}
	// A new adapter is set on every rebuild, so the rows also fetch fresh RTT values.
	mStaticNodesAdapter = new StaticNodesAdapter(list);
	mList.setAdapter(mStaticNodesAdapter);
}

public void showFilteringAlertDialog() {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(getString(R.string.filtering));

	LayoutInflater inflater = getLayoutInflater();
	View view = inflater.inflate(R.layout.staticnodes_sort, null);

	final Switch sName = (Switch) view.findViewById(R.id.staticnodes_ad_sorting_byname);
	sName.setChecked(mFilteringSwitchName);
	sName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The list re-sorts at once, but the name switch has no effect on the order while ping
			// sorting is on.
			mFilteringSwitchName = isChecked;
			refreshStaticNodesList();
		}
	});
	final Switch sPing = (Switch) view.findViewById(R.id.staticnodes_ad_sorting_byping);
	sPing.setChecked(mFilteringSwitchPing);
	sPing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mFilteringSwitchPing = isChecked;
			// The name switch is set to the opposite of ping. When its state changes, its own
			// listener updates mFilteringSwitchName and rebuilds the list, and the refresh below
			// rebuilds it once more.
			if(isChecked) {
				sName.setChecked(false);
			} else {
				sName.setChecked(true);
			}
			refreshStaticNodesList();
		}
	});

	EditText name = (EditText)view.findViewById(R.id.staticnodes_ad_sorting_name);
	if(mFilteringText != null) {
		name.setText(mFilteringText);
	}
	name.addTextChangedListener(new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each keystroke rebuilds the list with the new text, and an empty text removes the
			// filter.
			mFilteringText = s.toString();
			refreshStaticNodesList();
		}
	});

	builder.setView(view);
	// The button only closes the dialog, because each control has already applied its change.
	builder.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			}
	);
	AlertDialog alertDialog = builder.create();
	alertDialog.show();
}

	/**
	 * StaticNodes画面作成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The native library is given the app's files directory and the saved config before any
		// other native call on this screen.
		JniLibInit(getApplicationContext().getFilesDir().getAbsolutePath(), getConfFile());

      setContentView(R.layout.staticnodes);

		mList = (ListView) findViewById(R.id.staticnodes_list);
		mList.setOnItemClickListener(mItemClickListener);

		mResultReceiver = getIntent().getParcelableExtra(getPackageName() + '.' + "RESULT_RECEIVER");

		// If either call throws, onCreate returns before it fills the list or registers the
		// context menu, which leaves the list empty.
		try {
			//  公式APIサーバに接続
			WelvilinAPI mudapi = new WelvilinAPI(this, getFirewallBypassMode(), getFirewallBypassHostPort());
			mApiUserInfo = mudapi.loadUserInfo();
			mApiStaticNodes = mudapi.loadStaticNodes();
		} catch(Exception e) {
			LogE("Failed to load static nodes information.", e);
			return;
		}

		refreshStaticNodesList();

		registerForContextMenu(mList);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		getMenuInflater().inflate(R.menu.staticnodes_menu, menu);
		menu.setHeaderTitle(getString(R.string.staticnodes_cm_title));

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// onContextItemSelected takes the row from this field.
		mListSelectedPosition = info.position;
	}

	/**
	 * Returns the sid of the first node whose location equals the text exactly, so duplicate
	 * locations resolve to the first one. It returns 0 when no node matches or no node data is
	 * loaded.
	 */
	private int getSIDFromLocation(String location) {
		if(mApiStaticNodes == null) {
			return 0;
		}
		for(int i = 0; i < mApiStaticNodes.staticnodes.length; i++) {
			if(location.equals(mApiStaticNodes.staticnodes[i].location)) {
				return mApiStaticNodes.staticnodes[i].sid;
			}
		}
		return 0;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.node_status) {
			String location = (String)mList.getAdapter().getItem(mListSelectedPosition);
			if(mApiStaticNodes == null) {
				return false;
			}
			int sid = getSIDFromLocation(location);
			if (sid > 0) {
				// The sid is sent as a string extra under the package-prefixed key SID.
				Intent intent = new Intent(StaticNodes.this, StaticNodeStatus.class)
				.putExtra(getPackageName() + '.' + "SID", Integer.toString(sid));
			startActivity(intent);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem it;
		getMenuInflater().inflate(R.menu.staticnodes_topmenu, menu);

		IconDrawable icon = new IconDrawable(this, Iconify.IconValue.fa_arrows_h).colorRes(R.color.grey_light).actionBarSize();
		it = menu.findItem(R.id.ping_check);
		it.setIcon(icon);

		icon = new IconDrawable(this, Iconify.IconValue.fa_sort).colorRes(R.color.grey_light).actionBarSize();
		it = menu.findItem(R.id.filtering);
		it.setIcon(icon);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.filtering:
				// フィルタリング変更
				showFilteringAlertDialog();
				break;

			case R.id.ping_check:
				// Ping計測ON/OFF
				Intent intent = new Intent(StaticNodes.this, StaticNodesPingCheck.class);
				startActivity(intent);
				break;
		}
		// Both handled items still pass to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * [共通] preferenceのconfファイルを保存
	 */
	private void saveConfFromString(String conf) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(".conf", conf);
		// commit writes synchronously, so the config is stored before the tap handler calls
		// finish.
		editor.commit();
	}

	/**
	 * 現在の.confをメモリからプリファレンスに書き込み
	 */
	private void saveConf() {
		String jni_conf = JniReadConfFile();
		// A null read only logs a warning and leaves the stored preference as it was.
		if (jni_conf != null) {
			LogI("Saving .conf file into preferences...");
			saveConfFromString(jni_conf);
		} else {
			LogW("Failed to read the .conf file");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 情報メッセージの表示
	 */
	public void LogI(String msg) {
		MainApplication appState = ((MainApplication) getApplication());
		if (appState != null) {
			MainLogger.getInstance().i(msg);
		}
	}

	/**
	 * エラーメッセージの表示
	 */
	public void LogE(String msg, Throwable tr) {
		MainApplication appState = ((MainApplication) getApplication());
		if (appState != null) {
			MainLogger.getInstance().e(msg, tr);
		}
	}

	public void LogW(String msg) {
		MainApplication appState = ((MainApplication) getApplication());
		if (appState != null) {
			MainLogger.getInstance().w(msg);
		}
	}

	void alert(String msg) {
		AlertDialog.Builder a = new AlertDialog.Builder(this);
		a.setMessage(msg);
		a.setNeutralButton("OK", null);
		// The message is logged before the dialog appears.
		LogI("Showing alert dialog: " + msg);
		a.create().show();
	}

	/**
	 * These return the RTT average and standard deviation for a sid. The sort treats a negative
	 * average as 0, and rows show the figures only when the average is above 0.
	 */
	public native double JniGetRTTAvg(int sid);
	public native double JniGetRTTStd(int sid);

	/**
	 * [共通]
	 * 設定値変更
	 */
	public native int JniSetParam(String key, String value);

	/**
	 * [共通] confファイル読み込み（jniインタフェース）
	 */
	public native String JniReadConfFile();
	public native int JniLibInit(String str, String conf);

	class StaticNodesAdapter extends ArrayAdapter<String> {
		StaticNodesAdapter(ArrayList<String> list) {
			// Rows use the staticnodes_list layout, and the location goes into its
			// android.R.id.text1 view.
			super(StaticNodes.this, R.layout.staticnodes_list, android.R.id.text1, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// This relies on mStaticNodes matching the adapter's list index for index, as
			// refreshStaticNodesList builds it.
			WelvilinAPIRespStaticNodes sn = mStaticNodes.get(position);
			if(sn == null) {
				return view;
			}
			double rtt_avg = JniGetRTTAvg(sn.sid);
			String loc = sn.location;
			// Only a positive average adds the RTT text, and both figures are cut to whole ms, so
			// 23.7 and 4.2 show as 23 and 4. Otherwise the row keeps the plain location set by
			// super.getView.
			if(rtt_avg > 0) {
				double rtt_std = JniGetRTTStd(sn.sid);
				loc += " - <small>RTT avg " + (int)rtt_avg + " ms, stddev " + (int)rtt_std + " ms</small>";
				TextView tv = (TextView)view.findViewById(android.R.id.text1);
				// The small tag renders the RTT part in a smaller size than the location.
				tv.setText(Html.fromHtml(loc, Html.FROM_HTML_MODE_LEGACY));
			}
			return view;
		}
	}	
}
