/*
 * Extracts booking or confirmation numbers with three case-insensitive patterns tried in turn.
 * Each later pattern runs only when the earlier ones produced nothing, and all matches of the
 * pattern that succeeds are returned in message order.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookingIdParser {
	private static final String TAG = "BookingIdParser";
	/**
	 * After the keyword comes "id", or "no" or "number" plus any one character, then an optional
	 * "is" and separator. Group 3 is at least three letters or digits, optionally joined by '/' or
	 * '-' to a block of four or more; "Booking ID: ABC1234" gives "ABC1234".
	 */
	private static final String PATTERN_CODE="(?:Booking|Confirmation|Make\\s*My\\s*Trip)[\\s]*(?:(?:id)|no.?|number.?)[\\s]*(is)?[\\s]*(\\:|\\-|\\:-|\\=)?[\\s]*([A-Z0-9]{3,}((\\/|-)[A-Z0-9]{4,})?)";
	private static final int PATTERN_CODE_GROUP = 3;

	private static final String NUM_KEYWORD = "(?:No)";
	private static final String BOOKING_KEYWORD = "(?:Booking|Confirmation|Make\\s*My\\s*Trip)";
	private static final String PATTERN_WITH_NO= NUM_KEYWORD + "(\\.)[\\s]*[A-Z0-9]{4,}[\\s]";
	/**
	 * Needs no id word; the value may sit in parentheses and must be followed by whitespace, so
	 * "Booking (CRN12345) ok" gives "CRN12345".
	 */
	private static final String PATTERN_OLA = BOOKING_KEYWORD + "[\\s]*(\\()?[\\s]*([A-Z0-9]{3,}((\\/|-)[A-Z0-9]{4,})?)[\\s]*(\\))?[\\s]";
	private static final int PATTERN_OLA_GROUP = 2;

	public static List<String> parseBookingId(String msgBody) {
		List<String> sBookingId = new ArrayList<>();
		Pattern pattern = Pattern.compile(PATTERN_CODE, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(msgBody);
		while (matcher.find()) {
			String tempBookingId = matcher.group(PATTERN_CODE_GROUP);
			if (validateBookingId(tempBookingId)) {
				sBookingId.add(tempBookingId);
			}
		}
		if (sBookingId.size()==0) {
			Pattern patternOla = Pattern.compile(PATTERN_OLA, Pattern.CASE_INSENSITIVE);
			Matcher matcherOla = patternOla.matcher(msgBody);
			while(matcherOla.find()){
				String tempBookingId = matcherOla.group(PATTERN_OLA_GROUP);
				if(validateBookingId(tempBookingId))
					sBookingId.add(tempBookingId);
			}
		}
		if (sBookingId.isEmpty()) {
			Pattern patternNo = Pattern.compile(PATTERN_WITH_NO, Pattern.CASE_INSENSITIVE);
			Matcher matcherNo = patternNo.matcher(msgBody);
			while(matcherNo.find()){
				// substring(3) drops "No." but keeps the spaces after it and the closing
				// whitespace, so "No. 45AB12 " gives " 45AB12 ".
				String tempBookingId=matcherNo.group();
				tempBookingId=tempBookingId.substring(3);
				if(validateBookingId(tempBookingId))
					sBookingId.add(tempBookingId);
			}
		}
		LogEngine.i(TAG,"found values of BookingIdParser ");
		LogEngine.d(TAG, "Values found : "+String.join(",", sBookingId));
		return sBookingId;
	}

	/**
	 * Rejects only the empty string; each pattern above requires at least three characters, so
	 * every match passes.
	 */
	private static boolean validateBookingId(String tempBookingId){
		if(tempBookingId.isEmpty())
			return false;
		return true;
	}
}
