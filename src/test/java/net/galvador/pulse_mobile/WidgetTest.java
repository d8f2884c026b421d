/*
 * Tests the widget channel by driving Dart-style calls through call(...), then checking the saved
 * "pulse_widget" preferences, the views of widgets made with the shadow AppWidgetManager, the
 * shadow AlarmManager's scheduled alarms, and what was sent to Dart. Placing a widget schedules
 * the refresh alarm, so alarm checks follow createWidget or setRefreshMinutes.
 */
package net.galvador.pulse_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class WidgetTest extends PulseTestBase {
    /**
     * The shadow of this manager creates widgets and returns the current view of each one, which
     * is how redraws are observed.
     */
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

    private TextView text(View widget, int id) {
        return widget.findViewById(id);
    }

    /**
     * An empty list means no refresh alarm is pending, which is how cancellation is checked.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void updateSavesTheValuesAndRedrawsPlacedWidgets() {
        // "placed" turns true only once a widget exists, and a new widget shows "–" until values
        // arrive.
        assertEquals(false, call("widget", "placed", null));
        int id = shadowOf(widgets).createWidget(PulseWidget.class, R.layout.pulse_widget);
        assertEquals(true, call("widget", "placed", null));
        assertEquals("–", text(shadowOf(widgets).getViewFor(id), R.id.score).getText().toString());

        // force redraws whatever the screen state. routerStatus "bad" colors router_ms with
        // colorBad, while internet_ms, given no status, keeps colorIdle.
        call("widget", "update", map("score", 87, "state", "good", "stateLabel", "Good", "routerMs", "4 ms", "routerStatus", "bad", "force", true));
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("87", text(widget, R.id.score).getText().toString());
        assertEquals(PulseWidget.colorGood, text(widget, R.id.score).getCurrentTextColor());
        assertEquals("Good", text(widget, R.id.state_label).getText().toString());
        assertEquals(PulseWidget.colorBad, text(widget, R.id.router_ms).getCurrentTextColor());
        assertEquals(PulseWidget.colorIdle, text(widget, R.id.internet_ms).getCurrentTextColor());
    }

    @Test
    public void updateDefaultsAndRedrawsOnlyWhenInteractiveOrForced() {
        int id = shadowOf(widgets).createWidget(PulseWidget.class, R.layout.pulse_widget);
        // 87.6 is shown as "87", so the score is truncated, not rounded.
        call("widget", "update", map("score", 87.6, "state", "good", "targetIsWan", false));
        assertEquals("87", text(shadowOf(widgets).getViewFor(id), R.id.score).getText().toString());

        // With the screen off and no force, an update saves but does not redraw. An empty map
        // stores score -1, drops state and resets targetIsWan to true, while the view still shows
        // 87.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        call("widget", "update", map());
        assertEquals(-1, prefs("pulse_widget").getInt("score", 0));
        assertFalse(prefs("pulse_widget").contains("state"));
        assertTrue(prefs("pulse_widget").getBoolean("targetIsWan", false));
        assertEquals("87", text(shadowOf(widgets).getViewFor(id), R.id.score).getText().toString());
        // Forcing the redraw then shows "–" for the stored score of -1.
        call("widget", "update", map("force", true));
        assertEquals("–", text(shadowOf(widgets).getViewFor(id), R.id.score).getText().toString());
    }

    @Test
    public void refreshMinutesAreStoredAndScheduledAndZeroCancels() {
        // The default is 30 minutes. Setting 15 stores it and schedules one repeating alarm every
        // 15 × 60000 = 900000 ms with the WIDGET_REFRESH action, and 0 cancels it.
        assertEquals(30, call("widget", "refreshMinutes", null));
        call("widget", "setRefreshMinutes", map("minutes", 15));
        assertEquals(15, call("widget", "refreshMinutes", null));
        assertEquals(1, alarms().size());
        assertEquals(15 * 60000L, alarms().get(0).getIntervalMs());
        assertEquals("net.galvador.pulse.WIDGET_REFRESH", shadowOf(alarms().get(0).operation).getSavedIntent().getAction());
        call("widget", "setRefreshMinutes", map("minutes", 0));
        assertEquals(Collections.emptyList(), alarms());
    }

    @Test
    public void placingSchedulesRefreshAndRemovingTheLastCancels() {
        shadowOf(widgets).createWidget(PulseWidget.class, R.layout.pulse_widget);
        assertEquals(30 * 60000L, alarms().get(0).getIntervalMs());
        // Android sends ACTION_APPWIDGET_DISABLED when the last widget is removed, and it cancels
        // the alarm.
        new PulseWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(Collections.emptyList(), alarms());
    }

    @Test
    public void widgetRefreshIsPassedToDart() {
        // The refresh broadcast reaches Dart as method "refresh" on channel
        // "net.galvador.pulse/widget".
        new PulseWidget().onReceive(app, new Intent("net.galvador.pulse.WIDGET_REFRESH"));
        assertEquals(Collections.singletonList("net.galvador.pulse/widget refresh"), sentToDart());
    }

    @Test
    public void opacityPinAndLanguage() {
        int id = shadowOf(widgets).createWidget(PulseWidget.class, R.layout.pulse_widget);
        assertEquals(1.0, call("widget", "opacity", null));
        call("widget", "setOpacity", map("opacity", 0.5));
        assertEquals(0.5, call("widget", "opacity", null));
        // Opacity 0.5 gives background alpha 0.5 × 255 = 127.5, shown as 128.
        assertEquals(128, shadowOf(widgets).getViewFor(id).getBackground().getAlpha());

        // requestPin returns false unless pinning is supported.
        assertEquals(false, call("widget", "requestPin", null));
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        assertEquals(true, call("widget", "requestPin", null));

        // The language goes to the "pulse" preferences as app_language, not to the widget's own
        // preferences.
        call("widget", "setLanguage", map("code", "de"));
        assertEquals("de", prefs("pulse").getString("app_language", null));
    }
}
