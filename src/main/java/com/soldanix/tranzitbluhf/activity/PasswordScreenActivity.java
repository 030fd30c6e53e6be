/*
 * Takes a numeric password from the soft keyboard and either sets a new lock password or checks an
 * existing one. With no stored password, a first entry of 3 or more digits is held, and a second
 * entry must match it before it is saved; otherwise the entry is compared with the stored value.
 * On a match the screen closes and ScanScreenActivity's static switch button and overlay view are
 * set to the lock or unlock state. The password lives under key "lock" in a private preferences
 * file, and getLockPwd must run before saveLockPwd because it creates the shared editor.
 */
package com.soldanix.tranzitbluhf.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soldanix.tranzitbluhf.R;

public class PasswordScreenActivity extends Activity implements View.OnClickListener{
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.passwordscreen);
		
		// The result is set to cancelled here and is not changed anywhere else in this class, so a
		// caller sees RESULT_CANCELED even after a correct entry.
		setResult(RESULT_CANCELED);
		
		sc=new ScanScreenActivity();		
		initializeViews();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		EditText eT = findViewById(R.id.passwordId);
		eT.setInputType(InputType.TYPE_CLASS_NUMBER);
		eT.setTransformationMethod(PasswordTransformationMethod.getInstance());
				
		pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {	
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false;
			
			                // Only the Done action runs the check; returning false for other
			                // actions leaves them to the default editor handling.
			                if (actionId == EditorInfo.IME_ACTION_DONE) {
			               
			                	onClick();
			                    handled = true;
			                }
			                return handled;
			}

			});							
							
	}
	
	
	@Override
	public void onClick(View v) {				
	}
	void initializeViews(){
		
		
		pwd=findViewById(R.id.passwordId);
		pwd.setFocusable(true);
		pwd.setFocusableInTouchMode(true);	
								
	}
	
	
	public static String pwdStr="";	
	EditText pwd;	
	ScanScreenActivity sc;
	
	View viewToLoad;
	/**
	 * True between the first entry and its retype, and it makes the comparison use pwdStr instead
	 * of the stored password.
	 */
	boolean retypePWD=false;
	
	
	public void onClick() {		
		
		Resources r=getResources();
		int imgId;
		String resName;		
		Log.v("--- PWD ---", "password entered");
		
		// On first use with no stored password, 3 or more characters are kept and the field asks
		// for the entry again; they are saved only when the second entry matches.
		if(getLockPwd(this).equals("") && !retypePWD){			// if password empty first time enter password
			if(pwd.getText().toString().length()>= 3){
				pwdStr=pwd.getText().toString();
				pwd.setText("");
				pwd.setHint(getResources().getString(R.string.retypepwd));
				retypePWD=true;
			}
			else{
				Toast.makeText(this, getResources().getString(R.string.pwdmin3), Toast.LENGTH_SHORT).show();
			}
		}
		else 
				
	    if((retypePWD ? pwdStr : getLockPwd(this)).equals(pwd.getText().toString())){
	    	
				finish();
				// A confirmed new password is saved, the lock image is shown and the overlay is
				// made visible.
				if(retypePWD){
					saveLockPwd(pwdStr);
					 resName="lock";					   
					   // Looks up the drawable by name under the app's resource package, as
					   // ScanScreenActivity does.
					   imgId=r.getIdentifier(resName, "drawable", "com.tranzitbluhf");					
					   ScanScreenActivity.switchBtn.setBackgroundResource(imgId);
					   ScanScreenActivity.transparentView.setVisibility(View.VISIBLE);
					   // Cleared so that the next entry is checked against the stored password.
					   retypePWD=false;
				}
				else{
					  resName="unlock";
					  imgId=r.getIdentifier(resName, "drawable", "com.tranzitbluhf");					
					  ScanScreenActivity.switchBtn.setBackgroundResource(imgId);
					  ScanScreenActivity.transparentView.setVisibility(View.GONE);
				}
						
		}
		else
			Toast.makeText(this, getResources().getString(R.string.pwdnotmatch), Toast.LENGTH_SHORT).show();
				
		
		
	}	
	
	
	
	private static final String APP_LOCK_PREFS = "com.dorvaza_lock_preferences"; 
	 static SharedPreferences appSharedPrefs;
	private static SharedPreferences.Editor prefsEditor;
	public static String getLockPwd(Context ctx) {
		appSharedPrefs = ctx.getSharedPreferences(APP_LOCK_PREFS,
				Activity.MODE_PRIVATE);
		prefsEditor = appSharedPrefs.edit();
		
		String lockText = "";
		try {
			if (appSharedPrefs.getString("lock", "" ) == null) {
				lockText = "";
			} else {
				lockText = appSharedPrefs.getString("lock", "");
			}
		} catch (NullPointerException e) {
			return lockText;
		}
		return lockText;
	}

	/**
	 * Writes through the editor that the last getLockPwd call created; commit writes
	 * synchronously.
	 */
	public static void saveLockPwd(String text) {
		prefsEditor.putString("lock", text);
		prefsEditor.commit();

	}
	
		
}
