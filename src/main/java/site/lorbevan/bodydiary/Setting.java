/*
 * Keeps the app's adjustable thresholds and colours as mutable static fields, each with one static
 * getter and one static setter, so every caller in the process reads and writes the same shared
 * values without making an instance. Apart from height and the two warning colours, the fields
 * form fourteen groups of three: a maximum, an upper limit and a lower limit for one measure.
 * Nothing here is stored anywhere, so values last only while the class stays loaded and start
 * again from the initializers below in a fresh process. The fields are plain statics with no locks
 * or volatile, so a write on one thread is not guaranteed to be seen by another.
 */
package site.lorbevan.bodydiary;

import android.graphics.Color;

public class Setting {
    /**
     * An int, unlike most values here, so callers pass whole numbers; setHeight takes any int,
     * zero and negatives included.
     */
    private static int height=170;
    /**
     * Each group lists its max field first, then its upper and lower limits. Every default group
     * keeps lower < upper < max, here 50 < 80 < 100. The setters do not check this order, so a
     * caller that changes one limit must keep it itself. The int literal 100 is widened to float.
     */
    private static float maxTiZhong=100;
    private static float upperLimTiZhong=80;
    private static float lowerLimTiZhong=50;
    /**
     * A whole literal such as 35 widens to float without a suffix, while a fraction such as 24.0
     * needs the f suffix, as on the two limits below.
     */
    private static float maxBMI=35;
    private static float upperLimBMI=24.0f;
    private static float lowerLimBMI=18.5f;
    /**
     * These three maxima and the six limits after them are int, so GaoYa, DiYa and XinLv values
     * are whole numbers only. Their defaults keep 89 < 141 < 200, 59 < 91 < 140 and 59 < 101 <
     * 150.
     */
    private static int maxGaoYa=200;
    private static int maxDiYa=140;
    private static int maxXinLv=150;
    /**
     * Limits for the three int maxima above come in upper, lower pairs, GaoYa first, then DiYa,
     * then XinLv.
     */
    private static int upperLimGaoYa=141;
    private static int lowerLimGaoYa=89;
    private static int upperLimDiYa=91;
    private static int lowerLimDiYa=59;
    private static int upperLimXinLv=101;
    private static int lowerLimXinLv=59;
    /**
     * Color.argb packs alpha, red, green and blue as alpha<<24 | red<<16 | green<<8 | blue, so
     * this default is 0xFFFF2222 and fully opaque. The setter expects a packed int in the same
     * form.
     */
    private static int warningTextColor=Color.argb(255,255,34,34);
    /**
     * The same packing gives 0xFFFFBBBB, also opaque with alpha 255.
     */
    private static int warningAreaColor=Color.argb(255,255,187,187);
    /**
     * From here to the end every group is float and keeps the max, upper, lower order; the
     * defaults here are 3.89 < 6.19 < 12.0.
     */
    private static float maxKongFu=12.0f;
    private static float upperLimKongFu=6.19f;
    private static float lowerLimKongFu=3.89f;
    /**
     * The three CanHou groups share the layout but not the numbers. 1H and 2H both have a max of
     * 15.0 but different limits (12.7 and 6.7 against 11.0 and 5.0), and 3H uses 12.0, 9.9 and
     * 4.4.
     */
    private static float maxCanHou1H=15.0f;
    private static float upperLimCanHou1H=12.7f;
    private static float lowerLimCanHou1H=6.7f;
    private static float maxCanHou2H=15.0f;
    private static float upperLimCanHou2H=11.0f;
    private static float lowerLimCanHou2H=5.0f;
    private static float maxCanHou3H=12.0f;
    private static float upperLimCanHou3H=9.9f;
    private static float lowerLimCanHou3H=4.4f;
    /**
     * The upper limit 12.7 matches upperLimCanHou1H and the lower limit 3.89 matches
     * lowerLimKongFu. They are separate fields, so changing those does not move these.
     */
    private static float maxXueTangQiTa=15.0f;
    private static float upperLimXueTangQiTa=12.7f;
    private static float lowerLimXueTangQiTa=3.89f;
    /**
     * Defaults keep 2.8 < 5.17 < 7.0.
     */
    private static float maxDanGuChun=7.0f;
    private static float upperLimDanGuChun=5.17f;
    private static float lowerLimDanGuChun=2.8f;
    /**
     * Both this group and the GaoMiDu group default their max to 3.0, but each is its own field
     * and can be set on its own.
     */
    private static float maxGanYouSanZhi=3.0f;
    private static float upperLimGanYouSanZhi=1.7f;
    private static float lowerLimGanYouSanZhi=0.56f;
    private static float maxGaoMiDu=3.0f;
    private static float upperLimGaoMiDu=1.55f;
    private static float lowerLimGaoMiDu=0.91f;
    private static float maxDiMiDu=4.0f;
    private static float upperLimDiMiDu=3.12f;
    /**
     * The only lower limit that defaults to 0.0, so with the default only a negative value falls
     * below it.
     */
    private static float lowerLimDiMiDu=0.0f;

    /**
     * Returns whatever the last setHeight call stored, from any caller, or 170 if none has run.
     */
    public static int getHeight() {
        return height;
    }

    /**
     * No range check and no notice to readers; the last write wins because all callers share this
     * one field.
     */
    public static void setHeight(int height) {
        Setting.height = height;
    }

    public static float getMaxTiZhong() {
        return maxTiZhong;
    }

    public static void setMaxTiZhong(float maxTiZhong) {
        Setting.maxTiZhong = maxTiZhong;
    }

    public static float getUpperLimTiZhong() {
        return upperLimTiZhong;
    }

    public static void setUpperLimTiZhong(float upperLimTiZhong) {
        Setting.upperLimTiZhong = upperLimTiZhong;
    }

    public static float getLowerLimTiZhong() {
        return lowerLimTiZhong;
    }

    public static void setLowerLimTiZhong(float lowerLimTiZhong) {
        Setting.lowerLimTiZhong = lowerLimTiZhong;
    }

    public static float getMaxBMI() {
        return maxBMI;
    }

    public static void setMaxBMI(float maxBMI) {
        Setting.maxBMI = maxBMI;
    }

    public static float getUpperLimBMI() {
        return upperLimBMI;
    }

    public static void setUpperLimBMI(float upperLimBMI) {
        Setting.upperLimBMI = upperLimBMI;
    }

    public static float getLowerLimBMI() {
        return lowerLimBMI;
    }

    public static void setLowerLimBMI(float lowerLimBMI) {
        Setting.lowerLimBMI = lowerLimBMI;
    }

    public static int getMaxGaoYa() {
        return maxGaoYa;
    }

    public static void setMaxGaoYa(int maxGaoYa) {
        Setting.maxGaoYa = maxGaoYa;
    }

    public static int getMaxDiYa() {
        return maxDiYa;
    }

    public static void setMaxDiYa(int maxDiYa) {
        Setting.maxDiYa = maxDiYa;
    }

    public static int getMaxXinLv() {
        return maxXinLv;
    }

    public static void setMaxXinLv(int maxXinLv) {
        Setting.maxXinLv = maxXinLv;
    }

    public static int getUpperLimGaoYa() {
        return upperLimGaoYa;
    }

    public static void setUpperLimGaoYa(int upperLimGaoYa) {
        Setting.upperLimGaoYa = upperLimGaoYa;
    }

    public static int getLowerLimGaoYa() {
        return lowerLimGaoYa;
    }

    public static void setLowerLimGaoYa(int lowerLimGaoYa) {
        Setting.lowerLimGaoYa = lowerLimGaoYa;
    }

    public static int getUpperLimDiYa() {
        return upperLimDiYa;
    }

    public static void setUpperLimDiYa(int upperLimDiYa) {
        Setting.upperLimDiYa = upperLimDiYa;
    }

    public static int getLowerLimDiYa() {
        return lowerLimDiYa;
    }

    public static void setLowerLimDiYa(int lowerLimDiYa) {
        Setting.lowerLimDiYa = lowerLimDiYa;
    }

    public static int getUpperLimXinLv() {
        return upperLimXinLv;
    }

    public static void setUpperLimXinLv(int upperLimXinLv) {
        Setting.upperLimXinLv = upperLimXinLv;
    }

    public static int getLowerLimXinLv() {
        return lowerLimXinLv;
    }

    public static void setLowerLimXinLv(int lowerLimXinLv) {
        Setting.lowerLimXinLv = lowerLimXinLv;
    }

    /**
     * Returns a packed ARGB colour value, not a resource id.
     */
    public static int getWarningTextColor() {
        return warningTextColor;
    }

    public static void setWarningTextColor(int warningTextColor) {
        Setting.warningTextColor = warningTextColor;
    }

    public static int getWarningAreaColor() {
        return warningAreaColor;
    }

    public static void setWarningAreaColor(int warningAreaColor) {
        Setting.warningAreaColor = warningAreaColor;
    }

    public static float getMaxKongFu() {
        return maxKongFu;
    }

    public static void setMaxKongFu(float maxKongFu) {
        Setting.maxKongFu = maxKongFu;
    }

    public static float getUpperLimKongFu() {
        return upperLimKongFu;
    }

    public static void setUpperLimKongFu(float upperLimKongFu) {
        Setting.upperLimKongFu = upperLimKongFu;
    }

    public static float getLowerLimKongFu() {
        return lowerLimKongFu;
    }

    public static void setLowerLimKongFu(float lowerLimKongFu) {
        Setting.lowerLimKongFu = lowerLimKongFu;
    }

    public static float getMaxCanHou1H() {
        return maxCanHou1H;
    }

    public static void setMaxCanHou1H(float maxCanHou1H) {
        Setting.maxCanHou1H = maxCanHou1H;
    }

    public static float getUpperLimCanHou1H() {
        return upperLimCanHou1H;
    }

    public static void setUpperLimCanHou1H(float upperLimCanHou1H) {
        Setting.upperLimCanHou1H = upperLimCanHou1H;
    }

    public static float getLowerLimCanHou1H() {
        return lowerLimCanHou1H;
    }

    public static void setLowerLimCanHou1H(float lowerLimCanHou1H) {
        Setting.lowerLimCanHou1H = lowerLimCanHou1H;
    }

    public static float getMaxCanHou2H() {
        return maxCanHou2H;
    }

    public static void setMaxCanHou2H(float maxCanHou2H) {
        Setting.maxCanHou2H = maxCanHou2H;
    }

    public static float getUpperLimCanHou2H() {
        return upperLimCanHou2H;
    }

    public static void setUpperLimCanHou2H(float upperLimCanHou2H) {
        Setting.upperLimCanHou2H = upperLimCanHou2H;
    }

    public static float getLowerLimCanHou2H() {
        return lowerLimCanHou2H;
    }

    public static void setLowerLimCanHou2H(float lowerLimCanHou2H) {
        Setting.lowerLimCanHou2H = lowerLimCanHou2H;
    }

    public static float getMaxCanHou3H() {
        return maxCanHou3H;
    }

    public static void setMaxCanHou3H(float maxCanHou3H) {
        Setting.maxCanHou3H = maxCanHou3H;
    }

    public static float getUpperLimCanHou3H() {
        return upperLimCanHou3H;
    }

    public static void setUpperLimCanHou3H(float upperLimCanHou3H) {
        Setting.upperLimCanHou3H = upperLimCanHou3H;
    }

    public static float getLowerLimCanHou3H() {
        return lowerLimCanHou3H;
    }

    public static void setLowerLimCanHou3H(float lowerLimCanHou3H) {
        Setting.lowerLimCanHou3H = lowerLimCanHou3H;
    }

    public static float getMaxXueTangQiTa() {
        return maxXueTangQiTa;
    }

    public static void setMaxXueTangQiTa(float maxXueTangQiTa) {
        Setting.maxXueTangQiTa = maxXueTangQiTa;
    }

    public static float getUpperLimXueTangQiTa() {
        return upperLimXueTangQiTa;
    }

    public static void setUpperLimXueTangQiTa(float upperLimXueTangQiTa) {
        Setting.upperLimXueTangQiTa = upperLimXueTangQiTa;
    }

    public static float getLowerLimXueTangQiTa() {
        return lowerLimXueTangQiTa;
    }

    public static void setLowerLimXueTangQiTa(float lowerLimXueTangQiTa) {
        Setting.lowerLimXueTangQiTa = lowerLimXueTangQiTa;
    }

    public static float getMaxDanGuChun() {
        return maxDanGuChun;
    }

    public static void setMaxDanGuChun(float maxDanGuChun) {
        Setting.maxDanGuChun = maxDanGuChun;
    }

    public static float getUpperLimDanGuChun() {
        return upperLimDanGuChun;
    }

    public static void setUpperLimDanGuChun(float upperLimDanGuChun) {
        Setting.upperLimDanGuChun = upperLimDanGuChun;
    }

    public static float getLowerLimDanGuChun() {
        return lowerLimDanGuChun;
    }

    public static void setLowerLimDanGuChun(float lowerLimDanGuChun) {
        Setting.lowerLimDanGuChun = lowerLimDanGuChun;
    }

    public static float getMaxGanYouSanZhi() {
        return maxGanYouSanZhi;
    }

    public static void setMaxGanYouSanZhi(float maxGanYouSanZhi) {
        Setting.maxGanYouSanZhi = maxGanYouSanZhi;
    }

    public static float getUpperLimGanYouSanZhi() {
        return upperLimGanYouSanZhi;
    }

    public static void setUpperLimGanYouSanZhi(float upperLimGanYouSanZhi) {
        Setting.upperLimGanYouSanZhi = upperLimGanYouSanZhi;
    }

    public static float getLowerLimGanYouSanZhi() {
        return lowerLimGanYouSanZhi;
    }

    public static void setLowerLimGanYouSanZhi(float lowerLimGanYouSanZhi) {
        Setting.lowerLimGanYouSanZhi = lowerLimGanYouSanZhi;
    }

    public static float getMaxGaoMiDu() {
        return maxGaoMiDu;
    }

    public static void setMaxGaoMiDu(float maxGaoMiDu) {
        Setting.maxGaoMiDu = maxGaoMiDu;
    }

    public static float getUpperLimGaoMiDu() {
        return upperLimGaoMiDu;
    }

    public static void setUpperLimGaoMiDu(float upperLimGaoMiDu) {
        Setting.upperLimGaoMiDu = upperLimGaoMiDu;
    }

    public static float getLowerLimGaoMiDu() {
        return lowerLimGaoMiDu;
    }

    public static void setLowerLimGaoMiDu(float lowerLimGaoMiDu) {
        Setting.lowerLimGaoMiDu = lowerLimGaoMiDu;
    }

    public static float getMaxDiMiDu() {
        return maxDiMiDu;
    }

    public static void setMaxDiMiDu(float maxDiMiDu) {
        Setting.maxDiMiDu = maxDiMiDu;
    }

    public static float getUpperLimDiMiDu() {
        return upperLimDiMiDu;
    }

    public static void setUpperLimDiMiDu(float upperLimDiMiDu) {
        Setting.upperLimDiMiDu = upperLimDiMiDu;
    }

    public static float getLowerLimDiMiDu() {
        return lowerLimDiMiDu;
    }

    /**
     * Like every setter here, this only assigns the field. Anything that kept an earlier getter
     * result keeps the old value until it reads again.
     */
    public static void setLowerLimDiMiDu(float lowerLimDiMiDu) {
        Setting.lowerLimDiMiDu = lowerLimDiMiDu;
    }
}
