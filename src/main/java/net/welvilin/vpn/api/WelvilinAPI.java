/*
 * Wraps the service's HTTP endpoints in OkHttp calls that block the calling thread, and decodes
 * replies with Gson into WelvilinAPIResp. Every request stores its raw reply text in mBody.
 * getResp, getJSONObject and getBody read that field, and save writes it to shared preferences, so
 * each parse or save reflects only the most recent request or file load. Sign-in and static-node
 * bodies are cached under the keys ".userinfo" and ".staticnodes", and the matching
 * load...FromFile methods reread them without network access. Failures surface as exceptions
 * tagged with MUDEXP codes, except in the two item-configuration calls, which log and return null.
 */
package net.welvilin.vpn.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Locale;

import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainLogger;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WelvilinAPI {

    static {
        // Runs once when the class is initialised, so the native methods below are bound before
        // any instance can call them.
        System.loadLibrary("welvilin_android");
    }

    private static final String VERSION = "4.10.20";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // Context & References
    private Context mContext;

    // Singleton
    private MainFirewallBypass mFirewallBypass = MainFirewallBypass.getInstance();
    private MainLogger mLogger = MainLogger.getInstance();

    // API
    private OkHttpClient mClient;
    private Gson mGson;
    /**
     * Raw text of the last response or cached preference value; every request and parse method
     * shares it, and each call overwrites it.
     */
    private String mBody;

    // Native functions
    public native String JniGetParam(String name);
    public native String JniGetTokenStr();
    public native String JniGetUsername();

    public WelvilinAPI(Context context) {
        mClient = new OkHttpClient();
        mGson = new Gson();
        mContext = context;
    }

    /**
     * Sends the device language as Accept-Language only when it matches a listed code; for example
     * "ko" is returned as is, while "fr" falls back to "en".
     */
    private String getLang() {
        String lang = Locale.getDefault().getLanguage();
        if (
                lang.equalsIgnoreCase("en") ||
                        lang.equalsIgnoreCase("ja") ||
                        lang.equalsIgnoreCase("ja_JP") ||
                        lang.equalsIgnoreCase("ko") ||
                        lang.equalsIgnoreCase("ko_KR") ||
                        lang.equalsIgnoreCase("ko")) {
            return lang;
        }
        return "en";
    }

    /**
     * Returns an empty string when the key has never been saved, which the load...FromFile methods
     * treat as an empty cache.
     */
    private String read(String filename) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(filename, "");
    }

    /**
     * Stores whatever mBody holds at call time, so callers must set mBody from the response first;
     * commit writes synchronously before returning.
     */
    private void save(String filename) {
        String body = getBody();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(filename, body);
        editor.commit();
    }

    /**
     * On success the reply is only kept in mBody, not parsed or cached, so callers read it
     * afterwards through getResp or getBody.
     */
    public void signup(String username, String password, String email) throws Exception {
        FormBody formBody = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .add("device", "android")
                .add("version", VERSION)
                .add("email", email)
                .build();
        Request request = new Request.Builder()
                .url(mFirewallBypass.U("https://service.example/api/signup"))
                .addHeader("Accept-Language", getLang())
                .post(formBody)
                .build();
        Response response = mClient.newCall(request).execute();
        // A non-2xx reply closes the response and throws without touching mBody.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        } else {
            // Save the raw message body.
            mBody = response.body().string();
            return;
        }
    }

    /**
     * Reads the body before checking the status so that a failure can be logged with its text;
     * returns null instead of throwing on a non-2xx reply.
     */
    public WelvilinAPIResp getItemConf(String username, String item, String app, int sid) throws Exception {
        FormBody formBody = new FormBody.Builder()
                .add("username", username)
                .add("item_name", item)
                .add("item_appid", app)
                .add("sid", String.valueOf(sid))
                .build();
        Request request = new Request.Builder()
                .url(mFirewallBypass.U("https://service.example/api/android/item/conf"))
                .addHeader("Accept-Language", getLang())
                .post(formBody)
                .build();
        Response response = mClient.newCall(request).execute();
        mBody = response.body().string();
        if (!response.isSuccessful()) {
            mLogger.w("MUDEXP_00111: " + mBody);
            return null;
        } else {
            return mGson.fromJson(mBody, WelvilinAPIResp.class);
        }
    }

    /**
     * Same flow as getItemConf, but sends rid instead of sid and logs failures under its own code.
     */
    public WelvilinAPIResp updateItemDestinationConf(String username, String item, String app, int rid) throws Exception {
        FormBody formBody = new FormBody.Builder()
                .add("username", username)
                .add("item_name", item)
                .add("item_appid", app)
                .add("rid", String.valueOf(rid))
                .build();
        Request request = new Request.Builder()
                .url(mFirewallBypass.U("https://service.example/api/android/item/destination/conf"))
                .addHeader("Accept-Language", getLang())
                .post(formBody)
                .build();
        Response response = mClient.newCall(request).execute();
        mBody = response.body().string();
        if (!response.isSuccessful()) {
            mLogger.w("MUDEXP_00112: " + mBody);
            return null;
        } else {
            return mGson.fromJson(mBody, WelvilinAPIResp.class);
        }
    }

    /**
     * With autologin the passed username and token are discarded and replaced by the natively
     * stored ones; the token travels in the password field.
     */
    public WelvilinAPIResp signin(String username, String token, boolean autologin) throws Exception {
        String url = mFirewallBypass.U("https://service.example/api/signin_ng_v3");
        mLogger.i("Fetching user information from web.");
        String autologinValue;
        if (autologin) {
            username = JniGetUsername();
            token = JniGetTokenStr();
            autologinValue = "ON";
        } else {
            autologinValue = "OFF";
        }
        FormBody formBody = new FormBody.Builder()
                .add("username", username)
                .add("password", token)
                .add("device", "android")
                .add("version", VERSION)
                .add("autologin", autologinValue)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept-Language", getLang())
                .post(formBody)
                .build();
        Response response = mClient.newCall(request).execute();
        // An HTTP failure throws before the body is read, so mBody keeps its previous value.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("MUDEXP_00001: " + "Unsuccessful response");
        } else {
            // Save the raw message body.
            mBody = response.body().string();
            if (mBody == null) {
                throw new Exception("MUDEXP_00000: " + "No message body");
            } else {
                WelvilinAPIResp resp = getResp();
                if (resp == null) throw new Exception("MUDEXP_00000: " + "No message body");
                // Only status 200 caches the raw body under ".userinfo"; 401 maps to MUDEXP_00302
                // and every other status to MUDEXP_00002, both carrying resp.error.
                if (resp.status == 200) {
                    // Only save the raw body at the success signed-in response.
                    save(".userinfo");
                    return resp;
                } else {
                    // Another error code
                    if (resp.status == 401) {
                        throw new Exception("MUDEXP_00302: " + "Failed to sign-in, reason: " + resp.error);
                    } else {
                        throw new Exception("MUDEXP_00002: " + "Failed to sign-in, reason: " + resp.error);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the last successful sign-in from preferences by loading it into mBody and parsing
     * it; an empty cache throws MUDEXP_00005.
     */
    public WelvilinAPIResp loadUserInfoFromFile() throws Exception {
        String infoBody = read(".userinfo");
        if (infoBody.length() > 0) {
            mBody = infoBody;
            WelvilinAPIResp resp = getResp();
            if (resp.status == 200) {
                return resp;
            } else {
                throw new Exception("MUDEXP_00006: " + "Failed to sign-in, reason: " + resp.error);
            }
        } else {
            throw new Exception("MUDEXP_00005: " + "Empty UserInfo body");
        }
    }

    /**
     * Plain GET; a 200 status caches the body under ".staticnodes", a body that parses to null
     * returns without caching, and other statuses throw MUDEXP_00004.
     */
    public void loadStaticNodesFromWeb() throws Exception {
        mLogger.i("Fetching static nodes from web.");
        Request request = new Request.Builder()
                .url(mFirewallBypass.U("https://service.example/api/staticnodes"))
                .addHeader("Accept-Language", getLang())
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        } else {
            // Save the raw message body.
            mBody = response.body().string();
            if (mBody == null) {
                throw new Exception("MUDEXP_00003: " + "No message body");
            } else {
                WelvilinAPIResp resp = getResp();
                if (resp == null) {
                    return;
                } else {
                    if (resp.status == 200) {
                        // Save the raw body.
                        save(".staticnodes");
                    } else {
                        // Another error code
                        throw new Exception("MUDEXP_00004: " + "Failed to fetch statcnodes, reason" + resp.error);
                    }
                }
            }
        }
    }

    /**
     * Raw cached JSON, or an empty string if loadStaticNodesFromWeb has never stored a 200 reply.
     */
    public String readStaticNodesRawFromFile() {
        return read(".staticnodes");
    }

    /**
     * Cached counterpart of loadStaticNodesFromWeb; replaces mBody with the stored text before
     * parsing.
     */
    public WelvilinAPIResp loadStaticNodesFromFile() throws Exception {
        String staticnodesBody = read(".staticnodes");
        if (staticnodesBody.length() > 0) {
            mBody = staticnodesBody;
            WelvilinAPIResp resp = getResp();
            if (resp.status == 200) {
                return resp;
            } else {
                throw new Exception("MUDEXP_00008: " + "Failed to fetch the staticnodes, reason: " + resp.error);
            }
        } else {
            throw new Exception("MUDEXP_00007: " + "Empty StaticNodes body");
        }
    }

    /**
     * The host depends on getMode: when true it goes through mFirewallBypass.U with no port,
     * otherwise port 10012 is used directly. For uid 5 and sidto 9 the query ends in
     * uid=5&iid=-1&rid=-1&onlytwo=1&sidfrom=-1&sidto=9. No Accept-Language header is sent, and the
     * parsed result is returned without checking its status.
     */
    public WelvilinAPIResp loadShortestPathes(int uid, int sidto) throws Exception {
        String url = "https://"
                + (mFirewallBypass.getMode() ? mFirewallBypass.U("paths.service.example") : "paths.service.example:10012")
                + "/sp/calc?os=android&version=" + VERSION + "&uid=" + uid + "&iid=-1&rid=-1&onlytwo=1&sidfrom=-1&sidto=" + sidto;
        mLogger.i("Fetching the shortest paths.");
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("MUDEXP_00162: " + "Unexpected code " + response);
        } else {
            // Save the raw message body.
            mBody = response.body().string();
            if (mBody == null) {
                throw new Exception("MUDEXP_00163: " + "No message body");
            } else {
                return getResp();
            }
        }
    }

    /**
     * Parses mBody into the given class, returning null when no body has been stored yet.
     */
    public Object getJSONObject(Class t) {
        if (mBody == null) {
            return null;
        }
        return mGson.fromJson(mBody, t);
    }

    /**
     * Typed shortcut over getJSONObject for the shared response envelope.
     */
    public WelvilinAPIResp getResp() {
        return (WelvilinAPIResp)getJSONObject(WelvilinAPIResp.class);
    }

    public String getBody() {
        return mBody;
    }
}
