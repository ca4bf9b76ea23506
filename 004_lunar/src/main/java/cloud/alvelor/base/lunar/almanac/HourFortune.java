package cloud.alvelor.base.lunar.almanac;

import cloud.alvelor.base.lunar.ganzhi.EarthlyBranch;
import cloud.alvelor.base.lunar.ganzhi.HeavenlyStem;
import cloud.alvelor.base.lunar.ganzhi.StemBranch;
import cloud.alvelor.base.lunar.internal.AlmanacTabooData;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Hourly fortune record for each of the 12 two-hour periods in a day
 * 一天中每个时辰的运势记录
 *
 * <p>Describes the stem-branch, duty god, auspiciousness, and activities for
 * a specific hour within a day. The hour stem-branch is derived from the
 * day's heavenly stem (天干起时法).</p>
 * <p>描述某一日中某个时辰的干支、值神、吉凶以及宜忌活动。
 * 时干由日干按"甲己之日甲起子"的天干起时法推算</p>
 *
 * @param hourEarthlyBranch   the earthly branch of this hour | 时辰地支
 * @param hourStemBranch      the full stem-branch of this hour | 时辰干支
 * @param deity               the duty god deity for this hour | 时辰值神
 * @param auspicious          whether this hour is auspicious | 是否吉时
 * @param goodActivities      activities recommended for this hour | 此时辰宜做的活动
 * @param badActivities       activities to avoid in this hour | 此时辰忌做的活动
 */
public record HourFortune(
        EarthlyBranch hourEarthlyBranch,
        StemBranch hourStemBranch,
        DutyGod deity,
        boolean auspicious,
        List<String> goodActivities,
        List<String> badActivities
) {

    /**
     * Compact constructor with null/immutability checks.
     * 紧凑构造方法，进行空值和不可变性检查
     */
    public HourFortune {
        Objects.requireNonNull(hourEarthlyBranch, "hourEarthlyBranch must not be null");
        Objects.requireNonNull(hourStemBranch, "hourStemBranch must not be null");
        Objects.requireNonNull(deity, "deity must not be null");
        Objects.requireNonNull(goodActivities, "goodActivities must not be null");
        Objects.requireNonNull(badActivities, "badActivities must not be null");
        // List.copyOf rejects null elements and makes both lists unmodifiable.
        goodActivities = List.copyOf(goodActivities);
        badActivities = List.copyOf(badActivities);
    }

    /**
     * Compute all 12 hourly fortunes for a given date.
     * <p>
     * Uses the 天干起时法 (heavenly stem hour derivation method): the hour stem is
     * derived from the day's heavenly stem:
     * <ul>
     *   <li>甲或己之日起甲子时</li>
     *   <li>乙或庚之日起丙子时</li>
     *   <li>丙或辛之日起戊子时</li>
     *   <li>丁或壬之日起庚子时</li>
     *   <li>戊或癸之日起壬子时</li>
     *   <li>General formula: hourStemIdx = (stemIdx * 2 + hourIdx) % 10</li>
     * </ul>
     * Duty god is determined by the day's earthly branch and the hour's earthly branch
     * (each hour's earthly branch cycles 子 → 丑 → ... → 亥 two-hour intervals).
     * Good/bad activities are looked up by the hour's branch index and the
     * day's sexagenary cycle index.
     * </p>
     * <p>依据传统历书天干起时法</p>
     *
     * @param date the solar date | 公历日期
     * @return unmodifiable list of all 12 hourly fortunes | 十二时辰运势列表
     */
    public static List<HourFortune> ofDay(LocalDate date) {
        Objects.requireNonNull(date, "date must not be null");
        StemBranch dayGZ = StemBranch.ofDay(date);
        HeavenlyStem dayHeavenlyStem = dayGZ.stem();
        int dayCycleIdx = dayGZ.getCycleIndex();
        // 天干起时法 (heavenly stem hour derivation method / 五鼠遁时诀 variant)
        // hourStem = (dayStemIdx * 2 + hourBranchIdx) % 10
        List<HourFortune> result = new ArrayList<>(12);
        // Index i is both the branch ordinal and the list position, so result.get(k) is the hour
        // whose branch ordinal is k.
        for (int i = 0; i < 12; i++) {
            EarthlyBranch hourEarthlyBranch = EarthlyBranch.values()[i];
            // Every entry here, including index 0, uses this day's stem. of(date, 23) uses the
            // next day's stem instead, so the two can give different hour stems.
            StemBranch hourGZ = computeHourStemBranch(dayHeavenlyStem, hourEarthlyBranch);
            // The base is the day branch, not the month branch, so the hourly duty gods shift from
            // one day to the next.
            DutyGod deity = DutyGod.ofCycle(dayGZ.branch(), hourEarthlyBranch);
            List<String> good = AlmanacTabooData.getHourRecommends(i, dayCycleIdx);
            List<String> bad = AlmanacTabooData.getHourAvoids(i, dayCycleIdx);
            result.add(new HourFortune(
                    hourEarthlyBranch, hourGZ, deity, deity.isAuspicious(),
                    good, bad));
        }
        // The returned list is unmodifiable and always holds exactly 12 entries.
        return List.copyOf(result);
    }

    /**
     * Compute the hour fortune for a specific hour of day.
     * 获取指定小时的时辰运势
     *
     * @param date the solar date | 公历日期
     * @param hour the hour of day (0-23) | 小时（0-23）
     * @return the hour fortune record | 时辰运势记录
     * @throws NullPointerException     if date is null
     * @throws IllegalArgumentException if hour is not in [0, 23]
     */
    public static HourFortune of(LocalDate date, int hour) {
        Objects.requireNonNull(date, "date must not be null");
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("hour must be in [0,23], got " + hour);
        }
        StemBranch dayGZ = StemBranch.ofDay(date);
        EarthlyBranch hourEarthlyBranch = EarthlyBranch.ofHour(hour);
        // 子时 at hour 23: uses the next day's stem for hour stem derivation
        HeavenlyStem stemForHourCalc = hour == 23 ? StemBranch.ofDay(date.plusDays(1)).stem() : dayGZ.stem();
        StemBranch hourGZ = computeHourStemBranch(stemForHourCalc, hourEarthlyBranch);
        // The duty god and activity lookups keep this date's day branch and cycle index even at
        // hour 23; only the stem comes from the next day.
        DutyGod deity = DutyGod.ofCycle(dayGZ.branch(), hourEarthlyBranch);
        int dayCycleIdx = dayGZ.getCycleIndex();
        int hourBranchIdx = hourEarthlyBranch.ordinal();
        List<String> good = AlmanacTabooData.getHourRecommends(hourBranchIdx, dayCycleIdx);
        List<String> bad = AlmanacTabooData.getHourAvoids(hourBranchIdx, dayCycleIdx);
        return new HourFortune(
                hourEarthlyBranch, hourGZ, deity, deity.isAuspicious(),
                good, bad);
    }

    // ===== Internal helpers =====

    /**
     * Compute the hour stem-branch using the 天干起时法 (五鼠遁时诀).
     * hourStem = (dayStem * 2 + hourBranch) % 10
     * <p>Examples: 甲己 day → 甲子起 (0); 乙庚 day → 丙子起 (2);
     * 丙辛 day → 戊子起 (4); 丁壬 day → 庚子起 (6); 戊癸 day → 壬子起 (8)</p>
     */
    private static StemBranch computeHourStemBranch(HeavenlyStem dayHeavenlyStem, EarthlyBranch hourEarthlyBranch) {
        // Stems five apart share the same start because 5 × 2 = 10 ≡ 0 (mod 10). Example: stem
        // ordinal 6 and branch ordinal 11 give (12 + 11) % 10 = 3. Ordinals are non-negative, so
        // floorMod gives the same result as % here.
        int hourHeavenlyStemIdx = Math.floorMod(dayHeavenlyStem.ordinal() * 2 + hourEarthlyBranch.ordinal(), 10);
        return new StemBranch(HeavenlyStem.values()[hourHeavenlyStemIdx], hourEarthlyBranch);
    }
}
