/*
 * Static helpers used across the app: log tag building, logging entry points, distance text in
 * metric or US units, colour and resource helpers, stream reading, density checks, standard alert
 * dialogs and email validation. Both distance formatters read the shared distanceUnit at call
 * time, so changing it affects all later text.
 */
package com.norvatix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;

import com.norvatix.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class Util {
    private static final String TAG = generateTAG(Util.class);
    /**
     * Read by getDistanceText and getDistanceTextLong; it stays METRIC until something assigns US.
     */
    public static Units distanceUnit = Units.METRIC;

    /**
     * Joins with commas and no spaces: {"a","b"} gives "a,b", an empty array gives "", and null
     * gives null. Null elements appear as "null".
     */
    public static String arrayToString(String[] a) {
        if (null != a) {
            StringBuilder b = new StringBuilder();
            int length = a.length;
            for (int i = 0; i < length; i++) {
                b.append(a[i]);
                if (i != length - 1) {
                    b.append(",");
                }
            }

            return b.toString();
        } else {
            return null;
        }
    }

    public static void debug(String TAG, String msg) {
    }

    public static void error(String TAG, String msg) {
    }

    public static void error(String TAG, String msg, Exception e) {
    }

    /**
     * A null template yields an empty string. Every "%distance%" is replaced; for example, "In
     * %distance%" with 2345 gives "In 2.3km" in metric.
     */
    public static CharSequence formatText(String src, int distance) {
        if (src == null)
            return "";

        String textDistance = Util.getDistanceTextLong(distance);

        return src.replace("%distance%", textDistance);
    }

    /**
     * Builds the package name, a dot and the simple class name; for Util this gives
     * "com.norvatix.util.Util".
     */
    public static String generateTAG(Class c) {
        return new StringBuilder(c.getPackage().getName()).append(".")
                .append(c.getSimpleName()).toString();
    }

    /**
     * res must name a typed array resource; entries that aren't resource references yield 0.
     * recycle comes after all reads because the TypedArray can't be read once recycled.
     */
    public static int[] getArrayIds(Context context, int res) {
        TypedArray typedArray = context.getResources().obtainTypedArray(
                res);
        int count = typedArray.length();
        int[] ids = new int[count];
        for (int m = 0; m < count; m++) {
            ids[m] = typedArray.getResourceId(m, 0);
        }
        typedArray.recycle();
        return ids;
    }

    public static String getColorStr(int colors) {
        //FF0000
        int rgb = colors & 0xFFFFFF;
        // A digit above the six keeps their leading zeros; the substring drops it.
        String colorStr = Integer.toHexString(rgb | 0x1000000);
        int needPlusCount = colorStr.length() - 6;
        colorStr = colorStr.substring(needPlusCount);
        return colorStr;
    }

    public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Returns a bare number with no unit. Below 10 units it keeps one truncated decimal.
     */
    public static String getDistanceText(int meters) {
        Units units = distanceUnit;
        StringBuilder retval = new StringBuilder();
        if (units == Units.METRIC) {
            // Metric: 12345 m gives "12"; 2345 m gives 23 tenths of a kilometre, so "2.3".
            int kilometer = meters / 1000;
            if (kilometer >= 10) {
                retval.append(Integer.toString(kilometer));
            } else {
                int decameters = meters / 100;
                retval.append(Integer.toString(decameters / 10))
                        .append('.');
                retval.append(Integer.toString(decameters % 10));
            }
        } else {
            // US: 2000 m is 12.43 tenths of a mile, truncated to 12, giving "1.2". From 16093.44 m
            // (10 miles) on, only whole miles are shown.
            int mile = (int) (meters / 1609.344d);
            if (mile >= 10) {
                retval.append(Integer.toString(mile));
            } else {
                int tenthkiles = (int) (meters / 160.9344d);
                retval.append(
                        Integer.toString(tenthkiles / 10))
                        .append('.');
                retval.append(Integer.toString(tenthkiles % 10));
            }
        }
        return retval.toString();
    }

    /**
     * Like getDistanceText but with unit suffixes and a finer scale for short distances; measure
     * is in metres.
     */
    public static String getDistanceTextLong(int measure) {
        if (distanceUnit == Units.METRIC) {
            StringBuilder retval;
            // Metric: 850 gives "850m", 2345 gives "2.3km" with the tenth truncated, and 12345
            // gives "12km".
            if (measure < 1000) {
                retval = new StringBuilder(String.valueOf(measure));
                retval.append("m");
                return retval.toString();
            } else if (measure < 10000) {
                retval = new StringBuilder(String.valueOf(measure / 1000));
                retval.append(".")
                        .append(String.valueOf(measure / 100 % 10)).append("km");
                return retval.toString();
            } else {
                retval = new StringBuilder(String.valueOf(measure / 1000));
                retval.append("km");
                return retval.toString();
            }
        } else {
            float meters = measure;
            double miles = meters / 1609.344d;

            double max100yards = 0.1d;
            double max10miles = 10d;
            int max1000yards = 1000;

            // Under 0.1 mile (about 161 m) the result is in feet: 100 m is 0.0621 mi, times 5280
            // truncated, giving "328ft".
            if (miles < max100yards) {
                int feet = (int) (miles * 5280);
                StringBuilder sb = new StringBuilder(String.valueOf(feet));
                sb.append("ft");
                return sb.toString();
            } else if (measure < max1000yards) {
                int hundredthMiles = (int) (miles * 100);
                StringBuilder retval = new StringBuilder(String.valueOf(hundredthMiles / 100));
                retval.append(".").append(hundredthMiles / 10 % 10).append("mi");
                return retval.toString();
            } else if (miles < max10miles) {
                // 5000 m is 3.107 mi, shown as "3.1mi". From 10 miles on, only whole miles are
                // shown, e.g. "12mi".
                int tenthmiles = (int) (miles * 10);
                StringBuilder retval = new StringBuilder(String.valueOf((int) miles));
                retval.append(".").append(tenthmiles % 10).append("mi");
                return retval.toString();
            } else {
                StringBuilder retval = new StringBuilder(String.valueOf((int) miles));
                retval.append("mi");
                return retval.toString();
            }
        }
    }

    /**
     * Reads text lines and joins them without their line endings, so "a\nb" becomes "ab". Bytes
     * are decoded with the platform default charset. The stream is closed on success and before a
     * read error is rethrown; a null stream yields "".
     */
    public static String getInputString(InputStream inputStream)
            throws IOException {

        String ret = "";
        if (inputStream != null) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(inputStream), 8192);
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                inputStream.close();
                throw e;
            }
            inputStream.close();
            return sb.toString();
        }
        return ret;
    }

    public static boolean isHighDensity(float density) {
        // 1.5 is the hdpi scale, so hdpi and denser screens count as high density.
        return density >= 1.5;
    }

    public static boolean isHighDensity(Context context) {
        return isHighDensity(getDensity(context));
    }

    public static void showAlert(int title, int msgId, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A title of -1 means the dialog has no title.
        builder.setTitle(title != -1 ? context.getText(title) : null)
                .setMessage(msgId).setCancelable(true)
                .setPositiveButton(R.string.ok, null).create().show();

    }

    public static void showAlert(int msgId, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(msgId).setCancelable(true)
                .setPositiveButton(R.string.ok, null).create().show();
    }

    public static void showGPSDisabled(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(R.string.openGPSSettingPrompt).setTitle(
                        R.string.toast_gps_disabled);
        // The positive button opens the system location source settings using the given context,
        // then dismisses the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent gpsOptionsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(gpsOptionsIntent);
                dialog.dismiss();
            }
        };
        builder.setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).create().show();

    }

    public static void showYesNoAlert(Context context, int title, int msgId,
            DialogInterface.OnClickListener dialogClickListener) {
        String message = context.getString(msgId);
        showYesNoAlert(context, title, message, dialogClickListener);
    }

    /**
     * The same listener handles both buttons, so it must tell them apart by its which argument.
     */
    public static void showYesNoAlert(Context context, int title,
            String message, DialogInterface.OnClickListener dialogClickListener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).create()
                .show();
    }

    public static boolean validateEmail(String email) {
        // Pattern.matches requires the whole string to match. The top-level domain must be two
        // letters or one of the listed longer names, in any letter case.
        return Pattern
                .matches(
                        "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+(?:[A-Za-z]{2}|[Cc][Oo][Mm]|[Oo][Rr][Gg]|[Nn][Ee][Tt]|[Ee][Dd][Uu]|[Gg][Oo][Vv]|[Mm][Ii][Ll]|[Bb][Ii][Zz]|[Ii][Nn][Ff][Oo]|[Mm][Oo][Bb][Ii]|[Nn][Aa][Mm][Ee]|[Aa][Ee][Rr][Oo]|[Aa][Ss][Ii][Aa]|[Jj][Oo][Bb][Ss]|[Mm][Uu][Ss][Ee][Uu][Mm])\\b",
                        email);
    }

    public static void verbose(String TAG, String msg) {
    }

    public static void warn(String TAG, String msg) {
    }

    public enum Units {
        METRIC, US
    };
}
