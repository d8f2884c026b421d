package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import net.galvador.pulse_mobile.R;

/**
 * The floating view drawn over other apps. It shows while the overlay is enabled, the app may
 * draw over other apps and the app itself is not in the foreground.
 */
public final class OverlayController {
    /** The window type the overlay view is added with. */
    public static final int overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    public static volatile boolean foreground;
    public static LinearLayout overlayView;
    public static Map values = Collections.EMPTY_MAP;

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences("pulse", Context.MODE_PRIVATE).getBoolean("overlay_enabled", false);
    }

    /**
     * Adds the view when it should show and is not shown yet; removes it when it should not.
     */
    public static void update(Context context) {
        WindowManager windowManager = context.getApplicationContext().getSystemService(WindowManager.class);
        if (isEnabled(context) && Settings.canDrawOverlays(context) && !foreground) {
            if (overlayView == null) {
                LinearLayout view = new LinearLayout(context.getApplicationContext());
                view.setOrientation(LinearLayout.VERTICAL);
                view.setPadding(16, 8, 16, 8);
                view.setBackgroundColor(Color.argb(204, 0, 0, 0));
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.START;
                windowManager.addView(view, params);
                overlayView = view;
                refresh(context);
            }
        } else if (overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
            }
            overlayView = null;
        }
    }

    /**
     * Draws values into the shown view in the saved mode, size and opacity; the "state" value
     * picks the colour.
     */
    public static void refresh(Context context) {
        LinearLayout view = overlayView;
        SharedPreferences prefs = context.getSharedPreferences("pulse", Context.MODE_PRIVATE);
        String mode = prefs.getString("overlay_mode", "both");
        String size = prefs.getString("overlay_size", "medium");
        float textSize = "small".equals(size) ? 12f : "large".equals(size) ? 22f : 16f;
        int color = WidgetUpdater.statusColor(values.get("state"));
        view.removeAllViews();
        if (!"latency".equals(mode)) {
            addText(view, values.get("score"), textSize, color);
        }
        if (!"score".equals(mode)) {
            addText(view, values.get("targetMs"), textSize, color);
        }
        view.setAlpha(prefs.getFloat("overlay_opacity", 0.9f));
    }

    private static void addText(LinearLayout view, Object value, float textSize, int color) {
        TextView text = new TextView(view.getContext());
        text.setText(value != null ? String.valueOf(value) : view.getContext().getString(R.string.no_value));
        text.setTextSize(textSize);
        text.setTextColor(color);
        view.addView(text);
    }
}
