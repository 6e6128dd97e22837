/*
 * Full-screen splash shown in portrait without a title bar; tapping the image finishes it,
 * uncovering the activity that launched it.
 */
package com.pelronix.servicetime;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

public class Splash extends Activity 
{
	Context ctx = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	    {                
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.splash);
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	        ImageButton mBut = (ImageButton)findViewById(R.id.splashimage);
	        mBut.requestFocus();
	        mBut.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View view) 
	            {
	            	cleanUp();
	            }          
	        });
	    } 
	
	 @Override
	 public void onDestroy() 
	 {
	 super.onDestroy();
	    }
	 
	 public void cleanUp()
	    {
		 finish();
	    }
}
