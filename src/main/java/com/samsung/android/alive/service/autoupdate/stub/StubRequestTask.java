/*
 * Performs one blocking HTTP GET to the stub server, parses the XML reply into a StubData and
 * hands it to the listener chosen by the request type. run() does everything on the caller's
 * thread, and parsingStubData walks the pull-parser events, copying the text of known tags into
 * the data object. The listener is called in finally, so it also fires after a failed request or
 * parse, then receiving a StubData with the package name plus only the fields parsed before the
 * failure. For download-URI requests against the QA store, extra headers take the token and auth
 * URL from static fields of SACallback as they stand when run() sets them.
 */
package com.samsung.android.alive.service.autoupdate.stub;

import android.net.TrafficStats;
import android.util.Log;

import com.samsung.android.alive.service.autoupdate.sa.SACallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class StubRequestTask {

    private static final String TAG = "StubRequestTask";

    private String pkgName;
    // url for request url or download url
    private String url;
    /**
     * Chooses both the QA headers and which listener method is called; a value other than the two
     * StubUpdateUtils types gets no callback.
     */
    private int type;
    /**
     * Dereferenced in finally for both known types, so it must be non-null there.
     */
    private StubListener listener;
    private int logId;

    /**
     * At most one of these is called per run, matching the task type.
     */
    public interface StubListener {
        void onUpdateCheckFinished(StubData data);

        void onDownloadUrlAcquired(StubData data);
    }

    /**
     * Constructor for add info to compulsory variable
     *
     * @param type    can be TYPE_UPDATE_CHECK or TYPE_DOWNLOAD_URI
     * @param pkgName app package name
     * @param url     url to use connection
     * @param listener listener
     * @param logId   id shown in the response log
     */
    public StubRequestTask(int type, String pkgName, String url, StubListener listener, int logId) {
        this.type = type;
        this.pkgName = pkgName;
        this.url = url;
        this.listener = listener;
        this.logId = logId;
    }

    public void run() {
        Log.i(TAG, "StubRequestTask : run() ");

        BufferedReader responseReader = null;
        HttpURLConnection urlConnection = null;
        // Copies the field because the local URL declared below shadows the name url.
        String strUrl = url;

        // Created before the try so the listener still has an object to receive when the request
        // fails.
        StubData data = new StubData(pkgName);

        // Request to Stub server
        // connect server and read the response

        try {
            Log.i(TAG, "URL for StubTask: " + strUrl);

            URL url = new URL(strUrl);
            int threadId = android.os.Process.myTid();
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both limits are 30000 ms: up to 30 s to connect and up to 30 s per blocking read.
            urlConnection.setConnectTimeout(StubUpdateUtils.CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(StubUpdateUtils.CONNECTION_TIMEOUT);
            urlConnection.setInstanceFollowRedirects(true);
            // set request header for using openApi in query stage
            if (StubUpdateUtils.getPd().equals(StubUpdateUtils.PD_TYPE_QA_STORE) && type == StubUpdateUtils.TYPE_DOWNLOAD_URI) {
                urlConnection.setRequestProperty(StubUpdateUtils.APP_ID, "YOUR_SA_APP_ID"); // app id
                urlConnection.setRequestProperty(StubUpdateUtils.ACCESS_TOKEN, SACallback.mResultAccessTokenValue); // SA access token
                urlConnection.setRequestProperty(StubUpdateUtils.AUTH_SERVER_URL, SACallback.authServerUrl); // SA auth server url
            }

            // tag this thread's network traffic with the thread id
            TrafficStats.setThreadStatsTag(threadId);

            // getResponseCode sends the request; any status other than 200, including redirects
            // that were not followed, goes to the else branch.
            if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
                StringBuilder responseData = new StringBuilder();

                responseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                // readLine drops line breaks, so lines are joined with nothing between them; text
                // inside an element that spans lines loses its breaks.
                while ((line = responseReader.readLine()) != null) {
                    responseData.append(line);
                }
                Log.i(TAG, "[" + logId + "] response:" + responseData);

                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(new StringReader(responseData.toString()));

                parsingStubData(data, parser, parser.getEventType());

            } else {
                // Thrown only to be caught by the IOException handler below, so a bad status is
                // logged just like a network error.
                throw new IOException("status code " + urlConnection.getResponseCode() + " != " +
                        HttpURLConnection.HTTP_OK);
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "exception : " + e);
        } catch (IOException e) {
            // Failures are only logged; the caller learns of them only through fields left unset
            // in data.
            Log.e(TAG, "exception : " + e);
        } finally {
            if (null != urlConnection) {
                urlConnection.disconnect();
            }

            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Reader close fail : " + e.getMessage());
                }
            }
            // Cleared so later traffic on the same thread is not counted under this tag.
            TrafficStats.clearThreadStatsTag();

            // Runs in finally, so a RuntimeException still reaches the listener before it
            // propagates.
            if (type == StubUpdateUtils.TYPE_UPDATE_CHECK) {
                // update check
                listener.onUpdateCheckFinished(data);

            } else if (type == StubUpdateUtils.TYPE_DOWNLOAD_URI) {
                // get download uri
                listener.onDownloadUrlAcquired(data);
            }
        }
    }

    /**
     * Starts from the given event and loops to END_DOCUMENT. Tags are matched at any depth;
     * unknown ones are skipped, and a repeated tag overwrites the earlier value. nextText leaves
     * the parser on the END_TAG, and next() then advances. An element with child elements makes
     * nextText throw, which ends parsing and keeps the fields already set. For example,
     * <resultCode>2</resultCode> sets resultCode to "2".
     */
    private void parsingStubData(StubData data, XmlPullParser parser, int eventType) throws XmlPullParserException, IOException {
        Log.i(TAG, "Parsing Stub Data");

        String tagName;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    // getName is non-null on START_TAG, so switching on the String cannot throw
                    // here.
                    switch (tagName) {
                        case "resultCode":
                            data.setResultCode(parser.nextText());
                            break;
                        case "resultMsg":
                            data.setResultMsg(parser.nextText());
                            break;
                        case "productId":
                            data.setProductId(parser.nextText());
                            break;
                        case "productName":
                            data.setProductName(parser.nextText());
                            break;
                        case "appId":
                            data.setAppId(parser.nextText());
                            break;
                        case "versionCode":
                            data.setVersionCode(parser.nextText());
                            break;
                        case "versionName":
                            data.setVersionName(parser.nextText());
                            break;
                        case "contentSize":
                            data.setContentSize(parser.nextText());
                            break;
                        case "signature":
                            data.setSignature(parser.nextText());
                            break;
                        case "downloadURI":
                            data.setDownloadURI(parser.nextText());
                            break;
                        case "deltaDownloadURI":
                            data.setDeltaDownloadURI(parser.nextText());
                            break;
                        case "deltaContentSize":
                            data.setDeltaContentSize(parser.nextText());
                            break;
                        case "gSignatureDownloadURL":
                            data.setgSignatureDownloadURL(parser.nextText());
                            break;
                    }
                    break;
            }
            eventType = parser.next();
        }
    }
}
