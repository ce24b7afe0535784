/*
 * Edits the title of one favourite. The URL and TITOL extras fill the form; Accept returns the
 * edited title and the unchanged URL with RETURN_SAVE_PREFERIT, and Cancel returns
 * RETURN_CANCEL_PREFERIT. A PubliView runs at the bottom, and its AppParams callbacks reach
 * onHandle. They are posted through AppHandler and acted on in refresh(Bundle) on the main thread.
 */
package com.garralia.titani;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cat.lib.utils.StringUtils;

import com.jalvotra.mypubli.jdk.AppParams;
import com.jalvotra.mypubli.jdk.PubliInterface;
import com.jalvotra.mypubli.jdk.PubliView;

/* Edició del títol d'un preferit
 * */

public class TitolPreferitActivity extends Activity implements AppActivity, PubliInterface {
	private EditText titolText = null;
	private Button btnAccept = null;
	private Button btnCancel = null;
	private TitolPreferitActivity activity = null;
	private AppParams appParams = null;
	private PubliView myPubliView = null;
	private AppHandler handler = null;
	/**
	 * Kept from the intent and returned unchanged on accept; only the title is editable.
	 */
	private String url = null;
	private String titol = null;
	/**
	 * True between onResume and onPause; reported through isInFront.
	 */
	private boolean appFocused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_titol_preferit);

        activity = this;

        // Either extra may be absent from the intent, which leaves the field null.
        url = getIntent().getStringExtra("URL");
        titol = getIntent().getStringExtra("TITOL");

        titolText = (EditText)findViewById(R.id.titolText);
        btnAccept = (Button)findViewById(R.id.btnAccept);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        
    	appParams = new AppParams(this, getPackageName());

    	LinearLayout pubSurface = (LinearLayout) findViewById(R.id.publicitatSurfaceBottom);
		myPubliView = new PubliView(appParams);
		pubSurface.addView(myPubliView);
		myPubliView.start();

        // Created on the main thread during onCreate, so posted messages run refresh(Bundle)
        // there.
        handler = new AppHandler(this);

        // Calls the no-argument refresh, which fills the field and wires the buttons, not
        // refresh(Bundle).
        refresh();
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
			// Back returns RESULT_OK, unlike accept or cancel.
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
    	// Posting makes the action run on the handler's thread whichever thread calls; value is
    	// added only when StringUtils.isNotEmpty accepts it.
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
    
    private void refresh() {
    	titolText.setText(titol);
    	
    	btnAccept.setOnClickListener(new Button.OnClickListener(){ 
        	public void onClick(View v){
    			Intent intent = new Intent();

    			// The field is read at click time, so this returns whatever was typed, possibly an
    			// empty string.
    			intent.putExtra("TITOL", titolText.getText().toString());
    			intent.putExtra("URL", url);
    			// RETURN_SAVE_PREFERIT returns the edited title together with its URL.
    			setResult(MainActivity.RETURN_SAVE_PREFERIT, intent);
    			finish();
        	}
        });

    	btnCancel.setOnClickListener(new Button.OnClickListener(){ 
        	public void onClick(View v){
    			Intent intent = new Intent();
    			// RETURN_CANCEL_PREFERIT means cancel and carries no extras.
    			setResult(MainActivity.RETURN_CANCEL_PREFERIT, intent);
    			finish();
        	}
        });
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
