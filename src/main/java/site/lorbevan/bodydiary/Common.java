package site.lorbevan.bodydiary;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats, the date range and the blood sugar time types shared by all record screens.
 */
public class Common {
    public static final DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final DateFormat fmtTime = new SimpleDateFormat("HH:mm", Locale.US);

    public static String today() {
        return fmtDate.format(new Date());
    }

    /**
     * 2000-01-01, the earliest date the pickers and charts go back to.
     */
    public static Calendar getMinDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000, Calendar.JANUARY, 1);
        return c;
    }

    /**
     * Returns null for empty or non-numeric text.
     */
    public static Float parseFloatValue(String s) {
        try {
            return Float.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public enum XueTangTime {
        KONGFU(1, "空腹"),
        CANHOU1H(2, "餐后1小时"),
        CANHOU2H(3, "餐后2小时"),
        CANHOU3H(4, "餐后3小时"),
        QITA(5, "其他");

        private final int code;
        private final String name;

        XueTangTime(int code, String name) {
            this.code = code;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}
