/*
 * Help screen that shows the installed app version and hides or removes the ad banner for ad-free
 * users. It also offers handlers that open a manual PDF or FAQ page matched to the device
 * language, or compose a support mail through a chooser. onCreate binds the views, and onResume
 * reapplies the ad state, background and version each time the screen returns. The options menu
 * leads back to the AndroidTacho screen.
 */
package de.zalsalin.android.tacho;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.data.TachoManager;

import java.util.Locale;

public class HelpActivity extends Activity {

    private TextView            tv_version;
    private TachoManager        manager;
    private ViewGroup   masterLayout;
    private AdView      adView;

    /**
     * Manual addresses per language; openManual picks one from the device language.
     */
    private static final String url_manual_de = "http://www.vendor.example/attachments/ManualAndroidSpeedometer_de.pdf";
    private static final String url_manual_ru = "http://www.vendor.example/attachments/ManualAndroidSpeedometer_ru.pdf";
    private static final String url_manual_hu = "http://www.vendor.example/attachments/ManualAndroidSpeedometer_hu.pdf";
    private static final String url_manual    = "http://www.vendor.example/attachments/ManualAndroidSpeedometer.pdf";

    private static final String url_faq_de = "http://vendor.example/index.php?option=com_content&view=article&id=14&Itemid=113&lang=de";
    private static final String url_faq_en = "http://vendor.example/index.php?option=com_content&view=article&id=5&Itemid=145&lang=en";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        manager = TachoManager.getManager(this);

        masterLayout = (ViewGroup)findViewById(R.id.masterlayout);
		adView = (AdView)findViewById(R.id.adView);

        tv_version = (TextView) findViewById(R.id.help_tv_version);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The else pairs with the inner isAdFree test, so when there is no ad view nothing
        // changes.
        if (adView != null)
			if (manager.isAdFree())
				adView.setVisibility(View.INVISIBLE);
			else
				adView.setVisibility(View.VISIBLE);  	

        if (masterLayout != null) {
			// The background comes from the manager on every resume, so a changed setting is
			// applied on return.
			masterLayout.setBackgroundResource(manager.getBackgrund());
			if (adView != null)
				if (manager.isAdFree()) {
					// Removing the view and nulling the field makes later resumes skip both ad
					// blocks.
					masterLayout.removeView(adView);
					adView = null;
				}
        }

        try { 
            // Looks up the version for this fixed package name. If it is not found, the error is
            // logged and shown as a toast, and the version text is left unchanged.
            PackageInfo pi = getPackageManager().getPackageInfo("de.zalsalin.android.tacho", 0); 
            tv_version.setText(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) { 

            Log.e("AndroidTacho", e.getMessage(), e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();

        }       

    }

@Override
public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainoptionmenue, menu);
        return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // This is the only item handled here; every other item goes to the base class.
            case R.id.mi_mainview:
                Intent intent = new Intent(this, AndroidTacho.class);
                startActivity(intent);
                return true;

        default:
            return super.onOptionsItemSelected(item);
        }
}

    /**
     * The View argument is unused. The language is compared ignoring case: "de", "hu" and "ru" get
     * their own manual, and any other language, French for example, gets the generic one.
     */
    public void openManual(View view) {

        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        final Locale loc = Locale.getDefault();
        
        if (loc.getLanguage().equalsIgnoreCase("de"))
        	intent.setData(Uri.parse(url_manual_de));
        else if (loc.getLanguage().equalsIgnoreCase("hu"))
        	intent.setData(Uri.parse(url_manual_hu));
        else if (loc.getLanguage().equalsIgnoreCase("ru"))
        	intent.setData(Uri.parse(url_manual_ru));
        else
        	intent.setData(Uri.parse(url_manual));
        
        startActivity(intent);
    }
    
    public void openFaq(View view) {

        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        final Locale loc = Locale.getDefault();
        
        // Only German devices get the German FAQ; every other language gets the English one.
        if (loc.getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage()))
        	intent.setData(Uri.parse(url_faq_de));
        else
        	intent.setData(Uri.parse(url_faq_en));
        
        startActivity(intent);
    }

    public void sendMail(View view) {

        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.str_contactsubject));
        // EXTRA_EMAIL takes an array of recipients. The message/rfc822 type steers the chooser
        // toward apps that handle mail.
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
		intent.setType("message/rfc822");

        try {
            startActivity(Intent.createChooser(intent , getString(R.string.str_sendmail)));
        } catch(ActivityNotFoundException e) {
            // Reached when no installed app can handle the send intent.
            Toast.makeText(this, getString(R.string.str_nomailclient), Toast.LENGTH_SHORT).show();
        }
    }
}
