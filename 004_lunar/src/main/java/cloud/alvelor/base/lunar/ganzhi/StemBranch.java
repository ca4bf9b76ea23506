package cloud.alvelor.base.lunar.ganzhi;

import cloud.alvelor.base.lunar.calendar.SolarTerm;

import java.time.LocalDate;

/**
 * A stem-branch pair (干支) of the sixty cycle
 * 六十甲子中的一对干支
 *
 * @param stem   heavenly stem | 天干
 * @param branch earthly branch | 地支
 */
public record StemBranch(HeavenlyStem stem, EarthlyBranch branch) {

    /**
     * Day pillar: cycle index (epochDay + 17) mod 60, 甲子 = 0
     * 日柱：周期序号 (epochDay + 17) mod 60，甲子为 0
     *
     * @param date the solar date | 公历日期
     * @return the day's stem-branch | 日干支
     */
    public static StemBranch ofDay(LocalDate date) {
        // 1970-01-01 has epochDay 0. 0 + 17 = 17 gives stem 17 % 10 = 7 (辛) and branch 17 % 12 = 5
        // (巳). floorMod keeps dates before 1970 in 0..59.
        return ofCycle(Math.floorMod(date.toEpochDay() + 17, 60));
    }

    /**
     * Year pillar of a 立春-based year: (year - 4) mod 60
     * 立春年的年柱：(year - 4) mod 60
     *
     * @param year the year | 年
     * @return the year's stem-branch | 年干支
     */
    public static StemBranch ofYear(int year) {
        // For example, 2024 gives floorMod(2020, 60) = 40: stem 0 (甲), branch 4 (辰).
        return ofCycle(Math.floorMod(year - 4, 60));
    }

    /**
     * Month pillar: the branch changes on the day of each 节 (立春 starts 寅), the stem
     * follows 五虎遁 from the 立春-based year
     * 月柱：地支在每个节当日更替（立春起寅），天干按五虎遁由立春年推出
     *
     * @param date the solar date | 公历日期
     * @return the month's stem-branch | 月干支
     */
    public static StemBranch ofMonth(LocalDate date) {
        int year = date.getYear();
        // before 小寒 the 子 month that began at last year's 大雪 still runs
        int branch = EarthlyBranch.ZI.ordinal();
        // Even ordinals 0, 2, ..., 22 are the twelve 节 from 小寒 to 大雪. The loop keeps the last one
        // on or before the date, which relies on the enum being in date order. Years outside
        // 1900..2100 throw.
        SolarTerm[] terms = SolarTerm.values();
        for (int k = 0; k < 12; k++) {
            if (!terms[2 * k].getDate(year).isAfter(date)) {
                branch = (k + 1) % 12;
            }
        }
        // January days before 立春 belong to the previous stem year. For example, 2024-01-10 is
        // after 小寒, so the branch is 丑, with year stem 癸 (9). The stem is (9 % 5 * 2 + 2 + 11) %
        // 10 = 1 (乙), giving 乙丑.
        int liChunYear = date.isBefore(SolarTerm.LI_CHUN.getDate(year)) ? year - 1 : year;
        int yearStem = Math.floorMod(liChunYear - 4, 10);
        int monthsFromYin = Math.floorMod(branch - EarthlyBranch.YIN.ordinal(), 12);
        // 五虎遁: a 甲 or 己 year starts 寅 at 丙 (0 * 2 + 2). For example, 2024-03-10 is after 惊蛰, so
        // monthsFromYin = 1 and the stem is 3 (丁), giving 丁卯.
        int stem = (yearStem % 5 * 2 + 2 + monthsFromYin) % 10;
        return new StemBranch(HeavenlyStem.values()[stem], EarthlyBranch.values()[branch]);
    }

    /**
     * Index in the sixty cycle, 甲子 = 0
     * 在六十甲子中的序号，甲子为 0
     *
     * @return 0..59 | 0..59
     */
    public int getCycleIndex() {
        // Valid only when stem and branch ordinals share parity, as every pair built by ofCycle
        // does. For example, 甲辰 (0, 4) gives floorMod(-20, 60) = 40.
        return Math.floorMod(6 * stem.ordinal() - 5 * branch.ordinal(), 60);
    }

    /**
     * The nayin of this pair | 本干支的纳音
     *
     * @return the nayin | 纳音
     */
    public Nayin getNayin() {
        return Nayin.values()[getCycleIndex() / 2];
    }

    /**
     * The two characters, e.g. "甲辰" | 两个汉字，如 "甲辰"
     *
     * @return the pair's name | 干支名
     */
    @Override
    public String toString() {
        return stem.getChineseName() + branch.getChineseName();
    }

    /**
     * Expects index 0..59. The stem and branch come from index mod 10 and mod 12.
     */
    private static StemBranch ofCycle(int index) {
        return new StemBranch(HeavenlyStem.values()[index % 10], EarthlyBranch.values()[index % 12]);
    }
}
