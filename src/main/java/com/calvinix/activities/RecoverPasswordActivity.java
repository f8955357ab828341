/*
 * Shows the password recovery web page in an embedded WebView, with a back button that finishes
 * the activity.
 */
package com.calvinix.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvinix.R;
import com.calvinix.common.NoFastClick;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

public class RecoverPasswordActivity extends Activity
{

  public static final Class<?> clazz = RecoverPasswordActivity.class;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.recover);

    WebView webView = (WebView) findViewById(R.id.recoveryView);
    webView.setWebViewClient(new WebViewClient()
    {

      // Loads each URL it navigates to in the same WebView and returns true, so links on the
      // recovery page stay inside the app instead of opening a browser.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        view.loadUrl(url);
        return true;
      }

    });
    webView.loadUrl("https://www.vendor-site.example/recover.php");
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    LoggerWrap.getLogger(clazz).info("Viewing: Recover Password");
    UIUtils.topActivityContext = this;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Finishing returns to the activity that started this one, gated by NoFastClick like the other
   * buttons.
   */
  public void backAction(View view)
  {
    if (NoFastClick.preClick())
    {
      finish();
      NoFastClick.postClick();
    }
  }

}
