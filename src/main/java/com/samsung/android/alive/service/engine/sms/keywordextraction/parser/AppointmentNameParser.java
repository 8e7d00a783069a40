/*
 * Finds doctor names in a message and falls back to names after "professional:" only when no
 * doctor name is found. Results keep message order and may contain repeats.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppointmentNameParser {
	private static final String TAG = "AppointmentNameParser";
	/**
	 * Case-sensitive: a title, then either one or two initials plus a word, or one or two
	 * capitalised words, ended by ',', '.' or whitespace. "Dr. Ravi Kumar, clinic" matches "Dr.
	 * Ravi Kumar," and is stored as "Dr. Ravi Kumar", title included.
	 */
	private static final String PATTERN_CODE_APPOINTMENT_NAME = "(Dr|Dt|Dr\\.)(\\.|\\s)[\\s]*((([A-Z][\\.|\\s]+){1,2}[\\s]*[\\w]+)|([A-Z][\\w]+[\\s]*){1,2})(\\,|\\.|\\s)";
	//the sub match have 3 parts 1)  ([A-Z][\\.|\\s]+){1,2}[\\s]* 2)[\\w]+ 3)([A-Z][\\w]+[\\s]*){1,2}
	private static final String PATTERN_OTHER = "(professional)[\\s]*(\\:)[\\s]*([A-Z]+[\\s]*)+";
	private static final String DOCTOR_KEYWORD = "Dr|Dt|Dr\\.";
	private static final String PROFESSIONAL_KEYWORD = "professional";

	public static List<String> parseAppointmentName(String msgBody) {
		List<String> sAppointmentName = new ArrayList<>();
		LogEngine.d(TAG, " Printing Msgbody for AppointmentNameParser extracter "+msgBody+" ");
		Pattern pattern = Pattern.compile(PATTERN_CODE_APPOINTMENT_NAME);
		Matcher matcher = pattern.matcher(msgBody);
		while (matcher.find()) {
			String tempAppointmentName = matcher.group();
			//drop the trailing , . or whitespace that ends the match
			tempAppointmentName=tempAppointmentName.substring(0, tempAppointmentName.length()-1);

			sAppointmentName.add(tempAppointmentName);
		}
		// The fallback pattern ignores case, so its name part accepts words of any case after the
		// colon.
		if(sAppointmentName.isEmpty()){
			Pattern patternOther = Pattern.compile(PATTERN_OTHER, Pattern.CASE_INSENSITIVE);
			Matcher matcherOther = patternOther.matcher(msgBody);
			while(matcherOther.find()){
				String tempAppointmentName=matcherOther.group();
				int len=tempAppointmentName.length();
				int pos = 0;
				// The match always contains the ':' the pattern requires, so pos stops on it. The
				// stored text starts just after the colon and is not trimmed, so "Professional:
				// Anita Rao" gives " Anita Rao".
				while(pos<len && (tempAppointmentName.charAt(pos)!=':'))
					pos++;
				pos++;
				tempAppointmentName = tempAppointmentName.substring(pos);
				sAppointmentName.add(tempAppointmentName);
			}
		}
		LogEngine.i(TAG,"found values of AppointmentNameParser ");
		LogEngine.d(TAG,"Values found : "+String.join(",", sAppointmentName));
		return sAppointmentName;
	}
}
