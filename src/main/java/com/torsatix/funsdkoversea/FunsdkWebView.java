/*
 * Shows web pages in an overlay inside the activity. init inflates the funsdk_webview layout by
 * resource name, adds it hidden over the activity content, sizes its inner panel from the screen
 * size and configures the WebView, listeners and cookies. openUrl then shows the overlay, installs
 * fresh clients and loads the page, keeping the WebView hidden until loading reaches 100 percent.
 * The back button steps through history or closes, and hide clears history so the next page starts
 * fresh. One eagerly created instance holds all view references, so init must precede openUrl.
 */
package com.torsatix.funsdkoversea;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsatix.funsdkcommon.FunUtils;
import com.torsatix.funsdkcommon.LogUtil;

public class FunsdkWebView{
    private static final String TAG = "FunsdkWebView >>";
    private LinearLayout _layout;
    private WebView _webView;
    private TextView _titleView;
    private ProgressBar _loadingBar;

    /**
     * Created eagerly when the class loads; every caller shares these view fields.
     */
    private static FunsdkWebView _instance = new FunsdkWebView();
    private FunsdkWebView(){}
    private Activity _context;

    private boolean mFirstLoad = true;
    public static FunsdkWebView getInstance(){
        return _instance;
    }

    public void init(Activity context){
        // Repeat calls with the same activity are ignored; a different activity gets a newly
        // inflated layout, while the old layout stays in the previous activity.
        if(context == null || _context == context){ return;}
        _context = context;
        LayoutInflater inflater = _context.getLayoutInflater();
        LogUtil.i("funsdk_webview id:" + getLayoutId(_context, "funsdk_webview") + ", " + _layout);
        // Layout and view ids are looked up by name through getIdentifier, which yields 0 for a
        // missing name, so these resources must exist in the app package.
        _layout = (LinearLayout)inflater.inflate(getLayoutId(_context,"funsdk_webview"),null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        _layout.setLayoutParams(params);
        // activity params
        _context.addContentView(_layout,params);

        // Starts hidden; show makes it visible on the first openUrl.
        _layout.setVisibility(View.GONE);
        RelativeLayout mainLayout = _layout.findViewById(getId(_context,"funsdk_webview_mainlayout"));
        Size size = FunUtils.getScreenPixelSize();
        // With a size of 1080x1920, landscape gives 1536x972 and portrait 972x1728.
        if(_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            params = new LinearLayout.LayoutParams((int)(size.getHeight()*0.8), (int)(size.getWidth()*0.9));
        }else{
            params = new LinearLayout.LayoutParams((int)(size.getWidth()*0.9), (int)(size.getHeight()*0.9));
        }
        mainLayout.setLayoutParams(params);
        _webView = _layout.findViewById(getId(_context,"funsdk_webview_view"));
        _loadingBar = _layout.findViewById(getId(_context,"funsdk_viewloading"));
        // Uses the 0 to 100 scale that onProgressChanged reports.
        _loadingBar.setMax(100);
        _titleView = _layout.findViewById(getId(_context,"funsdk_webview_title"));
        if(_titleView != null){
            _titleView.setText("");
        }
        // Listeners, settings and cookies all need _webView, so they run after the views are
        // found.
        initListener();
        initViewSetting();
        doCookieSupport();
    }

    public void hide() {
        if(_layout != null){
            _layout.setVisibility(View.GONE);
            // History is cleared and the WebView hidden, so a reopened overlay shows nothing of
            // the old page until the new one finishes loading.
            _webView.clearHistory();
            _webView.setVisibility(View.GONE);
        }
    }

    public void show() {
        if(_layout != null){
            // Only a hidden overlay is reset; calling openUrl while it is open leaves the current
            // progress bar state.
            if(_layout.getVisibility() == View.GONE) {
                _layout.setVisibility(View.VISIBLE);
                _loadingBar.setVisibility(View.VISIBLE);
                // A start value of 5 makes the bar visibly non-empty before the first progress
                // report.
                _loadingBar.setProgress(5);
            }
        }
    }

    private void initListener(){
        _layout.findViewById(getId(_context,"funsdk_webview_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG + " back btn click.");
                if(_webView.canGoBack()){
                    // Switches to LOAD_NO_CACHE, which stays in effect for later loads because
                    // nothing sets LOAD_DEFAULT again after init.
                    _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    _webView.goBack();
                }else{
                    // With no history left, back closes the overlay just like the close button.
                    _webView.clearHistory();
                    FunsdkWebView.this.hide();
                }
            }
        });

        _layout.findViewById(getId(_context,"funsdk_webview_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _webView.clearHistory();
                FunsdkWebView.this.hide();
            }
        });
    }

    private void doCookieSupport(){
        LogUtil.i(TAG + ", SDK_INT:" + Build.VERSION.SDK_INT);
        // From API 21, third-party cookies are enabled for this WebView; older versions only get
        // the global accept-cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i("FunsdkWebView", "set cookie accept third party.");
            CookieManager.getInstance().setAcceptThirdPartyCookies(_webView,true);
        }else{
            CookieManager.getInstance().setAcceptCookie(true);
        }
    }

    private int getLayoutId(Context context,String key){
        return context.getResources().getIdentifier(key,"layout",context.getPackageName());
    }

    private int getId(Context context,String key){
        return context.getResources().getIdentifier(key,"id",context.getPackageName());
    }

    private void initViewSetting(){
        WebSettings webSettings = _webView.getSettings();
        // Pages use their viewport width, and pinch zoom is allowed while the on-screen zoom
        // buttons stay hidden.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
    }

    private ValueCallback<Uri> mUploadMessage;
    public final static int FILECHOOSER_RESULTCODE = 99999;
    private ValueCallback<Uri[]> mUploadMessageForAndroid5;
    public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 88888;

    public void openUrl(String url){
        // Does nothing until init has built the views.
        if(_layout == null || _webView == null){return;}
        show();
         _webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);  // 滚动条风格，为0指滚动条不占用空间，直接覆盖在网页上
        // A new WebViewClient and WebChromeClient are installed on every call, replacing the
        // previous ones.
        _webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // app schemes are handed to the system, everything else stays in the web view
                try {
                    // If no activity handles the scheme, startActivity throws and false is
                    // returned, leaving the URL to the WebView's default handling.
                    if (url.startsWith("weixin://")
                            || url.startsWith("alipays://")
                            || url.startsWith("mailto:")
                            || url.startsWith("tel:")
                            || url.startsWith("baiduboxlite://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        _context.startActivity(intent);
                        return true;
                    }
                }catch (Exception e){
                    return false;
                }

                // Any other URL loads in this same WebView instead of an external browser.
                view.loadUrl(url);
                return true;
            }
        });
        _webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is reshown on each report and hidden again at 100, when the WebView is
                // made visible.
                FunsdkWebView.this._loadingBar.setProgress(newProgress);
                FunsdkWebView.this._loadingBar.setVisibility(View.VISIBLE);
                LogUtil.w("webview progress:"+newProgress);
                if(newProgress == 100){
                    FunsdkWebView.this._loadingBar.setVisibility(View.GONE);
                    FunsdkWebView.this._webView.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                LogUtil.i(TAG + " onReceivedTitle:" + title);
            }


        });

        _webView.loadUrl(url);
    }

    public void onDestroy() {
        // The WebView is destroyed but the layout stays attached; clearing _context lets a later
        // init with any activity build a new overlay.
        _webView.destroy();
        _context = null;
    }
}
