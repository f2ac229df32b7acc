/*
 * Draws a line chart of readings over a window of dayCount days starting at startDate, with a
 * value step read from a styled attribute. Callers set maxY and the upper and lower limits first.
 * setData then stores the window and parallel lists of "date time" strings and values, and
 * triggers a redraw. onDraw moves the origin to the bottom-left of the plot and draws the axes,
 * shaded bands outside the limits, value and day ticks, date labels for 1-, 7- or 30-day windows,
 * and finally the readings as dots joined by lines.
 */
package site.lorbevan.bodydiary.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.R;

public class TiZhongChartView extends View {
    private int dayCount = 0;//当前显示时间
    private String startDate = "";//起始日期

    /**
     * Margins around the plot in pixels: the left one holds the value labels, and the bottom one
     * holds the date rows at 20, 40 and 60.
     */
    private static final int LEFT_SPACE = 48;
    private static final int RIGHT_SPACE = 8;
    private static final int TOP_SPACE = 8;
    private static final int BOTTOM_SPACE = 64;

    private Paint pAxis;
    private Paint pWarning;
    private Paint pData;

    /**
     * Read from the step attribute with a default of 5 and truncated to a whole number; tick
     * labels are multiples of it.
     */
    private int tickValue;//体重图表纵坐标步长
    private Float lowerLimit;//下界
    private Float upperLimit;//上界
    private Float maxY;//纵坐标最大值

    private int warningColor;//警告区颜色

    private ArrayList<String> xData;
    private ArrayList<Float> yData;

    public TiZhongChartView(Context context) {
        super(context);
        init(null, 0);
    }

    public TiZhongChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TiZhongChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TiZhongChartView, defStyle, 0);
        tickValue = (int) a.getFloat(R.styleable.TiZhongChartView_step, 5);
        a.recycle();

        pAxis = new Paint();
        pAxis.setColor(Color.BLACK);
        pAxis.setTextSize(20);

        pData = new Paint();
        pData.setColor(Color.BLUE);
        pData.setStrokeWidth(2);
    }

    public void setMaxY(Float maxY) {
        this.maxY = maxY;
    }
    public void setUpperLimit(Float upperLimit) {
        this.upperLimit = upperLimit;
    }
    public void setLowerLimit(Float lowerLimit) {
        this.lowerLimit = lowerLimit;
    }
    public void setWarningColor(int warningColor) {
        this.warningColor = warningColor;
    }

    /**
     * The lists are kept as given, not copied, and yData is read at every index of xData, so it
     * needs at least as many entries.
     */
    public void setData(int dayCount, String startDate, ArrayList<String> xData, ArrayList<Float> yData) {
        this.dayCount = dayCount;
        this.startDate = startDate;
        this.xData = xData;
        this.yData = yData;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth() - LEFT_SPACE - RIGHT_SPACE;
        int h = getHeight() - TOP_SPACE - BOTTOM_SPACE;

        // From here on the origin sits where the axes meet, so values are drawn at negative y and
        // labels go below the axis at positive y.
        canvas.translate(LEFT_SPACE, h + TOP_SPACE);
        //画X坐标轴
        canvas.drawLine(0, 0, w, 0, pAxis);
        //画Y坐标轴
        canvas.drawLine(0, 0, 0, -h, pAxis);

        // With no window set, only the axes are drawn.
        if (dayCount == 0) {
            return;
        }

        //警告区
        pWarning = new Paint();
        pWarning.setStyle(Paint.Style.FILL);
        pWarning.setColor(warningColor);
        // The boxed maxY and limits are unboxed here, so all three setters must have run first.
        // Example: with h 400, maxY 100 and upperLimit 80, the top 80 pixels are shaded.
        canvas.drawRect(1, -h, w, -(upperLimit*h/maxY), pWarning);
        canvas.drawRect(1, -(lowerLimit*h/maxY), w, 0, pWarning);

        //画Y刻度
        float tickCount = maxY/tickValue;
        float stepY = h / tickCount;
        // The loop keeps i up to the whole part of tickCount, so a partial step at the top gets no
        // tick. Example: maxY 100, step 5 and h 400 give 20 ticks 20 pixels apart, labelled 5 to
        // 100.
        for (int i = 1; i <= tickCount; i++) {
            canvas.drawLine(0, -(i * stepY), 8, -(i * stepY), pAxis);
            String s = Integer.toString(i * tickValue);
            // Labels end 2 pixels left of the axis; the +8 lowers the baseline so the text sits
            // near its tick.
            canvas.drawText(s, -pAxis.measureText(s) - 2, -(i * stepY) + 8, pAxis);
        }

        //画X刻度
        float stepX = (float) w / dayCount;
        // Each tick marks the right edge of a day's column, which is stepX wide.
        for (int i = 1; i <= dayCount; i++) {
            canvas.drawLine(i * stepX, 0, i * stepX, -8, pAxis);
        }

        // In a 30-day window, every fifth day from 0 to 25 gets a label, and so does the last day,
        // 29; month and year are written only where they change. Example: stepX 20 puts the labels
        // at x 0, 100, …, 500 and 580.
        if (dayCount == 30) {
            //分3行显示月份
            String lastYear = startDate.substring(0, 4);
            String lastMonth = startDate.substring(5, 7);
            String lastDay = startDate.substring(8);
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(Common.fmtDate.parse(startDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //第1天的时间
            canvas.drawText(lastDay, 0, 20, pAxis);
            canvas.drawText(lastMonth, 0, 40, pAxis);
            canvas.drawText(lastYear, 0, 60, pAxis);
            int i = 5;
            while (i < dayCount) {
                cal.add(Calendar.DATE, 5);
                String s = Common.fmtDate.format(cal.getTime());
                //2019-07-12
                String year = s.substring(0, 4);
                String month = s.substring(5, 7);
                String day = s.substring(8);
                canvas.drawText(day, i * stepX, 20, pAxis);
                if (!month.equals(lastMonth)) {
                    canvas.drawText(month, i * stepX, 40, pAxis);
                }
                if (!year.equals(lastYear)) {
                    canvas.drawText(year, i * stepX, 60, pAxis);
                }
                lastYear = year;
                lastMonth = month;
                i += 5;
            }
            // 25 + 4 moves cal to day 29, which matches the x of (dayCount - 1) * stepX.
            cal.add(Calendar.DATE, 4);
            String s = Common.fmtDate.format(cal.getTime());
            //2019-07-12
            String year = s.substring(0, 4);
            String month = s.substring(5, 7);
            String day = s.substring(8);
            canvas.drawText(day, (dayCount - 1) * stepX, 20, pAxis);
            if (!month.equals(lastMonth)) {
                canvas.drawText(month, (dayCount - 1) * stepX, 40, pAxis);
            }
            if (!year.equals(lastYear)) {
                canvas.drawText(year, (dayCount - 1) * stepX, 60, pAxis);
            }
        } else if (dayCount == 7) {
            //分3行显示月份
            float widthYear = pAxis.measureText("2019");
            //每个日期需要居中的横坐标
            float xi = (stepX - widthYear) / 2;
            // In the 7-day window every day gets its own label at i * stepX + xi, centred by the
            // width of a four-character sample.
            String lastYear = startDate.substring(0, 4);
            String lastMonth = startDate.substring(5, 7);
            String lastDay = startDate.substring(8);
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(Common.fmtDate.parse(startDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //第1天的时间
            canvas.drawText(lastDay, xi, 20, pAxis);
            canvas.drawText(lastMonth, xi, 40, pAxis);
            canvas.drawText(lastYear, xi, 60, pAxis);
            int i = 1;
            while (i < dayCount) {
                cal.add(Calendar.DATE, 1);
                String s = Common.fmtDate.format(cal.getTime());
                //2019-07-12
                String year = s.substring(0, 4);
                String month = s.substring(5, 7);
                String day = s.substring(8);
                canvas.drawText(day, i * stepX + xi, 20, pAxis);
                if (!month.equals(lastMonth)) {
                    canvas.drawText(month, i * stepX + xi, 40, pAxis);
                }
                if (!year.equals(lastYear)) {
                    canvas.drawText(year, i * stepX + xi, 60, pAxis);
                }
                lastYear = year;
                lastMonth = month;
                i += 1;
            }
        } else if (dayCount == 1) {
            //分1行显示年月日
            float width = pAxis.measureText("2019-12-12");
            //需要居中的横坐标
            float xt = (stepX - width) / 2;
            // A one-day window shows the whole startDate, centred by the width of a ten-character
            // sample.
            canvas.drawText(startDate, xt, 20, pAxis);
        }

        Calendar startCal = Calendar.getInstance();
        try {
            // Points are placed relative to the date part of startDate; if that part cannot be
            // parsed, no points are drawn.
            startCal.setTime(Common.fmtDate.parse(startDate.substring(0, 10)));
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        // A preX of -1 means there is no point yet, so the first dot gets no line; the starting
        // value of preY is never drawn.
        float preX = -1;
        float preY = 1;
        for (int i = 0; i < xData.size(); i++) {
            String dateTime = xData.get(i);
            //2019-07-13 19:48
            Calendar pointCal = Calendar.getInstance();
            try {
                pointCal.setTime(Common.fmtDate.parse(dateTime.substring(0, 10)));
            } catch (ParseException e) {
                e.printStackTrace();
                // A bad date stops the loop, and the points already drawn stay on the canvas.
                return;
            }
            // The days are rounded to whole ones before scaling, so a day of 23 or 25 hours at a
            // clock change still counts as one. Example: stepX 20 and a reading two days in at
            // 12:30 give 40 + 12/24·20 + 30/60·(20/24) ≈ 50.42.
            float x = Math.round((pointCal.getTimeInMillis() - startCal.getTimeInMillis()) / (1000*24*60*60.0)) * stepX;
            x += (float) (Integer.parseInt(dateTime.substring(11, 13))/24.0) * stepX + (float)(Integer.parseInt(dateTime.substring(14))/60.0) * (stepX/24);
            // A null value gets no dot and leaves preX as it was, so the line runs from the last
            // drawn point straight to the next one.
            if (yData.get(i) == null) {
                continue;
            }
            // Example: a value of 60 with h 400 and maxY 100 is drawn 240 pixels above the axis.
            float y =yData.get(i) * h/maxY;
            canvas.drawCircle(x, -y, 4, pData);
            if (preX >= 0) {
                canvas.drawLine(preX, -preY, x, -y, pData);
            }
            preX = x;
            preY = y;
        }
    }

}
