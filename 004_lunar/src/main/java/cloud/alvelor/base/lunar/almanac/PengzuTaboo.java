package cloud.alvelor.base.lunar.almanac;

import cloud.alvelor.base.lunar.ganzhi.EarthlyBranch;
import cloud.alvelor.base.lunar.ganzhi.HeavenlyStem;
import cloud.alvelor.base.lunar.ganzhi.StemBranch;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Peng Zu's 100 taboos based on Heavenly Stems and Earthly Branches.
 * 彭祖百忌 -- 根据天干地支的日忌项.
 *
 * @param stemTaboo   taboo for the heavenly stem 天干忌项
 * @param branchTaboo taboo for the earthly branch 地支忌项
 *
 */

public record PengzuTaboo(String stemTaboo, String branchTaboo) {

    /**
     * Looked up by HeavenlyStem.ordinal() in ofStemBranch, so this holds ten entries in the stem
     * enum's declaration order. Reordering either side pairs a day with the wrong taboo and fails
     * no check.
     */
    private static final String[] STEM_TABOOS = {
        "甲不开仓 财物耗散",      // JIA
        "乙不栽植 千株不长",      // YI
        "丙不修灶 必见灾殃",      // BING
        "丁不剃头 头必生疮",      // DING
        "戊不受田 田主不祥",      // WU
        "己不破券 二比并亡",      // JI
        "庚不经络 织机虚张",      // GENG
        "辛不合酱 主人不尝",      // XIN
        "壬不汲水 更难提防",      // REN
        "癸不词讼 理弱敌强"       // GUI
    };

    /**
     * Looked up by EarthlyBranch.ordinal(), so this holds twelve entries in the branch enum's
     * declaration order. A constant added past the end throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] BRANCH_TABOOS = {
        "子不问卜 自惹祸殃",      // ZI
        "丑不冠带 主不还乡",      // CHOU
        "寅不祭祀 神鬼不尝",      // YIN
        "卯不穿井 水泉不香",      // MAO
        "辰不哭泣 必主重丧",      // CHEN
        "巳不远行 财物伏藏",      // SI
        "午不苫盖 屋主更张",      // WU
        "未不服药 毒气入肠",      // WEI
        "申不安床 鬼祟入房",      // SHEN
        "酉不会客 醉坐颠狂",      // YOU
        "戌不吃犬 作怪上床",      // XU
        "亥不嫁娶 不利新郎"       // HAI
    };

    /**
     * Canonical constructor with null-check validation.
     * 带空值校验的规范构造器
     *
     * @param stemTaboo   taboo for the heavenly stem 天干忌项
     * @param branchTaboo taboo for the earthly branch 地支忌项
     */
    public PengzuTaboo {
        // The constructor is public, so any text may be passed in. Only null is rejected; empty
        // strings are kept as they are.
        Objects.requireNonNull(stemTaboo, "stemTaboo must not be null");
        Objects.requireNonNull(branchTaboo, "branchTaboo must not be null");
    }

    /**
     * Get Peng Zu taboo for a date.
     * 根据日期获取彭祖百忌
     *
     * @param date the date | 日期
     * @return Peng Zu taboo entry | 彭祖百忌条目
     * @throws NullPointerException if date is null | date为null时抛出
     */
    public static PengzuTaboo ofDay(LocalDate date) {
        Objects.requireNonNull(date, "date must not be null");
        // Uses the day pillar, not the month or year one. Both halves of the taboo come from the
        // same pillar.
        StemBranch gz = StemBranch.ofDay(date);
        return ofStemBranch(gz.stem(), gz.branch());
    }

    /**
     * Get Peng Zu taboo by stem and branch directly.
     * 根据天干地支直接获取彭祖百忌
     *
     * @param stem   heavenly stem | 天干
     * @param branch earthly branch | 地支
     * @return Peng Zu taboo entry | 彭祖百忌条目
     * @throws NullPointerException if stem or branch is null | stem或branch为null时抛出
     */
    public static PengzuTaboo ofStemBranch(HeavenlyStem stem, EarthlyBranch branch) {
        Objects.requireNonNull(stem, "stem must not be null");
        Objects.requireNonNull(branch, "branch must not be null");
        return new PengzuTaboo(STEM_TABOOS[stem.ordinal()], BRANCH_TABOOS[branch.ordinal()]);
    }
}
