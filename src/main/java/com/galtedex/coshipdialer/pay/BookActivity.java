/*
 * Shows a web page under Constants.DOMIN_NAME_ in a WebView with JavaScript and zoom controls
 * enabled. Before loading the page it sets two cookies for that URL, taken from NetLogin's current
 * account and token. A progress overlay stays visible until the first page finishes loading.
 */
package com.galtedex.coshipdialer.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.net.NetLogin;
import com.gallavio.android.Constants;

public class BookActivity extends Activity{

	private WebView webView;
	private RelativeLayout progressLayout;
	/**
	 * The cookies are set for this exact URL, which is also the one loaded, so the page request
	 * carries them.
	 */
	private String urlString="http://"+Constants.DOMIN_NAME_+"/ecallweb/serviceWeb.html";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_layout);
		initWebView();
	}
	
	private void initWebView() {
		progressLayout=(RelativeLayout) findViewById(R.id.progress_layout);
		webView=(WebView)findViewById(R.id.web);
		 
		  //解决cookie问题
		  CookieSyncManager.createInstance(this);  
        CookieManager cookieManager=CookieManager.getInstance();

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);  
        
        //增加相应的Cookie
        String  cookieString = "login_code=" + NetLogin.getAccount();  
        String  cookieToken = " token=" + NetLogin.getToken();  
        cookieManager.setCookie(urlString, cookieString);  
        cookieManager.setCookie(urlString, cookieToken);  
       
        webView.loadUrl(urlString);
        webView.setWebViewClient(new WebViewClient(){
        	// Hides the progress overlay when a page finishes loading. Later page loads hide it
        	// again, which has no effect once it is gone.
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
        		progressLayout.setVisibility(View.GONE);
        	}
        });
	}
	
}
