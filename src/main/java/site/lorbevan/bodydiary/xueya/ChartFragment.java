/*
 * Shows three charts of blood-pressure highs, lows and rates over a window of 1, 7 or 30 days that
 * ends on a chosen end date. The range tabs set dayCount, the step buttons and the date picker
 * move the end date, and each of these then calls refresh. refresh starts a GetItemsTask, which
 * reads the records between the computed start date and the end date from the database off the
 * main thread. Back on the main thread, the task splits the records into per-chart lists. An end
 * date handed in through initEndDate before the view exists is applied once when the view is
 * built.
 */
package site.lorbevan.bodydiary.xueya;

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
import site.lorbevan.bodydiary.db.XueYaDBUtil;
import site.lorbevan.bodydiary.widget.XueYaChartView;

public class ChartFragment extends Fragment {
    TextView txtEndDate, txtOneDay, txtSevenDay, txtThirtyDay, txtBeforeOneDay, txtAfterOneDay,
                txtBeforeSevenDay, txtAfterSevenDay, txtBeforeThirtyDay, txtAfterThirtyDay;
    /**
     * Holds a date given before the view exists, because txtEndDate is still null then;
     * onCreateView copies it into the view and clears it.
     */
    String initEndDate = null;
    XueYaChartView gaoYaChart, diYaChart, xinLvChart;
    /**
     * Window length in days; the code only ever sets 1, 7 or 30, and onCreateView sets 7 before
     * the first refresh, so the initial 1 never drives a load.
     */
    int dayCount = 1;
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;
    /**
     * The load in flight, or null; refresh uses it to cancel a stale load before starting another.
     */
    private GetItemsTask getItemsTask = null;

    public ChartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_xueya_chart, container, false);

        // The database is opened per view and read by GetItemsTask in the background;
        // onDestroyView closes it.
        dbHelper = new DatabaseHelper(getContext());
        db = dbHelper.getReadableDatabase();

        txtBeforeOneDay = rootView.findViewById(R.id.txtBeforeOneDay);
        txtBeforeSevenDay = rootView.findViewById(R.id.txtBeforeSevenDay);
        txtBeforeThirtyDay = rootView.findViewById(R.id.txtBeforeThirtyDay);
        // A step button is enabled only when its step is no larger than the window, so for the
        // starting 7-day window the 30-day steps are off.
        txtBeforeOneDay.setEnabled(true);
        txtBeforeSevenDay.setEnabled(true);
        txtBeforeThirtyDay.setEnabled(false);

        txtAfterOneDay = rootView.findViewById(R.id.txtAfterOneDay);
        txtAfterSevenDay = rootView.findViewById(R.id.txtAfterSevenDay);
        txtAfterThirtyDay = rootView.findViewById(R.id.txtAfterThirtyDay);
        txtAfterOneDay.setEnabled(true);
        txtAfterSevenDay.setEnabled(true);
        txtAfterThirtyDay.setEnabled(false);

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

        txtOneDay = rootView.findViewById(R.id.txtOneDay);
        txtSevenDay = rootView.findViewById(R.id.txtSevenDay);
        txtThirtyDay = rootView.findViewById(R.id.txtThirtyDay);

        // The middle tab is drawn selected to match dayCount being set to 7 just below.
        txtOneDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
        txtSevenDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview_selected));
        txtThirtyDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));

        dayCount = 7;
        txtOneDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the tab already shown returns early, so no redundant load or redraw
                // happens.
                if (dayCount == 1) return;

                txtOneDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview_selected));
                txtSevenDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtThirtyDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));

                // In a 1-day window only the 1-day steps stay enabled.
                txtBeforeOneDay.setEnabled(true);
                txtBeforeSevenDay.setEnabled(false);
                txtBeforeThirtyDay.setEnabled(false);

                txtAfterOneDay.setEnabled(true);
                txtAfterSevenDay.setEnabled(false);
                txtAfterThirtyDay.setEnabled(false);

                dayCount = 1;
                refresh();
            }
        });
        txtSevenDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dayCount == 7) return;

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
        });
        txtThirtyDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dayCount == 30) return;

                txtOneDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
                txtSevenDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtThirtyDay.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview_selected));

                // A 30-day window enables all six step buttons.
                txtBeforeOneDay.setEnabled(true);
                txtBeforeSevenDay.setEnabled(true);
                txtBeforeThirtyDay.setEnabled(true);

                txtAfterOneDay.setEnabled(true);
                txtAfterSevenDay.setEnabled(true);
                txtAfterThirtyDay.setEnabled(true);

                dayCount = 30;
                refresh();
            }
        });

        txtEndDate = rootView.findViewById(R.id.txtEndDate);
        // The pending date is cleared after use, so a later rebuild of the view keeps the date
        // shown instead of reapplying it.
        if (initEndDate != null) {
            txtEndDate.setText(initEndDate);
            initEndDate = null;
        }

        txtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown end date is parsed to preset the picker; if it cannot be parsed, the
                // stack trace is printed and no dialog opens.
                String strDate = txtEndDate.getText().toString();
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(Common.fmtDate.parse(strDate));
                    final DatePickerDialog picker = new DatePickerDialog(container.getContext(),
                            new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                                    Calendar c = Calendar.getInstance();
                                    // DatePicker months are zero-based like Calendar's, so the
                                    // picked values go into set unchanged before the date is
                                    // formatted and reloaded.
                                    c.set(year, month, dayOfMonth);
                                    txtEndDate.setText(Common.fmtDate.format(c.getTime()));
                                    refresh();
                                }
                            },
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    DatePicker dp = picker.getDatePicker();
                    // The picker allows dates from Common.getMinDate() up to the current moment,
                    // so a future end date cannot be picked.
                    dp.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    dp.setMinDate(Common.getMinDate().getTimeInMillis());
                    picker.show();
                }
                catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Each chart takes its y-axis maximum, its upper and lower limits and the shared warning
        // colour from Setting before any data is set.
        gaoYaChart = rootView.findViewById(R.id.chartGaoYa);
        gaoYaChart.setMaxY(Setting.getMaxGaoYa());
        gaoYaChart.setUpperLimit(Setting.getUpperLimGaoYa());
        gaoYaChart.setLowerLimit(Setting.getLowerLimGaoYa());
        gaoYaChart.setWarningColor(Setting.getWarningAreaColor());

        diYaChart = rootView.findViewById(R.id.chartDiYa);
        diYaChart.setMaxY(Setting.getMaxDiYa());
        diYaChart.setUpperLimit(Setting.getUpperLimDiYa());
        diYaChart.setLowerLimit(Setting.getLowerLimDiYa());
        diYaChart.setWarningColor(Setting.getWarningAreaColor());

        xinLvChart = rootView.findViewById(R.id.chartXinLv);
        xinLvChart.setMaxY(Setting.getMaxXinLv());
        xinLvChart.setUpperLimit(Setting.getUpperLimXinLv());
        xinLvChart.setLowerLimit(Setting.getLowerLimXinLv());
        xinLvChart.setWarningColor(Setting.getWarningAreaColor());

        // The first load uses whatever text the end-date view holds at this point; refresh skips
        // the load if that text is empty.
        refresh();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running is cancelled first, so its result never reaches this view.
        if (getItemsTask != null) {
            getItemsTask.cancel(false);
        }

        // The database is closed only after the pending load has been told to cancel.
        db.close();
        dbHelper.close();
    }

    public void refresh() {
        // A load still running is cancelled, so only the newest window is drawn. An empty end date
        // skips loading.
        String endDate = txtEndDate.getText().toString();
        String startDate = calculateStartDate(endDate);

        if (!"".equals(endDate)) {
            if (getItemsTask != null) {
                getItemsTask.cancel(false);
            }
            getItemsTask = new GetItemsTask();
            getItemsTask.execute(startDate, endDate);
        }
    }

    private void moveEndDateEarlier(int offset) {
        String endDate = txtEndDate.getText().toString();
        // The floor check compares strings lexically, so it only orders dates correctly when they
        // have the same zero-padded year-month-day form as the literal.
        if (endDate.compareTo("2000-01-01") <= 0) return;

        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(Common.fmtDate.parse(endDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        // Stepping back past the floor is clamped: stepping back 30 days from a date 10 days after
        // the floor lands 20 days before it, and the floor literal is used instead.
        calendar.add(Calendar.DAY_OF_YEAR, -offset);
        endDate = Common.fmtDate.format(calendar.getTime());
        if (endDate.compareTo("2000-01-01") < 0)
            endDate = "2000-01-01";

        txtEndDate.setText(endDate);
        refresh();
    }

    private void moveEndDateLater(int offset) {
        String endDate = txtEndDate.getText().toString();
        String today = Common.today();
        // An end date already at or after today stops the step; a step that would pass today is
        // clamped to today below.
        if (endDate.compareTo(today) >= 0) return;

        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(Common.fmtDate.parse(endDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        calendar.add(Calendar.DAY_OF_YEAR, offset);
        endDate = Common.fmtDate.format(calendar.getTime());
        if (endDate.compareTo(today) > 0)
            endDate = today;

        txtEndDate.setText(endDate);
        refresh();
    }

    /**
     * Returns null if the end date cannot be parsed, otherwise the first day of the window.
     */
    private String calculateStartDate(String endDate) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(Common.fmtDate.parse(endDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        // Subtracting dayCount minus 1 keeps both ends inside the window: with 7, the start is 6
        // days before the end, which gives seven days, and with 1 the start equals the end.
        if (dayCount != 1)
            calendar.add(Calendar.DAY_OF_YEAR, 1 - dayCount);    // 设置开始时间
        return Common.fmtDate.format(calendar.getTime());
    }

    /**
     * Reads the view directly, so this and setEndDate need onCreateView to have run first.
     */
    public String getEndDate() {
        return txtEndDate.getText().toString();
    }

    /**
     * Only changes the text; the charts keep the old data until refresh is called.
     */
    public void setEndDate(String endDate) {
        txtEndDate.setText(endDate);
    }

    /**
     * For use before the view exists; onCreateView applies the value.
     */
    public void initEndDate(String date) {
        initEndDate= date;
    }

    /**
     * The load runs in doInBackground and the chart update in onPostExecute; cancel(false) keeps
     * onPostExecute from running for a superseded load.
     */
    protected class GetItemsTask extends AsyncTask<String, Void, ArrayList<XueYaItem>> {
        private boolean failed = false;
        private String errorMsg = "";

        public GetItemsTask() {
        }

        @Override
        protected ArrayList<XueYaItem> doInBackground(String... args) {
            try {
                // args holds the start date and then the end date, the order refresh passes them
                // in.
                return XueYaDBUtil.getBetweenRecords(db, args[0], args[1]);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception is caught here and recorded; onPostExecute then shows errorMsg in
                // a Toast instead of drawing.
                failed = true;
                errorMsg = ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<XueYaItem> items) {
            super.onPostExecute(items);

            // Cleared first, even on failure.
            getItemsTask = null;
            if (!failed) {
                ArrayList<String> datetime = new ArrayList<>();
                ArrayList<Integer> highs = new ArrayList<>();
                ArrayList<Integer> lows = new ArrayList<>();
                ArrayList<Integer> rates = new ArrayList<>();

                // The records become four lists that share each index, so entry i of every list
                // belongs to the same reading.
                for (int i = 0; i < items.size(); i++) {
                    XueYaItem item = items.get(i);
                    datetime.add(item.getRecordDateTime());
                    highs.add(item.getHigh());
                    lows.add(item.getLow());
                    rates.add(item.getRate());
                }

                // The start date is worked out again from the current text and dayCount, so it
                // matches the window the charts label.
                String endDate = txtEndDate.getText().toString();
                String startDate = calculateStartDate(endDate);
                // All three charts get the same dayCount, start date and time list, and differ
                // only in the values they plot.
                gaoYaChart.setData(dayCount, startDate, datetime, highs);
                diYaChart.setData(dayCount, startDate, datetime, lows);
                xinLvChart.setData(dayCount, startDate, datetime, rates);
            } else {
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

}
