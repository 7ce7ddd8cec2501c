/*
 * Shows the registration protocol, an HTML file bundled in the app assets, in a WebView that fits
 * the page to the screen width, allows zoom and lays the text out in one column at the largest
 * size.
 */
package com.welrovex.jdxk.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;

public class ProtocolActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		pendingTag = "注册协议页";
		pendingState = 1;
		WebView webView=(WebView) findViewById(R.id.webview);
		loadProtocolPage(webView);
	}

	private void loadProtocolPage(WebView webView){
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true); //缩放至屏幕的大小
		settings.setUseWideViewPort(true); //将图片调整到适合webview的大小
		settings.setSupportZoom(true);
		// Combined with the single-column layout, the enlarged text reflows to the screen width
		// instead of running past it.
		settings.setTextSize(WebSettings.TextSize.LARGEST);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// 协议内容
		webView.loadUrl("file:///android_asset/platform_protocol.htm");
	}
}
