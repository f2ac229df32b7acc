/*
 * Same flow as the other page screen, with its own layout and view id: set the layout, give the
 * action bar an image background, enable JavaScript, attach a plain client and load one fixed
 * address.
 */
package site.lorbevan.bodydiary;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class YongHuXieYiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yonghuxieyi);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));
        // Must follow setContentView, because before the layout is set findViewById returns null
        // and the next line would throw.
        WebView webView=findViewById(R.id.webview_yonghuxieyi);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://www.app-docs.example/pages/yonghuxieyi.html");
    }
}
