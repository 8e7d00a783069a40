package com.samsung.android.alive.service.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TextProviderTest {

    private static final String AUTHORITY = "com.samsung.android.alive.service.text";
    private static final long RECEIVED = 1767268800000L; // 1 Jan 2026, 12:00 UTC

    private Bundle call(String method, String text, Bundle extras) {
        Robolectric.setupContentProvider(TextProvider.class, AUTHORITY);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://" + AUTHORITY), method, text, extras);
    }

    private String classify(String text) {
        Bundle result = call("text_classification", text, null);
        assertEquals(1, result.getInt("result_code"));
        return result.getString("category");
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> extract(String text, String category) {
        Bundle extras = new Bundle();
        extras.putString("category", category);
        extras.putLong("msg_received_time", RECEIVED);
        Bundle result = call("text_extraction", text, extras);
        assertEquals(1, result.getInt("result_code"));
        return (Map<String, String>) result.getSerializable("keywords");
    }

    @Test
    public void classificationFollowsTheWordsOfTheMessage() {
        assertEquals("otp", classify("Your OTP for login is 482913. Do not share it."));
        assertEquals("offer_flight", classify("Get 50% cashback on your next flight booking, use code FLY50"));
        assertEquals("reminder_flight", classify(
                "Your flight AI 202 from Delhi to Mumbai on 12 Jan 2027 is confirmed, PNR ABC123"));
        assertEquals("transaction_account", classify("Rs 5,000 debited from your account XX1234 on 05-01-2027"));
        // Account wording is checked before the card (SmsClassificationManager's order).
        assertEquals("transaction_account", classify("Rs 500.00 debited from a/c XX1234 on 02-01-27 "
                + "using your Debit Card. Avl bal Rs 2000"));
        assertEquals("info", classify("Happy birthday! Have a great day"));
    }

    @Test
    public void extractionGivesTheKeywordsOfTheCategory() {
        assertEquals("482913", extract("Your OTP for login is 482913. Do not share it.", "otp").get("otp"));

        Map<String, String> flight = extract(
                "Your flight AI 202 from Delhi to Mumbai on 12 Jan 2027 is confirmed, PNR ABC123", "reminder_flight");
        assertEquals("ABC123", flight.get("pnr"));
        assertEquals("Delhi", flight.get("origcity"));
        assertEquals("Mumbai", flight.get("destcity"));

        Map<String, String> debit = extract("Rs 5,000 debited from your account XX1234", "transaction_debit_card");
        assertEquals("-5,000", debit.get("amount"));
        assertEquals("1234", debit.get("accnum"));
    }

    @Test
    public void missingTextOrCategoryGives300AndUnknownMethodGivesMinus4() {
        assertEquals(300, call("text_classification", "", null).getInt("result_code"));
        Bundle noCategory = call("text_extraction", "Your OTP is 1234", null);
        assertEquals(300, noCategory.getInt("result_code"));
        assertFalse(noCategory.containsKey("keywords"));
        assertEquals(-4, call("text_summary", "text", null).getInt("result_code"));
    }

    @Test
    public void mendedSlipsOnTheExtractionPath() {
        // An amount in words after "due" no longer throws (CurrencyParser).
        assertEquals("two", extract("Payment due two days from now", "reminder_bill").get("currency"));
        // A date with year and time gives its time (DateParser).
        assertEquals("22:30:00", extract("Your OTP is 482913, valid till 12 Jan 2027 10:30 PM", "otp").get("time"));
        // Both PNRs are kept out of the city parser's text (ReminderTravelUtils).
        Map<String, String> travel = extract(
                "Flight 6E 201 PNR: QWERTY , return 6E 202 PNR: ASDFGH , on 12 Jan 2027", "reminder_flight");
        assertEquals("ASDFGH", travel.get("returnpnr"));
        assertNull(travel.get("origcity"));
        // A three-part hyphenated code comes back whole (CouponParser).
        assertEquals("ABC-DEF-GHI", extract("Get 20% off on shoes. Your voucher is ABC-DEF-GHI",
                "offer_shopping").get("coupon"));
    }

    @Test
    public void travelAndBillParsersReadNamesAmountsDatesAndProviders() {
        // The name after the comma comes back, not the comma (TravelerNameParser's two last train patterns).
        assertEquals("RAM (S1)", extract("PNR 4512345678 Train 12951 Dt 12-01-2027 Coach S1, RAM (S1).",
                "reminder_train").get("travelername"));
        assertEquals("Ram", extract("PNR 4512345678 Train 12951 Dt 12-01-2027, Ram, Coach S1",
                "reminder_train").get("travelername"));
        // "hrs 30" is no amount in rupees (CurrencyParser).
        assertEquals("500", extract("Meter read at 10 hrs 30 min. Amount due: 500", "reminder_bill").get("currency"));
        // An apostrophe before a four-digit year keeps the year (DateParser).
        assertEquals("15/01/2027", extract("Your appointment is on 15 Jan '2027 at 10:30 AM", "reminder_bill").get("date"));
        // "ACT" inside "CONTACT" is no provider (ServiceProviderParser).
        assertNull(extract("YOUR BILL OF RS 500 IS DUE ON 15 JAN 2027. CONTACT 1800123456", "reminder_bill")
                .get("serviceproviderbill"));
    }

    @Test
    public void wholeHourTimesKeepAsciiDigitsUnderANativeDigitLocale() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            assertEquals("14:00:00", extract("Your booking at Taj Hotel is confirmed. Check-in at 2 PM",
                    "reminder_hotel").get("time"));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void theMessageTextIsNotLogged() {
        classify("Your OTP for login is 482913. Do not share it.");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("482913"));
        }
    }

    @Test
    public void parsersReadTheseWordingsWhole() {
        // An address of only map words gives none and no longer throws (AddressParser).
        assertNull(extract("Booking confirmed at Hotel Sun on 12 Jan 2027. Address: Google Map link sent separately",
                "reminder_hotel").get("address"));
        // A hospital name closed by "with" loses the whole word (HospitalNameParser).
        assertEquals("city hospitals", extract("Your appointment is booked in city hospitals with Dr Rao tomorrow",
                "reminder_appointment").get("hospitalname"));
        // "number" between the keyword and the PNR is not read as the PNR (PnrParser).
        assertEquals("4512367890", extract("PNR number 4512367890 for train 12620 from Delhi to Agra on 12 Jan 2027",
                "reminder_train").get("pnr"));
        // An upper-case "IS" before the seat gives the seat alone (SeatParser).
        assertEquals("12A", extract("Movie on 12 Jan 2027 at 6 PM, SEAT NO IS 12A",
                "reminder_movie").get("seats"));
    }
}
