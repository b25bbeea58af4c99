/*
 * Shows a splash image while deciding where the app starts: if content is already unpacked it
 * opens the main start screen, otherwise it unpacks bundled content or opens a destination
 * chooser. init runs from onCreate; it stores a device code, the ad flag and text size, and checks
 * the stored content code's directory for content. Two flags shared by the lifecycle callbacks
 * make sure showStart runs once per showing, either 2000 ms after the window first gains focus or
 * on a tap. showStart and writeFile share mValidcontentCode, which must be set before any zip
 * entry is written.
 */
package com.pelsabex.govistare;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.dialogs.DestinationChangeActivity_Dialog;
import com.wellatix.android.guide.dialogs.OtherTravelGuidesActivity_Dialog;
import com.wellatix.android.guide.gttg.DestinationChangeActivity;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SplashActivity extends Activity implements android.view.View.OnClickListener {

    /**
     * True once a delayed start has been posted for the current showing; onStop clears it if the
     * start never happened.
     */
    boolean mInitDone = false;
    /**
     * True once showStart has run or the activity was stopped; it makes both the delayed runnable
     * and the tap listener do nothing.
     */
    public boolean mStartDone = false;
    String currentDeviceCode;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (this.getResources().getString(R.string.showAds).equals("true")) {
            TTG_App.saveProp(this, TTG_App.PROP_USEADMOB, "true");
        } else {
            TTG_App.saveProp(this, TTG_App.PROP_USEADMOB, "false");
        }
        init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can change many times, but only one delayed start is posted each time the splash
        // is shown.
        if (!mInitDone) {
            final Handler aHandler = new Handler();
            // The runnable checks mStartDone again when it fires, because a tap or an onStop in
            // the 2000 ms window may already have handled or cancelled the start.
            aHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mStartDone) {
                        showStart();
                    }
                }
            }, 2000L);
            mInitDone = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A start that the stop cut off is posted again when the splash is shown again.
        if (!mStartDone) {
            // Example: leaving after 1 s sets mInitDone false and mStartDone true, so the pending
            // runnable is skipped; onRestart then clears mStartDone and the next focus posts a
            // fresh delay.
            mInitDone = false;
        }
        mStartDone = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // mInitDone is false only when a stop cut off the start; after a completed start both
        // flags stay true and the splash neither reposts nor reacts to taps.
        if (!mInitDone) {
            mStartDone = false;
        }
    }

    public void init() {
        // Load the stored device code or create one from the Android ID and a timestamp in ms
        currentDeviceCode = TTG_App.loadProp(this.getApplicationContext(), TTG_App.PROP_DEVICE_CODE);
        // A new code looks like "id_12345": the platform ANDROID_ID, an underscore and the current
        // time in ms, so it keeps its value once saved.
        if(currentDeviceCode == null || currentDeviceCode.equals("0")){
            currentDeviceCode = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            currentDeviceCode = currentDeviceCode + "_" + new Date().getTime();
            TTG_App.saveProp(this, TTG_App.PROP_DEVICE_CODE, currentDeviceCode);
        }
        
        // If no content code was ever saved, the concatenation below looks in a directory
        // literally named "null".
        String currentContentCode = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
        Log.d("HC","VP current contentcode"+TTG_App.PROP_CONTENTCODE+" "+currentContentCode);
        try {
            Log.d("ContentAvilable","VP try to look for main.tlc");
            FileInputStream fi = new FileInputStream(new File(getFilesDir(), currentContentCode+"/main.tlc"));
            // Opening and reading the first bytes is the content test: any exception, such as a
            // missing file, lands in the catch and marks content as unavailable.
            fi.read(new byte[256]);
            fi.close();// ohne ex, also gibt es einen content
            ((TTG_App) getApplicationContext()).setContentAvilable(true);
            Log.d("ContentAvilable","ContentAvilable:true");
            // The presence of an English main file decides whether PROP_DE_ONLY is stored as false
            // or true.
            if (new File(getFilesDir(), currentContentCode+"/main_en.tlc").exists()) {
                TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_DE_ONLY, "false");
            } else {
                TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_DE_ONLY, "true");
            }
        } catch (Exception e) {
            // keinen content, anderen ex skippen
            ((TTG_App) getApplicationContext()).setContentAvilable(false);
            Log.d("ContentAvilable","VP ContentAvilable:false");
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // These extras come from the relaunch in showStart ("Reload") or from another screen
            // reporting a connection problem ("Internet").
            if (extras.getString("Internet") != null) {
                Toast.makeText(this, "Es ist ein Fehler bei der Verbindung aufgetreten.", 3).show();
            } else if (extras.getString("Reload") != null) {
                Toast.makeText(this, extras.getString("Reload"), 3).show();
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int off_textsize = 1;
        // Densities at or above XXXHIGH (640 dpi) get 3, those from HIGH (240 dpi) up get 2, the
        // rest 1; for example a 480 dpi screen stores "2".
        if (metrics.densityDpi >= DisplayMetrics.DENSITY_XXXHIGH) {
            off_textsize = 3;
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            off_textsize = 2;
        }

        Log.w("Wellatix", "off_textsize auf " + off_textsize + " gesetzt.");
        TTG_App.saveProp(this, TTG_App.PROP_OFFMAP_TEXTSIZE, "" + off_textsize);

        Log.e("Breite", " " + metrics.widthPixels);
        Log.e("Hoehe", " " + metrics.heightPixels);

        Log.d("Memory", "Start Free: " + Runtime.getRuntime().freeMemory());

        setContentView(R.layout.splash);
        isTabletDevice();

        ImageView aImageView = (ImageView) findViewById(R.id.splash);
        try {
            // A content-specific splash image under the content directory takes priority over
            // images bundled with the app.
            String aFileNameNew = currentContentCode+"/intro_screen@2x.jpg";
            if (new File(getFilesDir(), aFileNameNew).exists()) {
                Bitmap bMap = BitmapFactory.decodeFile(new File(getFilesDir(), aFileNameNew).getAbsolutePath());
                // Marking the bitmap as default density (160 dpi) makes the platform scale it up
                // on denser screens instead of drawing it at raw pixel size.
                bMap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                aImageView.setImageBitmap(bMap);
            } else {
                // The bundled fallback is chosen by exact screen size, e.g. 1080x1920 looks up
                // "intro_screen_1080_1920"; 0 means no such drawable, and the layout's own image
                // stays.
                int aIdentifier = getResources().getIdentifier("intro_screen_" + metrics.widthPixels + "_" + metrics.heightPixels, "drawable", getPackageName());

                if (aIdentifier != 0) {
                    aImageView.setImageResource(aIdentifier);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tapping the image starts immediately instead of waiting for the delayed start.
        aImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View arg0) {
        if (!mStartDone) {
            showStart();
        }
    }

    public void showStart() {
        // Set first so that a second trigger during the work below cannot start a second time.
        mStartDone = true;
        TTG_App appState = ((TTG_App) getApplicationContext());
        if (appState.isContentAvilable()) {

            Intent aIntent = new Intent(this, MenuHelper.getStartActivity(this));
            try {
            	
            	// Resolve the start activity's simple class name within this app's own package
            	String classNameforIntent=aIntent.getComponent().getClassName().substring(aIntent.getComponent().getClassName().lastIndexOf(".")); 
            	// Example: a class name "a.b.StartX" gives ".StartX", and the intent is pointed at
            	// this package plus ".StartX"; any failure falls back to StartActivityGrid.
            	aIntent.setClassName(getPackageName(), getPackageName()+classNameforIntent);
                // Request code 0 lets onActivityResult close the splash when this screen returns
                // RESULT_OK.
                startActivityForResult(aIntent, 0);
            } catch (Exception e) {
                Intent intent = new Intent(this, StartActivityGrid.class);
                startActivityForResult(intent, 0);
            }

        } else {
            cleanImage = false;
        	if (getString(R.string.custom_destination_code)!=null && getString(R.string.custom_destination_code).length() != 0) {

                boolean noValidZip=false;
                try {
                	AssetManager assetmng = this.getAssets();
                	
                	mValidcontentCode = getString(R.string.custom_destination_code);
                    // The asset name is the configured destination code followed by
                    // "_content.zip"; a missing asset throws and sets noValidZip.
                    ZipInputStream in = new ZipInputStream(assetmng.open( mValidcontentCode + "_content.zip"));
                    
                    
                    int lines = 0;


                        // Entries are written into files/<code>/, so this directory must exist
                        // before the loop; the check turns a failed mkdirs into the error path.
                        new File(SplashActivity.this.getFilesDir(), mValidcontentCode ).mkdirs();
                        if (!new File(SplashActivity.this.getFilesDir(), mValidcontentCode ).exists()) {
                            throw new Exception("can't rename tmp_zip_dir");
                        }

                        ZipEntry entry = null;
                        while ((entry = in.getNextEntry()) != null) {
                            Log.d("TOC", "unzip " +entry.getName());
                            // lines only sums the byte counts returned by writeFile; nothing reads
                            // the total afterwards.
                            lines= lines + writeFile(entry, in);
                        }
                        in.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    noValidZip=true;
                }

                // The content code is stored only when unpacking reached the end without an
                // exception. Otherwise the stored code stays as it was and the error is shown.
                if (noValidZip==false){
                    TTG_App.saveProp(this, TTG_App.PROP_CONTENTCODE, mValidcontentCode);

                    // Relaunching the splash with CLEAR_TOP reruns init, which now finds the
                    // unpacked content and shows the Reload text as a toast.
                    Intent aIntent = new Intent(getApplicationContext(), SplashActivity.class);
                    aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    aIntent.putExtra("Reload", getString(R.string.reload_app));

                    startActivity(aIntent);
                } else {
                    Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
                }
            }else{
                // This item describes the destination-change menu; its display context is loaded
                // and handed to the chooser screen along with one item from it.
                TravelItem ti = new TravelItem();
                ti.setContent("destination_change");
                ti.setHeadline(getString(R.string.load_travel_content));
                ti.setScreentype("menu_screen_destination_change");

                DisplayContext aDisplayContext = new DisplayContext(ti);
                try {
                    aDisplayContext.loadContent(getApplicationContext());
                } catch (Exception e) { /* ignored */ }

                Intent aIntent = null;

                // A string resource picks between the other-guides screen and the destination
                // chooser; on tablets each is replaced by its dialog variant.
                if (this.getResources().getString(R.string.show_othertravelguides_on_first_start).equals("true")) {
                aIntent = new Intent(this, OtherTravelGuidesActivity.class);
                if (TabletHelper.isTablet(this.getApplicationContext())) {
                    aIntent = new Intent(this, OtherTravelGuidesActivity_Dialog.class);
                }
                } else {
                        aIntent = new Intent(this, DestinationChangeActivity.class);
                        if (TabletHelper.isTablet(this.getApplicationContext())) {
                            aIntent = new Intent(this, DestinationChangeActivity_Dialog.class);
                        }

                }

                aIntent.putExtra("tlc.title", ti.getHeadline());
                aIntent.putExtra("tlc.displaycontext", aDisplayContext);
                aIntent.putExtra("tlc.travelitem", aDisplayContext.getOneItem());
                // Request code 1 marks the chooser so that a RESULT_OK from it also finishes the
                // splash.
                aIntent.putExtra("DISABLE_HOME", true);

                

                startActivityForResult(aIntent, 1);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Log.d("TOC", "Splash force finish ? " + requestCode);
            // Only the two request codes used in showStart close the splash; other results, and
            // results other than RESULT_OK, leave it open.
            if (requestCode == 0 || requestCode == 1) {
                finish();
            }
        }
    }

    protected void isTabletDevice() {
        TTG_App.saveProp(this.getApplicationContext(), TTG_App.PROP_ISTablet, "false");
    }


    boolean cleanImage = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Frees the displayed bitmap's memory and detaches it, so the view no longer refers to a
     * recycled bitmap.
     */
    private void cleanImage(ImageView pImageView) {
        if (pImageView != null) {
            Drawable drawable = pImageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null) {
                    Log.d("TOC", "Splash Recycle image");
                    bitmap.recycle();
                }
            }
            pImageView.setImageDrawable(null);
        }
    }

    

    
  private String mValidcontentCode;
    /**
     * Copies the entry the stream is currently positioned on to files/<code>/<entry name>,
     * overwriting any existing file; read returns -1 at the end of that entry, not of the whole
     * archive. It returns the number of bytes copied; on an exception it logs and returns the
     * count so far, and the caller's loop goes on to the next entry.
     */
    public int writeFile( ZipEntry entry, ZipInputStream zis) {
		// Copy the bytes of the current zip entry into the content directory
    	int sizetotal = 0;
		byte[] buffer = new byte[2048];
		try {
			String path = getApplicationContext().getFilesDir()+"/"+mValidcontentCode+"/";
			path +=entry.getName();
			
			FileOutputStream fos = new FileOutputStream(
			    					new File(path),
			    					false);
			
			Log.d("TOC","unzip start: "+path);
			for (int size; (size = zis.read(buffer, 0, buffer.length)) != -1;) {
				sizetotal=sizetotal+size;
				fos.write(buffer, 0, size);
			}
			Log.d("TOC","unzip end: "+path);
			
			fos.flush();
			fos.close();
		} catch (Exception e) {
		    Log.e("TOC", "Error unzip ");
		    e.printStackTrace();
		}
		return sizetotal;
	}
	
}
