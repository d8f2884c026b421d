/*
 * Hosts the Flutter screen for the engine cached under "pulse" and handles the Android side of it:
 * the display refresh mode, files or text shared or opened with the app, the notification
 * permission prompt and lifecycle signals. A share reaches Dart in two steps: handleIntent stores
 * the payload in the static pendingShare, then sends "offered" on the import channel with no
 * arguments. Resume and pause set OverlayController.foreground and then call
 * OverlayController.update, so the overlay always sees the current state. A pending location reply
 * held in locationCallback is answered at most once, then cleared.
 */
package net.galvador.pulse_mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppRegistry;
import unnamed.CloseableUtils;
import unnamed.Engine;
import unnamed.EngineRegistry;
import unnamed.FlutterHostActivity;
import unnamed.KeyValue;
import unnamed.MapBuilder;
import unnamed.MethodResult;
import unnamed.NotificationHelper;
import unnamed.OverlayController;
import unnamed.StreamUtils;
import unnamed.TextEncoding;

public final class MainActivity extends FlutterHostActivity {
    /**
     * Runs submitted tasks one at a time on one background thread; onDestroy shuts it down, so
     * tasks submitted after that are rejected.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Pending Dart reply for the location permission request; answered with the grant state by
     * onRequestPermissionsResult (request code 7) or with false by onDestroy, then set to null.
     */
    public MethodResult locationCallback;
    /**
     * Static, so it outlives this activity instance; each new share replaces the previous payload,
     * a map with "text" and "name" keys.
     */
    public static Map pendingShare;

    public static final LinkedHashMap knownAiApps;

    static {
        // Package-style ids mapped to display labels; the LinkedHashMap keeps this insertion
        // order, and its capacity is sized for these eight entries.
        KeyValue[] apps = {new KeyValue("com.openai.chatgpt", "ChatGPT"), new KeyValue("com.anthropic.claude", "Claude"), new KeyValue("com.google.android.apps.bard", "Gemini"), new KeyValue("ai.x.grok", "Grok"), new KeyValue("com.deepseek.chat", "DeepSeek"), new KeyValue("com.microsoft.copilot", "Copilot"), new KeyValue("ai.perplexity.app.android", "Perplexity"), new KeyValue("ai.mistral.chat", "Le Chat")};
        LinkedHashMap map = new LinkedHashMap(MapBuilder.capacityFor(8));
        MapBuilder.putAll(map, apps);
        knownAiApps = map;
    }

    /**
     * Uses the saved mode_id and mode_hz when mode_id is non-zero; otherwise it picks a mode at
     * the current resolution without saving it, so the pick is repeated on every call while
     * mode_id stays 0.
     */
    public final void applyRefreshMode(boolean lowRefresh) {
        Display defaultDisplay;
        SharedPreferences sharedPreferences = getSharedPreferences("pulse", MODE_PRIVATE);
        int preferredModeId = sharedPreferences.getInt("mode_id", 0);
        float currentRefreshRate = sharedPreferences.getFloat("mode_hz", 0.0F);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            defaultDisplay = getDisplay();
        } else {
            defaultDisplay = getWindowManager().getDefaultDisplay();
        }
        // No saved mode: choose among the modes with the current resolution
        if (preferredModeId == 0 && defaultDisplay != null) {
            Display.Mode mode = defaultDisplay.getMode();
            Display.Mode[] supportedModes = defaultDisplay.getSupportedModes();
            ArrayList sameSizeModes = new ArrayList();
            for (Display.Mode candidate : supportedModes) {
                if (candidate.getPhysicalWidth() == mode.getPhysicalWidth() && candidate.getPhysicalHeight() == mode.getPhysicalHeight()) {
                    sameSizeModes.add(candidate);
                }
            }
            Display.Mode chosen = null;
            // Example: same-size modes of 30, 60, 90 and 120 Hz give 60 Hz when lowRefresh is set
            // and 120 Hz when it is not; with only a 30 Hz mode and lowRefresh set, nothing
            // qualifies, so mode id 0 and rate 0 are applied.
            if (lowRefresh) {
                ArrayList fastModes = new ArrayList();
                for (Object obj : sameSizeModes) {
                    if (((Display.Mode) obj).getRefreshRate() >= 59.0f) {
                        fastModes.add(obj);
                    }
                }
                // Lowest refresh rate of at least 59 Hz
                Iterator it = fastModes.iterator();
                if (it.hasNext()) {
                    chosen = (Display.Mode) it.next();
                    if (it.hasNext()) {
                        float refreshRate = chosen.getRefreshRate();
                        do {
                            Object next = it.next();
                            float nextRefreshRate = ((Display.Mode) next).getRefreshRate();
                            // Strict comparison keeps the earliest mode when two have the same
                            // rate; the high-rate branch below does the same.
                            if (Float.compare(refreshRate, nextRefreshRate) > 0) {
                                chosen = (Display.Mode) next;
                                refreshRate = nextRefreshRate;
                            }
                        } while (it.hasNext());
                    }
                }
            } else {
                // Highest refresh rate
                Iterator it = sameSizeModes.iterator();
                if (it.hasNext()) {
                    chosen = (Display.Mode) it.next();
                    if (it.hasNext()) {
                        float refreshRate = chosen.getRefreshRate();
                        do {
                            Object next = it.next();
                            float nextRefreshRate = ((Display.Mode) next).getRefreshRate();
                            if (Float.compare(refreshRate, nextRefreshRate) < 0) {
                                chosen = (Display.Mode) next;
                                refreshRate = nextRefreshRate;
                            }
                        } while (it.hasNext());
                    }
                }
            }
            Display.Mode selected = chosen;
            // 0 for both id and rate leaves the window with no mode or rate preference.
            int modeId = selected != null ? selected.getModeId() : 0;
            currentRefreshRate = selected != null ? selected.getRefreshRate() : 0.0f;
            preferredModeId = modeId;
        }
        Window window = getWindow();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.preferredDisplayModeId = preferredModeId;
        attributes.preferredRefreshRate = currentRefreshRate;
        window.setAttributes(attributes);
        // From API 35 the decor view also gets a requested frame rate: 60 in low mode, otherwise
        // -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View decorView = getWindow().getDecorView();
            decorView.setRequestedFrameRate(lowRefresh ? 60.0f : -1.0f);
        }
    }

    /**
     * Does nothing for a null Intent or a missing action; only VIEW and SEND are read.
     */
    public final void handleIntent(Intent intent) {
        String action;
        Map map = null;
        if (intent == null || (action = intent.getAction()) == null) {
            return;
        }
        if (action.equals("android.intent.action.VIEW")) {
            Uri data = intent.getData();
            if (data != null) {
                map = readSharedUri(data);
            }
        } else if (action.equals("android.intent.action.SEND")) {
            Uri uri = intent.getParcelableExtra("android.intent.extra.STREAM");
            // A stream that is missing, unreadable or too large falls back to the plain text
            // extra, which has no file name, so "name" is null.
            if (uri == null || (map = readSharedUri(uri)) == null) {
                String stringExtra = intent.getStringExtra("android.intent.extra.TEXT");
                if (stringExtra != null) {
                    map = MapBuilder.mapOf(new KeyValue("text", stringExtra), new KeyValue("name", null));
                }
            }
        }
        if (map != null) {
            // Clearing the action makes a second pass over the same Intent object return early
            // instead of importing it again.
            intent.setAction(null);
            pendingShare = map;
            // If the engine is not registered yet, the payload still waits in pendingShare and no
            // "offered" message is sent.
            Engine engine = (Engine) EngineRegistry.getInstance().engines.get("pulse");
            if (engine != null) {
                new AppRegistry(engine.dartRunner.messenger, "net.galvador.pulse/import").invoke("offered", null, null);
            }
        }
    }

    /**
     * Returns a map with the decoded text and a file name, or null when the content cannot be
     * opened, is over 1,000,000 bytes, or any step throws.
     */
    public final Map readSharedUri(Uri uri) {
        try {
            byte[] bytes;
            InputStream openInputStream = getContentResolver().openInputStream(uri);
            if (openInputStream != null) {
                try {
                    // At most 1,000,001 bytes are read, enough for the size check to reject a
                    // larger stream, starting from a buffer of at least 8192 bytes.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.min(Math.max(8192, openInputStream.available()), 1000001));
                    StreamUtils.copy(openInputStream, byteArrayOutputStream, 1000001);
                    bytes = byteArrayOutputStream.toByteArray();
                } catch (Throwable th) {
                    // On failure the stream is closed while the original throwable is kept and
                    // rethrown; the outer catch then turns it into null.
                    CloseableUtils.closeWith(openInputStream, th);
                    throw th;
                }
                openInputStream.close();
            } else {
                bytes = null;
            }
            if (bytes == null || bytes.length > 1000000) {
                return null;
            }
            String lastPathSegment = uri.getLastPathSegment();
            // The provider's display name, when present and non-null, replaces the last path
            // segment; a 1,000,001-byte file never reaches this query.
            Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String displayName = cursor.getString(0);
                        if (displayName != null) {
                            lastPathSegment = displayName;
                        }
                    }
                } catch (Throwable th) {
                    CloseableUtils.closeWith(cursor, th);
                    throw th;
                }
                cursor.close();
            }
            // Bytes are decoded with TextEncoding.DEFAULT, so binary content is accepted and
            // decoded as text as well.
            return MapBuilder.mapOf(new KeyValue("text", new String(bytes, TextEncoding.DEFAULT)), new KeyValue("name", lastPathSegment));
        } catch (Exception unused) {
            return null;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // low_refresh defaults to true, so a fresh install starts in low refresh mode.
        applyRefreshMode(getSharedPreferences("pulse", MODE_PRIVATE).getBoolean("low_refresh", true));
        // Request code 1 is not handled in onRequestPermissionsResult, so the outcome of this
        // prompt is not acted on here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
        Engine engine = (Engine) EngineRegistry.getInstance().engines.get("pulse");
        if (engine != null) {
            new AppRegistry(engine.dartRunner.messenger, "net.galvador.pulse/lifecycle").invoke("screenOpened", null, null);
        }
        // The launching Intent goes through the same path as Intents that arrive later through
        // onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    public final void onDestroy() {
        // Replying false keeps the Dart caller from waiting on an activity that is gone; clearing
        // the field prevents a second reply.
        MethodResult callback = this.locationCallback;
        if (callback != null) {
            callback.success(Boolean.FALSE);
        }
        this.locationCallback = null;
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this Intent instead of the one that
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        OverlayController.foreground = false;
        OverlayController.update(this);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the current fine location permission state rather than grantResults, so the reply
        // matches what checkSelfPermission reports now.
        if (requestCode == 7) {
            MethodResult callback = this.locationCallback;
            if (callback != null) {
                callback.success(Boolean.valueOf(checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED));
            }
            this.locationCallback = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        NotificationHelper.syncService(this);
        OverlayController.foreground = true;
        OverlayController.update(this);
    }
}
