/*
 * Shows two buttons that pass their clicks to the hosting activity, which must implement the
 * nested listener interface. onAttach casts the activity to that interface and keeps it, then
 * onCreateView inflates the layout and wires each button to one listener method, so clicks depend
 * on onAttach having run first.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ToggleButtonFragment extends Fragment {
    static final String TAG = "ToggleButtonFragment";
    
    /**
     * Set in onAttach and never cleared here, so the click handlers call whichever activity
     * attached last.
     */
    private OnToggleButtonListener mListener;

    public interface OnToggleButtonListener {
        public void onEnableAll();
        public void onDisableAll();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	mListener = (OnToggleButtonListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's description so a host lacking the interface fails at
            // attach time rather than on a click.
            throw new ClassCastException(activity.toString() + " must implement OnToggleButtonListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.toggle_buttons, container, false);
        
        Button btnEnableAll = (Button)v.findViewById(R.id.buttonEnableAll);
        btnEnableAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mListener.onEnableAll();
            }
        });
        
        Button btnDisableAll = (Button)v.findViewById(R.id.buttonDisableAll);
        btnDisableAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mListener.onDisableAll();
            }
        });

        return v;
    }
}
