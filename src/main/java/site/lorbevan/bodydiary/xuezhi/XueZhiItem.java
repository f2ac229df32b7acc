/*
 * Holds one record: its date as text plus four boxed Float readings, any of which may be null. No
 * setter checks its input.
 */
package site.lorbevan.bodydiary.xuezhi;

public class XueZhiItem {
    /**
     * ListFragment shows this value in its date field and uses it as the anchor for "before" and
     * "after" loads.
     */
    private String record_date;
    private Float danGuChun;
    private Float ganYouSanZhi;
    private Float gaoMiDu;
    private Float diMiDu;

    public String getRecordDate() {
        return record_date;
    }

    public void setRecordDate(String recordDate) {
        record_date = recordDate;
    }

    public Float getDanGuChun() {
        return danGuChun;
    }

    public void setDanGuChun(Float danGuChun) {
        this.danGuChun = danGuChun;
    }

    public Float getGanYouSanZhi() {
        return ganYouSanZhi;
    }

    public void setGanYouSanZhi(Float ganYouSanZhi) {
        this.ganYouSanZhi = ganYouSanZhi;
    }

    public Float getGaoMiDu() {
        return gaoMiDu;
    }

    public void setGaoMiDu(Float gaoMiDu) {
        this.gaoMiDu = gaoMiDu;
    }

    public Float getDiMiDu() {
        return diMiDu;
    }

    public void setDiMiDu(Float diMiDu) {
        this.diMiDu = diMiDu;
    }
}
