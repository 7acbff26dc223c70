/*
 * Talks to the account web API through OkHttp with blocking calls, keeping the last response body
 * in mBody. signin and staticnodes fetch a reply, parse it with Gson into the shared response
 * type, require status 200, and store the raw body in default shared preferences. loadUserInfo and
 * loadStaticNodes later rebuild the same objects from that cache without network access. The calls
 * block, so they must run off the main thread, and because each call overwrites mBody, getBody and
 * getResp reflect only the most recent one.
 */
package net.welvilin.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WelvilinAPI {

    static {System.loadLibrary("welvilin_android");}

    private static final String TAG = "Welvilin";

    private String mBody;
    private Context mContext;
    private OkHttpClient mClient;

    private Gson mGson;

    /**
     * With isUseProxy the address must be "host:port"; for example "host:8080" routes requests
     * through an HTTP proxy on port 8080. A missing or non-numeric port throws during
     * construction.
     */
    WelvilinAPI(Context c, boolean isUseProxy, String proxyIpAndPort) {

        if (isUseProxy) {
            String ipAndPort[] = proxyIpAndPort.split(":");
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ipAndPort[0], Integer.parseInt(ipAndPort[1])));
            mClient = new OkHttpClient.Builder().proxy(proxy).build();
        } else {
            mClient = new OkHttpClient();
        }
        mGson = new Gson();
        mContext = c;
    }

    /**
     * Returns the default locale's language code when it is one of the accepted values and "en"
     * otherwise; for example "fr" becomes "en" and "ja" stays.
     */
    private String getLang() {

        String lang = Locale.getDefault().getLanguage();

        if (!(lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("ja")
                || lang.equalsIgnoreCase("ja_JP") || lang.equalsIgnoreCase("ko")
                || lang.equalsIgnoreCase("ko_KR")|| lang.equalsIgnoreCase("ko")))
            lang = "en";
        return lang;
    }

    /**
     * Registers an account, and any non-2xx status throws IOException. The body is kept in mBody
     * but is neither parsed nor cached.
     */
    public void signup(String username, String password, String email) throws Exception  {

        RequestBody formBody = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .add("email", email)
                .build();
        Request request = new Request.Builder()
                .url("https://vpnsvc.example/api/signup")
                .addHeader("Accept-Language", getLang())                .post(formBody)
                .build();

        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        mBody = response.body().string();
    }

    /**
     * With isTokenAuth the passed credentials are ignored, and the stored username and token from
     * native code are sent with autologin ON. The call throws on HTTP failure, on a body that
     * parses to null, or on a status other than 200, so only a successful reply gets cached.
     */
    public WelvilinAPIResp signin(String username, String password, boolean isTokenAuth) throws Exception  {

        String autologin = "OFF";

        Log.i(TAG, "[INFO] Fetching user information from web.");

        if (isTokenAuth) {
            username = JniGetUsername();
            password = JniGetTokenStr();
            autologin = "ON";
        }

        RequestBody formBody = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .add("autologin", autologin)
                .build();
        Request request = new Request.Builder()
                .url("https://vpnsvc.example/api/signin")
                .addHeader("Accept-Language", getLang())
                .post(formBody)
                .build();

        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("MUDEXP_00001: Unsuccessful response");
        }

        mBody = response.body().string();

        if (mBody == null) throw new Exception("MUDEXP_00000: No message body");

        WelvilinAPIResp resp = getResp();
        if (resp == null) throw new Exception("MUDEXP_00000: No message body");
        if (resp.status != 200) throw new Exception("MUDEXP_00002: Failed to sign-in, reason: " + resp.error);

        // save reads mBody, so it must run before any other call replaces the body.
        save(".userinfo");
        return resp;
    }

    public WelvilinAPIResp loadUserInfo() throws Exception  {
        // read returns its empty default when nothing was cached, and that case is rejected.
        String data = read(".userinfo");
        WelvilinAPIResp resp;
        if (data.length() <= 0) throw new Exception("MUDEXP_00005: Empty UserInfo body");
        mBody = data;
        resp = getResp();
        if (resp.status != 200) throw new Exception("MUDEXP_00006: Failed to sign-in, reason: " + resp.error);
        return resp;
    }

    // fetches the static nodes and saves them to the preferences.
    public void staticnodes() throws Exception  {

        Log.i(TAG, "[INFO] Fetching static nodes from web.");

        // Plain GET. Unlike signin, a body that parses to null returns quietly without caching.
        Request request = new Request.Builder()
                .url("https://vpnsvc.example/api/staticnodes")
                .addHeader("Accept-Language", getLang())
                .build();

        Response response = mClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        mBody = response.body().string();
        if (mBody == null) throw new Exception("MUDEXP_00003: No message body");

        WelvilinAPIResp resp = getResp();

        if (resp == null) return;

        if (resp.status != 200) throw new Exception("MUDEXP_00004: Failed to fetch statcnodes, reason" + resp.error);

        save(".staticnodes");
    }

    // loads the static nodes saved in the preferences.
    public WelvilinAPIResp loadStaticNodes() throws Exception  {

        // Same cache path as loadUserInfo, under the node-list key.
        String data = read(".staticnodes");
        WelvilinAPIResp resp;

        if (data.length() <= 0) throw new Exception("MUDEXP_00007: Empty StaticNodes body");
        mBody = data;
        resp = getResp();
        if (resp.status != 200) throw new Exception("MUDEXP_00008: Failed to fetch the staticnodes, reason: " + resp.error);
        return resp;
    }

    public Object getJSONObject(Class objectClass) {

        if (mBody == null) return null;

        // it is the caller's responsibility to check if the object is null
        return mGson.fromJson(mBody, objectClass);
    }

    public WelvilinAPIResp getResp() {
        return (WelvilinAPIResp)getJSONObject(WelvilinAPIResp.class);
    }

    public String getBody() {
        return mBody;
    }

    public native String JniGetUsername();
    public native String JniGetTokenStr();

    /**
     * Reads a cached body from default shared preferences, falling back to "" when the key is
     * absent.
     */
    private String read(String key) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(mContext);
        return data.getString(key, "");
    }

    /**
     * Stores the current mBody under the key with commit, which writes synchronously.
     */
    private void save(String key) {
        String data = getBody();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString(key, data);
        editor.commit();
    }
}
