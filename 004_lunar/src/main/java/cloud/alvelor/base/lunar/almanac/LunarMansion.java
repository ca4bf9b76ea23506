package cloud.alvelor.base.lunar.almanac;

import cloud.alvelor.base.lunar.ganzhi.EarthlyBranch;
import cloud.alvelor.base.lunar.ganzhi.StemBranch;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Lunar mansion (二十八宿) enumeration
 * 二十八星宿枚举
 *
 * <p>The 28 lunar mansions of Chinese astronomy.
 * Each mansion has a chineseName, a weekday element, an animal, a group (四象), and fortune indicator.</p>
 * <p>中国星象学中的二十八星宿。每颗星宿包含中文名、星期五行、动物、所属四象及吉凶标记</p>
 *
 * <p>Based on standard 二十八宿 reference tables.</p>
 * <p>基于标准二十八宿参考表</p>
 */
public enum LunarMansion {

    // 东方 (Qing Long / Azure Dragon)
    JIAO("角", "木", "蛟", Group.QING_LONG, true),
    KANG("亢", "金", "龙", Group.QING_LONG, false),
    DI("氐", "土", "貉", Group.QING_LONG, false),
    FANG("房", "日", "兔", Group.QING_LONG, true),
    XIN("心", "月", "狐", Group.QING_LONG, false),
    WEI_TAIL("尾", "火", "虎", Group.QING_LONG, true),
    JI("箕", "水", "豹", Group.QING_LONG, true),
    // 北方 (Xuan Wu / Black Tortoise)
    DOU("斗", "木", "獬", Group.XUAN_WU, true),
    NIU("牛", "金", "牛", Group.XUAN_WU, false),
    NV("女", "土", "蝠", Group.XUAN_WU, false),
    XU("虚", "日", "鼠", Group.XUAN_WU, false),
    WEI_DANGER("危", "月", "燕", Group.XUAN_WU, false),
    SHI("室", "火", "猪", Group.XUAN_WU, true),
    BI_WALL("壁", "水", "貐", Group.XUAN_WU, true),
    // 西方 (Bai Hu / White Tiger)
    KUI("奎", "木", "狼", Group.BAI_HU, false),
    LOU("娄", "金", "狗", Group.BAI_HU, true),
    WEI_STOMACH("胃", "土", "雉", Group.BAI_HU, true),
    MAO("昴", "日", "鸡", Group.BAI_HU, false),
    BI_END("毕", "月", "乌", Group.BAI_HU, true),
    ZI("觜", "火", "猴", Group.BAI_HU, false),
    SHEN("参", "水", "猿", Group.BAI_HU, true),
    // 南方 (Zhu Que / Vermillion Bird)
    JING("井", "木", "犴", Group.ZHU_QUE, true),
    GUI("鬼", "金", "羊", Group.ZHU_QUE, false),
    LIU("柳", "土", "獐", Group.ZHU_QUE, false),
    XING("星", "日", "马", Group.ZHU_QUE, false),
    ZHANG("张", "月", "鹿", Group.ZHU_QUE, true),
    YI("翼", "火", "蛇", Group.ZHU_QUE, false),
    ZHEN("轸", "水", "蚓", Group.ZHU_QUE, true);

    /**
     * Group (四象) the mansion belongs to.
     * 二十八宿所属的四象分组
     */
    public enum Group {
        QING_LONG("青龙"),
        XUAN_WU("玄武"),
        BAI_HU("白虎"),
        ZHU_QUE("朱雀");

        private final String chineseName;

        Group(String chineseName) {
            this.chineseName = chineseName;
        }

        /**
         * Chinese name of the group | 四象中文名称
         *
         * @return Chinese name | 中文名称
         */
        public String getChineseName() { return chineseName; }
    }

    private final String chineseName;
    private final String weekdayElement;
    private final String animal;
    private final Group group;
    private final boolean auspicious;

    /**
     * weekdayElement and animal are plain strings rather than enums; getFullName joins them after
     * the name.
     */
    LunarMansion(String chineseName, String weekdayElement, String animal, Group group, boolean auspicious) {
        this.chineseName = chineseName;
        this.weekdayElement = weekdayElement;
        this.animal = animal;
        this.group = group;
        this.auspicious = auspicious;
    }

    /**
     * Chinese name of the lunar mansion | 二十八宿中文名称
     *
     * @return Chinese name | 中文名称
     */
    public String getChineseName() { return chineseName; }

    /**
     * The element of the weekday (星期) it governs | 主导的星期五行
     *
     * @return weekday element name | 星期五行名称
     */
    public String getWeekdayElement() { return weekdayElement; }

    /**
     * The animal associated with this mansion | 二十八宿对应动物
     *
     * @return animal chineseName | 动物中文名称
     */
    public String getAnimal() { return animal; }

    /**
     * The four-symbols group (四象) this mansion belongs to | 所属四象
     *
     * @return the group | 所属分组
     */
    public Group getGroup() { return group; }

    /**
     * Whether this mansion is auspicious | 是否吉宿
     *
     * @return true if auspicious | true 如果吉宿
     */
    public boolean isAuspicious() { return auspicious; }

    /**
     * Get the full name including weekday element and animal
     * 获取完整名称（含星期五行和动物）
     *
     * @return full name | 完整名称
     */
    public String getFullName() {
        // Example: JIAO gives 角 + 木 + 蛟 = 角木蛟.
        return chineseName + weekdayElement + animal;
    }

    /**
     * Compute the lunar mansion for the given date
     * 计算指定日期的二十八宿
     *
     * <p>Looked up in a table by the day branch ordinal modulo 4 and the weekday.</p>
     * <p>按日支序号模 4 与星期查表</p>
     *
     * @param date the solar date | 公历日期
     * @return the corresponding lunar mansion | 对应的二十八宿
     * @throws NullPointerException if date is null
     */
    public static LunarMansion ofDay(LocalDate date) {
        // Only the day branch ordinal mod 4 and the weekday are used. Constant order plays no
        // part, because XIU_TABLE refers to the mansions by name.
        Objects.requireNonNull(date, "date must not be null");
        EarthlyBranch dayEarthlyBranch = StemBranch.ofDay(date).branch();
        int week = date.getDayOfWeek().getValue() % 7; // Mon=1…Sun=0
        // Branch ordinals 1, 5 and 9 share row 1. Example: ordinal 9 on a Wednesday (getValue 3)
        // gives XIU_TABLE[1][3], ZHEN.
        int group = dayEarthlyBranch.ordinal() % 4;
        // The 4 × 7 table holds each of the 28 mansions exactly once, so every (row, weekday) pair
        // maps to a distinct mansion. Keep that property when editing a row.
        return XIU_TABLE[group][week];
    }

    // Table: [dayBranch % 4][dayOfWeek % 7] (Sun=0, Mon=1..Sat=6)
    private static final LunarMansion[][] XIU_TABLE = {
            // Sunday(0) Monday(1) Tuesday(2) Wednesday(3) Thursday(4) Friday(5) Saturday(6)
            {XU,     BI_END,  YI,     JI,     KUI,    GUI,    DI   }, // group 0
            {FANG,   WEI_DANGER, ZI,    ZHEN,   DOU,    LOU,    LIU  }, // group 1
            {XING,   XIN,     SHI,    SHEN,   JIAO,   NIU,    WEI_STOMACH}, // group 2
            {MAO,    ZHANG,   WEI_TAIL, BI_WALL, JING,   KANG,   NV   }, // group 3
    };
}
