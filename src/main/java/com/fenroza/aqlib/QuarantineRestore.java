/*
 * Asks the user whether to disable again every app listed in the external quarantine file. Yes
 * reads those packages through Quarantine.getPackages and passes them to Freezer.work with
 * ACTION_DISABLE. When Freezer.handleErrorMessage returns false, it then opens Main with extra
 * Default set to 1. No rewrites both quarantine files from the apps disabled right now. It then
 * relaunches this app's launch intent with NoAutoQuarantine set and closes the screen.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/* -------------------------------------------------------------------------- */
public class QuarantineRestore extends Activity
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Window features must be requested before setContentView, so this line has to come before
		// the layout is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		super.onCreate( savedInstanceState );
		setContentView( R.layout.qua_restore );

		View panel = findViewById( R.id.view_panel );
		if ( panel != null )
		{
			TextView textInfo = (TextView) panel.findViewById( R.id.info_text );
			if ( textInfo != null )
			{
				textInfo.setText( R.string.restore_instructions );
			}
		}
		
		// are you sure? -> yes
		Button buttonYes = (Button) findViewById( R.id.buttonYes );
		if ( buttonYes != null )
		{
			buttonYes.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					// get locked apps from external storage
					Quarantine qua = new Quarantine();
					ArrayList<String> packages = qua.getPackages( getApplicationContext() );

					// freeze ALL apps listed there
					freeze( packages );
				}
			});
		}

		// are you sure? -> no
		Button buttonNo = (Button) findViewById( R.id.buttonNo );
		if ( buttonNo != null )
		{
			buttonNo.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					// create new local file based on currently locked apps
					Quarantine qua = new Quarantine();
					// Rewrites both copies from current device state. Because the internal copy
					// now exists, a later check returns false.
					qua.refresh( QuarantineRestore.this );
					
					// restart the app
					Context context = QuarantineRestore.this;
					Bundle b = new Bundle();
					// Passed to the relaunched activity as an extra so it can see that this path
					// was taken.
					b.putBoolean( "NoAutoQuarantine", true );
					PackageManager pm = context.getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage( context.getPackageName() );
					intent.putExtras( b );
					context.startActivity( intent );
					
					finish();
				}
			});
		}
	}

	/* ---------------------------------------------------------------------- */
	private void freeze( ArrayList<String> packages )
	{
		Freezer.work( this, packages, Freezer.ACTION_DISABLE, 0, new Freezer.FreezerListener()
		{
			// A wrong-password callback is accepted but does nothing on this screen.
			public void OnWrongPassword() {}
			
			public void OnFinished( int errorCode )
            {
				// Main is started only when handleErrorMessage returns false for the reported
				// code; otherwise this screen stays open.
				if ( !Freezer.handleErrorMessage( QuarantineRestore.this, errorCode, true ) )
				{
					Intent intent = new Intent( QuarantineRestore.this, Main.class );
					intent.putExtra( "Default", 1 );
					startActivity( intent );
					
					finish();
				}
            }
		});
	}
}
