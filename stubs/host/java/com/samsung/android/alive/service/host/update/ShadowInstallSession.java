/*
 * Stand-in for the device's package installer session (Robolectric's drops the bytes written and
 * answers success): keeps the bytes written to each session, and on commit answers as the device
 * does for an app that is not a privileged installer: STATUS_PENDING_USER_ACTION with the
 * confirmation screen's intent, sent through the caller's IntentSender.
 */
package com.samsung.android.alive.service.host.update;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
    public static final String ACTION_CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";

    private static final Map<Integer, ByteArrayOutputStream> sWritten = new ConcurrentHashMap<>();
    private static final Map<Integer, byte[]> sCommitted = new ConcurrentHashMap<>();

    /** The bytes of each committed session, by session id. */
    public static Map<Integer, byte[]> committed() {
        return sCommitted;
    }

    @Resetter
    public static void reset() {
        sWritten.clear();
        sCommitted.clear();
    }

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        return sWritten.computeIfAbsent(id(), id -> new ByteArrayOutputStream());
    }

    @Implementation
    @Override
    protected void fsync(OutputStream out) {
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        int id = id();
        ByteArrayOutputStream written = sWritten.remove(id);
        Context context = RuntimeEnvironment.getApplication();
        Intent status = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME,
                        context.getPackageManager().getPackageInstaller().getSessionInfo(id).getAppPackageName())
                .putExtra(Intent.EXTRA_INTENT, new Intent(ACTION_CONFIRM_INSTALL)
                        .putExtra(PackageInstaller.EXTRA_SESSION_ID, id));
        try {
            statusReceiver.sendIntent(context, 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
        sCommitted.put(id, written == null ? new byte[0] : written.toByteArray());
    }

    private int id() {
        return ReflectionHelpers.getField(this, "sessionId");
    }
}
