package cloud.alvelor.base.lunar.almanac;

import cloud.alvelor.base.lunar.ganzhi.StemBranch;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Zodiacal station constellations (十二星次).
 *
 * <p>The 12 zodiacal stations used in traditional Chinese calendrical systems.
 * Each day is assigned a station based on the Earthly Branch of its month.</p>
 * <p>十二星次。每日根据月建地支确定星次.</p>
 *
 * <p><strong>Ordinal Mapping (by month Earthly Branch index):</strong></p>
 * <ul>
 *   <li>0 = XING_JI (星纪)</li>
 *   <li>1 = XUAN_XIAO (玄枵)</li>
 *   <li>2 = JU_ZI (娵訾)</li>
 *   <li>3 = JIANG_LOU (降娄)</li>
 *   <li>4 = DA_LIANG (大梁)</li>
 *   <li>5 = SHI_SHEN (实沈)</li>
 *   <li>6 = CHUN_SHOU (鹑首)</li>
 *   <li>7 = CHUN_HUO (鹑火)</li>
 *   <li>8 = CHUN_WEI (鹑尾)</li>
 *   <li>9 = SHOU_XING (寿星)</li>
 *   <li>10 = DA_HUO (大火)</li>
 *   <li>11 = XI_MU (析木)</li>
 * </ul>
 *
 */
public enum ZodiacalStation {

    /** 星纪 */
    XING_JI("星纪"),

    /** 玄枵 */
    XUAN_XIAO("玄枵"),

    /** 娵訾 */
    JU_ZI("娵訾"),

    /** 降娄 */
    JIANG_LOU("降娄"),

    /** 大梁 */
    DA_LIANG("大梁"),

    /** 实沈 */
    SHI_SHEN("实沈"),

    /** 鹑首 */
    CHUN_SHOU("鹑首"),

    /** 鹑火 */
    CHUN_HUO("鹑火"),

    /** 鹑尾 */
    CHUN_WEI("鹑尾"),

    /** 寿星 */
    SHOU_XING("寿星"),

    /** 大火 */
    DA_HUO("大火"),

    /** 析木 */
    XI_MU("析木");

    private final String chineseName;

    ZodiacalStation(String chineseName) {
        this.chineseName = chineseName;
    }

    /**
     * Get the Chinese name.
     * 获取中文名称
     *
     * @return Chinese name | 中文名称
     */
    public String getChineseName() {
        return chineseName;
    }

    /**
     * Get the zodiacal station for a given date based on the Earthly Branch of its month.
     * 根据日期所在月的地支获取星次
     *
     * @param date the date | 日期
     * @return zodiacal station | 星次
     * @throws NullPointerException if date is null | date为null时抛出
     */
    public static ZodiacalStation ofDay(LocalDate date) {
        // Checked here so a null fails with a message naming date, before StemBranch.ofMonth is
        // called.
        Objects.requireNonNull(date, "date must not be null");
        // Month Earthly Branch index (0=Zi...11=Hai) directly maps to station ordinal
        int monthEarthlyBranchIdx = StemBranch.ofMonth(date).branch().ordinal();
        // Relies on constant order: branch ordinal n selects the nth constant. For example, a
        // month branch with ordinal 2 gives JU_ZI. Reordering the constants, or the branch enum,
        // shifts every station without any error.
        return values()[monthEarthlyBranchIdx];
    }
}
