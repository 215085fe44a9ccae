/*
 * Static helpers that turn telephony network type codes, signal strengths, timestamps and
 * distances into display text or other units, convert density-independent sizes to pixels, ask the
 * media scanner to index a file, and read a raw resource into a string. The only shared state is
 * the network name table. It is built once in the static initializer and only read afterwards.
 * Every other method works on its arguments alone.
 */
package com.obrerio.cellmap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class AppUtils {
    /**
     * Maps TelephonyManager network type codes to short labels; it is wrapped as unmodifiable once
     * filled, so later code can only read it.
     */
    private final static Map<Integer, String> NETWORK_TYPE_NAMES;

    static {
        Map<Integer, String> map = new HashMap<Integer, String>();
        map.put(TelephonyManager.NETWORK_TYPE_GPRS, "GPRS");
        map.put(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE");
        map.put(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS");
        map.put(TelephonyManager.NETWORK_TYPE_CDMA, "CDMA");
        map.put(TelephonyManager.NETWORK_TYPE_EVDO_0, "EVDO 0");
        map.put(TelephonyManager.NETWORK_TYPE_EVDO_A, "EVDO A");
        map.put(TelephonyManager.NETWORK_TYPE_1xRTT, "1xRTT");
        map.put(TelephonyManager.NETWORK_TYPE_HSDPA, "HSDPA");
        map.put(TelephonyManager.NETWORK_TYPE_HSUPA, "HSUPA");
        map.put(TelephonyManager.NETWORK_TYPE_HSPA, "HSPA");
        map.put(TelephonyManager.NETWORK_TYPE_IDEN, "IDEN");
        map.put(TelephonyManager.NETWORK_TYPE_EVDO_B, "EVDO_B");
        // Codes from later API levels are added only when the running platform reports that level
        // or higher; on older devices networkTypeName returns "Unknown" for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            map.put(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
            map.put(TelephonyManager.NETWORK_TYPE_EHRPD, "EHRPD");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            map.put(TelephonyManager.NETWORK_TYPE_HSPAP, "HSPAP");
        }
        NETWORK_TYPE_NAMES = Collections.unmodifiableMap(map);
    }

    /**
     * applyDimension scales by the display density: 10 dp at density 2.0 gives 20 px.
     */
    static float dipToPx(Context context, float value) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
    }

    /**
     * Produces upper-case hex, left-padded with zeros to at least four digits: 255 gives "FF" and
     * then "00FF". Longer values are kept whole, so 0x12345 gives "12345" and -1 gives "FFFFFFFF".
     */
    static String toPaddedHex(int value) {
        String hex = Integer.toHexString(value).toUpperCase(Locale.ENGLISH);
        while (hex.length() < 4) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * Returns "Unknown" for any code not in the table, including codes whose entries were skipped
     * on older API levels.
     */
    static String networkTypeName(int type) {
        if (NETWORK_TYPE_NAMES.containsKey(type)) {
            return NETWORK_TYPE_NAMES.get(type);
        } else {
            return "Unknown";
        }
    }

    /**
     * time is in seconds since the epoch, since it is multiplied by 1000; 0 means none and yields
     * the none string. The difference is split into whole days, hours within the day, minutes
     * within the hour and seconds within the minute.
     */
    static String timeAgo(Context context, long time) {
        if (time == 0) {
            return context.getString(R.string._none_);
        }
        Date now = new Date();
        Date last = new Date(time * 1000);
        long diff = now.getTime() - last.getTime();
        long diffSecs = diff / 1000 % 60;
        long diffMins = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);

        String suffix = context.getString(R.string._ago);
        // The largest unit that applies wins. For a difference of 3,700,000 ms the seconds are
        // 3700 % 60 = 40, the minutes 61 % 60 = 1, the hours 1 and the days 0, so the hours branch
        // returns "1 " plus the hours label and suffix. Exactly one day gives the yesterday string
        // instead of a count. A time in the future gives negative parts, skips every branch and
        // returns a negative seconds count.
        if (diffDays > 1) {
            return diffDays + " " + context.getString(R.string.days) + suffix;
        } else if (diffDays == 1) {
            return context.getString(R.string.yesterday);
        } else if (diffHours >= 1) {
            return diffHours + " " + context.getString(R.string.hours) + suffix;
        } else if (diffMins >= 1) {
            return diffMins + " " + context.getString(R.string.mins) + suffix;
        }
        return diffSecs + " " + context.getString(R.string.secs) + suffix;
    }

    /**
     * With units, -85 becomes "-85 " followed by the dBm label; without units it is just "-85".
     */
    static String formatSignal(Context context, int strength, boolean units) {
        // NO_DATA marks a missing signal reading.
        if (strength == CellTracker.NO_DATA) {
            return context.getString(R.string._none_);
        } else if (units) {
            return Integer.toString(strength) + " " + context.getString(R.string.dbm);
        } else {
            return Integer.toString(strength);
        }
    }

    /**
     * Asks for the file's URI to be scanned by broadcasting the request; this returns at once and
     * the scan happens asynchronously.
     */
    static void scanMediaFile(Context context, File file) {
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(uri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Allocates as many bytes as available() reports, fills them with one read call, and decodes
     * them with the platform default charset. If reading throws, it returns null whether or not
     * the close in the handler succeeds.
     */
    static String readRawResource(Context context, int resId) {
        InputStream stream = context.getResources().openRawResource(resId);
        byte[] b;
        try {
            b = new byte[stream.available()];
            //noinspection ResultOfMethodCallIgnored
            stream.read(b);
            stream.close();
            return new String(b);
        } catch (IOException e) {
            try {
                stream.close();
            } catch (IOException e1) {
                return null;
            }
        }
        return null;
    }

    /**
     * Multiplies by miles per kilometre: 10 km gives about 6.21 miles.
     */
    static float kmToMiles(float kilometres) {
        return kilometres * 0.6213712f;
    }
}
