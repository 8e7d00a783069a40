/*
 * Groups the SMS category strings inside a source-retained annotation type, whose fields are
 * implicitly public static final constants. Because the retention is SOURCE, the annotation is
 * dropped at compile time, but the string constants still compile into the code that uses them.
 */
package com.samsung.android.alive.service.sdk.common.text.classify;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention keeps the annotation out of class files, so it cannot be read by reflection at
 * run time.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SmsCategory {
    /**
     * Supported categories.
     */
    String CATEGORY_OTP = "otp";
    String CATEGORY_INFO = "info";
    /**
     * The values form a flat set; nothing in this type links a "reminder_*" or "offer_*" value to
     * the plain "offer" value or to one another.
     */
    String CATEGORY_REMINDER_OTHERS = "reminder_others";
    String CATEGORY_OFFER_OTHERS = "offer_others";
    String CATEGORY_REMINDER_HOTEL = "reminder_hotel";
    String CATEGORY_REMINDER_TRAIN = "reminder_train";
    String CATEGORY_REMINDER_FLIGHT = "reminder_flight";
    String CATEGORY_REMINDER_CAB = "reminder_cab";
    String CATEGORY_REMINDER_BUS = "reminder_bus";
    String CATEGORY_REMINDER_MOVIE = "reminder_movie";
    String CATEGORY_REMINDER_DELIVERY = "reminder_delivery";
    String CATEGORY_REMINDER_EMI = "reminder_emi";
    String CATEGORY_REMINDER_BILL = "reminder_bill";
    String CATEGORY_REMINDER_APPOINTMENT = "reminder_appointment";
    String CATEGORY_OFFER_FLIGHT = "offer_flight";
    String CATEGORY_OFFER_HOTEL = "offer_hotel";
    String CATEGORY_OFFER_CAB = "offer_cab";
    String CATEGORY_OFFER_MOVIE = "offer_movie";
    String CATEGORY_OFFER_FOOD = "offer_food";
    String CATEGORY_OFFER_SHOPPING = "offer_shopping";
    /**
     * The plain "transaction" value and the four "transaction_*" values are separate strings;
     * matching one does not match the others.
     */
    String CATEGORY_TRANSACTION = "transaction";
    String CATEGORY_TRANSACTION_CREDIT_CARD = "transaction_credit_card";
    String CATEGORY_TRANSACTION_DEBIT_CARD = "transaction_debit_card";
    String CATEGORY_TRANSACTION_WALLET = "transaction_wallet";
    String CATEGORY_TRANSACTION_ACCOUNT = "transaction_account";
    String CATEGORY_OFFER = "offer";
}
