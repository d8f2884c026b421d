/*
 * App widget provider that hands drawing to WidgetUpdater and schedules refreshes from the
 * refresh_minutes preference, 30 minutes by default. A WIDGET_REFRESH broadcast is passed on to
 * Dart as a "refresh" call, but only after PulseApplication has created the widget channel.
 */
package net.galvador.pulse_mobile;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import unnamed.AppRegistry;
import unnamed.ObjectUtils;
import unnamed.WidgetUpdater;

public final class PulseWidget extends AppWidgetProvider {
    /**
     * Fixed status colors, parsed once when the class loads.
     */
    public static final int colorGood = Color.parseColor("#30D158");
    public static final int colorWarn = Color.parseColor("#FF9F0A");
    public static final int colorBad = Color.parseColor("#FF453A");
    public static final int colorIdle = Color.parseColor("#7C7C80");

    @Override
    public final void onDisabled(Context context) {
        // Called when the last widget instance is removed; the schedule is reset with 0 minutes.
        WidgetUpdater.scheduleRefresh(context, 0);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The superclass call dispatches standard widget broadcasts to onUpdate and onDisabled
        // before the custom action is checked.
        super.onReceive(context, intent);
        if (ObjectUtils.equal(intent.getAction(), "net.galvador.pulse.WIDGET_REFRESH")) {
            AppRegistry widgetChannel = PulseApplication.widgetChannel;
            if (widgetChannel != null) {
                widgetChannel.invoke("refresh", null, null);
            }
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetUpdater.updateWidgets(context, appWidgetManager, appWidgetIds);
        // Every update also re-applies the refresh schedule, so a changed refresh_minutes value
        // takes effect on the next update.
        WidgetUpdater.scheduleRefresh(context, context.getSharedPreferences("pulse_widget", Context.MODE_PRIVATE).getInt("refresh_minutes", 30));
    }
}
