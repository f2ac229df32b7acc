package site.lorbevan.bodydiary;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ProgressDialogUtil {
    private static AlertDialog mDialog;
    public static void showProgressDialog(Context context) {
        // A dialog no longer showing (cancelled with the back key) may belong to a closed screen, so
        // a new one is built for this one.
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = new AlertDialog.Builder(context).create();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
        mDialog.setView(view, 0, 0, 0, 0);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    public static void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
