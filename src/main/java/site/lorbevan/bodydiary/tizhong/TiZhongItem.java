/*
 * Holds one record as separate date and time strings plus a nullable Float value, with no checks
 * on any of them.
 */
package site.lorbevan.bodydiary.tizhong;

public class TiZhongItem {
    private String record_date;
    private String record_time;
    private Float tizhong;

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

    public String getRecordDateTime() {
        // Joins the date and time with one space, giving "yyyy-MM-dd HH:mm" when the parts have
        // those shapes; a null part shows as "null".
        return record_date + " " + record_time;
    }

    public Float getTiZhong() {
        return tizhong;
    }

    public void setTiZhong(Float tizhong) {
        this.tizhong = tizhong;
    }

}
