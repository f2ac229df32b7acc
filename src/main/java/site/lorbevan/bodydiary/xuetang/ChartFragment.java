/*
 * A fragment that draws five charts of database records over a date window that ends at the date
 * shown in txtEndDate and spans dayCount days (1, 7 or 30). Step buttons, a date picker and three
 * length buttons change the end date or the length, and every change goes through refresh. refresh
 * starts a background GetItemsTask that reads records between the start and end dates from the
 * shared db. Its onPostExecute splits each record by time type into one of five index-aligned
 * series and hands them to the charts. The database is opened in onCreateView and closed in
 * onDestroyView, and getItemsTask tracks the one query whose result will be drawn.
 */
package site.lorbevan.bodydiary.xuetang;

import android.app.DatePickerDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.XueTangDBUtil;
import site.lorbevan.bodydiary.widget.XueTangChartView;

/**
 * Holds all state on the fragment instance: the end date lives only as txtEndDate's text, and the
 * window length lives in dayCount.
 */
public class ChartFragment extends Fragment {

    /**
     * One chart per record time type, 1 to 5 in declaration order, each filled from its own series
     * in onPostExecute.
     */
    XueTangChartView kongFuChart;
    XueTangChartView canHou1HChart;
    XueTangChartView canHou2HChart;
    XueTangChartView canHou3HChart;
    XueTangChartView qiTaChart;

    /**
     * Step buttons that move the end date back or forward by 1, 7 or 30 days; only steps no longer
     * than the current window are enabled.
     */
    TextView txtBeforeOneDay, txtBeforeSevenDay, txtBeforeThirtyDay;
    TextView txtAfterOneDay, txtAfterSevenDay, txtAfterThirtyDay;
    TextView txtEndDate, txtOneDay, txtSevenDay, txtThirtyDay;

    /**
     * Holds an end date given through initEndDate before the view exists, and is applied once when
     * the view is built.
     */
    String initEndDate = null;

    /**
     * Starts at 1, but onCreateView sets it to 7 before the first refresh, so the first query
     * always covers seven days.
     */
    int dayCount = 1;

    /**
     * Opened in onCreateView, read on the background thread by GetItemsTask, and closed in
     * onDestroyView.
     */
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;
    /**
     * Null when no query is pending; refresh replaces it and onPostExecute clears it.
     */
    private GetItemsTask getItemsTask = null;

    public ChartFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xuetang_chart, container, false);

        // A fresh readable database is opened for every view creation, matching the close in
        // onDestroyView.
        dbHelper = new DatabaseHelper(getContext());
        db = dbHelper.getReadableDatabase();

        // 截止日期向前浏览
        txtBeforeOneDay = view.findViewById(R.id.txtBeforeOneDay);
        txtBeforeSevenDay = view.findViewById(R.id.txtBeforeSevenDay);
        txtBeforeThirtyDay = view.findViewById(R.id.txtBeforeThirtyDay);
        // These enabled states match the seven-day default: the 30-day steps stay off because a
        // step never exceeds the window length.
        txtBeforeOneDay.setEnabled(true);
        txtBeforeSevenDay.setEnabled(true);
        txtBeforeThirtyDay.setEnabled(false);

        // 截止日期向后浏览
        txtAfterOneDay = view.findViewById(R.id.txtAfterOneDay);
        txtAfterSevenDay = view.findViewById(R.id.txtAfterSevenDay);
        txtAfterThirtyDay = view.findViewById(R.id.txtAfterThirtyDay);
        txtAfterOneDay.setEnabled(true);
        txtAfterSevenDay.setEnabled(true);
        txtAfterThirtyDay.setEnabled(false);

        txtBeforeOneDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateEarlier(1);
            }
        });

        txtBeforeSevenDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateEarlier(7);
            }
        });

        txtBeforeThirtyDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateEarlier(30);
            }
        });

        txtAfterOneDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateLater(1);
            }
        });

        txtAfterSevenDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateLater(7);
            }
        });

        txtAfterThirtyDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateLater(30);
            }
        });

        // 浏览时长
        txtOneDay = view.findViewById(R.id.txtOneDay);
        txtSevenDay = view.findViewById(R.id.txtSevenDay);
        txtThirtyDay = view.findViewById(R.id.txtThirtyDay);
        // Only the seven-day button gets a selected drawable here, matching the dayCount set just
        // below.
        txtOneDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
        txtSevenDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview_selected));
        txtThirtyDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));
        // Because dayCount already equals 7, the seven-day button's guard makes its first tap do
        // nothing.
        dayCount = 7;

        // 一天
        txtOneDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the length already chosen is a no-op, so no redraw or new query is
                // started.
                if (dayCount != 1) {
                    txtOneDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview_selected));
                    txtSevenDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                    txtThirtyDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));

                    txtBeforeOneDay.setEnabled(true);
                    txtBeforeSevenDay.setEnabled(false);
                    txtBeforeThirtyDay.setEnabled(false);
                    txtAfterOneDay.setEnabled(true);
                    txtAfterSevenDay.setEnabled(false);
                    txtAfterThirtyDay.setEnabled(false);

                    dayCount = 1;

                    refresh();
                }
            }
        });

        // 七天
        txtSevenDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dayCount != 7) {
                    txtOneDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
                    txtSevenDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview_selected));
                    txtThirtyDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));

                    txtBeforeOneDay.setEnabled(true);
                    txtBeforeSevenDay.setEnabled(true);
                    txtBeforeThirtyDay.setEnabled(false);
                    txtAfterOneDay.setEnabled(true);
                    txtAfterSevenDay.setEnabled(true);
                    txtAfterThirtyDay.setEnabled(false);

                    dayCount = 7;

                    refresh();
                }
            }
        });

        // 三十天
        txtThirtyDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dayCount != 30) {
                    txtOneDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
                    txtSevenDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                    txtThirtyDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview_selected));

                    txtBeforeOneDay.setEnabled(true);
                    txtBeforeSevenDay.setEnabled(true);
                    txtBeforeThirtyDay.setEnabled(true);
                    txtAfterOneDay.setEnabled(true);
                    txtAfterSevenDay.setEnabled(true);
                    txtAfterThirtyDay.setEnabled(true);

                    dayCount = 30;

                    refresh();
                }
            }
        });

        // 查询的截止日期
        txtEndDate = view.findViewById(R.id.txtEndDate);

        // Without a pending initial date the text keeps whatever the layout gives it; refresh
        // skips the query while that text is empty.
        if (initEndDate != null) {
            txtEndDate.setText(initEndDate);
            // Cleared so the value is applied to only one view creation.
            initEndDate = null;
        }

        txtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the current end date; if that text does not parse, the
                // exception is logged and no dialog is shown.
                String endDate =  txtEndDate.getText().toString();
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(Common.fmtDate.parse(endDate));
                    // Calendar.MONTH and DatePickerDialog both count months from 0, so the month
                    // passes through unchanged in both directions.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(container.getContext(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    // Only the date part is used, because fmtDate formats this
                                    // calendar and its time of day is ignored.
                                    Calendar newDate = Calendar.getInstance();
                                    newDate.set(year, month, dayOfMonth);
                                    txtEndDate.setText(Common.fmtDate.format(newDate.getTime()));

                                    refresh();
                                }
                            },
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                    //最大日期设为当天
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // Capping at the current moment keeps picked dates at or before today, the
                    // same bound moveEndDateLater clamps to.
                    datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    // The lower bound comes from Common.getMinDate(), not from the minDate string
                    // used by moveEndDateEarlier.
                    datePicker.setMinDate(Common.getMinDate().getTimeInMillis());
                    //显示对话框
                    datePickerDialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });


        // Each chart gets its Y maximum, limit band and warning colour from Setting before the
        // first refresh, so setData draws against these bounds.
        kongFuChart = view.findViewById(R.id.chartKongFu);
        kongFuChart.setMaxY(Setting.getMaxKongFu());
        kongFuChart.setUpperLimit(Setting.getUpperLimKongFu());
        kongFuChart.setLowerLimit(Setting.getLowerLimKongFu());
        kongFuChart.setWarningColor(Setting.getWarningAreaColor());

        canHou1HChart = view.findViewById(R.id.chartCanHou1H);
        canHou1HChart.setMaxY(Setting.getMaxCanHou1H());
        canHou1HChart.setUpperLimit(Setting.getUpperLimCanHou1H());
        canHou1HChart.setLowerLimit(Setting.getLowerLimCanHou1H());
        canHou1HChart.setWarningColor(Setting.getWarningAreaColor());

        canHou2HChart = view.findViewById(R.id.chartCanHou2H);
        canHou2HChart.setMaxY(Setting.getMaxCanHou2H());
        canHou2HChart.setUpperLimit(Setting.getUpperLimCanHou2H());
        canHou2HChart.setLowerLimit(Setting.getLowerLimCanHou2H());
        canHou2HChart.setWarningColor(Setting.getWarningAreaColor());

        canHou3HChart = view.findViewById(R.id.chartCanHou3H);
        canHou3HChart.setMaxY(Setting.getMaxCanHou3H());
        canHou3HChart.setUpperLimit(Setting.getUpperLimCanHou3H());
        canHou3HChart.setLowerLimit(Setting.getLowerLimCanHou3H());
        canHou3HChart.setWarningColor(Setting.getWarningAreaColor());

        qiTaChart = view.findViewById(R.id.chartQiTa);
        qiTaChart.setMaxY(Setting.getMaxXueTangQiTa());
        qiTaChart.setUpperLimit(Setting.getUpperLimXueTangQiTa());
        qiTaChart.setLowerLimit(Setting.getLowerLimXueTangQiTa());
        qiTaChart.setWarningColor(Setting.getWarningAreaColor());

        // Runs only after every view and chart field is assigned, since the query and its result
        // read and write them.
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

        // Closes the database opened in onCreateView, after any pending load has been cancelled.
        db.close();
        dbHelper.close();
    }

    /**
     * Starts a new query for the window ending at the shown date; does nothing while the text is
     * empty.
     */
    public void refresh() {
        String endDate = txtEndDate.getText().toString();

        // Computed before the empty check; for empty or unparsable text calculateStartDate logs
        // the error and returns null.
        String startDate = calculateStartDate(endDate);

        if (!"".equals(endDate)) {
            // A query still pending is cancelled, so only the newest window is drawn.
            if (getItemsTask != null) {
                getItemsTask.cancel(false);
            }
            // An AsyncTask runs once, so each refresh needs a new instance.
            getItemsTask = new GetItemsTask();
            getItemsTask.execute(startDate, endDate);
        }
    }

    /**
     * Compares dates as strings, which gives date order only for fixed-width year-first text like
     * minDate. A 7-day step from five days after minDate lands two days before it and is clamped
     * to minDate.
     */
    private void moveEndDateEarlier(int dayMinus) {
        String minDate = "2000-01-01";
        String endDate =  txtEndDate.getText().toString();

        // 大于最小日期，才允许向前查看
        if (endDate.compareTo(minDate) > 0) {
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(Common.fmtDate.parse(endDate));
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }

            // Calendar.add carries across month and year ends, so stepping back from the 3rd of a
            // month by 7 lands in the previous month.
            cal.add(Calendar.DAY_OF_YEAR, -dayMinus);

            endDate = Common.fmtDate.format(cal.getTime());

            // 超过最小日期
            if (endDate.compareTo(minDate) < 0) {
                endDate = minDate;
            }

            txtEndDate.setText(endDate);

            refresh();
        }
    }

    /**
     * Mirrors moveEndDateEarlier with today as the upper bound: two days before today, a 7-day
     * step is clamped to today.
     */
    private void moveEndDateLater(int dayPlus) {
        String endDate =  txtEndDate.getText().toString();

        // 小于今天，才允许向后查看
        if (endDate.compareTo(Common.today()) < 0) {
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(Common.fmtDate.parse(endDate));
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }

            cal.add(Calendar.DAY_OF_YEAR, dayPlus);

            endDate = Common.fmtDate.format(cal.getTime());

            // 超过今天
            if (endDate.compareTo(Common.today()) > 0) {
                endDate = Common.today();
            }

            txtEndDate.setText(endDate);

            refresh();
        }
    }

    /**
     * Returns the first day of an inclusive window of dayCount days ending at endDate: a 7-day
     * window ending on the 10th starts on the 4th, since 1 - 7 = -6 days.
     */
    private String calculateStartDate(String endDate) {
        // 根据天数计算起始日
        Calendar startCal = Calendar.getInstance();
        try {
            startCal.setTime(Common.fmtDate.parse(endDate));
        } catch (ParseException e) {
            e.printStackTrace();
            // Callers receive null for unparsable text instead of an exception.
            return null;
        }

        // For a one-day window the start equals the end, so no shift is applied.
        if (dayCount != 1) {
            startCal.add(Calendar.DAY_OF_YEAR, 1 - dayCount);
        }

        return Common.fmtDate.format(startCal.getTime());
    }

    /**
     * Reads txtEndDate, which exists only after onCreateView has run.
     */
    public String getEndDate() {
        return txtEndDate.getText().toString();
    }

    /**
     * Sets only the text; the charts are not reloaded until refresh is called.
     */
    public void setEndDate(String endDate) {
        txtEndDate.setText(endDate);
    }

    /**
     * Call before the view is created; onCreateView copies the value into txtEndDate once.
     */
    public void initEndDate(String endDate) {
        initEndDate = endDate;
    }

    // 查询血糖值
    protected class GetItemsTask extends AsyncTask<String, Void, ArrayList<XueTangItem>> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes these writes
         * visible to the main thread.
         */
        private boolean failed = false;
        private String errorMsg = "";

        public GetItemsTask() {}

        @Override
        protected ArrayList<XueTangItem> doInBackground(String... params) {
            try {
                // params come from refresh as start date then end date.
                return XueTangDBUtil.getBetweenRecords(db, params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
                errorMsg = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<XueTangItem> items) {
            super.onPostExecute(items);

            // This is cleared before anything else, including on failure.
            getItemsTask = null;

            // On success every record adds one timestamp and one entry to each series, with null
            // wherever a chart has no value for that record.
            if (!failed) {
                ArrayList<String> dateTimes = new ArrayList<>();
                ArrayList<Float> kongFus = new ArrayList<>();
                ArrayList<Float> canHou1Hs = new ArrayList<>();
                ArrayList<Float> canHou2Hs = new ArrayList<>();
                ArrayList<Float> canHou3Hs = new ArrayList<>();
                ArrayList<Float> qiTas = new ArrayList<>();

                // Keeping the series the same length as dateTimes lets every chart share one time
                // axis by index.
                for (int i = 0; i < items.size(); i++) {
                    XueTangItem item = items.get(i);

                    dateTimes.add(item.getRecordDateTime());

                    // 按测量时段分配到各图表，其余位置补空
                    switch (item.getTimeType()) {
                        case 1:
                            kongFus.add(item.getXueTang());
                            canHou1Hs.add(null);
                            canHou2Hs.add(null);
                            canHou3Hs.add(null);
                            qiTas.add(null);
                            break;

                        case 2:
                            kongFus.add(null);
                            canHou1Hs.add(item.getXueTang());
                            canHou2Hs.add(null);
                            canHou3Hs.add(null);
                            qiTas.add(null);
                            break;

                        case 3:
                            kongFus.add(null);
                            canHou1Hs.add(null);
                            canHou2Hs.add(item.getXueTang());
                            canHou3Hs.add(null);
                            qiTas.add(null);
                            break;

                        case 4:
                            kongFus.add(null);
                            canHou1Hs.add(null);
                            canHou2Hs.add(null);
                            canHou3Hs.add(item.getXueTang());
                            qiTas.add(null);
                            break;

                        case 5:
                            kongFus.add(null);
                            canHou1Hs.add(null);
                            canHou2Hs.add(null);
                            canHou3Hs.add(null);
                            qiTas.add(item.getXueTang());
                            break;
                    }
                }

                // Recomputed from the same text and dayCount that refresh used; any change to
                // either starts a new query and cancels this one.
                String endDate =  txtEndDate.getText().toString();
                String startDate = calculateStartDate(endDate);

                // All five charts get the same start date and timestamps, and each gets its own
                // series.
                kongFuChart.setData(dayCount, startDate, dateTimes, kongFus);
                canHou1HChart.setData(dayCount, startDate, dateTimes, canHou1Hs);
                canHou2HChart.setData(dayCount, startDate, dateTimes, canHou2Hs);
                canHou3HChart.setData(dayCount, startDate, dateTimes, canHou3Hs);
                qiTaChart.setData(dayCount, startDate, dateTimes, qiTas);

            } else {
                // On failure the exception message is shown and the charts keep their previous
                // data.
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
