package com.samsung.android.alive.service.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.samsung.android.alive.service.application.AliveServiceApplication;
import com.samsung.android.alive.service.host.cmh.MediaHubFaceService;
import com.samsung.android.alive.service.host.cmh.MediaHubProvider;
import com.samsung.android.alive.service.host.media.MediaStoreProvider;
import com.samsung.android.alive.service.host.update.SignInService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: boots the app under Robolectric with its own manifest and resources (the
 * Application's onCreate runs, the providers answer by their manifest authorities), registers the
 * stand-ins of stubs/, then reads typed commands on standard input, one a line, and prints each
 * result. The README lists the commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AliveServiceApplication.class)
public class Start {

    private static final String EOF = "\u0000eof";
    static final PrintStream OUT = System.out;

    private Application mApp;
    private final BlockingQueue<String> mLines = new LinkedBlockingQueue<>();

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        setupProviders(mApp);
        shadowOf(mApp).setComponentNameAndServiceForBindService(SignInService.COMPONENT, new SignInService());
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d5e7b8a60");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    mLines.put(line);
                }
                mLines.put(EOF);
            } catch (Exception e) {
                mLines.add(EOF);
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        OUT.println("ready");
        for (String line; !EOF.equals(line = next()); ) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            List<String> words = split(line);
            if ("quit".equals(words.get(0))) {
                break;
            }
            try {
                run(words);
            } catch (Throwable e) {
                OUT.println("error: " + e);
            }
            idle();
        }
    }

    /** The app's providers by their manifest authorities, and the device's providers of stubs/. */
    public static void setupProviders(Application app) throws Exception {
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(
                    android.content.ContentProvider.class), provider.authority);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaHubProvider.class, MediaHubProvider.AUTHORITY);
    }

    /** Waits for the next line, running the main looper meanwhile. */
    private String next() throws InterruptedException {
        String line;
        while ((line = mLines.poll(10, TimeUnit.MILLISECONDS)) == null) {
            idle();
        }
        return line;
    }

    /** Runs the main looper with the clock following real time, and the device's started services. */
    static void idle() {
        MediaHubFaceService.deliverStarted(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void run(List<String> w) throws Exception {
        switch (w.get(0)) {
            case "call": {
                Bundle extras = extras(w.subList(4, w.size()));
                Runnable call = () -> print(mApp.getContentResolver().call(authority(w.get(1)), w.get(2),
                        "-".equals(w.get(3)) ? null : w.get(3), extras));
                if ("START".equals(w.get(3))) Jobs.background(call); else call.run();
                break;
            }
            case "query": {
                String selection = w.size() > 2 ? w.get(2) : null;
                String[] args = w.size() > 3 ? w.subList(3, w.size()).toArray(new String[0]) : null;
                try (Cursor c = mApp.getContentResolver().query(Uri.parse(w.get(1)), null, selection, args, null)) {
                    print(c);
                }
                break;
            }
            case "insert":
                OUT.println(mApp.getContentResolver().insert(Uri.parse(w.get(1)), values(w.subList(2, w.size()))));
                break;
            case "update":
                OUT.println(mApp.getContentResolver().update(Uri.parse(w.get(1)), values(w.subList(3, w.size())),
                        w.get(2), null));
                break;
            case "delete":
                OUT.println(mApp.getContentResolver().delete(Uri.parse(w.get(1)), w.get(2), null));
                break;
            case "setting":
                if ("secure".equals(w.get(1))) {
                    Settings.Secure.putString(mApp.getContentResolver(), w.get(2), w.get(3));
                } else {
                    Settings.System.putString(mApp.getContentResolver(), w.get(2), w.get(3));
                }
                OUT.println("ok");
                break;
            case "grant":
                shadowOf(mApp).grantPermissions(w.get(1));
                OUT.println("ok");
                break;
            case "deny":
                shadowOf(mApp).denyPermissions(w.get(1));
                OUT.println("ok");
                break;
            case "broadcast": {
                Intent intent = new Intent(w.get(1));
                intent.putExtras(extras(w.subList(2, w.size())));
                mApp.sendBroadcast(intent);
                OUT.println("sent");
                break;
            }
            case "bind": {
                Class<?> service = Class.forName(w.get(1));
                IBinder binder = Robolectric.setupService(service.asSubclass(android.app.Service.class))
                        .onBind(new Intent(mApp, service));
                OUT.println(binder == null ? "null" : "bound: " + binder.getInterfaceDescriptor());
                break;
            }
            case "watch":
                Watch.run(mApp, w);
                break;
            case "media":
                OUT.println(Media.add(mApp, w));
                break;
            case "upscale":
                Upscale.run(mApp, w);
                break;
            case "activity":
                Screens.activity(w.get(1));
                break;
            case "click":
                Screens.click(w.get(1));
                break;
            case "offer":
                AutoUpdate.offer(w);
                break;
            case "autoupdate":
                AutoUpdate.option(mApp, w.get(1));
                break;
            case "network":
                AutoUpdate.network(mApp, w.get(1));
                break;
            case "work":
                AutoUpdate.work(mApp);
                break;
            case "download":
                AutoUpdate.download(mApp);
                break;
            case "battery":
                Jobs.battery(mApp, w);
                break;
            case "jobs":
                Jobs.list(mApp);
                break;
            case "job":
                Jobs.run(mApp, w);
                break;
            case "wait":
                Jobs.join();
                shadowOf(Looper.getMainLooper()).runToEndOfTasks();
                OUT.println("ok");
                break;
            default:
                OUT.println("unknown command: " + w.get(0));
        }
    }

    static Uri authority(String authority) {
        return Uri.parse(authority.startsWith("content://") ? authority : "content://" + authority);
    }

    /** KEY=VALUE (a string), KEY:int=N, KEY:long=N, KEY:ints=N,N,.., KEY:binder (a new Binder). */
    static Bundle extras(List<String> words) {
        Bundle extras = new Bundle();
        for (String word : words) {
            if (word.endsWith(":binder")) {
                extras.putBinder(word.substring(0, word.length() - ":binder".length()), new Binder());
                continue;
            }
            int eq = word.indexOf('=');
            String key = word.substring(0, eq);
            String value = word.substring(eq + 1);
            if (key.endsWith(":int")) {
                extras.putInt(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else if (key.endsWith(":ints")) {
                extras.putIntArray(key.substring(0, key.length() - 5),
                        Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray());
            } else if (key.endsWith(":long")) {
                extras.putLong(key.substring(0, key.length() - 5), Long.parseLong(value));
            } else {
                extras.putString(key, value);
            }
        }
        return extras;
    }

    static ContentValues values(List<String> words) {
        ContentValues values = new ContentValues();
        for (String word : words) {
            int eq = word.indexOf('=');
            values.put(word.substring(0, eq), word.substring(eq + 1));
        }
        return values;
    }

    static void print(Bundle bundle) {
        if (bundle == null) {
            OUT.println("null");
            return;
        }
        if (bundle.isEmpty()) {
            OUT.println("{}");
        }
        for (String key : new TreeSet<>(bundle.keySet())) {
            Object value = bundle.get(key);
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                    OUT.println(key + "." + entry.getKey() + "=" + entry.getValue());
                }
            } else if (value instanceof Object[]) {
                OUT.println(key + "=" + Arrays.toString((Object[]) value));
            } else if (value instanceof int[]) {
                OUT.println(key + "=" + Arrays.toString((int[]) value));
            } else {
                OUT.println(key + "=" + value);
            }
        }
    }

    static void print(Cursor c) {
        if (c == null) {
            OUT.println("null");
            return;
        }
        OUT.println(c.getCount() + " rows");
        while (c.moveToNext()) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                cells.add(c.getColumnName(i) + "=" + (c.getType(i) == Cursor.FIELD_TYPE_BLOB
                        ? "<blob>" : c.getString(i)));
            }
            OUT.println(String.join(", ", cells));
        }
    }

    /** Splits on spaces; "double quotes" keep a phrase together. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char ch : line.trim().toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (ch == ' ' && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(ch);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
