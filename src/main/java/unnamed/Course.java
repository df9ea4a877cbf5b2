/*
 * Mutable record filled by AppUtils.loadTimetable; its times are epoch milliseconds, compared
 * against System.currentTimeMillis.
 */
package unnamed;

/** One stored class; the string fields are never null ("" when missing). */
public final class Course {
    public String title, teacher, building, room, group;
    public long startMillis, endMillis;
}
