package cloud.alvelor.base.lunar.calendar;

import cloud.alvelor.base.date.holiday.ChinaHolidayCalendar;
import cloud.alvelor.base.lunar.LunarDate;
import cloud.alvelor.base.lunar.almanac.DailyAlmanac;
import cloud.alvelor.base.lunar.almanac.DutyGod;
import cloud.alvelor.base.lunar.almanac.HourFortune;
import cloud.alvelor.base.lunar.almanac.Jianchu;
import cloud.alvelor.base.lunar.almanac.LunarMansion;
import cloud.alvelor.base.lunar.almanac.PengzuTaboo;
import cloud.alvelor.base.lunar.almanac.ZodiacalStation;
import cloud.alvelor.base.lunar.element.FiveElement;
import cloud.alvelor.base.lunar.ganzhi.Nayin;
import cloud.alvelor.base.lunar.ganzhi.StemBranch;
import cloud.alvelor.base.lunar.zodiac.Zodiac;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Combined calendar + almanac row.
 *
 * <p>A single row that contains both the calendar metadata ({@link LunarCalendarRow})
 * and the traditional Chinese almanac entry ({@link DailyAlmanac}). All fields from
 * both source records are accessible via delegate methods.</p>
 *
 * @param base     calendar row | 基础日历行
 * @param almanac  daily almanac | 每日黄历
 */
public record AlmanacCalendarRow(
        LunarCalendarRow base,
        DailyAlmanac almanac
) {
    /** Compact constructor validating non-null fields and matching dates. */
    public AlmanacCalendarRow {
        // Both checks run before the date comparison. A null then fails with a message naming the
        // field, rather than a bare NullPointerException from base.date().
        Objects.requireNonNull(base, "base must not be null");
        Objects.requireNonNull(almanac, "almanac must not be null");
        // Each delegate reads from one of the two records, so their dates must agree. Otherwise
        // the calendar fields and the almanac fields of one row would describe different days.
        // LocalDate is compared with equals because it is a value type; a reference comparison
        // would reject equal dates held in different instances.
        if (!base.date().equals(almanac.date())) {
            // Thrown from the compact constructor, so no row with mismatched dates is ever
            // created. The message carries both dates so the caller can see which source is off.
            throw new IllegalArgumentException(
                    "date mismatch: base=" + base.date() + " almanac=" + almanac.date());
        }
    }

    // --- delegate accessors for LunarCalendarRow ---

    /** Gregorian date | 公历日期 */
    public LocalDate date() { return base.date(); }

    /** Day of week | 星期 */
    public DayOfWeek dayOfWeek() { return base.dayOfWeek(); }

    /** Day classification | 日子类别 */
    public ChinaHolidayCalendar.DayKind kind() { return base.kind(); }

    /** Classification reason | 分类原因 */
    public String reason() { return base.reason(); }

    /** Lunar date | 农历日期 */
    public LunarDate lunarDate() { return base.lunarDate(); }

    /** Lunar date text | 农历文本 */
    public String lunarText() { return base.lunarText(); }

    /** Year zodiac | 年生肖 */
    public Zodiac yearZodiac() { return base.yearZodiac(); }

    /** Day zodiac | 日生肖 */
    public Zodiac dayZodiac() { return base.dayZodiac(); }

    /** Day stem-branch | 日干支 */
    public StemBranch dayStemBranch() { return base.dayStemBranch(); }

    /** Is workday? | 是否需要上班 */
    public boolean isWorkday() { return base.isWorkday(); }

    /** Is rest day? | 是否为休息日 */
    public boolean isRestDay() { return base.isRestDay(); }

    // --- delegate accessors for DailyAlmanac ---

    /** Year stem-branch | 年干支 */
    public StemBranch yearStemBranch() { return almanac.yearStemBranch(); }

    /** Month stem-branch | 月干支 */
    public StemBranch monthStemBranch() { return almanac.monthStemBranch(); }

    /** Day stem element | 日干五行 */
    public FiveElement dayStemElement() { return almanac.dayStemElement(); }

    /** Day Nayin (纳音) | 纳音 */
    public Nayin dayNayin() { return almanac.dayNayin(); }

    /** Nayin element | 纳音五行 */
    public FiveElement dayNayinElement() { return almanac.dayNayinElement(); }

    /** Jianchu (建除十二神) | 建除 */
    public Jianchu jianchu() { return almanac.jianchu(); }

    /** Duty god | 值神 */
    public DutyGod dutyGod() { return almanac.dutyGod(); }

    /** Lunar mansion | 星宿 */
    public LunarMansion lunarMansion() { return almanac.lunarMansion(); }

    /** Zodiacal station | 星次 */
    public ZodiacalStation zodiacalStation() { return almanac.zodiacalStation(); }

    /** Peng Zu taboo | 彭祖百忌 */
    public PengzuTaboo pengzuTaboo() { return almanac.pengzuTaboo(); }

    /** Good activities | 宜 */
    public List<String> goodActivities() { return almanac.goodActivities(); }

    /** Bad activities | 忌 */
    public List<String> badActivities() { return almanac.badActivities(); }

    /** Hour fortunes | 时辰吉凶 */
    public List<HourFortune> hourFortunes() { return almanac.hourFortunes(); }

    /** Solar term | 节气 */
    public Optional<SolarTerm> currentSolarTerm() { return almanac.currentSolarTerm(); }

    /** Is auspicious day? | 是否为吉日 */
    public boolean isAuspiciousDay() { return almanac.isAuspiciousDay(); }

    /** Is break day? | 是否为破日 */
    public boolean isBreakDay() { return almanac.isBreakDay(); }
}
