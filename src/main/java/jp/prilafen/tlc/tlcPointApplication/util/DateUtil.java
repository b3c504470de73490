/*
 * Provides date helpers: today's date fixed to Japanese time, and a parser that reads a UTC
 * timestamp in one of several layouts and prints its calendar day in the device's zone.
 * todayAsYyyyMMdd reuses one formatter and one calendar kept in static fields.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    private static final String logTag = "m";

    private static final TimeZone japanTimeZone = TimeZone.getTimeZone("Japan");

    private static final SimpleDateFormat yyyyMMddFormat = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
    private static final Calendar calendar = Calendar.getInstance(japanTimeZone, Locale.JAPAN);

    static {
        // Without this the formatter would use the device zone; with it, at 23:30 UTC the result
        // is already the next day, since Japan is UTC+9.
        yyyyMMddFormat.setTimeZone(japanTimeZone);
    }

    public static String todayAsYyyyMMdd() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        return yyyyMMddFormat.format(calendar.getTime());
    }

    /**
     * UTC のISO8601形式で書かれた日付文字列をローカルTZに変換したyyyy年MM月dd日の文字に変換して返す
     */
    public static String utcIso8601ToLocalDate(String dateStr) {
        String result = "";
        String[] formatStockArray = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss.SSS",
                "yyyy-MM-dd HH:mm:ss"
        };

        Date dateObj = null;
        ParseException parseException = null;

        // Every layout is tried even after one succeeds; a failed parse leaves dateObj as it was,
        // and a later success replaces it.
        for (int formatCount = 0; formatCount < formatStockArray.length; formatCount++) {
            String targetFormat = formatStockArray[formatCount];
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(targetFormat);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));//入力は UTC として解釈する
                dateObj = simpleDateFormat.parse(dateStr);
            } catch (ParseException e) {
                parseException = e;
            }
        }

        if (dateObj != null) {
            SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy年MM月dd日");
            // Output uses the device zone, so "...T20:00:00Z" prints as the next day on a device
            // set to Japan time.
            outputFormatter.setTimeZone(TimeZone.getDefault());
            result = outputFormatter.format(dateObj);
        } else {
            // Reached only when all six layouts failed, so parseException holds the last failure
            // and the method returns an empty string.
            FirebaseCrashlytics.getInstance().recordException(parseException);
            AppLog.logError(logTag, "UTCiso8601StringToLocalYYYYMMDDString() error:" + parseException.toString());
        }
        return result;
    }
}
