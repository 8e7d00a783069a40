/*
 * Extracts bus boarding points from an SMS in two stages, both ignoring case and both able to
 * return several values. First it takes the text between "address:" and "boarding". Only if that
 * finds nothing does it remove "Landmark" and "Ph No" and read a labelled boarding, depot or
 * location value.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusBoardingPointParser {
	private static final String TAG = "BusBoardingPointParser";
	/**
	 * The bracket is a character class that accepts any character, so group 1 runs greedily to the
	 * last "boarding" after "address:". It is returned untrimmed: "address: MG Road boarding 9pm"
	 * gives " MG Road ".
	 */
	private static final String PATTERN_REDBUS = "(?:address:)([\\s]*[(\\w|\\W)+\\s*]+)(?:boarding)";
	private static final int PATTERN_REDBUS_GROUP = 1;
	private static final String PATTERN_EXCLUSIONS_BUS = "(Landmark|Ph No)";
	/**
	 * Requires ':' or '-' after the label. Group 5 takes words of letters or digits, with an
	 * optional '&', and stops at other punctuation, so "Boarding Pt: Silk Board, Bengaluru" gives
	 * "Silk Board" after trimming.
	 */
	private static final String PATTERN_BP="((boarding|depot|location)[\\s]*(point|pt|pt.|from|at)?[\\s]*(\\:|\\-)[\\s]*)(([A-Z0-9]+[\\s]*(\\&)?[\\s]*)+)";
	private static final int PATTERN_BP_GROUP = 5;

	public static List<String> parseBusBoardingPoint(String msgBody) {
		List<String> sBusBoardingPoint = new ArrayList<>();
		Pattern patternRedbus = Pattern.compile(PATTERN_REDBUS, Pattern.CASE_INSENSITIVE);
		Matcher matcherRedbus = patternRedbus.matcher(msgBody);
		while (matcherRedbus.find()) {
			sBusBoardingPoint.add(matcherRedbus.group(PATTERN_REDBUS_GROUP));
		}

		if (sBusBoardingPoint.isEmpty()) {
			//removing keywords which would disturb the location extraction
			Pattern patternExclusions = Pattern.compile(PATTERN_EXCLUSIONS_BUS, Pattern.CASE_INSENSITIVE);
			Matcher matcherExclusions = patternExclusions.matcher(msgBody);
			while (matcherExclusions.find()){
				// Removes every occurrence of each matched word from msgBody; the matcher keeps
				// scanning the original string, which does not change.
				msgBody = msgBody.replace(matcherExclusions.group(),"");
			}
			Pattern patternBusBoardingPoint = Pattern.compile(PATTERN_BP, Pattern.CASE_INSENSITIVE);
			Matcher matcherBusBoardingPoint = patternBusBoardingPoint.matcher(msgBody);
			while (matcherBusBoardingPoint.find()) {
				String tempBusBoardingPoint = matcherBusBoardingPoint.group(PATTERN_BP_GROUP);
				sBusBoardingPoint.add(tempBusBoardingPoint.trim());
			}
		}
		LogEngine.i(TAG,"found values of BusBoardingPointParser ");
		LogEngine.d(TAG, "Values found : "+String.join(",", sBusBoardingPoint));
		return sBusBoardingPoint;
	}
}
