/*
 * Renders each home-screen widget instance from the timetable that AppUtils loads, and pushes the
 * result to AppWidgetManager as RemoteViews. updateWidget does all the drawing: it picks a layout,
 * wires the tap action, and then fills in either an empty state or the current class with its
 * countdown and next rows. Every lifecycle callback and onReceive funnels into updateWidget, and
 * each loads the timetable once and shares it across all the widget ids it redraws. onUpdate and
 * the tick reschedule the refresh through AppUtils.scheduleRefresh, and onDisabled cancels the
 * tick alarm once the package has no widgets left.
 */
package com.torbefen.torbefen_app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import unnamed.Course;
import unnamed.Timetable;
import unnamed.AppUtils;

/**
 * Home-screen countdown widgets.
 * <p>
 * Shows the current or next class: course name, time range, teacher · building,
 * room · duration · group, a live countdown Chronometer and up to two following
 * classes, all driven by {@link Timetable#current}. Four sizes share one provider:
 * each widget instance is bound to a layout at draw time from its minimum size.
 * <p>
 * Widgets are redrawn on update, on option changes, on USER_PRESENT and on the
 * provider's own refresh tick.
 */
public class HomeWidgetProvider extends AppWidgetProvider {

    /**
     * Broadcast action for the periodic refresh: onReceive redraws and reschedules on it, and
     * onDisabled builds a PendingIntent with it in order to cancel it.
     */
    public static final String ACTION_TICK = "com.torbefen.torbefen_app.WIDGET_TICK";

    /** Hides the course body and shows a status title and hint; the compact layout uses shorter titles. */
    public static void showEmptyState(RemoteViews v, boolean compact, String title, String hint) {
        v.setViewVisibility(R.id.w_body, View.GONE);
        v.setViewVisibility(R.id.w_empty, View.VISIBLE);
        // Only the compact layout swaps the three known titles for shorter ones; any other title
        // falls through the default branch unchanged.
        if (compact) {
            title = switch (title) {
                case "还没登录" -> "未登录";
                case "还没有课表" -> "无课表";
                case "最近没有课" -> "没课";
                default -> title;
            };
        }
        v.setTextViewText(R.id.w_empty_title, title);
        v.setTextViewText(R.id.w_empty_hint, hint);
    }

    /**
     * Formats on a 24-hour clock in the default locale and time zone, so 8:05 PM becomes "20:05".
     */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Draws one widget instance; data may be null, which is treated like a missing timetable. The
     * empty-state paths return early, each after its own updateAppWidget call.
     */
    public static void updateWidget(Context context, AppWidgetManager mgr, int id, Timetable data) {
        // Choose the layout by the widget's current minimum size.
        int layout = R.layout.bnkb_widget;
        Bundle opts = mgr.getAppWidgetOptions(id);
        if (opts != null) {
            int w = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            // Sizes are in dp, and a zero or missing size keeps the default layout. For example,
            // 100x100 gives 1x1, 200x80 gives 2x1, 200x200 gives 2x2 and 300x300 gives 4x4. A case
            // such as 300x200 matches no branch and stays on bnkb_widget.
            if (w > 0 && h > 0) {
                if (w < 110 && h < 110) layout = R.layout.bnkb_widget_1x1;
                else if (h < 110) layout = R.layout.bnkb_widget_2x1;
                else if (w < 250) layout = R.layout.bnkb_widget_2x2;
                else if (h >= 250) layout = R.layout.bnkb_widget_4x4;
            }
        }
        // Only the 1x1 layout counts as compact, which shortens the empty titles, the in-class
        // label and the countdown format.
        boolean compact = layout == R.layout.bnkb_widget_1x1;
        RemoteViews v = new RemoteViews(context.getPackageName(), layout);

        // Tapping anywhere opens the app.
        Intent open = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions, and
        // FLAG_UPDATE_CURRENT reuses any existing intent with this request code instead of
        // creating a duplicate.
        PendingIntent pi = PendingIntent.getActivity(context, 35607, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.w_root, pi);

        // With no stored timetable the widget shows the same message as the "no_tt" status.
        if (data == null) {
            showEmptyState(v, compact, "还没有课表", "打开 App 同步一次");
            mgr.updateAppWidget(id, v);
            return;
        }

        Course current = Timetable.current(data);
        // Timetable.current found no class, so data.status picks the message; any status other
        // than the two listed gets the no-recent-classes text.
        if (current == null) {
            switch (data.status) {
                case "no_login" -> showEmptyState(v, compact, "还没登录", "打开 App 登录学校账号");
                case "no_tt" -> showEmptyState(v, compact, "还没有课表", "打开 App 同步一次");
                default -> showEmptyState(v, compact, "最近没有课", "打开 App 刷新一次课表");
            }
            mgr.updateAppWidget(id, v);
            return;
        }

        v.setViewVisibility(R.id.w_body, View.VISIBLE);
        v.setViewVisibility(R.id.w_empty, View.GONE);

        String name = current.title;
        // A blank title shows an em dash, so the name line is never empty.
        v.setTextViewText(R.id.w_name, name.length() == 0 ? "—" : name);
        v.setTextViewText(R.id.w_time, formatTime(current.startMillis) + "–" + formatTime(current.endMillis));

        // who · where
        List<String> meta = new ArrayList<>(2);
        String teacher = current.teacher;
        String building = current.building;
        if (teacher.length() > 0) meta.add(teacher);
        if (building.length() > 0) meta.add(building);
        // Teacher and building are each added only when non-empty; if both are blank, a dash is
        // shown.
        v.setTextViewText(R.id.w_meta, meta.isEmpty() ? "—" : String.join(" · ", meta));

        // room · duration · group
        List<String> sub = new ArrayList<>(3);
        String room = current.room;
        String group = current.group;
        if (room.length() > 0) sub.add(room);
        // Integer division truncates, so 5,400,000 ms gives 90 and 89.5 minutes shows as 89. A
        // zero or negative span leaves the duration out.
        int durMin = (int) ((current.endMillis - current.startMillis) / 60000L);
        if (durMin > 0) sub.add(data.localize(durMin + " 分钟", durMin + " min"));
        if (group.length() > 0) sub.add(group);
        // Unlike the meta line, this joins to an empty string when room, duration and group are
        // all absent.
        v.setTextViewText(R.id.w_sub, String.join(" · ", sub));

        // Live chronometer until the class begins, then a static status text.
        long now = System.currentTimeMillis();
        // The class has started (now is at or past the start), so a fixed label replaces the
        // countdown.
        if (current.startMillis <= now) {
            v.setViewVisibility(R.id.w_cd_chr, View.GONE);
            v.setViewVisibility(R.id.w_cd_txt, View.VISIBLE);
            String live = compact
                ? data.localize("上课", "Now")
                : data.localize("正在上课", "In class");
            v.setTextViewText(R.id.w_cd_txt, live);
        } else {
            v.setViewVisibility(R.id.w_cd_txt, View.GONE);
            v.setViewVisibility(R.id.w_cd_chr, View.VISIBLE);
            // Chronometer bases use the elapsedRealtime clock, so the wall-clock start is
            // converted by adding its distance from now. For example, a class 10 minutes away
            // gives base = elapsedRealtime + 600000, which shows 10:00. The %s in the format is
            // replaced by the running time.
            v.setChronometer(R.id.w_cd_chr, current.startMillis - now + SystemClock.elapsedRealtime(),
                compact ? "%s" : data.localize("还有 %s", "%s to go"), true);
            // Count-down mode makes the chronometer run toward the base instead of up from it.
            v.setChronometerCountDown(R.id.w_cd_chr, true);
        }

        // Up next: the first two classes starting after the current one; hidden when there are none.
        List<Course> later = new ArrayList<>();
        int count = data.courses.size();
        // Collects every course whose start is strictly later than the current one, in the order
        // data.courses holds them; courses that share the current start time are excluded and
        // nothing is sorted here.
        for (int j = 0; j < count; j++) {
            Course x = data.courses.get(j);
            if (x.startMillis > current.startMillis) later.add(x);
        }
        List<Course> upcoming;
        // With more than two later courses, the first two in list order are kept; otherwise all 0
        // to 2 are copied as-is.
        if (2 < later.size()) {
            List<Course> firstTwo = new ArrayList<>(2);
            upcoming = firstTwo;
            int taken = 0;
            int laterSize = later.size();
            for (int j = 0; j < laterSize; j++) {
                firstTwo.add(later.get(j));
                if (++taken == 2) break;
            }
            int takenSize = upcoming.size();
            if (takenSize == 0) {
                upcoming = Collections.emptyList();
            } else if (takenSize == 1) {
                upcoming = Collections.singletonList(upcoming.get(0));
            }
        } else {
            upcoming = new ArrayList<>(later);
        }

        if (upcoming.isEmpty()) {
            v.setViewVisibility(R.id.w_next_head, View.GONE);
            v.setViewVisibility(R.id.w_next1, View.GONE);
            v.setViewVisibility(R.id.w_next2, View.GONE);
        } else {
            v.setViewVisibility(R.id.w_next_head, View.VISIBLE);
            v.setTextViewText(R.id.w_next_head, data.localize("接下来", "UP NEXT"));
            int[] rowIds = new int[] { R.id.w_next1, R.id.w_next2 };
            // Two fixed rows: each is filled from upcoming by index, and a row with no course is
            // hidden.
            for (int i = 0; i < 2; i++) {
                Course nxt = i < upcoming.size() ? upcoming.get(i) : null;
                if (nxt == null) {
                    v.setViewVisibility(rowIds[i], View.GONE);
                } else {
                    String nGroup = nxt.group;
                    v.setViewVisibility(rowIds[i], View.VISIBLE);
                    List<String> parts = new ArrayList<>(4);
                    String nTeacher = nxt.teacher;
                    String nName = nxt.title;
                    // Row text is "group HH:mm title teacher" joined by spaces; the time is always
                    // present and each other part appears only when non-empty.
                    if (nGroup.length() > 0) parts.add(nGroup);
                    parts.add(formatTime(nxt.startMillis));
                    if (nName.length() > 0) parts.add(nName);
                    if (nTeacher.length() > 0) parts.add(nTeacher);
                    v.setTextViewText(rowIds[i], String.join(" ", parts));
                }
            }
        }

        mgr.updateAppWidget(id, v);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // The timetable is loaded once and shared by every id, then the refresh is rescheduled.
        Timetable data = AppUtils.loadTimetable(context);
        for (int id : ids) updateWidget(context, mgr, id, data);
        AppUtils.scheduleRefresh(context);
    }

    @Override
    public final void onEnabled(Context context) {
        // Called when the first instance of this provider is placed, which starts the refresh
        // tick.
        AppUtils.scheduleRefresh(context);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle newOptions) {
        // A resize changes the minimum size, and that can select a different layout, so the widget
        // is fully redrawn.
        updateWidget(context, mgr, id, AppUtils.loadTimetable(context));
    }

    @Override
    public final void onDisabled(Context context) {
        // Cancel the pending refresh tick once no widget of any size remains, as every size shares it.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Returns early if any provider in this package still has placed widgets.
            for (AppWidgetProviderInfo info : mgr.getInstalledProviders()) {
                if (Objects.equals(info.provider.getPackageName(), context.getPackageName())
                    && mgr.getAppWidgetIds(info.provider).length > 0) return;
            }
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Builds a matching broadcast PendingIntent for the tick action and cancels it. Any
            // exception is swallowed, so disabling never fails.
            PendingIntent pi = PendingIntent.getBroadcast(context, 35608,
                new Intent(context, HomeWidgetProvider.class).setAction(ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Objects.equals handles a null action, which then falls through to super.
        if (Objects.equals(action, ACTION_TICK) || Objects.equals(action, Intent.ACTION_USER_PRESENT)) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            Timetable data = AppUtils.loadTimetable(context);
            // Redraw every widget of every provider in our own package.
            for (AppWidgetProviderInfo info : mgr.getInstalledProviders()) {
                if (!Objects.equals(info.provider.getPackageName(), context.getPackageName())) continue;
                int[] ids = mgr.getAppWidgetIds(info.provider);
                for (int id : ids) updateWidget(context, mgr, id, data);
            }
            // Only the tick reschedules; USER_PRESENT just redraws.
            if (Objects.equals(action, ACTION_TICK)) AppUtils.scheduleRefresh(context);
            return;
        }
        // Any other action goes to AppWidgetProvider, which dispatches to onUpdate, onEnabled,
        // onDisabled and onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
    }
}
