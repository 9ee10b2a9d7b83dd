/*
 * Keeps a record of the apps whose enabled setting is disabled, either disabled outright or
 * disabled by the user, in a file named quarantine. One copy sits under Tools.getDefaultPath and
 * another in the app's external files directory. refresh rebuilds the in-memory list from the
 * package manager, then update writes it to both copies as "label;package" lines. check returns
 * true only when the internal copy is absent and the external copy exists. getPackages reads
 * package names from the external copy, and query looks up a label in the internal copy.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/* -------------------------------------------------------------------------- */
public class Quarantine
{
	/* ---------------------------------------------------------------------- */
	static final String TAG = "Quarantine";
	/**
	 * The same file name is used in both locations, so the two copies differ only by directory.
	 */
	private static final String QUA_FILE = "quarantine";

	/**
	 * Filled only by refresh and read only by update, so a write with no earlier refresh produces
	 * an empty file.
	 */
	private ArrayList<QuarantineEntry> qua_list;

	/* ---------------------------------------------------------------------- */
	public Quarantine()
	{
		qua_list = new ArrayList<QuarantineEntry>();
	}

	/* ---------------------------------------------------------------------- */
	public boolean check( Context context )
	{
		File qua_local = new File( Tools.getDefaultPath( context ), QUA_FILE );
		// An existing internal file gives false whatever the external storage holds; only when it
		// is missing does the external file decide the result.
		return (qua_local.isFile() )? false: checkExternalStorage(context);
	}
	
	/* ---------------------------------------------------------------------- */
	private boolean checkExternalStorage( Context context )
	{
		boolean result = false;
		// getExternalFilesDir returns null when shared storage is unavailable, which counts as no
		// external copy.
		File ext_dir = context.getExternalFilesDir( null );
		if ( ext_dir != null )
		{
			File qua_ext = new File( ext_dir, QUA_FILE );
			if ( qua_ext.isFile() )
			{
				result = true;
			}
		}
		return result;
	}
	
	/* ---------------------------------------------------------------------- */
	public boolean refresh( Context context )
	{
		boolean result = true;
		// Cleared first so that repeated refresh calls do not add duplicate entries.
		qua_list.clear();

		PackageManager pm = context.getPackageManager();
		List<PackageInfo> apps = pm.getInstalledPackages( 0 );

		for( int i = 0; i < apps.size(); i++ )
		{
			PackageInfo packageInfo = apps.get(i);

			// The calling app is never recorded, even if its own state were disabled.
			if ( !packageInfo.packageName.equals( context.getPackageName() ) )
			{
				boolean isLockedApp = false;

				try
				{
					// Throws for a package that no longer exists; the empty catch leaves
					// isLockedApp false, so such apps are skipped. DEFAULT and ENABLED states are
					// not recorded either.
					int componentState = pm.getApplicationEnabledSetting( packageInfo.packageName );
					isLockedApp = componentState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
							   	|| componentState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
				}
				catch ( Exception ex )
				{
				}

				if(isLockedApp)
				{
					qua_list.add( new QuarantineEntry( packageInfo.applicationInfo.loadLabel( pm ).toString(), packageInfo.packageName ) );
				}
			}
		}
		
		// update internal storage
    	File qua_local = new File( Tools.getDefaultPath( context ), QUA_FILE );
    	// Internal storage is written first, and the external copy only if that succeeded. A
    	// missing external directory makes the whole call return false even though the internal
    	// file was written.
    	result = update( context, qua_local );

		// update external storage (if available)
		if ( result )
		{
			File ext_dir = context.getExternalFilesDir( null );
			if ( ext_dir == null )
				result = false;
			else
	        {
	        	File qua_ext = new File( ext_dir, QUA_FILE );
	        	result = update( context, qua_ext );
	        }
		}

		return result;
	}

	/* ---------------------------------------------------------------------- */
	private boolean update( Context context, File qua_file )
	{
		boolean result = false;
		FileOutputStream outputStream = null;
		try
		{
			// Opening the stream truncates any existing file, so each update fully replaces the
			// previous list. An empty list leaves an empty file and still returns true.
			outputStream = new FileOutputStream( qua_file );

			for( int i = 0; i < qua_list.size(); i++ )
			{
				// Example: label Camera with package com.x.cam is written as "Camera;com.x.cam"
				// followed by a newline. Readers take field 0 as the label and field 1 as the
				// package.
				String line = qua_list.get(i).Name + ";" + qua_list.get(i).PackageName + "\n";
				outputStream.write( line.getBytes() );
			}

			outputStream.flush();
			outputStream.close();

			result = true;
		}
		catch ( FileNotFoundException e ) {}
		catch ( IOException e ) { try { outputStream.close(); } catch ( IOException e2 ) {} }

		return result;
	}
	
	/* ---------------------------------------------------------------------- */
	private String[] read_lines( File file )
	{
		// Returned unchanged when the file is missing or reading fails, giving callers zero lines.
		String[] result = new String[0];

		String str = "";
		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(file);
			BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, "UTF-8") );
			
			int c;
			// Reads one character at a time until read returns -1 at end of stream, appending each
			// to str.
			while ( (c = reader.read() ) != -1)
			{
				str += (char) c;
			}
			
			inputStream.close();
		}
		catch ( FileNotFoundException e ) {	return result; }
		catch ( IOException e ) { try { inputStream.close(); } catch ( IOException e2 ) {} return result; }

		// split drops trailing empty strings, so a final newline adds no line. An empty file still
		// yields one empty string, which callers skip because it has no ';'.
		result = str.split("\n");
		return result;
	}

	/* ---------------------------------------------------------------------- */
	private ArrayList<String> read_packages( File file )
	{
		ArrayList<String> packages = new ArrayList<String>();
		
		for ( String line : read_lines( file ) )
		{
			String parts[] = line.split(";");
			// Lines with fewer than two ';'-separated fields are ignored rather than causing an
			// index error.
			if ( parts.length > 1 )
			{
				packages.add( parts[1] );
			}
		}

		return packages;
	}

	/* ---------------------------------------------------------------------- */
	public ArrayList<String> getPackages( Context context )
	{
		// only external storage
    	File qua_ext = new File( context.getExternalFilesDir(null), QUA_FILE );
		return read_packages( qua_ext );
	}

	/* ---------------------------------------------------------------------- */
	public String query( Context context, String packageName )
	{
		// only internal storage
    	File qua_local = new File( Tools.getDefaultPath( context ), QUA_FILE );
		// Returns the label of the first line whose package field matches. It returns null when
		// the file is absent or nothing matches.
		if ( qua_local.isFile() )
		{
			for ( String line : read_lines( qua_local ) )
			{
				String parts[] = line.split(";");
				if ( parts.length > 1 )
				{
					if ( parts[1].equals( packageName ) )
					{
						return parts[0];
					}
				}
			}
		}

		return null;
	}
}
