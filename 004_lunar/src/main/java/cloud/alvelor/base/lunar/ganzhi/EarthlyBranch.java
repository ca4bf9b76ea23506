package cloud.alvelor.base.lunar.ganzhi;

import cloud.alvelor.base.lunar.zodiac.Zodiac;

/**
 * The twelve earthly branches (地支)
 * 十二地支
 */
public enum EarthlyBranch {

    /** 子 */
    ZI("子"),
    /** 丑 */
    CHOU("丑"),
    /** 寅 */
    YIN("寅"),
    /** 卯 */
    MAO("卯"),
    /** 辰 */
    CHEN("辰"),
    /** 巳 */
    SI("巳"),
    /** 午 */
    WU("午"),
    /** 未 */
    WEI("未"),
    /** 申 */
    SHEN("申"),
    /** 酉 */
    YOU("酉"),
    /** 戌 */
    XU("戌"),
    /** 亥 */
    HAI("亥");

    private final String chineseName;

    EarthlyBranch(String chineseName) {
        this.chineseName = chineseName;
    }

    /**
     * Chinese name | 中文名称
     *
     * @return Chinese name | 中文名称
     */
    public String getChineseName() {
        return chineseName;
    }

    /**
     * The zodiac animal of this branch | 本地支的生肖
     *
     * @return the zodiac | 生肖
     */
    public Zodiac getZodiac() {
        // Relies on Zodiac declaring its twelve constants in branch order.
        return Zodiac.values()[ordinal()];
    }

    /**
     * Branch of a clock hour: 23 and 0 are 子, 1-2 丑, 3-4 寅 … 21-22 亥
     * 时辰地支：23 与 0 点为子，1-2 点丑，3-4 点寅 … 21-22 点亥
     *
     * @param hour hour of day 0..23 | 小时 0..23
     * @return the branch | 地支
     * @throws IllegalArgumentException if hour is not in [0, 23] | 小时不在 [0, 23] 时
     */
    public static EarthlyBranch ofHour(int hour) {
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("hour must be in [0,23], got " + hour);
        }
        // Each branch covers two hours, starting at 23. For example, 23 gives 24 / 2 = 12, and %
        // 12 wraps it to 0 (子); 22 gives 23 / 2 = 11 (亥).
        return values()[(hour + 1) / 2 % 12];
    }
}
