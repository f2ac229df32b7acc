/*
 * Lets the user pick one or more of four record kinds, then replaces each chosen kind's local
 * table with the server's copy. A button click shows the progress rows of the chosen kinds,
 * disables itself and starts a background task. The task handles the kinds in a fixed order: for
 * each it gets a record count, then fetches pages of five records and writes them inside one
 * transaction per kind, reporting progress as (kind number, count) pairs. When the task ends or is
 * cancelled it clears its own reference, hides the rows and enables the button again, so one
 * download runs at a time.
 */
package site.lorbevan.bodydiary.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.SystemException;
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.TiZhongDBUtil;
import site.lorbevan.bodydiary.db.XueTangDBUtil;
import site.lorbevan.bodydiary.db.XueYaDBUtil;
import site.lorbevan.bodydiary.db.XueZhiDBUtil;
import site.lorbevan.bodydiary.net.NetUtil;
import site.lorbevan.bodydiary.tizhong.TiZhongItem;
import site.lorbevan.bodydiary.xuetang.XueTangItem;
import site.lorbevan.bodydiary.xueya.XueYaItem;
import site.lorbevan.bodydiary.xuezhi.XueZhiItem;

public class DownloadFragment extends Fragment {

    CheckBox cbTiZhong;
    CheckBox cbXueYa;
    CheckBox cbXueTang;
    CheckBox cbXueZhi;
    LinearLayout lyTiZhong;
    LinearLayout lyXueYa;
    LinearLayout lyXueTang;
    LinearLayout lyXueZhi;
    ProgressBar progressTiZhong;
    ProgressBar progressXueYa;
    ProgressBar progressXueTang;
    ProgressBar progressXueZhi;
    Button btnDownload;
    /**
     * Non-null only while a download is running. The click handler checks it to refuse a second
     * start, and onPostExecute and onCancelled set it back to null.
     */
    DownloadTask downloadTask;

    /**
     * Opened for each view in onCreateView. It is closed either in onDestroyView or, while a
     * download is running, by the task itself.
     */
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_download, container, false);

        dbHelper = new DatabaseHelper(getContext());
        // The download task writes its records through this same handle.
        db = dbHelper.getReadableDatabase();

        cbTiZhong = view.findViewById(R.id.cbTiZhong);
        cbXueYa = view.findViewById(R.id.cbXueYa);
        cbXueTang = view.findViewById(R.id.cbXueTang);
        cbXueZhi = view.findViewById(R.id.cbXueZhi);
        lyTiZhong = view.findViewById(R.id.lyTiZhongProgress);
        lyXueYa = view.findViewById(R.id.lyXueYaProgress);
        lyXueTang = view.findViewById(R.id.lyXueTangProgress);
        lyXueZhi = view.findViewById(R.id.lyXueZhiProgress);
        progressTiZhong = view.findViewById(R.id.down_progress_tizhong);
        progressXueYa = view.findViewById(R.id.down_progress_xueya);
        progressXueTang = view.findViewById(R.id.down_progress_xuetang);
        progressXueZhi = view.findViewById(R.id.down_progress_xuezhi);
        btnDownload = view.findViewById(R.id.btn_download);

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one kind must be checked; with none checked, only a toast is shown and
                // nothing starts.
                if (cbTiZhong.isChecked() || cbXueYa.isChecked() || cbXueTang.isChecked() || cbXueZhi.isChecked()) {
                    // A click while a task is running does nothing, because downloadTask stays set
                    // until that task ends or is cancelled.
                    if (downloadTask == null) {
                        if (cbTiZhong.isChecked()) {
                            lyTiZhong.setVisibility(View.VISIBLE);
                        }
                        if (cbXueYa.isChecked()) {
                            lyXueYa.setVisibility(View.VISIBLE);
                        }
                        if (cbXueTang.isChecked()) {
                            lyXueTang.setVisibility(View.VISIBLE);
                        }
                        if (cbXueZhi.isChecked()) {
                            lyXueZhi.setVisibility(View.VISIBLE);
                        }
                        // The disabled button keeps a second run from overlapping this one until
                        // onPostExecute or onCancelled enables it again.
                        btnDownload.setEnabled(false);

                        downloadTask = new DownloadTask();
                        // execute() runs doInBackground off the main thread; onProgressUpdate,
                        // onPostExecute and onCancelled run back on it.
                        downloadTask.execute();
                    }
                } else {
                    Toast.makeText(getContext(), "请选择下载的数据种类", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A new helper and database are opened in onCreateView, so closing them here pairs with
        // that. A download still running is cancelled instead, so its result no longer reaches
        // this view; it finishes on its own and closes the database when it ends.
        if (downloadTask != null) {
            // Passing false lets doInBackground run to its end instead of being interrupted;
            // AsyncTask then calls onCancelled in place of onPostExecute.
            downloadTask.cancel(false);
        } else {
            db.close();
            dbHelper.close();
        }
    }

    /**
     * doInBackground does the network and database work, publishProgress hands (kind, count) pairs
     * to onProgressUpdate, and failed and errMsg carry the outcome to onPostExecute.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, Void> {

        /**
         * The page's database and the application's context, kept by this task: cancelled when the
         * page's view is destroyed, it still finishes its requests with them, and then closes the
         * database. getContext() here means this context.
         */
        final SQLiteDatabase db = DownloadFragment.this.db;
        final Context context = DownloadFragment.this.getContext().getApplicationContext();

        Context getContext() {
            return context;
        }

        /**
         * Set by the first kind whose request throws. doInBackground then returns at once, so
         * later kinds are not tried, but kinds that finished earlier keep their new data.
         */
        boolean failed = false;
        String errMsg = "";

        @Override
        protected Void doInBackground(Void... params) {
            if (cbTiZhong.isChecked()) {
                // One transaction a kind: if a page request fails, the cleared table and the pages
                // already written are rolled back, and the kind keeps its local records.
                db.beginTransaction();
                try {
                    // Returns the number of records to fetch, which becomes both the loop bound
                    // and the bar's maximum.
                    int totalRecord = NetUtil.startDownloadTiZhong(getContext());

                    TiZhongDBUtil.clear(db);

                    // With no records the bar is set to 1 of 1, so an empty kind still shows as
                    // complete, and its table stays cleared.
                    if (totalRecord == 0) {
                        progressTiZhong.setMax(1);
                        publishProgress(1, 1);
                    } else {
                        progressTiZhong.setMax(totalRecord);
                        ArrayList<TiZhongItem> list;
                        // Pages of five. With 12 records, i takes the values 0, 5 and 10, asking
                        // for records 0-4, 5-9 and 10-14, and the last page returns 2.
                        for (int i = 0; i < totalRecord; i += 5) {
                            list = NetUtil.downloadTiZhongRecords(getContext(), i, 5);
                            for (int j = 0; j < list.size(); j++) {
                                TiZhongItem item = list.get(j);
                                TiZhongDBUtil.insert(db, item.getRecordDate(), item.getRecordTime(),item.getTiZhong());
                            }
                            // Progress is the offset plus the page's actual size. With 12 records
                            // it reads 5, 10, 12, so a short last page never goes past the total.
                            publishProgress(1, i+list.size());
                        }
                    }
                    // Marks the transaction to commit; endTransaction in the finally block then
                    // commits it. An exception thrown before this point makes it roll back.
                    db.setTransactionSuccessful();
                    // Runs only after the kind is fully written. If it throws, the transaction is
                    // already marked successful, so the kind's data is committed while failed is
                    // still set.
                    NetUtil.endSync(getContext());
                } catch (SystemException e) {
                    e.printStackTrace();
                    failed = true;
                    errMsg = e.getMessage();
                    // The finally block still ends the transaction on this path, rolling back this
                    // kind unless it had already been marked successful.
                    return null;
                } finally {
                    db.endTransaction();
                }
            }
            // Same steps as the first kind, with kind number 2 in progress reports and high, low
            // and rate stored for each record.
            if (cbXueYa.isChecked()) {
                db.beginTransaction();
                try {
                    int totalRecord = NetUtil.startDownloadXueYa(getContext());

                    XueYaDBUtil.clear(db);

                    if (totalRecord == 0) {
                        progressXueYa.setMax(1);
                        publishProgress(2, 1);
                    } else {
                        progressXueYa.setMax(totalRecord);
                        ArrayList<XueYaItem> list;
                        for (int i = 0; i < totalRecord; i += 5) {
                            list = NetUtil.downloadXueYaRecords(getContext(), i, 5);
                            for (int j = 0; j < list.size(); j++) {
                                XueYaItem item = list.get(j);
                                XueYaDBUtil.insert(db, item.getRecordDate(), item.getRecordTime(), item.getHigh(),
                                        item.getLow(), item.getRate());
                            }
                            publishProgress(2, i+list.size());
                        }
                    }
                    db.setTransactionSuccessful();
                    NetUtil.endSync(getContext());
                } catch (SystemException e) {
                    e.printStackTrace();
                    failed = true;
                    errMsg = e.getMessage();
                    return null;
                } finally {
                    db.endTransaction();
                }
            }
            // Same steps again, with kind number 3; each record also stores a time type and a
            // memo.
            if (cbXueTang.isChecked()) {
                db.beginTransaction();
                try {
                    int totalRecord = NetUtil.startDownloadXueTang(getContext());

                    XueTangDBUtil.clear(db);

                    if (totalRecord == 0) {
                        progressXueTang.setMax(1);
                        publishProgress(3, 1);
                    } else {
                        progressXueTang.setMax(totalRecord);
                        ArrayList<XueTangItem> list;
                        for (int i = 0; i < totalRecord; i += 5) {
                            list = NetUtil.downloadXueTangRecords(getContext(), i, 5);
                            for (int j = 0; j < list.size(); j++) {
                                XueTangItem item = list.get(j);
                                XueTangDBUtil.insert(db, item.getRecordDate(), item.getRecordTime(), item.getXueTang(), item.getTimeType(), item.getMemo());
                            }
                            publishProgress(3, i+list.size());
                        }
                    }
                    db.setTransactionSuccessful();
                    NetUtil.endSync(getContext());
                } catch (SystemException e) {
                    e.printStackTrace();
                    failed = true;
                    errMsg = e.getMessage();
                    return null;
                } finally {
                    db.endTransaction();
                }
            }
            // Same steps with kind number 4; these records are stored with a date but no time.
            if (cbXueZhi.isChecked()) {
                db.beginTransaction();
                try {
                    int totalRecord = NetUtil.startDownloadXueZhi(getContext());

                    XueZhiDBUtil.clear(db);

                    if (totalRecord == 0) {
                        progressXueZhi.setMax(1);
                        publishProgress(4, 1);
                    } else {
                        progressXueZhi.setMax(totalRecord);
                        ArrayList<XueZhiItem> list;
                        for (int i = 0; i < totalRecord; i += 5) {
                            list = NetUtil.downloadXueZhiRecords(getContext(), i, 5);
                            for (int j = 0; j < list.size(); j++) {
                                XueZhiItem item = list.get(j);
                                XueZhiDBUtil.insert(db, item.getRecordDate(), item.getDanGuChun(), item.getGanYouSanZhi(), item.getGaoMiDu(), item.getDiMiDu());
                            }
                            publishProgress(4, i+list.size());
                        }
                    }
                    db.setTransactionSuccessful();
                    NetUtil.endSync(getContext());
                } catch (SystemException e) {
                    e.printStackTrace();
                    failed = true;
                    errMsg = e.getMessage();
                    return null;
                } finally {
                    db.endTransaction();
                }
            }
            // Reached only when every checked kind succeeded, so failed is still false.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] selects the data kind, values[1] is the number of records downloaded
            if (values[0] == 1) {
                progressTiZhong.setProgress(values[1]);
            } else if (values[0] == 2) {
                progressXueYa.setProgress(values[1]);
            } else if (values[0] == 3) {
                progressXueTang.setProgress(values[1]);
            } else if (values[0] == 4) {
                progressXueZhi.setProgress(values[1]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Clearing the reference lets the next click start a new task.
            downloadTask = null;
            lyTiZhong.setVisibility(View.INVISIBLE);
            lyXueYa.setVisibility(View.INVISIBLE);
            lyXueTang.setVisibility(View.INVISIBLE);
            lyXueZhi.setVisibility(View.INVISIBLE);
            btnDownload.setEnabled(true);

            // errMsg holds the message of the exception that stopped the run.
            if (failed) {
                Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "已完成数据下载", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // This resets the same state as onPostExecute but shows no toast. The view is gone,
            // so the database this task kept is closed.
            downloadTask = null;
            db.close();
            lyTiZhong.setVisibility(View.INVISIBLE);
            lyXueYa.setVisibility(View.INVISIBLE);
            lyXueTang.setVisibility(View.INVISIBLE);
            lyXueZhi.setVisibility(View.INVISIBLE);
            btnDownload.setEnabled(true);
        }
    }
}
