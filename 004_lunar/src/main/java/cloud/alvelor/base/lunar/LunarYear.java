package cloud.alvelor.base.lunar;

import cloud.alvelor.base.lunar.internal.LunarData;

/**
 * A lunar year's header
 * 农历年概要
 *
 * @param year       lunar year | 农历年
 * @param leapMonth  leap month 1..12, or 0 when none | 闰月 1..12，无闰月为 0
 * @param dayCount   days in the year | 全年天数
 */
public record LunarYear(int year, int leapMonth, int dayCount) {

    /**
     * The header of a lunar year
     * 农历年概要
     *
     * @param year lunar year 1900..2100 | 农历年 1900..2100
     * @return the header | 概要
     * @throws cloud.alvelor.base.lunar.exception.DateOutOfRangeException outside 1900..2100 | 超出 1900..2100 时
     */
    public static LunarYear of(int year) {
        // Rejects out-of-range years before the engine sees them. The lunar year is checked
        // against the same 1900..2100 bounds as solar years.
        LunarData.requireSupported(year);
        // Fully qualified because this record has the same simple name as the engine's class.
        com.nlf.calendar.LunarYear y = com.nlf.calendar.LunarYear.fromYear(year);
        return new LunarYear(year, y.getLeapMonth(), y.getDayCount());
    }
}
