/*
 * Draws a line chart of readings over a window of dayCount days starting at startDate, with value
 * ticks every XUETANG_STEP units. It follows the same drawing steps as TiZhongChartView, except
 * that the step is fixed and the scale fields are primitive floats that start at 0. Set maxY and
 * the limits first; setData then stores the window and the parallel time and value lists and
 * invalidates. onDraw renders the axes, limit bands, ticks, date labels and the joined points.
 */
package site.lorbevan.bodydiary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import site.lorbevan.bodydiary.Common;

public class XueTangChartView extends View {
    private int dayCount = 0;//当前显示时间
    private String startDate = "";//起始日期

    private static final int LEFT_SPACE = 48;
    private static final int RIGHT_SPACE = 8;
    private static final int TOP_SPACE = 8;
    private static final int BOTTOM_SPACE = 64;

    private Paint pAxis;
    private Paint pWarning;
    private Paint pData;

    /**
     * Fixed value step, so ticks and labels fall at 2, 4, 6 and so on, with no attribute to change
     * it.
     */
    private final static int XUETANG_STEP = 2;

    /**
     * These fields stay at 0 until set, and every vertical position divides by maxY, so maxY needs
     * a positive value before a non-zero dayCount is drawn.
     */
    private float maxY;//纵坐标最大值
    private float upperLimit;//上界
    private float lowerLimit;//下界

    private int warningColor;//警告区颜色

    private ArrayList<String> xData;
    private ArrayList<Float> yData;

    public XueTangChartView(Context context) {
        super(context);
        init(null, 0);
    }

    public XueTangChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public XueTangChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyle) {
        pAxis = new Paint();
        pAxis.setColor(Color.BLACK);
        pAxis.setTextSize(20);

        pData = new Paint();
        pData.setColor(Color.BLUE);
        pData.setStrokeWidth(2);
    }

    public void setMaxY(float maxY) {
        this.maxY = maxY;
    }
    public void setUpperLimit(float upperLimit) {
        this.upperLimit = upperLimit;
    }
    public void setLowerLimit(float lowerLimit) {
        this.lowerLimit = lowerLimit;
    }
    public void setWarningColor(int warningColor) {
        this.warningColor = warningColor;
    }

    /**
     * Both lists are kept by reference and read together by index, so yData needs at least as many
     * entries as xData.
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

        // The plot is the view size minus the fixed margins; for example, a 456 by 472 view gives
        // a 400 by 400 plot.
        int w = getWidth() - LEFT_SPACE - RIGHT_SPACE;
        int h = getHeight() - TOP_SPACE - BOTTOM_SPACE;

        // Moves the origin to where the axes meet, so the plot lies at negative y and the date
        // rows at 20, 40 and 60 fall into the bottom margin.
        canvas.translate(LEFT_SPACE, h + TOP_SPACE);
        //画X坐标轴
        canvas.drawLine(0, 0, w, 0, pAxis);
        //画Y坐标轴
        canvas.drawLine(0, 0, 0, -h, pAxis);

        if (dayCount == 0) {
            return;
        }

        //警告区
        pWarning = new Paint();
        pWarning.setStyle(Paint.Style.FILL);
        pWarning.setColor(warningColor);
        // Both bands share warningColor. Example: with h 400, maxY 20 and lowerLimit 4, the band
        // runs from y -80 down to the axis.
        canvas.drawRect(1, -h, w, -(upperLimit*h/maxY), pWarning);
        canvas.drawRect(1, -(lowerLimit*h/maxY), w, 0, pWarning);

        //画Y刻度
        float tickCount = maxY/XUETANG_STEP;
        float stepY = h / tickCount;
        // Example: maxY 20 gives 10 ticks, 40 pixels apart when h is 400, labelled 2 to 20. A maxY
        // of 21 still gives 10, because the loop stops at the whole part.
        for (int i = 1; i <= tickCount; i++) {
            canvas.drawLine(0, -(i * stepY), 8, -(i * stepY), pAxis);
            String s = Integer.toString(i * XUETANG_STEP);
            canvas.drawText(s, -pAxis.measureText(s) - 2, -(i * stepY) + 8, pAxis);
        }

        //画X刻度
        float stepX = (float) w / dayCount;
        // stepX is the width of one day's column; windows other than 1, 7 or 30 days get these
        // ticks but no date labels.
        for (int i = 1; i <= dayCount; i++) {
            canvas.drawLine(i * stepX, 0, i * stepX, -8, pAxis);
        }

        // For 30 days, cal moves five days per label, so labels sit on days 0, 5, …, 25; a new
        // month or year is printed only where it changes, which keeps the lower rows sparse.
        if (dayCount == 30) {
            //分3行显示月份
            String lastYear = startDate.substring(0, 4);
            String lastMonth = startDate.substring(5, 7);
            String lastDay = startDate.substring(8);
            Calendar cal = Calendar.getInstance();
            try {
                // startDate is cut at fixed places as yyyy-MM-dd; on a parse error, cal stays at
                // the current time.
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
            // Four more days reach day 29, the last column, which is labelled at (dayCount - 1) *
            // stepX.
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
            // Each of the seven days is labelled, one per column, offset by xi so that a
            // four-character label is centred.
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
            // The whole startDate goes in one row, centred in the single column.
            canvas.drawText(startDate, xt, 20, pAxis);
        }

        Calendar startCal = Calendar.getInstance();
        try {
            // Only the first ten characters, the date, serve as day zero; if they fail to parse,
            // no points are drawn.
            startCal.setTime(Common.fmtDate.parse(startDate.substring(0, 10)));
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        // A preX below 0 means there is no earlier point, so no line is drawn to the first dot;
        // points dated before startDate have negative x and start no line either.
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
                // Stops at the first unparsable date; points already drawn remain.
                return;
            }
            // Whole days since startDate (rounded, as a day may have 23 or 25 hours at a clock
            // change) times stepX, plus hour and minute offsets read from fixed positions 11–12 and
            // 14 onward. Example: stepX 30 and one day in at 06:00 give 30 + 7.5 = 37.5.
            float x = Math.round((pointCal.getTimeInMillis() - startCal.getTimeInMillis()) / (1000*24*60*60.0)) * stepX;
            x += (float) (Integer.parseInt(dateTime.substring(11, 13))/24.0) * stepX + (float)(Integer.parseInt(dateTime.substring(14))/60.0) * (stepX/24);
            // Null readings are not drawn, yet the line from the previous dot carries on to the
            // next non-null one.
            if (yData.get(i) == null) {
                continue;
            }
            // Example: a reading of 8 with h 400 and maxY 20 is drawn 160 pixels above the axis.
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
