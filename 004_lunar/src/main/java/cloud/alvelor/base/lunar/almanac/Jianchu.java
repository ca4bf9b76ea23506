package cloud.alvelor.base.lunar.almanac;

import cloud.alvelor.base.lunar.ganzhi.EarthlyBranch;
import cloud.alvelor.base.lunar.ganzhi.StemBranch;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

/**
 * Jianchu (建除十二神) enumeration
 * 建除十二神枚举
 *
 * <p>The twelve almanac gods (建除十二神) that steer daily fortune.
 * Each has a chineseName and associated good/bad activities.</p>
 * <p>建除十二神——主导日综合吉凶的十二建神。每个神名关联宜忌活动</p>
 *
 * <p>Based on standard almanac vocabulary (建除十二神).</p>
 * <p>基于标准黄历词汇（建除十二神）</p>
 */
public enum Jianchu {

    /**
     * Order matters: ofDay indexes values() by (day branch − month branch) mod 12. JIAN therefore
     * falls on the day whose branch equals the month branch, and the others follow in declaration
     * order.
     */
    JIAN("建",
            List.of("祭祀", "上官", "入学", "求嗣", "出行"),
            List.of("动土", "破土", "斩草")),
    CHU("除",
            List.of("祭祀", "解除", "求医", "出行", "扫舍"),
            List.of("嫁娶", "入宅", "栽种")),
    MAN("满",
            List.of("祭祀", "进人口", "经络", "开市", "立券"),
            List.of("嫁娶", "服药", "安葬")),
    PING("平",
            List.of("修饰垣墙", "平治道涂"),
            List.of("祈福", "求嗣", "出行", "婚姻")),
    DING("定",
            List.of("冠笄", "嫁娶", "上梁", "安床"),
            List.of("出行", "求医", "诉讼")),
    ZHI("执",
            List.of("捕捉", "祭祀", "祈福", "求嗣"),
            List.of("开市", "移徙", "出行")),
    PO("破",
            List.of("求医", "破屋"),
            List.of("嫁娶", "安床", "祭祀", "出行", "诸事不宜")),
    WEI("危",
            List.of("安床", "祭祀"),
            List.of("出行", "登山", "乘船", "迁徙")),
    CHENG("成",
            List.of("祭祀", "祈福", "嫁娶", "入学", "求嗣", "开市"),
            List.of("诉讼")),
    SHOU("收",
            List.of("进人口", "纳财", "捕捉", "纳畜"),
            List.of("出行", "安葬", "开市")),
    KAI("开",
            List.of("祭祀", "祈福", "求嗣", "上官", "入学", "修造"),
            List.of("安葬", "嫁娶", "伐木")),
    BI("闭",
            List.of("筑堤", "埋穴", "建仓"),
            List.of("嫁娶", "出行", "开市", "求医"));

    private final String chineseName;
    private final List<String> good;
    private final List<String> bad;

    Jianchu(String chineseName, List<String> good, List<String> bad) {
        this.chineseName = chineseName;
        // Stored without copying. The List.of lists are unmodifiable, so getGood and getBad can
        // return them directly.
        this.good = good;
        this.bad = bad;
    }

    /**
     * Chinese name of the almanac god | 建除神中文名称
     *
     * @return Chinese name | 中文名称
     */
    public String getChineseName() {
        return chineseName;
    }

    /**
     * Suitable (good) activities for this god's day | 宜：此日宜做的事
     *
     * @return list of suitable activities | 宜的活动列表
     */
    public List<String> getGood() {
        return good;
    }

    /**
     * Unsuitable (bad) activities for this god's day | 忌：此日不宜做的事
     *
     * @return list of unsuitable activities | 忌的活动列表
     */
    public List<String> getBad() {
        return bad;
    }

    /**
     * Whether this is a break day (破日) | 是否为破日
     *
     * @return true if break day | true 如果是破日
     */
    public boolean isBreakDay() {
        return this == PO;
    }

    /**
     * Compute the 建除十二神 for the given date
     * 计算指定日期的建除十二神
     *
     * <p>The base earthly branch is the month's earthly branch (月建), and the target earthly branch is the
     * day's earthly branch (日支). The resulting offset determines which of the twelve
     * almanac gods governs the day.</p>
     * <p>基地支为月支（月建），目标地支为日支（日支），结果偏移量决定当日建除十二神</p>
     *
     * @param date the solar date | 公历日期
     * @return the corresponding Jianchu | 对应的建除神
     * @throws NullPointerException if date is null
     */
    public static Jianchu ofDay(LocalDate date) {
        Objects.requireNonNull(date, "date must not be null");
        EarthlyBranch monthEarthlyBranch = StemBranch.ofMonth(date).branch();
        EarthlyBranch dayEarthlyBranch = StemBranch.ofDay(date).branch();
        // floorMod wraps negative differences into 0–11. Example: month ordinal 2 with day ordinal
        // 8 gives 6, PO; with day ordinal 0 it gives −2, which wraps to 10, KAI.
        int diff = Math.floorMod(dayEarthlyBranch.ordinal() - monthEarthlyBranch.ordinal(), 12);
        return values()[diff];
    }
}
