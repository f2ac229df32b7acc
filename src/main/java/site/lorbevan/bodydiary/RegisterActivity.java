/*
 * Registers a new account by email in two network steps. One button asks the server to send a
 * verification code, and the other checks the typed fields and submits email, password and code.
 * Each click shows the shared progress dialog and starts an AsyncTask that runs the NetUtil call
 * off the main thread and records any SystemException as a flag and message. Back on the main
 * thread, the task dismisses the dialog and reports the outcome. The latest task of each kind sits
 * in a field so onDestroy can cancel it, and the task clears that field when it ends or is
 * cancelled.
 */
package site.lorbevan.bodydiary;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import site.lorbevan.bodydiary.net.NetUtil;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Latest task of each kind started by this screen, or null once it has finished or been
     * cancelled; onDestroy reads these to cancel work still in flight.
     */
    private RegisterTask registerTask;
    private SendCodeTask sendCodeTask;

    private EditText txtEmail;
    private EditText txtPassword;
    private EditText txtConfirmPassword;
    private EditText txtVerificationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));


        txtEmail = findViewById(R.id.etEemail);
        txtPassword = findViewById(R.id.etPassword);
        txtConfirmPassword = findViewById(R.id.etConfirmPassword);
        txtVerificationCode = findViewById(R.id.etCode);

        Button btnSendCode = findViewById(R.id.btnSendCode);
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is needed to request a code; blank input stops here with a toast
                // before any dialog is shown, so nothing needs dismissing.
                String email = txtEmail.getText().toString().trim();
                if (email == null || email.length() == 0) {
                    Toast.makeText(RegisterActivity.this, "请输入email地址。", Toast.LENGTH_LONG).show();
                    return;
                }

                // The dialog is shown before the task starts and is dismissed by that task's
                // onPostExecute or onCancelled.
                ProgressDialogUtil.showProgressDialog(RegisterActivity.this);
                sendCodeTask = new SendCodeTask();
                sendCodeTask.execute(email);
            }
        });

        Button btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked top to bottom, and the first bad one gets the error mark and
                // focus, so only one error shows at a time.
                String email = txtEmail.getText().toString().trim();
                if (email == null || email.length() == 0) {
                    txtEmail.setError("请输入email");
                    txtEmail.requestFocus();
                    return;
                }

                String password = txtPassword.getText().toString().trim();
                // Length counts after trim, so "  abc12 " becomes "abc12", five characters, and is
                // rejected.
                if (password == null || password.length() < 6) {
                    txtPassword.setError("密码不能少于6位");
                    txtPassword.requestFocus();
                    return;
                }

                // The confirmation is trimmed the same way, so trailing spaces typed in either box
                // do not cause a mismatch.
                String confirmPassword = txtConfirmPassword.getText().toString().trim();
                if (!password.equals(confirmPassword)) {
                    txtConfirmPassword.setError("确认密码应该与密码相同");
                    txtConfirmPassword.requestFocus();
                    return;
                }

                String verificationCode = txtVerificationCode.getText().toString().trim();
                if (verificationCode == null || verificationCode.length() != 4) {
                    txtVerificationCode.setError("请输入4位验证码");
                    txtVerificationCode.requestFocus();
                    return;
                }

                ProgressDialogUtil.showProgressDialog(RegisterActivity.this);
                registerTask = new RegisterTask();
                // Argument order here is the index order doInBackground reads: params[0] email,
                // params[1] password, params[2] code.
                registerTask.execute(email, password, verificationCode);
            }
        });
    }

    /**
     * Requests still running when the screen closes are cancelled, so no result or dialog reaches
     * the closed screen; the progress dialog goes with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (registerTask != null) registerTask.cancel(false);
        if (sendCodeTask != null) sendCodeTask.cancel(false);
        ProgressDialogUtil.dismiss();
    }

    public class RegisterTask extends AsyncTask<String, Void, Void> {
        /**
         * Written on the background thread and read in onPostExecute after doInBackground returns;
         * errMsg matters only when failed is true.
         */
        boolean failed = false;
        String errMsg = "";

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Only SystemException is caught; it becomes the failed flag instead of
                // propagating, so the task still reaches onPostExecute to report it.
                NetUtil.register(RegisterActivity.this, params[0], params[1], params[2]);
            } catch (SystemException e) {
                e.printStackTrace();
                failed = true;
                errMsg = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Clearing the field first means a later onDestroy will not try to cancel a task that
            // has already finished.
            registerTask = null;
            ProgressDialogUtil.dismiss();

            if (!failed) {
                // On success the user must confirm the message, and pressing its button closes
                // this screen.
                new AlertDialog.Builder(RegisterActivity.this).setMessage("注册成功，请登录")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RegisterActivity.this.finish();
                            }
                        }).show();
            } else {
                Toast.makeText(RegisterActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute once cancelled; it only undoes the bookkeeping,
            // clearing the field and the dialog.
            registerTask = null;
            ProgressDialogUtil.dismiss();
        }
    }

    public class SendCodeTask extends AsyncTask<String, Void, Void> {
        boolean failed = false;
        String errMsg = "";

        @Override
        protected Void doInBackground(String... params) {
            try {
                NetUtil.sendVerificationCode(RegisterActivity.this, params[0]);
            } catch (SystemException e) {
                e.printStackTrace();
                failed = true;
                errMsg = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Both success and failure end with a short toast, and unlike registration the screen
            // stays open so the code can be typed in.
            sendCodeTask = null;
            ProgressDialogUtil.dismiss();

            if (!failed) {
                Toast.makeText(RegisterActivity.this, "已成功发送验证码", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(RegisterActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            sendCodeTask = null;
            ProgressDialogUtil.dismiss();
        }
    }
}
