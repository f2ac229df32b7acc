/*
 * Shows a form for one record made of a date, a time and three optional integer readings, either
 * adding a new record or editing the one passed in by intent extras. onCreate reads the mode and
 * extras, fills the views, wires the listeners and opens the writable database last. The OK,
 * delete and picker listeners only run on later clicks, after db is set. In modify mode the date
 * and time buttons are disabled, so the date and time text that update and delete use still
 * matches the record that was opened. A successful save returns RESULT_OK with a refresh flag and
 * finishes, and onDestroy closes the database.
 */
package site.lorbevan.bodydiary.xueya;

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
import site.lorbevan.bodydiary.db.XueYaDBUtil;

public class EditorActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared with callers such as ListAdapter; EXTRA_MODE set to "modify"
     * selects edit mode, and any other value or no value at all means add mode.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_GAOYA = "gaoya";
    public static final String EXTRA_DIYA = "diya";
    public static final String EXTRA_XINLV = "xinlv";

    /**
     * Opened at the end of onCreate and closed in onDestroy; every database call in the listeners
     * goes through db.
     */
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;

    private String mode;
    private TextView txtRecordDate;
    private TextView txtRecordTime;
    private Button btnModifyDate, btnModifyTime, btnOK, btnCancel, btnDelete;
    private EditText xueyaHigh, xueyaLow, xueyaRate;

    /**
     * Filled from the extras only in modify mode; the three readings are -1 when their extra is
     * absent.
     */
    private String recordDate, recordTime;
    private int gaoYa, diYa, xinLv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_xueya_editor);
        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));

        Intent intent = getIntent();
        mode = intent.getStringExtra(EXTRA_MODE);
        if ("modify".equals(mode)) {
            recordDate = intent.getStringExtra(EXTRA_DATE);
            recordTime = intent.getStringExtra(EXTRA_TIME);
            // -1 marks a missing reading; the boxes below are filled only for values above zero,
            // so 0 or -1 leaves a box empty.
            gaoYa = intent.getIntExtra(EXTRA_GAOYA, -1);
            diYa = intent.getIntExtra(EXTRA_DIYA, -1);
            xinLv = intent.getIntExtra(EXTRA_XINLV, -1);
        }

        Calendar now = Calendar.getInstance();

        txtRecordDate = findViewById(R.id.record_date);
        if ("modify".equals(mode)) {
            txtRecordDate.setText(recordDate);
        } else {
            // In add mode the date and time start at the current moment, both taken from the same
            // Calendar now.
            txtRecordDate.setText(Common.fmtDate.format(now.getTime()));
        }
        btnModifyDate = findViewById(R.id.modify_date);
        btnModifyDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View
                                        v) {
                // The picker starts from whatever date the text currently shows, so a date chosen
                // earlier is reopened rather than today.
                String strDate = txtRecordDate.getText().toString();
                try {
                    java.util.Date dt = Common.fmtDate.parse(strDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dt);
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dialog = new DatePickerDialog(
                            EditorActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    Calendar calendar = Calendar.getInstance();
                                    // calendar.set(year, month, day) keeps the current time of
                                    // day; only the formatted date text is used.
                                    calendar.set(year, month, day);
                                    txtRecordDate.setText(Common.fmtDate.format(calendar.getTime()));
                                }
                            }, year, month, day);
                    DatePicker dp = dialog.getDatePicker();
                    // Picks are limited to the range from Common.getMinDate() up to the present
                    // moment, so a future date cannot be chosen.
                    dp.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    dp.setMinDate(Common.getMinDate().getTimeInMillis());
                    dialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // Date and time identify the record for update and delete, so they stay fixed in modify
        // mode.
        if ("modify".equals(mode)) {
            btnModifyDate.setEnabled(false);
        }

        txtRecordTime = findViewById(R.id.record_time);
        if ("modify".equals(mode)) {
            txtRecordTime.setText(recordTime);
        } else {
            txtRecordTime.setText(Common.fmtTime.format(now.getTime()));
        }
        btnModifyTime = findViewById(R.id.modify_time);
        btnModifyTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View
                                        v) {
                // The shown text gets ":00" appended before parsing with fmtTime; only hour and
                // minute are read back from the result.
                String strTime = txtRecordTime.getText().toString() + ":00";
                try {
                    java.util.Date dt = Common.fmtTime.parse(strTime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dt);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int min = calendar.get(Calendar.MINUTE);
                    TimePickerDialog dialog = new TimePickerDialog(
                            EditorActivity.this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hour, int min) {
                                    Calendar calendar = Calendar.getInstance();
                                    // The picked hour and minute replace those of the current
                                    // time, while the other fields keep their current values.
                                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                                    calendar.set(Calendar.MINUTE, min);
                                    txtRecordTime.setText(Common.fmtTime.format(calendar.getTime()));
                                }
                            }, hour, min, true);
                    dialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        if ("modify".equals(mode)) {
            btnModifyTime.setEnabled(false);
        }

        xueyaHigh = findViewById(R.id.xueya_high);
        if ("modify".equals(mode)) {
            if (gaoYa > 0) {
                xueyaHigh.setText(Integer.toString(gaoYa));
            }
        }
        xueyaLow = findViewById(R.id.xueya_low);
        if ("modify".equals(mode)) {
            if (diYa > 0) {
                xueyaLow.setText(Integer.toString(diYa));
            }
        }
        xueyaRate = findViewById(R.id.xueya_rate);
        if ("modify".equals(mode)) {
            if (xinLv > 0) {
                xueyaRate.setText(Integer.toString(xinLv));
            }
        }

        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Date and time come from the text views, which in modify mode still hold the
                // values passed in.
                String date = txtRecordDate.getText().toString();
                String time = txtRecordTime.getText().toString();
                Integer high, low, rate;
                // A value too long for an int is refused, and the screen stays open.
                try {
                    high = parseValue(xueyaHigh.getText().toString());
                    low = parseValue(xueyaLow.getText().toString());
                    rate = parseValue(xueyaRate.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(EditorActivity.this, "数据错误", Toast.LENGTH_LONG).show();
                    return;
                }

                // All three boxes blank is refused; any single value is enough to save, and the
                // blank ones are passed on as null.
                if (high == null && low == null && rate == null) {
                    Toast.makeText(EditorActivity.this, "至少要输入一项数值", Toast.LENGTH_LONG).show();
                    return;
                }

                // Update goes by date and time; any exception is shown in a toast and the screen
                // stays open for another try.
                if ("modify".equals(mode)) {
                    try {
                        XueYaDBUtil.update(db, date, time, high, low, rate);
                    } catch (Exception e) {
                        Toast.makeText(EditorActivity.this, "修改记录失败：" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    // In add mode a second record at the same date and time is refused with a
                    // dialog that points the user to edit the existing one.
                    if (XueYaDBUtil.isExists(db, date, time)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
                        builder.setIcon(R.mipmap.ic_error);
                        builder.setTitle("错误");
                        builder.setMessage("该时间点的数据已经存在，请在列表中点击该数据进行修改。");
                        // The empty listener only dismisses; with setCancelable(false) this button
                        // is the only way to close the dialog.
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return;
                    } else {
                        try {
                            XueYaDBUtil.insert(db, date, time, high, low, rate);
                        } catch (Exception e) {
                            Toast.makeText(EditorActivity.this, "新增记录失败：" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                // Reached only after a successful update or insert; the caller can read
                // need_refresh to reload its list.
                Intent intent = new Intent();
                intent.putExtra("need_refresh", "1");
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btnDelete = findViewById(R.id.btnDelete);
        // Delete applies only to an existing record, so in add mode the button is removed from the
        // layout.
        if (!"modify".equals(mode)) {
            btnDelete.setVisibility(View.GONE);
        } else {
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
                    builder.setIcon(R.mipmap.ic_error);
                    builder.setTitle("警告");
                    builder.setMessage("是否删除该条记录？");
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String date = txtRecordDate.getText().toString();
                            String time = txtRecordTime.getText().toString();
                            try {
                                XueYaDBUtil.delete(db, date, time);
                            } catch (Exception e) {
                                Toast.makeText(EditorActivity.this, "删除记录失败：" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }

                            Intent intent = new Intent();
                            intent.putExtra("need_refresh", "1");
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                    // Cancel only closes the dialog and leaves the record and the screen
                    // unchanged.
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        // Cancel finishes without calling setResult, so the caller gets RESULT_CANCELED and no
        // refresh flag.
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opened after all listeners are set; clicks are handled only after onCreate returns, so
        // db is ready when a listener uses it.
        dbHelper = new DatabaseHelper(this);
        db = dbHelper.getWritableDatabase();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // db is closed before its helper, the reverse of the order they were opened in.
        db.close();
        dbHelper.close();
    }

    /**
     * Returns null for null or blank text, so an empty box means no reading; otherwise
     * Integer.parseInt runs on the untrimmed text. For example "" and "  " give null, "120" gives
     * 120, and "abc" or "3000000000" throw NumberFormatException, which the OK listener turns into
     * a toast.
     */
    private Integer parseValue(String valueString) {
        if (valueString != null && valueString.trim().length() > 0) {
            return Integer.parseInt(valueString);
        } else {
            return null;
        }
    }
}
