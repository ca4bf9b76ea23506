package cloud.alvelor.base.lunar.ganzhi;

import cloud.alvelor.base.lunar.element.FiveElement;

/**
 * The thirty nayin (纳音), one for each pair of the sixty stem-branch cycle
 * 三十纳音，六十甲子每两个一组
 */
public enum Nayin {

    /** 海中金 */
    HAI_ZHONG_JIN("海中金", FiveElement.METAL),
    /** 炉中火 */
    LU_ZHONG_HUO("炉中火", FiveElement.FIRE),
    /** 大林木 */
    DA_LIN_MU("大林木", FiveElement.WOOD),
    /** 路旁土 */
    LU_PANG_TU("路旁土", FiveElement.EARTH),
    /** 剑锋金 */
    JIAN_FENG_JIN("剑锋金", FiveElement.METAL),
    /** 山头火 */
    SHAN_TOU_HUO("山头火", FiveElement.FIRE),
    /** 涧下水 */
    JIAN_XIA_SHUI("涧下水", FiveElement.WATER),
    /** 城头土 */
    CHENG_TOU_TU("城头土", FiveElement.EARTH),
    /** 白蜡金 */
    BAI_LA_JIN("白蜡金", FiveElement.METAL),
    /** 杨柳木 */
    YANG_LIU_MU("杨柳木", FiveElement.WOOD),
    /** 泉中水 */
    QUAN_ZHONG_SHUI("泉中水", FiveElement.WATER),
    /** 屋上土 */
    WU_SHANG_TU("屋上土", FiveElement.EARTH),
    /** 霹雳火 */
    PI_LI_HUO("霹雳火", FiveElement.FIRE),
    /** 松柏木 */
    SONG_BAI_MU("松柏木", FiveElement.WOOD),
    /** 长流水 */
    CHANG_LIU_SHUI("长流水", FiveElement.WATER),
    /** 沙中金 */
    SHA_ZHONG_JIN("沙中金", FiveElement.METAL),
    /** 山下火 */
    SHAN_XIA_HUO("山下火", FiveElement.FIRE),
    /** 平地木 */
    PING_DI_MU("平地木", FiveElement.WOOD),
    /** 壁上土 */
    BI_SHANG_TU("壁上土", FiveElement.EARTH),
    /** 金箔金 */
    JIN_BO_JIN("金箔金", FiveElement.METAL),
    /** 覆灯火 */
    FU_DENG_HUO("覆灯火", FiveElement.FIRE),
    /** 天河水 */
    TIAN_HE_SHUI("天河水", FiveElement.WATER),
    /** 大驿土 */
    DA_YI_TU("大驿土", FiveElement.EARTH),
    /** 钗钏金 */
    CHAI_CHUAN_JIN("钗钏金", FiveElement.METAL),
    /** 桑柘木 */
    SANG_ZHE_MU("桑柘木", FiveElement.WOOD),
    /** 大溪水 */
    DA_XI_SHUI("大溪水", FiveElement.WATER),
    /** 沙中土 */
    SHA_ZHONG_TU("沙中土", FiveElement.EARTH),
    /** 天上火 */
    TIAN_SHANG_HUO("天上火", FiveElement.FIRE),
    /** 石榴木 */
    SHI_LIU_MU("石榴木", FiveElement.WOOD),
    /** 大海水 */
    DA_HAI_SHUI("大海水", FiveElement.WATER);

    /**
     * Constant order follows the sixty cycle in pairs: StemBranch.getNayin reads
     * values()[cycleIndex / 2]. For example, 甲子 (0) and 乙丑 (1) both map to 海中金. Inserting or
     * reordering constants shifts every lookup.
     */
    private final String chineseName;
    /**
     * Given per constant, and it matches the last character of each name listed. Keep the two in
     * step when editing.
     */
    private final FiveElement element;

    Nayin(String chineseName, FiveElement element) {
        this.chineseName = chineseName;
        this.element = element;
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
     * The nayin's element | 纳音五行
     *
     * @return the element | 五行
     */
    public FiveElement getElement() {
        return element;
    }
}
