/*
 * Lets the user pick one or more record kinds (TiZhong, XueYa, XueTang, XueZhi) and uploads each
 * chosen kind's local records to the server in chunks, showing one progress bar per kind. The
 * upload button starts an UploadTask on a background thread. For each checked kind, in that fixed
 * order, the task opens an upload with NetUtil, pages through the kind's table via its DB util,
 * sends each page, and calls endSync. Progress goes back to the UI as (kind code, records sent)
 * pairs. The fragment and the task share the database handle, and the uploadTask field is non-null
 * only while an upload is running.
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

public class UploadFragment extends Fragment {

    /**
     * The checkboxes choose which kinds are uploaded; the background task reads them directly
     * while it runs.
     */
    CheckBox cbTiZhong;
    CheckBox cbXueYa;
    CheckBox cbXueTang;
    CheckBox cbXueZhi;

    /**
     * Each layout wraps one kind's progress bar; it is shown only while that kind is part of a
     * running upload.
     */
    LinearLayout lyTiZhong;
    LinearLayout lyXueYa;
    LinearLayout lyXueTang;
    LinearLayout lyXueZhi;

    ProgressBar progressTiZhong;
    ProgressBar progressXueYa;
    ProgressBar progressXueTang;
    ProgressBar progressXueZhi;

    Button btnUpload;

    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;
    /**
     * Non-null only between a click that starts an upload and that task's onPostExecute or
     * onCancelled; both the click handler and onDestroyView check it.
     */
    UploadTask uploadTask;

    public UploadFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_upload, container, false);
        // The database opened here is used by UploadTask in the background. It is closed in
        // onDestroyView, or by an UploadTask still running then, when it ends.
        dbHelper = new DatabaseHelper(this.getContext());
        db = dbHelper.getReadableDatabase();

        cbTiZhong = view.findViewById(R.id.cbTiZhong);
        cbXueYa = view.findViewById(R.id.cbXueYa);
        cbXueTang = view.findViewById(R.id.cbXueTang);
        cbXueZhi = view.findViewById(R.id.cbXueZhi);

        lyTiZhong = view.findViewById(R.id.lyTiZhongProgress);
        lyXueYa = view.findViewById(R.id.lyXueYaProgress);
        lyXueTang = view.findViewById(R.id.lyXueTangProgress);
        lyXueZhi = view.findViewById(R.id.lyXueZhiProgress);

        progressTiZhong = view.findViewById(R.id.up_progress_tizhong);
        progressXueYa = view.findViewById(R.id.up_progress_xueya);
        progressXueTang = view.findViewById(R.id.up_progress_xuetang);
        progressXueZhi = view.findViewById(R.id.up_progress_xuezhi);

        btnUpload = view.findViewById(R.id.btn_upload);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no kind checked, only a prompt toast is shown and nothing starts.
                if (!cbTiZhong.isChecked() && !cbXueYa.isChecked() && !cbXueTang.isChecked() && !cbXueZhi.isChecked()) {
                    Toast.makeText(getContext(), "请选择上传的数据种类", Toast.LENGTH_LONG).show();
                }
                else if(uploadTask == null){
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
                    // Re-enabled only by onPostExecute or onCancelled.
                    btnUpload.setEnabled(false);
                    uploadTask = new UploadTask();
                    uploadTask.execute();
                }

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An upload still running is cancelled, so its result no longer reaches this view; it
        // finishes on its own and closes the database when it ends.
        if (uploadTask != null) {
            // cancel(false) does not interrupt doInBackground; AsyncTask lets it run to its end
            // and then calls onCancelled instead of onPostExecute.
            uploadTask.cancel(false);
        } else {
            // No task holds the database, so it is closed here.
            db.close();
            dbHelper.close();
        }
    }

    public class UploadTask extends AsyncTask<Void, Integer, Void> {

        /**
         * The page's database and the application's context, kept by this task: cancelled when the
         * page's view is destroyed, it still finishes its requests with them, and then closes the
         * database. getContext() here means this context.
         */
        final SQLiteDatabase db = UploadFragment.this.db;
        /**
         * The application context outlives the fragment, so toasts and NetUtil calls still get a
         * context after the fragment's view is gone.
         */
        final Context context = UploadFragment.this.getContext().getApplicationContext();

        Context getContext() {
            return context;
        }

        /**
         * Chunk size: each network request carries at most this many records.
         */
        int maxPerRequest = 5;//上传数据，每次最多传输的条数

        /**
         * Set on the background thread when an upload fails; read in onPostExecute, which
         * AsyncTask runs after doInBackground returns.
         */
        boolean failed = false;
        String errMsg = "";

        @Override
        protected Void doInBackground(Void... params) {
            // Each kind runs the same sequence: start upload, count records, send pages, endSync.
            // Progress code 1 marks TiZhong.
            if (cbTiZhong.isChecked()) {
                try {
                    int chunkStart = 0;

                    NetUtil.startUploadTiZhong(getContext());
                    int tizhongNum = TiZhongDBUtil.count(db);
                    // An empty table still runs start and endSync, and its bar is set to 1 of 1 so
                    // it shows as full.
                    if (tizhongNum == 0) {
                        progressTiZhong.setMax(1);
                        publishProgress(1, 1);
                    } else {
                        progressTiZhong.setMax(tizhongNum);
                        // With 12 records and chunks of 5, pages start at 0, 5 and 10, and the
                        // loop stops at 15. Progress reports 5, 10, then 12 if the last page holds
                        // 2 records.
                        while (chunkStart < tizhongNum) {
                            ArrayList<TiZhongItem> items = TiZhongDBUtil.getSomeRecords(db, chunkStart, maxPerRequest);
                            NetUtil.uploadTiZhongRecords(getContext(), items);
                            // The reported value is records sent so far, not chunkStart +
                            // maxPerRequest, so the bar never passes the count.
                            publishProgress(1, items.size() + chunkStart);
                            chunkStart += maxPerRequest;
                        }
                    }
                    NetUtil.endSync(getContext());
                } catch (SystemException e) {
                    e.printStackTrace();
                    failed = true;
                    errMsg = e.getMessage();
                    return null;
                }
            }

            // Same sequence as TiZhong, with progress code 2.
            if (cbXueYa.isChecked()) {
                try {
                    int chunkStart = 0;

                    NetUtil.startUploadXueYa(getContext());
                    int xueyaNum = XueYaDBUtil.count(db);
                    if (xueyaNum == 0) {
                        progressXueYa.setMax(1);
                        publishProgress(2, 1);
                    } else {
                        progressXueYa.setMax(xueyaNum);
                        while (chunkStart < xueyaNum) {
                            ArrayList<XueYaItem> items = XueYaDBUtil.getSomeRecords(db, chunkStart, maxPerRequest);
                            NetUtil.uploadXueYaRecords(getContext(), items);
                            publishProgress(2, items.size() + chunkStart);
                            chunkStart += maxPerRequest;
                        }
                    }
                    NetUtil.endSync(getContext());
                } catch (SystemException e) {
                    e.printStackTrace();
                    failed = true;
                    errMsg = e.getMessage();
                    return null;
                }
            }

            // Same sequence, with progress code 3.
            if (cbXueTang.isChecked()) {
                try {
                    int chunkStart = 0;

                    NetUtil.startUploadXueTang(getContext());
                    int xuetangNum = XueTangDBUtil.count(db);
                    if (xuetangNum == 0) {
                        progressXueTang.setMax(1);
                        publishProgress(3, 1);
                    } else {
                        progressXueTang.setMax(xuetangNum);
                        while (chunkStart < xuetangNum) {
                            ArrayList<XueTangItem> items = XueTangDBUtil.getSomeRecords(db, chunkStart, maxPerRequest);
                            NetUtil.uploadXueTangRecords(getContext(), items);
                            publishProgress(3, items.size() + chunkStart);
                            chunkStart += maxPerRequest;
                        }
                    }
                    NetUtil.endSync(getContext());
                } catch (SystemException e) {
                    e.printStackTrace();
                    failed = true;
                    errMsg = e.getMessage();
                    return null;
                }
            }
            // Same sequence, with progress code 4.
            if (cbXueZhi.isChecked()) {
                try {
                    int chunkStart = 0;

                    NetUtil.startUploadXueZhi(getContext());
                    int xuezhiNum = XueZhiDBUtil.count(db);
                    if (xuezhiNum == 0) {
                        progressXueZhi.setMax(1);
                        publishProgress(4, 1);
                    } else {
                        progressXueZhi.setMax(xuezhiNum);
                        while (chunkStart < xuezhiNum) {
                            ArrayList<XueZhiItem> items = XueZhiDBUtil.getSomeRecords(db, chunkStart, maxPerRequest);
                            NetUtil.uploadXueZhiRecords(getContext(), items);
                            publishProgress(4, items.size() + chunkStart);
                            chunkStart += maxPerRequest;
                        }
                    }

                    NetUtil.endSync(getContext());

                } catch (SystemException e) {
                    e.printStackTrace();
                    failed = true;
                    errMsg = e.getMessage();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the kind code (1 to 4) sent by doInBackground, and values[1] is the new
            // progress. Any other code is ignored.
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
        protected void onPostExecute(Void v) {
            // Clearing the field lets the button start a new upload.
            uploadTask = null;

            // All four layouts are hidden, including ones that were never shown for this run.
            lyTiZhong.setVisibility(View.INVISIBLE);
            lyXueYa.setVisibility(View.INVISIBLE);
            lyXueTang.setVisibility(View.INVISIBLE);
            lyXueZhi.setVisibility(View.INVISIBLE);

            btnUpload.setEnabled(true);

            // On failure the toast shows the SystemException message captured in doInBackground.
            if (failed) {
                Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "已完成数据上传", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread after a cancelled task's doInBackground has returned, so no
            // request is still using db when it is closed here.
            uploadTask = null;
            db.close();

            lyTiZhong.setVisibility(View.INVISIBLE);
            lyXueYa.setVisibility(View.INVISIBLE);
            lyXueTang.setVisibility(View.INVISIBLE);
            lyXueZhi.setVisibility(View.INVISIBLE);

            btnUpload.setEnabled(true);
        }

    }
}
