/*
 * Static helpers for the privacy suggestion feature: gating checks (setup flag, root user, eng
 * build, media permissions, user lock, test folder), id diffing over sorted cursors and sets,
 * chunked provider inserts, and a debug dump of tables. The dump runs through dumpDB, which first
 * empties the app's external files folder, then queries each table only if the test-folder status
 * allows it. Each table becomes a header line plus one line per row, tab separated, RSA-encrypted,
 * Base64 encoded, and written to a .dbdump file. bulkInsert relies on divideIntoChunks to send
 * rows in batches of 50.
 */
package com.samsung.android.alive.service.privacy.util;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.UserManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.privacy.dao.CmhFaceDao;
import com.samsung.android.alive.service.privacy.entities.RefreshCall;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionRefreshManager;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * Batch size that bulkInsert passes to divideIntoChunks, so each ContentResolver.bulkInsert
     * call gets at most 50 rows.
     */
    private static final int BULK_INSERT_BATCH_SIZE = 50;

    @NonNull
    public static List<Long> getExtraItemsInLeftCursor(Cursor firstCursor, int firstId, Cursor secondCursor, int secondId) {
        List<Long> leftExtraItems = new ArrayList<>();
        boolean firstSet = firstCursor.moveToFirst();
        boolean secondSet = secondCursor.moveToFirst();
        while (firstSet && secondSet) {
            long compareVal = (firstCursor.getLong(firstId) - secondCursor.getLong(secondId));
            if (compareVal == 0) {
                firstSet = firstCursor.moveToNext();
                secondSet = secondCursor.moveToNext();
            } else if (compareVal < 0) {
                leftExtraItems.add(firstCursor.getLong(firstId));
                firstSet = firstCursor.moveToNext();
            } else {
                secondSet = secondCursor.moveToNext();
            }
        }
        // Once the second cursor runs out, every remaining first-cursor id has no match.
        while (firstSet) {
            leftExtraItems.add(firstCursor.getLong(firstId));
            firstSet = firstCursor.moveToNext();
        }
        return leftExtraItems;
    }

    public static boolean isFeatureEnabled(Context context) {
        // An eng build enables the feature even when setup is incomplete, but isSetupComplete
        // still runs so its state gets logged.
        boolean isEngBuild = ("eng".equals(Build.TYPE));
        boolean isSetupComplete = isSetupComplete(context);
        LogPrivacy.i(TAG, "isEngBuild=" + isEngBuild + " isSetupComplete = " + isSetupComplete);
        return isSetupComplete || isEngBuild;
    }

    public static boolean isSetupComplete(Context context) {
        int isSetupCompleted = Settings.System.getInt(context.getContentResolver()
                , PrivacySuggestionConstants.PRIVACY_SUGGESTION_SETUP_COMPLETED, 0);
        boolean isRootUser = DeviceInfoUtil.isRootUser();
        LogPrivacy.i(TAG, " isRootUser =" + isRootUser + "setupCompleted = " + isSetupCompleted);
        // Both conditions are required: a set setup flag and DeviceInfoUtil reporting a root user.
        if (isSetupCompleted != 0 && isRootUser) {
            return true;
        }
        LogPrivacy.d(TAG, "Not allowed to run privacy suggestion job");
        return false;
    }

    public static float getBatteryPercent(Context context) {
        // Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
        // subscribing. For example, level 45 with scale 100 gives 45.0.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPercentage = ((float) batteryLevel / batteryScale) * 100.0F;
        LogPrivacy.d(TAG, "Battery Percentage is: " + batteryPercentage);
        return batteryPercentage;
    }

    public static String getCallingPackageName(@NonNull Context context) {
        // Binder.getCallingUid gives the IPC caller only while handling a binder call; outside one
        // it gives this process's own uid.
        int callingUID = Binder.getCallingUid();
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        String[] packageNames = packageManager.getPackagesForUid(callingUID);
        // Packages that share a uid are all returned, and only the first one is used.
        return (packageNames != null && packageNames.length > 0) ? packageNames[0] : null;
    }

    public static boolean isRunningOsQOrHigh() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static String epochMillisToLocalTime(long millis) {
        // Uses the device's default time zone and returns ISO-8601 text such as
        // 2024-01-02T03:04:05.678.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis),
                ZoneId.systemDefault()).toString();
    }

    public static boolean isUserLocked(Context context) {
        // When no UserManager is available the user is treated as unlocked.
        boolean isUserLocked = Optional.ofNullable(((UserManager) context.getSystemService(Context.USER_SERVICE)))
                .map(userManager -> !userManager.isUserUnlocked())
                .orElse(false);
        LogPrivacy.i(TAG, "isUserLocked: " + isUserLocked);
        return isUserLocked;
    }

    public static <T> List<List<T>> divideIntoChunks(@NonNull List<T> list, int chunkSize) {
        List<List<T>> chunkList = new ArrayList<>();
        // A list no longer than chunkSize is returned as the same list object in a single chunk.
        // An empty list yields one empty chunk.
        if (list.size() <= chunkSize) {
            chunkList.add(list);
        } else {
            // Chunk count rounds up. For example, 120 items with size 50 gives ceil(2.4)=3 chunks:
            // [0,50), [50,100), [100,120).
            int size = (int) Math.ceil((double) list.size() / chunkSize);
            int end;
            for (int start = 0; start < size; start++) {
                end = start * chunkSize + chunkSize;
                if (end > list.size()) {
                    end = list.size();
                }
                // Chunks are subList views backed by the input list, so structural changes to that
                // list invalidate them.
                chunkList.add(list.subList(start * chunkSize, end));
            }
            LogPrivacy.d(TAG, "divideIntoChunks " + list + " size " + size + " chunkList " + chunkList);
        }
        return chunkList;
    }

    public static boolean isPermissionsRevoked(Context context) {
        boolean permissionsRevoked;
        // From API 33 both image and video read permissions are needed, and missing either one
        // counts as revoked. Older versions check only READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsRevoked = context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                    context.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED;
        } else {
            permissionsRevoked = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        }
        if (permissionsRevoked) {
            LogPrivacy.d(TAG, "storage permission not granted");
        }
        return permissionsRevoked;
    }

    /**
     * Returns Base64 RSA ciphertext of the text's default-charset bytes. Null input or any crypto
     * failure, such as text longer than one RSA block, returns "".
     */
    private static String encryptData(String data) {
        if (data != null) {
            LogPrivacy.d(TAG, "Data not null ; encryption start");
            try {
                X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(PrivacySuggestionConstants.ENCRYPTION_KEY.getBytes()));
                KeyFactory kf = KeyFactory.getInstance(PrivacySuggestionConstants.ALGORITHM);
                PublicKey pubKey = kf.generatePublic(spec);
                Cipher cipher = Cipher.getInstance(PrivacySuggestionConstants.CIPHER);
                cipher.init(Cipher.ENCRYPT_MODE, pubKey);
                byte[] encrypted = cipher.doFinal(data.getBytes());
                String encryptedData = Base64.getEncoder().encodeToString(encrypted);
                LogPrivacy.d(TAG, "Successfully encrypted");
                return encryptedData;
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidKeySpecException | InvalidKeyException e) {
                e.printStackTrace();
            }
        }
        LogPrivacy.e(TAG, "Could not encrypt data ;  returning empty string");
        return "";
    }

    private static void dumpTableToFile(Context context, Uri tableUri) {
        if (context == null) {
            LogPrivacy.e(TAG, "Cannot proceed with dumpTableToFile without context ; returning");
            return;
        }
        // Dumping only happens while external storage is mounted. The output file is named from
        // the URI's last path segment plus ".dbdump".
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Every column of every row is queried. If the query returns null, dumpCursor catches
            // the resulting exception and an empty dump is written.
            try (Cursor cursor = context.getContentResolver().query(tableUri, null, null, null, null)) {
                String query = dumpCursor(cursor);
                writeStringToFile(context.getExternalFilesDir(null).getAbsolutePath() + "/" + tableUri.getLastPathSegment() + ".dbdump", query);
            }
        } else {
            LogPrivacy.e(TAG, "No external storage to dump db");
        }
    }

    private static void dumpCmhFacesTableToFile(Context context) {
        LogPrivacy.d(TAG, "dumpCmhTableToFile start");
        if (context == null) {
            LogPrivacy.e(TAG, "Cannot proceed with dumpCmhTableToFile without context ; returning");
            return;
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // This URI only supplies the output file name. The rows come from CmhFaceDao, limited
            // to four columns and sorted by group_id.
            Uri tableUri = Uri.parse("content://com.samsung.cmh/facesview");
            String[] columnNames = {"media_id", "group_id", "auto_group", "data"} ;
            CmhFaceDao cmhFaceDao = new CmhFaceDao(context);
            try (Cursor cursor =  cmhFaceDao.getCmhData(columnNames,null, null, "group_id")){
                String query = dumpCursor(cursor);
                writeStringToFile(context.getExternalFilesDir(null).getAbsolutePath() + "/" + tableUri.getLastPathSegment() + ".dbdump", query);
            }
        } else {
            LogPrivacy.e(TAG, "No external storage to dump db");
        }
    }

    // Each line (header and rows) is tab separated and encrypted on its own
    private static String dumpCursor(Cursor cursor) {
        StringBuilder returnString = new StringBuilder();
        try {
            if (cursor.moveToFirst()) {
                final StringBuilder columnNameString = new StringBuilder();
                String[] columnNames = cursor.getColumnNames();
                for (String column : columnNames) {
                    columnNameString.append(column);
                    columnNameString.append("\t");
                }
                // Drops the trailing tab left by the loop.
                columnNameString.deleteCharAt(columnNameString.length() - 1);
                returnString.append(encryptData(columnNameString.toString()));
                returnString.append("\n");
                do {
                    StringBuilder rowString = new StringBuilder();
                    for (String column : columnNames) {
                        String toString;
                        int columnIndex = cursor.getColumnIndex(column);
                        if (column.equalsIgnoreCase("data")) {
                            // keep only the last path segment of the file path
                            String data = cursor.getString(columnIndex);
                            // The kept part includes its leading slash, so "/a/b/c.jpg" becomes
                            // "/c.jpg". Text with no slash gives lastIndexOf -1, clamped to 0, so
                            // the whole string is kept.
                            toString = data == null ? null : data.substring(Math.max(data.lastIndexOf("/"), 0));
                        } else if (cursor.getType(columnIndex) != Cursor.FIELD_TYPE_BLOB) {
                            toString = cursor.getString(columnIndex);
                        } else {
                            // Blob contents are never written; the placeholder keeps the column
                            // count aligned with the header.
                            toString = "(null)";
                        }
                        // A null string value is appended as the text "null".
                        rowString.append(toString);
                        rowString.append("\t");
                    }
                    rowString.deleteCharAt(rowString.length() - 1);
                    returnString.append(encryptData(rowString.toString()));
                    returnString.append("\n");
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnString.toString();
    }

    private static void writeStringToFile(String filePath, String data) {
        // FileOutputStream without append overwrites an existing dump. println adds one newline
        // after the data.
        try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8);
             BufferedWriter bw = new BufferedWriter(osw);
             PrintWriter printWriter = new PrintWriter(bw)) {
            printWriter.println(data);
        } catch (IOException e) {
            LogPrivacy.e(TAG, "writeStringToFile fail : " + filePath);
            e.printStackTrace();
        }
    }

    public static boolean isDbDumpAllowed() {
        LogPrivacy.i(TAG, "isDbDumpAllowed Start");
        // Depends on PrivacySuggestionRefreshManager's test-folder status rather than calling
        // isTestFolderExists here.
        return PrivacySuggestionRefreshManager.getTestFolderExistStatus();
    }

    public static boolean isDebug() {
        LogPrivacy.i(TAG, "isDebug");
        boolean isEngBuild = "eng".equals(Build.TYPE);
        LogPrivacy.i(TAG, "isEngBuild=" + isEngBuild);
        // The debug mode is on for eng builds or when the test-folder status is set.
        return isEngBuild || PrivacySuggestionRefreshManager.getTestFolderExistStatus();
    }

    public static boolean isTestFolderExists() {
        try {
            // A SecurityException from reading shared storage is reported as "no folder" instead
            // of being thrown.
            String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            File folder = new File(storageDir, PrivacySuggestionConstants.TEST_DIRECTORY_NAME);
            boolean isFolderExists = folder.exists();
            LogPrivacy.i(TAG, "isFolderExists=" + isFolderExists);
            return isFolderExists;
        } catch (SecurityException e) {
            LogPrivacy.e(TAG, "Unable to check test file. Ignore.");
        }
        return false;
    }

    private static void dumpAllTablesToStorage(Context context) {
        // The permission check comes after dumpDB has already deleted old files, so earlier dumps
        // are removed even when a new dump is not allowed.
        if (!isDbDumpAllowed()) {
            LogPrivacy.i(TAG, "dumpAllTablesToStorage fail : Please create test folder");
            return;
        }
        LogPrivacy.i(TAG, "dumpAllTablesToStorage Start");
        // Each table goes to its own file. The CMH faces view is dumped last, through a separate
        // query.
        dumpTableToFile(context, AsPrivacySuggestionContract.Images.CONTENT_URI);
        dumpTableToFile(context, AsPrivacySuggestionContract.Faces.CONTENT_URI);
        dumpTableToFile(context, AsPrivacySuggestionContract.ImageTag.CONTENT_URI);
        dumpTableToFile(context, AsPrivacySuggestionContract.ImageFace.CONTENT_URI);
        dumpTableToFile(context, AsPrivacySuggestionContract.WorkInfo.CONTENT_URI);
        dumpTableToFile(context, AsPrivacySuggestionContract.RefreshInfo.CONTENT_URI);
        dumpTableToFile(context, AsPrivacySuggestionContract.WorkHistory.CONTENT_URI);
        dumpCmhFacesTableToFile(context);
        LogPrivacy.i(TAG, "dumpAllTablesToStorage End");
    }

    private static void deleteOldDBFiles(Context context) {
        LogPrivacy.i(TAG, "deleteOldDBFiles");
        // Deletes every entry in the app's external files folder, not only .dbdump files. A
        // missing folder or an unreadable listing throws NullPointerException, which dumpDB
        // catches.
        File externalFilesDir = context.getExternalFilesDir(null);
        Objects.requireNonNull(externalFilesDir);
        String folderName = externalFilesDir.getAbsolutePath();
        File folder = new File(folderName);
        File[] fileList = folder.listFiles();
        Objects.requireNonNull(fileList);
        // File.delete removes a subfolder only if it is empty, and its boolean result is ignored.
        Arrays.stream(fileList).forEach(File::delete);
    }

    public static void dumpDB (Context context) {
        try {
            deleteOldDBFiles(context);
            // Old files must be cleared before new dumps are written, or the new dumps would be
            // deleted too.
            dumpAllTablesToStorage(context);
        } catch (Exception e) {
            LogPrivacy.i(TAG, "Could not dump db");
            e.printStackTrace();
        }
    }

    @NonNull
    public static Set<Long> firstMinusSecondSetOperation(Set<Long> firstSet, Set<Long> secondSet) {
        Set<Long> firstMinusSecond = new HashSet<>();
        if (firstSet == null) {
            LogPrivacy.d(TAG, "firstSet is NULL");
        } else if (secondSet == null) {
            LogPrivacy.d(TAG, "secondSet is NULL");
            firstMinusSecond.addAll(firstSet);
        } else {
            for (Long temp : firstSet) {
                if (!secondSet.contains(temp)) {
                    firstMinusSecond.add(temp);
                }
            }
            LogPrivacy.d(TAG, "firstSet size - " + firstSet.size() + ", " + firstSet);
            LogPrivacy.d(TAG, "secondSet size - " + secondSet.size() + ", " + secondSet);
        }
        LogPrivacy.d(TAG, "firstMinusSecond size - " + firstMinusSecond.size() + ", " + firstMinusSecond);
        return firstMinusSecond;
    }

    public static String setToString(@NonNull Set<Long> set) {
        String setString = set.toString();
        // Strips the surrounding brackets from the collection's toString. For example, [1, 2]
        // becomes "1, 2" and an empty set becomes "".
        return setString.substring(1, setString.length() - 1);
    }

    public static String listToString(@NonNull ArrayList<Integer> list) {
        String listString = list.toString();
        return listString.substring(1, listString.length() - 1);
    }

    public static String listLongToString(@NonNull List<Long> list) {
        String listString = list.toString();
        return listString.substring(1, listString.length() - 1);
    }

    public static void removeFromSp(Context context, String fileName) {
        // Builds the path to shared_prefs/<fileName>.xml under the app data folder, the parent of
        // getFilesDir, and deletes that file directly.
        File sharedPreferencesFile = new File(context.getFilesDir().getParent() + "/shared_prefs/" + fileName + ".xml");
        if (sharedPreferencesFile.exists()) {
            LogPrivacy.i(TAG, "removeFromSp() : File " + fileName + " Exists and deleted");
            sharedPreferencesFile.delete();
        }
    }

    public static void bulkInsert(Context context, Uri insertUri, ArrayList<ContentValues> bulkInsertValuesList)  {
        List<List<ContentValues>> chunkList =  Utils.divideIntoChunks(bulkInsertValuesList,Utils.BULK_INSERT_BATCH_SIZE);
        LogPrivacy.d(TAG, "bulkInsert Start");
        LogPrivacy.d(TAG, "Uri: " + insertUri);
        LogPrivacy.d(TAG, "bulkInsertSize: " + bulkInsertValuesList.size());
        // Each batch is a separate provider call. For example, 120 rows make calls of 50, 50 and
        // 20, and rows from earlier batches stay inserted if a later call throws.
        for (List<?> values : chunkList) {
            // Skips the single empty chunk that divideIntoChunks returns for an empty input.
            if (values.size() > 0) {
                context.getContentResolver().bulkInsert(insertUri, values.toArray(new ContentValues[0]));
            }
        }
        LogPrivacy.d(TAG, "bulkInsert End");
    }

    public static String getRefreshCallName(int policy) {
        // Any policy id other than the IMAGES one is reported as "VIDEOS".
        return (policy == RefreshCall.IMAGES.getId()) ? "IMAGES" : "VIDEOS";
    }
}
