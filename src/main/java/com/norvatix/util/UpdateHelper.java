/*
 * Checks whether a newer build exists. shouldCheck limits checks to once a day using a timestamp
 * in the default shared preferences. checkUpdate reads the installed package version, fetches a
 * JSON description of the latest release over HTTP with UriHelper's basic parameters, and returns
 * a Version only when the remote code is higher. UriHelper must be initialized first; otherwise
 * getInstance throws inside the fetch, the error goes to Util.error, and null is returned.
 */
package com.norvatix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class UpdateHelper {
    /**
     * Non-static inner class, so each instance is tied to an UpdateHelper; checkUpdate creates it.
     */
    public class Version {
        public Version(int versionCode, String features, String target) {
            this.versionCode = versionCode;
            this.features = features;
            this.target = target;
        }
        public int versionCode;
        public String features;
        public String target;
    }

    /**
     * Filled from the package manager by checkUpdate; it stays 0 until then.
     */
    protected int versionCode;
    private String versionName;
    private String packageName;
    
    private SharedPreferences prefs;
    Context context;
    
    public static final String TAG = Util.generateTAG(UpdateHelper.class);
    
    public UpdateHelper(Context context) {
        this.context = context;
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    private String getLatestVersionInfo() throws Exception {
        HttpHost server = new HttpHost("updates.example", 5984);
        
        Uri.Builder builder = new Uri.Builder();
        builder.path(MyConfig.UPDATE_URL);
        // Adds the device, locale, version and authentication parameters as query parameters.
        UriHelper.getInstance().appendBasicParams(builder);
        
        String url = builder.build().toString();
        HttpGet httpget = new HttpGet(url);
        HttpResponse response = HttpManager.execute(server, httpget);
        
        // Any status other than 200 becomes an exception, which checkUpdate catches, so the caller
        // sees null.
        if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Consuming the body gives the connection back to the pool.
            if (response.getEntity() != null)
                response.getEntity().consumeContent();
            throw new HttpException("Could not get latest version info");
        }
            
        InputStream is = response.getEntity().getContent();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        // Copies the body 1024 bytes at a time until read returns -1; the text is then decoded
        // with the platform default charset.
        byte[] b = new byte[1024];
        int bytesRead = 0;
        while ((bytesRead = is.read(b)) != -1) {
            os.write(b, 0, bytesRead);
        }
        os.flush();
        
        String re = new String(os.toByteArray());

        os.close();
        is.close();
        
        return re;
    }
    
    private boolean shouldCheck;
    public boolean shouldCheck() {
        long lastCheck = prefs.getLong("version.last.checked", 0L);
        long currentTime = System.currentTimeMillis() / 1000;
        // Times are in seconds. With no stored value lastCheck is 0, so the first call returns
        // true. With a stored 1000 and now 87401, the gap is 86401 > 86400, so it is true.
        shouldCheck = (currentTime - lastCheck) > (24 * 60 * 60);
        
        return shouldCheck;
    }
    
    public Version checkUpdate() {
        Version version = null;
        long currentTime = System.currentTimeMillis() / 1000;
        
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                context.getPackageName(), 0);
            packageName = info.packageName;
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (Exception e) {
            Util.error(TAG, "Couldn't find package information in PackageManager", e);
            // Without the installed version code nothing can be compared, so null is returned
            // before any network request.
            return null;
        }
        
        try {
            String latestVersionInfo = getLatestVersionInfo();
            JSONObject json = new JSONObject(latestVersionInfo);
            // optInt yields 0 when the key is missing or not numeric, so such a response never
            // reports an update.
            int versionCode = json.optInt("versionCode");
            String features = json.optString("features");
            String target = "market://" + json.optString("target");
            // The timestamp is saved only after the body parsed as JSON. A failed fetch or parse
            // leaves shouldCheck true on the next call.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("version.last.checked", currentTime);
            editor.commit();
            
            // The local versionCode shadows the field. The remote code must be strictly greater
            // than the installed one.
            if (versionCode > this.versionCode)
                version = new Version(versionCode, features, target);
                
        } catch (Exception e) {
            Util.error(TAG,
                "Problem while fetching/parsing update response", e);
        }
        return version;
    }
    
}
