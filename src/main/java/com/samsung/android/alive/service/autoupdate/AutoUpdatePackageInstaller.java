/*
 * Installs a downloaded APK through the platform PackageInstaller session API and reacts to the
 * install result. installPackage stores the target package name and file URI in fields. execute
 * then creates a session on the calling thread and, on a new thread, copies the file into the
 * session and commits it. The commit gives the installer an IntentSender for a broadcast, which
 * the inner PackageInstallerListener, registered just before, receives; the listener opens any
 * confirmation screen and unregisters itself on a final status. A session id of -1 marks failed
 * creation and makes the later steps return early.
 */
package com.samsung.android.alive.service.autoupdate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is is used to do the installation after download completed
 */
public class AutoUpdatePackageInstaller {
    private static final String TAG = "AutoUpdatePackageInstaller";
    private static final String INTENT_NAME_INSTALL = "install_complete";

    private Context mContext;
    private PackageInstaller mPackageInstaller;
    /**
     * mApkPath and mInstallPackageName are set by installPackage and read by the session steps, so
     * calling execute on its own reuses the last values set.
     */
    private Uri mApkPath;
    private String mInstallPackageName;
    private PackageInstallerListener mPackageInstallerListener;

    public AutoUpdatePackageInstaller(Context context) {
        this.mContext = context.getApplicationContext();
        this.mPackageInstaller = mContext.getPackageManager().getPackageInstaller();
    }

    public void installPackage(String packageName, Uri apkPath) {
        Log.i(TAG, "installPackage");
        this.mApkPath = apkPath;
        this.mInstallPackageName = packageName;
        execute();
    }

    /**
     * The copy and commit do file I/O, so they run off the calling thread. commit is reached only
     * when writeSession did not return -1, which happens when session creation failed.
     */
    public void execute() {
        Log.i(TAG, "execute");
        final int sessionId = createSession();
        new Thread(() -> {
            int result = writeSession(sessionId);
            if (result != -1) {
                commitSession(sessionId);
            }
        }).start();
    }

    private int createSession() {
        Log.i(TAG, "createSession");
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Stays -1 if createSession throws; writeSession and commitSession treat -1 as no session.
        int sessionId = -1;

        sessionParams.setInstallLocation(PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
        // Ties the session to the package name passed to installPackage.
        sessionParams.setAppPackageName(mInstallPackageName);

        try {
            sessionId = mPackageInstaller.createSession(sessionParams);
        } catch (Exception e) {
            Log.e(TAG, "createSession : Exception : " + e.getMessage());
            e.printStackTrace();
        }

        return sessionId;
    }


    private int writeSession(int sessionId) {
        Log.i(TAG, "writeSession");
        if (sessionId == -1) {
            return -1;
        }

        InputStream in = null;
        OutputStream out = null;
        PackageInstaller.Session session = null;

        int result = PackageInstaller.STATUS_SUCCESS;

        File file = new File(mApkPath.getPath());
        // completeSize is -1 when the path is not a regular file; PackageInstaller treats a length
        // of -1 as unknown.
        long completeSize = file.isFile() ? file.length() : -1;
        try {
            session = mPackageInstaller.openSession(sessionId);
            in = new FileInputStream(mApkPath.getPath());
            out = session.openWrite("Name", 0, completeSize);

            // Copies in 64 KiB chunks, writing only the c bytes that each read returned.
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // fsync flushes the written bytes to storage before the stream is closed and the
            // session committed. The downloaded file is deleted only after a full copy, because an
            // exception jumps past the delete.
            session.fsync(out);
            file.delete();
        } catch (Exception e) {
            Log.e(TAG, "writeSession : Exception : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (session != null) {
                    session.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "writeSession : Finally : Exception : " + e.getMessage());
                e.printStackTrace();
            }
        }

        return result;
    }


    private void commitSession(int sessionId) {
        Log.i(TAG, "commitSession");
        if (sessionId == -1) {
            return;
        }
        PackageInstaller.Session session = null;
        try {
            // writeSession closed its session handle, so the session is reopened by id to commit
            // it.
            session = mPackageInstaller.openSession(sessionId);
            // The listener is registered before commit, so a result that comes at once is not lost.
            mPackageInstallerListener = new PackageInstallerListener(mInstallPackageName);
            // The overload taking RECEIVER_NOT_EXPORTED exists from API 33; older versions use the
            // four-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                mContext.registerReceiver(mPackageInstallerListener,
                        new IntentFilter(INTENT_NAME_INSTALL), null, null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mPackageInstallerListener,
                        new IntentFilter(INTENT_NAME_INSTALL), null, null);
            }
            session.commit(createIntentSender(mContext, sessionId, INTENT_NAME_INSTALL));

        } catch (Exception e) {
            Log.e(TAG, "writeSession : Exception : " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Closing this handle after commit does not stop the install; the result still arrives
            // as the broadcast.
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    Log.e(TAG, "writeSession : Finally : Exception : " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    private IntentSender createIntentSender(Context context, int sessionId, String action) {
        Log.i(TAG, "createIntentSender");

        // The session id as request code gives each session its own PendingIntent, and setPackage
        // limits delivery to this app. Mutable, so the installer can add its status extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                sessionId,
                new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        return pendingIntent.getIntentSender();
    }


    /**
     * Receives the status broadcast for a committed session and acts on it only for the package
     * name given when it was created.
     */
    class PackageInstallerListener extends BroadcastReceiver {
        final String mPackageName;

        public PackageInstallerListener(String packageName) {
            Log.i(TAG, "start install _ package name : " + packageName);
            mPackageName = packageName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive [" + intent + "]");

            if (intent == null) {
                Log.i(TAG, "intent is null");
            } else {
                // A missing status extra counts as STATUS_FAILURE and falls to the failure branch.
                int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);

                Log.i(TAG, "PackageInstallerCallback: result [" + result + "], message [" + message + "], packageName [" + packageName + "]");
                // Names are compared without case. A broadcast for another non-empty package name
                // is ignored, and the listener stays registered.
                if (mPackageName.equalsIgnoreCase(packageName)) {
                    switch (result) {
                        // The platform needs the user to confirm the install. The confirmation
                        // activity comes in EXTRA_INTENT and is started with
                        // FLAG_ACTIVITY_NEW_TASK because mContext is the application context, not
                        // an activity. The listener stays registered for the final status that
                        // follows.
                        case PackageInstaller.STATUS_PENDING_USER_ACTION:
                            Log.i(TAG, "STATUS_PENDING_USER_ACTION");
                            mContext.startActivity(((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            break;

                        case PackageInstaller.STATUS_SUCCESS:
                            Log.i(TAG, " INSTALL STATUS_SUCCESS");
                            mContext.unregisterReceiver(this);
                            break;

                        default:
                            Log.i(TAG, " INSTALL FAILED");
                            mContext.unregisterReceiver(this);
                    }
                } else if (TextUtils.isEmpty(packageName)) {
                    mContext.unregisterReceiver(this);
                }
            }
        }
    }
}
