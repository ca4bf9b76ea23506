package cloud.alvelor.base.lunar;

import cloud.alvelor.base.lunar.exception.DateOutOfRangeException;
import cloud.alvelor.base.lunar.internal.LunarData;
import cloud.alvelor.base.lunar.zodiac.Zodiac;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.time.LocalDate;

/**
 * A Chinese lunar date
 * 农历日期
 *
 * @param year  lunar year | 农历年
 * @param month lunar month 1..12, negative for a leap month | 农历月 1..12，闰月为负
 * @param day   lunar day 1..30 | 农历日 1..30
 */
public record LunarDate(int year, int month, int day) {

    /**
     * The lower bound lives in LunarData.MIN_SUPPORTED_SOLAR_DATE. This upper bound is inclusive.
     */
    private static final LocalDate MAX_SUPPORTED_SOLAR_DATE = LocalDate.of(2100, 12, 31);

    /**
     * Indexed by |month| - 1, so a leap month reuses its base month's name. Month 0 or |month| >
     * 12 is out of bounds.
     */
    private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};

    /**
     * Index 0..9 stands for 1..10.
     */
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    /**
     * The lunar date of a solar date
     * 公历日期对应的农历日期
     *
     * @param date solar date 1900-01-31 .. 2100-12-31 | 公历日期 1900-01-31 .. 2100-12-31
     * @return the lunar date | 农历日期
     * @throws DateOutOfRangeException outside the lunar data | 超出农历数据范围时
     */
    public static LunarDate from(LocalDate date) {
        // Checked before calling the engine, so out-of-range dates fail with
        // DateOutOfRangeException.
        if (date.isBefore(LunarData.MIN_SUPPORTED_SOLAR_DATE) || date.isAfter(MAX_SUPPORTED_SOLAR_DATE)) {
            throw new DateOutOfRangeException("Date " + date + " is outside lunar range "
                    + LunarData.MIN_SUPPORTED_SOLAR_DATE + ".." + MAX_SUPPORTED_SOLAR_DATE);
        }
        // The engine's month is kept as is, negative for a leap month, which is what getMonthName
        // expects.
        Lunar lunar = Solar.fromYmd(date.getYear(), date.getMonthValue(), date.getDayOfMonth()).getLunar();
        return new LunarDate(lunar.getYear(), lunar.getMonth(), lunar.getDay());
    }

    /**
     * Month name, e.g. "正月", "闰二月", "腊月" | 月名，如 "正月"、"闰二月"、"腊月"
     *
     * @return the month name | 月名
     */
    public String getMonthName() {
        return (month < 0 ? "闰" : "") + MONTH_NAMES[Math.abs(month) - 1] + "月";
    }

    /**
     * Day name, e.g. "初一", "廿九", "三十" | 日名，如 "初一"、"廿九"、"三十"
     *
     * @return the day name | 日名
     */
    public String getDayName() {
        if (day <= 10) {
            return "初" + DIGITS[day - 1];
        }
        if (day == 20 || day == 30) {
            return DIGITS[day / 10 - 1] + "十";
        }
        // Days 11..19 take 十 and 21..29 take 廿. For example, day 29 gives "廿" (29 / 10 - 1 = 1)
        // and "九" (29 % 10 - 1 = 8).
        return new String[]{"十", "廿"}[day / 10 - 1] + DIGITS[day % 10 - 1];
    }

    /**
     * The zodiac animal of the lunar year | 农历年的生肖
     *
     * @return the zodiac | 生肖
     */
    public Zodiac getZodiac() {
        // Year 4 is a rat year, so 2024 gives floorMod(2020, 12) = 4, DRAGON. floorMod keeps
        // earlier years non-negative.
        return Zodiac.values()[Math.floorMod(year - 4, 12)];
    }
}
