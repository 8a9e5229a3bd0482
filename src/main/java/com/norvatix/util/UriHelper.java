/*
 * Singleton that gathers device and locale data and turns it into the common parameters sent with
 * requests, as URI query parameters, a name/value list or JSON fields. initialize must run before
 * getInstance. It creates the instance once but reruns _init on every call, refreshing the phone
 * number, country codes and device id. The language is recomputed from the default locale on each
 * basicParameters call, and a change is reported to App.
 */
package com.norvatix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.norvatix.App;
import com.norvatix.data.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UriHelper {
    private static final String TAG = Util.generateTAG(UriHelper.class);
    public String countryCode = "intl";
    private final SharedPreferences mPrefs;
    private final UserManager mUserManager;
    public String lang = null;
    public String localCountryCode = null;
    public String phoneId = "someDummyId";
    public String phoneNum;
    
    private static UriHelper sInstance = null;

    public static final String API_PATTERN_COUNTRY = "<country>";
    public static final String API_PATTERN_LANGUAGE = "<lang>";

    /**
     * Synchronized on the instance, so two callers can't interleave the read, compare and notify
     * steps.
     */
    private synchronized String _getLang() {
        // The stored preference is only used for the comparison; lang always ends up holding the
        // locale-derived value.
        lang = mPrefs.getString("prefs.location.language", null);
        Locale locale = Locale.getDefault();
        String tmpLang = locale.getLanguage().toUpperCase();
        // Chinese is split by region: a locale equal to zh_CN gives "ZH-CN", and any other Chinese
        // locale, such as zh_HK, gives "ZH-TW". A French locale gives just "FR".
        if ("ZH".equals(tmpLang)) {
            if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
                tmpLang = tmpLang + "-CN";
            } else {
                tmpLang = tmpLang + "-TW";
            }
        }
        // update current language
        if (lang == null || (!(tmpLang.equals(lang)))) {
            lang = tmpLang;
            // Runs whenever the preference is absent or differs from the locale value. This check
            // happens on every basicParameters call.
            App.getInstance().onLanguageChanged(tmpLang);
        }
        return lang;
    }

    private void _init(Context context) {
        TelephonyManager telMan = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            phoneNum = telMan.getLine1Number();

            // Country comes from the SIM, falling back to the default locale's country when the
            // SIM reports an empty code.
            String tmpCountryCode = telMan.getSimCountryIso().toUpperCase();
            if (tmpCountryCode != null && !tmpCountryCode.equals("")) {
                countryCode = tmpCountryCode;
            } else {
                countryCode = Locale.getDefault().getCountry().toUpperCase();
            }

            String tmpLocalCountryCode = telMan.getNetworkCountryIso()
                    .toUpperCase();
            // Set only when the network country differs from the SIM-derived code. For example,
            // SIM "DE" on network "FR" gives "FR". On the home network it stays null and is left
            // out of the parameters.
            if (tmpLocalCountryCode != null
                    && !tmpLocalCountryCode.equals("")
                    && !countryCode.equals(tmpLocalCountryCode))
                localCountryCode = tmpLocalCountryCode;
            else
                localCountryCode = null;

            // phoneId keeps its previous value when no device id is available.
            String id = telMan.getDeviceId();
            if (id != null)
                phoneId = id;
        } else {
            countryCode = Locale.getDefault().getCountry().toUpperCase();
            localCountryCode = null;
        }

        lang = mPrefs.getString("prefs.location.language", null);
        if (lang == null) {
            lang = _getLang();
        }
        // The developer override is applied after localCountryCode was computed, so that
        // comparison still uses the SIM or locale country. "AUTO" leaves countryCode as detected.
        if (mUserManager.isDeveloper()) {
            String preferenceCountry = mPrefs.getString("prefs.location.countrycode", "AUTO");
            if (!"AUTO".equals(preferenceCountry)) {
                countryCode = preferenceCountry;
            }
        }
    }

    /**
     * Order is phoneId, phoneNum, version, countryCode, lang, the optional localCountryCode, then
     * the user's authentication parameters. _getLang runs on every call.
     */
    private ArrayList<NameValuePair> basicParameters() {
        ArrayList<NameValuePair> retval = new ArrayList<NameValuePair>();
        retval.add(new BasicNameValuePair("phoneId", phoneId));
        retval.add(new BasicNameValuePair("phoneNum", phoneNum));
        retval.add(new BasicNameValuePair("version", MyConfig.VERSION));
        retval.add(new BasicNameValuePair("countryCode", countryCode));
        retval.add(new BasicNameValuePair("lang", _getLang()));
        if (localCountryCode != null)
            retval.add(new BasicNameValuePair("localCountryCode",
                    localCountryCode));
        retval.addAll(mUserManager.authenticationParameters());

        return retval;
    }

    public static UriHelper getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please call " + UriHelper.class
                    + ".init(context) before using getInstance()");
        } else {
            return sInstance;
        }
    }

    public static UriHelper initialize(Context context) {
        if (sInstance == null) {
            sInstance = new UriHelper(context);
        }
        sInstance._init(context);
        return sInstance;
    }

    private UriHelper(Context context) {
        mUserManager = new UserManager(context);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void appendBasicParams(Uri.Builder builder) {
        ArrayList<NameValuePair> params = basicParameters();
        for (NameValuePair param : params) {
            builder.appendQueryParameter(param.getName(), param.getValue());
        }
    }

    public void appendBasicParams(List<NameValuePair> params) {
        params.addAll(basicParameters());
    }

    /**
     * A JSONException goes to Util.error and is not rethrown, leaving obj with only the fields
     * added before it. JSONObject.put with a null value removes the key, so a null phone number
     * means no phoneNum field.
     */
    public void appendBasicParams(JSONObject obj) {
        try {
            List<NameValuePair> params = basicParameters();
            for (NameValuePair param : params) {
                obj.put(param.getName(), param.getValue());
            }
        } catch (JSONException e) {
            Util.error(TAG, "Exception when adding basic parameters...", e);
        }
    }

    public Uri.Builder appendLocationParams(Uri.Builder builder, double latitude,
            double longitude) {
        // String concatenation uses Double.toString, so very small values come out in exponent
        // form: 0.0001 becomes "1.0E-4".
        builder.appendQueryParameter("lat", "" + latitude);
        builder.appendQueryParameter("lon", "" + longitude);
        return builder;
    }

    /**
     * Replaces every "<country>" occurrence. fixLanguage does the same for "<lang>", and through
     * _getLang it can report a language change.
     */
    public String fixCountry(String uri) {
        return uri.replace(API_PATTERN_COUNTRY, countryCode);
    }

    public String fixLanguage(String uri) {
        return uri.replace(API_PATTERN_LANGUAGE, _getLang());
    }
    
    public Uri getAboutUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http").encodedAuthority("api.example:5984");
        builder.path("terms/ZH-CN/about.html");
        this.appendBasicParams(builder);
        builder.appendQueryParameter("versionstring", "0.1.1");
        builder.appendQueryParameter("version", "0.1");
        return builder.build();
    }
}
