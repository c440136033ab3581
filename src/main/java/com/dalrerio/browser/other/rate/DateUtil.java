/*
 * Formats the current date in the default time zone; Locale.US keeps the digits ASCII whatever the
 * device language is.
 */
package com.dalrerio.browser.other.rate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Today's date as yyyy-MM-dd.
     */
    public static String getTodayString() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
