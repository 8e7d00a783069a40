/*
 * Defines three address patterns, each a RegexUtil paired with the capture group to take, plus a
 * validate step that tidies each candidate match.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import java.util.ArrayList;
import java.util.List;

public class AddressParser extends ParserTemplate {
	static private String TAG = "AddressParser";

	@Override
	public List<RegexUtil> setRegexUtils() {
		List<RegexUtil> regexUtils = new ArrayList<>();
		regexUtils.add(new RegexUtil("\\b(?i:Address\\sfor\\sthe\\sproperty\\s+is)\\s*(:|-)?\\s*(([A-Z0-9\\&\\s][\\w\\-]*(\\s|\\.|\\,|\\/))+)", 2, false));
		// Group 6 is the word after the comma, so "Name & City: Star Clinic, Pune" yields " Pune".
		regexUtils.add(new RegexUtil("(?i:Name\\s&\\sCity)\\s*(:)\\s*(([A-Z0-9\\&\\s][a-z_]*(\\.)?)+)(,)(\\s[A-Z][\\w]+)", 6, false));
		regexUtils.add(new RegexUtil("\\b(?i:Address)\\s*(:|-)?\\s*(([A-Z0-9\\&\\s][\\w]*(\\s|\\.|\\,|\\/))+)", 2, false));
		return regexUtils;
	}
	
	/**
	 * Deletes the whole words Map and Google in any case and trims. It returns null if nothing is
	 * left, then drops one trailing '.' or ',' without trimming again, so "12 MG Road." gives "12
	 * MG Road".
	 */
	@Override
	public String validate(String match, int regexPos) {
		/*
		1) remove Map/map/Google/google
		2) remove a trailing "," or "."
		 */
		match = match.replaceAll("(?i:\\b(Map|Google)\\b)", "");
		match = match.trim();
		if (match.isEmpty())
			return null;
		if (match.charAt(match.length() - 1) == '.' || match.charAt(match.length() - 1) == ',')
		{
			match = match.substring(0, match.length() - 1);
		}
		return match;
	}
}
