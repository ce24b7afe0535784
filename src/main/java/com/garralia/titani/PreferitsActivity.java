/*
 * Lists favourites passed in through the URLS and TITOLS string-array extras, one inflated row per
 * entry, with a PubliView at the bottom. Tapping a row returns its address to MainActivity with
 * RETURN_PREFERIT. Callbacks from AppParams arrive in onHandle and are posted through AppHandler.
 * They are then handled in refresh(Bundle) on the main thread, which can initialise AppParams or
 * close the screen.
 */
package com.garralia.titani;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cat.lib.utils.StringUtils;

import com.jalvotra.mypubli.jdk.AppParams;
import com.jalvotra.mypubli.jdk.PubliInterface;
import com.jalvotra.mypubli.jdk.PubliView;

/* Llista dels preferits
 * */

public class PreferitsActivity extends Activity implements AppActivity, PubliInterface {
	private LinearLayout surface = null;
	private PreferitsActivity activity = null;
	private AppParams appParams = null;
	private PubliView myPubliView = null;
	private AppHandler handler = null;
	private String[] urlsTABLE = null;
	private String[] titolsTABLE = null;
	/**
	 * True between onResume and onPause; reported through isInFront.
	 */
	private boolean appFocused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preferits);

        activity = this;

        urlsTABLE = getIntent().getStringArrayExtra("URLS");
        titolsTABLE = getIntent().getStringArrayExtra("TITOLS");
        
    	appParams = new AppParams(this, getPackageName());

    	surface = (LinearLayout)findViewById(R.id.surface);

    	LinearLayout pubSurface = (LinearLayout) findViewById(R.id.publicitatSurfaceBottom);
		// Started here and freed in onDestroy.
		myPubliView = new PubliView(appParams);
		pubSurface.addView(myPubliView);
		myPubliView.start();

        // Created on the main thread during onCreate, so messages posted to it run refresh(Bundle)
        // there.
        handler = new AppHandler(this);
    	
    	refreshPreferits();
    }

	@Override
	public void onResume() {
		super.onResume();
		appFocused = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		appFocused = false;
	}

	@Override
	public boolean isInFront() {
		return appFocused;
	}

	@Override
	public void onDestroy() {
		if (myPubliView != null) {
			myPubliView.free();
		}
		// The view is freed before super.onDestroy; System.gc is only a request to the runtime.
		System.gc();
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

		boolean res = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns RESULT_OK with no URL, unlike a click, which returns RETURN_PREFERIT.
			setResult(Activity.RESULT_OK);
			finish();
         }
         else {
         	res = super.onKeyDown(keyCode, event);
         }
         return res;
    }

	@Override
	public void finish() {
		super.finish();
	}

    @Override
    public void onHandle(AppParams sender, String action, String value) {
    	// Posting rather than acting directly makes the action run on the handler's thread
    	// whichever thread calls; value is added only when StringUtils.isNotEmpty accepts it.
    	Message message = handler.obtainMessage();
   		Bundle bundle = new Bundle();
   		bundle.putString("action", action);
   		if (StringUtils.isNotEmpty(value)) {
   			bundle.putString("value", value);
   		}
   		message.setData(bundle);
   		handler.sendMessage(message);
    }
	
    @Override
    public void needUpgrade() {
    	
    }

    @Override
    public void newPackage(String packageName) {
    	
    }
    
    private void refreshPreferits() {
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		int cont1;

		// Row i pairs urlsTABLE[i] with titolsTABLE[i]; the URL array sets how many rows are
		// built.
		for (cont1 = 0; cont1 < urlsTABLE.length; cont1++) {
			// Final copy of the counter so the click listener can capture this row's index.
			final int index = cont1;
			
			// With attachToRoot true, the row is appended to surface and surface is returned, so
			// the row's views are looked up by id afterwards.
			inflater.inflate(R.layout.preferit, surface, true);
			TextView preferitTitle = (TextView)findViewById(R.id.preferitTitle);
			preferitTitle.setText(titolsTABLE[cont1]);
		    // findViewById returns the first match, so the id is reset to 0 to stop the next pass
		    // from finding this row again; on the second pass only the new row still has
		    // R.id.preferitTitle.
		    preferitTitle.setId(0);

			TextView preferitUrl = (TextView)findViewById(R.id.preferitUrl);
			preferitUrl.setText(urlsTABLE[cont1]);
		    preferitUrl.setId(0);

			final LinearLayout preferitSurface = (LinearLayout)findViewById(R.id.preferitSurface);
			preferitSurface.setOnClickListener(
	            new View.OnClickListener(){ 
	            	public void onClick(View v){
	            		// Tints the tapped row before the result is set and the screen closes.
	            		preferitSurface.setBackgroundColor(Color.argb(68, 85, 0, 170));
	        			Intent intent = new Intent();
	        			intent.putExtra("URL", urlsTABLE[index]);
	        			// RETURN_PREFERIT carries the chosen address under "URL".
	        			setResult(MainActivity.RETURN_PREFERIT, intent);
	        			finish();
	            	}
	            }
	        );
			// Same reset as for the title, so the next row gets its own listener.
			preferitSurface.setId(0);
		}
    }

	@Override
	public void refresh(Bundle bundle) {
		String bundleAction = null;
		
		if (bundle != null) {
			bundleAction = bundle.getString("action");
		}

		if (bundleAction != null) {
			// Both checks run on every message; a Bundle without "action", or with an unknown
			// action, does nothing.
			if (bundleAction.equals("INIT_PUBLICITAT")) {
				appParams.initPublicitat();
			}
			
			if (bundleAction.equals("INTERTITIAL_COMPLITED")) {
				finish();
			}
		}
	}
}
