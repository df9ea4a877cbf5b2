/*
 * Holds a loaded timetable and picks the class the widget shows. current scans every course, so
 * its answer does not depend on list order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The timetable the app stores for the widgets: a status, a language and the classes in start order. */
public final class Timetable {
    public String status, lang;
    public final List<Course> courses = new ArrayList<>();

    /** The English text when the stored language is "en", else the Chinese one. */
    public String localize(String zh, String en) {
        // Any other value, null included, gives the Chinese text.
        return "en".equals(lang) ? en : zh;
    }

    /** The class in progress, else the next class to start; null when neither exists. */
    public static Course current(Timetable data) {
        long now = System.currentTimeMillis();
        Course next = null;
        for (Course c : data.courses) {
            // The end is exclusive: a class ending exactly at now counts as over.
            if (c.startMillis <= now && now < c.endMillis) return c;
            if (c.startMillis > now && (next == null || c.startMillis < next.startMillis)) next = c;
        }
        return next;
    }
}
