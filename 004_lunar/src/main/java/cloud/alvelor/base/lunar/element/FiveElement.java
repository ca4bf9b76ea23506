package cloud.alvelor.base.lunar.element;

/**
 * The five elements (五行)
 * 五行
 */
public enum FiveElement {

    /** 木 */
    WOOD("木"),
    /** 火 */
    FIRE("火"),
    /** 土 */
    EARTH("土"),
    /** 金 */
    METAL("金"),
    /** 水 */
    WATER("水");

    private final String chineseName;

    FiveElement(String chineseName) {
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
     * Element of a heavenly stem: 甲乙 木, 丙丁 火, 戊己 土, 庚辛 金, 壬癸 水
     * 天干五行：甲乙木、丙丁火、戊己土、庚辛金、壬癸水
     *
     * @param stemIndex stem index 0 (甲) .. 9 (癸) | 天干序号 0（甲）.. 9（癸）
     * @return the element | 五行
     */
    public static FiveElement fromStem(int stemIndex) {
        // Two stems per element, in declaration order. For example, 庚 (6) gives 6 / 2 = 3, METAL.
        // floorMod wraps indexes out of 0..9, so -1 acts as 9, WATER.
        return values()[Math.floorMod(stemIndex, 10) / 2];
    }
}
