/*
 * Shows weight and BMI trend charts for a window of one, seven or thirty days that ends on a date
 * held as text in txtEndDate. Every change to the window rewrites that text or dayCount and then
 * calls refresh: picking a span, shifting the end date with the buttons, or choosing a date in the
 * picker. refresh derives the start date and starts a GetItemsTask, which reads records through
 * the database opened in onCreateView. Back on the main thread, the task feeds the same labels to
 * both charts and computes BMI from the stored height. Only one task is kept; a newer refresh or
 * onDestroyView cancels the older one.
 */
package site.lorbevan.bodydiary.tizhong;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.Setting;
import site.lorbevan.bodydiary.SettingActivity;
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.TiZhongDBUtil;
import site.lorbevan.bodydiary.widget.TiZhongChartView;

/*
体重趋势
 */
public class ChartFragment extends Fragment {

    // 表示天数  1   7  30
    int dayCount = 1;
    // 初始化的截止日期
    String initEndDate = null;
    /**
     * Shift buttons that move the end date earlier or later. Which ones are enabled follows the
     * selected span: a step longer than the span is disabled, so the one-day view allows only
     * one-day shifts.
     */
    TextView txtBeforeOneDay;
    TextView txtBeforeSevenDay;
    TextView txtBeforeThirtyDay;
    TextView txtAfterOneDay;
    TextView txtAfterSevenDay;
    TextView txtAfterThirtyDay;
    /**
     * Span selectors; the one whose background is the selected drawable matches dayCount.
     */
    TextView txtOneDay;
    TextView txtSevenDay;
    TextView txtThirtyDay;
    // 体重趋势的截止日期
    TextView txtEndDate;
    // 体重图表
    TiZhongChartView tiZhongChart;
    // BMI图表
    TiZhongChartView bmiChart;
    // 获得记录的异步任务
    private GetItemsTask getItemsTask = null;
    /**
     * Helper and database are created for each view in onCreateView and closed in onDestroyView.
     * The background task reads through db, so it belongs to the view's lifetime.
     */
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tizhong_chart, container, false);
        // Opened before any listener or refresh runs, since the first load at the end of this
        // method already reads through db.
        dbHelper = new DatabaseHelper(getContext());
        db = dbHelper.getReadableDatabase();

        // 截止日期的按钮初始化
        txtBeforeOneDay = view.findViewById(R.id.txtBeforeOneDay);
        txtBeforeSevenDay = view.findViewById(R.id.txtBeforeSevenDay);
        txtBeforeThirtyDay = view.findViewById(R.id.txtBeforeThirtyDay);
        // This initial enabled state is the seven-day one set up further down: thirty-day shifts
        // off, the others on.
        txtBeforeOneDay.setEnabled(true);
        txtBeforeSevenDay.setEnabled(true);
        txtBeforeThirtyDay.setEnabled(false);
        txtAfterOneDay = view.findViewById(R.id.txtAfterOneDay);
        txtAfterSevenDay = view.findViewById(R.id.txtAfterSevenDay);
        txtAfterThirtyDay = view.findViewById(R.id.txtAfterThirtyDay);
        txtAfterOneDay.setEnabled(true);
        txtAfterSevenDay.setEnabled(true);
        txtAfterThirtyDay.setEnabled(false);
        // 设置在各按钮的数据加载函数
        txtBeforeOneDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveEndDateEarlier(1);
            }
        });
        txtBeforeSevenDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveEndDateEarlier(7);
            }
        });
        txtBeforeThirtyDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveEndDateEarlier(30);
            }
        });
        txtAfterOneDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveEndDateLater(1);
            }
        });
        txtAfterSevenDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveEndDateLater(7);
            }
        });
        txtAfterThirtyDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveEndDateLater(30);
            }
        });

        // 显示最近一天，七天或30天，按钮的初始化
        txtOneDay = view.findViewById(R.id.txtOneDay);
        txtSevenDay = view.findViewById(R.id.txtSevenDay);
        txtThirtyDay = view.findViewById(R.id.txtThirtyDay);
        txtOneDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
        txtSevenDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview_selected));
        txtThirtyDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));
        // Replaces the field's default of 1, so the first load covers seven days and agrees with
        // the selected background set just above.
        dayCount = 7;
        // 给按钮绑定点击监听器
        txtOneDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the span that is already selected does nothing, so it never starts a
                // reload for the same window.
                if (dayCount != 1) {
                    //按钮变色
                    txtOneDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview_selected));
                    txtSevenDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                    txtThirtyDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));
                    // 前移后移按钮变色
                    txtBeforeOneDay.setEnabled(true);
                    txtBeforeSevenDay.setEnabled(false);
                    txtBeforeThirtyDay.setEnabled(false);
                    txtAfterOneDay.setEnabled(true);
                    txtAfterSevenDay.setEnabled(false);
                    txtAfterThirtyDay.setEnabled(false);
                    // 数据文件定义为1天
                    dayCount = 1;
                    refresh();
                }
            }
        });
        txtSevenDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayCount != 7) {
                    //按钮变色
                    txtOneDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
                    txtSevenDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview_selected));
                    txtThirtyDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));
                    // 前移后移按钮变色
                    txtBeforeOneDay.setEnabled(true);
                    txtBeforeSevenDay.setEnabled(true);
                    txtBeforeThirtyDay.setEnabled(false);
                    txtAfterOneDay.setEnabled(true);
                    txtAfterSevenDay.setEnabled(true);
                    txtAfterThirtyDay.setEnabled(false);
                    // 数据文件定义为7天
                    dayCount = 7;
                    refresh();
                }
            }
        });
        txtThirtyDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayCount != 30) {
                    //按钮变色
                    txtOneDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
                    txtSevenDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                    txtThirtyDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview_selected));
                    // 前移后移按钮变色
                    txtBeforeOneDay.setEnabled(true);
                    txtBeforeSevenDay.setEnabled(true);
                    txtBeforeThirtyDay.setEnabled(true);
                    txtAfterOneDay.setEnabled(true);
                    txtAfterSevenDay.setEnabled(true);
                    txtAfterThirtyDay.setEnabled(true);
                    //数据文件定义为30天
                    dayCount = 30;
                    refresh();
                }
            }
        });

        // 截止日期数据初始化
        txtEndDate = view.findViewById(R.id.txtEndDate);
        // A date given through initEndDate before the view existed is applied once and cleared, so
        // a later rebuild of the view does not apply it again.
        if (initEndDate != null) {
            txtEndDate.setText(initEndDate);
            initEndDate = null;
        }
        // 设置txtEndDate的监听器
        // 绑定日历
        txtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date currently shown. If that text cannot be parsed, the
                // exception is printed and no dialog appears.
                String strDate = txtEndDate.getText().toString();
                try {
                    Calendar calendarDate = Calendar.getInstance();
                    calendarDate.setTime(Common.fmtDate.parse(strDate));
                    DatePickerDialog datePickerDialog = new DatePickerDialog(
                            container.getContext(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    Calendar calendar = Calendar.getInstance();
                                    // monthOfYear is zero-based like Calendar.MONTH, so it is
                                    // passed through unchanged.
                                    calendar.set(year, monthOfYear, dayOfMonth);
                                    txtEndDate.setText(Common.fmtDate.format(calendar.getTime()));
                                    refresh();
                                }
                            },
                            calendarDate.get(Calendar.YEAR),
                            calendarDate.get(Calendar.MONTH),
                            calendarDate.get(Calendar.DAY_OF_MONTH));
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // Keeps the chosen end date between Common.getMinDate() and the current
                    // moment, so the picker cannot select a future day.
                    datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    datePicker.setMinDate(Common.getMinDate().getTimeInMillis());
                    datePickerDialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // 显示身高，点击修改按钮跳转到设置
        TextView txtHeight = view.findViewById(R.id.txtShenGao);
        // Height here, and the chart scales below, are read from Setting only while the view is
        // being created.
        txtHeight.setText("身高：" + Setting.getHeight() + "（cm）");
        Button btnModify = view.findViewById(R.id.btnModify);
        btnModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                getActivity().startActivity(intent);
                // The current activity is finished after starting the settings screen rather than
                // being left behind it.
                getActivity().finish();
            }
        });

        //初始化图表
        tiZhongChart = view.findViewById(R.id.chartTiZhong);
        // Both charts use the same warning colour, but each takes its own maximum and its own
        // upper and lower limits from Setting.
        tiZhongChart.setMaxY(Setting.getMaxTiZhong());
        tiZhongChart.setUpperLimit(Setting.getUpperLimTiZhong());
        tiZhongChart.setLowerLimit(Setting.getLowerLimTiZhong());
        tiZhongChart.setWarningColor(Setting.getWarningAreaColor());
        bmiChart = view.findViewById(R.id.chartBMI);
        bmiChart.setMaxY(Setting.getMaxBMI());
        bmiChart.setUpperLimit(Setting.getUpperLimBMI());
        bmiChart.setLowerLimit(Setting.getLowerLimBMI());
        bmiChart.setWarningColor(Setting.getWarningAreaColor());
        // First load for the initial window. It must come after txtEndDate is found and filled,
        // because refresh reads its text.
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running is cancelled first, so its result never reaches this view.
        if (getItemsTask != null) {
            getItemsTask.cancel(false);
        }
        // Closed in the reverse order of opening, after any pending task has been cancelled.
        db.close();
        dbHelper.close();
    }

//    定义刷新函数
    public void refresh() {
        //获取endDate 和 startDate
        String endDate = txtEndDate.getText().toString();
        // calculateStartDate returns null when the text cannot be parsed, for example when it is
        // empty. Only a non-empty end date starts a load.
        String startDate = calculateStartDate(endDate);
        if (!"".equals(endDate)) {
            // A load still pending is cancelled, so only the newest window is drawn.
            if (getItemsTask != null) {
                getItemsTask.cancel(false);
            }
            // Start goes first and end second, the order in which doInBackground reads params[0]
            // and params[1].
            getItemsTask = new GetItemsTask();
            getItemsTask.execute(startDate, endDate);
        }
    }
//    截止日期前移
    private void moveEndDateEarlier(int days) {
        String endDate = txtEndDate.getText().toString();
        // The floor is compared with the end date as plain strings. If the end is not above the
        // floor, nothing happens and no reload starts. Example: with an end three days above the
        // floor and a step of 7, the result lands four days below it and is clamped to the floor.
        final String minDate = "2000-01-01";
        if (endDate.compareTo(minDate) > 0) {
            Calendar c = Calendar.getInstance();
            try {
                c.setTime(Common.fmtDate.parse(endDate));
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            // Adding to DAY_OF_YEAR carries into month and year, so going seven days back from the
            // third of a month lands in the previous month.
            c.add(Calendar.DAY_OF_YEAR, -days);
            endDate = Common.fmtDate.format(c.getTime());
            if (endDate.compareTo(minDate) < 0) {
                endDate = minDate;
            }
            txtEndDate.setText(endDate);
            refresh();
        }
    }

    //    截止日期后移，不超过今天
    private void moveEndDateLater(int days) {
        String endDate = txtEndDate.getText().toString();
        // Once the end date reaches today, the buttons that move it later do nothing.
        if (endDate.compareTo(Common.today()) < 0) {
            Calendar c = Calendar.getInstance();
            try {
                c.setTime(Common.fmtDate.parse(endDate));
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            // Example: with an end two days before today and a step of 7, the result is five days
            // past today and is clamped to today.
            c.add(Calendar.DAY_OF_YEAR, days);

            endDate = Common.fmtDate.format(c.getTime());
            if (endDate.compareTo(Common.today()) > 0) {
                endDate = Common.today();
            }
            txtEndDate.setText(endDate);
            refresh();
        }
    }

    //根据截止日期和天数（一天、
//    七天或30天）计算起始日期
    private String calculateStartDate(String endDate) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(Common.fmtDate.parse(endDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        // The window includes both ends. With dayCount 7, adding 1 - 7 = -6 days gives seven days;
        // 30 gives -29. With 1, the start equals the end.
        if (dayCount != 1) {
            c.add(Calendar.DAY_OF_YEAR, 1 - dayCount);
        }
        return Common.fmtDate.format(c.getTime());
    }

    /**
     * 从数据库获得体重记录
     */
    protected class GetItemsTask extends AsyncTask<String, Void, ArrayList<TiZhongItem>> {
        /**
         * Both are written in doInBackground and read in onPostExecute. When failed is set, the
         * result is null, so the chart-building loop runs only on success.
         */
        private boolean failed = false;
        private String errorMsg = "";

        public GetItemsTask() {}

        @Override
        protected ArrayList<TiZhongItem> doInBackground(String... params) {
//            获取数据核心代码
            ArrayList<TiZhongItem> tiZhongItems = null;
            try {
                // Any exception from the query is caught here and turned into the failed flag and
                // a message, instead of ending the task.
                tiZhongItems = TiZhongDBUtil.getBetweenRecords(db, params[0], params[1]);
            } catch (Exception ex) {
                ex.printStackTrace();
                failed = true;
                errorMsg = ex.getMessage();
            }
            return tiZhongItems;
        }

        @Override
        protected void onPostExecute(ArrayList<TiZhongItem> result) {
            super.onPostExecute(result);
            // This is cleared first, whether this one failed or not.
            getItemsTask = null;
            if (!failed) {
                // Height is stored in centimetres. Example: 170 cm gives 1.7 m, squared 2.89; a
                // weight of 65 then gives a BMI of about 22.5. BMI is recomputed from the current
                // height for every record each time, not from a height saved with the record.
                float heightInMetres = Setting.getHeight() / 100f;
                ArrayList<String> xvals = new ArrayList<>();
                ArrayList<Float> tiZhongList = new ArrayList<Float>();
                ArrayList<Float> bmiList = new ArrayList<Float>();
                for (int i = 0; i < result.size(); i++) {
                    TiZhongItem tiZhongItem = result.get(i);
                    // The three lists grow together, so index i in each refers to the same record.
                    xvals.add(tiZhongItem.getRecordDateTime());
                    tiZhongList.add(tiZhongItem.getTiZhong());
                    bmiList.add(tiZhongItem.getTiZhong() / (heightInMetres * heightInMetres));
                }
                // The start date is recomputed from the current end text and dayCount, not taken
                // from the task's params; each refresh cancels the older task, so both describe
                // the window just requested.
                String endDate = txtEndDate.getText().toString();
                String startDate = calculateStartDate(endDate);

                //tizhong设置数据
                tiZhongChart.setData(dayCount, startDate, xvals, tiZhongList);
                //bmi 设置数据
                bmiChart.setData(dayCount, startDate, xvals, bmiList);
            } else {
                // On failure, the message is shown as a long toast and the charts keep whatever
                // they last drew.
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Usable only after onCreateView has assigned txtEndDate.
     */
    public String getEndDate() {
        return txtEndDate.getText().toString();
    }

    public void setEndDate(String date) {
        // Changes only the text; the caller must call refresh to load data for the new date.
        txtEndDate.setText(date);

    }

    public void initEndDate(String date) {
        // Meant for use before the view exists; onCreateView applies the stored date once and then
        // clears it.
        initEndDate = date;
    }

}
