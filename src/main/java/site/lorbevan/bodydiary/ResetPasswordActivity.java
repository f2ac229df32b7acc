/*
 * Resets a password with an emailed verification code, using the same two-step flow as
 * registration. The email box may be prefilled from the EXTRA_EMAIL string extra of the starting
 * intent. One button asks the server to send a code to the typed address; the other validates
 * email, new password, confirmation and code, then sends them through NetUtil.changePassword. Both
 * requests run in AsyncTasks that share the progress dialog and are kept in fields that onDestroy
 * cancels. On the main thread, each task reports success or the caught SystemException message.
 */
package site.lorbevan.bodydiary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import site.lorbevan.bodydiary.net.NetUtil;

public class ResetPasswordActivity extends AppCompatActivity {
    /**
     * Intent extra key read in onCreate; a caller that puts an address under this key spares the
     * user from retyping it.
     */
    public static final String EXTRA_EMAIL="email";

    /**
     * Most recent task of each kind, reset to null when it ends or is cancelled, so onDestroy
     * knows what is still running.
     */
    private ChangePasswordTask changePasswordTask;
    private SendCodeTask sendCodeTask;

    private EditText txtEmail;
    private EditText txtPassword;
    private EditText txtConfirmPassword;
    private EditText txtVerificationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));

        Intent intent = getIntent();
        String email = intent.getStringExtra(EXTRA_EMAIL);
        txtEmail = findViewById(R.id.etEemail);
        // A missing extra leaves the box empty, and a prefilled address can still be edited before
        // any request.
        if (email != null) {
            txtEmail.setText(email);
        }
        txtPassword = findViewById(R.id.etPassword);
        txtConfirmPassword = findViewById(R.id.etConfirmPassword);
        txtVerificationCode = findViewById(R.id.etCode);


        Button btnSendCode = findViewById(R.id.btnSendCode);
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is read again on every click, so an edited prefilled address is the one
                // sent.
                String email = txtEmail.getText().toString().trim();
                if (email == null || email.length() == 0) {
                    Toast.makeText(ResetPasswordActivity.this, "请输入email地址。", Toast.LENGTH_LONG).show();
                    return;
                }

                ProgressDialogUtil.showProgressDialog(ResetPasswordActivity.this);
                sendCodeTask = new SendCodeTask();
                sendCodeTask.execute(email);
            }
        });

        Button btnResetPassword = findViewById(R.id.btnResetPassword);
        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = txtEmail.getText().toString().trim();
                if (email == null || email.length() == 0) {
                    txtEmail.setError("请输入email");
                    txtEmail.requestFocus();
                    return;
                }

                // The same rules as registration apply: at least six characters after trimming, so
                // "12345" fails and "123456" passes, then a matching confirmation and a code of
                // exactly four characters.
                String password = txtPassword.getText().toString().trim();
                if (password == null || password.length() < 6) {
                    txtPassword.setError("密码不能少于6位");
                    txtPassword.requestFocus();
                    return;
                }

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

                ProgressDialogUtil.showProgressDialog(ResetPasswordActivity.this);
                changePasswordTask = new ChangePasswordTask();
                // Argument order must match doInBackground, which passes params[0], [1] and [2] as
                // email, new password and code.
                changePasswordTask.execute(email, password, verificationCode);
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
        if (changePasswordTask != null) changePasswordTask.cancel(false);
        if (sendCodeTask != null) sendCodeTask.cancel(false);
        ProgressDialogUtil.dismiss();
    }

    public class ChangePasswordTask extends AsyncTask<String, Void, Void> {
        /**
         * Set only in doInBackground and read afterwards in onPostExecute; errMsg keeps the
         * exception message, which becomes the toast text.
         */
        boolean failed = false;
        String errMsg = "";

        @Override
        protected Void doInBackground(String... params) {
            try {
                // A SystemException becomes the failed flag rather than an uncaught error, letting
                // onPostExecute show its message.
                NetUtil.changePassword(ResetPasswordActivity.this, params[0], params[1], params[2]);
            } catch (SystemException e) {
                e.printStackTrace();
                failed = true;
                errMsg = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The field is cleared before the dialog is dismissed, so onDestroy will not cancel a
            // task that has already delivered its result.
            changePasswordTask = null;
            ProgressDialogUtil.dismiss();

            if (!failed) {
                // Success needs an explicit confirmation; its button finishes this screen, since
                // the message asks the user to log in again.
                new AlertDialog.Builder(ResetPasswordActivity.this).setMessage("已成功修改密码，请登录")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ResetPasswordActivity.this.finish();
                            }
                        }).show();
            } else {
                Toast.makeText(ResetPasswordActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Called in place of onPostExecute after cancel; only the bookkeeping is undone and no
            // result is shown.
            changePasswordTask = null;
            ProgressDialogUtil.dismiss();
        }
    }

    public class SendCodeTask extends AsyncTask<String, Void, Void> {
        boolean failed = false;
        String errMsg = "";

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Only the email is sent; the outcome only tells whether the request went through.
                NetUtil.sendVerificationCode(ResetPasswordActivity.this, params[0]);
            } catch (SystemException e) {
                e.printStackTrace();
                failed = true;
                errMsg = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Either outcome ends with a short toast, and the screen stays open so the code can be
            // typed in.
            sendCodeTask = null;
            ProgressDialogUtil.dismiss();

            if (!failed) {
                Toast.makeText(ResetPasswordActivity.this, "已成功发送验证码", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ResetPasswordActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Mirrors ChangePasswordTask.onCancelled: it clears the field and the dialog without
            // any message.
            sendCodeTask = null;
            ProgressDialogUtil.dismiss();
        }
    }

}
