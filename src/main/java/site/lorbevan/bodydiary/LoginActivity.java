/*
 * Runs the email-and-password login screen. It checks that both fields are non-empty, shows a
 * shared progress dialog and starts a LoginTask, which calls NetUtil.login on a worker thread. On
 * success it opens SyncActivity and closes this screen; on failure it shows the exception message
 * in a toast. The mLoginTask field doubles as a busy flag: it is set when a task starts and
 * cleared in either task callback. Each onStart fills the email field from the last stored email
 * and clears the password.
 */
package site.lorbevan.bodydiary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import site.lorbevan.bodydiary.net.NetUtil;
import site.lorbevan.bodydiary.sync.SyncActivity;

public class LoginActivity extends AppCompatActivity {

    /**
     * Non-null only while a login is running; it is reset in onPostExecute and onCancelled, so a
     * failed attempt can be retried.
     */
    private LoginTask mLoginTask = null;
    private EditText mEmailView;
    private EditText mPasswordView;

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made while a task is in flight are ignored, so only one login request runs
                // at a time.
                if(mLoginTask != null) {
                    return;
                }

                String email = mEmailView.getText().toString();
                // An empty field gets an inline error and focus, and the handler returns before
                // the dialog or any network work starts.
                if (email == null || email.length() == 0) {
                    mEmailView.setError("请输入email");
                    mEmailView.requestFocus();
                    return;
                }
                String password = mPasswordView.getText().toString();
                if (password == null || password.length() == 0) {
                    mPasswordView.setError("请输入密码");
                    mPasswordView.requestFocus();
                    return;
                }

                // The dialog is dismissed by the task's onPostExecute or onCancelled, so every
                // path that starts a task must end in one of those callbacks.
                ProgressDialogUtil.showProgressDialog(LoginActivity.this);
                mLoginTask = new LoginTask();
                // The argument order (email, password) must match params[0] and params[1] in
                // doInBackground.
                mLoginTask.execute(email, password);
            }
        });
        Button btnRegister = findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        TextView tvResetPassword = findViewById(R.id.tvResetPassword);
        tvResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                // The email typed so far is passed on, even if empty, so the reset screen can
                // start with it.
                intent.putExtra("email", mEmailView.getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs every time the screen becomes visible again, including after returning from
        // register or reset. It reloads the stored email ("" if none) and always blanks the
        // password.
        SharedPreferences data = getSharedPreferences(MainActivity.PREF_DATA, MODE_PRIVATE);
        String lastEmail = data.getString(MainActivity.PREF_LAST_EMAIL, "");
        mEmailView.setText(lastEmail);
        mPasswordView.setText("");
    }

    /**
     * Results pass from the worker thread to the UI thread through failed and errMsg. These are
     * written in doInBackground and read only in onPostExecute.
     */
    public class LoginTask extends AsyncTask<String, Void, Void> {
        boolean failed = false;
        String errMsg = "";

        @Override
        protected Void doInBackground(String... params) {
            try {
                // A SystemException marks the attempt as failed and keeps its message for the
                // toast. No other exception type is caught here.
                NetUtil.login(LoginActivity.this, params[0], params[1]);
            } catch (SystemException e) {
                e.printStackTrace();
                failed = true;
                errMsg = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mLoginTask = null;
            ProgressDialogUtil.dismiss();
            if(!failed) {
                Intent intent = new Intent(LoginActivity.this, SyncActivity.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so pressing back from
                // SyncActivity does not return to the login form.
                finish();
            } else {
                Toast.makeText(LoginActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            mLoginTask = null;
            ProgressDialogUtil.dismiss();
        }
    }
}
