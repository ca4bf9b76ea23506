package cloud.alvelor.base.lunar.calendar;

import cloud.alvelor.base.date.holiday.ChinaHolidayCalendar;
import cloud.alvelor.base.lunar.LunarDate;
import cloud.alvelor.base.lunar.LunarYear;
import cloud.alvelor.base.lunar.almanac.DailyAlmanac;
import cloud.alvelor.base.lunar.exception.DateOutOfRangeException;
import cloud.alvelor.base.lunar.ganzhi.StemBranch;
import cloud.alvelor.base.lunar.internal.LunarData;
import cloud.alvelor.base.lunar.zodiac.Zodiac;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Lunar ↔ China Holiday Calendar Joint Facade
 * 农历 ↔ 节假日日历联合门面
 *
 * <p>Wraps a {@link ChinaHolidayCalendar} and merges holiday / work-compensation
 * labels with the per-day lunar + ganzhi information into
 * {@link LunarCalendarRow} / {@link AlmanacCalendarRow}.</p>
 * <p>将 {@link ChinaHolidayCalendar} 与每日农历/干支结果合并为
 * {@link LunarCalendarRow} / {@link AlmanacCalendarRow}。</p>
 *
 * <p><b>Supported date range / 支持日期范围:</b> year / month / week queries
 * are limited to the lunar data range ({@link LunarData}); year and month
 * queries clamp their start to the earliest supported lunar date, week
 * queries touching dates outside the range throw
 * {@link DateOutOfRangeException}. Range queries additionally enforce
 * {@link #MAX_RANGE_DAYS} (~200 年 / 200 years).</p>
 * <p>按年/月/周查询受农历数据范围 ({@link LunarData}) 约束；年/月查询起点裁剪到
 * 最早支持日期，周查询越界抛 {@link DateOutOfRangeException}；范围查询还强制
 * {@link #MAX_RANGE_DAYS}（≈ 200 年）上限，超出抛 {@link IllegalArgumentException}。</p>
 *
 * <p><b>Thread safety / 线程安全:</b> stateless apart from the underlying
 * {@link ChinaHolidayCalendar}.</p>
 */
public final class LunarHolidayCalendar {

    /** Maximum number of days accepted by any range API / 范围查询最大天数约束 */
    private static final long MAX_RANGE_DAYS = 73_200L;  // ≈ 200 years

    /**
     * Earliest / latest date the lunar layer can resolve.
     * 农历层支持的最早 / 最晚日期。
     */
    private static final LocalDate LUNAR_MIN_SOLAR_DATE =
        LunarData.MIN_SUPPORTED_SOLAR_DATE;
    /**
     * Only the week queries check against this upper bound. Year and month queries rely on
     * validateLunarYear instead.
     */
    private static final LocalDate LUNAR_MAX_SOLAR_DATE =
        LocalDate.of(2100, 12, 31);

    /**
     * This is the only instance state. It is fixed at construction, so thread safety rests
     * entirely on the wrapped calendar.
     */
    private final ChinaHolidayCalendar holidayCalendar;

    private LunarHolidayCalendar(ChinaHolidayCalendar holidayCalendar) {
        this.holidayCalendar = Objects.requireNonNull(holidayCalendar, "holidayCalendar must not be null");
    }

    /**
     * Wrap an existing {@link ChinaHolidayCalendar}.
     * <p>包装已有的 {@link ChinaHolidayCalendar}。</p>
     *
     * @param holidayCalendar the underlying holiday calendar / 底层节假日日历
     * @return the wrapping calendar / 包装后的联合日历
     * @throws NullPointerException if holidayCalendar is null / 当 holidayCalendar 为 null
     */
    public static LunarHolidayCalendar wrap(ChinaHolidayCalendar holidayCalendar) {
        return new LunarHolidayCalendar(holidayCalendar);
    }

    /** Underlying {@link ChinaHolidayCalendar} / 底层 {@link ChinaHolidayCalendar} */
    public ChinaHolidayCalendar getHolidayCalendar() {
        return holidayCalendar;
    }

    // ==================== Single-day / 单日 ====================

    /**
     * Returns the joint row for {@code date}.
     * <p>返回 {@code date} 的联合行。</p>
     *
     * @param date the day / 该日
     * @return a fully-populated {@link LunarCalendarRow} / 完整的 {@link LunarCalendarRow}
     * @throws NullPointerException if date is null / 当 date 为 null
     */
    public LunarCalendarRow getRow(LocalDate date) {
        Objects.requireNonNull(date, "date must not be null");
        // The lunar date and the day pillar are computed once here and passed down, so buildRow
        // never recomputes them.
        return buildRow(date, LunarDate.from(date), StemBranch.ofDay(date));
    }

    /**
     * Shared row-builder. Centralises the lunar/zodiac naming and the holiday
     * lookup so every public view (single / range / month / week / almanac /
     * month-aggregate) goes through one code path.
     * 行构造共享方法。把"农历/干支命名 + 节假日查询"集中一处，让所有公开视图
     * （单日 / 区间 / 月 / 周 / almanac / 月聚合）走同一条路径。
     *
     * @param date       the solar date / 阳历日期
     * @param lunar      pre-computed LunarDate / 预计算的 LunarDate
     * @param dayStemBranch pre-computed day-level StemBranch / 预计算的日柱
     * @return fully-populated row / 完整的行
     */
    private LunarCalendarRow buildRow(LocalDate date, LunarDate lunar, StemBranch dayStemBranch) {
        ChinaHolidayCalendar.DayInfo info = holidayCalendar.classify(date);
        // The day's zodiac comes from the day pillar's branch. It is a separate value from
        // lunar.getZodiac(), which is passed below.
        Zodiac dayZodiac = dayStemBranch.branch().getZodiac();
        return new LunarCalendarRow(
            date,
            date.getDayOfWeek(),
            info.kind(),
            info.localizedReason(),
            lunar,
            lunar.getMonthName() + lunar.getDayName(),
            lunar.getZodiac(),
            dayZodiac,
            dayStemBranch);
    }

    // ==================== Range / 区间 ====================

    /**
     * Returns rows for the inclusive date range {@code [start, end]}.
     * <p>返回闭区间 {@code [start, end]} 内的行。</p>
     *
     * @return an unmodifiable list of rows in ascending date order
     *         / 升序的不可变行列表
     * @throws NullPointerException     if either date is null
     *                                  / 当任一日期为 null
     * @throws IllegalArgumentException if {@code start.isAfter(end)} or the
     *                                  range exceeds ~200 years
     *                                  / 当 {@code start} 晚于 {@code end} 或超出约 200 年
     */
    public List<LunarCalendarRow> getRows(LocalDate start, LocalDate end) {
        Objects.requireNonNull(start, "start must not be null");
        Objects.requireNonNull(end,   "end must not be null");
        if (start.isAfter(end)) {
            throw new IllegalArgumentException("start " + start + " must not be after end " + end);
        }
        // The size check runs before any row is built, so an oversized range fails without
        // allocating.
        checkRangeSize(start, end);
        List<LunarCalendarRow> rows = new ArrayList<>();
        // The end date is inclusive, so start == end yields exactly one row.
        for (LocalDate cursor = start; !cursor.isAfter(end); cursor = cursor.plusDays(1)) {
            rows.add(getRow(cursor));
        }
        return Collections.unmodifiableList(rows);
    }

    // ==================== Convenience slicers / 便捷切片 ====================

    /**
     * Returns rows for a solar year. Throws on years outside the lunar data range.
     * <p>按阳历年返回行；超出农历数据范围的年份抛出。</p>
     *
     * @param year solar year within the lunar data range / 农历数据范围内的阳历年
     */
    public List<LunarCalendarRow> getYearRows(int year) {
        // Validation comes before clamping. In the first supported year, the start moves up to the
        // lunar floor while the end stays at Dec 31.
        validateLunarYear(year);
        return getRows(clampStart(LocalDate.of(year, 1, 1)),
                       LocalDate.of(year, 12, 31));
    }

    /**
     * Returns rows for a calendar month.
     * <p>按月返回行；超出农历数据范围的月份抛出。</p>
     */
    public List<LunarCalendarRow> getMonthRows(YearMonth yearMonth) {
        Objects.requireNonNull(yearMonth, "yearMonth must not be null");
        validateLunarYear(yearMonth.getYear());
        // Only the start is clamped. The month end is always yearMonth.atEndOfMonth().
        return getRows(clampStart(yearMonth.atDay(1)), yearMonth.atEndOfMonth());
    }

    /**
     * Convenience for {@link YearMonth#of(int, int)} plus {@link #getMonthRows(YearMonth)}.
     * <p>{@link #getMonthRows(YearMonth)} 的便捷重载。</p>
     */
    public List<LunarCalendarRow> getMonthRows(int year, int month) {
        validateLunarYear(year);
        return getMonthRows(YearMonth.of(year, month));
    }

    /**
     * Returns rows for an ISO week (Monday-Sunday) containing {@code dateInWeek}.
     * Throws when either endpoint of the week is outside the supported range.
     * <p>返回包含 {@code dateInWeek} 的 ISO 周（周一到周日）；任一端点越界时抛出。</p>
     */
    public List<LunarCalendarRow> getWeekRows(LocalDate dateInWeek) {
        Objects.requireNonNull(dateInWeek, "dateInWeek must not be null");
        // This moves within the Monday-based week, e.g. Sunday 2026-05-03 becomes Monday
        // 2026-04-27.
        LocalDate monday = dateInWeek.with(DayOfWeek.MONDAY);
        LocalDate sunday = monday.plusDays(6);
        // There is no clamping here because week views must hold all seven days. A week that
        // crosses either bound throws instead.
        if (monday.isBefore(LUNAR_MIN_SOLAR_DATE) || sunday.isAfter(LUNAR_MAX_SOLAR_DATE)) {
            throw new DateOutOfRangeException("Week " + monday + ".." + sunday
                + " is outside lunar range "
                + LUNAR_MIN_SOLAR_DATE + ".." + LUNAR_MAX_SOLAR_DATE);
        }
        return getRows(monday, sunday);
    }

    // ==================== DailyAlmanac joint / almanac 联合 ====================

    /**
     * Returns the almanac-extended row for {@code date}.
     * <p>返回 {@code date} 的黄历扩展行。</p>
     */
    public AlmanacCalendarRow getAlmanacRow(LocalDate date) {
        Objects.requireNonNull(date, "date must not be null");
        LunarDate lunar = LunarDate.from(date);
        StemBranch dayStemBranch = StemBranch.ofDay(date);
        LunarCalendarRow base = buildRow(date, lunar, dayStemBranch);
        // The almanac reuses the same lunar date and day pillar as the base row, so both halves of
        // the row describe identical values.
        DailyAlmanac almanac = DailyAlmanac.ofPrecomputed(date, lunar, dayStemBranch);
        return new AlmanacCalendarRow(base, almanac);
    }

    /**
     * Almanac range — same shape as {@link #getRows(LocalDate, LocalDate)}.
     * <p>黄历范围版本——形態与 {@link #getRows(LocalDate, LocalDate)} 一致。</p>
     */
    public List<AlmanacCalendarRow> getAlmanacRows(LocalDate start, LocalDate end) {
        Objects.requireNonNull(start, "start must not be null");
        Objects.requireNonNull(end,   "end must not be null");
        if (start.isAfter(end)) {
            throw new IllegalArgumentException("start " + start + " must not be after end " + end);
        }
        checkRangeSize(start, end);
        List<AlmanacCalendarRow> rows = new ArrayList<>();
        for (LocalDate cursor = start; !cursor.isAfter(end); cursor = cursor.plusDays(1)) {
            rows.add(getAlmanacRow(cursor));
        }
        return Collections.unmodifiableList(rows);
    }

    /**
     * Year-level almanac rows.
     * <p>年级黄历行。</p>
     */
    public List<AlmanacCalendarRow> getYearAlmanacRows(int year) {
        validateLunarYear(year);
        return getAlmanacRows(clampStart(LocalDate.of(year, 1, 1)),
                              LocalDate.of(year, 12, 31));
    }

    /**
     * Month-level almanac rows.
     * <p>月级黄历行。</p>
     */
    public List<AlmanacCalendarRow> getMonthAlmanacRows(YearMonth yearMonth) {
        Objects.requireNonNull(yearMonth, "yearMonth must not be null");
        validateLunarYear(yearMonth.getYear());
        return getAlmanacRows(clampStart(yearMonth.atDay(1)), yearMonth.atEndOfMonth());
    }

    public List<AlmanacCalendarRow> getMonthAlmanacRows(int year, int month) {
        validateLunarYear(year);
        return getMonthAlmanacRows(YearMonth.of(year, month));
    }

    /**
     * Week-level almanac rows (Mon..Sun).
     * <p>周级黄历行（周一\u2013周日）。</p>
     */
    public List<AlmanacCalendarRow> getWeekAlmanacRows(LocalDate dateInWeek) {
        Objects.requireNonNull(dateInWeek, "dateInWeek must not be null");
        LocalDate monday = dateInWeek.with(DayOfWeek.MONDAY);
        LocalDate sunday = monday.plusDays(6);
        if (monday.isBefore(LUNAR_MIN_SOLAR_DATE) || sunday.isAfter(LUNAR_MAX_SOLAR_DATE)) {
            throw new DateOutOfRangeException("Week " + monday + ".." + sunday
                + " is outside lunar range "
                + LUNAR_MIN_SOLAR_DATE + ".." + LUNAR_MAX_SOLAR_DATE);
        }
        return getAlmanacRows(monday, sunday);
    }

    // ==================== Aggregate views (MonthAlmanac / YearAlmanac) ====================
    // 聚合视图（MonthAlmanac / YearAlmanac）

    /**
     * Returns the week-level aggregate (Mon..Sun) containing {@code dateInWeek}.
     * Throws when the ISO week touches dates outside the supported range.
     * <p>返回包含 {@code dateInWeek} 的周级聚合；ISO 周跨越支持范围上下界时抛出。</p>
     */
    public WeekAlmanac getWeekAlmanac(LocalDate dateInWeek) {
        Objects.requireNonNull(dateInWeek, "dateInWeek must not be null");
        // getWeekAlmanacRows always returns seven rows or throws, which satisfies WeekAlmanac's
        // size check.
        return WeekAlmanac.of(dateInWeek, getWeekAlmanacRows(dateInWeek));
    }

    /**
     * Returns the month-level aggregate. Built once per call, then successive
     * {@link MonthAlmanac#days} slicing is O(1).
     * <p>返回月级聚合；调用一次后内部 {@link MonthAlmanac#days} 切片是 O(1)。</p>
     */
    public MonthAlmanac getMonthAlmanac(YearMonth yearMonth) {
        Objects.requireNonNull(yearMonth, "yearMonth must not be null");
        validateLunarYear(yearMonth.getYear());
        // 1900-01 edge: only 1900-01-31 (春节) is in the lunar table; the rest
        // of January (1900-01-01..-30) is before the table floor. Surface a
        // precise diagnostic for that month.
        // 1900-01 边界：农历表起点是 1900-01-31（春节）；1900-01-01..-30 不可查，
        // 这里给出诊断。
        if (yearMonth.getYear() == 1900 && yearMonth.getMonthValue() == 1) {
            throw new DateOutOfRangeException(
                "Month aggregate for 1900-01 is unsupported: only 1900-01-31 "
                + "is within the lunar table (春节 of 庚子年). Use "
                + "getAlmanacRow(1900-01-31) for that single day, or request "
                + "1900-02 onwards.");
        }
        // For any supported month other than 1900-01, the clamped start stays the 1st, so the row
        // count equals the month length.
        List<AlmanacCalendarRow> rows = getMonthAlmanacRows(yearMonth);
        // This reports the shape mismatch as an internal state error before MonthAlmanac's
        // constructor would reject it.
        if (rows.size() != yearMonth.lengthOfMonth()) {
            throw new IllegalStateException("Internal: rows.size()=" + rows.size()
                + " != lengthOfMonth=" + yearMonth.lengthOfMonth() + " for " + yearMonth);
        }

        List<SolarTermInfo> termsInMonth = new ArrayList<>(3);
        // Each term's date is computed for this solar year and kept only if it falls inside the
        // requested month.
        for (SolarTerm t : SolarTerm.values()) {
            LocalDate td = t.getDate(yearMonth.getYear());
            if (yearMonth.equals(YearMonth.from(td))) {
                termsInMonth.add(new SolarTermInfo(t, td));
            }
        }

        List<Festival> fests = new ArrayList<>();
        // The key is date plus name, so a festival reported by both the solar and lunar lookups on
        // one day appears once. The same name on different dates is kept twice.
        Set<String> dedup = new HashSet<>();
        for (AlmanacCalendarRow r : rows) {
            LocalDate date = r.date();
            for (Festival f : Festival.getSolarFestivals(date)) {
                if (dedup.add(date + ":" + f.name())) fests.add(f);
            }
            LunarDate ld = r.lunarDate();
            // Lunar festivals are looked up by the row's lunar year, month and day, not by the
            // solar date.
            for (Festival f : Festival.getLunarFestivals(ld.year(), ld.month(), ld.day())) {
                if (dedup.add(date + ":" + f.name())) fests.add(f);
            }
        }
        return new MonthAlmanac(yearMonth, rows, termsInMonth, fests);
    }

    public MonthAlmanac getMonthAlmanac(int year, int month) {
        return getMonthAlmanac(YearMonth.of(year, month));
    }

    /**
     * Returns the year-level aggregate. Built by composing 12
     * {@link #getMonthAlmanac(YearMonth)} calls, so it inherits the joint-range
     * behaviour and exception contract.
     * <p>返回年级聚合；通过 12 次 {@link #getMonthAlmanac(YearMonth)} 调用组装，
     * 因此继承联合日历的范围与异常契约。</p>
     *
     * <p>1900 edge: 1900-01 month aggregate is unsupported (only the 春节 day
     * is in the lunar table; the rest of 庚子年 January is before lunar
     * floor). 1901..2100 are all fully supported.</p>
     * <p>1900 边界：1900-01 月聚合因农历表起点在 1900-01-31（春节）而不可查
     * （庚子年 1-30 日不在表内）；1901..2100 全部完整支持。</p>
     */
    public YearAlmanac getYearAlmanac(int year) {
        validateLunarYear(year);
        // 1900 is rejected before any month is built, because building 1900-01 would throw anyway.
        if (year == 1900) {
            throw new DateOutOfRangeException(
                "Year aggregate for 1900 is unsupported: 1900-01 is partially "
                + "before the lunar table (春节 = 1900-01-31). First "
                + "fully-supported year is 1901. For 1900-02 onwards use "
                + "getMonthAlmanac(1900, m) individually.");
        }
        List<MonthAlmanac> months = new ArrayList<>(12);
        // Months are appended in order from 1 to 12, and YearAlmanac.getMonth(m) depends on that
        // order.
        for (int m = 1; m <= 12; m++) {
            months.add(getMonthAlmanac(year, m));
        }

        // This list must hold exactly 24 entries, or the YearAlmanac constructor throws.
        List<SolarTermInfo> all24 = SolarTerm.ofYear(year);
        StemBranch yearGZ = StemBranch.ofYear(year);
        Zodiac yearZodiac = yearGZ.branch().getZodiac();
        LunarYear ly = LunarYear.of(year);

        List<Festival> fests = new ArrayList<>();
        // The key is name plus type with no date, so a festival that recurs in several months is
        // kept once, at its first occurrence.
        Set<String> dedup = new HashSet<>();
        for (MonthAlmanac ma : months) {
            for (Festival f : ma.festivals()) {
                if (dedup.add(f.name() + "@" + f.type())) fests.add(f);
            }
        }

        return new YearAlmanac(
            year, yearGZ, yearZodiac,
            Year.of(year).isLeap(), ly,
            all24, months, fests);
    }

    // ==================== Internal helpers / 内部助手 ====================

    private static void validateLunarYear(int year) {
        LunarData.requireSupported(year);
    }

    private static LocalDate clampStart(LocalDate start) {
        // Only the start is raised to the lunar floor, and dates after it are returned unchanged.
        return start.isBefore(LUNAR_MIN_SOLAR_DATE) ? LUNAR_MIN_SOLAR_DATE : start;
    }

    private static void checkRangeSize(LocalDate start, LocalDate end) {
        // Adding 1 makes the count inclusive: 2000-01-01..2000-12-31 gives 366. MAX_RANGE_DAYS is
        // 200 × 366 = 73,200.
        long days = ChronoUnit.DAYS.between(start, end) + 1;
        // The comparison is strict, so a range of exactly 73,200 days is accepted.
        if (days > MAX_RANGE_DAYS) {
            throw new IllegalArgumentException("date range too large: "
                + start + ".." + end + " spans " + days + " days, max allowed is "
                + MAX_RANGE_DAYS);
        }
    }

    @Override
    public String toString() {
        return "LunarHolidayCalendar{" + holidayCalendar + "}";
    }
}
