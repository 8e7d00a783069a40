/*
 * Maps keywords in a message to a single service type label and returns a list holding that label,
 * or an empty list when no keyword is found.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceTypeParser {

    private static final String TAG = "ServiceTypeParser";
    private static final String PATTERN_SERVICE_TYPE = "[\\s](dr(\\s*\\.)?|doctors?|hospital|plumbers?|electricians?|clinics?|experts?|cleaning\\sstaff|health\\s*check|" +
            "medical\\s*expert|beauticians?|dental|carpenters?|saloons?|haircuts?|painters?|geysers?|water\\s*heaters?|representatives?|" +
            "pediatrician|biometric|technicians?|professionals?|therapists?|plumbing|laundry(\\s*services?|trainers?)?)(\\s)";

    public static List<String> parseServiceTypeParser(String sms) {
        // Runs of non-alphanumeric characters become one space, since the pattern needs whitespace
        // on both sides of a keyword: "Visit: Dr.Rao" becomes "Visit Dr Rao". A keyword at the
        // very start or end still lacks that space and is missed.
        sms = sms.replaceAll("[^A-Za-z0-9]+", " ");
        String serviceName = null;
        List<String> values = new ArrayList<>();
        Pattern pattern = Pattern.compile(PATTERN_SERVICE_TYPE, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sms);
        while(matcher.find()) {
            String type = matcher.group().toLowerCase(Locale.getDefault()).trim();
            // Known families map to a fixed label and stop the loop; any other keyword is stored
            // and the search goes on, so "a technician and a plumber came" first gives
            // "Technician", then "Plumber". Each match consumes its trailing space, so in "doctor
            // expert" the second keyword is skipped.
            if(type.matches("dr|clinics?|doctors?|hospital|health\\s*check|dental")) {
                serviceName = "Doctor";
                break;
            } else if(type.matches("plumbers?|geysers?|water\\s*heaters?")) {
                serviceName = "Plumber";
                break;
            } else if(type.matches("electricians?")) {
                serviceName = "Electrician";
                break;
            } else if(type.matches("beauticians?|saloons?|haircuts?")) {
                serviceName = "Beautician";
                break;
            } else if(type.matches("carpenters?")) {
                serviceName = "Carpenter";
                break;
            } else {
                // Capitalizes only the first letter: "cleaning staff" becomes "Cleaning staff".
                serviceName = String.valueOf(Character.toUpperCase(type.charAt(0))) + type.substring(1).toLowerCase(Locale.getDefault());
            }
        }
        if(serviceName != null) {
            LogEngine.d(ServiceTypeParser.TAG, "parsed service type " + serviceName);
            values.add(serviceName);
        }
        LogEngine.i(TAG, "found values of "+TAG);
        LogEngine.d(TAG, "Values found : " + String.join(",",values));
        return values;
    }
}
