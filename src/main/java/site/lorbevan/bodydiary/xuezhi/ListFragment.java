/*
 * Shows a scrolling list of XueZhiItem records that ends at the date shown in a text field, and
 * loads them from the database in pages of ten on a background task. The date field, a date picker
 * and ListAdapter share one GetItemsTask slot. refresh clears the list and starts an "init" load.
 * A drag that stops at the bottom starts a "before" load, and a drag that stops at the top checks
 * for one record with an "after" load. The database is opened in onCreateView and closed in
 * onDestroyView, so loads depend on the view's lifetime.
 */
package site.lorbevan.bodydiary.xuezhi;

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
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.XueZhiDBUtil;

public class ListFragment extends Fragment {
    RecyclerView recycler;
    TextView txtEndDate;
    private ListAdapter adapter;
    LinearLayoutManager recyclerLM;
    /**
     * Holds a date set before the view exists, because txtEndDate is only found in onCreateView;
     * onCreateView copies it into the field once and then clears it.
     */
    String initEndDate = null;

    /**
     * Opened in onCreateView and closed in onDestroyView; GetItemsTask reads db on its background
     * thread.
     */
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;

    /**
     * The load in flight, or null. onPostExecute sets it back to null, and the scroll handler
     * starts a new load only while it is null, so scrolling never stacks loads.
     */
    private GetItemsTask getItemsTask = null;
    /**
     * Direction of the last drag, set by the touch listener: 1 when the finger moved down the
     * screen, 2 when it moved up, 0 when it held still. The scroll listener reads it once
     * scrolling stops.
     */
    private int scrollAttempt = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xuezhi_list, container, false);

        this.dbHelper = new DatabaseHelper(this.getContext());
        this.db = this.dbHelper.getReadableDatabase();

        txtEndDate = view.findViewById(R.id.txtEndDate);

        // The pending date replaces the layout's text, and clearing it means it applies to the
        // first view only.
        if (initEndDate != null) {
            txtEndDate.setText(initEndDate);
            initEndDate = null;
        }

        txtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView txt = (TextView)v;
                // The picker opens on the date now shown; if that text does not parse, only the
                // stack trace is printed and no dialog appears.
                String strDate = txt.getText().toString();
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(Common.fmtDate.parse(strDate));

                    DatePickerDialog datePickerDialog = new DatePickerDialog(container.getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, month, dayOfMonth);
                            txtEndDate.setText(Common.fmtDate.format(calendar.getTime()));

                            // Picking a date reloads the list so that it ends at that date.
                            refresh();
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // Dates after today or before Common.getMinDate cannot be picked.
                    datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    datePicker.setMinDate(Common.getMinDate().getTimeInMillis());

                    datePickerDialog.show();
                }catch(ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        recycler = view.findViewById(R.id.xuezhi_recycler);
        ArrayList<XueZhiItem> items = new ArrayList<>();
        // The list starts empty; the refresh call at the end of onCreateView fills it.
        adapter = new ListAdapter(items, true);
        recyclerLM = new LinearLayoutManager(container.getContext());
        recycler.setLayoutManager(recyclerLM);
        recycler.addItemDecoration(new DividerItemDecoration(container.getContext(), LinearLayoutManager.VERTICAL));
        recycler.setAdapter(adapter);

        recycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only move events set a direction. getHistoricalY(0) is the oldest batched sample
                // in this event, so comparing it with the current Y shows whether the finger went
                // down (1) or up (2). Returning false leaves the touch to RecyclerView's own
                // scrolling.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (event.getHistorySize() > 0) {
                        if (event.getHistoricalY(0) < event.getY()) {
                            scrollAttempt = 1;
                        } else if (event.getHistoricalY(0) > event.getY()) {
                            scrollAttempt = 2;
                        } else {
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
                    // Once scrolling stops, the date field follows the first visible record; with
                    // one position or fewer, nothing is read.
                    if (adapter.getItemCount() > 1) {
                        String recordDate = adapter.getItem(recyclerLM.findFirstVisibleItemPosition()).getRecordDate();
                        txtEndDate.setText(recordDate);
                    }

                    // An upward drag that can scroll no further down anchors a "before" load of up
                    // to ten records on the record at position count minus 2.
                    if (scrollAttempt == 2 && !recyclerView.canScrollVertically(1)) {
                        if (adapter.getItemCount() > 1) {
                            if (getItemsTask == null) {
                                String day = adapter.getItem(adapter.getItemCount() - 2).getRecordDate();
                                getItemsTask = new GetItemsTask();
                                getItemsTask.execute("before", day, Integer.toString(10));
                            }
                        }
                    }

                    // A downward drag at the top anchors an "after" load on the first record, or
                    // on the date field when the list holds one position or fewer.
                    if (scrollAttempt == 1 && !recyclerView.canScrollVertically(-1)) {
                        if (getItemsTask == null) {
                            String day;
                            if (adapter.getItemCount() > 1) {
                                day = adapter.getItem(0).getRecordDate();
                            } else {
                                day = txtEndDate.getText().toString();
                            }
                            getItemsTask = new GetItemsTask();
                            // 此处仅检测是否有新纪录, 最多只加载1条, 故int取值为1
                            getItemsTask.execute("after", day, "1");
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Fills the list for the starting date; the field already holds its text at this point.
        refresh();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running is cancelled first, so its result never reaches this view.
        if (this.getItemsTask != null) {
            this.getItemsTask.cancel(false);
        }

        // Both are opened again by the next onCreateView.
        this.db.close();
        this.dbHelper.close();
    }

    /**
     * Reloads from scratch, using the date in the field. txtEndDate must exist, so this works only
     * between onCreateView and onDestroyView.
     */
    public void refresh() {
        String day = txtEndDate.getText().toString();
        // A load still running is cancelled, so only the new date's records fill the cleared list.
        adapter.reset();

        if (this.getItemsTask != null) {
            this.getItemsTask.cancel(false);
        }
        this.getItemsTask = new GetItemsTask();
        // An "init" load of ten records, anchored on the field's date.
        this.getItemsTask.execute("init", day, Integer.toString(10));
    }

    /**
     * Reads the field directly, so the view must exist; XueZhiActivity keeps the first seven
     * characters of this value as a month.
     */
    public String getEndDate() { return txtEndDate.getText().toString(); }

    public void setEndDate(String endDate) {
        txtEndDate.setText(endDate);
    }

    /**
     * Can be called before the view exists; onCreateView applies the value.
     */
    public void initEndDate(String endDate) { this.initEndDate = endDate; }

    /**
     * Runs one database query off the main thread and hands the rows to the adapter on the main
     * thread. Its params are a load type ("init", "after" or "before"), an anchor date and a count
     * written as a decimal string.
     */
    protected class GetItemsTask extends AsyncTask<String, Void, ArrayList<XueZhiItem>> {
        /**
         * Kept from params[0] so that onPostExecute knows how to merge the result.
         */
        private String loadType = "";
        /**
         * Set together with errorMsg when the query throws; onPostExecute then shows a toast and
         * leaves the adapter alone.
         */
        private boolean failed = false;
        private String errorMsg = "";

        public GetItemsTask() {}

        @Override
        protected ArrayList<XueZhiItem> doInBackground(String... params) {
            try {
                this.loadType = params[0];

                if ("init".equals(loadType)) {
                    // new Integer parses the count; a non-numeric count throws and takes the
                    // failure path below.
                    return XueZhiDBUtil.getInitBeforeRecords(ListFragment.this.db, params[1], new Integer(params[2]));
                } else if ("after".equals(loadType)) {
                    return XueZhiDBUtil.getAfterRecords(ListFragment.this.db, params[1], new Integer(params[2]));
                } else if ("before".equals(loadType)) {
                    return XueZhiDBUtil.getBeforeRecords(ListFragment.this.db, params[1], new Integer(params[2]));
                } else {
                    // An unknown type yields an empty list, and onPostExecute matches no branch
                    // for it.
                    return new ArrayList<>();
                }
            } catch(Exception e) {
                // Any exception returns null, so result must not be read when failed is true.
                e.printStackTrace();
                this.failed = true;
                this.errorMsg = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<XueZhiItem> result) {
            super.onPostExecute(result);

            // Cleared first so the next scroll can start a load. A cancelled task never reaches
            // this method, because AsyncTask calls onCancelled instead.
            ListFragment.this.getItemsTask = null;
            if (!this.failed) {
                if ("init".equals(this.loadType)) {
                    // A full page of ten suggests more records may follow; 7 results give hasMore
                    // false. The 10 must match the count passed to execute.
                    boolean hasMore = result.size() == 10;
                    ListFragment.this.adapter.appendItems(result, hasMore);
                } else if ("after".equals(this.loadType)) {
                    // The single "after" record goes through insertItems, which takes no hasMore
                    // flag.
                    ListFragment.this.adapter.insertItems(result);
                } else if ("before".equals(this.loadType)) {
                    boolean hasMore = result.size() == 10;
                    ListFragment.this.adapter.appendItems(result, hasMore);
                }
            } else {
                // errorMsg may be null when the exception carried no message.
                Toast.makeText(ListFragment.this.getContext(), this.errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
