/*
 * Turns the timetable JSON the app saved into Timetable and Course objects, and arms the alarm
 * that makes HomeWidgetProvider redraw. loadTimetable only reads and never writes, so callers must
 * handle its null result. scheduleRefresh always builds the same PendingIntent (request code
 * 35608, ACTION_TICK). Calling it again therefore replaces the pending tick instead of adding a
 * second one, and cancelling needs exactly that identity.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torbefen.torbefen_app.HomeWidgetProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {

    /**
     * The timetable the app stored in SharedPreferences "widget", key "timetable", as JSON:
     * {"status", "lang", "courses": [{"title", "startMillis", "endMillis", "teacher", "building",
     * "room", "group"}]}. Null when nothing is stored or the text is not that JSON.
     */
    public static Timetable loadTimetable(Context context) {
        String json = context.getSharedPreferences("widget", Context.MODE_PRIVATE).getString("timetable", null);
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            Timetable t = new Timetable();
            t.status = o.optString("status");
            t.lang = o.optString("lang");
            JSONArray list = o.optJSONArray("courses");
            // A missing "courses" array yields an empty timetable rather than null.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject j = list.getJSONObject(i);
                Course c = new Course();
                c.title = j.optString("title");
                c.teacher = j.optString("teacher");
                c.building = j.optString("building");
                c.room = j.optString("room");
                c.group = j.optString("group");
                // getLong throws when a time is absent or not a number, so one bad course makes
                // the whole load return null.
                c.startMillis = j.getLong("startMillis");
                c.endMillis = j.getLong("endMillis");
                t.courses.add(c);
            }
            return t;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Arms the one-shot refresh tick a minute ahead; HomeWidgetProvider.onDisabled cancels this same PendingIntent. */
    public static void scheduleRefresh(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 35608,
            new Intent(context, HomeWidgetProvider.class).setAction(HomeWidgetProvider.ACTION_TICK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC does not wake a sleeping device, and set fires only once, so the refresh keeps going
        // only if this is called again.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 60000L, pi);
    }
}
