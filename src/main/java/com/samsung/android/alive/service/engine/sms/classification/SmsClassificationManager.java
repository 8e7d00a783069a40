/*
 * Assigns an SMS a category label string such as "info", "otp" or an offer, reminder or
 * transaction subclass. One shared instance loads three JSON vocabularies and three TensorFlow
 * Lite models from the app assets when it is built. classify rejects mostly non-Latin text,
 * normalizes the message, and then either jumps to the offer path on a leading cashback phrase or
 * runs the top-level model. The chosen major class picks a sub-classifier that mixes a second
 * model with keyword and regex rules. The score arrays are reset by each classify call and filled
 * by classifyTf as a side effect.
 */
package com.samsung.android.alive.service.engine.sms.classification;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.samsung.android.alive.service.engine.sms.classification.util.LogEngine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tensorflow.lite.Interpreter;

public class SmsClassificationManager {

    /**
     * These must equal the output widths of the three models; classifyTf also uses numCat to tell
     * which model it is running, so the three counts (5, 9, 7) must stay distinct.
     */
    private static final int NUM_OF_MAJOR_CATEGORIES = 5;
    private static final int NUM_OF_REMINDER_SUB_CATEGORIES = 9;
    private static final int NUM_OF_OFFER_SUB_CATEGORIES = 7;

    private static final int BATCH_SIZE = 1;

    /**
     * Number of token ids fed to each model; longer messages are cut at this many tokens and
     * shorter ones are padded with zeros.
     */
    private static final int DOC_LENGTH_TOP_TF = 157;
    private static final int DOC_LENGTH_REMINDER_TF = 157;
    private static final int DOC_LENGTH_OFFER_TF = 157;

    private static final String TAG = "SmsClassificationManager";

    private static final String NEWLINE = "\n";
    private static final String CARRIAGE_RETURN = "\r";

    private static final String MODEL_FILE_TOP_TF = "sms_major_class.tflite";
    private static final String VOCAB_FILE_TOP_TF = "sms_major_class_vocab.json";

    private static final String MODEL_FILE_REMINDER_TF = "sms_reminder_subclass.tflite";
    private static final String VOCAB_FILE_REMINDER_TF = "sms_reminder_subclass_vocab.json";

    private static final String MODEL_FILE_OFFER_TF = "sms_offer_subclass.tflite";
    private static final String VOCAB_FILE_OFFER_TF = "sms_offer_subclass_vocab.json";

    /**
     * When the best score falls below these, classifyTf uses fallback rules instead of the top
     * index.
     */
    private static final float THRESHOLD_TOP_LEVEL = 0.6f;

    private static final float THRESHOLD_REMINDER = 0.5f;
    private static final float THRESHOLD_OFFER = 0.6f;

    /**
     * Per-category scores from the latest run of each model; classify reallocates them, so a model
     * not run in that call leaves all zeros.
     */
    private float[] mScoresMajor;
    private float[] mScoresRem;
    private float[] mScoresOffer;

    /**
     * Token-to-id maps from the vocab assets; buildInputTf encodes a token missing from its map as
     * 0.
     */
    private Map<String, Integer> mVocabMapMajor = null;
    private Map<String, Integer> mVocabMapReminder = null;
    private Map<String, Integer> mVocabMapOffer = null;

    private Interpreter mTfliteMajor;
    private Interpreter mTfliteReminder;
    private Interpreter mTfliteOffer;

    private Context mContext;

    private static final String SPACE = " ";

    /**
     * Deleted as raw substrings from the preprocessed text before the top-level model, so a
     * trailing space limits a match, e.g. "white " is removed from "white house" but not from
     * "whitening".
     */
    private static final String[] BIAS_WORDS = {"mob ", "akkash ", "follow",
            "passbook ", "ashish ", "maurya ", "motor ", "mandated", "info monthly",
            "processed without pin otp", "holmes ", "rishabh", "white ", "homes",
            "physical", "house"};

    private static final String[] REMINDER_BIAS_WORDS = {" expires",
            " expiry", " south", " upgrade", " upgraded", " policy", "months ",
            "grand "};

    private static final String[] OFFER_BIAS_WORDS = {" gip", " http", " https",
            " nsm", " wishes", " black", "wraps", "high", " american", "kitchen",
            "else", "weekend", "centre", "india", "month ", " spend", "authentic",
            "thank", " let", "treat", "good", "birthday", "voucher", "course",
            "air pollution", "partner", "air purifying", " order", "festive",
            "contact ", "standard chartered", "summer", "cakes", "guaranteed",
            "diwali", "delivery", "giving"};

    /**
     * getIndicatorSubclass checks these lists in the order shopping, hotel, food, cab, flight,
     * movie, and the first list with any substring hit wins, so a text with both "camera" and "
     * hotel" counts as shopping.
     */
    private static final String[] OFFER_HOTEL_INDICATORS = {" oyo", " southern hotels",
            " southern hotel", " fabhotel", " fabhotels", "domestic hotel", "int'l hotel",
            "international hotel", "assured hotels", "homestay", " hotel"};

    private static final String[] OFFER_SHOPPING_INDICATORS = {" jeans", "westside",
            " shaya", "greatindianfestival", "mamaearth", "colorbar", "furniture",
            "bosch", "babyhug", "redmi ", "snapdeal", "pcj", " bata", " ustraa",
            " maxfashion", " home range", "end of reason", "rolex ", "galaxy note",
            "galaxy s", "camera", "easyday", "puma", "indian terrain", "firstcry",
            "tanishq", "biba", "big basket", "joyalukkas", "malabar gold", " cantabil",
            " ajio", "lunch boxes", "milkbasket", "styles", "lakme", "coolwinks",
            "latest collection", "nikon", "samoled", "shopclues", "flipkart", " sony ",
            "shopclues", "brand factory"};

    private static final String[] OFFER_FOOD_INDICATORS = {"dine-in", " petoo",
            " delicious", " deliciousness", " food", " starbucks", "dinner", "eazydiner",
            "dominos", "kfc", "mad over donuts", "gelato italiano", "cafe coffee day"};

    private static final String[] OFFER_CAB_INDICATORS = {"cab ", " cabs", "sedan",
            "driver", "meru", "ola outstation",};

    private static final String[] OFFER_FLIGHT_INDICATORS = {" flight", "via com",
            "spicejet", "fly "};

    private static final String[] OFFER_MOVIE_INDICATORS = {"pvr ", "bookmyshow",
            "cinema ", "multiplex"};

    /**
     * Case-sensitive bank and card issuer names that must be followed by whitespace; preProcess
     * swaps each match for "<bank> " before lowercasing, so "HDFC Bank Credit Card " becomes
     * "<bank> " while "hdfc bank" is kept.
     */
    private static final String BANKS_REGEX = "((HDFC|ICICI|UBI|SBI|State[\\s]*Bank[\\s]*of[\\s]*India|UCO|CITI|Citibank|"
            + "American[\\s]*Express|AMEX|Axis[\\s]*Bank|Indian[\\s]*Bank|(Union[\\s]*|Central[\\s]*)?Bank[\\s]*of[\\s]*India|"
            + "BOI|Canara[\\s]*Bank|Oriental[\\s]*Bank[\\s]*of[\\s]*Commerce|PNB|Punjab[\\s]*National[\\s]*Bank|"
            + "Bank[\\s]*of[\\s]*Baroda|BOB|BOBCARDS|HSBC|Indus(Ind)?|Yes[\\s]*Bank|Standard[\\s]*Chartered|Stan[\\s]*Chart|Paytm|TATA[\\s]*Card"
            + "|Simpl|Samsung[\\s]*Sure|RBL|NIA))[\\s]+(Bank[\\s]+)?((Credit[\\s]+Card)|((ltd)?))?";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile SmsClassificationManager sInstance;

    /**
     * The first call builds the instance, which loads all models; the context from that call is
     * kept, and later contexts are ignored.
     */
    public static SmsClassificationManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SmsClassificationManager.class) {
                if (sInstance == null) {
                    sInstance = new SmsClassificationManager(context);
                }
            }
        }
        return sInstance;
    }

    private SmsClassificationManager(Context context) {
        mContext = context;
        initialize();
    }

    /**
     * Reads the asset as UTF-8 line by line, rejoining lines with newlines, then parses it with
     * Gson into a token-to-id map. A read error is only logged, and jsonString then stays null for
     * the parse.
     */
    private Map<String, Integer> readFromJson(String jsonFileName) {

        StringBuilder text = new StringBuilder();
        String jsonString = null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(
                    new InputStreamReader(mContext.getAssets().open(jsonFileName), StandardCharsets.UTF_8));

            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append(NEWLINE);
            }
            jsonString = text.toString();
        } catch (IOException e) {
            LogEngine.d(TAG, "exception while reading input stream ");
            e.printStackTrace();
        }

        // Closing sits outside the try so it runs after both a successful read and a failed one.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                LogEngine.d(TAG, "exception while closing buffer reader ");
                e.printStackTrace();
            }
        }

        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();

        return gson.fromJson(
                jsonString, new TypeToken<Map<String, Integer>>() {
                }.getType());
    }

    private void initialize() {
        //read vocab config
        mVocabMapMajor = readFromJson(VOCAB_FILE_TOP_TF);
        // Vocabularies are loaded before the models; all three load even if an earlier one failed.
        mVocabMapReminder = readFromJson(VOCAB_FILE_REMINDER_TF);
        mVocabMapOffer = readFromJson(VOCAB_FILE_OFFER_TF);

        //initialize tflite

        try {
            // The three models share one try, so an IOException on one leaves it and every later
            // interpreter null.
            mTfliteMajor = new Interpreter(loadModels(MODEL_FILE_TOP_TF));
            mTfliteReminder = new Interpreter(loadModels(MODEL_FILE_REMINDER_TF));
            mTfliteOffer = new Interpreter(loadModels(MODEL_FILE_OFFER_TF));
        } catch (IOException e) {
            LogEngine.d(TAG, "exception while loading modle file: ");
            e.printStackTrace();
        }
    }

    /**
     * Token i goes to slot i; null or unknown tokens leave 0, and the loop stops at maxlen.
     * Example: tokens ["get", "nmf", "xyz"] with get=5 and nmf=2 give [5, 2, 0, 0, ...] with 157
     * slots, since BATCH_SIZE is 1.
     */
    private int[] buildInputTf(List<String> inputTokenList, int maxlen,
                               Map<String, Integer> vocabMap) {
        int[] inputs = new int[BATCH_SIZE * maxlen];
        int i = 0;
        for (String s : inputTokenList) {
            if (s != null && vocabMap.get(s) != null) {
                inputs[i] = vocabMap.get(s).intValue();
            }

            i++;
            if (i == maxlen) {
                break;
            }
        }
        return inputs;
    }

    /**
     * Memory-maps only the model's region of the asset file, using its start offset and declared
     * length. The mapping stays valid after try-with-resources closes the stream and channel.
     */
    private MappedByteBuffer loadModels(String fileName) throws IOException {
        try (AssetFileDescriptor fileDescriptor =
                mContext.getAssets().openFd(fileName);
             FileInputStream inputStream =
                new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    /**
     * Tokenizes and encodes the text, runs the model with batch 1, finds the top two scores,
     * copies all scores into the field chosen by numCat, then applies that model's decision rules.
     */
    private int classifyTf(String message, int maxlen,
                           Interpreter tfliteInterpreter, Map<String, Integer> vocabMap, int numCat) {

        long startTime = System.nanoTime();
        List<String> inputTokenList = tokenize(message);

        int[] inputValue = buildInputTf(inputTokenList, maxlen, vocabMap);
        LogEngine.d(TAG, "Inference Mapping time: "
                + (System.nanoTime() - startTime));

        float[][] scoreMatrix = new float[BATCH_SIZE][numCat];
        int result = 0;
        tfliteInterpreter.run(inputValue, scoreMatrix);

        // Track the best and second-best scores with their indices
        float max = 0, max2 = 0;
        int index = -1, index2 = -1;
        for (int l = 0; l < BATCH_SIZE; l++) {
            index = -1;
            index2 = -1;
            for (int k = 0; k < numCat; k++) {

                // max and max2 start at 0, so only positive scores count. Example: scores [0.1,
                // 0.5, 0.05, 0.3, 0.05] end with max 0.5 at index 1 and max2 0.3 at index 3.
                if (max < scoreMatrix[l][k]) {
                    max2 = max;
                    index2 = index;
                    max = scoreMatrix[l][k];
                    index = k;
                } else if (scoreMatrix[l][k] > max2 && scoreMatrix[l][k] != max) {
                    max2 = scoreMatrix[l][k];
                    index2 = k;
                }

            }
        }

        // numCat picks the destination array; any count other than 5 or 7 writes into the reminder
        // scores.
        for (int k = 0; k < numCat; k++) {
            if (numCat == NUM_OF_MAJOR_CATEGORIES) {
                mScoresMajor[k] = scoreMatrix[0][k];
            } else if (numCat == NUM_OF_OFFER_SUB_CATEGORIES) {
                mScoresOffer[k] = scoreMatrix[0][k];
            } else {
                mScoresRem[k] = scoreMatrix[0][k];
            }

        }

        // Top level: below 0.6, reminder (3) wins when it is runner-up within 0.2, e.g. offer 0.55
        // and reminder 0.40. From 0.6 to 0.7, an offer (1) win still yields reminder when reminder
        // is second within 0.4, e.g. 0.65 against 0.30.
        if (numCat == NUM_OF_MAJOR_CATEGORIES) {
            if (max < THRESHOLD_TOP_LEVEL) {
                if (index2 == 3 && (max - max2) < 0.2) {
                    result = 3;
                } else {
                    result = index;
                }
            } else if (max < 0.7 && index == 1 && index2 == 3 && (max - max2) < 0.4) {
                result = 3;
            } else {
                result = index;
            }
        } else if (numCat == NUM_OF_OFFER_SUB_CATEGORIES) {
            if (max < THRESHOLD_OFFER) {
                // Low-confidence offers become class 5, which getOfferSubclass settles by keyword
                // lists alone.
                result = NUM_OF_OFFER_SUB_CATEGORIES - 2;
            } else {
                result = index;
            }
        } else {
            // Reminder: if class 0 wins by less than 0.25 the runner-up is used, e.g. 0.45 against
            // 0.30 gives index2. Otherwise a best score below 0.5 gives class 0.
            if (index == 0 && (max - max2) < 0.25) {
                result = index2;
            } else if (max < THRESHOLD_REMINDER) {
                result = 0;
            } else {
                result = index;
            }

        }

        return result;
    }

    private List<String> tokenize(String text) {

        // Splits on runs of whitespace and wraps the result in an ArrayList so it can be modified.
        return new ArrayList<>(Arrays.asList(text.split("\\s+")));
    }

    /**
     * Entry point returning a label string. The top-level model sees preprocessed text, while each
     * sub-classifier gets the raw sms and normalizes it itself.
     */
    public String classify(String sms) {
        // Fresh arrays each call so scores from an earlier message never carry over.
        mScoresMajor = new float[NUM_OF_MAJOR_CATEGORIES];
        mScoresRem = new float[NUM_OF_REMINDER_SUB_CATEGORIES];
        mScoresOffer = new float[NUM_OF_OFFER_SUB_CATEGORIES];

        // Mostly non-Latin messages are labelled "info" before any model runs.
        if (detectNonEnglish(sms)) {
            return "info";
        }
        // preProcess turns words with digits into "nmf" and bank names into "<bank>", which
        // checkOfferTest and the top-level vocabulary rely on.
        String preprocsd_sms = preProcess(sms);
        preprocsd_sms = removeBiasWords(preprocsd_sms);

        // Only texts with more than five space-separated parts are tested, and a leading cashback
        // phrase such as "get upto rs nmf cashback on" sends the message to the offer path without
        // the top-level model.
        if (preprocsd_sms.split(SPACE).length > 5) {
            if (checkOfferTest(preprocsd_sms)) {
                return getOfferSubclass(sms);
            }
        }

        int result = classifyTf(preprocsd_sms, DOC_LENGTH_TOP_TF, mTfliteMajor, mVocabMapMajor,
                NUM_OF_MAJOR_CATEGORIES);

        if (result == 0) {
            return "info";
        } else if (result == 1) {
            return getOfferSubclass(sms);
        } else if (result == 2) {
            return "otp";
        } else if (result == 3) {
            return getReminderSubClass(sms);
        } else if (result == 4) {
            return getTransactionSubClass(sms);
        }

        // Reached when the top-level result is none of 0 to 4.
        return null;
    }

    /**
     * A regex cascade on the raw text. Account debit or credit wording wins first, then credit
     * card or limit terms, then a case-sensitive "Debit Card" or "Card" not preceded by "/Debit ".
     * After that, the first account or wallet keyword decides.
     */
    private String getTransactionSubClass(String sms) {
        String pat1 = ".*(?i:(?:debited\\sfrom|credited\\sto)\\s(a/c|account|acct?)\\b).*";
        String pat2 = ".*(?i:\\b(Credit\\s*Card|Limit\\sAvailable|Available\\sLimit|"
                + "Credit\\sLimit|avbl\\slmt)\\b).*";
        String pat3 = ".*((?<!\\/)(?:\\bDebit\\sCard\\b)|(?<!\\/Debit\\s)\\bCard\\b).*";

        if (sms.matches(pat1)) {
            return "transaction_account";
        } else if (sms.matches(pat2)) {
            return "transaction_credit_card";
        } else if (sms.matches(pat3)) {
            return "transaction_debit_card";
        } else {
            final List<String> matchTextList = new ArrayList<>();
            final Matcher m = Pattern.compile("(a\\/c|account|bank\\saccount|acc|acct|Amazon" +
                    "\\s*Pay" +
                    "|Paytm|Ola\\s*Money|Free\\s?Charge|Airtel\\s?Money|Airtel\\s?Payments" +
                    "|PhonePe|PayZapp|Mobiqwik)\\b", Pattern.CASE_INSENSITIVE).matcher(sms);
            while (m.find()) {
                matchTextList.add(m.group());
            }
            // With no account or wallet keyword the default is account.
            if (matchTextList.isEmpty()) {
                return "transaction_account";
            } else {
                final String matchText = matchTextList.get(0);
                LogEngine.d(TAG, "MatchText in Transaction Subclass: " + matchText);
                // Only the first hit is tested as an account term; e.g. "Paytm ... account" first
                // matches "Paytm", so the wallet regex on the whole text decides and returns
                // wallet.
                if (matchText.matches("(?i:\\b(a\\/c|account|bank\\saccount|acc|acct)\\b)")) {
                    return "transaction_account";
                } else if (sms.matches(".*(?i:(Amazon\\s*Pay|Paytm|Ola\\s*Money|Free\\s?Charge" +
                        "|Airtel\\s?Money|Airtel\\s?Payments|PhonePe|PayZapp|Mobiqwik)\\b).*")) {
                    return "transaction_wallet";
                } else {
                    return "transaction_account";
                }
            }
        }
    }

    /**
     * Normalizes with preProcessSub, strips reminder bias words, lowercases and runs the reminder
     * model. Class 0 is refined by regexes tried in order hotel, train, bus, appointment, movie,
     * else others, and class 1 becomes hotel if hotel words appear.
     */
    private String getReminderSubClass(String sms) {

        sms = preProcessSub(sms);
        sms = removeReminderBiasWords(sms);
        sms = sms.toLowerCase(Locale.getDefault());

        int result = classifyTf(sms, DOC_LENGTH_REMINDER_TF, mTfliteReminder, mVocabMapReminder,
                NUM_OF_REMINDER_SUB_CATEGORIES);
        if (result == 0) {
            String pattern = "(.*\\b(hotel|room|fabexpress|stay|check in" +
                    "|check out|resort)\\b.*)";
            // The space inside the group plus the trailing \b needs a word character right after
            // "train ", so "train to" matches but "train" at the end of the trimmed text does not;
            // the bus pattern works the same way.
            final String trainPat = "(.*(?i:\\b(train )\\b).*)";
            final String busPat = "(.*(?i:\\b(ksrtc )\\b).*)";
            String apntPat = "(.*(?i:\\b(plumber(s)?|technician(s)?|carpentry)\\b).*)";
            String moviePat = "(.*(?i:\\b(movie|cinema)\\b).*)";

            if (sms.matches(pattern)) {
                return "reminder_hotel";
            } else if (sms.matches(trainPat)) {
                return "reminder_train";
            } else if (sms.matches(busPat)) {
                return "reminder_bus";
            } else if (sms.matches(apntPat)) {
                return "reminder_appointment";
            } else if (sms.matches(moviePat)) {
                return "reminder_movie";
            }
            return "reminder_others";
        } else if (result == 1) {
            String pattern = "(.*\\b(hotel|room|fabexpress|stay|check in|check out|" +
                    "resort)\\b.*)";
            if (sms.matches(pattern)) {
                return "reminder_hotel";
            }
            return "reminder_appointment";
        } else if (result == 2) {
            return "reminder_bill";
        } else if (result == 3) {
            return "reminder_bus";
        } else if (result == 4) {
            return "reminder_cab";
        } else if (result == 5) {
            return "reminder_delivery";
        } else if (result == 6) {
            return "reminder_flight";
        } else if (result == 7) {
            return "reminder_movie";
        } else if (result == 8) {
            return "reminder_train";
        }

        // Reached only if classifyTf returns a value outside 0 to 8.
        return null;
    }

    /**
     * Keyword overrides run on the normalized text before bias words are stripped; the model and
     * the indicator lists use the stripped text.
     */
    private String getOfferSubclass(String sms) {

        sms = preProcessSub(sms);
        String offerSms = removeOfferBiasWords(sms);

        // Mentions of Amazon win as shopping unless Amazon Pay is also named.
        if (sms.contains("amazon ") || sms.contains("amazon's")) {
            if (!(sms.contains("amazon pay") || sms.contains("amazonpay"))) {
                return "offer_shopping";
            }
        }

        if (sms.contains("drycleaner") || sms.contains("dry cleaners")) {
            return "offer_others";
        }
        if (sms.contains("meal") && !(sms.contains("tour") || sms.contains("holiday") || sms
                .contains("vacation"))) {
            return "offer_food";
        }

        // " driv" is a prefix, so "drive", "driver" and "driving" all count.
        if (sms.contains(" zoom") && sms.contains(" driv")) {
            return "offer_cab";
        }

        int result = classifyTf(offerSms, DOC_LENGTH_OFFER_TF, mTfliteOffer, mVocabMapOffer,
                NUM_OF_OFFER_SUB_CATEGORIES);
        if (result == 0) {
            return "offer_cab";
        } else if (result == 1) {
            return "offer_flight";
        } else if (result == 2) {
            // Model class 2 is split by the indicators: shopping on a shopping hit, otherwise
            // food.
            int indicator = getIndicatorSubclass(offerSms);
            if (indicator == 6) {
                return "offer_shopping";
            } else {
                return "offer_food";
            }
        } else if (result == 3) {
            return "offer_hotel";
        } else if (result == 4) {
            return "offer_movie";
        } else if (result == 5) {
            // Class 5, also the low-confidence fallback from classifyTf, is settled by the
            // indicator lists alone, with "offer_others" when none hits.
            int indicator = getIndicatorSubclass(offerSms);
            if (indicator == 6) {
                return "offer_shopping";
            } else if (indicator == 3) {
                return "offer_hotel";
            } else if (indicator == 2) {
                return "offer_food";
            } else if (indicator == 0) {
                return "offer_cab";
            } else if (indicator == 1) {
                return "offer_flight";
            } else if (indicator == 4) {
                return "offer_movie";
            }
            return "offer_others";
        } else {
            return "offer_shopping";
        }
    }

    /**
     * Returns codes numbered like the offer model outputs: 0 cab, 1 flight, 2 food, 3 hotel, 4
     * movie, 5 none, 6 shopping. The text is trimmed, so entries with a leading space, such as "
     * oyo", cannot match at its very start.
     */
    private int getIndicatorSubclass(String sms_offer) {

        int result = 0;
        sms_offer = sms_offer.trim();
        for (String a : OFFER_SHOPPING_INDICATORS) {
            if (sms_offer.contains(a)) {
                LogEngine.d(TAG, "offer shopping indicated ");
                result = 6;
                return result;
            }
        }

        for (String a : OFFER_HOTEL_INDICATORS) {
            if (sms_offer.contains(a)) {
                LogEngine.d(TAG, "offer hotel indicated ");
                result = 3;
                return result;
            }
        }

        for (String a : OFFER_FOOD_INDICATORS) {
            if (sms_offer.contains(a)) {
                LogEngine.d(TAG, "offer food indicated ");
                result = 2;
                return result;
            }
        }

        for (String a : OFFER_CAB_INDICATORS) {
            if (sms_offer.contains(a)) {
                LogEngine.d(TAG, "offer cab indicated ");
                result = 0;
                return result;
            }
        }

        for (String a : OFFER_FLIGHT_INDICATORS) {
            if (sms_offer.contains(a)) {
                result = 1;
                return result;
            }
        }

        for (String a : OFFER_MOVIE_INDICATORS) {
            if (sms_offer.contains(a)) {
                result = 4;
                return result;
            }
        }

        return 5;
    }

    /**
     * Any whitespace-separated word holding a digit is replaced whole by "nmf", e.g. "pay 500
     * otp123" becomes "pay nmf nmf", and words are rejoined with single spaces.
     */
    private String replaceDigits(String pp_sms) {
        String curr_word;
        String[] pp_sms_arr = pp_sms.split("\\s+");
        boolean hasDigit = false;

        for (int i = 0; i < pp_sms_arr.length; i++) {
            curr_word = pp_sms_arr[i];
            hasDigit = false;

            for (char x : curr_word.toCharArray()) {
                if (Character.isDigit(x)) {
                    hasDigit = true;
                    break;
                }
            }
            if (hasDigit) {
                pp_sms_arr[i] = "nmf";
            }
        }

        return String.join(" ", pp_sms_arr);
    }


    private String preProcess(String sms) {

        sms = sms.trim();
        LogEngine.d(TAG, sms);

        // Splits a currency token so the amount becomes its own word: "Rs500" becomes "Rs.500",
        // then "Rs 500" after punctuation stripping, then "Rs nmf"; without this the whole token
        // would become one "nmf".
        String curr = checkCurrency(sms);
        if (curr != null) {
            sms = sms.replaceAll(curr, curr.substring(0, 2) + "." + curr.substring(2));
        }

        String preprocsd_sms = sms.replaceAll("[^A-Za-z0-9]+", " ");

        // Removes tokens that join "pts" to digits, such as "200pts350".
        preprocsd_sms = preprocsd_sms.replaceAll("(?i)([0-9]*pts[0-9]+)", " ");
        preprocsd_sms = preprocsd_sms.replaceAll("(?i)([0-9]+pts[0-9]*)", " ");

        //Replace Buy1Get1 and so on
        preprocsd_sms = preprocsd_sms.replaceAll("(?i)((buy)[\\d]{1,3}[\\s]*(get)[\\d]{1,3}[\\s])"
                , "offer ");

        preprocsd_sms = replaceDigits(preprocsd_sms);
        // Runs before lowercasing because BANKS_REGEX is case-sensitive.
        preprocsd_sms = preprocsd_sms.replaceAll(BANKS_REGEX, "<bank> ");

        preprocsd_sms = preprocsd_sms.replace(System.getProperty("line.separator"), "");
        preprocsd_sms = preprocsd_sms.toLowerCase(Locale.getDefault());
        preprocsd_sms = preprocsd_sms.replace(NEWLINE, SPACE);
        preprocsd_sms = preprocsd_sms.replace(CARRIAGE_RETURN, SPACE);

        return preprocsd_sms;
    }

    /**
     * Unlike preProcess, digit runs are deleted rather than mapped to "nmf", there is no currency
     * or bank handling, and "fashion feast" is collapsed to "fashion".
     */
    private String preProcessSub(String sms) {

        sms = sms.trim();
        LogEngine.d(TAG, sms);

        String preprocsd_sms = sms.replaceAll("[^A-Za-z0-9]+", " ");
        //Remove 200pts350 or 124pts312 type texts
        preprocsd_sms = preprocsd_sms.replaceAll("(?i)([0-9]*pts[0-9]+)", " ");
        preprocsd_sms = preprocsd_sms.replaceAll("(?i)([0-9]+pts[0-9]*)", " ");
        preprocsd_sms = preprocsd_sms.replace("fashion feast", "fashion");
        // Digits become spaces, e.g. "buy 2 get 1" becomes "buy   get   ".
        preprocsd_sms = preprocsd_sms.replaceAll("[0-9]+", " ");
        preprocsd_sms = preprocsd_sms.replace("fashion feast",
                "fashion");

        preprocsd_sms = preprocsd_sms.replace(System.getProperty("line.separator"), "");
        preprocsd_sms = preprocsd_sms.toLowerCase(Locale.getDefault());
        preprocsd_sms = preprocsd_sms.replace(NEWLINE, SPACE);
        preprocsd_sms = preprocsd_sms.replace(CARRIAGE_RETURN, SPACE);

        return preprocsd_sms;

    }


    /**
     * Removes each entry everywhere in array order, so an earlier removal can create a new match
     * for a later entry.
     */
    private String removeBiasWords(String sms) {
        sms = sms.trim();
        for (String word : BIAS_WORDS) {
            if (sms.contains(word)) {
                sms = sms.replace(word, "");
            }
        }
        return sms;

    }

    /**
     * Same substring removal as removeBiasWords, with the reminder list.
     */
    private String removeReminderBiasWords(String sms) {
        sms = sms.trim();
        for (String word : REMINDER_BIAS_WORDS) {
            if (sms.contains(word)) {
                sms = sms.replace(word, "");
            }
        }
        return sms;

    }

    /**
     * Same substring removal, with the offer list; getOfferSubclass feeds its result to the model
     * and the indicators.
     */
    private String removeOfferBiasWords(String sms) {
        sms = sms.trim();
        for (String word : OFFER_BIAS_WORDS) {
            if (sms.contains(word)) {
                sms = sms.replace(word, "");
            }
        }
        return sms;

    }

    /**
     * Counts chars with code 256 or above, i.e. outside Latin-1, and returns true when they exceed
     * 20% of the text, e.g. 21 of 100. An empty string gives 0/0, which is NaN, so the comparison
     * is false.
     */
    private boolean detectNonEnglish(String inputString) {

        float nonEng = 0;
        for (int i = 0; i < inputString.length(); i++) {
            if (inputString.charAt(i) >= 256) {
                nonEng++;
            }
        }
        float nonEngRatio = nonEng / inputString.length();

        return (nonEngRatio > 0.2f);
    }

    /**
     * Returns the first case-insensitive "rs" plus digit token within word boundaries, e.g. "Rs1"
     * from "Rs1,500" because the comma ends it, or null if there is none.
     */
    private String checkCurrency(String sms) {
        final Matcher matchTxt = Pattern.compile("\\b((rs)[0-9][0-9.]*)\\b", Pattern
                .CASE_INSENSITIVE).matcher(sms);
        if (matchTxt.find()) {
            return matchTxt.group();
        } else {
            return null;
        }

    }


    /**
     * Anchored at the start of the preprocessed text, so a phrase such as "get upto rs nmf
     * cashback on" or "rs nmf reward points" matches only as the opening words.
     */
    private boolean checkOfferTest(String preprocsd_sms) {

        Pattern pat = Pattern.compile("^((get|up[\\s]*to|rs)\\s(up[\\s]*to\\s)?(rs\\s)?" +
                        "(nmf)\\s" +
                        "(cashback|(reward[\\s]*point(s)?))([\\s](on|at))?)\\b",
                Pattern.CASE_INSENSITIVE);

        Matcher offerM = pat.matcher(preprocsd_sms);
        if (offerM.find()) {
            LogEngine.d(TAG, "First five/four matched");
            return true;
        } else {
            return false;
        }
    }
}
