package com.samsung.android.alive.service.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.ListenableWorker.Result;

import com.samsung.android.alive.service.BuildConfig;
import com.samsung.android.alive.service.autoupdate.stub.SAAccessTokenUtils;
import com.samsung.android.alive.service.host.AutoUpdate;
import com.samsung.android.alive.service.host.update.ShadowInstallSession;
import com.samsung.android.alive.service.host.update.SignInService;
import com.samsung.android.alive.service.host.update.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateWorkerTest {

    private static final String PACKAGE = "com.samsung.android.alive.service";

    private Application mApp;
    private UpdateServer mServer;
    private File mApk;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d5e7b8a60");
        mApk = new File(mApp.getCacheDir(), "update.apk");
        Files.write(mApk.toPath(), "PK\u0003\u0004 an APK's bytes".getBytes());
        mServer = new UpdateServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void aNewerVersionIsDownloadedAndCommittedToAnInstallSession() throws Exception {
        mServer.offer(PACKAGE, BuildConfig.VERSION_CODE + 1, mApk);
        AutoUpdate.network(mApp, "wifi");

        assertEquals(Result.success(), AutoUpdate.run(mApp, "auto_update"));
        shadowOf(Looper.getMainLooper()).idle();
        long id = AutoUpdateUtils.getSavedDownloadId(mApp);
        DownloadManager.Request request = shadowOf(mApp.getSystemService(DownloadManager.class)).getRequest(id);
        assertEquals(mServer.address() + "/apk/update.apk", shadowOf(request).getUri().toString());

        AutoUpdate.fetch(request);
        AutoUpdate.complete(mApp, id);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(Files.readAllBytes(mApk.toPath()), ShadowInstallSession.committed().values().iterator().next());
        Intent confirm = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ShadowInstallSession.ACTION_CONFIRM_INSTALL, confirm.getAction());
        assertTrue((confirm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theOptionAndNetworkGateTheCheckAndANotNewerVersionIsNotDownloaded() throws Exception {
        mServer.offer(PACKAGE, BuildConfig.VERSION_CODE, mApk);

        AutoUpdateUtils.setSelectedAutoUpdateOption(mApp, AutoUpdateConstants.AUTO_UPDATE_NEVER);
        AutoUpdate.network(mApp, "wifi");
        assertEquals(Result.success(), AutoUpdate.run(mApp, "auto_update"));
        AutoUpdateUtils.setSelectedAutoUpdateOption(mApp, AutoUpdateConstants.AUTO_UPDATE_ONLY_WIFI);
        AutoUpdate.network(mApp, "mobile");
        assertEquals(Result.retry(), AutoUpdate.run(mApp, "auto_update"));
        AutoUpdateUtils.setSelectedAutoUpdateOption(mApp, AutoUpdateConstants.AUTO_UPDATE_ANY);
        AutoUpdate.network(mApp, "none");
        assertEquals(Result.retry(), AutoUpdate.run(mApp, "auto_update"));
        assertEquals(List.of(), mServer.requests());

        AutoUpdate.network(mApp, "mobile");
        assertEquals(Result.success(), AutoUpdate.run(mApp, "auto_update"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("/stub/stubUpdateCheck.as appId=" + PACKAGE + " versionCode=" + BuildConfig.VERSION_CODE),
                mServer.requests());
        assertEquals(0, shadowOf(mApp.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void eachTokenRequestLeavesOneBindingToTheAccountService() {
        shadowOf(mApp).setComponentNameAndServiceForBindService(SignInService.COMPONENT, new SignInService());
        for (int i = 0; i < 2; i++) {
            SAAccessTokenUtils.requestAccessToken(mApp);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
    }
}
