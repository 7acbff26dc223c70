/*
 * Builds the VPN settings screen from a preferences resource and keeps each setting in step with a
 * native library reached through the Jni methods. On creation it starts the native side with the
 * app files directory and a configuration text saved in shared preferences. It then copies the
 * native parameters into the checkboxes and protocol list, and starts a background thread that
 * fills the per-app list before enabling it on the UI thread. While resumed, preference edits are
 * sent to the native side as named text parameters. On pause the native configuration text is
 * stored back under ".conf" for the next start. A packet-dump upload flow runs on worker threads
 * and reports back in dialogs.
 */
package net.welvilin.vpn.ui.pref;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.welvilin.vpn.R;
import net.welvilin.vpn.main.MainConfSync;
import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainLogger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers itself as the shared-preference listener only between onResume and onPause, so
 * onSharedPreferenceChanged forwards only edits made while the screen is in the foreground.
 */
public class PreferencesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    static {
        // The static block runs once, when the class is first initialized, so the native library
        // is loaded before any Jni method below can be called.
        System.loadLibrary("welvilin_android");
    }
    /**
     * Starts the native side with a directory path, a configuration text and a log level; onCreate
     * calls it before reading any native parameter.
     */
    public native int JniLibInit (String filesDir, String confContent,
                                  int logLevel);
    /**
     * Parameters are addressed by dotted names such as "welvilin.fullvpn_mode" and always passed
     * as text, with on and off used for switches.
     */
    public native int JniSetParam (String name, String value);
    /**
     * May return null; each loader below treats null as unset and maps it to its own default.
     */
    public native String JniGetParam (String name);
    /**
     * Returns the native configuration text, or null; saveConfFromJNI stores it under ".conf" so
     * getConfFile can hand it to JniLibInit next time.
     */
    public native String JniReadConfFile ();

    /**
     * Set only at the end of loadAppList; enable_PerAppMode checks it so that it enables the
     * per-app list only after its entries have been set.
     */
    private boolean mAppListInited = false;
    /**
     * Interrupted both in onCreate before it is replaced and in onDestroy.
     */
    private Thread mAppListThread = null;
    /**
     * Every outbound URL built in this class is passed through its U method before use.
     */
    private MainFirewallBypass mFirewallBypass
            = MainFirewallBypass.getInstance();
    private MainLogger mLogger = MainLogger.getInstance();
    private MainConfSync mConfSync = MainConfSync.getInstance();

    public PreferencesFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs on the background thread started in onCreate. It builds two parallel lists, display
     * labels and package names, in the same loop iteration, so entry i shown to the user always
     * matches value i stored as the selection. Apps are sorted by display label first, then this
     * app's own package, system apps whose package name contains neither "chrome" nor "netflix",
     * and packages not granted INTERNET are skipped. For example, a user app without INTERNET is
     * dropped, while a system package whose name contains "chrome" and holds INTERNET is kept.
     */
    private void loadAppList() {
        Activity activity = getActivity();
        if (activity == null) {
            mLogger.w("MUDEXP_00274: No activity associated.");
            return;
        }
        PackageManager pm = activity.getPackageManager();
        if (pm == null) {
            mLogger.w("MUDEXP_00275: No PackageManager associated.");
            return;
        }
        List<ApplicationInfo> apps
                = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // A second call returns here once the list is loaded, so the entries are set at most once
        // per fragment instance.
        if (mAppListInited) {
            return;
        }

        MultiSelectListPreference m = (MultiSelectListPreference)
                findPreference("pref_mode_perapp_list");

        List<String> appNames = new ArrayList<>();
        List<String> packageNames = new ArrayList<>();

        // Sorting before the loop makes the per-app picker ordered by the label the user sees
        // rather than by package name.
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
        for (ApplicationInfo app : apps) {
            String appName = app.loadLabel(pm).toString();
            // An app whose label or package name is null is left out of both lists, which keeps
            // them the same length.
            if (appName != null && app.packageName != null) {
                String packageName = app.packageName;
                if (packageName.equals("net.welvilin.vpn")) {
                    continue;
                }
                // System apps are hidden, except Chrome and Netflix
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1
                        && packageName.indexOf("chrome") == -1
                        && packageName.indexOf("netflix") == -1) {
                    continue;
                }
                if (pm.checkPermission("android.permission.INTERNET",
                        app.packageName) != PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                appNames.add(appName);
                packageNames.add(app.packageName);
            }
        }
        mLogger.i("App list loaded.");
        // setEntries and setEntryValues must receive arrays of equal length and matching order,
        // which the shared loop above guarantees.
        m.setEntries(appNames.toArray(new CharSequence[appNames.size()]));
        m.setEntryValues(packageNames.toArray(
                new CharSequence[packageNames.size()]));
        mAppListInited = true;
    }

    /**
     * Makes full-VPN and per-app mutually exclusive: per-app is unchecked, full-VPN checked, the
     * per-app options disabled, and the native fullvpn_mode set to on. setChecked stores the value
     * in shared preferences, so while the listener is registered a changed box can call
     * onSharedPreferenceChanged, which calls back into this method or its twin. The repeated calls
     * settle because each one sets the same state and unchanged values fire no further event.
     */
    private void enable_FullVPNMode() {
        CheckBoxPreference perApp = (CheckBoxPreference)
                findPreference("pref_mode_perapp");
        CheckBoxPreference fullVPN = (CheckBoxPreference)
                findPreference("pref_mode_fullvpn");
        CheckBoxPreference perAppReverse = (CheckBoxPreference)
                findPreference("pref_mode_perapp_reverse");
        MultiSelectListPreference multiList =
                (MultiSelectListPreference) findPreference("pref_mode_perapp_list");

        perApp.setChecked(false);
        fullVPN.setChecked(true);
        perAppReverse.setEnabled(false);
        multiList.setEnabled(false);
        JniSetParam("welvilin.fullvpn_mode", "on");
    }

    /**
     * Inverse of enable_FullVPNMode. The per-app list is enabled here only if it has already been
     * loaded; otherwise mAppListEnableRunnable enables it later, provided per-app is still checked
     * then.
     */
    private void enable_PerAppMode() {
        CheckBoxPreference perApp = (CheckBoxPreference)
                findPreference("pref_mode_perapp");
        CheckBoxPreference fullVPN = (CheckBoxPreference)
                findPreference("pref_mode_fullvpn");
        CheckBoxPreference perAppReverse = (CheckBoxPreference)
                findPreference("pref_mode_perapp_reverse");
        MultiSelectListPreference multiList =
                (MultiSelectListPreference) findPreference("pref_mode_perapp_list");

        perApp.setChecked(true);
        fullVPN.setChecked(false);
        perAppReverse.setEnabled(true);
        if (mAppListInited) {
            multiList.setEnabled(true);
        }
        JniSetParam("welvilin.fullvpn_mode", "off");
    }

    /**
     * Reads the native values rather than shared preferences, so the boxes show the native
     * configuration. Only the exact texts "off" or "false" select per-app mode; null and any other
     * value select full VPN. For example, "no" leads to full VPN and "false" to per-app.
     */
    private void loadSetting_FullVPNMode() {
        String fullVPNMode = JniGetParam("welvilin.fullvpn_mode");
        if (fullVPNMode == null) {
            enable_FullVPNMode();
        } else if (fullVPNMode.equals("off") || fullVPNMode.equals("false")) {
            enable_PerAppMode();
        } else {
            enable_FullVPNMode();
        }


        // Uses the same rule: null or anything but "off" or "false" checks the reverse box, so an
        // unset value means checked.
        String perAppReverse = JniGetParam("welvilin.per_app_reverse");
        CheckBoxPreference perAppPreference =
                (CheckBoxPreference) findPreference("pref_mode_perapp_reverse");
        if (perAppReverse == null) {
            perAppPreference.setChecked(true);
        } else if (perAppReverse.equals("off") || perAppReverse.equals("false")) {
            perAppPreference.setChecked(false);
        } else {
            perAppPreference.setChecked(true);
        }
    }

    /**
     * Same mapping as the VPN mode: unset or any value other than "off" or "false" shows the
     * packet dump as enabled.
     */
    private void loadSetting_PacketDump () {
        CheckBoxPreference packetDumpPreference =
                (CheckBoxPreference) findPreference("pref_mode_packetdump");
        String packetDumpMode = JniGetParam("welvilin.packetdump_mode");
        if (packetDumpMode == null) {
            packetDumpPreference.setChecked(true);
        } else if (packetDumpMode.equals("off")
                || packetDumpMode.equals("false")) {
            packetDumpPreference.setChecked(false);
        } else {
            packetDumpPreference.setChecked(true);
        }
    }

    /**
     * Accepts only the listed protocol names. A null or unrecognized value falls back to UDP, so
     * the list is only ever given one of these values here; for example "tcp" in lower case
     * becomes UDP.
     */
    private void loadSetting_ConnectProto () {
        ListPreference p =
                (ListPreference) findPreference("pref_connect_proto");
        String protoMethod = JniGetParam("welvilin.protomethod");
        if (protoMethod == null) {
            p.setValue("UDP");
            return;
        }
        if (protoMethod.equals("AUTO")) {
            p.setValue("AUTO");
            return;
        }
        if (protoMethod.equals("TCP")) {
            p.setValue("TCP");
            return;
        }
        if (protoMethod.equals("TCP_HTTPS")) {
            p.setValue("TCP_HTTPS");
            return;
        }
        if (protoMethod.equals("TCP_P1723")) {
            p.setValue("TCP_P1723");
            return;
        }
        if (protoMethod.equals("TCP_P10006")) {
            p.setValue("TCP_P10006");
            return;
        }
        if (protoMethod.equals("UDP")) {
            p.setValue("UDP");
            return;
        }
        if (protoMethod.equals("UDP_P10006")) {
            p.setValue("UDP_P10006");
            return;
        }
        if (protoMethod.equals("UDP_P500")) {
            p.setValue("UDP_P500");
            return;
        }
        if (protoMethod.equals("UDP_DNS")) {
            p.setValue("UDP_DNS");
            return;
        }
        p.setValue("UDP");
    }

    /**
     * The per-app list starts disabled and stays so until the background load finishes and per-app
     * mode is checked.
     */
    private void initAppList() {
        MultiSelectListPreference p =
                (MultiSelectListPreference) findPreference("pref_mode_perapp_list");
        p.setEnabled(false);
    }

    /**
     * Returns the configuration text last saved by saveConfFromJNI, or an empty string when none
     * has been saved.
     */
    private String getConfFile () {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        return pref.getString(".conf", "");
    }

    /**
     * Needs an attached activity for the files directory; onCreate calls it first because the
     * loaders that follow query the native side.
     */
    private void initJniLibInit () {
        JniLibInit(
                getActivity().getApplicationContext().getFilesDir().getAbsolutePath(),
                getConfFile(), 6);
    }

    /**
     * Gives the list a white background and a 32 dp top padding converted to pixels with the
     * display metrics; at a density of 2.0 the padding is 64 px. The other three padding sides are
     * kept as inflated.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            int pad = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 32,
                    this.getResources().getDisplayMetrics());
            v.setPadding(v.getPaddingLeft(), pad, v.getPaddingRight(),
                    v.getPaddingBottom());
        }
        return v;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initJniLibInit();
        addPreferencesFromResource(R.xml.preferences);
        loadSetting_FullVPNMode();
        loadSetting_PacketDump();
        loadSetting_ConnectProto();
        initAppList();
        // A thread left from an earlier onCreate is interrupted before the field is replaced.
        if (mAppListThread != null) {
            mAppListThread.interrupt();
        }
        mAppListThread = new Thread(mAppListRunnable);
        mAppListThread.start();

        findPreference("pref_mode_packetdump_upload")
                .setOnPreferenceClickListener(new Preference
                        .OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        uploadPacketDump();
                        return true;
                    }
                });
        // Opens a fixed portal URL, passed through U, in whatever app handles a view intent.
        findPreference("other_settings")
                .setOnPreferenceClickListener(new Preference
                        .OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Directly open the web browser
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(mFirewallBypass.U(
                                        "https://vpnportal.example/admin/user/modify")));
                        // When no app can handle the intent nothing happens and no toast is shown;
                        // the toast appears only if startActivity throws.
                        if (i.resolveActivity(getActivity()
                                .getPackageManager()) != null) {
                            try {
                                startActivity(i);
                            } catch (Exception e) {
                                mLogger.e("Failed to open URL.", e);
                                Toast.makeText(getActivity(),
                                        getString(R.string.failed_to_open_url),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        return true;
                    }
                });
        mLogger.i("UI: Opened the preference menu.");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so edits are forwarded only while the screen is
        // resumed.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    /**
     * commit writes synchronously, so the value is stored before this method returns.
     */
    private void saveConfFromBool (String key, boolean flag) {
        SharedPreferences.Editor editor =
                getPreferenceManager().getSharedPreferences().edit();
        editor.putBoolean(key, flag);
        editor.commit();
    }

    private void saveConfFromString (String key, String val) {
        SharedPreferences.Editor editor =
                getPreferenceManager().getSharedPreferences().edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * A null result is only logged and leaves the previously stored ".conf" text unchanged.
     */
    private void saveConfFromJNI () {
        String confdata = JniReadConfFile();
        if (confdata != null) {
            mLogger.i("Saving .conf file into preferences (PREF): " + confdata);
            saveConfFromString(".conf", confdata);
        } else {
            mLogger.w("MUDEXP_00139: Failed to read the .conf file");
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // Interrupts the loader thread; any later UI update is also guarded by the activity and
        // isAdded checks.
        if (mAppListThread != null) {
            mAppListThread.interrupt();
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        // The native configuration is saved before the listener is removed, so the next onCreate
        // passes it to JniLibInit.
        saveConfFromJNI();
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Posted to the UI thread after the list loads. The fragment may have been detached by then,
     * so it first checks isAdded and the activity. It restores the list summary and enables the
     * list only if per-app mode is checked; any exception is logged rather than thrown.
     */
    private Runnable mAppListEnableRunnable = () -> {
        try {
            if (!isAdded() || getActivity() == null) {
                mLogger.i("Fragment not attached when trying to enable app list");
                return;
            }
            MultiSelectListPreference perAppList = (MultiSelectListPreference)
                    findPreference("pref_mode_perapp_list");
            perAppList.setSummary(getString(R.string.pref_mode_perapp_summary));
            CheckBoxPreference perAppMode = (CheckBoxPreference)
                    findPreference("pref_mode_perapp");
            if (perAppMode.isChecked()) {
                perAppList.setEnabled(true);
            }
        } catch (Exception e) {
            mLogger.w("Exception in mAppListEnableRunnable: " + e.getMessage());
        }
    };

    /**
     * Runs off the UI thread. When the activity is already gone, the list stays disabled and no UI
     * work is posted.
     */
    private Runnable mAppListRunnable = () -> {
        loadAppList();
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(mAppListEnableRunnable);
        }
    };

    /**
     * Gson fills these fields by name from the JSON reply; a field missing from the reply stays 0
     * or null, and forum_id and topic_id form the result link.
     */
    private class PacketDumpResp {
        public int status;
        public String msg;
        public int forum_id;
        public int topic_id;
    }

    /**
     * Starts a chain across threads. A worker runs run(), which checks the dump state and file
     * size and then posts the message dialog to the UI thread. Its OK button starts another thread
     * running upload(), which posts a progress dialog, sends the request and posts the result. The
     * file, respBody and uploadDialog fields of the one anonymous Runnable carry state between
     * these steps.
     */
    public void uploadPacketDump() {
        Runnable r = new Runnable() {
            // Set in run() before the message dialog is shown and read later by upload().
            private File file;
            // Stays null unless a 2xx reply body is read; showResultDialog uses null to choose the
            // failure toast.
            private String respBody = null;
            // Created on the UI thread by a task that upload posts before its result task, so the
            // UI thread shows it before the result task tries to dismiss it.
            private ProgressDialog uploadDialog;

            public void showMessageDialog() {
                getActivity().runOnUiThread(new Runnable() {
                    // Filled by the OK handler just before the upload thread starts, and read by
                    // uploadRunnable.
                    private String uploadMsg = "";
                    private Runnable uploadRunnable = new Runnable() {
                        public void run() {
                            upload(uploadMsg);
                        }
                    };

                    public void run () {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getContext());
                        builder.setTitle(getString(R.string.packetdump_upload_title));

                        View viewInflated = LayoutInflater.from(getContext())
                                .inflate(R.layout.packetdump_upload,
                                        (ViewGroup) getView(), false);

                        final EditText input = viewInflated
                                .findViewById(R.id.packetdump_upload_input);
                        builder.setView(viewInflated);

                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Editable t = input.getText();
                                if (t == null) {
                                    mLogger.w("MUDEXP_00140: text == null");
                                }
                                uploadMsg = t.toString();
                                // The upload runs on a new thread because execute blocks and
                                // network calls are not allowed on the UI thread.
                                new Thread(uploadRunnable).start();
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                });
            }

            // Sends a multipart form with three parts: the dump file as text/plain under
            // "dumpfile", the native username, and the user's message. The call blocks until the
            // server replies or fails, and every failure ends in the catch, leaving respBody null.
            public void upload (String msg) {
                if (msg == null) {
                    mLogger.w("MUDEXP_00141: msg == null");
                }
                // The progress dialog is posted rather than shown directly, so it can appear after
                // the request has started; it cannot be cancelled by the user.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        uploadDialog = ProgressDialog.show(
                                getActivity(),
                                getString(R.string.packetdump_upload_dialog_title),
                                getString(R.string.packetdump_upload_dialog_msg),
                                true);
                        uploadDialog.setCancelable(false);
                    }
                });
                try {
                    if (file == null) {
                        mLogger.w("MUDEXP_00142: file == null");
                    }
                    if (file != null && file.getName() == null) {
                        mLogger.w("MUDEXP_00143: file.getName() == null");
                    }
                    // An unset or empty native username is sent as "unknown".
                    String username = JniGetParam("mudrun.username");
                    if (username == null || username.length() <= 0) {
                        username = "unknown";
                    }
                    OkHttpClient client = new OkHttpClient();
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("dumpfile", file.getName(),
                                    RequestBody.create(MediaType.parse("text/plain"), file))
                            .addFormDataPart("username", username)
                            .addFormDataPart("msg", msg)
                            .build();
                    Request request = new Request.Builder()
                            .url(mFirewallBypass.U(
                                    "https://reports.vpnportal.example/report/packet_dump.php"))
                            .post(formBody)
                            .build();

                    Response response = client.newCall(request).execute();
                    // A non-2xx reply is treated as a failure: respBody stays null, the progress
                    // dialog is dismissed and a failure toast replaces the result dialog.
                    if (!response.isSuccessful()) {
                        // The response is closed before throwing so its connection is released;
                        // the catch below then logs the failure.
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    } else {
                        // string reads the whole body into memory; it is parsed later on the UI
                        // thread.
                        respBody = response.body().string();
                        mLogger.i("Uploaded the packet dump: " + respBody);
                    }
                } catch (Exception e) {
                    mLogger.w("MUDEXP_00144: Failed to upload the packetdump: "
                            + e.toString());
                    Log.e("Welvilin", "MUDEXP_00145: exception", e);

                }
                // Nothing to show the result on once the user has left the screen.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    // Builds the result link from the parsed reply; for example, forum_id 3 and
                    // topic_id 42 give a path ending in "/forums/3/topics/42", which then passes
                    // through U. An empty body parses to null and returns without any dialog or
                    // toast.
                    private void showResultDialog() {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(activity);
                        if (respBody != null) {
                            try {
                                Gson gson = new Gson();
                                PacketDumpResp resp = gson.fromJson(
                                        respBody, PacketDumpResp.class);
                                if (resp == null) {
                                    mLogger.w("MUDEXP_00146: "
                                            + "Failed to parse JSON result: "
                                            + respBody);
                                    return;
                                }

                                String url = "https://vpnportal.example/forums/"
                                        + resp.forum_id + "/topics/" + resp.topic_id;
                                url = mFirewallBypass.U(url);
                                String msgHtml = getString(
                                        R.string.packetdump_upload_result_msg)
                                        + "<br/><br/>"
                                        + "<a href=\"" + url + "\">"
                                        + url + "</a>";
                                builder.setMessage(Html.fromHtml(msgHtml));
                                builder.setCancelable(false);
                                builder.setPositiveButton("ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) { }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.show();

                                // The message view exists only after show, so LinkMovementMethod
                                // is set afterwards to make the link in the HTML message tappable.
                                TextView textView =
                                        dialog.findViewById(android.R.id.message);
                                textView.setMovementMethod(
                                        LinkMovementMethod.getInstance());
                            } catch (Exception e) {
                                mLogger.w("MUDEXP_00147: "
                                        + "Failed to show the upload result: "
                                        + e.toString());
                            }
                        } else {
                            Toast.makeText(activity, R.string.packetdump_upload_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    public void run() {
                        // The progress dialog is dismissed first so the result dialog or toast is
                        // not hidden behind it.
                        if (uploadDialog != null && uploadDialog.isShowing()) {
                            uploadDialog.dismiss();
                        }
                        showResultDialog();
                    }
                });
            }

            // Unlike loadSetting_PacketDump, only the exact texts "on" or "true" count as running;
            // null and any other value read as stopped.
            private boolean isPacketDumpRunning () {
                boolean isTurnedOn = false;
                String packetDumpMode = JniGetParam("welvilin.packetdump_mode");
                if (packetDumpMode == null) {
                    isTurnedOn = false;
                } else if (packetDumpMode.equals("on")
                        || packetDumpMode.equals("true")) {
                    isTurnedOn = true;
                }
                return isTurnedOn;
            }

            // Runs on a worker thread. The upload is refused with a toast while native packet
            // dumping is on. A dump file under 1024 bytes is also refused; File.length returns 0
            // for a missing file, so a dump that was never written takes the same path.
            public void run() {
                File filesDir = getActivity().getApplicationContext()
                        .getFilesDir();
                if (isPacketDumpRunning()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity(),
                                    getString(R.string.packetdump_upload_turnoff),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                try {
                    file = new File(filesDir.getAbsolutePath()
                            + "/var/welvilin.pcap");
                    if (file.length() < 1024) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(),
                                        getString(R.string.packetdump_upload_nosize),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    showMessageDialog();
                } catch (Exception e) {
                    mLogger.w("MUDEXP_00148: Failed to show the upload result: "
                            + e.toString());
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Dispatches on the key and reads the current value from the preference widget, not from sp.
     * The perapp and fullvpn branches are inverses: checking one calls the enable method for its
     * mode, unchecking it calls the other.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        mLogger.i("the preference changed event: key " + key);
        if (key.equals("pref_mode_perapp")) {
            CheckBoxPreference e =
                    (CheckBoxPreference) findPreference(key);
            if (e.isChecked()) {
                enable_PerAppMode();
            } else {
                enable_FullVPNMode();
            }
        }

        if (key.equals("pref_mode_fullvpn")) {
            CheckBoxPreference e =
                    (CheckBoxPreference) findPreference(key);
            if (e.isChecked()) {
                enable_FullVPNMode();
            } else {
                enable_PerAppMode();
            }
        }
        // An empty selection switches the native side to full VPN and checks that box. A non-empty
        // set is joined with commas, so {"a.b","c.d"} becomes "a.b,c.d" in the set's iteration
        // order, and full VPN is turned off.
        if (key.equals("pref_mode_perapp_list")) {
            MultiSelectListPreference e =
                    (MultiSelectListPreference) findPreference(key);
            Set<String> set = e.getValues();
            if (set.isEmpty()) {
                JniSetParam("welvilin.fullvpn_mode", "on");
                CheckBoxPreference fullVPNPref =
                        (CheckBoxPreference) findPreference("pref_mode_fullvpn");
                fullVPNPref.setChecked(true);
            } else {
                List<String> list = new ArrayList<String>(set);
                String perAppList = TextUtils.join(",", list);
                mLogger.i("Per-app settings: " + perAppList);
                JniSetParam("welvilin.per_app", perAppList);
                JniSetParam("welvilin.fullvpn_mode", "off");
                CheckBoxPreference fullVPNPref =
                        (CheckBoxPreference) findPreference("pref_mode_fullvpn");
                fullVPNPref.setChecked(false);
            }
        }
        if (key.equals("pref_mode_perapp_reverse")) {
            CheckBoxPreference e =
                    (CheckBoxPreference) findPreference(key);
            if (e.isChecked()) {
                JniSetParam("welvilin.per_app_reverse", "on");
            } else {
                JniSetParam("welvilin.per_app_reverse", "off");
            }
        }
        if (key.equals("pref_mode_packetdump")) {
            CheckBoxPreference packetDumpPreference =
                    (CheckBoxPreference) findPreference("pref_mode_packetdump");
            if (packetDumpPreference.isChecked()) {
                JniSetParam("welvilin.packetdump_mode", "on");
            } else {
                JniSetParam("welvilin.packetdump_mode", "off");
            }
        }
        // Turning sync on stores the flag and the native jwt under dot-prefixed keys; turning it
        // off stores false and an empty jwt.
        if (key.equals("pref_sync_conf")) {
            CheckBoxPreference sync_conf_pref =
                    (CheckBoxPreference) findPreference(key);
            boolean flag = sync_conf_pref.isChecked();
            if (flag) {
                JniSetParam("welvilin.sync_conf", "on");
                saveConfFromBool(".sync_conf", true);
                String jwt = JniGetParam("mudrun.jwt");
                saveConfFromString(".sync_conf_jwt", jwt);
            } else {
                JniSetParam("welvilin.sync_conf", "off");
                saveConfFromBool(".sync_conf", false);
                saveConfFromString(".sync_conf_jwt", "");
            }
        }
        if (key.equals("pref_connect_proto")) {
            ListPreference p =
                    (ListPreference) findPreference(key);
            String value = p.getValue();
            // The selected list value is passed to the native side unchanged.
            JniSetParam("welvilin.protomethod", value);
            Toast.makeText(getActivity(),
                    getString(R.string.protomethod_changed),
                    Toast.LENGTH_SHORT).show();
        }
        // Values from 576 to 1450 inclusive are accepted. Text that fails to parse leaves -1,
        // which is out of range. For example, "1500" is rejected with a toast, reset to "1350",
        // and 1350 is sent to the native side.
        if (key.equals("pref_mtu")) {
            EditTextPreference p =
                    (EditTextPreference) findPreference("pref_mtu");
            int mtu = -1;
            try {
                mtu = Integer.parseInt(p.getText());
            } catch (Exception e) {
            }
            if (mtu < 576 || mtu > 1450) {
                Toast.makeText(getActivity(),
                        getString(R.string.pref_mtu_wrong),
                        Toast.LENGTH_SHORT).show();
                // setText stores the new text, which can raise this event again with 1350 and so
                // also show the changed toast.
                p.setText("1350");
                JniSetParam("welvilin.mtu", p.getText());
            } else {
                JniSetParam("welvilin.mtu", p.getText());
                Toast.makeText(getActivity(),
                        getString(R.string.mtu_changed),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
