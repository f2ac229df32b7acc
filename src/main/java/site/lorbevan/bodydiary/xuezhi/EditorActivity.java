/*
 * Edits one dated lipid record of four optional float values: it creates a new record or changes
 * or deletes an existing one, depending on the mode extra. In "modify" mode the date and values
 * come from the launching intent, the date is locked and a delete button is shown; otherwise the
 * date starts at today and can be picked. The database handle is opened at the end of onCreate and
 * closed in onDestroy, and every button handler uses it. After a successful save or delete, the
 * activity finishes with RESULT_OK and a need_refresh extra, so the caller can reload its list.
 */
package site.lorbevan.bodydiary.xuezhi;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.util.Calendar;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.R;
import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.XueZhiDBUtil;

public class EditorActivity extends AppCompatActivity {

    /**
     * Intent keys that ListAdapter fills when a row is tapped; a mode of "modify" edits an
     * existing record, and any other value or no mode at all creates a new one.
     */
    public static final String EXTRA_MODE="mode";
    public static final String EXTRA_DATE="date";
    public static final String EXTRA_DANGUCHUN="danguchun";
    public static final String EXTRA_GANYOUSANZHI="ganyousanzhi";
    public static final String EXTRA_GAOMIDU="gaomidu";
    public static final String EXTRA_DIMIDU="dimidu";

    /**
     * Set from the intent only in modify mode; a value that is absent from the intent becomes -1.
     */
    private float danguchun, ganyousanzhi, gaomidu, dimidu;
    private Button btnModifyDate, btnOK, btnDelete, btnCancel;
    private TextView txtRecordDate;
    private EditText etDanGuChun, etGanYouSanZhi, etGaoMiDu, etDiMiDu;
    private String mode;
    private String recordDate;

    /**
     * Both are opened only at the end of onCreate, but the listeners run only after onCreate
     * returns, so db is set by the time any handler uses it.
     */
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_xuezhi_editor);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));

        Intent it = getIntent();
        mode = it.getStringExtra(EXTRA_MODE);
        if("modify".equals(mode)) {
            recordDate = it.getStringExtra(EXTRA_DATE);
            // The -1 default, like any zero or negative value, fails the >0 checks below, so that
            // field stays empty instead of showing a number.
            danguchun  = it.getFloatExtra(EXTRA_DANGUCHUN, -1);
            ganyousanzhi  = it.getFloatExtra(EXTRA_GANYOUSANZHI, -1);
            gaomidu  = it.getFloatExtra(EXTRA_GAOMIDU, -1);
            dimidu  = it.getFloatExtra(EXTRA_DIMIDU, -1);
        }

        Calendar c = Calendar.getInstance();

        txtRecordDate = findViewById(R.id.record_date);
        if("modify".equals(mode)){
            txtRecordDate.setText(recordDate);
        }else{
            // A new record defaults to today, written with the same Common.fmtDate formatter that
            // the date button parses the text back with.
            txtRecordDate.setText(Common.fmtDate.format(c.getTime()));
        }

        btnModifyDate = findViewById(R.id.modify_date);
        btnModifyDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts at the date currently shown, so reopening it after choosing a
                // date starts at that choice.
                String date = txtRecordDate.getText().toString();
                try{
                    Calendar c = Calendar.getInstance();
                    c.setTime(Common.fmtDate.parse(date));
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dialog = new DatePickerDialog(EditorActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            Calendar c = Calendar.getInstance();
                            // DatePicker months are 0-based like Calendar.MONTH, so the month is
                            // passed through unchanged.
                            c.set(year, month, day);
                            txtRecordDate.setText(Common.fmtDate.format(c.getTime()));
                        }
                    }, mYear, mMonth, mDay);

                    DatePicker datePicker = dialog.getDatePicker();
                    // Only days from Common.getMinDate() up to now can be chosen, so a record
                    // cannot be dated in the future.
                    datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    datePicker.setMinDate(Common.getMinDate().getTimeInMillis());

                    dialog.show();
                }catch(ParseException ee){
                    ee.printStackTrace();
                }
            }
        });

        if("modify".equals(mode)){
            // 当处于修改模式时，日期不允许修改
            btnModifyDate.setEnabled(false);
        }

        etDanGuChun = findViewById(R.id.xuezhi_danguchun);
        if("modify".equals(mode)){
            // Only positive values are written into the box; anything else leaves it empty, ready
            // for input.
            if(danguchun>0) {
                etDanGuChun.setText(Float.toString(danguchun));
            }
        }

        etGanYouSanZhi = findViewById(R.id.xuezhi_ganyousanzhi);
        if("modify".equals(mode)){
            if(ganyousanzhi>0) {
                etGanYouSanZhi.setText(Float.toString(ganyousanzhi));
            }
        }

        etGaoMiDu = findViewById(R.id.xuezhi_gaomidu);
        if("modify".equals(mode)){
            if(gaomidu>0) {
                etGaoMiDu.setText(Float.toString(gaomidu));
            }
        }

        etDiMiDu = findViewById(R.id.xuezhi_dimidu);
        if("modify".equals(mode)){
            if(dimidu>0) {
                etDiMiDu.setText(Float.toString(dimidu));
            }
        }

        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String date = txtRecordDate.getText().toString();
                String newDanGuChun = etDanGuChun.getText().toString();
                // Each value may be null, and nulls are passed on to the database call as they
                // are, so any subset of the four fields can be saved.
                Float valDanGuChun = Common.parseFloatValue(newDanGuChun);
                String newGanYouSanZhi = etGanYouSanZhi.getText().toString();
                Float valGanYouSanZhi = Common.parseFloatValue(newGanYouSanZhi);
                String newGaoMiDu = etGaoMiDu.getText().toString();
                Float valGaoMiDu = Common.parseFloatValue(newGaoMiDu);
                String newDiMiDu = etDiMiDu.getText().toString();
                Float valDiMiDu = Common.parseFloatValue(newDiMiDu);
                // A save needs at least one of the four values; when all are null, a toast is
                // shown and the editor stays open.
                if( valDanGuChun==null
                        && valGanYouSanZhi==null
                        && valGaoMiDu==null
                        && valDiMiDu==null){
                    Toast.makeText(EditorActivity.this, "至少要输入一项数值", Toast.LENGTH_LONG).show();
                    return;
                }
                if("modify".equals(mode)){
                    try{
                        // The record is found by its date, which cannot be changed in this mode.
                        XueZhiDBUtil.update(db, date, valDanGuChun, valGanYouSanZhi, valGaoMiDu, valDiMiDu);
                    }catch(Exception ee){
                        Toast.makeText(EditorActivity.this, "修改记录失败："+ ee.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        // Returning here skips finish(), so the user keeps the input and can try
                        // again.
                        return;
                    }
                }else{
                    // 判断数据是否存在，如存在提示用户应该修改
                    boolean exists = XueZhiDBUtil.isExists(db, date);
                    // A non-cancelable dialog with only an OK button; nothing is written and the
                    // editor stays open after it is dismissed.
                    if(exists){
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
                        builder.setIcon(R.mipmap.ic_error);
                        builder.setTitle("错误");
                        builder.setMessage("该时间点的数据已经存在，请在列表中点击该数据进行修改。");
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setCancelable(false);
                        builder.create().show();
                        return;
                    }else{
                        try{
                            XueZhiDBUtil.insert(db, date, valDanGuChun, valGanYouSanZhi, valGaoMiDu, valDiMiDu);
                        }catch(Exception ee){
                            // As with update, a failure leaves the activity open with its input.
                            Toast.makeText(EditorActivity.this, "新增记录失败："+ ee.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }

                Intent intent = new Intent();
                // The "1" string together with RESULT_OK is what the caller receives; ListAdapter
                // starts this activity with request code 1.
                intent.putExtra("need_refresh", "1");
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btnDelete =  findViewById(R.id.btnDelete);
        if(!"modify".equals(mode)){
            // 非修改模式时隐藏删除按钮
            btnDelete.setVisibility(View.GONE);
        }else{
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
                    builder.setIcon(R.mipmap.ic_error);
                    builder.setTitle("警告");
                    builder.setMessage("是否删除该条记录？");
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 执行删除
                            String date = txtRecordDate.getText().toString();
                            try{
                                // Deletes by the shown date, which stays fixed in modify mode, so
                                // it is the date the record was opened with.
                                XueZhiDBUtil.delete(db, date);
                            }catch(Exception ee){
                                // After this toast, control still falls through, so the screen
                                // closes with the refresh result even when the delete threw.
                                Toast.makeText(EditorActivity.this, "删除记录失败："+ ee.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }

                            // 返回刷新数据
                            Intent intent = new Intent();
                            intent.putExtra("need_refresh", "1");
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 不做任何事情，等于取消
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
                finish();
            }
        });

        dbHelper = new DatabaseHelper(EditorActivity.this);
        // Opened last in onCreate; onDestroy closes this database first and then the helper.
        db = dbHelper.getWritableDatabase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        db.close();
        dbHelper.close();
    }
}
