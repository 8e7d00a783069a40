package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @brief Class to extract OTP from sms bodies.
 *
 */
public class OtpParser {

    private static final String TAG = "OtpParser";

    /**
     * Every pattern here is compiled with CASE_INSENSITIVE, so [A-Z] and X also accept lowercase
     * letters and x.
     */
    private static final String PATTERN_ALPHANUMERIC =
            "(your|the)?[\\s]*[A-Za-z]*[\\s]*(otp|urn|one\\s*time\\s*password|one\\s*time\\s*verification|verification\\s*code" +
            "|one\\s*time\\s*verification\\s*code|pin|authorization\\s" +
            "*code|verification\\s*code|dynamic\\s*access\\s*code|unique\\s*number|whatsapp\\s*code|" +
            "(ebill[\\s]*)?password([\\s]*\\(lower[\\s]*case\\))?)\\s*(\\(otp\\))?[\\s]*(is\\s*)?(:\\s*)?[a-zA-Z]*[0-9]{1,}[a-zA-Z]*[0-9]*[X]*((\\-)[0-9]{2,}[X]*)?";

    /**
     * Group 3 is the returned code: at least two letters or hyphens followed by at least three
     * digits, e.g. "AB-1234".
     */
    private static final String PATTERN_NEW = "(otp|urn|one\\s*time\\s*password|one\\s*time\\s*verification" +
            "|verification\\s*code|one\\s*time\\s*verification\\s*code|pin|authorization\\s*code|verification\\s*code" +
            "|dynamic\\s*access\\s*code|unique\\s*number|whatsapp\\s*code|password|code)([\\s]*[(\\w){1,}\\s*]{1,}[\\s]*)([A-Z-]{2,}[0-9]{3,})";

    /**
     * Group 1 is the code. It may carry a letter prefix with a hyphen and one inner space, e.g.
     * "OTP: 123 456" gives "123 456" and "code is AB-1234" gives "AB-1234".
     */
    private static final String PATTERN_CODE =
            "(?:your|the)?[\\s]*[A-Za-z]*[\\s]*(?:otp\\s*\\#?|urn|one\\s*time\\s*password|one\\s*time\\s*verification|ve" +
            "rification\\s*code|one\\s*time\\s*verification\\s*code|pin|authorization" +
            "\\s*code|verification\\s*code|dynamic\\s*access\\s*code|unique\\s*number|whatsapp\\s*code|use|(?:ebill[\\s]*)?password(?:[\\s]*\\(lower[\\s]*case\\))?|code)\\s*(?:\\(otp\\))?[\\s]*(?:is\\s*)?(?:(?::|=)\\s*)?[(\\[<]?[\\s]*(([A-Z]{2,}-)?[0-9]{2,}(\\s[0-9]+)?[X]*((-)[0-9]{2,}[X]*)?)[\\s]*\\b";

    /**
     * May open with "(" or "["; updateBefore drops that bracket and keeps only the leading digits
     * and X.
     */
    private static final String PATTERN_BEFORE =
            "(\\b)(\\(|\\[)?[\\s]*[0-9]{3,}[X]*((\\-)[0-9]{2,}[X]*)?(\\)|\\])?\\s*((is|as|your|the|:)\\s*)+[\\s]*(" +
                    "[A-Za-z]*[\\.|\\-]?[\\s]*){0,6}(otp|urn|one\\s*time\\s*password|one\\s*time\\s*verification|Tele" +
                    "-verification\\s*PIN|verification\\s*code|one\\s*time\\s*verification\\s*code|" +
                    "pin|authorization\\s*code|(account\\s*)?verification\\s*code|dynamic\\s*access\\s*code|unique" +
                    "\\s*number|whatsapp\\s*code|password|confirmation\\s*code|activation\\scode)";
    private static final String PATTERN_BEFORE_VARIATION =
            "[0-9]{2,}[X]*((\\-)[0-9]{2,}[X]*)?\\s*(is|as)?[\\s]*(your|the)?[\\s]*(otp|urn|one\\s*(\\-)?time\\s*" +
                    "password|one\\s*time\\s*verification|verification\\s*code|one\\s*time\\s*verification\\s*code|" +
                    "pin|authorization\\s*code|verification\\s*code|dynamic\\s*access\\s*code|unique\\s*number|whatsapp\\s*code|password)";

    private static final String PATTERN_INDIRECT =
            "(?:your|the)?[\\s]*[A-Za-z]*[\\s]*(?:otp|urn|one\\s*time\\s*password|one\\s*time\\s*verification|verification\\s*code" +
            "|one\\s*time\\s*verification\\s*code|pin|authorization\\s*code|verification\\s*code|dynamic" +
            "\\s*access\\s*code|unique\\s*number|whatsapp\\s*code|password)\\s*(?:\\(otp\\))?[\\s]*(?:for|to)[\\s]*" +
            "[(\\w|\\W){1,}\\s*]{1,}(?:is\\s*)(?::\\s*|-\\s*)?([0-9]{2,}[X]*((\\-)[0-9]{2,}[X]*)?)";
    private static final String PATTERN_INDIRECTVARIATION =
            "(your|the)?[\\s]*[A-Za-z]*[\\s]*(otp|urn|one\\s*time\\s*password|one\\s*time\\s*verification|verification\\s*code" +
                    "|one\\s*time\\s*verification\\s*code|pin|authorization\\s" +
                    "*code|verification\\s*code|dynamic\\s*access\\s*code|unique\\s*number|whatsapp\\s*code|password)" +
                    "\\s*(\\(otp\\))?[\\s]*(for|to)[\\s]*[(\\w|\\W)+\\s*]+(is\\s*)(:\\s*)?[0-9]{3,}[X]*";
    /**
     * The first alternative is empty, so any word right before " is " can introduce the code.
     * Group 1 is the whole hyphenated code, e.g. "otp is AB-12-CD" gives "AB-12-CD".
     */
    private static final String PATTERN_LETTER_HYPHEN =
            "\\b(?:|otp|pin|code)\\sis\\s" +
                    "(([A-Z0-9]+\\-)?" +
                    "([A-Z]*\\d+[A-Z]*\\-)" +
                    "([A-Z0-9]+))";

    private static final String PATTERN_LOGIN =
            "(to\\s*(login|signup))[\\s]*(\\,)?[\\s]*(enter)[\\s]*[0-9]{4,}";
    /**
     * Must begin with "enter"; updateLoginTwo starts reading at index 5 on that basis.
     */
    private static final String PATTERN_LOGIN_TWO =
            "(enter)[\\s]*[0-9]{4,}[\\s]*((in)?to\\s*(login|signup|line))[\\s]*(\\,)?";
    /**
     * Group 1 holds the code without the optional angle brackets.
     */
    private static final String PATTERN_LOGIN_VARIATION =
            "<?([A-Z0-9a-z]{4,})>?[\\s]*is[\\s]*(your|the)?[\\s]*((\\w)[\\s]*)*[\\s]*(OTP|Key|code)";
    private static final String PATTERN_AMAZON_YAHOO =
            "[A-Z0-9]{4,}[\\s]*is[\\s]*(your|the)?[\\s]*(Amazon|Yahoo)[\\s]*(login|Account)?[\\s]*(OTP|Key)";
    private static final String PATTERN_SEPARATE =
            "(your|the)?[\\s]*[A-Za-z]*[\\s]*(OTP|urn|one\\s*time\\s*password|one\\s*time\\s*verification" +
                    "|verification\\s*code|one\\s*time\\s*verification\\s*code|pin|authorization\\s*code|verification\\s*code" +
                    "|dynamic\\s*access\\s*code|unique\\s*number|whatsapp\\s*code|(ebill[\\s]*)?password([\\s]*\\(lower[\\s]*case\\))?)\\s*(\\(otp\\))?[\\s]*(\\.)*(is\\s*)?((?::|=)\\s*)?([0-9]{2,}[X]*((\\-)[0-9]{2,}[X]*)?)";


    /**
     * The code is read from this group in PATTERN_CODE, PATTERN_LETTER_HYPHEN,
     * PATTERN_LOGIN_VARIATION and the patterns given to updateIndirect. Any capturing group added
     * before the code would change what is returned.
     */
    private static final int PATTERN_ALL_GROUP = 1;

    private static final String PATTERN_GENERALVC =
            "(?:your|the)?[\\s]*[A-Za-z]*[\\s]*[A-Z]*[\\s]*(?:verification)?[\\s]*(?:code|urn|otp)" +
                    "[\\s]*(?:is\\s*)?(?::|-)?\\s*([0-9]{2,}[X]*((\\-)?[0-9]{2,}[X]*)?)";

    private static final String PATTERN_GENERALIND =
            "(?:your|the)?[\\s]*[A-Za-z]*[\\s]*(?:verification)?[\\s]*(?:code|urn)[\\s]*(?:for)" +
                    "[\\s]*[(?:\\w|\\W){1,3}\\s*]{1,}(?:is|:)\\s*(?::\\s*)?([0-9]{2,}[X]*((\\-)[0-9]{2,}[X]*)?)";

    private static final String PATTERN_GENERALVC_BEFORE =
            "[0-9]{2,}[X]*((\\-)[0-9]{2,}[X]*)?\\s*(is|as)?[\\s]*(your|the)?[\\s]*[A-Za-z]*[\\s]*(verification)?[\\s]*(code|urn|otp)";

    /**
     * @brief API to extract OTPs from an sms body.
     *
     * @param msg Complete message body (as a string) from which otp needs to be extracted.
     * @return Extracted List of otps (as strings) from the message body.
     */
    public static List<String> parseOtp(String msg) {

        // Steps run in priority order and share this list. Each helper returns true when the list
        // is non-empty, counting entries from earlier steps, so the first step that yields
        // anything ends the chain. PATTERN_CODE never returns on its own: its results stay and
        // PATTERN_GENERALVC matches are appended with no de-duplication, so a code found by both
        // is listed twice. A null msg throws NullPointerException; an empty one yields an empty
        // list.
        List<String> otpFromMessage = new ArrayList<>();
        // PATTERN_CODE if SMS contains "otp/verification code/access code/ password/pin/code/dynamic access code: " ...
        // ... followed by alphanumeric/digits having length of at least 2.
        // This pattern matches cases with single word code groups.
        Pattern pattern = Pattern.compile(PATTERN_CODE, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(msg);
        while (matcher.find()){
            otpFromMessage.add(matcher.group(PATTERN_ALL_GROUP));
        }
        if(updateIndirect(msg, otpFromMessage, PATTERN_GENERALVC))
            return otpFromMessage;

        // PATTERN_BEFORE matches OTP which have a digit group followed by "is your" and OTP keyword before itself
        if(updateBefore(msg,otpFromMessage, PATTERN_BEFORE))
            return otpFromMessage;

        // PATTERN_INDIRECT matches OTP which have "OTP keyword" followed by a token, then "is" followed by the OTP as the last element
        if(updateIndirect(msg, otpFromMessage, PATTERN_INDIRECT))
            return otpFromMessage;

        // AlphaNumerical PATTERN_INDIRECT_VARIATION matches OTP which have "OTP keyword" followed by a token,
        // then "is" :  followed by the OTP as the last element including dashes between digits
        if(updateVariation(msg, otpFromMessage))
            return otpFromMessage;

        // PATTERN_GENERALVC_BEFORE matches OTP which have a digit group followed by an optional "is your" and a code keyword
        if(updateBefore(msg, otpFromMessage, PATTERN_GENERALVC_BEFORE))
            return otpFromMessage;

        // PATTERN_GENERALIND matches OTP which have a code keyword followed by "for", some tokens, then "is" or ":" and the digits
        if(updateIndirect(msg, otpFromMessage, PATTERN_GENERALIND))
            return otpFromMessage;

        // PATTERN_BEFORE_VARIATION matches OTP which have a digit group followed by "is your" and OTP keyword before itself with dash allowed
        if(updateBefore(msg, otpFromMessage, PATTERN_BEFORE_VARIATION))
            return otpFromMessage;

        // PATTERN_NEW if SMS contains contains OTP keyword and code content between
        if(updateNew(msg, otpFromMessage))
            return otpFromMessage;

        // AlphaNumerical PATTERN_ALPHANUMERIC if SMS contains OTP keyword followed by an alphanumeric code
        if(updateAlphanumeric(msg, otpFromMessage, PATTERN_ALPHANUMERIC))
            return otpFromMessage;

        // AlphaNumerical PATTERN_LOGIN if SMS contains login otp string
        if(updateLogin(msg, otpFromMessage))
            return otpFromMessage;

        // AlphaNumerical PATTERN_LOGIN_2 if SMS contains login otp string
        if(updateLoginTwo(msg, otpFromMessage))
            return otpFromMessage;

        // PATTERN_SEPARATE if SMS contains OTP keyword, an optional separator and then the digits
        if(updateAlphanumeric(msg, otpFromMessage, PATTERN_SEPARATE))
            return otpFromMessage;

        // Parse AmazonYahooOtp if SMS contains login otp string
        if(updateAmazonOtp(msg, otpFromMessage))
            return otpFromMessage;

        //AlphaNumerical PATTERN_LOGIN_VARIATION if SMS contains login otp string in a varied format
        if(updateLoginVariation(msg, otpFromMessage))
            return otpFromMessage;

        // for accepting letters on either side of the code word and combination of letter with the code
        Pattern pattern1 = Pattern.compile(PATTERN_LETTER_HYPHEN, Pattern.CASE_INSENSITIVE);
        // Reached only when every earlier step found nothing, so the list is empty here.
        Matcher matcher1 = pattern1.matcher(msg);
        while (matcher1.find()){
            otpFromMessage.add(matcher1.group(PATTERN_ALL_GROUP));
        }
        LogEngine.i(TAG, "found values of OTPParser");
        LogEngine.d(TAG, "Number of values found : " + otpFromMessage.size());

        return otpFromMessage;
    }

    /**
     * Takes the code from the front of each match: leading digits, x/X and an opening bracket,
     * then drops the bracket. "(123456) is your OTP" gives "123456"; "4821XX as your pin" gives
     * "4821XX". Returns true if the list is non-empty, even when this pattern added nothing.
     */
    private static boolean updateBefore(String msg, List<String> otpFromMessage, String pattern){

        Pattern pattern1 = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher1 = pattern1.matcher(msg);

        while (matcher1.find()) {
            String beforeGroup = matcher1.group().trim();

            int n = beforeGroup.length();
            int count = 0;
            //count the number of digits at the start of the before group
            while (count < n) {
                // "(" and "[" count only so that a leading bracket is passed over; a closing
                // bracket, hyphen or space ends the code.
                if((beforeGroup.charAt(count)>'9'|| beforeGroup.charAt(count)<'0') &&
                        beforeGroup.charAt(count)!='x' && beforeGroup.charAt(count)!='X'&&
                        beforeGroup.charAt(count)!='(' &&beforeGroup.charAt(count)!='[')
                    break;
                count++;
            }
            int start = 0;
            // Every pattern passed here requires digits, so the trimmed match is never empty and
            // index 0 exists. Only PATTERN_BEFORE can start with a bracket.
            if(beforeGroup.charAt(0)=='(' ||beforeGroup.charAt(0)=='[') start = 1;
            otpFromMessage.add(beforeGroup.substring(start,count));
        }
        if(!otpFromMessage.isEmpty())
            return true;
        return false;
    }

    /**
     * Adds capture group 1 of every match unchanged; the return value reflects the whole list, not
     * this pattern alone.
     */
    private static boolean updateIndirect(String msg, List<String> otpFromMessage, String pattern){

        Pattern pattern1 = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher1 = pattern1.matcher(msg);

        while (matcher1.find()) {
            otpFromMessage.add(matcher1.group(PATTERN_ALL_GROUP));
        }
        if(!otpFromMessage.isEmpty())
            return true;
        return false;
    }

    /**
     * Same contract as updateIndirect, but reads group 3 of PATTERN_NEW.
     */
    private static boolean updateNew(String msg, List<String> otpFromMessage){

        Pattern pattern1 = Pattern.compile(PATTERN_NEW, Pattern.CASE_INSENSITIVE);
        Matcher matcher1 = pattern1.matcher(msg);

        while (matcher1.find()){
            otpFromMessage.add(matcher1.group(3));
        }
        if(!otpFromMessage.isEmpty())
            return true;
        return false;
    }

    /**
     * Keeps the trailing run of ASCII letters and digits of each match. "Your OTP is: AB12cd"
     * gives "AB12cd"; "pin = 5521" gives "5521".
     */
    private static boolean updateAlphanumeric(String msg, List<String> otpFromMessage, String pattern){
        Pattern pattern1 = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher1 = pattern1.matcher(msg);

        while (matcher1.find()){
            String intermediate = matcher1.group();

            int n = intermediate.length();
            int count = n-1;
            //count the number of alphanumeric characters at the end of the code group
            while (count >=0) {
                if((intermediate.charAt(count)>'9'|| intermediate.charAt(count)<'0') &&
                        (intermediate.charAt(count)<'a'|| intermediate.charAt(count)>'z') &&
                        (intermediate.charAt(count)<'A'|| intermediate.charAt(count)>'Z'))
                    break;
                count--;
            }

            otpFromMessage.add(intermediate.substring(count+1));
        }
        if(!otpFromMessage.isEmpty())
            return true;
        return false;
    }

    /**
     * PATTERN_LOGIN ends in four or more digits, so the trailing digit run is the code, e.g. "To
     * login, enter 558812" gives "558812".
     */
    private static boolean updateLogin(String msg, List<String> otpFromMessage){

        Pattern pattern1 = Pattern.compile(PATTERN_LOGIN, Pattern.CASE_INSENSITIVE);
        Matcher matcher1 = pattern1.matcher(msg);

        while (matcher1.find()){
            String intermediate = matcher1.group();

            int n = intermediate.length();
            int count = n-1;
            // Count the number of digits at the end of the code group.
            // All the digits towards the end is stored as the extracted OTP
            while (count >=0) {
                if((intermediate.charAt(count)>'9'|| intermediate.charAt(count)<'0'))
                    break;
                count--;
            }

            otpFromMessage.add(intermediate.substring(count+1));
        }
        if(!otpFromMessage.isEmpty())
            return true;
        return false;
    }

    /**
     * Reads the digits after the leading "enter" and its spaces, e.g. "Enter 4821 to login" gives
     * "4821".
     */
    private static boolean updateLoginTwo(String msg, List<String> otpFromMessage){

        Pattern pattern1 = Pattern.compile(PATTERN_LOGIN_TWO, Pattern.CASE_INSENSITIVE);
        Matcher matcher1 = pattern1.matcher(msg);

        while (matcher1.find()){
            String intermediate = matcher1.group();

            // Index 5 is just past "enter", which the pattern always matches first.
            int start = 5;
            int count = 5;
            int n = intermediate.length();
            //increament start as long as the keyword has spaces
            while (start<n) {
                if(intermediate.charAt(start)!=' ')
                    break;
                start++;
            }
            count = start;
            //count the number of digits at the start of the keyword
            while (count<n) {
                if((intermediate.charAt(count)>'9'|| intermediate.charAt(count)<'0'))
                    break;
                count++;
            }

            otpFromMessage.add(intermediate.substring(start,count));
        }
        if(!otpFromMessage.isEmpty())
            return true;
        return false;
    }

    /**
     * The code is everything before the first space, e.g. "AB12CD is your Amazon OTP" gives
     * "AB12CD".
     */
    private static boolean updateAmazonOtp(String msg, List<String> otpFromMessage){
        Pattern pattern1 = Pattern.compile(PATTERN_AMAZON_YAHOO, Pattern.CASE_INSENSITIVE);
        Matcher matcher1 = pattern1.matcher(msg);

        while (matcher1.find()){
            String intermediate = matcher1.group();

            int n = intermediate.length();
            int count = 0;
            // Get the index of the character just before the first space. Store it's content as the OTP.
            while (count<n) {
                if(intermediate.charAt(count)==' ')
                    break;
                count++;
            }

            otpFromMessage.add(intermediate.substring(0,count));
        }
        if(!otpFromMessage.isEmpty())
            return true;
        return false;
    }

    /**
     * Keeps the trailing run of digits, x, X and hyphens, e.g. "OTP for login is 48213" gives
     * "48213".
     */
    private static boolean updateVariation(String msg, List<String> otpFromMessage){

        Pattern pattern1 = Pattern.compile(PATTERN_INDIRECTVARIATION, Pattern.CASE_INSENSITIVE);
        Matcher matcher1 = pattern1.matcher(msg);

        while (matcher1.find()){
            String intermediate = matcher1.group();

            int n = intermediate.length();
            int count = n-1;
            //count the number of digits at the end of the code group
            while (count >=0) {
                if((intermediate.charAt(count)>'9'|| intermediate.charAt(count)<'0')&&
                        intermediate.charAt(count)!='x' && intermediate.charAt(count)!='X' && intermediate.charAt(count)!='-')
                    break;
                count--;
            }

            otpFromMessage.add(intermediate.substring(count+1));
        }
        if(!otpFromMessage.isEmpty())
            return true;
        return false;
    }

    /**
     * Adds group 1 as is, e.g. "<AB12> is your OTP" gives "AB12".
     */
    private static boolean updateLoginVariation(String msg, List<String> otpFromMessage){
        Pattern pattern1 = Pattern.compile(PATTERN_LOGIN_VARIATION, Pattern.CASE_INSENSITIVE);
        Matcher matcher1 = pattern1.matcher(msg);

        while (matcher1.find()){
            String intermediate = matcher1.group(PATTERN_ALL_GROUP);
            otpFromMessage.add(intermediate);

        }

        if(!otpFromMessage.isEmpty())
            return true;
        return false;
    }

}
