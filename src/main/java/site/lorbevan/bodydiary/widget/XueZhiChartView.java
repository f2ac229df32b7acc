/*
 * A custom view that plots decimal readings over a span of 12, 6 or 1 months. The tick spacing
 * comes from a layout attribute read once at construction. Callers set the y range, limits and
 * band colour, then call setData, which stores the data and requests a redraw. onDraw draws the
 * axes, and when monthCount is nonzero it adds the shaded bands, ticks, month and year labels, and
 * a polyline of the non-null values. Each value is placed by its month offset plus its day's share
 * of that month.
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

public class XueZhiChartView extends View {
    /**
     * Comes from the xuezhiStep attribute, defaulting to 1.0. Labels use Float.toString, so they
     * read 1.0, 2.0 and so on.
     */
    private float xuezhiStep;                               //血脂图纵坐标间距

    /**
     * 0 means no data. Labels exist only for 12, 6 and 1.
     */
    private int monthCount = 0;                             //x轴数目
    private String startDate = "";                          //x轴起始日期
    private ArrayList<String> xData;                        //x轴数据（具体到分钟的时间）
    /**
     * Null entries are skipped when plotting.
     */
    private ArrayList<Float> yData;                         //y轴数据
    private Paint pAxis,pData,pWarning;                     //对应坐标系，数据点的画笔

    private float maxY;                                     //y轴最大值
    private float upperLimit;                               //关注值：上限
    private float lowerLimit;                               //关注值：下限
    private int warningColor;                               //关注区域颜色

    //定位参数
    private static final int TOP_SPACE = 8;                 //顶部空白距离
    private static final int LEFT_SPACE = 48;               //左边空白距离
    private static final int RIGHT_SPACE = 8;               //右边空白距离
    private static final int BOTTOM_SPACE = 64;             //底部空白距离

    public XueZhiChartView(Context context) {
        super(context);
        init(null, 0);
    }

    public XueZhiChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);

    }

    public XueZhiChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    //图形的初始化
    private void init(AttributeSet attrs, int defStyle) {
         final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.XueZhiChartView, defStyle, 0);
        this.xuezhiStep = a.getFloat(R.styleable.XueZhiChartView_xuezhiStep,1.0f);
        // The TypedArray is released here, so it must not be read afterwards.
        a.recycle();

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
    public void setMaxY(float maxY) {
        this.maxY = maxY;
    }

    //设置关注区域上限
    public void setUpperLimit(float upperLimit) {
        this.upperLimit = upperLimit;
    }

    //设置关注区域下限
    public void setLowerLimit(float lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    //设置关注区域颜色
    public void setWarningColor(int warningColor) {
        this.warningColor = warningColor;
    }

    //载入（外部传参式）数据
    public void setData(int monthCount, String startDate, ArrayList<String> xData, ArrayList<Float> yData) {
        this.monthCount = monthCount;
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
        final int graphHeight = getHeight() - TOP_SPACE - BOTTOM_SPACE;//相对高度
        canvas.translate(LEFT_SPACE, TOP_SPACE + graphHeight); //坐标系左下角的原点
        canvas.drawLine(0,0,graphWidth,0,pAxis);    //x轴
        canvas.drawLine(0,0,0,-graphHeight,pAxis);  //y轴

        //测试是否有数据传入
        if(this.monthCount == 0){
            return;
        }

        //注意区域绘制
        pWarning = new Paint();
        pWarning.setStyle(Paint.Style.FILL);
        pWarning.setColor(warningColor);
        // All operands are float here, so no cast is needed.
        canvas.drawRect(1,-graphHeight,graphWidth,-graphHeight*upperLimit/maxY,pWarning);
        canvas.drawRect(1,-graphHeight*lowerLimit/maxY,graphWidth,0,pWarning);

        //y轴刻度
        final float yMarkStep = graphHeight/(maxY/xuezhiStep);
        for(int i = 1;i <= maxY/xuezhiStep;++i){
            canvas.drawLine(0,-i*yMarkStep,8,-i*yMarkStep,pAxis);
            // With a fractional step such as 0.5, labels read 0.5, 1.0, 1.5 and so on.
            String label = Float.toString(i*xuezhiStep);
            canvas.drawText(label,-pAxis.measureText(label)-2,-i*yMarkStep + 8,pAxis);
        }

        //x轴刻度，日期是特定格式（安排一年/半年/一个月）
        final float xMarkStep = (float)graphWidth/this.monthCount;
        for(int i = 1;i <= this.monthCount;++i){
            canvas.drawLine(xMarkStep*i,0,xMarkStep*i,-8,pAxis);
        }
        // Every slot gets a month label. The year row is printed only where the year changes.
        if(this.monthCount == 12){//一年
            String curYear = startDate.substring(0,4);
            String curMonth = startDate.substring(5,7);
            Calendar cal = Calendar.getInstance();
            try{
                cal.setTime(Common.fmtDate.parse(startDate));
            }catch (ParseException e){e.printStackTrace();}
            canvas.drawText(curMonth,0,20,pAxis);
            canvas.drawText(curYear,0,40,pAxis);
            int loopCount=1;
            for(loopCount = 1;loopCount < this.monthCount;++loopCount){
                // Adding a month can clamp the day (Jan 31 becomes Feb 28), but only the year and
                // month are shown, so the labels stay correct.
                cal.add(Calendar.MONTH,1);

                String formatDate = Common.fmtDate.format(cal.getTime());
                String tempYear = formatDate.substring(0,4);
                String tempMonth = formatDate.substring(5,7);
                canvas.drawText(tempMonth,xMarkStep*loopCount,20,pAxis);
                if(!tempYear.equals(curYear))
                    canvas.drawText(tempYear,xMarkStep*loopCount,40,pAxis);
                curYear = tempYear;
            }
        } else if(this.monthCount == 6){//半年
            // Centres labels in each slot using the width of a four-character sample.
            final float strOffset = (xMarkStep-pAxis.measureText("2019"))/2;
            String curYear = startDate.substring(0,4);
            String curMonth = startDate.substring(5,7);
            Calendar cal = Calendar.getInstance();
            try{
                cal.setTime(Common.fmtDate.parse(startDate));
            }catch (ParseException e){e.printStackTrace();}
            canvas.drawText(curMonth,0+strOffset,20,pAxis);
            canvas.drawText(curYear,0+strOffset,40,pAxis);
            for(int i = 1;i < this.monthCount;++i){
                cal.add(Calendar.MONTH,1);

                String formatDate = Common.fmtDate.format(cal.getTime());
                String tempYear = formatDate.substring(0,4);
                String tempMonth = formatDate.substring(5,7);
                canvas.drawText(tempMonth,xMarkStep*i+strOffset,20,pAxis);
                if(!tempYear.equals(curYear))
                    canvas.drawText(tempYear,xMarkStep*i+strOffset,40,pAxis);
                curYear = tempYear;
            }
        } else if(this.monthCount == 1){//一个月
            final float strOffset = (xMarkStep-pAxis.measureText("2019-12"))/2;
            // Shows the year and month, the first seven characters of startDate, centred.
            canvas.drawText(startDate.substring(0,7),0+strOffset,20,pAxis);
        }

        //绘制监测值
        float posX,posY,lastX = -1,lastY = 1;
        Calendar cal = Calendar.getInstance();
        try{
            cal.setTime(Common.fmtDate.parse(startDate.substring(0,10)));
        }catch (ParseException e) {e.printStackTrace(); return;}
        Float value;
        for(int i = 0;i < xData.size();++i){
            String recordDate = xData.get(i);
            Calendar recordCal = Calendar.getInstance();
            try {
                recordCal.setTime(Common.fmtDate.parse(recordDate.substring(0, 10)));
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            // Whole months between the record's month and the start's, times the slot width, plus
            // day/daysInMonth of a slot. For a start in January, a record on 15 March (31 days)
            // and 50 px slots: 2*50 + 15*50/31 ≈ 124.2. The start's day of month is not
            // subtracted.
            posX = ((recordCal.get(Calendar.YEAR)-cal.get(Calendar.YEAR))*12+recordCal.get(Calendar.MONTH)-cal.get(Calendar.MONTH))*xMarkStep+recordCal.get(Calendar.DATE)*(xMarkStep/recordCal.getActualMaximum(Calendar.DATE));//每条数据点的x坐标（相对原点）
            value = yData.get(i);
            if(value != null){ //测试数据有效性
                // Float arithmetic keeps fractions: 5.2*400/8 = 260 px.
                posY = value*graphHeight/maxY;
                canvas.drawCircle(posX,-posY,4,pData);
                //绘制相邻两点间的直线
                if(lastX>0)
                    canvas.drawLine(lastX,-lastY,posX,-posY,pData);
                lastX = posX;
                lastY = posY;
            }
        }
    }
}
