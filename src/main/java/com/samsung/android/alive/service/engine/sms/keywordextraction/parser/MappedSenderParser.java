package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import android.content.Context;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Maps sender ids to short names read from an asset file
 */
public class MappedSenderParser {

    private static final String FILENAME = "mapping.txt";

    private static final String TAG = MappedSenderParser.class.getSimpleName();

    /**
     * Returned when the sender is not mapped, including when the asset could not be read.
     */
    private static final String DEFAULT_RETURN = "XXXXX";

    /**
     * Look up the short name mapped to the sender id
     *
     * @param senderId sender id of the message
     *
     * @return short name of entity
     */
    public static String parseSenderShortName(String senderId, Context context){

        // The asset is read and the map rebuilt on every call.
        HashMap<String, String> mappedSender = new HashMap<>();

        BufferedReader reader = null;
        String shortName = "";

        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(FILENAME)));

            // Each line is "shortName:sender1,sender2,..."
            String line;
            while ((line = reader.readLine()) != null) {
                //process line
                String[] fields = line.split(":");
                // A line without ':' (an empty line included) throws
                // ArrayIndexOutOfBoundsException, which is not caught here. Text after a second
                // ':' is ignored. A sender listed twice keeps its last short name.
                String[] senders = fields[1].split(",");
                for(String sender: senders){
                    mappedSender.put(sender.toUpperCase(Locale.getDefault()), fields[0]);
                }
            }
        } catch (IOException e) {
            // After a read error the map keeps the lines read so far, and the lookup still runs.
            LogEngine.e(TAG, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogEngine.e(TAG, e.getMessage());
                }
            }
        }

        // Both sides are upper-cased with the default locale, so the lookup ignores case. A null
        // senderId throws here.
        String cleanSenderId = senderId.toUpperCase(Locale.getDefault());

        if(mappedSender.containsKey(cleanSenderId)){
            shortName = mappedSender.get(cleanSenderId);
        } else{
            shortName = DEFAULT_RETURN; // sender is not contained in file
        }

        return shortName;
    }

}
