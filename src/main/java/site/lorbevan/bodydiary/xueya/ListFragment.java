/*
 * Shows a date-anchored, scrollable list of records read from a local SQLite database, loading
 * them a page at a time on a background task. The end-date label drives every load. refresh()
 * clears the adapter and loads the first page ending at that date. Once scrolling stops at an
 * edge, the drag direction caught by the touch listener decides whether older records are appended
 * at the bottom or newer ones inserted at the top. At most one GetItemsTask runs at a time,
 * tracked in getItemsTask; it queries the database opened in onCreateView, which onDestroyView
 * closes.
 */
package site.lorbevan.bodydiary.xueya;

import android.app.DatePickerDialog;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.XueYaDBUtil;

public class ListFragment extends Fragment {

    TextView txtEndDate;
    RecyclerView recycler;
    LinearLayoutManager recyclerLM;
    /**
     * Date handed in through initEndDate() before the view exists; onCreateView copies it into the
     * label and clears it, so it is applied once.
     */
    String initEndDate = null;

    private ListAdapter adapter;
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;
    private GetItemsTask getItemsTask = null;
    /**
     * Last drag direction seen by the touch listener: 1 when the finger moved down (pulling toward
     * the list top), 2 when it moved up, 0 with no vertical change. It is read only when scrolling
     * goes idle.
     */
    private int scrollAttempt = 0; //0无意图,1向上,2向下

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_xueya_list, container, false);

        // Opened here and closed in onDestroyView; every GetItemsTask runs its query on this db
        // from a background thread.
        dbHelper = new DatabaseHelper(getContext());
        db = dbHelper.getReadableDatabase();

        txtEndDate = rootView.findViewById(R.id.txtEndDate);
        if (initEndDate != null) {
            txtEndDate.setText(initEndDate);
            initEndDate = null;
        }
        txtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date currently shown. If the label text does not parse
                // with Common.fmtDate, the ParseException is only logged and no dialog appears.
                String strDate = txtEndDate.getText().toString();
                Calendar calendar;
                try {
                    calendar = Calendar.getInstance();
                    calendar.setTime(Common.fmtDate.parse(strDate));
                    DatePickerDialog dpd = new DatePickerDialog(container.getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            Calendar calSelected = Calendar.getInstance();
                            calSelected.set(year, month, dayOfMonth);
                            txtEndDate.setText(Common.fmtDate.format(calSelected.getTime()));
                            refresh();
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    DatePicker dp = dpd.getDatePicker();
                    // Selection is limited to the range from Common.getMinDate() up to now;
                    // picking a date rewrites the label and reloads the list.
                    dp.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    dp.setMinDate(Common.getMinDate().getTimeInMillis());
                    dpd.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        recycler = rootView.findViewById(R.id.xueya_recycler);
        adapter = new ListAdapter(new ArrayList<>(), true);
        recyclerLM = new LinearLayoutManager(container.getContext());
        recycler.setLayoutManager(recyclerLM);
        recycler.addItemDecoration(new DividerItemDecoration(container.getContext(), DividerItemDecoration.VERTICAL));
        recycler.setAdapter(adapter);
        recycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Compares the oldest batched sample of this move with the current Y. For example,
                // 300 then 340 means the finger moved down, giving 1. Returning false leaves the
                // event to the RecyclerView, so scrolling still works.
                if (event.getAction() == MotionEvent.ACTION_MOVE && event.getHistorySize() > 0) {
                    if (event.getHistoricalY(0) < event.getY()) {
                        scrollAttempt = 1;
                    } else if (event.getHistoricalY(0) > event.getY()) {
                        scrollAttempt = 2;
                    } else {
                        scrollAttempt = 0;
                    }
                }

                return false;
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The code does not treat the last adapter position as a record, since a
                    // bottom load reads position count-2 as the last one. More than one item is
                    // therefore needed before a record can be read. Once scrolling settles, the
                    // label follows the date of the topmost visible record.
                    if (adapter.getItemCount() > 1) {
                        XueYaItem item = adapter.getItem(recyclerLM.findFirstVisibleItemPosition());
                        String recordDate = item.getRecordDate();
                        txtEndDate.setText(recordDate);
                    }

                    if (scrollAttempt == 2) {
                        // At the bottom after an upward drag: request 10 records before the last
                        // record's date and time, skipped while another load is running.
                        if (!recyclerView.canScrollVertically(1)) {
                            if (adapter.getItemCount() > 1) {
                                XueYaItem item = adapter.getItem(adapter.getItemCount() - 2);
                                if (getItemsTask == null) {
                                    getItemsTask = new GetItemsTask();
                                    getItemsTask.execute("before",
                                            item.getRecordDate(),
                                            item.getRecordTime(),
                                            Integer.toString(10));
                                }
                            }
                        }
                    }

                    if (scrollAttempt == 1) {
                        // At the top after a downward drag: request one record after the first
                        // record, or, with no records, after the label date at 23:59.
                        if (!recyclerView.canScrollVertically(-1)) {
                            String recordDate, recordTime;
                            if (adapter.getItemCount() > 1) {
                                XueYaItem item = adapter.getItem(0);
                                recordDate = item.getRecordDate();
                                recordTime = item.getRecordTime();
                            } else {
                                recordDate = txtEndDate.getText().toString();
                                recordTime = "23:59";
                            }

                            if (getItemsTask == null) {
                                getItemsTask = new GetItemsTask();
                                getItemsTask.execute("after",
                                        recordDate,
                                        recordTime,
                                        "1");
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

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

        db.close();
        dbHelper.close();
    }

    /**
     * Rebuilds the list from the label's date: the adapter is cleared, then an "init" load of 10
     * records starts.
     */
    public void refresh() {
        String endDate = txtEndDate.getText().toString();
        adapter.reset();
        // A load still running is cancelled, so only the new date's records fill the list.
        if (getItemsTask != null) {
            getItemsTask.cancel(false);
        }
        getItemsTask = new GetItemsTask();
        getItemsTask.execute("init", endDate, Integer.toString(10));
    }

    public String getEndDate() {
        return txtEndDate.getText().toString();
    }

    public void setEndDate(String endDate) {
        txtEndDate.setText(endDate);
    }

    public void initEndDate(String date) {
        this.initEndDate = date;
    }

    /**
     * Runs one database load off the main thread. Parameters are positional: "init" takes (type,
     * date, count), and "after" and "before" take (type, date, time, count). Any exception,
     * including a count that does not parse, is caught, marks the task failed and is shown as a
     * toast.
     */
    protected class GetItemsTask extends AsyncTask<String, Void, ArrayList<XueYaItem>> {

        private String loadType = "";
        private boolean failed = false;
        private String errorMsg = "";

        public GetItemsTask() {

        }

        @Override
        protected ArrayList<XueYaItem> doInBackground(String... params) {

            try {
                loadType = params[0];

                if ("init".equals(loadType)) {
                    return XueYaDBUtil.getInitBeforeRecords(db, params[1], Integer.valueOf(params[2]));
                } else if ("after".equals(loadType)) {
                    return XueYaDBUtil.getAfterRecords(db, params[1], params[2], Integer.valueOf(params[3]));
                } else if ("before".equals(loadType)) {
                    return XueYaDBUtil.getBeforeRecords(db, params[1], params[2], Integer.valueOf(params[3]));
                }

                // An unrecognized type returns an empty list, which onPostExecute then ignores.
                return new ArrayList<>();
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
                errorMsg = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<XueYaItem> xueYaItems) {
            super.onPostExecute(xueYaItems);
            // Cleared first so the scroll listener can start the next load. A task stopped with
            // cancel() gets onCancelled instead of this method, which is why refresh() replaces
            // the reference itself.
            getItemsTask = null;

            if (!failed) {
                if ("init".equals(loadType)) { //加载完整页数据,取物理记录数
                    // A full page of 10 means more may exist. For example, 7 rows passes hasMore
                    // as false.
                    boolean hasMore = xueYaItems.size() == 10;
                    adapter.appendItems(xueYaItems, hasMore);
                } else if ("after".equals(loadType)) { //插入首部
                    adapter.insertItems(xueYaItems);
                } else if ("before".equals(loadType)) { //加载完整页数据,取物理记录数,插入尾部
                    boolean hasMore = xueYaItems.size() == 10;
                    adapter.appendItems(xueYaItems, hasMore);
                }
            } else {
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
