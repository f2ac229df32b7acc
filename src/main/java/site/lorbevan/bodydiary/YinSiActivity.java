/*
 * Shows a fixed remote page inside this screen. It sets the layout, gives the action bar an image
 * background, then enables JavaScript on the WebView, gives it a plain client and loads the page's
 * address over HTTP.
 */
package site.lorbevan.bodydiary;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class YinSiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yinsi);
        // getSupportActionBar returns null when the theme has no action bar, so this line needs a
        // theme that provides one.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.mintitle));
        WebView webView=findViewById(R.id.webview_yinsi);
        webView.getSettings().setJavaScriptEnabled(true);
        // A default WebViewClient keeps link clicks inside this WebView instead of handing them to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://www.app-docs.example/pages/yinsishengming.html");
    }
}
