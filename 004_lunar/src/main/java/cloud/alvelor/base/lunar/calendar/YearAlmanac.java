package cloud.alvelor.base.lunar.calendar;

import cloud.alvelor.base.lunar.LunarYear;
import cloud.alvelor.base.lunar.ganzhi.StemBranch;
import cloud.alvelor.base.lunar.zodiac.Zodiac;

import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.Objects;

/**
 * Year-level calendar aggregate
 * 年级日历聚合
 *
 * <p>Convenience wrapper composing the lunar year header + 24 节气 +
 * 12 monthly aggregates + accumulated festivals into one record. Built
 * once per {@link LunarHolidayCalendar#getYearAlmanac(int)} call;
 * downstream sub-views ({@code days for month N}) are O(1) lookups.</p>
 * <p>聚合便捷包装：把农历年头 + 24 节气 + 12 月聚合 + 累积节日打包为一条
 * record。 {@link LunarHolidayCalendar#getYearAlmanac(int)} 调用一次构造；
 * 后续按月取 {@code days} 切片都是 O(1)。</p>
 *
 * <p><b>Invariant / 不变量:</b></p>
 * <ul>
 *   <li>{@code solarTerms.size() == 24}</li>
 *   <li>{@code months.size() == 12}</li>
 * </ul>
 *
 * @param year          阳历年 / Solar year
 * @param yearStemBranch 年柱 / Year ganzhi
 * @param yearZodiac    年生肖 / Year zodiac
 * @param isLeapSolar   公历是否闰年 / Whether the solar year is leap
 * @param lunarYear     Embedded {@link LunarYear} descriptor
 * @param solarTerms    All 24 节气 of the year / One-year 24-term table
 * @param months        12 {@link MonthAlmanac} entries / 12 个月聚合
 * @param festivals     Year-wide festivals (deduped from monthly festivals by name and type)
 */
public record YearAlmanac(
        int                  year,
        StemBranch           yearStemBranch,
        Zodiac               yearZodiac,
        boolean              isLeapSolar,
        LunarYear            lunarYear,
        List<SolarTermInfo>  solarTerms,
        List<MonthAlmanac>   months,
        List<Festival>       festivals
) {
    /**
     * The year itself is not range-checked here. Only the references and list sizes are checked.
     */
    public YearAlmanac {
        Objects.requireNonNull(yearStemBranch, "yearStemBranch must not be null");
        Objects.requireNonNull(yearZodiac,     "yearZodiac must not be null");
        Objects.requireNonNull(lunarYear,      "lunarYear must not be null");
        Objects.requireNonNull(solarTerms,     "solarTerms must not be null");
        Objects.requireNonNull(months,         "months must not be null");
        Objects.requireNonNull(festivals,      "festivals must not be null");

        // Only the counts are checked. The order and the year of the terms are not verified.
        if (solarTerms.size() != 24) {
            throw new IllegalArgumentException(
                "solarTerms must have 24 entries, got: " + solarTerms.size());
        }
        if (months.size() != 12) {
            throw new IllegalArgumentException(
                "months must have 12 entries, got: " + months.size());
        }

        // List.copyOf makes immutable copies and rejects null elements.
        solarTerms = List.copyOf(solarTerms);
        months     = List.copyOf(months);
        festivals  = List.copyOf(festivals);
    }

    /** First / last day of the year / 年首 / 年末 */
    public LocalDate firstDay() {
        // These are Gregorian bounds, independent of the lunarYear component.
        return LocalDate.of(year, 1, 1);
    }

    public LocalDate lastDay() {
        return LocalDate.of(year, 12, 31);
    }

    /** Length of the solar year (365 / 366) / 阳历年天数 */
    public int lengthOfYear() {
        return Year.of(year).length();
    }

    /**
     * Returns the {@link MonthAlmanac} for a solar month 1..12.
     * <p>按阳历月（1..12）取 {@link MonthAlmanac}。</p>
     */
    public MonthAlmanac getMonth(int month) {
        if (month < 1 || month > 12) {
            throw new IndexOutOfBoundsException(
                "month must be 1..12, got: " + month);
        }
        // This depends on months being stored from January to December. getYearAlmanac builds them
        // in that order, but the constructor checks only the count.
        return months.get(month - 1);
    }
}
