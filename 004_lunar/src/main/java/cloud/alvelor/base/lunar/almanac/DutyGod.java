package cloud.alvelor.base.lunar.almanac;

import cloud.alvelor.base.lunar.ganzhi.EarthlyBranch;
import cloud.alvelor.base.lunar.ganzhi.StemBranch;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Duty god enumeration (值神)
 * 值神枚举
 *
 * <p>The twelve duty gods governing the almanac, cycling
 * with the day's earthly branch and month's earthly branch. Each duty god has
 * a chineseName and a boolean indicating whether it is auspicious.</p>
 * <p>值神枚举——主导黄历的十二值神，按日支与月支循环。
 * 每个值神包含中文名称及是否吉利的布尔标记</p>
 */
public enum DutyGod {

    /**
     * Declaration order is the cycle starting at 青龙: ofCycle indexes values() by the offset from
     * 青龙, so moving a constant changes every result.
     */
    QING_LONG("青龙", true),
    MING_TANG("明堂", true),
    TIAN_XING("天刑", false),
    ZHU_QUE("朱雀", false),
    JIN_GUI("金匮", true),
    TIAN_DE("天德", true),
    BAI_HU("白虎", false),
    YU_TANG("玉堂", true),
    TIAN_LAO("天牢", false),
    XUAN_WU("玄武", false),
    SI_MING("司命", true),
    GOU_CHEN("勾陈", false);

    private final String chineseName;
    private final boolean auspicious;

    DutyGod(String chineseName, boolean auspicious) {
        this.chineseName = chineseName;
        this.auspicious = auspicious;
    }

    /**
     * Chinese name of the duty god | 值神中文名称
     *
     * @return Chinese name | 中文名称
     */
    public String getChineseName() { return chineseName; }

    /**
     * Whether this duty god is auspicious | 是否吉利
     *
     * @return true if auspicious | true 如果吉利
     */
    public boolean isAuspicious() { return auspicious; }

    /**
     * Compute the duty god for the given date.
     * <p>
     * Duty god order: 青龙, 明堂, 天刑, 朱雀, 金匮, 天德,
     * 白虎, 玉堂, 天牢, 玄武, 司命, 勾陈.
     * The month's earthly branch decides on which day branch 青龙 falls;
     * the day's earthly branch then gives the offset from there
     * (see {@link #ofCycle(EarthlyBranch, EarthlyBranch)}).
     * </p>
     * <p>月支定青龙所在日支，日支定偏移索引</p>
     *
     * @param date the solar date | 公历日期
     * @return the duty god of the day | 当日值神
     */
    public static DutyGod ofDay(LocalDate date) {
        Objects.requireNonNull(date, "date must not be null");
        EarthlyBranch monthEarthlyBranch = StemBranch.ofMonth(date).branch();
        EarthlyBranch dayEarthlyBranch = StemBranch.ofDay(date).branch();
        return ofCycle(monthEarthlyBranch, dayEarthlyBranch);
    }

    /**
     * Compute the duty god for given base and target earthly branches.
     * <p>
     * The target branch on which 青龙 falls is determined by the base earthly branch:
     * <ul>
     *   <li>寅 (index 2) → 青龙 on 子 (0)</li>
     *   <li>卯 (index 3) → 青龙 on 寅 (2)</li>
     *   <li>start = (baseEarthlyBranchIdx * 2 + 8) % 12</li>
     * </ul>
     * Then dutyIdx = (targetEarthlyBranchIdx - start) mod 12.
     * </p>
     *
     * @param baseEarthlyBranch   the earthly branch that determines the starting duty god position | 决定起始值神位置的地支（如月支）
     * @param targetEarthlyBranch  the earthly branch to compute the duty god for | 要计算值神的目标地支（如日支）
     * @return the duty god | 值神
     * @throws NullPointerException if baseEarthlyBranch or targetEarthlyBranch is null
     */
    public static DutyGod ofCycle(EarthlyBranch baseEarthlyBranch, EarthlyBranch targetEarthlyBranch) {
        Objects.requireNonNull(baseEarthlyBranch, "baseEarthlyBranch must not be null");
        Objects.requireNonNull(targetEarthlyBranch, "targetEarthlyBranch must not be null");
        // branch index on which 青龙 falls: advances by two per base branch, 寅 → 子 (0)
        int startIdx = Math.floorMod(baseEarthlyBranch.ordinal() * 2 + 8, 12);
        // floorMod keeps the index in 0–11 when the target comes before the start: target 0 with
        // start 2 gives 10 (SI_MING), where % would give −2 and fail on the array. Example: base
        // ordinal 3 gives start (6 + 8) % 12 = 2; target ordinal 5 then gives index 3, ZHU_QUE.
        int dutyIdx = Math.floorMod(targetEarthlyBranch.ordinal() - startIdx, 12);
        return values()[dutyIdx];
    }
}
