package cloud.alvelor.base.lunar.calendar;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Week-level calendar aggregate (ISO Monday-Sunday)
 * 周级日历聚合（ISO 周一到周日）
 *
 * <p>Convenience wrapper for week-view / lesson planner / timetable use
 * cases. Sunday-start weeks are not supported.</p>
 * <p>便捷包装：用于周视图 / 排课表 / 时间表场景。
 * 不支持周日开始的周视图。</p>
 *
 * <p><b>Invariant / 不变量:</b></p>
 * <ul>
 *   <li>{@code days.size() == 7}；顺序：周一 (idx 0) \u2192 周日 (idx 6)</li>
 *   <li>{@code weekStart.getDayOfWeek() == MONDAY}</li>
 *   <li>{@code weekEnd.equals(weekStart.plusDays(6))}</li>
 * </ul>
 *
 * @param weekStart 周一日期 / Monday of the week
 * @param weekEnd   周日日期 / Sunday of the week
 * @param weekOfYear ISO 周数（{@code 1..53}） / ISO week number
 * @param days      7 行（周一 \u2192 周日） / 7 行按 周一到周日排列
 */
public record WeekAlmanac(
        LocalDate                weekStart,
        LocalDate                weekEnd,
        int                      weekOfYear,
        List<AlmanacCalendarRow> days
) {
    public WeekAlmanac {
        Objects.requireNonNull(weekStart, "weekStart must not be null");
        Objects.requireNonNull(weekEnd,   "weekEnd must not be null");
        Objects.requireNonNull(days,      "days must not be null");

        // DayOfWeek.values().length is 7.
        if (days.size() != DayOfWeek.values().length) {
            throw new IllegalArgumentException(
                "Week must have exactly 7 days, got: " + days.size());
        }
        if (weekStart.getDayOfWeek() != DayOfWeek.MONDAY) {
            throw new IllegalArgumentException(
                "weekStart must be a Monday, got: " + weekStart.getDayOfWeek());
        }
        // weekOfYear itself is not validated against weekStart.
        if (!weekEnd.equals(weekStart.plusDays(6))) {
            throw new IllegalArgumentException(
                "weekEnd must be weekStart + 6 days");
        }

        // List.copyOf makes an immutable copy and rejects null rows.
        days = List.copyOf(days);
    }

    /**
     * Factory: build {@link WeekAlmanac} from any date in a week and a
     * pre-computed list of {@link AlmanacCalendarRow}. Caller supplies the
     * rows; this factory only refines {@link #weekStart()} /
     * {@link #weekEnd()} / {@link #weekOfYear()}.
     * <p>工厂：从一周内任意日期与预计算的 {@link AlmanacCalendarRow} 列表构造
     * {@link WeekAlmanac}。调用方提供行；本工厂只补算 weekStart/weekEnd/weekOfYear。</p>
     */
    public static WeekAlmanac of(LocalDate anyDateInWeek, List<AlmanacCalendarRow> rows) {
        Objects.requireNonNull(anyDateInWeek, "anyDateInWeek must not be null");
        LocalDate monday = anyDateInWeek.with(DayOfWeek.MONDAY);
        LocalDate sunday = monday.plusDays(6);
        // The week number is read from the Monday, the same day weekBasedYear() uses, so the
        // label's year and week always match.
        int wOfY = monday.get(WeekFields.ISO.weekOfWeekBasedYear());
        // The rows are passed through unchecked against the dates. Only their count is verified by
        // the constructor.
        return new WeekAlmanac(monday, sunday, wOfY, rows);
    }

    /**
     * Returns the row for a given day-of-week.
     * <p>按周几返回对应行（周一={@code DayOfWeek.MONDAY} \u2026 周日={@code DayOfWeek.SUNDAY}）。</p>
     */
    public AlmanacCalendarRow getDay(DayOfWeek dayOfWeek) {
        Objects.requireNonNull(dayOfWeek, "dayOfWeek must not be null");
        // DayOfWeek value 1..7; index 0..6 in days list
        return days.get(dayOfWeek.getValue() - 1);
    }

    /**
     * Returns the ISO week-based year spanning {@link #weekStart()}..{@link #weekEnd()};
     * useful when the week straddles a calendar-year boundary
     * (e.g. 2026-12-28 (Mon) ~ 2027-01-03 (Sun)).
     *
     * @return ISO week-based year {@code yyyy}
     */
    public int weekBasedYear() {
        // This can differ from weekStart.getYear(). For example, 2026-12-28..2027-01-03 is
        // 2026-W53.
        return weekStart.get(WeekFields.ISO.weekBasedYear());
    }

    /**
     * Convenience label like {@code "2026-W18 (2026-04-27 ~ 2026-05-03)"}.
     * <p>便捷标签，形如 {@code "2026-W18 (2026-04-27 ~ 2026-05-03)"}。</p>
     */
    public String label() {
        // Locale.ROOT keeps the digits ASCII whatever the default locale is. %02d pads
        // single-digit weeks, as in W05.
        return String.format(Locale.ROOT, "%d-W%02d (%s ~ %s)",
            weekBasedYear(),
            weekOfYear,
            weekStart.toString(),
            weekEnd.toString());
    }
}
