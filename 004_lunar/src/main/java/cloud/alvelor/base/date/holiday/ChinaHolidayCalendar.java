package cloud.alvelor.base.date.holiday;

import com.nlf.calendar.Holiday;
import com.nlf.calendar.util.HolidayUtil;

import java.time.DayOfWeek;
import java.time.LocalDate;

/**
 * China's official holiday schedule
 * 中国法定节假日安排
 *
 * <p>Stand-in for the base date module, holding only what the lunar calendar calls. The
 * schedule comes from the lunar engine's holiday data, which reaches 2023; later years
 * classify as plain weekends and workdays.</p>
 * <p>基础日期模块的替身，只包含农历日历调用的部分。安排取自农历引擎的节假日数据，
 * 数据截至 2023 年；之后的年份只区分普通周末与工作日。</p>
 */
public class ChinaHolidayCalendar {

    /**
     * Kind of a day | 日子类型
     */
    public enum DayKind {
        /** Statutory holiday | 法定节假日 */
        HOLIDAY,
        /** Make-up workday on a weekend | 周末调休上班 */
        MAKEUP_WORKDAY,
        /** Plain weekend | 普通周末 */
        WEEKEND,
        /** Plain workday | 普通工作日 */
        WORKDAY;

        /**
         * Whether people work that day | 当天是否上班
         *
         * @return true for workdays and make-up workdays | 工作日与调休上班日为 true
         */
        public boolean isWorkday() {
            // Make-up workdays count as workdays even though they fall on a weekend.
            return this == WORKDAY || this == MAKEUP_WORKDAY;
        }

        /**
         * Whether it is a day off | 当天是否休息
         *
         * @return true for holidays and weekends | 节假日与周末为 true
         */
        public boolean isRestDay() {
            return !isWorkday();
        }
    }

    /**
     * How a day is classified
     * 日子的分类结果
     *
     * @param kind            kind of day | 日子类型
     * @param localizedReason holiday name, or the holiday a make-up day serves; null otherwise | 节日名，或调休所属节日；否则为 null
     */
    public record DayInfo(DayKind kind, String localizedReason) {
    }

    /**
     * Creates a calendar over the official schedule | 创建基于官方安排的日历
     */
    public ChinaHolidayCalendar() {
    }

    /**
     * Classifies a day
     * 对某日分类
     *
     * @param date the day | 日期
     * @return its kind and reason | 类型与原因
     */
    public DayInfo classify(LocalDate date) {
        // A non-null result covers only days listed in the engine's holiday data. Years the data
        // does not reach always return null here and fall through to the weekday rule.
        Holiday holiday = HolidayUtil.getHoliday(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
        if (holiday != null) {
            // A listed day is either a day off or a make-up workday. The make-up reason is the
            // holiday's name followed by 调休.
            return holiday.isWork()
                    ? new DayInfo(DayKind.MAKEUP_WORKDAY, holiday.getName() + "调休")
                    : new DayInfo(DayKind.HOLIDAY, holiday.getName());
        }
        // Fallback for unlisted days: Saturday and Sunday are weekends, every other day is a
        // workday, and the reason is null.
        DayOfWeek dow = date.getDayOfWeek();
        boolean weekend = dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY;
        return new DayInfo(weekend ? DayKind.WEEKEND : DayKind.WORKDAY, null);
    }
}
