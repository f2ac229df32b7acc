/*
 * Shows the about screen: it inflates its layout, sets the action bar background, and writes the
 * installed package's versionName after the 版本 prefix into txtVersion.
 */
package site.lorbevan.bodydiary;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Names the app and its version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));
        TextView txtVersion = findViewById(R.id.txtVersion);
        // If the package manager cannot find the app's own package, the stack trace is printed and
        // txtVersion keeps the text the layout gave it.
        try {
            txtVersion.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
