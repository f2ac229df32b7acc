/*
 * Shows a scrolling list of XueTang records from the app's database, ending at a chosen date and
 * filtered by one of six type tabs. Every load runs on a GetItemsTask, which calls XueTangDBUtil
 * off the main thread and hands the result to ListAdapter in onPostExecute. refresh clears the
 * list and loads the first 10 records up to the end date. When a drag stops at the bottom, 10
 * older records are appended, and when it stops at the top, newer records are inserted. The
 * getItemsTask field is shared by all three paths, so only one load is in flight at a time.
 * initEndDate must be called before the view exists, while getEndDate, setEndDate and refresh need
 * the view already created.
 */
package site.lorbevan.bodydiary.xuetang;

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

import androidx.core.content.ContextCompat;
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
import site.lorbevan.bodydiary.db.XueTangDBUtil;

public class ListFragment extends Fragment {
    /**
     * Holds the end date as text in Common.fmtDate format. refresh reads its date from here and
     * the picker opens on it. An idle scroll overwrites it with the first visible record's date.
     */
    TextView txtEndDate;
    /**
     * Stored before onCreateView runs, then copied into txtEndDate once and cleared.
     */
    String initEndDate = null;

    RecyclerView recycler;
    LinearLayoutManager recyclerLM;
    private ListAdapter adapter;
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;

    private TextView txtAll;
    private TextView txtKongFu;
    private TextView txtCanHou1H;
    private TextView txtCanHou2H;
    private TextView txtCanHou3H;
    private TextView txtQiTa;
    /**
     * Code of the selected tab: 0 All, 1 KongFu, 2 CanHou1H, 3 CanHou2H, 4 CanHou3H, 5 QiTa. It is
     * passed to the database query as a string.
     */
    private int selectedType = 0;

    /**
     * Non-null while a load is running. The scroll loads check it and refresh cancels it, so at most
     * one task delivers at a time, and onPostExecute sets it back to null.
     */
    private GetItemsTask getItemsTask = null;
    /**
     * Direction of the last drag, set by the touch listener and read when scrolling stops. 1 means
     * the finger moved down (toward older content at the top), 2 means it moved up, and 0 means no
     * vertical change.
     */
    private int scrollAttempt = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xuetang_list, container, false);
        dbHelper = new DatabaseHelper(this.getContext());
        // The readable database stays open for the view's lifetime, is used by every GetItemsTask,
        // and is closed in onDestroyView.
        db = dbHelper.getReadableDatabase();

        txtEndDate = view.findViewById(R.id.txtEndDate);
        if(this.initEndDate != null) {
            txtEndDate.setText(this.initEndDate);
            this.initEndDate = null;
        }
        txtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String endDate = txtEndDate.getText().toString();
                try {
                    Calendar cal = Calendar.getInstance();
                    // If the text does not parse, the ParseException is caught below and no picker
                    // is shown.
                    cal.setTime(Common.fmtDate.parse(endDate));
                    // The picker's month is zero-based like Calendar.MONTH, so it goes straight
                    // into newDate.set.
                    DatePickerDialog dialog = new DatePickerDialog(container.getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            Calendar newDate = Calendar.getInstance();
                            newDate.set(year, month, dayOfMonth);
                            txtEndDate.setText(Common.fmtDate.format(newDate.getTime()));

                            // A new end date reloads the list from scratch under the current tab.
                            refresh();
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                    DatePicker datePicker = dialog.getDatePicker();
                    // The picker only allows dates from Common.getMinDate() up to the current
                    // moment.
                    datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    datePicker.setMinDate(Common.getMinDate().getTimeInMillis());

                    dialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });

        txtAll = view.findViewById(R.id.txtAll);
        // A new view starts on "All", highlighted, with selectedType to match.
        selectedType = 0;
        txtAll.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview_selected));
        txtAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected returns early, so no reload is started.
                if (selectedType == 0) {
                    return;
                }
                // The other tab fields are assigned further down in onCreateView, before any click
                // can run. Each handler resets all six backgrounds and marks only its own tab with
                // a selected drawable; the outer tabs use the left and right round shapes.
                txtAll.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview_selected));
                txtKongFu.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou1H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou2H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou3H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtQiTa.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));

                selectedType = 0;
                refresh();
            }
        });
        txtKongFu = view.findViewById(R.id.txtKongFu);
        txtKongFu.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
        txtKongFu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the All tab, for code 1.
                if (selectedType == 1) {
                    return;
                }
                txtAll.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
                txtKongFu.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview_selected));
                txtCanHou1H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou2H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou3H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtQiTa.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));

                selectedType = 1;
                refresh();
            }
        });
        txtCanHou1H = view.findViewById(R.id.txtCanHou1H);
        txtCanHou1H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
        txtCanHou1H.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern, for code 2.
                if (selectedType == 2) {
                    return;
                }
                txtAll.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
                txtKongFu.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou1H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview_selected));
                txtCanHou2H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou3H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtQiTa.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));

                selectedType = 2;
                refresh();
            }
        });
        txtCanHou2H = view.findViewById(R.id.txtCanHou2H);
        txtCanHou2H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
        txtCanHou2H.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern, for code 3.
                if (selectedType == 3) {
                    return;
                }
                txtAll.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
                txtKongFu.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou1H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou2H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview_selected));
                txtCanHou3H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtQiTa.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));

                selectedType = 3;
                refresh();
            }
        });
        txtCanHou3H = view.findViewById(R.id.txtCanHou3H);
        txtCanHou3H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
        txtCanHou3H.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern, for code 4.
                if (selectedType == 4) {
                    return;
                }
                txtAll.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
                txtKongFu.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou1H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou2H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou3H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview_selected));
                txtQiTa.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));

                selectedType = 4;
                refresh();
            }
        });
        txtQiTa = view.findViewById(R.id.txtQiTa);
        txtQiTa.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview));
        txtQiTa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern, for code 5, which uses the right round shape.
                if (selectedType == 5) {
                    return;
                }
                txtAll.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_round_textview));
                txtKongFu.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou1H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou2H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtCanHou3H.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.center_textview));
                txtQiTa.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_round_textview_selected));

                selectedType = 5;
                refresh();
            }
        });

        recycler = view.findViewById(R.id.xuetang_recycler);
        ArrayList<XueTangItem> listXueTang = new ArrayList<>();
        // Starts empty, and the first refresh fills it. Code below treats the last adapter
        // position as something other than a record: the last record is read at getItemCount() -
        // 2, and a count of 1 or less is treated as having no records.
        adapter = new ListAdapter(listXueTang, true);
        recyclerLM = new LinearLayoutManager(container.getContext());
        recycler.setLayoutManager(recyclerLM);
        recycler.addItemDecoration(new DividerItemDecoration(container.getContext(), DividerItemDecoration.VERTICAL));
        recycler.setAdapter(adapter);
        recycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Compares the oldest sample in this move batch with the current Y. For example,
                // historical Y 300 and current Y 280 means the finger moved up, so scrollAttempt
                // becomes 2.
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
                // Returning false leaves the touch to RecyclerView, so scrolling still works; the
                // listener only records the direction.
                return false;
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(adapter.getItemCount() > 1) {
                        // Copies the top visible record's date into the end date, so later
                        // refreshes and page switches start from where the user scrolled.
                        XueTangItem firstItem = adapter.getItem(recyclerLM.findFirstVisibleItemPosition());
                        txtEndDate.setText(firstItem.getRecordDate());
                    }
                    // An upward drag that ended at the bottom edge loads 10 records older than the
                    // last loaded record's date and time.
                    if(scrollAttempt == 2 && !recyclerView.canScrollVertically(1) && adapter.getItemCount() > 1) {
                        // A load already in flight means this request is dropped, not queued.
                        if (getItemsTask == null) {
                            XueTangItem lastItem = adapter.getItem(adapter.getItemCount() - 2);
                            getItemsTask = new GetItemsTask();
                            getItemsTask.execute("before", lastItem.getRecordDate(), lastItem.getRecordTime(),
                                    Integer.toString(selectedType), Integer.toString(10));
                        }
                    }
                    // A downward drag that ended at the top edge asks for one record newer than
                    // the first loaded one.
                    if(scrollAttempt == 1 && !recyclerView.canScrollVertically(-1)) {
                        if (getItemsTask == null) {
                            String date, time;
                            if(adapter.getItemCount() > 1) {
                                XueTangItem firstItem = adapter.getItem(0);
                                date = firstItem.getRecordDate();
                                time = firstItem.getRecordTime();
                            } else {
                                // With no records loaded, the anchor is the end of the end-date
                                // day.
                                date = txtEndDate.getText().toString();
                                time = "23:59";
                            }
                            getItemsTask = new GetItemsTask();
                            getItemsTask.execute("after", date, time,
                                    Integer.toString(selectedType), Integer.toString(1));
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

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running is cancelled first, so its result never reaches this view.
        if (getItemsTask != null) {
            // cancel(false) lets a running doInBackground finish, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so the adapter is not touched.
            getItemsTask.cancel(false);
        }
        db.close();
        dbHelper.close();
    }

    /**
     * Clears the adapter, then loads the first 10 records up to the end date, in place of any task
     * still pending.
     */
    public void refresh() {
        // The date is read before the reset, and "init" takes no time argument, unlike "before"
        // and "after".
        String endDate = txtEndDate.getText().toString();
        adapter.reset();
        // A load still running is cancelled, so only the new filter's or date's records fill the
        // list.
        if (getItemsTask != null) {
            // The cancelled task skips onPostExecute, so it neither fills the list nor clears the
            // field that the new task replaces.
            getItemsTask.cancel(false);
        }
        getItemsTask = new GetItemsTask();
        getItemsTask.execute("init", endDate,
                Integer.toString(selectedType), Integer.toString(10));
    }

    /**
     * Called by XueTangActivity to copy the date between pages. These accessors need the view to
     * have been created, because txtEndDate is set in onCreateView.
     */
    public String getEndDate() {
        return txtEndDate.getText().toString();
    }
    public void setEndDate(String endDate) {
        txtEndDate.setText(endDate);
    }
    /**
     * Takes effect only if called before onCreateView; later calls are not applied to the text.
     */
    public void initEndDate(String endDate) {
        this.initEndDate = endDate;
    }

    /**
     * Arguments for "init" are date, type and limit; for "after" and "before" they are date, time,
     * type and limit. The type and limit strings are parsed as integers. The fields set in
     * doInBackground are read in onPostExecute, which AsyncTask runs after it.
     */
    protected class GetItemsTask extends AsyncTask<String, Void, ArrayList<XueTangItem>> {
        private String loadType = "";
        private boolean failed = false;
        private String errorMsg = "";

        public GetItemsTask() {
        }

        @Override
        protected ArrayList<XueTangItem> doInBackground(String... args) {
            try {
                loadType = args[0];
                if("init".equals(loadType)) {
                    return XueTangDBUtil.getInitBeforeRecords(db, args[1], new Integer(args[2]), new Integer(args[3]));
                } else if("after".equals(loadType)) {
                    return XueTangDBUtil.getAfterRecords(db, args[1], args[2], new Integer(args[3]), new Integer(args[4]));
                } else if("before".equals(loadType)) {
                    return XueTangDBUtil.getBeforeRecords(db, args[1], args[2], new Integer(args[3]), new Integer(args[4]));
                }
                // An unrecognised load type yields an empty list rather than an error.
                return new ArrayList<XueTangItem>();
            } catch(Exception e) {
                e.printStackTrace();
                failed = true;
                errorMsg = e.getMessage();
                // Any exception, including a number that fails to parse, sets failed and returns
                // null, so onPostExecute shows a toast instead of reading items.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<XueTangItem> items) {
            super.onPostExecute(items);
            // Cleared first so that the next scroll can start a load.
            getItemsTask = null;
            if(!failed) {
                if("init".equals(loadType)) {
                    // A full page means more may exist. For example, 10 returned gives true, while
                    // 7 returned gives false.
                    boolean hasMore = items.size() == 10;
                    adapter.appendItems(items, hasMore);
                } else if("after".equals(loadType)) {
                    // Newer records go through insertItems, not appendItems, and no hasMore flag
                    // is passed.
                    adapter.insertItems(items);
                } else if("before".equals(loadType)) {
                    boolean hasMore = items.size() == 10;
                    adapter.appendItems(items, hasMore);
                }
            } else {
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
