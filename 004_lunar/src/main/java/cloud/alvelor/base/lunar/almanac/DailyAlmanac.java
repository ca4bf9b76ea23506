package cloud.alvelor.base.lunar.almanac;

import cloud.alvelor.base.lunar.LunarDate;
import cloud.alvelor.base.lunar.calendar.SolarTerm;
import cloud.alvelor.base.lunar.element.FiveElement;
import cloud.alvelor.base.lunar.ganzhi.Nayin;
import cloud.alvelor.base.lunar.ganzhi.StemBranch;
import cloud.alvelor.base.lunar.internal.AlmanacTabooData;
import cloud.alvelor.base.lunar.internal.LunarData;
import cloud.alvelor.base.lunar.zodiac.Zodiac;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Daily almanac information record
 * 每日黄历信息记录
 *
 * <p>Complete almanac information for a given day, including lunar date,
 * stem-branch cycles, fortune indicators, and hourly fortunes.</p>
 * <p>指定日期的完整黄历信息，包括农历日期、干支周期、吉凶指标和时辰运势</p>
 *
 * <p>Based on standard almanac vocabulary (值神, 二十八星宿, 彭祖百忌).</p>
 * <p>基于标准黄历词汇（值神、二十八星宿、彭祖百忌）</p>
 *
 * @param date                 the solar date | 公历日期
 * @param dayOfWeek            the day of week | 星期几
 * @param lunarDate            the lunar date | 农历日期
 * @param yearStemBranch       the year stem-branch | 流年干支
 * @param monthStemBranch      the month stem-branch | 月柱干支
 * @param dayStemBranch        the day stem-branch | 日干支
 * @param yearZodiac           the year zodiac | 生肖
 * @param dayZodiac            the zodiac of the day branch | 日支生肖
 * @param dayStemElement       the five element of day stem | 日干五行
 * @param dayNayin             the nayin (納音) of the day | 日纳音
 * @param dayNayinElement      the nayin element | 纳音五行
 * @param jianchu              the 建除十二神 | 建除十二神
 * @param dutyGod              the 值神 (duty god) of the day | 日值神
 * @param lunarMansion         the 二十八宿 (lunar mansion) of the day | 日二十八宿
 * @param zodiacalStation      the zodiacal station of the day | 当日星次
 * @param pengzuTaboo          the 彭祖百忌 taboo of the day | 彭祖百忌
 * @param goodActivities       suitable activities / yi-taboos | 宜
 * @param badActivities        unsuitable activities / ji-taboos | 忌
 * @param hourFortunes         12 hourly fortunes | 十二时辰运势
 * @param currentSolarTerm     the current solar term if any | 当前节气（如有）
 */
public record DailyAlmanac(
        LocalDate date,
        DayOfWeek dayOfWeek,
        LunarDate lunarDate,
        StemBranch yearStemBranch,
        StemBranch monthStemBranch,
        StemBranch dayStemBranch,
        Zodiac yearZodiac,
        Zodiac dayZodiac,
        FiveElement dayStemElement,
        Nayin dayNayin,
        FiveElement dayNayinElement,
        Jianchu jianchu,
        DutyGod dutyGod,
        LunarMansion lunarMansion,
        ZodiacalStation zodiacalStation,
        PengzuTaboo pengzuTaboo,
        List<String> goodActivities,
        List<String> badActivities,
        List<HourFortune> hourFortunes,
        Optional<SolarTerm> currentSolarTerm
) {

    /**
     * Compact constructor with null/immutability checks.
     * 紧凑构造方法，进行空值和不可变性检查
     */
    public DailyAlmanac {
        // Every component is required; an absent solar term must be passed as Optional.empty(),
        // never null.
        Objects.requireNonNull(date, "date must not be null");
        Objects.requireNonNull(dayOfWeek, "dayOfWeek must not be null");
        Objects.requireNonNull(lunarDate, "lunarDate must not be null");
        Objects.requireNonNull(yearStemBranch, "yearStemBranch must not be null");
        Objects.requireNonNull(monthStemBranch, "monthStemBranch must not be null");
        Objects.requireNonNull(dayStemBranch, "dayStemBranch must not be null");
        Objects.requireNonNull(yearZodiac, "yearZodiac must not be null");
        Objects.requireNonNull(dayZodiac, "dayZodiac must not be null");
        Objects.requireNonNull(dayStemElement, "dayStemElement must not be null");
        Objects.requireNonNull(dayNayin, "dayNayin must not be null");
        Objects.requireNonNull(dayNayinElement, "dayNayinElement must not be null");
        Objects.requireNonNull(jianchu, "jianchu must not be null");
        Objects.requireNonNull(dutyGod, "dutyGod must not be null");
        Objects.requireNonNull(lunarMansion, "lunarMansion must not be null");
        Objects.requireNonNull(zodiacalStation, "zodiacalStation must not be null");
        Objects.requireNonNull(pengzuTaboo, "pengzuTaboo must not be null");
        Objects.requireNonNull(goodActivities, "goodActivities must not be null");
        Objects.requireNonNull(badActivities, "badActivities must not be null");
        Objects.requireNonNull(hourFortunes, "hourFortunes must not be null");
        Objects.requireNonNull(currentSolarTerm, "currentSolarTerm must not be null");
        // List.copyOf throws on a null element and returns an unmodifiable list, so later changes
        // to the caller's lists do not reach this record and the accessors cannot be used to
        // modify it.
        goodActivities = List.copyOf(goodActivities);
        badActivities = List.copyOf(badActivities);
        hourFortunes = List.copyOf(hourFortunes);
    }

    /**
     * Build a DailyAlmanac for the given solar date.
     * 根据公历日期构建每日黄历信息
     *
     * @param date the solar date | 公历日期
     * @return the daily almanac | 每日黄历信息
     * @throws NullPointerException if date is null
     */
    public static DailyAlmanac ofDay(LocalDate date) {
        Objects.requireNonNull(date, "date must not be null");
        // The lunar date and day stem-branch are computed once here, but the per-day helpers
        // called from ofPrecomputed still derive their own stem-branches from the date.
        return ofPrecomputed(date, LunarDate.from(date), StemBranch.ofDay(date));
    }

    /**
     * Build a DailyAlmanac from precomputed lunar date and day stem-branch.
     * 使用预计算的农历日期和日干支构建每日黄历信息
     *
     * <p>The lunar and dayStemBranch parameters must be consistent with the date;
     * this is only checked by assertions.</p>
     *
     * @param date         the solar date | 公历日期
     * @param lunar        precomputed lunar date | 预计算的农历日期
     * @param dayStemBranch precomputed day stem-branch | 预计算的日干支
     * @return the daily almanac | 每日黄历信息
     * @throws NullPointerException if any parameter is null
     */
    public static DailyAlmanac ofPrecomputed(LocalDate date, LunarDate lunar, StemBranch dayStemBranch) {
        Objects.requireNonNull(date, "date must not be null");
        Objects.requireNonNull(lunar, "lunar must not be null");
        Objects.requireNonNull(dayStemBranch, "dayStemBranch must not be null");
        // 断言日历参数与日期一致
        // 注意：仅在日期在支持范围内时才校验农历（断言默认禁用，需 -ea 开启）
        assert !isWithinLunarRange(date) || lunar.equals(LunarDate.from(date))
                : "ofPrecomputed: lunar " + lunar + " inconsistent with date " + date;
        // Unlike the lunar check, this one runs for any date when assertions are on. With them
        // off, nothing compares the precomputed values to the date: dayStemBranch alone feeds
        // nayin, both elements, Pengzu and the day activities, while the other fields follow the
        // date.
        assert dayStemBranch.equals(StemBranch.ofDay(date))
                : "ofPrecomputed: dayStemBranch " + dayStemBranch + " inconsistent with date " + date;
        // The year pillar changes at 立春, not on January 1: a date before that year's 立春 takes the
        // previous year's stem-branch.
        LocalDate liChun = SolarTerm.LI_CHUN.getDate(date.getYear());
        int stemBranchYear = date.isBefore(liChun) ? date.getYear() - 1 : date.getYear();
        StemBranch yearGZ = StemBranch.ofYear(stemBranchYear);
        StemBranch monthGZ = StemBranch.ofMonth(date);
        Nayin nayin = dayStemBranch.getNayin();
        // FiveElement.fromStem receives the stem ordinal, so reordering the HeavenlyStem constants
        // changes which element a day gets.
        FiveElement stemElement = FiveElement.fromStem(dayStemBranch.stem().ordinal());
        FiveElement nayinElement = nayin.getElement();
        // These helpers take only the date and recompute the month and day stem-branches
        // themselves; they never see the dayStemBranch argument.
        Jianchu jianchu = Jianchu.ofDay(date);
        DutyGod duty = DutyGod.ofDay(date);
        LunarMansion lunarMansion = LunarMansion.ofDay(date);
        ZodiacalStation zodiacalStation = ZodiacalStation.ofDay(date);
        PengzuTaboo pengZu = PengzuTaboo.ofStemBranch(dayStemBranch.stem(), dayStemBranch.branch());
        List<HourFortune> hours = HourFortune.ofDay(date);
        Optional<SolarTerm> term = SolarTerm.of(date);
        // yearZodiac comes from the lunar date, not from yearGZ, so it does not follow the 立春 cut
        // above. Day activities are read from AlmanacTabooData by month branch ordinal and
        // sexagenary cycle index; they are not jianchu.getGood() or getBad().
        return new DailyAlmanac(
                date, date.getDayOfWeek(), lunar,
                yearGZ, monthGZ, dayStemBranch,
                lunar.getZodiac(), dayStemBranch.branch().getZodiac(),
                stemElement, nayin, nayinElement,
                jianchu, duty, lunarMansion, zodiacalStation, pengZu,
                AlmanacTabooData.getDayRecommends(monthGZ.branch().ordinal(), dayStemBranch.getCycleIndex()),
                AlmanacTabooData.getDayAvoids(monthGZ.branch().ordinal(), dayStemBranch.getCycleIndex()),
                hours, term
        );
    }

    /**
     * Whether the given date falls within the supported lunar calendar range.
     * 判断日期是否在支持的农历范围内
     *
     * @param date the solar date | 公历日期
     * @return true if dates can be converted to lunar | true 如果日期可以转换为农历
     */
    private static boolean isWithinLunarRange(LocalDate date) {
        // True only when the year passes LunarData.isSupported and the date is on or after
        // MIN_SUPPORTED_SOLAR_DATE. Outside that range the lunar assertion in ofPrecomputed is
        // skipped, so LunarDate.from is not called there.
        return LunarData.isSupported(date.getYear())
                && !date.isBefore(LunarData.MIN_SUPPORTED_SOLAR_DATE);
    }

    /**
     * Check whether this day is auspicious (based on 值神).
     * 判断当日是否吉利（基于值神）
     *
     * @return true if day is auspicious | true 如果当日吉利
     */
    public boolean isAuspiciousDay() {
        // Decided by the duty god alone; jianchu and the lunar mansion do not affect the result.
        return dutyGod.isAuspicious();
    }

    /**
     * Whether this day is a break day (破日 in 建除).
     * 是否为建除中的破日
     *
     * @return true if break day | true 如果是破日
     */
    public boolean isBreakDay() {
        return jianchu.isBreakDay();
    }
}
