package cloud.alvelor.base.lunar.calendar;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Objects;

/**
 * Month-level calendar aggregate
 * 月级日历聚合
 *
 * <p>Convenience wrapper bundling the data needed to render a single calendar
 * month page, so the consumer makes one call to
 * {@link LunarHolidayCalendar#getMonthAlmanac(java.time.YearMonth)} instead of
 * stitching together a month-rows call plus separate solar-term filtering.</p>
 * <p>聚合便捷包装：打包渲染单月日历页面所需的全部数据，
 * 调用方一次 {@link LunarHolidayCalendar#getMonthAlmanac(java.time.YearMonth)}
 * 取代"月行调用 + 单独节气过滤循环"。</p>
 *
 * <p><b>Invariant / 不变量:</b></p>
 * <ul>
 *   <li>{@code days.size() == yearMonth.lengthOfMonth()} — strict shape contract</li>
 * </ul>
 *
 * @param yearMonth     anchor calendar month / 锚定的日历月
 * @param days          per-day joint rows, ascending by date / 按升序排列的每日联合行
 * @param solarTerms    24 节气 hits inside the month / 月内的 24 节气命中
 * @param festivals     公历 + 农历节日 / 公历 + 农历节日汇总
 */
public record MonthAlmanac(
        YearMonth               yearMonth,
        List<AlmanacCalendarRow> days,
        List<SolarTermInfo>     solarTerms,
        List<Festival>          festivals
) {
    /**
     * This compact constructor validates the inputs, then replaces them with immutable copies.
     */
    public MonthAlmanac {
        Objects.requireNonNull(yearMonth,    "yearMonth must not be null");
        Objects.requireNonNull(days,         "days must not be null");
        Objects.requireNonNull(solarTerms,   "solarTerms must not be null");
        Objects.requireNonNull(festivals,    "festivals must not be null");

        // Only the count is checked. It does not check that the rows fall in yearMonth or that
        // they are in order.
        if (days.size() != yearMonth.lengthOfMonth()) {
            throw new IllegalArgumentException(
                "days size (" + days.size() + ") must equal lengthOfMonth ("
                + yearMonth.lengthOfMonth() + ") for " + yearMonth);
        }

        // List.copyOf makes immutable copies and throws NullPointerException on null elements.
        days        = List.copyOf(days);
        solarTerms  = List.copyOf(solarTerms);
        festivals   = List.copyOf(festivals);
    }

    /** Calendar year {@code yyyy} / 阳历年 */
    public int year() {
        return yearMonth.getYear();
    }

    /** Calendar month {@code 1..12} / 阳历月 */
    public int month() {
        return yearMonth.getMonthValue();
    }

    /** First day of the month / 月首日 */
    public LocalDate firstDay() {
        return yearMonth.atDay(1);
    }

    /** Last day of the month / 月末日 */
    public LocalDate lastDay() {
        return yearMonth.atEndOfMonth();
    }

    /** Number of days in the month (28-31) / 月天数 */
    public int length() {
        return yearMonth.lengthOfMonth();
    }

    /**
     * Returns the row for a specific day-of-month ({@code 1..lengthOfMonth}).
     * <p>返回某天（{@code 1..lengthOfMonth}）的行。</p>
     */
    public AlmanacCalendarRow getDay(int dayOfMonth) {
        // This is 1-based. It depends on days being in date order starting from the 1st, which the
        // constructor does not check.
        if (dayOfMonth < 1 || dayOfMonth > length()) {
            throw new IndexOutOfBoundsException(
                "dayOfMonth must be 1.." + length() + ", got: " + dayOfMonth);
        }
        return days.get(dayOfMonth - 1);
    }
}
