package cloud.alvelor.base.lunar.ganzhi;

/**
 * The ten heavenly stems (天干)
 * 十天干
 */
public enum HeavenlyStem {

    /** 甲 */
    JIA("甲"),
    /** 乙 */
    YI("乙"),
    /** 丙 */
    BING("丙"),
    /** 丁 */
    DING("丁"),
    /** 戊 */
    WU("戊"),
    /** 己 */
    JI("己"),
    /** 庚 */
    GENG("庚"),
    /** 辛 */
    XIN("辛"),
    /** 壬 */
    REN("壬"),
    /** 癸 */
    GUI("癸");

    /**
     * Declaration order 甲..癸 is what ordinal-based arithmetic in StemBranch, FiveElement.fromStem
     * and AlmanacTabooData indexes by. Reordering changes every computed pillar.
     */
    private final String chineseName;

    HeavenlyStem(String chineseName) {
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
