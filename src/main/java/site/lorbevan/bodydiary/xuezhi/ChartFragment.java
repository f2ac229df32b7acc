/*
 * Shows four XueZhiChartView charts of XueZhiItem records over a window of 1, 6 or 12 months that
 * ends at a chosen month. The end month is kept only as "yyyy-MM" text in txtEndMonth. The span
 * buttons set monthCount, while the shift buttons and a month-picker dialog rewrite that text, and
 * each change ends in refresh. refresh turns the month and span into a start and end date and runs
 * GetItemsTask, which reads the records through XueZhiDBUtil on a background thread and hands them
 * to all four charts at once. The database opened in onCreateView is shared with that task and
 * closed in onDestroyView.
 */
package site.lorbevan.bodydiary.xuezhi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.Setting;
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.XueZhiDBUtil;
import site.lorbevan.bodydiary.widget.XueZhiChartView;

public class ChartFragment extends Fragment {

    /**
     * Before/After labels move the end month back or forward by 1, 6 or 12 months, and txtEndMonth
     * shows the end month as "yyyy-MM".
     */
    TextView txtAfterOneMonth, txtAfterSixMonth, txtAfterOneYear, txtEndMonth;
    TextView txtBeforeOneMonth, txtBeforeSixMonth, txtBeforeOneYear;
    TextView txtOneMonth, txtSixMonth, txtOneYear;

    /**
     * Holds a date passed in through initEndDate before the view exists. onCreateView uses its
     * first seven characters as the end month and then sets it back to null.
     */
    String initEndDate = null;

    /**
     * Serves both as the window length used by calculateStartDate and as the span passed to each
     * chart's setData. onCreateView overwrites the initial 1 with 6.
     */
    int monthCount = 1; // 表示间隔的1、6、12个月份

    XueZhiChartView danGuChunChart, ganYouSanZhiChart;
    XueZhiChartView gaoMiDuChart, diMiDuChart;

    /**
     * Opened in onCreateView and closed in onDestroyView. db is read from the background thread by
     * GetItemsTask.
     */
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;
    /**
     * The load currently pending, or null once its onPostExecute has run.
     */
    private GetItemsTask getItemsTask = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xuezhi_chart, container, false);

        dbHelper = new DatabaseHelper(getContext());
        db = dbHelper.getReadableDatabase();

        txtBeforeOneMonth = view.findViewById(R.id.txtBeforeOneMonth);
        txtBeforeSixMonth = view.findViewById(R.id.txtBeforeSixMonth);
        txtBeforeOneYear = view.findViewById(R.id.txtBeforeOneYear);
        // These enabled states match the six-month span that onCreateView selects below: shifts of
        // one and six months are allowed, a one-year shift is not.
        txtBeforeOneMonth.setEnabled(true);
        txtBeforeSixMonth.setEnabled(true);
        txtBeforeOneYear.setEnabled(false);

        txtAfterOneMonth = view.findViewById(R.id.txtAfterOneMonth);
        txtAfterSixMonth = view.findViewById(R.id.txtAfterSixMonth);
        txtAfterOneYear = view.findViewById(R.id.txtAfterOneYear);
        txtAfterOneMonth.setEnabled(true);
        txtAfterSixMonth.setEnabled(true);
        txtAfterOneYear.setEnabled(false);

        txtBeforeOneMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateEarlier(1);
            }
        });
        txtBeforeSixMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateEarlier(6);
            }
        });
        txtBeforeOneYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateEarlier(12);
            }
        });
        txtAfterOneMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateLater(1);
            }
        });
        txtAfterSixMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateLater(6);
            }
        });
        txtAfterOneYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveEndDateLater(12);
            }
        });

        txtOneMonth = view.findViewById(R.id.txtOneMonth);
        txtSixMonth = view.findViewById(R.id.txtSixMonth);
        txtOneYear = view.findViewById(R.id.txtOneYear);
        // The six-month label starts out drawn as selected, and monthCount is set to match so the
        // first refresh loads a six-month window.
        txtOneMonth.setBackground(ContextCompat.getDrawable(getContext(),
                R.drawable.left_round_textview));
        txtSixMonth.setBackground(ContextCompat.getDrawable(getContext(),
                R.drawable.center_textview_selected));
        txtOneYear.setBackground(ContextCompat.getDrawable(getContext(),
                R.drawable.right_round_textview));
        monthCount = 6;
        txtOneMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the span that is already active does nothing, so the charts are not
                // reloaded needlessly.
                if (monthCount != 1) {
                    txtOneMonth.setBackground(ContextCompat.getDrawable(getContext(),
                            R.drawable.left_round_textview_selected));
                    txtSixMonth.setBackground(ContextCompat.getDrawable(getContext(),
                            R.drawable.center_textview));
                    txtOneYear.setBackground(ContextCompat.getDrawable(getContext(),
                            R.drawable.right_round_textview));

                    // Only shifts no longer than the chosen span stay enabled. A one-month span
                    // allows only one-month moves, six months allows 1 and 6, and a year allows
                    // all three.
                    txtBeforeOneMonth.setEnabled(true);
                    txtBeforeSixMonth.setEnabled(false);
                    txtBeforeOneYear.setEnabled(false);
                    txtAfterOneMonth.setEnabled(true);
                    txtAfterSixMonth.setEnabled(false);
                    txtAfterOneYear.setEnabled(false);

                    monthCount = 1;
                    refresh();
                }
            }
        });
        txtSixMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (monthCount != 6) {
                    txtOneMonth.setBackground(ContextCompat.getDrawable(getContext(),
                            R.drawable.left_round_textview));
                    txtSixMonth.setBackground(ContextCompat.getDrawable(getContext(),
                            R.drawable.center_textview_selected));
                    txtOneYear.setBackground(ContextCompat.getDrawable(getContext(),
                            R.drawable.right_round_textview));

                    txtBeforeOneMonth.setEnabled(true);
                    txtBeforeSixMonth.setEnabled(true);
                    txtBeforeOneYear.setEnabled(false);
                    txtAfterOneMonth.setEnabled(true);
                    txtAfterSixMonth.setEnabled(true);
                    txtAfterOneYear.setEnabled(false);

                    monthCount = 6;
                    refresh();
                }
            }
        });
        txtOneYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (monthCount != 12) {
                    txtOneMonth.setBackground(ContextCompat.getDrawable(getContext(),
                            R.drawable.left_round_textview));
                    txtSixMonth.setBackground(ContextCompat.getDrawable(getContext(),
                            R.drawable.center_textview));
                    txtOneYear.setBackground(ContextCompat.getDrawable(getContext(),
                            R.drawable.right_round_textview_selected));

                    txtBeforeOneMonth.setEnabled(true);
                    txtBeforeSixMonth.setEnabled(true);
                    txtBeforeOneYear.setEnabled(true);
                    txtAfterOneMonth.setEnabled(true);
                    txtAfterSixMonth.setEnabled(true);
                    txtAfterOneYear.setEnabled(true);

                    monthCount = 12;
                    refresh();
                }
            }
        });

        txtEndMonth = view.findViewById(R.id.txtEndMonth);
        // Only the first seven characters are used, so "2018-07-15" shows as "2018-07". The field
        // is cleared so a later recreation of the view keeps whatever month is shown then.
        if (initEndDate != null) {
            txtEndMonth.setText(initEndDate.substring(0, 7));
            initEndDate = null;
        }
        txtEndMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the shown text does not parse as year and month, the NumberFormatException is
                // caught and logged, and no dialog opens.
                try {    // e.g. 2018-07
                    String curMonth = txtEndMonth.getText().toString();
                    int curYear = Integer.parseInt(curMonth.substring(0, 4));
                    int month = Integer.parseInt(curMonth.substring(5, 7));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    LayoutInflater inflater = getLayoutInflater();
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dlg_month_picker,
                            null);

                    final Spinner spinnerYear = layout.findViewById(R.id.spinner_year);
                    // Spinner position 0 is taken as the year 2000, the same lower bound
                    // moveEndDateEarlier keeps. Month position 0 is January.
                    spinnerYear.setSelection(curYear - 2000);
                    final Spinner spinnerMonth = layout.findViewById(R.id.spinner_month);
                    spinnerMonth.setSelection(month - 1); // spinner方式

                    builder.setView(layout);
                    // The OK button gets its real listener after show(), because getButton returns
                    // the button only once the dialog is shown. That listener replaces the default
                    // one, so the dialog closes only through the explicit dismiss below.
                    builder.setPositiveButton("确定", null);
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) { }
                    });
                    final AlertDialog dlg = builder.create();
                    dlg.show();

                    Button btnOK = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String year = spinnerYear.getSelectedItem().toString();
                            String month = spinnerMonth.getSelectedItem().toString();
                            // The selected spinner texts are joined with a dash and become the new
                            // end month. refresh then reads this text back in
                            // makeEndDateFromEndMonth.
                            String yyyyDashMM = year + "-" + month;
                            txtEndMonth.setText(yyyyDashMM);
                            dlg.dismiss();

                            refresh();
                        }
                    });

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        // Each chart takes its y-axis maximum, its upper and lower limits and its warning colour
        // from Setting once, here. A later change to those settings shows only after the view is
        // recreated.
        danGuChunChart = view.findViewById(R.id.chartDanGuChun);
        danGuChunChart.setMaxY(Setting.getMaxDanGuChun());
        danGuChunChart.setUpperLimit(Setting.getUpperLimDanGuChun());
        danGuChunChart.setLowerLimit(Setting.getLowerLimDanGuChun());
        danGuChunChart.setWarningColor(Setting.getWarningAreaColor());
        ganYouSanZhiChart = view.findViewById(R.id.chartGanYouSanZhi);
        ganYouSanZhiChart.setMaxY(Setting.getMaxGanYouSanZhi());
        ganYouSanZhiChart.setUpperLimit(Setting.getUpperLimGanYouSanZhi());
        ganYouSanZhiChart.setLowerLimit(Setting.getLowerLimGanYouSanZhi());
        ganYouSanZhiChart.setWarningColor(Setting.getWarningAreaColor());

        gaoMiDuChart = view.findViewById(R.id.chartGaoMiDu);
        gaoMiDuChart.setMaxY(Setting.getMaxGaoMiDu());
        gaoMiDuChart.setUpperLimit(Setting.getUpperLimGaoMiDu());
        gaoMiDuChart.setLowerLimit(Setting.getLowerLimGaoMiDu());
        gaoMiDuChart.setWarningColor(Setting.getWarningAreaColor());
        diMiDuChart = view.findViewById(R.id.chartDiMiDu);
        diMiDuChart.setMaxY(Setting.getMaxDiMiDu());
        diMiDuChart.setUpperLimit(Setting.getUpperLimDiMiDu());
        diMiDuChart.setLowerLimit(Setting.getLowerLimDiMiDu());
        diMiDuChart.setWarningColor(Setting.getWarningAreaColor());

        // The first load uses the six-month span and whatever end month txtEndMonth shows at this
        // point.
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

        // The statement is closed before the helper that opened it.
        db.close();
        dbHelper.close();
    }

    // 每月最后一天
    private String makeEndDateFromEndMonth(@NonNull String endMonth) {
        try {
            String firstDay = endMonth + "-01";
            Date firstDayObj = Common.fmtDate.parse(firstDay);
            Calendar cal = Calendar.getInstance();
            cal.setTime(firstDayObj);
            int lastday = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, lastday);
            return Common.fmtDate.format(cal.getTime());
        } catch(ParseException e) {
            return endMonth + "-01";
        }
    }

    /**
     * The window runs from the first day of the month monthCount-1 months before the end month
     * through the end month's last day. Both dates come from txtEndMonth and monthCount as they
     * stand at the moment of the call.
     */
    public void refresh() {
        String endDate = makeEndDateFromEndMonth(txtEndMonth.getText().toString());
        String startDate = calculateStartDate(endDate);

        if (!"".equals(endDate)) {
            // A query still pending is cancelled, so only the newest window is drawn, against
            // dates recomputed from the end month and span current when it finishes.
            if (getItemsTask != null) {
                getItemsTask.cancel(false);
            }
            getItemsTask = new GetItemsTask();
            getItemsTask.execute(startDate, endDate);
        }
    }

    /**
     * Steps only while the end month's first day is later than "2000-01-01". The fixed-width date
     * strings compare correctly as text, so at "2000-01" the method does nothing. A result earlier
     * than the bound is clamped: "2000-05" moved back 6 gives "1999-11-01", which becomes
     * "2000-01".
     */
    private void moveEndDateEarlier(int months) {
        String endDate = txtEndMonth.getText().toString() + "-01";
        String minDate = "2000-01-01";

        if (endDate.compareTo(minDate) > 0) {
            Calendar calendar = Calendar.getInstance();

            try
            {
                calendar.setTime(Common.fmtDate.parse(endDate));
            }
            catch(ParseException e) {
                e.printStackTrace();
                return;
            }

            calendar.add(Calendar.MONTH, -months);
            String newEndDate = Common.fmtDate.format(calendar.getTime());

            if (newEndDate.compareTo(minDate) < 0)
                newEndDate = minDate;

            // Only the "yyyy-MM" part is shown. The day is always 1, or the clamped bound.
            txtEndMonth.setText(newEndDate.substring(0, 7));

            refresh();
        }
    }

    /**
     * Steps forward only while the end month's first day is before Common.today() as compared
     * text, so on the first day of the current month it does nothing. A result past today is
     * clamped to today's month. With today "2018-07-15" and end "2018-03", adding 6 gives
     * "2018-09-01", which becomes "2018-07".
     */
    private void moveEndDateLater(int months) {
        String endDate = txtEndMonth.getText().toString() + "-01";
        String today = Common.today();

        if (endDate.compareTo(today) < 0) {
            Calendar calendar = Calendar.getInstance();
            try
            {
                calendar.setTime(Common.fmtDate.parse(endDate));
            }
            catch(ParseException e) {
                e.printStackTrace();
                return;
            }

            calendar.add(Calendar.MONTH, months);
            String newEndDate = Common.fmtDate.format(calendar.getTime());

            if (newEndDate.compareTo(today) > 0)
                newEndDate = today;

            txtEndMonth.setText(newEndDate.substring(0, 7));

            refresh();
        }
    }

    // 间隔monthCount个月
    private String calculateStartDate(String endDate) {
        Calendar calendar = Calendar.getInstance();

        try
        {
            calendar.setTime(Common.fmtDate.parse(endDate));
        }
        catch(ParseException e) {
            e.printStackTrace();
            return null;
        }

        calendar.add(Calendar.MONTH, 1-monthCount); // 往前加，所以是负数
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        return Common.fmtDate.format(calendar.getTime());
    }

    /**
     * Returns the "yyyy-MM" text as shown, not a full date.
     */
    public String getEndDate() {
        return txtEndMonth.getText().toString();
    }

    /**
     * Needs the view to exist, because txtEndMonth is set only in onCreateView. The charts are not
     * reloaded here, so a caller wanting new data must call refresh.
     */
    public void setEndDate(String endMonth) {
        txtEndMonth.setText(endMonth);
    }

    /**
     * Unlike setEndDate, this can be called before the view is created. The value is applied the
     * next time onCreateView runs.
     */
    public void initEndDate(String endDate) {
        initEndDate = endDate;
    }

    protected class GetItemsTask extends AsyncTask<String, Void, ArrayList<XueZhiItem>> {

        /**
         * These are written in doInBackground and read in onPostExecute, which AsyncTask runs
         * after the background step finishes.
         */
        private boolean failed = false;
        private String errorMsg = "";

        public GetItemsTask() {
            super();
        }

        @Override
        protected ArrayList<XueZhiItem> doInBackground(String... params) {
            String startDate = params[0];
            String endDate = params[1];
            ArrayList<XueZhiItem> items = null;
            try {
                // Any exception from the query is kept as a message for the Toast shown on the UI
                // thread, and items then stays null.
                items = XueZhiDBUtil.getBetweenRecords(db, startDate, endDate);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
                errorMsg = e.getMessage();
            }

            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<XueZhiItem> items) {
            super.onPostExecute(items);
            // Cleared first, whether or not this one failed.
            getItemsTask = null;    // 释放
            // items is null only when the query failed, so the loop runs only on success. An empty
            // list still reaches setData and clears the charts.
            if (!failed) {
                ArrayList<String> days = new ArrayList<>();
                ArrayList<Float> danGuChunValues = new ArrayList<>();
                ArrayList<Float> ganYouSanZhiValues = new ArrayList<>();
                ArrayList<Float> gaoMiDuValues = new ArrayList<>();
                ArrayList<Float> diMiDuValues = new ArrayList<>();

                // The five lists stay parallel: index i in each one comes from the same record, in
                // the order getBetweenRecords returned them.
                for (int i = 0; i < items.size(); i++) {
                    XueZhiItem item = items.get(i);
                    days.add(item.getRecordDate());
                    danGuChunValues.add(item.getDanGuChun());
                    ganYouSanZhiValues.add(item.getGanYouSanZhi());
                    gaoMiDuValues.add(item.getGaoMiDu());
                    diMiDuValues.add(item.getDiMiDu());
                }

                String endDate = makeEndDateFromEndMonth(txtEndMonth.getText().toString());
                String startDate = calculateStartDate(endDate);
                // All four charts get the same span, start date and day list, so their x axes line
                // up.
                danGuChunChart.setData(monthCount, startDate, days, danGuChunValues);
                ganYouSanZhiChart.setData(monthCount, startDate, days, ganYouSanZhiValues);
                gaoMiDuChart.setData(monthCount, startDate, days, gaoMiDuValues);
                diMiDuChart.setData(monthCount, startDate, days, diMiDuValues);
            } else {
                // Shows the exception message from doInBackground. This can be null if the
                // exception had none.
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
