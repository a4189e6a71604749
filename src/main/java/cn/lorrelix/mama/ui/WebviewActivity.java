/*
 * Shows a web page whose address comes from the "url" intent extra, with an optional "title" extra
 * for the header. Creating the screen clears notification 0. A loading dialog is shown before the
 * first load and stays up until progress reaches 100 or a load error occurs. Web links stay inside
 * the WebView, while other schemes and downloads go to outside apps through ACTION_VIEW intents.
 * The back key steps through page history before leaving, and onDestroy clears and destroys the
 * view.
 */
package cn.lorrelix.mama.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.util.NotificationUtil;

public class WebviewActivity extends BaseActivity implements View.OnClickListener{

	String urlpath;
	WebView webview;
	WebSettings webSetting;
	LoadDialog loadDialog;
	Button browser_back_button;
	/**
	 * Looked up from the same bshare_web id as webview, so settings and clients set through either
	 * field act on one view.
	 */
	private WebView mWebView;
	ProgressBar browser_progress_bar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears notification id 0, the id that MamaAskApplication uses when it shows a
		// new-message notification.
		NotificationUtil.clearNotification(this, 0);//消除notification
		setContentView(R.layout.web);

		urlpath = getIntent().getStringExtra("url");
		// A missing title extra leaves the header empty, not showing leftover layout text.
		if(getIntent().hasExtra("title"))
			((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		else
			((TextView)findViewById(R.id.title)).setText("");
		
		webview = (WebView) findViewById(R.id.bshare_web);

		findViewById(R.id.left_button).setOnClickListener(this);
		loadDialog = new LoadDialog(this);
		
		mWebView = (WebView) findViewById(R.id.bshare_web);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Without a url there is nothing to show, so the screen closes and none of the setup below
		// runs.
		if(!getIntent().hasExtra("url"))
		{
			finish();
		}
		else
		{
			browser_progress_bar = (ProgressBar)findViewById(R.id.browser_progress_bar);
			// Starts the page at 50 percent scale. Together with the wide viewport and zoom
			// settings below, this fits wide pages and lets the user zoom in.
			webview.setInitialScale(50);
			webview.setOnTouchListener(new View.OnTouchListener() {  
	             
	            @Override  
	            public boolean onTouch(View v, MotionEvent event) {  
	                webview.requestFocus();  
	                // Returning false leaves the touch for the WebView's own handling; the
	                // listener only moves focus to it.
	                return false;  
	            }  
	        });
			mWebView.setWebChromeClient(new MyWebChromeClient());
			// Shown before loadUrl. It is dismissed either by MyWebChromeClient at 100 percent
			// progress or by onReceivedError.
			loadDialog.show();
			loadDialog.setMessage("数据加载中");
			webview.setScrollBarStyle(8);
			webSetting = webview.getSettings();
			webSetting.setSupportZoom(true);  
			// A cached copy is used even if it has expired; the network is used only when nothing
			// is cached.
			webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);  
			webSetting.setAllowFileAccess(false);  
			webSetting.setJavaScriptEnabled(true);  
			webSetting.setBuiltInZoomControls(true);  
			webSetting.setUseWideViewPort(true);
			webview.requestFocus();
			webview.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Keeps followed web links inside this WebView; other schemes (phone, mail)
					// go to the app that handles them, when there is one.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// Example: a tel: link on a phone with a dialer starts the dialer. An https
					// link matches the "http" prefix and loads here, as does any other scheme that
					// no app handles.
					if (!url.startsWith("http") && intent.resolveActivity(getPackageManager()) != null)
						startActivity(intent);
					else
						view.loadUrl(url);
					// Returning true cancels the WebView's own navigation; the page has already
					// been loaded by the loadUrl call above.
					return true; 
				}
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Toast.makeText(WebviewActivity.this, "打开失败!", Toast.LENGTH_SHORT).show();
					loadDialog.dismiss();
				super.onReceivedError(view, errorCode, description, failingUrl);
				}
			});
			webview.setDownloadListener(new DownloadListener() {
				// A download hands its URL to whatever app handles ACTION_VIEW for it; nothing is
				// saved by this screen.
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			webview.loadUrl(urlpath);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history available, back goes one page back and the key is consumed. Otherwise the
		// default handling runs and leaves the screen.
		if (webview.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			webview.goBack();
			return false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// History, view and cache are cleared before destroy; the WebView must not be touched
		// after destroy, so super.onDestroy comes last.
		webview.clearHistory();
		webview.clearView();
		webview.clearCache(true);
		webview.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only left_button is registered with this listener, so any click closes the screen.
		finish();
	}
	  private class MyWebChromeClient extends WebChromeClient {  
	      @Override  
	      public void onProgressChanged(WebView view, int newProgress) {  
	          super.onProgressChanged(view, newProgress); 
			      	// Only the final 100 percent report dismisses the dialog; earlier progress
			      	// values are ignored.
			      	if(100==newProgress){
			      		loadDialog.dismiss();
		      		}
	      	   }
	  	} 
}
