/*
 * Shows the installed app version and, in the background, looks up the latest published version to
 * tell the user whether a newer one exists. The download button opens a web page in the browser.
 * onCreate reads the package versionName and wires up the views. On a fresh start it calls
 * CheckAppVersion, which runs on a worker thread: ReadFileFromWeb fetches the info XML,
 * ReadAppInfoXml takes the Current attribute into newAppVersion, and SetAppVersionText posts the
 * label update to the main thread. newAppVersion survives recreation through the saved-state
 * bundle, so a restored screen only fetches again if no version had been stored.
 */
package com.ellator.ctitogo.ui.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.ellator.ctitogo.AppUtil;
import com.ellator.ctitogo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AboutActivity extends AppCompatActivity {

	private ActionBar actionBar = null;
	private View view = null;
	private Button btnDownload = null;
	private TextView tvCurVersion = null;
	private TextView tvNewVersion = null;

		/**
		 * Set from the package versionName in onCreate; it stays "" if the package lookup fails.
		 */
		private String curAppVersion = "";
	/**
	 * Written by the worker thread in CheckAppVersion and by onRestoreInstanceState; "" means no
	 * version is known yet.
	 */
	private String newAppVersion = "";
	private String urlAppInfoXml = "https://www.vendor.example/de/android/cti_togo_info.xml";
	private String urlAppWebPage = "https://www.vendor.example/de/android/download.htm";
		/**
		 * Filled by ReadAppInfoXml from the UrlApk attribute of the first Version element.
		 */
		private String urlAppApk     = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		Log.v("#CtiApp", "AboutActivity::onCreate");

			try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					if (pInfo != null) {
				// versionName is used as plain text; SetAppVersionText later compares it with the
				// server value.
				curAppVersion = pInfo.versionName;
					}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary, null)));
		}
		
		view = findViewById(android.R.id.content).getRootView();
		
		tvCurVersion = findViewById(R.id.curAppVersion);
		if (tvCurVersion != null) {
			tvCurVersion.setText(curAppVersion);
		}	

		tvNewVersion = findViewById(R.id.newAppVersion);

		btnDownload = findViewById(R.id.appDownloadBtn);
		if (btnDownload != null) {
			btnDownload.setOnClickListener(btnOnClickList);
			btnDownload.setOnTouchListener(btnOnTouchList);
			btnDownload.setHapticFeedbackEnabled(true);
		}	
			
		// Only a fresh start triggers the fetch; after recreation, onRestoreInstanceState decides
		// whether to fetch again.
		if (savedInstanceState == null) {
			CheckAppVersion();
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Log.v("#CtiApp", "AboutActivity::onOptionsItemSelected -> android.R.id.home");
			NavUtils.navigateUpFromSameTask(this); // Respect the Navigation Hierarchy	
			return true;
			}
	
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items; the up button is handled by onOptionsItemSelected instead.
		return true;
  }	

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
		  super.onSaveInstanceState(savedInstanceState);
	  
	  // Save UI state changes to the savedInstanceState.
	  // This bundle will be passed to onCreate if the process is killed and restarted.
		  Log.v("#CtiApp", "AboutActivity::onSaveInstanceState");
			// The key must match the one read in onRestoreInstanceState.
			savedInstanceState.putString("newAppVersion", newAppVersion);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
		  super.onRestoreInstanceState(savedInstanceState);
	  
	  // Restore UI state from the savedInstanceState.
	  // This bundle has also been passed to onCreate.
			newAppVersion = savedInstanceState.getString("newAppVersion", "");
			Log.v("#CtiApp", "AboutActivity::onRestoreInstanceState newAppVersion=" + newAppVersion);
			// An empty value means the earlier fetch had not finished or had failed, so it is run
			// again; otherwise the stored result is shown without network access.
			if (newAppVersion.isEmpty()) {
				CheckAppVersion();
			}
			else {
				SetAppVersionText();
			}
  } 	

	
	public View.OnClickListener btnOnClickList = new View.OnClickListener() {
		public void onClick(View v) {
			int btnId = v.getId();
			if (btnId == R.id.appDownloadBtn) {
					Log.v("#CtiApp", "AboutActivity::onClick Download");
					AppUtil.OpenUrlInBrowser(AboutActivity.this, urlAppWebPage);
				}
		}
	};
	
	public View.OnTouchListener btnOnTouchList = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			AppUtil.ShowBtnClickEffect(v, event);
			// Returning false does not consume the event, so the click listener still receives the
			// click.
			return false;
		}
	};	

		public void SetAppVersionText() {
			// Callers include the worker thread in CheckAppVersion, and views may only be changed
			// on the main thread, so the update is posted to the main looper.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override 
				public void run() {    
						String strVersion = "";
						if (!newAppVersion.isEmpty()) {
							// This is exact string equality, not a numeric version check. Any
							// difference shows the new-version label followed by the server value:
							// for example, current "1.2" and server "1.3" give "<label> 1.3".
							if (newAppVersion.compareTo(curAppVersion) == 0) {
								strVersion = getString(R.string.about_not_new_app_version);
				}
							else {
								strVersion = String.format("%s %s", getString(R.string.about_new_app_version), newAppVersion);
							}
						}

						// An empty newAppVersion leaves strVersion as "", which clears the label.
						if (tvNewVersion != null) {
							tvNewVersion.setText(strVersion);
		}	
			}
		});	
	}	

	public void CheckAppVersion() {
		// The network read runs off the main thread; Android rejects network access on the UI
		// thread.
		Thread thread = new Thread(new Runnable() {
		@Override
		public void run() {
				newAppVersion = ReadAppInfoXml(ReadFileFromWeb(urlAppInfoXml));
					// A failed fetch or parse yields null; it is mapped to "" so the isEmpty
					// checks here and in onRestoreInstanceState never see null.
					if (newAppVersion == null) {
						newAppVersion = "";
					}
					// When no version was found, the label is left unchanged.
					if (!newAppVersion.isEmpty()) {
						SetAppVersionText();
					}
		}	
	});	
	
	thread.start();
	}	

		public String ReadFileFromWeb(String urlFileToRead) {

			if (urlFileToRead == null || urlFileToRead.isEmpty()) {
			return null;
		}	

			String strFileStr = null;
			HttpsURLConnection connection = null;	
			StringBuilder sBuilder;
			try {
				URL url = new URL(urlFileToRead);
				connection = (HttpsURLConnection) url.openConnection();
				// Gives up connecting after 3000 ms.
				connection.setConnectTimeout(3000);
				connection.connect();
				
				BufferedReader bReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				sBuilder = new StringBuilder();
				String line;
				while ((line = bReader.readLine()) != null){
					// readLine strips line terminators, so a "\n" is added back after each line,
					// including the last.
					sBuilder.append(line + "\n");
				}
				bReader.close();
			 strFileStr = sBuilder.toString();
				Log.v("#CtiApp", "ReadFileFromWeb >" + strFileStr);
				}
			catch (MalformedURLException e) {
				e.printStackTrace();
				Log.v("#CtiApp", "ReadFileFromWeb MalformedURLException");
				// Each failure path returns null, and the finally block still disconnects.
				return null;
				}	
			catch (IOException e){
				e.printStackTrace();
				Log.v("#CtiApp", "ReadFileFromWeb IOException");
				return null;
				} 	
			finally {
					if (connection != null) {
						try {
							connection.disconnect();
							}	
			catch (Exception ex) {
							ex.printStackTrace();
							Log.v("#CtiApp", "ReadFileFromWeb Exception");
									}	
		}	
			}
			        
			return strFileStr;
		}	

		public String ReadAppInfoXml(String xmlStr) {
				String curVersion = null;

				if (xmlStr == null || xmlStr.isEmpty()) {
					return null;
				}

				try { // reads the attributes Current and UrlApk of the first <Version> element
									
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					// With namespace awareness on, attributes are looked up with a null namespace,
					// which matches unprefixed attributes.
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();

					xpp.setInput(new StringReader(xmlStr));
					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
					// The loop stops at the first Version start tag. A missing attribute yields
					// null, so curVersion can be null even when parsing succeeds.
					if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Version")) {
									urlAppApk = xpp.getAttributeValue(null, "UrlApk");
									curVersion = xpp.getAttributeValue(null, "Current");
					break;
                }				
                eventType = xpp.next();
	                	}	
						} 

						catch (XmlPullParserException | IOException e) {
			// A parse or read error yields null. urlAppApk is set only just before the break, so
			// an error leaves it unchanged.
			curVersion = null;
		}	
						return curVersion;
	}	

	
		@Override
		protected void onDestroy() {
			Log.v("#CtiApp", "AboutActivity::onDestroy");
	
			super.onDestroy();
			// GUI
			tvCurVersion = null;
	  tvNewVersion = null;
			btnDownload = null;
    }	

	
}
