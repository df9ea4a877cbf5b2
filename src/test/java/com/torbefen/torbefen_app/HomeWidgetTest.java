/*
 * Drives HomeWidgetProvider and HomeWidget2x2 under Robolectric. Each test writes timetable JSON
 * to the same SharedPreferences the app reads, creates a widget so the provider renders it, and
 * reads text and visibility from the rendered views. Course times are offsets from one captured
 * now, so expected clock strings and durations match what the provider computes moments later.
 * Broadcast and alarm tests idle the main looper so the receivers have run before anything is
 * asserted.
 */
package com.torbefen.torbefen_app;

import static com.torbefen.torbefen_app.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import unnamed.AppUtils;
import unnamed.Timetable;

@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager mgr = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(mgr);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * JUnit builds a new instance per test, so each test gets its own now; the 1000 ms deltas
     * absorb the time that passes before the provider reads the clock.
     */
    private final long now = System.currentTimeMillis();

    /** A class from `from` to `to` minutes from now; `more` adds fields. JSON here is in single quotes. */
    private String course(String title, int from, int to, String more) {
        // The 60000L literal keeps the arithmetic in long; course("A", -10, 50, "") starts ten
        // minutes ago and ends fifty minutes ahead.
        return "{'title':'" + title + "','startMillis':" + (now + from * 60000L)
            + ",'endMillis':" + (now + to * 60000L) + more + "}";
    }

    private void store(String status, String lang, String... courses) {
        // Every single quote becomes a double quote, so an apostrophe inside a title or field
        // would also be turned into a quote and break the JSON.
        save(("{'status':'" + status + "','lang':'" + lang + "','courses':[" + String.join(",", courses) + "]}")
            .replace('\'', '"'));
    }

    private void save(String text) {
        // commit writes synchronously, so the next widget drawn already sees this text; mode 0 is
        // MODE_PRIVATE.
        app.getSharedPreferences("widget", 0).edit().putString("timetable", text).commit();
    }

    private String hm(int minutes) {
        return new SimpleDateFormat("HH:mm").format(now + minutes * 60000L);
    }

    private Bundle size(int w, int h) {
        Bundle b = new Bundle();
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w);
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h);
        return b;
    }

    /** A new widget, resized to w × h dp unless w is 0, as the host shows it. */
    private View draw(int w, int h) {
        int id = widgets.createWidget(HomeWidgetProvider.class, R.layout.bnkb_widget);
        // New options make the provider render again for that size; per
        // picksTheLayoutBySizeOnEveryResize, draw(80, 80) gets the 1x1 layout.
        if (w > 0) mgr.updateAppWidgetOptions(id, size(w, h));
        return widgets.getViewFor(id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheCurrentClass() {
        store("ok", "zh", course("高数", -10, 85, ",'teacher':'李','building':'A楼','room':'301','group':'1班'"));
        View v = draw(0, 0);
        assertTrue(shown(v, w_body) && !shown(v, w_empty));
        assertEquals("高数", text(v, w_name));
        assertEquals(hm(-10) + "–" + hm(85), text(v, w_time));
        assertEquals("李 · A楼", text(v, w_meta));
        // 95 is the whole length of the class, 85 minus -10, not the minutes left.
        assertEquals("301 · 95 分钟 · 1班", text(v, w_sub));

        store("ok", "zh", course("", -10, 50, ""));
        v = draw(0, 0);
        // An empty title and a missing teacher and building each show a dash; with no room or
        // group, only the 60-minute length remains.
        assertEquals("—", text(v, w_name));
        assertEquals("—", text(v, w_meta));
        assertEquals("60 分钟", text(v, w_sub));
    }

    @Test
    public void countsDownUntilTheClassStarts() {
        store("ok", "zh", course("A", 30, 90, ""));
        View v = draw(0, 0);
        Chronometer chr = v.findViewById(w_cd_chr);
        assertTrue(shown(v, w_cd_chr) && !shown(v, w_cd_txt) && chr.isCountDown());
        assertEquals("还有 %s", chr.getFormat());
        // The countdown base is the start time on the elapsedRealtime clock, thirty minutes ahead
        // here.
        assertEquals(30 * 60000L, chr.getBase() - SystemClock.elapsedRealtime(), 1000);

        store("ok", "zh", course("A", -1, 60, ""));
        v = draw(0, 0);
        // Once the class has begun, the static text replaces the running chronometer.
        assertTrue(shown(v, w_cd_txt) && !shown(v, w_cd_chr));
        assertEquals("正在上课", text(v, w_cd_txt));
        // The 1x1 size uses the shorter label.
        assertEquals("上课", text(draw(80, 80), w_cd_txt));
    }

    @Test
    public void listsTheNextTwoClasses() {
        store("ok", "zh", course("A", -10, 50, ""), course("B", 60, 100, ",'group':'2班','teacher':'王'"),
            course("C", 120, 160, ""), course("D", 180, 220, ""));
        View v = draw(0, 0);
        assertEquals("接下来", text(v, w_next_head));
        // B is shown as group, start time, title, teacher. C has none of the optional fields, and
        // D, the third upcoming class, is left out.
        assertEquals("2班 " + hm(60) + " B 王", text(v, w_next1));
        assertEquals(hm(120) + " C", text(v, w_next2));

        store("ok", "zh", course("A", -10, 50, ""));
        v = draw(0, 0);
        // With no class after the current one, the heading hides along with both rows.
        assertTrue(!shown(v, w_next_head) && !shown(v, w_next1) && !shown(v, w_next2));
    }

    @Test
    public void speaksTheTimetablesLanguage() {
        store("ok", "en", course("A", -10, 50, ""), course("B", 60, 100, ""));
        View v = draw(0, 0);
        // lang "en" switches every label, not only the class length.
        assertEquals("60 min", text(v, w_sub));
        assertEquals("In class", text(v, w_cd_txt));
        assertEquals("UP NEXT", text(v, w_next_head));
    }

    @Test
    public void showsAStatusWhenThereIsNoClass() {
        // Nothing stored at all is reported as no timetable, with a hint to sync in the app.
        View v = draw(0, 0);
        assertTrue(shown(v, w_empty) && !shown(v, w_body));
        assertEquals("还没有课表", text(v, w_empty_title));
        assertEquals("打开 App 同步一次", text(v, w_empty_hint));

        // Each row is the stored status, the title at default size, then the title at 1x1. A
        // timetable whose only class ended an hour ago counts as having no class.
        String[][] cases = {{"no_login", "还没登录", "未登录"}, {"no_tt", "还没有课表", "无课表"}, {"ok", "最近没有课", "没课"}};
        for (String[] c : cases) {
            store(c[0], "zh", course("A", -120, -60, ""));
            assertEquals(c[1], text(draw(0, 0), w_empty_title));
            assertEquals(c[2], text(draw(80, 80), w_empty_title));
        }
    }

    @Test
    public void picksTheLayoutBySizeOnEveryResize() {
        int id = widgets.createWidget(HomeWidgetProvider.class, R.layout.bnkb_widget);
        // The view is tagged with the layout resource the provider used, keyed by the platform's
        // widget_frame id.
        int layoutTag = Resources.getSystem().getIdentifier("widget_frame", "id", "android");
        // 300×180 gets the default layout, so a large width alone does not select 4x4.
        int[][] cases = {{80, 80, R.layout.bnkb_widget_1x1}, {200, 80, R.layout.bnkb_widget_2x1},
            {200, 200, R.layout.bnkb_widget_2x2}, {300, 300, R.layout.bnkb_widget_4x4}, {300, 180, R.layout.bnkb_widget}};
        for (int[] c : cases) {
            mgr.updateAppWidgetOptions(id, size(c[0], c[1]));
            // The same widget id is resized each time, so every options change must re-render, not
            // only the first.
            assertEquals(c[2], widgets.getViewFor(id).getTag(layoutTag));
        }
    }

    @Test
    public void refreshesOnTickAndUnlockUntilDisabled() {
        AppWidgetProviderInfo[] infos = {new AppWidgetProviderInfo(), new AppWidgetProviderInfo()};
        infos[0].provider = new ComponentName(app, HomeWidgetProvider.class);
        infos[1].provider = new ComponentName(app, HomeWidget2x2.class);
        // Both provider classes are installed, and a and b are both expected to update from one
        // tick.
        for (AppWidgetProviderInfo info : infos) widgets.addInstalledProvider(info);
        int a = widgets.createWidget(HomeWidgetProvider.class, R.layout.bnkb_widget);
        int b = widgets.createWidget(HomeWidget2x2.class, R.layout.bnkb_widget);
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        // Two widgets still leave a single alarm, since each arm replaces the same PendingIntent;
        // it is due about a minute after now.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 60000L, tick.triggerAtTime, 1000);

        store("ok", "zh", course("A", -10, 50, ""));
        alarms.fireAlarm(tick);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A", text(widgets.getViewFor(a), w_name));
        assertEquals("A", text(widgets.getViewFor(b), w_name));
        // Handling the tick armed the next one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        store("ok", "zh", course("B", -10, 50, ""));
        // This removes the pending alarm from the shadow, so the empty list at the end shows that
        // unlocking redraws without arming a tick.
        alarms.getNextScheduledAlarm();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B", text(widgets.getViewFor(b), w_name));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The shared tick outlives one size's last widget and stops with the last widget of all.
        AppUtils.scheduleRefresh(app);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, HomeWidget2x2.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Uninstalling both providers leaves no widget of any class, the state in which disabling
        // must cancel the tick.
        for (AppWidgetProviderInfo info : infos) widgets.removeInstalledProvider(info);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, HomeWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void tapOpensTheApp() {
        draw(0, 0).performClick();
        // A tap on the widget's root starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void picksTheCurrentClassAndRejectsMalformedText() {
        store("ok", "zh", course("past", -120, -60, ""), course("now", -10, 50, ""), course("next", 60, 120, ""));
        // An in-progress class wins over a later one. Without one, the nearest upcoming class is
        // picked, and past classes never are.
        assertEquals("now", Timetable.current(AppUtils.loadTimetable(app)).title);
        store("ok", "zh", course("past", -120, -60, ""), course("next", 60, 120, ""));
        assertEquals("next", Timetable.current(AppUtils.loadTimetable(app)).title);
        store("ok", "zh", course("past", -120, -60, ""));
        assertNull(Timetable.current(AppUtils.loadTimetable(app)));
        save("not json");
        // Text that is not JSON yields null rather than an exception.
        assertNull(AppUtils.loadTimetable(app));
    }
}
