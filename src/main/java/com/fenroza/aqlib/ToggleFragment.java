/*
 * Shows one app's name, icon and lock toggle, and locks or unlocks that app through Freezer. The
 * host activity must implement OnToggleListener, and setData must supply the package before the
 * fragment resumes, because refresh reads mPackageName. While the fragment is started, a
 * package-changed receiver redraws the row whenever this package changes. Tapping the name or icon
 * launches the app when it is unlocked, and otherwise toggles it with FLAG_LAUNCH. The toggle
 * image switches state without that flag.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ToggleFragment extends Fragment {
    static final String TAG = "ToggleFragment";

    /**
     * Taken from the host in onAttach and told the result of a Freezer run, unless
     * handleErrorMessage has already dealt with the error code.
     */
    private OnToggleListener mListener;

    public interface OnToggleListener {
        public void onFinished(boolean successful);
    }

    private String mPackageName;
    /**
     * True when the app's enabled setting is DISABLED or DISABLED_USER. It chooses the toggle
     * image, the Freezer action and what a name or icon tap does.
     */
    private boolean mIsLocked;
    private View mLayout;
    /**
     * Only stored by setData and returned by getFinishAfterToggle in this class.
     */
    private boolean mFinishAfterToggle = false;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	mListener = (OnToggleListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnToggleListener");
        }
    }
    
    public boolean getFinishAfterToggle() {
    	return mFinishAfterToggle;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflate the layout for this fragment
        mLayout = inflater.inflate(R.layout.toggle_list_entry, container, false);
       
        return mLayout;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        
        // Registered in onStart and unregistered in onStop, so each registration is paired with
        // exactly one removal.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        getActivity().registerReceiver(
                    mPackageChangedReceiver, 
                    filter);
    }
    
	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mPackageChangedReceiver);
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	refresh();
    }
    
    private void refresh() {
    	PackageManager pm = getActivity().getPackageManager();
    	try {
    		// If the package is not installed, NameNotFoundException leaves the row, its listeners
    		// and mIsLocked as they were.
    		ApplicationInfo applicationInfo = pm.getApplicationInfo(mPackageName, 0);
    		
    		int state = pm.getApplicationEnabledSetting(mPackageName);
    		// ENABLED and DEFAULT both count as unlocked.
    		mIsLocked = state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    		
    		TextView tvname = (TextView)mLayout.findViewById(R.id.textName);
        	tvname.setText(applicationInfo.loadLabel(pm).toString());
        	tvname.setOnClickListener(onClickListener);
        	
        	ImageView imicon = (ImageView)mLayout.findViewById(R.id.imgIcon);
        	imicon.setImageDrawable(applicationInfo.loadIcon(pm));
        	imicon.setOnClickListener(onClickListener);
        	
        	ImageView imgtoggle = (ImageView)mLayout.findViewById(R.id.imgToggle);
        	imgtoggle.setImageDrawable(getResources().getDrawable(mIsLocked ? 
        			R.drawable.widget_off : R.drawable.widget_on));
        	imgtoggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle(false);
				}
			});
    	} catch (PackageManager.NameNotFoundException e) {
    		// do nothing.
		}
    }
    
    private BroadcastReceiver mPackageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
        	Uri data = intent.getData();
            // Package broadcasts carry a "package:<name>" URI, so stripping the scheme prefix
            // leaves the bare package name to compare.
            String changedPackage = data.toString().replace("package:", "");
            if (changedPackage.equals(mPackageName)) {
            	refresh();
            }
        }
          };
    
    public void setData(String packageName, boolean finishAfterToggle) {
    	mPackageName = packageName;
    	mFinishAfterToggle = finishAfterToggle;
    }
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!mIsLocked) {
				if(Tools.launchPackage(getActivity(), mPackageName)) {
					getActivity().finish();
				}
			} else {
				toggle(true);
			}
		}
	};
    
    private void toggle(boolean isTouched) {
    	ArrayList<String> lst = new ArrayList<String>();
    	lst.add(mPackageName);
    	// Locked apps get enabled and unlocked apps get disabled; FLAG_LAUNCH is added only when
    	// the tap came from the name or icon.
    	int action = mIsLocked ? Freezer.ACTION_ENABLE : Freezer.ACTION_DISABLE;
		int flags = Freezer.FLAG_WIDGET;
		if (isTouched)
			flags |= Freezer.FLAG_LAUNCH;

    	Freezer.work(getActivity(), lst, action, flags, new Freezer.FreezerListener() {
			
			@Override
			public void OnFinished(int errorCode) {
				// getActivity is null once the fragment is detached; refreshing then would fail on
				// getPackageManager.
				if (getActivity() != null) {
					// show the state the work has left
					refresh();
					if (!Freezer.handleErrorMessage(getActivity(), errorCode, true)) {
						mListener.onFinished(errorCode == Freezer.ERROR_NONE);
					}
				}
			}
			
			@Override
			public void OnWrongPassword() {
				if (getActivity() != null)
					refresh();
			}
		});
	
    	// The image flips at once after work is started. The refresh calls in both callbacks then
    	// redraw the row from the package manager, so a failure or wrong password restores the
    	// real state.
    	mIsLocked = !mIsLocked;
    	ImageView imgtoggle = (ImageView)mLayout.findViewById(R.id.imgToggle);
    	imgtoggle.setImageDrawable(getResources().getDrawable(mIsLocked ? 
    			R.drawable.widget_off : R.drawable.widget_on));
    }
    
}
