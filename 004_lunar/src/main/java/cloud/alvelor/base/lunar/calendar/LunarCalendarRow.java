package cloud.alvelor.base.lunar.calendar;

import cloud.alvelor.base.date.holiday.ChinaHolidayCalendar;
import cloud.alvelor.base.lunar.LunarDate;
import cloud.alvelor.base.lunar.ganzhi.StemBranch;
import cloud.alvelor.base.lunar.zodiac.Zodiac;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Objects;

/**
 * Lunar calendar row for a single day.
 *
 * <p>Contains all information needed to render a lunar calendar cell.
 * Bridges {@link ChinaHolidayCalendar.DayKind} with {@link LunarDate} and Ganzhi
 * information for a complete single-day view.</p>
 *
 * @param date        公历日期 | Gregorian date
 * @param dayOfWeek   星期 | day of week
 * @param kind        日子类别 | day kind
 * @param reason      分类原因（简报）| classification reason
 * @param lunarDate   农历日期 | lunar date
 * @param lunarText   农历日期文本 | lunar date display text
 * @param yearZodiac  年生肖 | year zodiac
 * @param dayZodiac   日生肖 | day zodiac
 * @param dayStemBranch 日干支 | day stem-branch
 */
public record LunarCalendarRow(
        LocalDate date,
        DayOfWeek dayOfWeek,
        ChinaHolidayCalendar.DayKind kind,
        String reason,
        LunarDate lunarDate,
        String lunarText,
        Zodiac yearZodiac,
        Zodiac dayZodiac,
        StemBranch dayStemBranch
) {
    /** Compact constructor validating non-null fields. */
    public LunarCalendarRow {
        // reason is the only component not checked here, so reason() may return null and callers
        // must allow for it. Every other component is required.
        Objects.requireNonNull(date, "date must not be null");
        Objects.requireNonNull(dayOfWeek, "dayOfWeek must not be null");
        // isWorkday and isRestDay call kind directly, with no check of their own. This check is
        // what keeps them from throwing.
        Objects.requireNonNull(kind, "kind must not be null");
        Objects.requireNonNull(lunarDate, "lunarDate must not be null");
        Objects.requireNonNull(lunarText, "lunarText must not be null");
        Objects.requireNonNull(yearZodiac, "yearZodiac must not be null");
        Objects.requireNonNull(dayZodiac, "dayZodiac must not be null");
        // Only presence is enforced. Nothing here checks that dayZodiac or dayStemBranch actually
        // belong to date.
        Objects.requireNonNull(dayStemBranch, "dayStemBranch must not be null");
    }

    /** Is workday? | 是否需要上班 */
    public boolean isWorkday() { return kind.isWorkday(); }

    /** Is rest day? | 是否为休息日 */
    public boolean isRestDay() { return kind.isRestDay(); }
}
