/*
 * Holds one blood pressure reading as date and time strings plus boxed high, low and rate values,
 * with plain getters and setters.
 */
package site.lorbevan.bodydiary.xueya;

/**
 * One blood pressure record; a value that was not entered stays null.
 */
public class XueYaItem {
    private String record_date;
    private String record_time;
    /**
     * Boxed so that null can mark a value left out; callers must check for null before unboxing.
     */
    private Integer high;
    private Integer low;
    private Integer rate;

    public String getRecordDate() {
        return record_date;
    }

    public void setRecordDate(String date) {
        this.record_date = date;
    }

    public String getRecordTime() {
        return record_time;
    }

    public void setRecordTime(String time) {
        this.record_time = time;
    }

    /**
     * Joins date and time with one space; a field never set appears as the text null, so a date
     * with no time gives the date followed by " null".
     */
    public String getRecordDateTime() {
        return record_date + " " + record_time;
    }

    public Integer getHigh() {
        return high;
    }

    public void setHigh(Integer high) {
        this.high = high;
    }

    public Integer getLow() {
        return low;
    }

    public void setLow(Integer low) {
        this.low = low;
    }

    public Integer getRate() {
        return rate;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }
}
