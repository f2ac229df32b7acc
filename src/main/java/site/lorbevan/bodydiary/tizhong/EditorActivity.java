/*
 * Edits one dated, timed tizhong record. Opened without the "modify" mode extra, it adds a new
 * record that defaults to the current date and time; with it, it prefills the date, time and value
 * from the intent extras. onCreate wires every control, then opens a writable database through
 * DatabaseHelper, which the OK and delete handlers use and onDestroy closes. OK checks the typed
 * value, then either updates the record keyed by the shown date and time or inserts a new one once
 * no record exists at that moment. A successful save or a confirmed delete ends the screen with
 * RESULT_OK and a "need_refresh" extra, while cancel just finishes.
 */
package site.lorbevan.bodydiary.tizhong;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.util.Calendar;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.TiZhongDBUtil;

public class EditorActivity extends AppCompatActivity {

    /**
     * Intent extra keys a caller fills to open a record for editing; EXTRA_MODE is compared with
     * "modify", and any other value, or none, means add mode.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_TIZHONG = "tizhong";

    /**
     * Both are created at the end of onCreate and closed in onDestroy; the click handlers run only
     * after onCreate has returned, so db is open by the time they use it.
     */
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;

    /**
     * Read once in onCreate and tested by each setup step and the OK handler; a missing extra
     * leaves it null, which counts as add mode because every test is written as
     * "modify".equals(mode).
     */
    private String mode;
    private TextView txtRecordDate;
    private Button btnModifyDate;
    private TextView txtRecordTime;
    private Button btnModifyTime;
    private EditText etTiZhong;
    private Button btnOK;
    private Button btnDelete;
    private Button btnCancel;

    private String recordDate;
    private String recordTime;
    /**
     * Boxed, so it stays null in add mode; in edit mode it gets the float extra, or -1 when the
     * extra is absent.
     */
    private Float tizhong;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tizhong_editor);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));

        Intent intent = getIntent();
        mode = intent.getStringExtra(EXTRA_MODE);
        // Only edit mode copies the record's key and value from the intent; in add mode these
        // fields stay null.
        if ("modify".equals(mode)) {
            recordDate = intent.getStringExtra(EXTRA_DATE);
            recordTime = intent.getStringExtra(EXTRA_TIME);
            tizhong = intent.getFloatExtra(EXTRA_TIZHONG, -1);
        }

        // A single instant supplies both the default date and the default time of a new record, so
        // the two can't fall on either side of midnight.
        Calendar calendar = Calendar.getInstance();

        txtRecordDate = findViewById(R.id.record_date);
        if ("modify".equals(mode)) {
            txtRecordDate.setText(recordDate);
        }
        else {
            txtRecordDate.setText(Common.fmtDate.format(calendar.getTime()));
        }

        btnModifyDate = findViewById(R.id.modify_date);
        btnModifyDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on the date currently shown, parsed back with the same
                // Common.fmtDate that wrote it; if parsing fails, the stack trace is printed and
                // no dialog opens.
                String strDate = txtRecordDate.getText().toString();
                try {
                    Calendar calendarDate = Calendar.getInstance();
                    calendarDate.setTime(Common.fmtDate.parse(strDate));

                    int year = calendarDate.get(Calendar.YEAR);
                    int monthOfYear = calendarDate.get(Calendar.MONTH);
                    int dayOfMonth = calendarDate.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(
                            EditorActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                                    Calendar calendar = Calendar.getInstance();
                                    // set(y, m, d) keeps the current time of day and changes only
                                    // the date; m is zero-based like Calendar.MONTH, so picking
                                    // March passes 2. Only the date part is written to the label.
                                    calendar.set(y, m, d);
                                    txtRecordDate.setText(Common.fmtDate.format(calendar.getTime()));
                                }
                            },
                            year, monthOfYear, dayOfMonth);

                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // Choices run from Common.getMinDate() up to the present moment, so a record
                    // can't be dated in the future.
                    datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    datePicker.setMinDate(Common.getMinDate().getTimeInMillis());

                    datePickerDialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // In edit mode the shown date and time are the key that TiZhongDBUtil.update uses, so both
        // pickers are disabled to keep that key on the opened record.
        if ("modify".equals(mode)) {
            btnModifyDate.setEnabled(false);
        }

        txtRecordTime = findViewById(R.id.record_time);
        if ("modify".equals(mode)) {
            txtRecordTime.setText(recordTime);
        }
        else {
            txtRecordTime.setText(Common.fmtTime.format(calendar.getTime()));
        }

        btnModifyTime = findViewById(R.id.modify_time);
        btnModifyTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strTime = txtRecordTime.getText().toString();
                strTime += ":00";
                try {
                    Calendar calendarTime = Calendar.getInstance();
                    calendarTime.setTime(Common.fmtTime.parse(strTime));

                    int hourOfDay = calendarTime.get(Calendar.HOUR_OF_DAY);
                    int minute = calendarTime.get(Calendar.MINUTE);

                    // The dialog opens on the shown hour and minute; the final true selects
                    // 24-hour mode.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(
                            EditorActivity.this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hr, int mi) {
                                    // Only hour and minute are replaced on a calendar for now, and
                                    // the label is rewritten with Common.fmtTime.
                                    Calendar calendarTime = Calendar.getInstance();
                                    calendarTime.set(Calendar.HOUR_OF_DAY, hr);
                                    calendarTime.set(Calendar.MINUTE, mi);
                                    txtRecordTime.setText(Common.fmtTime.format(calendarTime.getTime()));
                                }
                            },
                            hourOfDay, minute, true
                    );
                    timePickerDialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        if ("modify".equals(mode)) {
            btnModifyTime.setEnabled(false);
        }

        etTiZhong = findViewById(R.id.tizhong);
        // The && stops before unboxing a null tizhong in add mode; in edit mode the -1 default for
        // a missing extra, or any value at or below zero, leaves the field empty.
        if ("modify".equals(mode) && tizhong > 0) {
            etTiZhong.setText(Float.toString(tizhong));
        }

        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String strDate = txtRecordDate.getText().toString();
                String strTime = txtRecordTime.getText().toString();
                // A null from Common.parseFloatValue stops the save with a toast, and the screen
                // stays open so the entry can be corrected.
                Float inputTiZhong = Common.parseFloatValue(etTiZhong.getText().toString());
                if (inputTiZhong == null) {
                    Toast.makeText(EditorActivity.this, "请输入体重", Toast.LENGTH_LONG).show();
                    return;
                }

                if ("modify".equals(mode)) {
                    try {
                        // Edit mode writes the new value under the unchanged date and time; an
                        // exception is shown in a toast and the screen stays open.
                        TiZhongDBUtil.update(db, strDate, strTime, inputTiZhong);
                    } catch (Exception e) {
                        Toast.makeText(EditorActivity.this, "修改记录失败：" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else {
                    // Add mode refuses a second record at the same date and time: a non-cancelable
                    // error dialog is shown, nothing is written, and the screen stays open.
                    if (TiZhongDBUtil.isExists(db, strDate, strTime)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(EditorActivity.this);
                        dialog.setIcon(R.mipmap.ic_error);
                        dialog.setTitle("错误");
                        dialog.setMessage("该时间点的数据已经存在，请在列表中点击该数据进行修改。");
                        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                        dialog.setCancelable(false);
                        dialog.create().show();
                        return;
                    }
                    try {
                        TiZhongDBUtil.insert(db, strDate, strTime, inputTiZhong);
                    } catch (Exception e) {
                        Toast.makeText(EditorActivity.this, "新增记录失败：" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Tells the activity that started this one for a result that the data changed,
                // with "need_refresh" set to "1".
                Intent intent = new Intent();
                intent.putExtra("need_refresh", "1");
                EditorActivity.this.setResult(Activity.RESULT_OK, intent);

                EditorActivity.this.finish();
            }
        });

        btnDelete = findViewById(R.id.btnDelete);
        // Only an existing record can be deleted, so add mode hides the button; GONE also frees
        // its layout space.
        if (!"modify".equals(mode)) {
            btnDelete.setVisibility(View.GONE);
        }
        else {
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(EditorActivity.this);
                    dialog.setIcon(R.mipmap.ic_error);
                    dialog.setTitle("警告");
                    dialog.setMessage("是否删除该条记录？");
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The key comes from the labels, which in edit mode still hold the
                            // opened record's date and time because both pickers are disabled.
                            String strDate = txtRecordDate.getText().toString();
                            String strTime = txtRecordTime.getText().toString();
                            try {
                                TiZhongDBUtil.delete(db, strDate, strTime);
                            } catch (Exception e) {
                                Toast.makeText(EditorActivity.this, "删除记录失败：" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                            Intent data = new Intent();
                            data.putExtra("need_refresh", "1");
                            EditorActivity.this.setResult(Activity.RESULT_OK, data);

                            EditorActivity.this.finish();
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    });
                    dialog.setCancelable(false);
                    dialog.create().show();
                }
            });
        }

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the caller with the default RESULT_CANCELED
                // and no "need_refresh" extra.
                EditorActivity.this.finish();
            }
        });

        // Opened last, after all listeners are attached; onDestroy closes db and then its helper.
        dbHelper = new DatabaseHelper(this);
        db = dbHelper.getWritableDatabase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
        dbHelper.close();
    }
}
