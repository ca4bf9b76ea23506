package cloud.alvelor.base.lunar.zodiac;

/**
 * The twelve zodiac animals (生肖), in earthly branch order
 * 十二生肖，按地支顺序
 */
public enum Zodiac {

    /** 鼠 */
    RAT("鼠"),
    /** 牛 */
    OX("牛"),
    /** 虎 */
    TIGER("虎"),
    /** 兔 */
    RABBIT("兔"),
    /** 龙 */
    DRAGON("龙"),
    /** 蛇 */
    SNAKE("蛇"),
    /** 马 */
    HORSE("马"),
    /** 羊 */
    GOAT("羊"),
    /** 猴 */
    MONKEY("猴"),
    /** 鸡 */
    ROOSTER("鸡"),
    /** 狗 */
    DOG("狗"),
    /** 猪 */
    PIG("猪");

    /**
     * Constant order is relied on: EarthlyBranch.getZodiac indexes by branch ordinal, and
     * LunarDate.getZodiac uses (year - 4) mod 12. For example, 2024 gives 4, DRAGON.
     */
    private final String chineseName;

    Zodiac(String chineseName) {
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
}
