/*
 * Holds one XueTang record: its date and time strings, the reading, a time-type code and a memo.
 * outOfRange selects the lower and upper limits from Setting that match the time type and tests
 * the reading against them.
 */
package site.lorbevan.bodydiary.xuetang;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.Setting;

public class XueTangItem {
    /**
     * Date and time are kept as separate strings. getRecordDateTime joins them with one space, for
     * example a date and "08:30" become "<date> 08:30".
     */
    private String record_date;
    private String record_time;
    private Float xueTang;
    /**
     * Compared against the codes of Common.XueTangTime in outOfRange.
     */
    private int timeType;
    private String memo;

    public String getRecordDate() {
        return this.record_date;
    }
    public void setRecordDate(String date) {
        this.record_date = date;
    }
    public String getRecordTime() {
        return this.record_time;
    }
    public void setRecordTime(String time) {
        this.record_time = time;
    }
    public String getRecordDateTime() {
        return this.record_date + " " + this.record_time;
    }
    public Float getXueTang() {
        return xueTang;
    }
    public void setXueTang(Float xueTang) {
        this.xueTang = xueTang;
    }
    public int getTimeType() {
        return timeType;
    }
    public void setTimeType(int type) {
        timeType = type;
    }
    public String getMemo() {
        return this.memo;
    }
    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Both limits are inclusive: a reading equal to the upper or lower limit counts as out of
     * range. For example, with an upper limit of 7.0, a reading of 7.0 returns true. A code
     * matching no time type returns false. For a matched type, xueTang must be non-null, or
     * unboxing it throws a NullPointerException.
     */
    public boolean outOfRange() {
        if(timeType == Common.XueTangTime.KONGFU.getCode()) {
            return xueTang.floatValue() >= Setting.getUpperLimKongFu()
                    || xueTang.floatValue() <= Setting.getLowerLimKongFu();
        } else if(timeType == Common.XueTangTime.CANHOU1H.getCode()) {
            return xueTang.floatValue() >= Setting.getUpperLimCanHou1H()
                    || xueTang.floatValue() <= Setting.getLowerLimCanHou1H();
        } else if(timeType == Common.XueTangTime.CANHOU2H.getCode()) {
            return xueTang.floatValue() >= Setting.getUpperLimCanHou2H()
                    || xueTang.floatValue() <= Setting.getLowerLimCanHou2H();
        } else if(timeType == Common.XueTangTime.CANHOU3H.getCode()) {
            return xueTang.floatValue() >= Setting.getUpperLimCanHou3H()
                    || xueTang.floatValue() <= Setting.getLowerLimCanHou3H();
        } else if(timeType == Common.XueTangTime.QITA.getCode()) {
            return xueTang.floatValue() >= Setting.getUpperLimXueTangQiTa()
                    || xueTang.floatValue() <= Setting.getLowerLimXueTangQiTa();
        }
        return false;
    }
}
