package cloud.alvelor.base.lunar.calendar;

import cloud.alvelor.base.lunar.internal.LunarData;
import com.nlf.calendar.Solar;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The twenty-four solar terms (二十四节气), in calendar order from 小寒
 * 二十四节气，按公历顺序自小寒起
 *
 * <p>Dates come from the lunar engine's solar-term table (China time) and are cached per
 * year. Even ordinals are the twelve 节 that start the stem-branch months.</p>
 * <p>日期取自农历引擎的节气表（北京时间），按年缓存。偶数序号为起干支月的十二节。</p>
 */
public enum SolarTerm {

    /** 小寒 */
    XIAO_HAN("小寒"),
    /** 大寒 */
    DA_HAN("大寒"),
    /** 立春 */
    LI_CHUN("立春"),
    /** 雨水 */
    YU_SHUI("雨水"),
    /** 惊蛰 */
    JING_ZHE("惊蛰"),
    /** 春分 */
    CHUN_FEN("春分"),
    /** 清明 */
    QING_MING("清明"),
    /** 谷雨 */
    GU_YU("谷雨"),
    /** 立夏 */
    LI_XIA("立夏"),
    /** 小满 */
    XIAO_MAN("小满"),
    /** 芒种 */
    MANG_ZHONG("芒种"),
    /** 夏至 */
    XIA_ZHI("夏至"),
    /** 小暑 */
    XIAO_SHU("小暑"),
    /** 大暑 */
    DA_SHU("大暑"),
    /** 立秋 */
    LI_QIU("立秋"),
    /** 处暑 */
    CHU_SHU("处暑"),
    /** 白露 */
    BAI_LU("白露"),
    /** 秋分 */
    QIU_FEN("秋分"),
    /** 寒露 */
    HAN_LU("寒露"),
    /** 霜降 */
    SHUANG_JIANG("霜降"),
    /** 立冬 */
    LI_DONG("立冬"),
    /** 小雪 */
    XIAO_XUE("小雪"),
    /** 大雪 */
    DA_XUE("大雪"),
    /** 冬至 */
    DONG_ZHI("冬至");

    /**
     * Keyed by Gregorian year. datesOf validates the year before caching, so the cache holds at
     * most 201 entries. The inner maps never leave this class: getDate returns a single value and
     * ofYear copies.
     */
    private static final Map<Integer, Map<SolarTerm, LocalDate>> CACHE = new ConcurrentHashMap<>();

    private final String chineseName;

    SolarTerm(String chineseName) {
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
     * The date of this term in a Gregorian year (China time)
     * 本节气在某公历年中的日期（北京时间）
     *
     * @param year Gregorian year 1900..2100 | 公历年 1900..2100
     * @return the date | 日期
     * @throws cloud.alvelor.base.lunar.exception.DateOutOfRangeException outside 1900..2100 | 超出 1900..2100 时
     */
    public LocalDate getDate(int year) {
        // Throws DateOutOfRangeException outside 1900..2100.
        return datesOf(year).get(this);
    }

    /**
     * The term falling on a day, if any
     * 当日的节气（如有）
     *
     * @param date the solar date | 公历日期
     * @return the term, or empty | 节气，或空
     */
    public static Optional<SolarTerm> of(LocalDate date) {
        // Only the date's own Gregorian year is searched. A year outside 1900..2100 throws instead
        // of returning empty.
        for (Map.Entry<SolarTerm, LocalDate> e : datesOf(date.getYear()).entrySet()) {
            if (e.getValue().equals(date)) {
                return Optional.of(e.getKey());
            }
        }
        return Optional.empty();
    }

    /**
     * The 24 terms of a Gregorian year in date order
     * 某公历年的 24 个节气，按日期排序
     *
     * @param year Gregorian year 1900..2100 | 公历年 1900..2100
     * @return 24 terms with their dates | 24 个节气及其日期
     */
    public static List<SolarTermInfo> ofYear(int year) {
        // EnumMap iterates in declaration order, and the constants are declared in calendar order
        // from 小寒, so this list comes out in date order.
        List<SolarTermInfo> out = new ArrayList<>(24);
        datesOf(year).forEach((term, date) -> out.add(new SolarTermInfo(term, date)));
        // The caller gets an unmodifiable copy.
        return List.copyOf(out);
    }

    private static Map<SolarTerm, LocalDate> datesOf(int year) {
        LunarData.requireSupported(year);
        // computeIfAbsent on the concurrent map runs load at most once per year, even with
        // concurrent callers.
        return CACHE.computeIfAbsent(year, SolarTerm::load);
    }

    /**
     * The lunar year that contains mid-year lists every term of the Gregorian year: the
     * engine keys its table by Chinese name, and terms of the next year by pinyin.
     */
    private static Map<SolarTerm, LocalDate> load(int year) {
        Map<SolarTerm, LocalDate> dates = new EnumMap<>(SolarTerm.class);
        // The table spans more than one Gregorian year. Keeping only dates in this year leaves one
        // date per term. Terms keyed by pinyin match the constant names, so renaming a constant
        // breaks that match.
        Solar.fromYmd(year, 6, 1).getLunar().getJieQiTable().forEach((name, solar) -> {
            if (solar.getYear() == year) {
                for (SolarTerm t : values()) {
                    if (t.chineseName.equals(name) || t.name().equals(name)) {
                        dates.put(t, LocalDate.of(year, solar.getMonth(), solar.getDay()));
                    }
                }
            }
        });
        return dates;
    }
}
