package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.util.Date;

import net.galvador.pulse_mobile.MainActivity;
import net.galvador.pulse_mobile.PulseWidget;
import net.galvador.pulse_mobile.R;

/**
 * Draws the home screen widgets from the "pulse_widget" preferences and keeps their refresh alarm.
 */
public final class WidgetUpdater {
    public static void updateWidgets(Context context, AppWidgetManager manager, int[] ids) {
        SharedPreferences prefs = context.getSharedPreferences("pulse_widget", Context.MODE_PRIVATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pulse_widget);
        int score = prefs.getInt("score", -1);
        views.setTextViewText(R.id.score, score == -1 ? context.getString(R.string.no_value) : String.valueOf(score));
        views.setTextColor(R.id.score, statusColor(prefs.getString("state", null)));
        views.setTextViewText(R.id.state_label, prefs.getString("stateLabel", ""));
        views.setTextViewText(R.id.target, prefs.getString("target", ""));
        views.setTextViewText(R.id.target_ms, prefs.getString("targetMs", ""));
        views.setTextColor(R.id.target_ms, statusColor(prefs.getString("targetStatus", null)));
        views.setTextViewText(R.id.router_ms, prefs.getString("routerMs", ""));
        views.setTextColor(R.id.router_ms, statusColor(prefs.getString("routerStatus", null)));
        views.setTextViewText(R.id.internet_ms, prefs.getString("internetMs", ""));
        views.setTextColor(R.id.internet_ms, statusColor(prefs.getString("internetStatus", null)));
        views.setTextViewText(R.id.jitter, prefs.getString("jitter", ""));
        views.setTextViewText(R.id.loss, prefs.getString("loss", ""));
        views.setTextViewText(R.id.spark, prefs.getString("spark", ""));
        long updatedAt = prefs.getLong("updatedAt", 0L);
        views.setTextViewText(R.id.updated_at, updatedAt > 0 ? DateFormat.getTimeFormat(context).format(new Date(updatedAt)) : "");
        int alpha = Math.round(prefs.getFloat("opacity", 1.0f) * 255);
        views.setInt(R.id.widget_root, "setBackgroundColor", Color.argb(alpha, 0x1C, 0x1C, 0x1E));
        Intent open = new Intent(context, MainActivity.class);
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(ids, views);
    }

    /**
     * PulseWidget's colour for "good", "warn" and "bad"; idle for anything else.
     */
    public static int statusColor(Object status) {
        if ("good".equals(status)) {
            return PulseWidget.colorGood;
        }
        if ("warn".equals(status)) {
            return PulseWidget.colorWarn;
        }
        return "bad".equals(status) ? PulseWidget.colorBad : PulseWidget.colorIdle;
    }

    /**
     * Replaces the repeating alarm that sends WIDGET_REFRESH to PulseWidget; 0 minutes only
     * cancels it.
     */
    public static void scheduleRefresh(Context context, int minutes) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        Intent refresh = new Intent(context, PulseWidget.class).setAction("net.galvador.pulse.WIDGET_REFRESH");
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, refresh, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pending);
        if (minutes > 0) {
            long interval = minutes * 60000L;
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pending);
        }
    }
}
