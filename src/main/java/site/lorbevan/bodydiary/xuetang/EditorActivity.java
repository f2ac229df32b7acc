/*
 * Lets the user add a new xuetang record, or edit or delete an existing one, depending on the mode
 * extra. With "modify", the form is filled from the intent extras and the date and time are
 * locked; any other mode starts from the current date and time. The date and time strings identify
 * a record: isExists and delete look it up by them alone, and update and insert receive them
 * first. One writable database is opened in onCreate, shared by every click handler and closed in
 * onDestroy. After a successful save or a confirmed delete, the activity returns RESULT_OK with a
 * need_refresh extra of "1" so the caller can reload its list.
 */
package site.lorbevan.bodydiary.xuetang;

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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.util.Calendar;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.XueTangDBUtil;

/**
 * 血糖编辑窗口
 */
public class EditorActivity extends AppCompatActivity {
    // 接收的参数

    // 模式：编辑、新增
    public static final String EXTRA_MODE = "mode";
    // 记录日期
    public static final String EXTRA_DATE = "date";
    // 记录时间
    public static final String EXTRA_TIME = "time";
    // 血糖值
    public static final String EXTRA_XUETANG = "xuetang";
    // 时间类型
    public static final String EXTRA_TIMETYPE = "timeyype";
    // 备注
    public static final String EXTRA_MEMO = "memo";

    private String mode; // 模式，modify: 编辑  其他: 新增
    private String recordDate;  // 记录日期
    private String recordTime;  // 记录时间
    /**
     * In modify mode this comes from getFloatExtra, so it is never null and falls back to -1 when
     * the extra is absent.
     */
    private Float xuetang;  // 血糖值
    /**
     * Codes 1 to 5 match the radio buttons in setXueTangData; 5 is the fallback when the extra is
     * missing.
     */
    private int timeType;   // 时间类型
    private String memo;

    private TextView txtRecordDate; // 记录日期
    private Button btnModifyDate; // 修改记录日期
    private TextView txtRecordTime; // 记录时间
    private Button btnModifyTime; // 修改记录时间

    private EditText etXueTang;
    private RadioGroup rgTimeType;
    private EditText etMemo;

    private Button btnOK;
    private Button btnDelete;
    private Button btnCancel;

    /**
     * Both are created in onCreate before any listener is attached and are closed in onDestroy, db
     * first and then the helper.
     */
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xuetang_editor);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));

        this.dbHelper = new DatabaseHelper(this);
        this.db = this.dbHelper.getWritableDatabase();

        etXueTang = findViewById(R.id.xuetang);
        rgTimeType = findViewById(R.id.time_type);
        etMemo = findViewById(R.id.memo);

        Intent intent = getIntent();
        mode = intent.getStringExtra(EXTRA_MODE);
        // Only the exact string "modify" selects edit mode; null or any other value means a new
        // record.
        if ("modify".equals(mode)) { // 编辑
            recordDate = intent.getStringExtra(EXTRA_DATE);
            recordTime = intent.getStringExtra(EXTRA_TIME);
            xuetang = intent.getFloatExtra(EXTRA_XUETANG, -1);
            timeType = intent.getIntExtra(EXTRA_TIMETYPE, 5);
            memo = intent.getStringExtra(EXTRA_MEMO);
        } else {
            // 添加，默认为当前时间
            Calendar now = Calendar.getInstance();
            // A new record defaults to now, formatted with the shared Common formats so the text
            // views hold the same form that the pickers later parse back.
            recordDate = Common.fmtDate.format(now.getTime());
            recordTime = Common.fmtTime.format(now.getTime());
        }

        // 记录日期部分
        txtRecordDate = findViewById(R.id.record_date);
        txtRecordDate.setText(recordDate);
        btnModifyDate = findViewById(R.id.modify_date);
        btnModifyDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the date currently shown, parsed with the same format. If
                // parsing fails, only the stack trace is printed and no dialog appears.
                String oldDate = txtRecordDate.getText().toString();
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(Common.fmtDate.parse(oldDate));
                    int year = calendar.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects,
                    // so it passes through unchanged; March gives 2.
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dialog = new DatePickerDialog(EditorActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    Calendar newDate = Calendar.getInstance();
                                    // onDateSet's month is zero-based too, so set() takes it
                                    // directly; only the fmtDate output is kept, in both
                                    // recordDate and the text view.
                                    newDate.set(year, month, dayOfMonth);
                                    recordDate = Common.fmtDate.format(newDate.getTime());
                                    txtRecordDate.setText(recordDate);
                                }
                            }, year, month, day);
                    // 设置可选择的日期范围
                    DatePicker datePicker = dialog.getDatePicker();
                    // 记录日期最大是现在
                    datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    // The selectable range runs from Common.getMinDate() up to the present moment,
                    // so a future date cannot be picked.
                    datePicker.setMinDate(Common.getMinDate().getTimeInMillis());
                    dialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // 编辑时，禁止
        if ("modify".equals(mode)) {
            // The date is locked while editing because, together with the time, it is what
            // identifies the stored record.
            btnModifyDate.setEnabled(false);
        }

        // 记录时间部分
        txtRecordTime = findViewById(R.id.record_time);
        txtRecordTime.setText(recordTime);
        btnModifyTime = findViewById(R.id.modify_time);
        btnModifyTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown time gets ":00" appended before it is parsed with Common.fmtTime. If
                // parsing fails, only the stack trace is printed and no dialog appears.
                String oldTime = txtRecordTime.getText().toString() + ":00";
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(Common.fmtTime.parse(oldTime));
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    // The final true argument opens the picker in 24-hour mode, matching the
                    // HOUR_OF_DAY value read above.
                    TimePickerDialog dialog = new TimePickerDialog(EditorActivity.this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    // The chosen hour and minute are set on today's calendar and
                                    // only the formatted time is written to the text view; the OK
                                    // handler reads that view, not recordTime.
                                    Calendar updatedCal = Calendar.getInstance();
                                    updatedCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    updatedCal.set(Calendar.MINUTE, minute);
                                    txtRecordTime.setText(Common.fmtTime.format(updatedCal.getTime()));
                                }
                            }, hour, minute, true);
                    dialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // 编辑时，禁止
        if ("modify".equals(mode)) {
            btnModifyTime.setEnabled(false);
        }

        // 编辑时，显示原数据
        if ("modify".equals(mode)) {
            // This must run after etXueTang, rgTimeType and etMemo have been found, which happens
            // near the start of onCreate.
            this.setXueTangData();
        }

        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存
                String insRecordDate = txtRecordDate.getText().toString();
                // Date and time are read from the text views, so picker changes count, while
                // locked views in modify mode still hold the values from the extras.
                String insRecordTime = txtRecordTime.getText().toString();
                Float insXueTang = Common.parseFloatValue(etXueTang.getText().toString());
                // A null result from Common.parseFloatValue shows a prompt and returns, leaving
                // the form open with the user's input.
                if (insXueTang == null) {
                    Toast.makeText(EditorActivity.this, "请输入血糖值", Toast.LENGTH_LONG).show();
                    return;
                }
                // 时间类型
                int insTimeType = 5;
                // This maps the checked radio id to a code, the reverse of setXueTangData. Kong Fu
                // gives 1, Can Hou 1H, 2H and 3H give 2 to 4, and any other id, including no
                // selection, keeps 5; for example, timeTypeCanHou2H yields 3.
                switch (rgTimeType.getCheckedRadioButtonId()) {
                    case R.id.timeTypeKongFu:
                        insTimeType = 1;
                        break;
                    case R.id.timeTypeCanHou1H:
                        insTimeType = 2;
                        break;
                    case R.id.timeTypeCanHou2H:
                        insTimeType = 3;
                        break;
                    case R.id.timeTypeCanHou3H:
                        insTimeType = 4;
                        break;
                }
                String insMemo = etMemo.getText().toString();

                if ("modify".equals(mode)) {
                    // 更新记录
                    try {
                        // Any exception from the update is shown as a toast and the handler
                        // returns, so the activity stays open and no result is set.
                        XueTangDBUtil.update(EditorActivity.this.db,
                                insRecordDate,
                                insRecordTime,
                                insXueTang,
                                insTimeType,
                                insMemo);
                    } catch (Exception e) {
                        Toast.makeText(EditorActivity.this,
                                "修改记录失败：" + e.getLocalizedMessage(),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    // 新建记录

                    // 判断日期时间是否已经存在
                    if (XueTangDBUtil.isExists(EditorActivity.this.db, insRecordDate, insRecordTime)) {
                        // A new record whose date and time already exist is refused. The dialog's
                        // OK only closes it, and the editor stays open so the time can be changed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
                        builder.setIcon(R.mipmap.ic_error);
                        builder.setTitle("错误");
                        builder.setMessage("该时间点的数据已经存在，请在列表中点击该数据进行修改。");
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        // With cancel disabled, the dialog can only be closed through its button.
                        builder.setCancelable(false);
                        builder.create().show();
                        return;
                    }

                    try {
                        // 添加血糖记录
                        XueTangDBUtil.insert(EditorActivity.this.db,
                                insRecordDate,
                                insRecordTime,
                                insXueTang,
                                insTimeType,
                                insMemo);
                    } catch (Exception e) {
                        // An insert failure is reported and the handler returns, so no refresh
                        // result is sent.
                        Toast.makeText(EditorActivity.this,
                                "新增记录失败：" + e.getLocalizedMessage(),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Reached only after a successful update or insert; the caller reads need_refresh
                // from this intent.
                Intent intent = new Intent();
                // 设置 需要刷新列表 标志
                intent.putExtra("need_refresh", "1");
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btnDelete = findViewById(R.id.btnDelete);
        // The delete button exists only in modify mode; in add mode it is hidden without a
        // listener.
        if (!"modify".equals(mode)) {
            // 添加状态下，不显示删除按钮
            btnDelete.setVisibility(View.GONE);
        } else {
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
                    builder.setIcon(R.mipmap.ic_error);
                    builder.setTitle("警告");
                    builder.setMessage("是否删除该条记录？");
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // In modify mode both views are locked, so they still hold the
                                    // date and time received in the extras.
                                    String deleteRecordDate = txtRecordDate.getText().toString();
                                    String deleteRecordTime = txtRecordTime.getText().toString();

                                    // 删除记录
                                    try {
                                        XueTangDBUtil.delete(EditorActivity.this.db,
                                                deleteRecordDate,
                                                deleteRecordTime);
                                    } catch (Exception e) {
                                        // After a failure toast, execution still continues below,
                                        // setting RESULT_OK and finishing.
                                        Toast.makeText(EditorActivity.this,
                                                "删除记录失败：" + e.getLocalizedMessage(),
                                                Toast.LENGTH_LONG).show();
                                    }

                                    Intent intent = new Intent();
                                    // 设置 需要刷新列表 标志
                                    intent.putExtra("need_refresh", "1");
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                    // Cancel only closes the dialog; nothing is deleted.
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.setCancelable(false);
                    builder.create().show();
                }
            });
        }

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller the default RESULT_CANCELED, so its
                // list is not refreshed.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database handle is closed before the helper that opened it.
        this.db.close();
        this.dbHelper.close();
    }

    // 显示原记录的值
    private void setXueTangData() {
        // 血糖值
        etXueTang.setText(Float.toString(xuetang));
        // 时间类型
        switch (timeType) {
            // The value was already written with Float.toString, so 5.6 shows as "5.6" and a
            // missing extra as "-1.0". Codes 1 to 5 select the matching radio button, and any
            // other code leaves the group as the layout set it.
            case 1:
                rgTimeType.check(R.id.timeTypeKongFu);
                break;
            case 2:
                rgTimeType.check(R.id.timeTypeCanHou1H);
                break;
            case 3:
                rgTimeType.check(R.id.timeTypeCanHou2H);
                break;
            case 4:
                rgTimeType.check(R.id.timeTypeCanHou3H);
                break;
            case 5:
                rgTimeType.check(R.id.timeTypeQiTa);
                break;
        }
        // 备注
        etMemo.setText(memo);
    }
}
