/*
 * Tests the "overlay" channel and OverlayController's floating view. The view is added to the
 * window manager only while the overlay is enabled, drawing over other apps is allowed, and the
 * app is not in the foreground. MainActivity's pause and resume drive that last condition. The
 * tests read the statics OverlayController.overlayView and values directly, and the base class
 * resets both before each test. The suite checks when the view appears, how setStyle stores fields
 * and rebuilds the view, what update draws in each mode, and the permission request.
 */
package net.galvador.pulse_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import unnamed.OverlayController;

public class OverlayTest extends PulseTestBase {
    @Before
    public void allowDrawingOverApps() {
        // Permission to draw over apps is granted by default here; one test revokes it partway
        // through.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Collects the text of each child in order, treating every child as a TextView.
     */
    private List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        LinearLayout view = OverlayController.overlayView;
        for (int i = 0; i < view.getChildCount(); i++) {
            texts.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private boolean inWindow(View view) {
        // The shadow window manager lists the views currently added, so membership shows whether a
        // view is on screen.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        return windowManager.getViews().contains(view);
    }

    @Test
    public void theViewShowsWhileEnabledAllowedAndTheAppIsPaused() {
        // setup leaves the activity resumed, so enabling the overlay shows nothing until it
        // pauses.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        call("overlay", "setEnabled", map("enabled", true));
        assertNull(OverlayController.overlayView);
        activity.pause();
        LinearLayout shown = OverlayController.overlayView;
        assertTrue(inWindow(shown));
        activity.resume();
        assertNull(OverlayController.overlayView);
        assertFalse(inWindow(shown));

        activity.pause();
        call("overlay", "setEnabled", map("enabled", false));
        assertNull(OverlayController.overlayView);
        // With drawing disallowed, enabling leaves the view absent even though the activity is
        // paused.
        ShadowSettings.setCanDrawOverlays(false);
        call("overlay", "setEnabled", map("enabled", true));
        assertNull(OverlayController.overlayView);
    }

    @Test
    public void setStyleStoresOnlyThePassedFieldsAndRebuildsTheView() {
        // No activity is built in this test, so after the reset the app counts as not in the
        // foreground and the view appears at once.
        call("overlay", "setEnabled", map("enabled", true));
        LinearLayout before = OverlayController.overlayView;
        call("overlay", "setStyle", map("size", "large", "opacity", 0.5));
        // setStyle removes the old view and adds a freshly built one.
        assertFalse(inWindow(before));
        assertTrue(inWindow(OverlayController.overlayView));
        assertEquals(0.5f, OverlayController.overlayView.getAlpha(), 0.001f);
        // Dividing the pixel size by scaledDensity converts it back to sp; "large" gives 22.
        assertEquals(22f, ((TextView) OverlayController.overlayView.getChildAt(0)).getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        Map state = (Map) call("overlay", "state", null);
        // Only size and opacity were passed, so mode keeps its default, "both".
        assertEquals(map("enabled", true, "canDraw", true, "mode", "both", "size", "large", "opacity", 0.5), state);

        // With an Integer opacity this reply is not a success; its second element is "overlay",
        // and the mode sent in the same call is not stored.
        Object[] reply = messenger().deliver("net.galvador.pulse/overlay", "setStyle", map("mode", "score", "opacity", 1));
        assertEquals("overlay", reply[1]);
        assertEquals("both", ((Map) call("overlay", "state", null)).get("mode"));
    }

    @Test
    public void updateDrawsTheValuesThatTheModeShows() {
        call("overlay", "setEnabled", map("enabled", true));
        // In "both" mode the score is shown first, then targetMs; the first child is coloured by
        // state.
        call("overlay", "update", map("score", 87, "targetMs", "12 ms", "state", "good"));
        assertEquals(List.of("87", "12 ms"), shownTexts());
        assertEquals(PulseWidget.colorGood, ((TextView) OverlayController.overlayView.getChildAt(0)).getCurrentTextColor());
        call("overlay", "setStyle", map("mode", "score"));
        call("overlay", "update", map("score", 87, "targetMs", "12 ms", "state", "bad"));
        assertEquals(List.of("87"), shownTexts());
        assertEquals(PulseWidget.colorBad, ((TextView) OverlayController.overlayView.getChildAt(0)).getCurrentTextColor());
        call("overlay", "setStyle", map("mode", "latency"));
        call("overlay", "update", map("score", 87, "targetMs", "12 ms"));
        assertEquals(List.of("12 ms"), shownTexts());
        // With no state in the values, the idle colour is used.
        assertEquals(PulseWidget.colorIdle, ((TextView) OverlayController.overlayView.getChildAt(0)).getCurrentTextColor());
        // A non-map argument empties the values
        call("overlay", "update", "87");
        assertEquals(map(), OverlayController.values);
        // With no values, a single dash is shown.
        assertEquals(List.of("–"), shownTexts());
    }

    @Test
    public void requestPermissionOpensTheOverlaySettings() {
        call("overlay", "requestPermission", null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", intent.getAction());
        // The data URI names this app's own package.
        assertEquals("package:net.galvador.pulse_mobile", intent.getDataString());
    }
}
