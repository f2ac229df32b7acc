/*
 * A custom view that plots integer readings over a span of 30, 7 or 1 days. Callers set the y
 * range, the two limits and the band colour, then call setData, which stores the data and requests
 * a redraw. onDraw reads all of these fields: it always draws the axes, and when dayCount is
 * nonzero it adds the shaded bands, ticks every 20 units, date labels for the chosen span and a
 * polyline of the non-null readings.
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

public class XueYaChartView extends View {
    /**
     * With maxY 200 this gives 10 ticks, labelled 20 to 200.
     */
    private static final int XUEYA_STEP = 20;               //血压图纵坐标间距

    /**
     * 0 means no data, so onDraw draws only the axes. Date labels exist only for 30, 7 and 1; any
     * other nonzero count gets ticks but no labels.
     */
    private int dayCount = 0;                               //x轴数目
    /**
     * Read by character position (0–4 year, 5–7 month, 8 onward day) and also parsed with
     * Common.fmtDate, so it must fit both.
     */
    private String startDate = "";                          //x轴起始日期
    /**
     * Each entry is read by position: chars 0–10 date, 11–13 hour, 14 onward minute. It pairs by
     * index with yData.
     */
    private ArrayList<String> xData;                        //x轴数据（具体到分钟的时间）
    /**
     * Null entries are skipped when plotting.
     */
    private ArrayList<Integer> yData;                       //y轴数据（超压）
    private Paint pAxis,pData,pWarning;                          //对应坐标系，数据点的画笔

    /**
     * Divisor in every vertical scaling step, so it must be positive before data with a nonzero
     * day count is drawn.
     */
    private int maxY;                                       //y轴最大值
    private int upperLimit;                                 //关注值：上限
    private int lowerLimit;                                 //关注值：下限
    private int warningColor;                               //关注区域颜色

    //定位参数
    private static final int TOP_SPACE = 8;                 //顶部空白距离
    private static final int LEFT_SPACE = 48;               //左边空白距离
    private static final int RIGHT_SPACE = 8;               //右边空白距离
    /**
     * Holds the three label rows drawn at y 20, 40 and 60 below the x axis.
     */
    private static final int BOTTOM_SPACE = 64;             //底部空白距离

    public XueYaChartView(Context context) {
        super(context);
        init(null, 0);
    }

    public XueYaChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);

    }

    public XueYaChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


    //图形的初始化
    private void init(AttributeSet attrs, int defStyle) {
        //坐标轴画笔
        pAxis = new Paint();
        pAxis.setColor(Color.BLACK);
        pAxis.setTextSize(20);

        //数据曲线画笔
        pData = new Paint();
        pData.setColor(Color.BLUE);
        pData.setStrokeWidth(2);
    }

    //设置y轴最大值
    public void setMaxY(int maxY) {
        this.maxY = maxY;
    }

    //设置关注区域上限
    public void setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
    }

    //设置关注区域下限
    public void setLowerLimit(int lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    //设置关注区域颜色
    public void setWarningColor(int warningColor) {
        this.warningColor = warningColor;
    }

    //载入（外部传参式）数据
    public void setData(int dayCount, String startDate, ArrayList<String> xData, ArrayList<Integer> yData) {
        // The caller's lists are kept by reference, not copied. Later changes to them appear on
        // the next redraw.
        this.dayCount = dayCount;
        this.startDate = startDate;
        this.xData = xData;
        this.yData = yData;

        // The other setters do not redraw, so call them before this one.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //绘制对应坐标系及数据点
        final int graphWidth = getWidth() - LEFT_SPACE - RIGHT_SPACE;
        final int graphHeight = getHeight() - TOP_SPACE - BOTTOM_SPACE;
        // Puts the origin at the plot's bottom-left corner. Upward is negative y, which is why
        // every height below is negated.
        canvas.translate(LEFT_SPACE, TOP_SPACE + graphHeight); //坐标系左下角的原点
        canvas.drawLine(0,0,graphWidth,0,pAxis);    //x轴
        canvas.drawLine(0,0,0,-graphHeight,pAxis);  //y轴

        //测试是否有数据传入
        if(dayCount == 0){
            return;
        }

        //注意区域绘制
        pWarning = new Paint();
        pWarning.setStyle(Paint.Style.FILL);
        pWarning.setColor(warningColor);
        // The top band runs from the upperLimit height to the plot's top. With graphHeight 400,
        // maxY 200 and upperLimit 140, it spans y -280 to -400. The float cast stops integer
        // division from truncating.
        canvas.drawRect(1,-graphHeight,graphWidth,-(float)graphHeight*upperLimit/maxY,pWarning);
        canvas.drawRect(1,-(float)graphHeight*lowerLimit/maxY,graphWidth,0,pWarning);

        //y轴刻度
        final float yMarkStep = graphHeight/(maxY/(float)XUEYA_STEP);
        // If maxY is not a multiple of 20, the part above the last tick is unmarked: maxY 210
        // gives 10.5, so ticks stop at 200.
        for(int i = 1;i <= maxY/(float)XUEYA_STEP;++i){
            canvas.drawLine(0,-i*yMarkStep,8,-i*yMarkStep,pAxis);
            String label = Integer.toString(i*XUEYA_STEP);
            // The label is right-aligned 2 px left of the axis. The +8 lowers its baseline to sit
            // near the tick.
            canvas.drawText(label,-pAxis.measureText(label)-2,-i*yMarkStep + 8,pAxis);
        }

        //x轴刻度，日期是特定格式（安排一个月/一周/一天）
        final float xMarkStep = (float)graphWidth/dayCount;
        for(int i = 1;i <= dayCount;++i){
            // Each tick marks the right edge of one day's slot.
            canvas.drawLine(xMarkStep*i,0,xMarkStep*i,-8,pAxis);
        }
        // Labels every 5th day. Month and year rows are printed only where they change from the
        // previous label.
        if(dayCount == 30){//一个月
            String curYear = startDate.substring(0,4);
            String curMonth = startDate.substring(5,7);
            String curDate = startDate.substring(8);
            Calendar cal = Calendar.getInstance();
            try{
                // A parse failure is only logged, and cal keeps the current time, so the labels
                // would then count from today.
                cal.setTime(Common.fmtDate.parse(startDate));
            }catch (ParseException e){e.printStackTrace();}
            canvas.drawText(curDate,0,20,pAxis);
            canvas.drawText(curMonth,0,40,pAxis);
            canvas.drawText(curYear,0,60,pAxis);
            int loopCount = 0;
            // Labels slots 5, 10, 15, 20 and 25; the loop exits with loopCount at 30.
            for(loopCount = 5;loopCount < dayCount;loopCount += 5){
                cal.add(Calendar.DAY_OF_YEAR,5);

                String formatDate = Common.fmtDate.format(cal.getTime());
                String tempYear = formatDate.substring(0,4);
                String tempMonth = formatDate.substring(5,7);
                String tempDate = formatDate.substring(8);
                canvas.drawText(tempDate,xMarkStep*loopCount,20,pAxis);
                if(!tempMonth.equals(curMonth))
                    canvas.drawText(tempMonth,xMarkStep*loopCount,40,pAxis);
                if(!tempYear.equals(curYear))
                    canvas.drawText(tempYear,xMarkStep*loopCount,60,pAxis);
                curYear = tempYear;
                curMonth = tempMonth;
            }
            // Moves to slot 29. Adding 4 days takes cal from start+25 to start+29, the last day.
            --loopCount;
            cal.add(Calendar.DAY_OF_YEAR,4);
            String formatDate = Common.fmtDate.format(cal.getTime());
            String tempYear = formatDate.substring(0,4);
            String tempMonth = formatDate.substring(5,7);
            String tempDate = formatDate.substring(8);
            canvas.drawText(tempDate,xMarkStep*loopCount,20,pAxis);
            if(!tempMonth.equals(curMonth))
                canvas.drawText(tempMonth,xMarkStep*loopCount,40,pAxis);
            if(!tempYear.equals(curYear))
                canvas.drawText(tempYear,xMarkStep*loopCount,60,pAxis);
        } else if(dayCount == 7){//一周
            // Centres each label in its slot using the width of a four-character sample.
            final float strOffset = (xMarkStep-pAxis.measureText("2019"))/2;
            String curYear = startDate.substring(0,4);
            String curMonth = startDate.substring(5,7);
            String curDate = startDate.substring(8);
            Calendar cal = Calendar.getInstance();
            try{
                cal.setTime(Common.fmtDate.parse(startDate));
            }catch (ParseException e){e.printStackTrace();}
            canvas.drawText(curDate,0+strOffset,20,pAxis);
            canvas.drawText(curMonth,0+strOffset,40,pAxis);
            canvas.drawText(curYear,0+strOffset,60,pAxis);
            for(int i = 1;i < dayCount;++i){
                cal.add(Calendar.DAY_OF_YEAR,1);

                String formatDate = Common.fmtDate.format(cal.getTime());
                String tempYear = formatDate.substring(0,4);
                String tempMonth = formatDate.substring(5,7);
                String tempDate = formatDate.substring(8);
                canvas.drawText(tempDate,xMarkStep*i+strOffset,20,pAxis);
                if(!tempMonth.equals(curMonth))
                    canvas.drawText(tempMonth,xMarkStep*i+strOffset,40,pAxis);
                if(!tempYear.equals(curYear))
                    canvas.drawText(tempYear,xMarkStep*i+strOffset,60,pAxis);
                curYear = tempYear;
                curMonth = tempMonth;
            }
        } else if(dayCount == 1){//一天
            // Centres the whole start date under the single slot.
            final float strOffset = (xMarkStep-pAxis.measureText("2019-12-12"))/2;
            canvas.drawText(startDate,0+strOffset,20,pAxis);
        }

        //绘制监测值
        long diffMillis = 0,hour,min;
        // lastX of -1 marks that no point has been drawn yet.
        float posX,posY,lastX = -1,lastY = 1;
        Calendar cal = Calendar.getInstance();
        try{
            cal.setTime(Common.fmtDate.parse(startDate.substring(0,10)));
        }catch (ParseException e) {e.printStackTrace(); return;}
        for(int i = 0;i < xData.size();++i){
            String dateTime = xData.get(i);
            Calendar recordCal = Calendar.getInstance();
            try {
                recordCal.setTime(Common.fmtDate.parse(dateTime.substring(0, 10)));
            } catch (ParseException e) {
                e.printStackTrace();
                // A bad record date stops drawing of it and every later point.
                return;
            }
            diffMillis = recordCal.getTimeInMillis()-cal.getTimeInMillis(); //天数（毫秒差）
            hour = Integer.parseInt(dateTime.substring(11,13)); //小时
            // The minute adds min/60 of one hour's width (xMarkStep/24). For example, 30 minutes
            // with 20 px slots adds about 0.42 px.
            min = Integer.parseInt(dateTime.substring(14)); //分钟
            // Whole days since the start (rounded, as a day may have 23 or 25 hours at a clock
            // change) plus the hour as a share of one slot. For example, day 3 at 12:00 with 20 px
            // slots gives 60 + 10 = 70 before the minute term.
            posX = Math.round(diffMillis/(3600*1000*24.0))*xMarkStep+(float)hour/(float)24*xMarkStep+(float)min/(float)60*(xMarkStep/(float)24);//每条数据点的x坐标（相对原点）
            if(yData.get(i) != null){ //测试数据有效性
                // Integer arithmetic truncates: 125*400/200 = 250 px. Values above maxY plot above
                // the top.
                posY = yData.get(i)*graphHeight/maxY;
                canvas.drawCircle(posX,-posY,4,pData);
                //绘制相邻两点间的直线
                if(lastX>=0)
                    canvas.drawLine(lastX,-lastY,posX,-posY,pData);
                lastX = posX;
                lastY = posY;
            }
        }
    }
}
