/*
 * Shows a full-screen splash and closes itself after a set time. The splash is either a packaged
 * "splashscreen" drawable scaled to the display or a web page from the splash_screen_uri string.
 * onCreate checks that there is something to show, reads an optional "displaytime" extra and hides
 * the title and status bar. It then posts a timer that calls finish after displayTime
 * milliseconds, and posts startRunnable 110 ms later to fill the view through startSplashScreen.
 * The drawable path decodes a down-sampled bitmap through decodeSampledBitmapFromResource;
 * otherwise a WebView loads the page and toasts load errors. While PhoneService.chatVisible is
 * set, the lifecycle methods keep PhoneService.contactsObserved true while the splash is shown and
 * false once it is stopped or destroyed.
 */
package com.lanmelio.mizudroid.app;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.calllog.AppCore;
import app.tunnel.Engine;

import sip.phone.app.R;

public class SplashScreen extends MyBaseActivity {

    /**
     * Milliseconds before the splash calls finish. It is 2000 unless the launching intent carries
     * a "displaytime" extra, which replaces it.
     */
    public long displayTime = 2000;
    public String splashUri = "";
	/**
	 * Decoded once and reused by later calls to startSplashScreen; onDestroy detaches it from
	 * splashImage.
	 */
	public Bitmap splashBitmap = null;
	public ImageView splashImage = null;

    public static SplashScreen instance;

     @Override
     @SuppressLint("NewApi")
     public void onCreate(Bundle savedInstanceState)
     {
         try {
             super.onCreate(savedInstanceState);
             instance = this;
             PhoneService.createdAtMillis = Engine.nowMillis();

             // requestWindowFeature must run before setContentView, so the title is removed before
             // any content is set.
             requestWindowFeature(Window.FEATURE_NO_TITLE);

             splashUri = getResources().getString(R.string.splash_screen_uri);
             // With neither a page nor a "splashscreen" drawable there is nothing to show.
             if (splashUri == null || splashUri.length() < 1 && getResources().getIdentifier("splashscreen", "drawable", getPackageName()) == 0) {
                 AppCore.getLogger().logEvent("WARNING, splash_screen_uri not specified", 4);
                 finish();
                 return;
             }

             Intent intent = getIntent();
             if (intent != null) {
                 Bundle extras = intent.getExtras();
                 if (extras != null) {
                     // The extra is read as a string and parsed through AppCore.parseLong with 0
                     // as the fallback argument; when the extras bundle exists, the result
                     // overrides the 2000 ms default.
                     displayTime = AppCore.parseLong(extras.getString("displaytime"),0L);
                 }
             }


             // show or hide the action bar
             if (AppCore.getApiLevel() > 10) {
                 ActionBar bar = getActionBar();
                 if (bar != null) {
                     bar.setTitle("");
                     bar.setIcon(R.drawable.spacer);
                 }
             }

             Window window = getWindow();
             // Below API 16 the window's fullscreen flag hides the status bar. From 16 on, the
             // decor view's system UI flag does it and the action bar is hidden as well.
             if (Build.VERSION.SDK_INT < 16) {
                 if (window != null)
                     window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
             } else {
                 View decorView = null;
                 if (window != null) decorView = window.getDecorView();
                 if (decorView != null) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

                 ActionBar bar = getActionBar();
                 if (bar != null) bar.hide();
             }


             AppCore.getLogger().initContext(this, "");

             setContentView(R.layout.splash_screen);
             AppCore.applyTheme(this);





             // The closing timer runs on the looper of the thread running onCreate and fires after
             // displayTime ms, whether or not the image or page has finished showing.
             new Handler().postDelayed(new Runnable() {

                 @Override
                 public void run() {
                     try {
                         finish();
                     } catch (Throwable ex) {
                         AppCore.getLogger().logError(2, "splashscreen on timer run", ex);
                     }
                 }
             }, displayTime);

             // contactsObserved is changed only when chatVisible is set. It is set true on create,
             // restart and resume and false on stop and destroy.
             if (PhoneService.chatVisible) PhoneService.contactsObserved = true;

             try {
                 // handler is created lazily on first use. Removing any pending startRunnable
                 // first leaves a single pending start, and the content setup then runs 110 ms
                 // later.
                 if (handler == null) handler = new Handler();
                 handler.removeCallbacks(startRunnable);
                 handler.postDelayed(startRunnable, 110 /*110ms*/);
             } catch (Throwable ex) {
                 AppCore.getLogger().logError(3, "splashscreen StartSettingTimer", ex);
             }
         }
         catch (Throwable ex)
         {
             AppCore.getLogger().logError(2, "splashscreen oncreate", ex);

             // Any setup failure is logged and closes the splash at once.
             finish();
         }
    }

    public Handler handler = null;

    /**
     * Field initializers run at construction, so startRunnable already exists when onCreate posts
     * it. Anything thrown out of startSplashScreen is logged here.
     */
    public Runnable startRunnable = new Runnable() {
        public void run() {
            try {
                startSplashScreen();
            }
            catch (Throwable ex)
            {
                AppCore.getLogger().logError(2, "splashscreen delay run", ex);
            }
        }
    };

    @SuppressLint("NewApi")
	public void startSplashScreen()
	{
		try {
			LinearLayout main_layout_splashscreen = (LinearLayout)findViewById(R.id.main_layout_splashscreen);

			// When Engine.splashMode equals 50, the layout background is set to opaque black.
			if (Engine.splashMode==50) main_layout_splashscreen.setBackgroundColor(0xFF000000);

			WebView webview = (WebView)findViewById(R.id.splash_webview);
			splashImage = (ImageView) findViewById(R.id.splash_image);


            final Resources res = this.getResources();
            // getIdentifier returns 0 when no drawable named "splashscreen" is packaged. A
            // non-zero id takes the image path and hides the WebView; otherwise the WebView path
            // below runs.
            final int id = res.getIdentifier("splashscreen", "drawable", this.getPackageName());
            boolean hasSplashScreen = (id != 0);

            if(hasSplashScreen) {
                webview.setVisibility(View.GONE);

                splashImage.setVisibility(View.VISIBLE);

                // The bitmap is decoded only on the first call; later calls reuse splashBitmap.
                if (splashBitmap == null) {
                    int displayWidth = 0;
                    int displayHeight = 0;


                    try {
                        // Width and height are read in separate tries, so one failure leaves only
                        // that dimension at 0. A 0 then fails the 100 to 6000 pixel range check
                        // below.
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        displayWidth = dm.widthPixels;
                    } catch (Throwable ex) {
                        AppCore.getLogger().logError(2, "splashscreen GetDeviceScreenWidthPixels", ex);
                    }

                    try {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        displayHeight = dm.heightPixels;
                    } catch (Throwable ex) {
                        AppCore.getLogger().logError(2, "splashscreen GetDeviceScreenHeightPixels", ex);
                    }

                    if (displayWidth < 100 || displayHeight < 100 || displayWidth > 6000 || displayHeight > 6000) {
                        AppCore.getLogger().log(2, "ERROR, splashcreen StartSplashScreen invalid device width (" + displayWidth + ") or height (" + displayHeight + ")");
                        finish();
                    }

                    // The screen size is the target. For example, a 4000 x 4000 image on a 1000 x
                    // 1000 screen decodes with sample size 2, giving 2000 x 2000.
                    splashBitmap = decodeSampledBitmapFromResource(getResources(), id, displayWidth, displayHeight);
                }

                // A null result from a failed decode closes the splash. Otherwise FIT_XY stretches
                // the bitmap to fill the view, ignoring its aspect ratio.
                if (splashBitmap == null) finish();
                else {
                    splashImage.setImageBitmap(splashBitmap);
                    splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                return;
            }


			// JavaScript and zoom with built-in controls are enabled for the page. Above API 6 an
			// application cache at /webcache/ is also turned on.
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setBuiltInZoomControls(true);

			if (AppCore.getApiLevel() > 6) {
				webview.getSettings().setAppCacheEnabled(true);
				webview.getSettings().setAppCachePath("/webcache/");
			}

			AppCore.getLogger().logEvent("EVENT, SplashScreen loading URL: " + splashUri, 5);
			
			if (splashUri != null && splashUri.length() > 0) 
			{
				if(splashUri.indexOf("http:")!=0 && splashUri.indexOf("https:")!=0)
					splashUri="http://" + splashUri;
				webview.loadUrl(splashUri);
			}
			
			final Activity activity = this;
			// Load errors are logged and shown as a short, vertically centered toast with the
			// error description. The splash stays up until its timer closes it.
			webview.setWebViewClient(new WebViewClient() {
			    @Override
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    AppCore.getLogger().log(3, "ERROR, " + description + "; errorCode = " + errorCode + "; \n\r failingUrl = " + failingUrl);

			        Toast toast = Toast.makeText(activity, description, Toast.LENGTH_SHORT);
			        toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
			        toast.show();
			    }
			});
		}
		catch (Throwable ex)
		{
	        AppCore.getLogger().logError(2, "splashscreen StartSplashScreen", ex);

			finish();
		}
	}


    /**
     * Decodes a resource scaled down by a power-of-two sample size so the bitmap is not much
     * larger than reqWidth x reqHeight. A first pass with inJustDecodeBounds only reads the image
     * size into options. The sample size then doubles while half of each side, divided by it,
     * stays above both requested sizes. For 4000 x 4000 at 500 x 500 the half is 2000, and sz goes
     * 1, 2, 4, then stops because 2000 / 4 = 500 is not above 500, giving a 1000 x 1000 bitmap.
     * Returns null if decoding throws.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
    {
        Bitmap bm = null;
        try {


            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            // Calculate inSampleSize
            int inSampleSize = 1;

            try {
                // Raw height and width of image
                final int height = options.outHeight;
                final int width = options.outWidth;

                // When the image already fits within both limits, the sample size stays 1 and the
                // image decodes at full size.
                if (height > reqHeight || width > reqWidth) {
                    int halfHeight = height / 2;
                    int halfWidth = width / 2;

                    int sz = 1;

                    // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                    // height and width larger than the requested height and width.
                    while (((halfHeight / sz) > reqHeight)
                            && ((halfWidth / sz) > reqWidth))
                    {
                        sz *= 2;
                    }
                    // The loop needs both halves above their limits, so the sample size stops
                    // growing as soon as either side would reach its requested size.
                    inSampleSize = sz;
                }
            } catch (Throwable ex) {
                AppCore.getLogger().logError(2, "splashscreen CalculateInSampleSize", ex);
            }


			options.inSampleSize = inSampleSize;

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
            // The second pass, with inJustDecodeBounds cleared, decodes the pixels at
            // 1/inSampleSize of each dimension.
            bm = BitmapFactory.decodeResource(res, resId, options);
        }
        catch (Throwable ex)
        {
            AppCore.getLogger().logError(2, "splashscreen CecodeSampledBitmapFromResource", ex);
        }

        return bm;
    }



	@Override
	public void onDestroy()
	{
		try {
		   super.onDestroy();
           instance = null;
		   AppCore.getLogger().logEvent("EVENT, splashscreen destroyed", 5);

           // Detaching the drawable drops the image view's reference to the bitmap.
           if (splashImage!=null) splashImage.setImageDrawable(null);

           if (PhoneService.chatVisible) PhoneService.contactsObserved = false;

		}
		catch (Throwable ex)
		{
	        AppCore.getLogger().logError(2, "splashscreen destroy", ex);
		}
	}

	@Override
   public void onRestart()
	{
	   try {
	   super.onRestart();
       if (PhoneService.chatVisible) PhoneService.contactsObserved = true;
	   AppCore.getLogger().logEvent("EVENT, splashscreen restarted", 5);
	   }
	   catch (Throwable ex)
	   {
	        AppCore.getLogger().logError(2, "splashscreen restart", ex);
	   }
	}   
	
	   @Override
	   public void onResume()
		{
		  try {	  
			  super.onResume();
              // Resuming refreshes createdAtMillis, the same stamp that onCreate sets.
              PhoneService.createdAtMillis = Engine.nowMillis();
              if (PhoneService.chatVisible) PhoneService.contactsObserved = true;

			  AppCore.getLogger().logEvent("EVENT, splashscreen resumed", 5);
		   }
		   catch (Throwable ex)
		   {
		        AppCore.getLogger().logError(2, "splashscreen resume", ex);
		   }
		} 	
    
    @Override
    public void onStop() 
    {
       try {
           super.onStop();
            if (PhoneService.chatVisible) PhoneService.contactsObserved = false;
		   AppCore.getLogger().logEvent("EVENT, splashscreen stopped", 5);
       }
       catch (Throwable ex)
       {
            AppCore.getLogger().logError(2, "splashscreen stop", ex);
       }
    }
 

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Trimming is forwarded to PhoneService only when its instance exists, tagged with this
        // screen's name.
        PhoneService ps = PhoneService.instance;
        if (ps != null) {
            ps.handleTrimMemory(level, "splashscreen");
        }
    }

	@Override
   public void onConfigurationChanged(Configuration config)
   {
      try {  
         super.onConfigurationChanged(config);
      }
      catch (Throwable ex)
      {
            AppCore.getLogger().logError(2, "splashscreen onConfigurationChanged", ex);
      }
   }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Back is consumed and only logged, so the user cannot dismiss the splash; the code's
            // own finish calls, on the timer or on an error, close it.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
				AppCore.getLogger().logEvent("EVENT, splashscreen KEYCODE_BACK dismissed", 5);
				return true;
			}
		    return super.onKeyDown(keyCode, event);
		}
		catch (Throwable ex)
        {
            AppCore.getLogger().logError(2, "splashscreen onKeyDown", ex);
        }
        // Reached only when the handling above throws, and the key is then reported as unhandled.
        return false;
	}

    @Override
    public void onUserInteraction() {
        try {
            // Every touch or key records the time in PhoneService.lastFlagTime as the latest user
            // activity.
            PhoneService.lastFlagTime = Engine.nowMillis();
        } catch (Throwable ex) {
            AppCore.getLogger().logError(3, "splashscreen onUserInteraction", ex);
        }
    }


} //class SplashScreen
