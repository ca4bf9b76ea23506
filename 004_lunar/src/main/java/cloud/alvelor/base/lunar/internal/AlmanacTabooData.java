package cloud.alvelor.base.lunar.internal;

import cloud.alvelor.base.lunar.ganzhi.EarthlyBranch;
import cloud.alvelor.base.lunar.ganzhi.HeavenlyStem;
import com.nlf.calendar.util.LunarUtil;

import java.util.List;

/**
 * The traditional 宜 / 忌 tables, from the lunar engine
 * 传统宜忌表，取自农历引擎
 */
public final class AlmanacTabooData {

    private AlmanacTabooData() {
    }

    /**
     * 宜 of a day | 日宜
     *
     * @param monthBranchIdx month branch index 0 (子) .. 11 | 月支序号 0（子）.. 11
     * @param dayCycleIdx    day cycle index 0 (甲子) .. 59 | 日干支序号 0（甲子）.. 59
     * @return activities, never null | 活动列表，非 null
     */
    public static List<String> getDayRecommends(int monthBranchIdx, int dayCycleIdx) {
        // List.copyOf returns an unmodifiable copy and throws if the engine hands back null.
        return List.copyOf(LunarUtil.getDayYi(monthGanZhi(monthBranchIdx), ganZhi(dayCycleIdx)));
    }

    /**
     * 忌 of a day | 日忌
     *
     * @param monthBranchIdx month branch index 0 (子) .. 11 | 月支序号 0（子）.. 11
     * @param dayCycleIdx    day cycle index 0 (甲子) .. 59 | 日干支序号 0（甲子）.. 59
     * @return activities, never null | 活动列表，非 null
     */
    public static List<String> getDayAvoids(int monthBranchIdx, int dayCycleIdx) {
        return List.copyOf(LunarUtil.getDayJi(monthGanZhi(monthBranchIdx), ganZhi(dayCycleIdx)));
    }

    /**
     * 宜 of an hour | 时宜
     *
     * @param hourBranchIdx hour branch index 0 (子) .. 11 | 时支序号 0（子）.. 11
     * @param dayCycleIdx   day cycle index 0 (甲子) .. 59 | 日干支序号 0（甲子）.. 59
     * @return activities, never null | 活动列表，非 null
     */
    public static List<String> getHourRecommends(int hourBranchIdx, int dayCycleIdx) {
        return List.copyOf(LunarUtil.getTimeYi(ganZhi(dayCycleIdx), hourGanZhi(hourBranchIdx, dayCycleIdx)));
    }

    /**
     * 忌 of an hour | 时忌
     *
     * @param hourBranchIdx hour branch index 0 (子) .. 11 | 时支序号 0（子）.. 11
     * @param dayCycleIdx   day cycle index 0 (甲子) .. 59 | 日干支序号 0（甲子）.. 59
     * @return activities, never null | 活动列表，非 null
     */
    public static List<String> getHourAvoids(int hourBranchIdx, int dayCycleIdx) {
        return List.copyOf(LunarUtil.getTimeJi(ganZhi(dayCycleIdx), hourGanZhi(hourBranchIdx, dayCycleIdx)));
    }

    private static String ganZhi(int cycleIdx) {
        // Expects 0..59. For example, 40 gives stem 0 and branch 4, 甲辰.
        return name(cycleIdx % 10, cycleIdx % 12);
    }

    /** The day lookup reads only the month's branch; any stem of its parity makes a valid pair. */
    private static String monthGanZhi(int monthBranchIdx) {
        // monthBranchIdx % 10 always has the same parity as the branch, so the pair exists in the
        // cycle. For example, 11 gives 乙亥.
        return name(monthBranchIdx % 10, monthBranchIdx);
    }

    /** The hour's stem from the day's stem (五鼠遁), as HourFortune computes it. */
    private static String hourGanZhi(int hourBranchIdx, int dayCycleIdx) {
        // The 子 hour's stem is twice the day stem, mod 10. For example, an 乙 day (1) with 丑 hour
        // (1) gives stem 3 (丁), so 丁丑.
        return name((dayCycleIdx % 10 * 2 + hourBranchIdx) % 10, hourBranchIdx);
    }

    private static String name(int stemIdx, int branchIdx) {
        return HeavenlyStem.values()[stemIdx].getChineseName() + EarthlyBranch.values()[branchIdx].getChineseName();
    }
}
