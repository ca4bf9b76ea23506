package cloud.alvelor.base.lunar.calendar;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.time.LocalDate;
import java.util.List;

/**
 * A festival, by the lunar engine's festival tables
 * 节日，取自农历引擎的节日表
 *
 * @param name festival name | 节日名称
 * @param type solar or lunar | 公历或农历
 */
public record Festival(String name, Type type) {

    /** Calendar a festival is fixed in | 节日所依的历法 */
    public enum Type {
        /** Gregorian date | 公历日期 */
        SOLAR,
        /** Lunar date | 农历日期 */
        LUNAR
    }

    /**
     * Solar festivals of a day | 某日的公历节日
     *
     * @param date the solar date | 公历日期
     * @return the festivals, maybe empty | 节日，可能为空
     */
    public static List<Festival> getSolarFestivals(LocalDate date) {
        // The engine supplies the names. A day without festivals yields an empty, unmodifiable
        // list.
        return Solar.fromYmd(date.getYear(), date.getMonthValue(), date.getDayOfMonth()).getFestivals().stream()
                .map(name -> new Festival(name, Type.SOLAR)).toList();
    }

    /**
     * Lunar festivals of a lunar day; none in a leap month, 除夕 on the 12th month's last day
     * 某农历日的农历节日；闰月没有，除夕在腊月最后一天
     *
     * @param lunarYear  lunar year | 农历年
     * @param lunarMonth lunar month, negative for a leap month | 农历月，闰月为负
     * @param lunarDay   lunar day | 农历日
     * @return the festivals, maybe empty | 节日，可能为空
     */
    public static List<Festival> getLunarFestivals(int lunarYear, int lunarMonth, int lunarDay) {
        // A negative month is passed through to the engine as a leap month. Per the contract
        // above, that yields no festivals. The 12th month's last day yields 除夕 whether it is the
        // 29th or 30th.
        return Lunar.fromYmd(lunarYear, lunarMonth, lunarDay).getFestivals().stream()
                .map(name -> new Festival(name, Type.LUNAR)).toList();
    }
}
