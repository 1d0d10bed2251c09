/*
 * Shows a fixed web page in a WebView with JavaScript enabled and offers the shared options menu
 * for returning to the main view or to help. The page is loaded in onCreate and loaded again on
 * every onResume.
 */
package de.zalsalin.android.tacho;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

public class ManualActivity extends Activity {

	private WebView myWebView;

	/**
	 * Fixed page address used by both load calls.
	 */
	private static final String url = "https://docs.google.com/viewer?a=v&pid=explorer&chrome=true&srcid=0B0Vm5y3X57L0ZTBjOTA5YWMtNzc4OC00Y2RiLTlkM2EtZTM2NGUwZGRkNTdm&hl=de";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webview);

		myWebView = (WebView) findViewById(R.id.webview);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.loadUrl(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so the first start loads the page twice, once in onCreate and
		// once here.
		myWebView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaultoptionmenue, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// b stays true for the two handled items; other ids go to the superclass.
		boolean b = true;

		switch (item.getItemId()) {
		case R.id.mi_mainview:
			Intent intent = new Intent(this, AndroidTacho.class);
			startActivity(intent);
			break;
		case R.id.mi_help:
			Intent intent2 = new Intent(this, HelpActivity.class);
			startActivity(intent2);
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}
}
