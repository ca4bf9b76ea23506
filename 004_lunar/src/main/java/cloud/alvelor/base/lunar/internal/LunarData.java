package cloud.alvelor.base.lunar.internal;

import cloud.alvelor.base.lunar.exception.DateOutOfRangeException;

import java.time.LocalDate;

/**
 * Bounds of the lunar data
 * 农历数据的范围
 */
public final class LunarData {

    /** First solar date with a lunar date: 庚子年正月初一 | 第一个有农历的公历日期：庚子年正月初一 */
    public static final LocalDate MIN_SUPPORTED_SOLAR_DATE = LocalDate.of(1900, 1, 31);

    /**
     * Inclusive bounds on the solar year. All of 1900 passes here, although the first lunar date
     * is 1900-01-31, so date-level callers also check MIN_SUPPORTED_SOLAR_DATE.
     */
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private LunarData() {
    }

    /**
     * Whether a solar year is within the lunar data (1900..2100)
     * 公历年是否在农历数据范围内（1900..2100）
     *
     * @param solarYear the solar year | 公历年
     * @return true if supported | 支持时为 true
     */
    public static boolean isSupported(int solarYear) {
        return solarYear >= MIN_YEAR && solarYear <= MAX_YEAR;
    }

    /**
     * Refuses a solar year outside the lunar data
     * 拒绝超出农历数据范围的公历年
     *
     * @param solarYear the solar year | 公历年
     * @throws DateOutOfRangeException if not supported | 不支持时
     */
    public static void requireSupported(int solarYear) {
        // Callers run this before touching the engine or the SolarTerm cache, so unsupported years
        // fail with DateOutOfRangeException.
        if (!isSupported(solarYear)) {
            throw new DateOutOfRangeException("Year " + solarYear + " is outside lunar range "
                    + MIN_YEAR + ".." + MAX_YEAR);
        }
    }
}
