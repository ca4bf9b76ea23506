/*
 * Prints a Chinese almanac for the date in the first argument, then a page for that date's
 * Gregorian month. DailyAlmanac.ofDay supplies the day's lunar date, stem-branch cycles, day
 * labels, activity lists and hourly deities. The month page comes from LunarHolidayCalendar
 * wrapping a ChinaHolidayCalendar, queried by year and month. All output goes to standard output.
 */
package cloud.alvelor.base.examples;

import cloud.alvelor.base.date.holiday.ChinaHolidayCalendar;
import cloud.alvelor.base.lunar.almanac.DailyAlmanac;
import cloud.alvelor.base.lunar.almanac.HourFortune;
import cloud.alvelor.base.lunar.calendar.AlmanacCalendarRow;
import cloud.alvelor.base.lunar.calendar.LunarHolidayCalendar;
import cloud.alvelor.base.lunar.calendar.MonthAlmanac;

import java.time.LocalDate;

/**
 * Lunar almanac example
 * 黄历示例
 *
 * <p>Argument: {@code <yyyy-MM-dd>}. Prints the day's almanac and its month page.</p>
 * <p>参数：{@code <yyyy-MM-dd>}。打印当日黄历及其所在月的月历。</p>
 */
public final class LunarExample {

    private LunarExample() {
    }

    /**
     * Runs the example
     * 运行示例
     *
     * @param args the date | 日期
     */
    public static void main(String[] args) {
        // LocalDate.parse accepts ISO text such as 2024-02-10; other forms throw
        // DateTimeParseException, and a missing argument throws ArrayIndexOutOfBoundsException.
        LocalDate date = LocalDate.parse(args[0]);
        DailyAlmanac a = DailyAlmanac.ofDay(date);
        System.out.println(date + "  农历" + a.lunarDate().getMonthName() + a.lunarDate().getDayName()
                + "  " + a.yearStemBranch() + "年(" + a.yearZodiac().getChineseName() + ") "
                + a.monthStemBranch() + "月 " + a.dayStemBranch() + "日");
        // currentSolarTerm is an Optional, so on days without a term the map yields nothing and
        // orElse appends an empty string.
        System.out.println("纳音 " + a.dayNayin().getChineseName() + "(" + a.dayNayinElement().getChineseName() + ")"
                + "  建除 " + a.jianchu().getChineseName() + "  值神 " + a.dutyGod().getChineseName()
                + (a.isAuspiciousDay() ? "(吉)" : "(凶)") + "  宿 " + a.lunarMansion().getChineseName()
                + a.currentSolarTerm().map(t -> "  节气 " + t.getChineseName()).orElse(""));
        System.out.println("彭祖 " + a.pengzuTaboo().stemTaboo() + " " + a.pengzuTaboo().branchTaboo());
        System.out.println("宜 " + String.join(" ", a.goodActivities()));
        System.out.println("忌 " + String.join(" ", a.badActivities()));
        // Each hour's 吉 or 凶 mark comes from its deity's isAuspicious flag.
        for (HourFortune h : a.hourFortunes()) {
            System.out.println("  " + h.hourStemBranch() + "时 " + h.deity().getChineseName()
                    + (h.deity().isAuspicious() ? " 吉" : " 凶"));
        }

        // getMonthValue gives the Gregorian month 1 to 12, not a lunar month.
        MonthAlmanac month = LunarHolidayCalendar.wrap(new ChinaHolidayCalendar())
                .getMonthAlmanac(date.getYear(), date.getMonthValue());
        System.out.println(month.yearMonth() + ":");
        for (AlmanacCalendarRow row : month.days()) {
            // A row whose reason is null prints without the trailing field.
            System.out.println("  " + row.date() + " " + row.lunarText() + " " + row.kind()
                    + (row.reason() == null ? "" : " " + row.reason()));
        }
        month.solarTerms().forEach(t -> System.out.println("节气 " + t.term().getChineseName() + " " + t.date()));
        month.festivals().forEach(f -> System.out.println("节日 " + f.name()));
    }
}
