/*
 * Converts timestamp strings into Date objects and formats a Date back as a UTC string.
 * generateDateFromUTCString looks at the character just after the seconds field, or just after the
 * milliseconds when a '.' follows the seconds. That character selects a SimpleDateFormat pattern
 * and one of three zone treatments: a literal 'Z', a signed hh:mm offset, or no zone. Input of 19
 * characters or fewer returns null, input cut short after '.' or a sign returns the current time,
 * and a parse failure is logged and returns null.
 */
package com.sytetix.service.communication.framework.util;

import com.sytetix.library.logging.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class is used to parse the timestamp provided in the response / request JSONs
 */
public class DateUtils {
    private static final String SOURCE = DateUtils.class.getSimpleName();
    /**
     * Used only for output. The Z letter prints the zone as a signed four-digit offset, which is
     * +0000 once the formatter is set to UTC.
     */
    private static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * Length of a seconds-precision timestamp: ten date characters, 'T' and eight time characters,
     * so index 19 is the first character after the seconds.
     */
    private static int MAX_NUMBER_OF_DATE_CHARACTERS = 19;

    private DateUtils() {

    }

    public static Date generateDateFromUTCString(String serverDate) {
        char zChar;
        boolean isMillies = false;
        boolean hasTimeZone = false;
        boolean hasTimeOffset = false;
        Date expireDate = null;

        if (serverDate.length() > MAX_NUMBER_OF_DATE_CHARACTERS) {
            zChar = serverDate.charAt(MAX_NUMBER_OF_DATE_CHARACTERS);

            if (zChar == '.') {
                isMillies = true;
                // The fraction fills indexes 19 to 22. A string of exactly 23 characters keeps '.'
                // as zChar, so it is parsed as a millisecond time with no zone.
                if (serverDate.length() < 23) {
                    return new Date();
                }

                if (serverDate.length() > 23)
                    zChar = serverDate.charAt(23);
            }

            if (zChar == 'Z') {
                hasTimeZone = true;
                hasTimeOffset = false;
            } else if (zChar == '+' || zChar == '-') {
                hasTimeZone = true;
                hasTimeOffset = true;

                // The minimum lengths leave room for a six-character offset such as +05:30: 19
                // plus 6 is 25, and 23 plus 6 is 29.
                if (isMillies) {
                    if (serverDate.length() < 29) {
                        return new Date();
                    }
                } else {
                    if (serverDate.length() < 25) {
                        return new Date();
                    }
                }

            }

            SimpleDateFormat sdf = new SimpleDateFormat();

            if (isMillies) {
                if (hasTimeZone) {
                    if (hasTimeOffset)
                        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
                    else
                        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                } else
                    sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
            } else {
                if (hasTimeZone) {
                    if (hasTimeOffset)
                        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
                    else
                        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
                } else
                    sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
            }

            // The pattern quotes 'Z' as a literal, so the text is parsed in the device zone, and
            // that zone's raw and daylight offsets are then added back. With the device at UTC+1
            // and no daylight time, 10:00:00Z parses to 09:00 UTC; adding 3600000 ms gives 10:00
            // UTC.
            if (hasTimeZone && !hasTimeOffset) {
                String utc = serverDate;

                try {
                    expireDate = sdf.parse(utc);

                    Calendar parsedCal = Calendar.getInstance();
                    parsedCal.setTime(expireDate);
                    int tZone = parsedCal.get(Calendar.ZONE_OFFSET);
                    int dST = parsedCal.get(Calendar.DST_OFFSET);
                    int offset = tZone + dST;
                    expireDate.setTime(expireDate.getTime() + offset);
                } catch (ParseException e) {
                    Logger.exception(SOURCE, e);
                }
            } else if (hasTimeZone && hasTimeOffset) {
                String utc;
                if (isMillies)
                    utc = serverDate.substring(0, 23);
                else
                    utc = serverDate.substring(0, 19);

                // The zone ID is GMT followed by the six offset characters, e.g. GMT+05:30, and
                // only the date-time prefix is parsed in that zone.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT" + serverDate.substring(utc.length(), utc.length() + 6)));

                try {
                    expireDate = sdf.parse(utc);
                } catch (ParseException e) {
                    Logger.exception(SOURCE, e);
                }

            } else {
                // Any other character after the seconds means no zone, so the text is parsed in
                // the device zone; DateFormat.parse ignores characters after the match.
                String utc = serverDate;
                try {
                    expireDate = sdf.parse(utc);
                } catch (ParseException e) {
                    Logger.exception(SOURCE, e);
                }
            }
        }

        return expireDate;
    }

    public static String getUTCdatetimeAsString(Date date) {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(date);
        return utcTime;
    }
}
