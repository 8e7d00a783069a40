/*
 * Collects identifiers that follow the word "id" or "request" in an SMS, ignoring case, in message
 * order. Each hit is kept unless "Photo", "transaction" or "employee" stands right before the
 * keyword.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppointmentIdParser {
	private static final String TAG = "AppointmentIdParser";
	private static final String ID_KEYWORD = "id|request";
	/**
	 * Group 5 is one or more blocks of at least four letters or digits joined by optional hyphens.
	 * So "Request: RQ55-1234" gives "RQ55-1234", while "Photo ID: AB1234" is dropped.
	 */
	private static final String PATTERN_AID = "(Photo|transaction|employee)?\\s?\\b("+ID_KEYWORD+")\\b[\\s]*(\\:)?(\\-)?[\\s]*((([A-Z0-9]{4,})(\\-)?)+)";
	private static final int PATTERN_AID_GROUP = 5;
	private static final int PREVIOUS_MATCH_GROUP = 1;

	public static List<String> parseAppointmentId(String msgBody) {
		List<String> sAppointmentId = new ArrayList<>();
		LogEngine.d(TAG," Printing Msgbody for AppointmentIdParser extracter "+msgBody+" ");
		Pattern pattern = Pattern.compile(PATTERN_AID, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(msgBody);
		while (matcher.find()) {
			//checking for chance of getting Photo/transaction in the match
			String previousMatch = matcher.group(PREVIOUS_MATCH_GROUP);
			String tempAid = matcher.group(PATTERN_AID_GROUP);
			// Group 1 can only hold one of the three excluded words, so any non-empty value causes
			// the match to be skipped.
			if(previousMatch!=null && !previousMatch.equals("")){
				//checking for previous match and validating
				if (!previousMatch.matches("(?i:Photo|transaction|employee)")) {
					//not preceded by an excluded word, so the id is kept
					sAppointmentId.add(tempAid);
				}
			}
			else{
				sAppointmentId.add(tempAid);
			}
		}
		LogEngine.i(TAG,"found values of AppointmentIDParser ");
		LogEngine.d(TAG,"Values found : "+String.join(",", sAppointmentId));
		return sAppointmentId;
	}
}
