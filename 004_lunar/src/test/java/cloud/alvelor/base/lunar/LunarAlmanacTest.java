/*
 * Exercises the lunar module through its public entry points, mostly pinned to the first day of
 * the 2024 lunar year. Daily almanac fields, single day indicators and the twelve double-hour
 * fortunes are checked against fixed expected values. A calendar built by wrapping a
 * ChinaHolidayCalendar supplies day rows that pair the wrapped calendar's day kind and reason with
 * lunar text, and it also gives range, week, month and year views. Several tests probe the range
 * edges: 1900-01-31 is lunar 1900-1-1, the day before and 2101-01-01 throw, and 1900 yields only a
 * partial year of rows.
 */
package cloud.alvelor.base.lunar;

import cloud.alvelor.base.date.holiday.ChinaHolidayCalendar;
import cloud.alvelor.base.date.holiday.ChinaHolidayCalendar.DayKind;
import cloud.alvelor.base.lunar.almanac.DailyAlmanac;
import cloud.alvelor.base.lunar.almanac.DutyGod;
import cloud.alvelor.base.lunar.almanac.HourFortune;
import cloud.alvelor.base.lunar.almanac.Jianchu;
import cloud.alvelor.base.lunar.almanac.LunarMansion;
import cloud.alvelor.base.lunar.almanac.PengzuTaboo;
import cloud.alvelor.base.lunar.almanac.ZodiacalStation;
import cloud.alvelor.base.lunar.calendar.Festival;
import cloud.alvelor.base.lunar.calendar.LunarCalendarRow;
import cloud.alvelor.base.lunar.calendar.LunarHolidayCalendar;
import cloud.alvelor.base.lunar.calendar.MonthAlmanac;
import cloud.alvelor.base.lunar.calendar.SolarTerm;
import cloud.alvelor.base.lunar.calendar.SolarTermInfo;
import cloud.alvelor.base.lunar.calendar.YearAlmanac;
import cloud.alvelor.base.lunar.element.FiveElement;
import cloud.alvelor.base.lunar.exception.DateOutOfRangeException;
import cloud.alvelor.base.lunar.ganzhi.StemBranch;
import cloud.alvelor.base.lunar.zodiac.Zodiac;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs of 004_lunar through its public calls; facts as checked against the reference. */
class LunarAlmanacTest {

    /**
     * Gregorian date of 正月初一 in the 甲辰 year, as dailyAlmanac asserts; most fixed expectations
     * below hold only for this day.
     */
    static final LocalDate NEW_YEAR_2024 = LocalDate.of(2024, 2, 10);

    /**
     * Wrapping means each row carries the wrapped calendar's DayKind and reason alongside the
     * lunar text.
     */
    final LunarHolidayCalendar calendar = LunarHolidayCalendar.wrap(new ChinaHolidayCalendar());

    @Test
    void dailyAlmanac() {
        DailyAlmanac a = DailyAlmanac.ofDay(NEW_YEAR_2024);
        assertEquals("正月初一", a.lunarDate().getMonthName() + a.lunarDate().getDayName());
        assertEquals("甲辰", a.yearStemBranch().toString());
        assertEquals(Zodiac.DRAGON, a.yearZodiac());
        assertEquals("丙寅", a.monthStemBranch().toString());
        // Here the day pillar happens to equal the year pillar, 甲辰, while the month pillar is 丙寅.
        assertEquals("甲辰", a.dayStemBranch().toString());
        assertEquals("覆灯火", a.dayNayin().getChineseName());
        // The nayin element is checked apart from its name: 覆灯火 maps to FIRE.
        assertEquals(FiveElement.FIRE, a.dayNayinElement());
        assertEquals("满", a.jianchu().getChineseName());
        assertEquals("金匮", a.dutyGod().getChineseName());
        assertTrue(a.isAuspiciousDay());
        assertEquals("氐", a.lunarMansion().getChineseName());
        assertFalse(a.goodActivities().isEmpty());
        assertFalse(a.badActivities().isEmpty());
        // 立春 falls on 2024-02-04, so a different date from the rest is used to get a present
        // currentSolarTerm.
        assertEquals(Optional.of(SolarTerm.LI_CHUN), DailyAlmanac.ofDay(LocalDate.of(2024, 2, 4)).currentSolarTerm());
    }

    @Test
    void singleIndicators() {
        // Each indicator can be built on its own from a date, and its value must match the one the
        // DailyAlmanac above reports.
        assertEquals(Jianchu.MAN, Jianchu.ofDay(NEW_YEAR_2024));
        assertEquals("金匮", DutyGod.ofDay(NEW_YEAR_2024).getChineseName());
        assertEquals("氐", LunarMansion.ofDay(NEW_YEAR_2024).getChineseName());
        assertEquals(ZodiacalStation.JU_ZI, ZodiacalStation.ofDay(NEW_YEAR_2024));
        PengzuTaboo taboo = PengzuTaboo.ofDay(NEW_YEAR_2024);
        // Both taboo lines begin with the day's stem and branch, 甲 and 辰 for a 甲辰 day; the full
        // taboo is the failure message.
        assertTrue(taboo.stemTaboo().startsWith("甲") && taboo.branchTaboo().startsWith("辰"), taboo.toString());
    }

    @Test
    void hours() {
        // Twelve fortunes for the day, in order from the 子 hour to the 亥 hour.
        List<HourFortune> hours = HourFortune.ofDay(NEW_YEAR_2024);
        // On a 甲 day the 子 hour takes stem 甲, giving 甲子; eleven steps on, the list ends at 乙亥.
        assertEquals("甲子", hours.getFirst().hourStemBranch().toString());
        assertEquals("乙亥", hours.getLast().hourStemBranch().toString());
        assertEquals(List.of("天牢", "玄武", "司命", "勾陈", "青龙", "明堂", "天刑", "朱雀", "金匮", "天德", "白虎", "玉堂"),
                hours.stream().map(h -> h.deity().getChineseName()).toList());
        // 23:00 is 子 of the next day (乙巳): its stem starts from 乙, so 丙子
        assertEquals("丙子", HourFortune.of(NEW_YEAR_2024, 23).hourStemBranch().toString());
        // Hour 0 stays in the same day's 子 hour, unlike 23, so both ends of 子 are covered; 24 is
        // outside 0 to 23 and is refused.
        assertEquals("甲子", HourFortune.of(NEW_YEAR_2024, 0).hourStemBranch().toString());
        assertThrows(IllegalArgumentException.class, () -> HourFortune.of(NEW_YEAR_2024, 24));
    }

    @Test
    void calendarCell() {
        // 2023-01-23 lies in the Spring Festival holiday of the wrapped calendar, so its kind
        // counts as a rest day.
        LunarCalendarRow springFestival = calendar.getRow(LocalDate.of(2023, 1, 23));
        assertEquals(DayKind.HOLIDAY, springFestival.kind());
        assertTrue(springFestival.kind().isRestDay());
        assertEquals("春节", springFestival.reason());
        // Saturday 2023-01-28 is a make-up workday: its kind reports a workday despite the
        // weekend, and its reason names the festival.
        LunarCalendarRow makeUp = calendar.getRow(LocalDate.of(2023, 1, 28));
        assertEquals(DayKind.MAKEUP_WORKDAY, makeUp.kind());
        assertTrue(makeUp.kind().isWorkday());
        assertTrue(makeUp.reason().contains("春节"));
        // Saturday 2023-03-04 and Monday 2023-03-06 have no holiday entries, so they fall back to
        // WEEKEND and WORKDAY.
        assertEquals(DayKind.WEEKEND, calendar.getRow(LocalDate.of(2023, 3, 4)).kind());
        assertEquals(DayKind.WORKDAY, calendar.getRow(LocalDate.of(2023, 3, 6)).kind());
        // 2023 has a leap second month starting 2023-03-22, and a leap month's name carries the 闰
        // prefix.
        assertEquals("闰二月初一", calendar.getRow(LocalDate.of(2023, 3, 22)).lunarText());
    }

    @Test
    void rowsForRangeYearMonthWeekAndTheirEdges() {
        // The range is inclusive at both ends: January 1 to 10 gives 10 rows.
        assertEquals(10, calendar.getRows(LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 10)).size());
        assertEquals(366, calendar.getYearRows(2024).size());
        assertEquals(29, calendar.getMonthRows(2024, 2).size());
        // Weeks start on Monday: Wednesday 2024-02-07 gives a week from Monday 2024-02-05.
        List<LunarCalendarRow> week = calendar.getWeekRows(LocalDate.of(2024, 2, 7));
        assertEquals(LocalDate.of(2024, 2, 5), week.getFirst().date());
        assertEquals(7, week.size());
        assertEquals(29, calendar.getMonthAlmanacRows(2024, 2).size());
        // Year 1900 is clipped to its first supported day, 1900-01-31: 365 minus 30 days gives 335
        // rows.
        assertEquals(335, calendar.getYearRows(1900).size());
        // The Monday of this week is 1900-01-29, before the first supported day, so the week view
        // throws instead of clipping.
        assertThrows(DateOutOfRangeException.class, () -> calendar.getWeekRows(LocalDate.of(1900, 2, 1)));
        // Both ends lie inside the supported span, yet this request fails with
        // IllegalArgumentException, not DateOutOfRangeException.
        assertThrows(IllegalArgumentException.class,
                () -> calendar.getRows(LocalDate.of(1900, 2, 1), LocalDate.of(2100, 12, 31)));
    }

    @Test
    void weekView() {
        // 2026 starts on a Thursday, so it has an ISO week 53; the label keeps week-based year
        // 2026 though the week ends in 2027.
        assertEquals("2026-W53 (2026-12-28 ~ 2027-01-03)", calendar.getWeekAlmanac(LocalDate.of(2026, 12, 30)).label());
    }

    @Test
    void monthPage() {
        // February 2024 has 29 days and two solar terms, listed in date order.
        MonthAlmanac feb = calendar.getMonthAlmanac(2024, 2);
        assertEquals(29, feb.days().size());
        assertEquals(List.of(new SolarTermInfo(SolarTerm.LI_CHUN, LocalDate.of(2024, 2, 4)),
                new SolarTermInfo(SolarTerm.YU_SHUI, LocalDate.of(2024, 2, 19))), feb.solarTerms());
        List<String> names = feb.festivals().stream().map(Festival::name).toList();
        assertTrue(names.containsAll(List.of("除夕", "春节", "元宵节")), names.toString());
        // Regular 二月初二 of 2023 falls in February; the leap 二月 starting 2023-03-22 must not add a
        // second 龙头节 in March.
        assertFalse(calendar.getMonthAlmanac(2023, 3).festivals().stream().anyMatch(f -> f.name().equals("龙头节")));
    }

    @Test
    void yearPage() {
        YearAlmanac y = calendar.getYearAlmanac(2024);
        // The month pages' day counts add up to 366, so the months cover the year with no gap or
        // overlap.
        assertEquals(366, y.months().stream().mapToInt(m -> m.days().size()).sum());
        assertEquals("甲辰", y.yearStemBranch().toString());
        assertEquals(24, y.solarTerms().size());
        assertTrue(y.solarTerms().containsAll(List.of(
                new SolarTermInfo(SolarTerm.QING_MING, LocalDate.of(2024, 4, 4)),
                new SolarTermInfo(SolarTerm.XIA_ZHI, LocalDate.of(2024, 6, 21)),
                new SolarTermInfo(SolarTerm.DONG_ZHI, LocalDate.of(2024, 12, 21)))));
        // Unlike getYearRows(1900), which clips, the year almanac for 1900 throws.
        assertThrows(DateOutOfRangeException.class, () -> calendar.getYearAlmanac(1900));
    }

    @Test
    void monthPillarTurnsOnTheJieDay() {
        // 惊蛰 2024-03-05: the day before is still 丙寅, the day itself 丁卯
        assertEquals("丙寅", StemBranch.ofMonth(LocalDate.of(2024, 3, 4)).toString());
        assertEquals("丁卯", StemBranch.ofMonth(LocalDate.of(2024, 3, 5)).toString());
        // before 小寒 (2024-01-06) the 子 month of 癸卯 runs; from 小寒 乙丑, still in 癸卯
        assertEquals("甲子", StemBranch.ofMonth(LocalDate.of(2024, 1, 5)).toString());
        assertEquals("乙丑", StemBranch.ofMonth(LocalDate.of(2024, 1, 6)).toString());
        // From 立春 on 2024-02-04 the month is 丙寅, the same pillar the almanac reports on
        // 2024-02-10.
        assertEquals("丙寅", StemBranch.ofMonth(LocalDate.of(2024, 2, 4)).toString());
        // 2100, the last year before the 2101 limit, still yields all 24 terms.
        assertEquals(24, SolarTerm.ofYear(2100).size());
    }

    @Test
    void lunarDateRangeAndNames() {
        assertEquals(new LunarDate(1900, 1, 1), LunarDate.from(LocalDate.of(1900, 1, 31)));
        assertThrows(DateOutOfRangeException.class, () -> LunarDate.from(LocalDate.of(1900, 1, 30)));
        assertThrows(DateOutOfRangeException.class, () -> LunarDate.from(LocalDate.of(2101, 1, 1)));
        // 2024-02-09 is 三十, so that 腊月 has 30 days, and it still counts as a rabbit year until
        // 2024-02-10.
        assertEquals("腊月廿九", name(LocalDate.of(2024, 2, 8)));
        assertEquals("三十", LunarDate.from(LocalDate.of(2024, 2, 9)).getDayName());
        assertEquals(Zodiac.RABBIT, LunarDate.from(LocalDate.of(2024, 2, 9)).getZodiac());
    }

    /**
     * Joins the month and day names, for example 腊月 and 廿九 into 腊月廿九.
     */
    static String name(LocalDate d) {
        LunarDate l = LunarDate.from(d);
        return l.getMonthName() + l.getDayName();
    }
}
