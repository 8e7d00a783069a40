/*
 * Names the text service's authority, the two method names that TextProvider.call accepts, the
 * result-code key, and the sms table's URI and columns.
 */
package com.samsung.android.alive.service.sdk.common.text;

import android.net.Uri;

/**
 *  Text data contract
 */
public class AsTextProviderContract {

    public static final String AUTHORITY = "com.samsung.android.alive.service.text";

    /**
     * Supported methods
     */
    public static final class Methods {
        /**
         * CallHandlerFactory switches on these values ("text_classification", "text_extraction"),
         * not on the constant names.
         */
        public static final String SMS_CLASSIFICATION = "text_classification";
        public static final String SMS_KEYWORD_EXTRACTION = "text_extraction";
    }

    public static final class Keys {
        /**
         * TextProvider stores -4 under this key when no handler matches the method.
         */
        public static final String RESULT_CODE = "result_code";
    }

    /**
     * Sms data table.
     */
    public static final class Sms {
        /**
         * The "sms" path is written here and again in PATH, so changing one does not change the
         * other.
         */
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/sms");
        public static final String PATH = "sms" ;
        public static final String KEYWORDS = "keywords";
        public static final String CATEGORY = "category";
        public static final String LANGUAGE = "language";
        public static final String MSG_RECEIVED_TIME = "msg_received_time";
    }
}
