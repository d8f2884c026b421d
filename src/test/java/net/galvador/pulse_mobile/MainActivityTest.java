package net.galvador.pulse_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

import unnamed.Engine;
import unnamed.EngineRegistry;
import unnamed.MethodResult;
import unnamed.OverlayController;

public class MainActivityTest extends PulseTestBase {
    /** A provider that names every file it is asked about "report.json". */
    public static class NamedFiles extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"report.json"});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Records the replies to a Dart call. */
    private static class Replies implements MethodResult {
        final List<Object> values = new ArrayList<>();

        public void success(Object result) {
            values.add(result);
        }

        public void error(String code, String message, Object details) {
        }

        public void notImplemented() {
        }
    }

    private static Intent send(String text, Uri stream) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_STREAM, stream);
    }

    @Test
    public void createAsksForNotificationsAndTellsDart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Collections.singletonList("net.galvador.pulse/lifecycle screenOpened"), sentToDart());
    }

    @Test
    public void refreshModePicksAmongSameSizeModes() {
        Display.Mode current = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(current.getModeId(), width, height, 60f),
            new Display.Mode(11, width, height, 30f), new Display.Mode(12, width, height, 90f),
            new Display.Mode(13, width, height, 120f), new Display.Mode(14, width * 2, height * 2, 144f));
        // low_refresh is on by default: the lowest rate of at least 59 Hz
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertEquals(current.getModeId(), attributes.preferredDisplayModeId);
        assertEquals(60f, activity.getWindow().getDecorView().getRequestedFrameRate(), 0f);

        activity.applyRefreshMode(false);
        assertEquals(13, activity.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(120f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
        assertEquals(-1f, activity.getWindow().getDecorView().getRequestedFrameRate(), 0f);

        prefs("pulse").edit().putInt("mode_id", 12).putFloat("mode_hz", 90f).apply();
        activity.applyRefreshMode(true);
        assertEquals(12, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void aSharedTextWaitsInPendingShareAndIsOfferedOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, send("hello", null)).setup();
        assertEquals(map("text", "hello", "name", null), MainActivity.pendingShare);
        assertEquals(List.of("net.galvador.pulse/lifecycle screenOpened", "net.galvador.pulse/import offered"), sentToDart());
        controller.get().handleIntent(controller.get().getIntent());
        assertEquals(2, sentToDart().size());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://nowhere/a.json")));
        assertEquals(2, sentToDart().size());
    }

    @Test
    public void sharedStreamsFallBackToTextAndTakeTheProvidersName() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(NamedFiles.class, "files.test");
        Uri named = Uri.parse("content://files.test/documents/42");
        shadowOf(app.getContentResolver()).registerInputStream(named, new ByteArrayInputStream("{\"a\":1}".getBytes()));
        activity.handleIntent(send("fallback", named));
        assertEquals(map("text", "{\"a\":1}", "name", "report.json"), MainActivity.pendingShare);

        Uri unnamed = Uri.parse("content://elsewhere/exports/pulse.json");
        shadowOf(app.getContentResolver()).registerInputStream(unnamed, new ByteArrayInputStream("[]".getBytes()));
        activity.handleIntent(new Intent(Intent.ACTION_VIEW, unnamed));
        assertEquals(map("text", "[]", "name", "pulse.json"), MainActivity.pendingShare);

        Uri large = Uri.parse("content://elsewhere/large.json");
        shadowOf(app.getContentResolver()).registerInputStream(large, new ByteArrayInputStream(new byte[1000001]));
        activity.handleIntent(send("too large", large));
        assertEquals(map("text", "too large", "name", null), MainActivity.pendingShare);
        // a 300 MB file is read only as far as the size check needs
        long[] left = {300_000_000L};
        Uri huge = Uri.parse("content://elsewhere/huge.bin");
        shadowOf(app.getContentResolver()).registerInputStream(huge, new InputStream() {
            public int read() {
                return left[0]-- > 0 ? 0 : -1;
            }
        });
        activity.handleIntent(send("huge", huge));
        assertEquals(map("text", "huge", "name", null), MainActivity.pendingShare);
        assertTrue(left[0] > 290_000_000L);
        activity.handleIntent(send("unreadable", Uri.parse("content://missing/file")));
        assertEquals(map("text", "unreadable", "name", null), MainActivity.pendingShare);
    }

    @Test
    public void withoutACachedEngineTheShareOnlyWaits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int sent = sentToDart().size();
        Engine engine = EngineRegistry.getInstance().engines.remove("pulse");
        activity.handleIntent(send("later", null));
        EngineRegistry.getInstance().engines.put("pulse", engine);
        assertEquals(map("text", "later", "name", null), MainActivity.pendingShare);
        assertEquals(sent, sentToDart().size());
    }

    @Test
    public void locationCallbackIsAnsweredOnceWithTheGrantOrFalseOnDestroy() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Replies replies = new Replies();
        activity.locationCallback = replies;
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(Collections.emptyList(), replies.values);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals(List.of(true), replies.values);
        assertNull(activity.locationCallback);

        Replies pending = new Replies();
        activity.locationCallback = pending;
        controller.pause().stop().destroy();
        assertEquals(List.of(false), pending.values);
        assertTrue(activity.executor.isShutdown());
    }

    @Test
    public void resumeAndPauseSetForegroundAndSyncMonitoring() {
        prefs("pulse").edit().putBoolean("background_monitoring", true).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(OverlayController.foreground);
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.pause();
        assertFalse(OverlayController.foreground);
    }

    @Test
    public void knownAiAppsAndTheExecutor() throws Exception {
        assertEquals(List.of("com.openai.chatgpt", "com.anthropic.claude", "com.google.android.apps.bard", "ai.x.grok",
            "com.deepseek.chat", "com.microsoft.copilot", "ai.perplexity.app.android", "ai.mistral.chat"), new ArrayList<>(MainActivity.knownAiApps.keySet()));
        assertEquals("Le Chat", MainActivity.knownAiApps.get("ai.mistral.chat"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Future<String> name = activity.executor.submit(() -> Thread.currentThread().getName());
        assertFalse(name.get().equals(Thread.currentThread().getName()));
    }
}
