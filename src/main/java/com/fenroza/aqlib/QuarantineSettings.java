/*
 * Stores a fixed set of integer option flags in a small binary file in the app's external files
 * directory and loads them back. Save writes each field as one byte in a fixed order. Restore
 * first resets every field to its default, then reads the bytes back in that same order and falls
 * back to defaults for bytes the file lacks. Both methods report success as a boolean instead of
 * throwing, so the two field orders must stay identical for values to land in the right fields.
 */
package com.fenroza.aqlib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class QuarantineSettings
{
    /* ---------------------------------------------------------------------- */
    public int value_AutoQuarantine_Old;
	/**
	 * Each flag is persisted as a single byte, so only its low 8 bits survive a save and reload,
	 * e.g. 300 is written as 300 & 0xFF = 44 and restored as 44.
	 */
	public int value_Confirm;
	public int value_AppFilter;
	public int value_AutoQuarantineUpdates;
	public int value_DetectUpdates;

	public int value_HideSystemServices;
	
  	public int value_ShowDetails;
   	public int value_WidgetDirectLaunch;
   	public int value_ForceLauncherRestart;
   	public int value_WidgetTransparentBackground;
   	public int value_WidgetLabelVisibility;
   	public int value_WidgetIconVisibility;
   	public int value_WidgetNotifications;
   	public int value_WidgetNotificationsActiveOnly;
	
    /* ---------------------------------------------------------------------- */
    static final String TAG = "QuarantineSettings";
    /**
     * File name inside the directory returned by getExternalFilesDir(null), shared by Save and
     * Restore.
     */
    private static final String QUA_SETTINGS = "qua_settings";

    /**
     * Defaults are applied by Restore both before reading and again for any field whose byte is
     * missing from the file.
     */
    private static final int default_HideSystemServices = 1;
    private static final int default_AutoQuarantine = 1;
    private static final int default_Confirm = 1;
    private static final int default_AppFilter = 0;
    private static final int default_AutoQuarantineUpdates = 0;
    private static final int default_ShowDetails = 0;
    private static final int default_WidgetDirectLaunch = 1;
    private static final int default_ForceLauncherRestart = 0;
    private static final int default_WidgetTransparentBackground = 1;
    private static final int default_WidgetLabelVisibility = 1;
    private static final int default_WidgetIconVisibility = 1;
    private static final int default_WidgetNotifications = 1;
    private static final int default_WidgetNotificationsActiveOnly = 1;
    
    /* ---------------------------------------------------------------------- */
    public boolean Save( Context context )
    {
    	// Stays false when external storage is unavailable or when creating or writing the file
    	// throws.
    	boolean result = false;

    	// getExternalFilesDir returns null when shared storage is not available, and in that case
    	// nothing is written.
    	File ext_dir = context.getExternalFilesDir( null );
        if ( ext_dir != null )
        {
	        File qua_ext = new File( ext_dir, QUA_SETTINGS );
	        
	        try
	        {
				// Opening without append mode truncates any existing file, so each save replaces
				// the whole record.
				FileOutputStream outputStream = new FileOutputStream( qua_ext );

				// This write order is the file format, and Restore reads in exactly this order;
				// value_Confirm comes first even though value_AutoQuarantine_Old is declared
				// first.
				outputStream.write(value_Confirm);
				outputStream.write(value_AutoQuarantine_Old);
				outputStream.write(value_AppFilter);
				outputStream.write(value_AutoQuarantineUpdates);
				outputStream.write(value_HideSystemServices);
				outputStream.write(value_ShowDetails);
				outputStream.write(value_WidgetDirectLaunch);
				outputStream.write(value_ForceLauncherRestart);
				outputStream.write(value_WidgetTransparentBackground);
				outputStream.write(value_WidgetLabelVisibility);
				outputStream.write(value_WidgetIconVisibility);
				outputStream.write(value_WidgetNotifications);
				outputStream.write(value_WidgetNotificationsActiveOnly);
				
				outputStream.flush();
				outputStream.close();

				result = true;
			}
	        catch ( FileNotFoundException e ) {}
			catch ( IOException e ) {}
        }
        
       	return result;
    }

    /* ---------------------------------------------------------------------- */
    public boolean Restore( Context context )
    {
    	boolean result = false;

    	// Defaults are set before any I/O, so a missing directory or file still leaves every field
    	// with a usable value, even though false is returned.
    	value_AutoQuarantine_Old = default_AutoQuarantine;
        value_Confirm = default_Confirm;
        value_AppFilter = default_AppFilter;
        value_AutoQuarantineUpdates = default_AutoQuarantineUpdates;
        value_HideSystemServices = default_HideSystemServices;
        value_ShowDetails = default_ShowDetails;
        value_WidgetDirectLaunch = default_WidgetDirectLaunch;
        value_ForceLauncherRestart = default_ForceLauncherRestart;
        value_WidgetTransparentBackground = default_WidgetTransparentBackground;
        value_WidgetLabelVisibility = default_WidgetLabelVisibility;
        value_WidgetIconVisibility = default_WidgetIconVisibility;
        value_WidgetNotifications = default_WidgetNotifications;
        value_WidgetNotificationsActiveOnly = default_WidgetNotificationsActiveOnly;
    	
        File ext_dir = context.getExternalFilesDir( null );
        if ( ext_dir != null )
        {
	        File qua_ext = new File( ext_dir, QUA_SETTINGS );
	        try
	        {
				FileInputStream inputStream = new FileInputStream( qua_ext );
				
				// read() returns -1 once the end of the file is reached, so a file holding fewer
				// bytes than there are fields, e.g. only 5, leaves the remaining 8 fields at -1
				// until the checks below.
				value_Confirm = inputStream.read();
				value_AutoQuarantine_Old = inputStream.read();
				value_AppFilter = inputStream.read();
				value_AutoQuarantineUpdates = inputStream.read();
				value_HideSystemServices = inputStream.read();
				value_ShowDetails = inputStream.read();
				value_WidgetDirectLaunch = inputStream.read();
				value_ForceLauncherRestart = inputStream.read();
				value_WidgetTransparentBackground = inputStream.read();
				value_WidgetLabelVisibility = inputStream.read();
				value_WidgetIconVisibility = inputStream.read();
				value_WidgetNotifications = inputStream.read();
				value_WidgetNotificationsActiveOnly = inputStream.read();

				inputStream.close();
			}
	        catch ( FileNotFoundException e ) {	return result; }
			catch ( IOException e ) { return result; }
	        
			// prevent negative values on update
			if ( value_Confirm < 0 ) value_Confirm = default_Confirm;
			if ( value_AutoQuarantine_Old < 0 ) value_AutoQuarantine_Old = default_AutoQuarantine;
			if ( value_AppFilter < 0 ) value_AppFilter = default_AppFilter;
			if ( value_AutoQuarantineUpdates < 0 ) value_AutoQuarantineUpdates = default_AutoQuarantineUpdates;
			if ( value_HideSystemServices < 0 ) value_HideSystemServices = default_HideSystemServices;
			if ( value_ShowDetails < 0 ) value_ShowDetails = default_ShowDetails;
			if ( value_WidgetDirectLaunch < 0 ) value_WidgetDirectLaunch = default_WidgetDirectLaunch;
			if ( value_ForceLauncherRestart < 0 ) value_ForceLauncherRestart = default_ForceLauncherRestart;
			if ( value_WidgetTransparentBackground < 0 ) value_WidgetTransparentBackground = default_WidgetTransparentBackground;
			if ( value_WidgetLabelVisibility < 0 ) value_WidgetLabelVisibility = default_WidgetLabelVisibility;
			if ( value_WidgetIconVisibility < 0 ) value_WidgetIconVisibility = default_WidgetIconVisibility;
			if ( value_WidgetNotifications < 0 ) value_WidgetNotifications = default_WidgetNotifications;
			if ( value_WidgetNotificationsActiveOnly < 0 ) value_WidgetNotificationsActiveOnly = default_WidgetNotificationsActiveOnly;

           	// True even when the file was short, because the missing bytes were replaced with
           	// defaults above.
           	result = true;
        }
        
    	// False means no file was read, or reading failed, but the fields are still filled in.
    	return result;
    }
}
