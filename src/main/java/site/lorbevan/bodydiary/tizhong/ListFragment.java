/*
 * Shows tizhong records in a RecyclerView that ends at a chosen date, and loads more from the
 * database when the user scrolls past either end. The date label drives refresh, which clears the
 * adapter and starts an "init" load. Reaching the bottom with an upward finger asks for older
 * records, and reaching the top with a downward finger asks for newer ones. Every load runs
 * through GetItemsTask on a readable database opened in onCreateView and closed in onDestroyView,
 * and scroll loads start only while no load is pending. When scrolling stops, the label follows
 * the first visible row's date.
 */
package site.lorbevan.bodydiary.tizhong;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.Setting;
import site.lorbevan.bodydiary.SettingActivity;
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.TiZhongDBUtil;

public class ListFragment extends Fragment {

    RecyclerView recycler;
    LinearLayoutManager recyclerLM;
    TextView txtEndDate;
    /**
     * Holds a date passed to initEndDate before the view exists; onCreateView shows it once and
     * then clears it.
     */
    String initEndDate = null;

    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;

    private ListAdapter adapter;

    /**
     * Set when a load starts and cleared in onPostExecute; while it is non-null, the scroll
     * handlers start no load.
     */
    private GetItemsTask getItemsTask = null;

    // 1: finger moved down (load newer records), 2: finger moved up (load older records), 0: no movement
    private int scrollAttempt = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tizhong_list, container, false);

        dbHelper = new DatabaseHelper(getContext());
        db = dbHelper.getReadableDatabase();

        txtEndDate = view.findViewById(R.id.txtEndDate);
        // setEndDate writes straight to the label and needs the view; a date given earlier waits
        // in initEndDate and is applied here, before the first refresh reads the label.
        if (initEndDate != null) {
            txtEndDate.setText(initEndDate);
            initEndDate = null;
        }
        txtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the label's date, and a new choice rewrites the label and
                // calls refresh to reload from that date; a label that doesn't parse prints a
                // stack trace and opens no dialog.
                String strDate = txtEndDate.getText().toString();
                try {
                    Calendar calendarDate = Calendar.getInstance();
                    calendarDate.setTime(Common.fmtDate.parse(strDate));

                    int year = calendarDate.get(Calendar.YEAR);
                    int monthOfYear = calendarDate.get(Calendar.MONTH);
                    int dayOfMonth = calendarDate.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog datePickerDialog =
                            new DatePickerDialog(
                                    container.getContext(),
                                    new DatePickerDialog.OnDateSetListener() {
                                        public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                                            Calendar calendar = Calendar.getInstance();
                                            // set(y, m, d) keeps today's time of day and only the
                                            // formatted date is used; m is zero-based like
                                            // Calendar.MONTH.
                                            calendar.set(y, m, d);
                                            txtEndDate.setText(Common.fmtDate.format(calendar.getTime()));
                                            refresh();
                                        }
                                    },
                                    year, monthOfYear, dayOfMonth);

                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    datePicker.setMinDate(Common.getMinDate().getTimeInMillis());

                    datePickerDialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        ((TextView)view.findViewById(R.id.txtShenGao)).setText("身高：" + Setting.getHeight() + "（cm）");
        // Opens SettingActivity and finishes the hosting activity; the height label above and the
        // adapter's BMI height are read only when the view is created.
        view.findViewById(R.id.btnModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });

        recycler = view.findViewById(R.id.tizhong_recycler);

        ArrayList<TiZhongItem> list = new ArrayList<TiZhongItem>();
        adapter = new ListAdapter(list,true);

        recyclerLM = new LinearLayoutManager(container.getContext());

        recycler.setLayoutManager(recyclerLM);
        recycler.addItemDecoration(new DividerItemDecoration(container.getContext(), DividerItemDecoration.VERTICAL));
        recycler.setAdapter(adapter);
        // Only records the direction: the first historical sample of a move event is compared with
        // the current Y, so a finger moving down the screen gives 1 and moving up gives 2.
        // Returning false leaves the touch to the RecyclerView, so it still scrolls.
        recycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (event.getHistorySize() > 0) {
                        if (event.getHistoricalY(0) < event.getY()) {
                            scrollAttempt = 1;
                        }
                        else if (event.getHistoricalY(0) > event.getY()) {
                            scrollAttempt = 2;
                        }
                        else {
                            scrollAttempt = 0;
                        }
                    }
                }
                return false;
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The footer makes the count at least 1, so > 1 means at least one record; the
                    // label then takes the first visible row's date.
                    if (adapter.getItemCount() > 1) {
                        int pos = recyclerLM.findFirstVisibleItemPosition();
                        TiZhongItem item = adapter.getItem(pos);
                        String recordDate = item.getRecordDate();
                        txtEndDate.setText(recordDate);
                    }

                    // Older records are wanted when the finger moved up and the list can't scroll
                    // further down; getItemCount()-2 is the last record, just above the footer,
                    // and its date and time key the next 10 older records.
                    if (scrollAttempt == 2 && !recyclerView.canScrollVertically(1)) {
                        if (adapter.getItemCount() > 1 && getItemsTask == null) {
                            TiZhongItem item = adapter.getItem(adapter.getItemCount()-2);
                            getItemsTask = new GetItemsTask();
                            getItemsTask.execute("before", item.getRecordDate(), item.getRecordTime(), Integer.toString(10));
                        }
                    }

                    // Newer records are wanted when the finger moved down at the top, and one
                    // record after the first row is requested; with no records, the search starts
                    // from the label's date at 23:59.
                    if (scrollAttempt == 1 && !recyclerView.canScrollVertically(-1)) {
                        if (getItemsTask == null) {
                            String recordDate = null;
                            String recordTime = null;
                            if (adapter.getItemCount() > 1) {
                                TiZhongItem item = adapter.getItem(0);
                                recordDate = item.getRecordDate();
                                recordTime = item.getRecordTime();
                            }
                            else {
                                recordDate = txtEndDate.getText().toString();
                                recordTime = "23:59";
                            }

                            getItemsTask = new GetItemsTask();
                            getItemsTask.execute("after", recordDate, recordTime, Integer.toString(1));
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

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

        db.close();
        dbHelper.close();
    }

    public void refresh() {
        final String strDate = txtEndDate.getText().toString();
        // reset also sets hasMore to true, so the footer shows loading until the init result
        // arrives.
        adapter.reset();

        // A load still running is cancelled, so only the new date's records fill the list.
        if (getItemsTask != null) {
            getItemsTask.cancel(false);
        }
        getItemsTask = new GetItemsTask();
        // Only "init" passes two values after the type (date, count); "after" and "before" also
        // pass a time before the count.
        getItemsTask.execute("init", strDate, Integer.toString(10));
    }

    public String getEndDate() {
        return txtEndDate.getText().toString();
    }

    public void setEndDate(String endDate) {
        txtEndDate.setText(endDate);
    }

    public void initEndDate(String endDate) {
        initEndDate = endDate;
    }

    protected class GetItemsTask extends AsyncTask<String, Void, ArrayList<TiZhongItem>> {
        /**
         * loadType is written in doInBackground and read in onPostExecute to pick how the result
         * is merged; failed and errorMsg carry an exception across in the same way.
         */
        private String loadType = "";
        private boolean failed = false;
        private String errorMsg = "";

        public GetItemsTask() {
        }

        @Override
        protected ArrayList<TiZhongItem> doInBackground(String... params) {
            try {
                // params[0] picks the query, and an unknown type returns an empty list that
                // onPostExecute ignores.
                loadType = params[0];

                if ("init".equals(loadType)) {
                    // new Integer parses the count string; a non-number throws into the catch
                    // below.
                    return TiZhongDBUtil.getInitBeforeRecords(db, params[1], new Integer(params[2]));
                }
                else if ("after".equals(loadType)) {
                    return TiZhongDBUtil.getAfterRecords(db, params[1], params[2], new Integer(params[3]));
                }
                else if ("before".equals(loadType)) {
                    return TiZhongDBUtil.getBeforeRecords(db, params[1], params[2], new Integer(params[3]));
                }
                else {
                    return new ArrayList<TiZhongItem>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
                errorMsg = e.getMessage();
                // Null marks a failure; onPostExecute checks failed before touching items.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<TiZhongItem> items) {
            super.onPostExecute(items);
            // Cleared first, so the next scroll at either end can start a load even when this one
            // failed.
            getItemsTask = null;

            if (!failed) {
                if ("init".equals(loadType)) {
                    // A full page of 10 means more may exist: 10 returned keeps the footer at
                    // loading, while 7 switches it to the end text, or to the empty text when
                    // there are no rows.
                    adapter.appendItems(items, items.size() == 10);
                }
                else if ("after".equals(loadType)) {
                    // Newer records go on top; hasMore concerns older records and is left as it
                    // is.
                    adapter.insertItems(items);
                }
                else if ("before".equals(loadType)) {
                    adapter.appendItems(items, items.size() == 10);
                }

            } else {
                // A failure shows the exception message and leaves the rows already loaded in
                // place.
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
