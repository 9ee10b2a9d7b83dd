/*
 * Shows a checkable list of app packages, taken from the host activity's package cache, in one of
 * three views. The fragment's numeric tag picks the view: mode 3 is the lock list, mode 4 is the
 * quarantine list, and a positive group id selects the group view. refreshSettings turns the mode
 * and the saved filter into JobSettings. refreshList then either reloads the cache through
 * RefreshListTask or goes straight to onFinishUpdateList, which refills m_Entries, restores check
 * marks and selects a first item. The host must implement OnLockListener and be a Main. Checked
 * packages go to Freezer, and the outcome is reported back through onFinished.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Iterator;

public class LockFragment extends SherlockFragment
{
    /**
     * Set in onAttach; every callback (selection, checks, refresh end, action result) goes through
     * this reference to the host activity.
     */
    private OnLockListener mListener;

    /**
     * Backing list of the adapter built by initListView. onFinishUpdateList clears and refills it
     * in place, so the existing adapter sees new contents without being replaced.
     */
    protected ArrayList<MyAppListEntry> m_Entries = new ArrayList<MyAppListEntry>();
    /**
     * Package names to re-check after a reload. refresh() fills it from getSelectedItems, and
     * updateSelectedItems replaces it.
     */
    protected ArrayList<String> m_SelectedItems = new ArrayList<String>();
    /**
     * Filter flags passed to PackageCache.reload. They are rewritten by refreshSettings and by the
     * filter handler.
     */
    protected JobSettings m_Settings = new JobSettings();
    /**
     * 3 means lock list, 4 means quarantine list, and 0 is used when the tag is not a number. The
     * value chooses the layout, the list view id, the reload flag and the freeze action.
     */
    protected int m_currMode;
    /**
     * Above 0 means the group view is shown. Below 1 means the per-mode refresh flags are set and
     * consumed.
     */
    protected long m_currGroupId;
    /**
     * Carried in msg.arg1, not msg.what, so handleMessage switches on arg1.
     */
    final private static int MSG_FILTER = 1;
 
    // interface that a parent activity must implement in order for this Fragment to be able talk to it
    public interface OnLockListener
    {
        void onSelectedItem(MyAppListEntry item, boolean dialog);
        void onCheckedItem(MyAppListEntry item);
        void onFinishedRefresh();
        void onFinished(boolean success,ArrayList<String> files);
    }
    
    /**
     * sendMessage queues the filter choice, so the flag change and list refresh run after the
     * dialog's click handler has returned, on this handler's looper thread.
     */
    final Handler m_Handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.arg1)
            {
                case MSG_FILTER:
                {
                    // arg2 is the chosen dialog index: 0 shows all apps, 1 hides installed apps,
                    // and 2 hides system apps. Any other index leaves the flags unchanged but
                    // still refreshes. HideLockedApps is not touched, so the value set by
                    // refreshSettings for the mode stays.
                    if (msg.arg2==0) // all
                    {
                        m_Settings.HideSystemApps = false;
                        m_Settings.HideInstalledApps = false;
                    }
                    else if (msg.arg2==1)
                    {
                        m_Settings.HideSystemApps = false;
                        m_Settings.HideInstalledApps = true;
                    }
                    else if (msg.arg2==2)
                    {
                        m_Settings.HideSystemApps = true;
                        m_Settings.HideInstalledApps = false;
                    }
                    
                    Context ctx = getActivity();
                    if (ctx!=null)
                    {
                        // Sets only the apps staleness flag. refreshList reads this flag in every
                        // mode except 4, where it reads the quarantine flag instead.
                        Helper.needRefreshApps(ctx, true);
                        refreshList();
                    }

                    break;
                }
                
            }
        }
    };
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            mListener = (OnLockListener) activity;
        }
        catch (ClassCastException e)
        {
            // Rethrown with a readable message so a host activity that lacks the interface fails
            // at attach time rather than at the first callback.
            throw new ClassCastException(activity.toString() + " must implement OnLockListener");
        }
    }

    /**
     * For a non-group view, marks the current mode's cache as stale. It then derives m_Settings:
     * mode 3 maps the saved AppFilter and always hides locked apps (for example, value 2 hides
     * system apps and shows installed ones). Mode 4 uses fixed flags that hide system and
     * installed apps but show locked ones. Any other mode leaves m_Settings as it was.
     */
    private void refreshSettings()
    {
        Context ctx = getActivity();
        if (ctx!=null)
        {
            // Group views skip the staleness flags because refreshList reloads them whenever the
            // group id is positive.
            if (m_currGroupId<1)
            {
                if (m_currMode==3)
                {
                    Helper.needRefreshApps(ctx, true);
                }
                
                if (m_currMode==4)
                {
                    Helper.needRefreshQuarantine(ctx, true);
                }
            }
        }
        
        if (m_currMode==3)
        {              
            QuarantineSettings qua = new QuarantineSettings();
            qua.Restore(getActivity());
            
            if (qua.value_AppFilter==0)
            {
                m_Settings.HideSystemApps = false;
                m_Settings.HideLockedApps = true;
                m_Settings.HideInstalledApps = false;
            }
            else if (qua.value_AppFilter==1) 
            {
                m_Settings.HideSystemApps = false;
                m_Settings.HideLockedApps = true;
                m_Settings.HideInstalledApps = true;
            }
            else if (qua.value_AppFilter==2) 
            {
                m_Settings.HideSystemApps = true;
                m_Settings.HideLockedApps = true;
                m_Settings.HideInstalledApps = false;
            }
        }
        else if (m_currMode==4)
        {              
            m_Settings.HideSystemApps = true;
            m_Settings.HideLockedApps = false;
            m_Settings.HideInstalledApps = true;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Mode 0 (the group view) uses the groupview layout, whose list is bound later by
        // setGroup.
        int layout = R.layout.groupview;
        if (m_currMode==3) layout = R.layout.lock;
        else if (m_currMode==4) layout = R.layout.unlock;
        View v = inflater.inflate(layout, container, false);

        if (m_currMode>0)
        {
            refreshSettings();
            // Any positive mode other than 3 looks for listQuarantine; if the id is absent, the
            // view is null and initListView does nothing.
            ListView lv = (ListView)v.findViewById(m_currMode==3?R.id.listApps:R.id.listQuarantine);
        	initListView(lv,m_Entries);
        }

        return v;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // remember current tag
        String tag = getTag();
        try
        {
            // The tag is the mode, so tag "3" gives the lock list. A null or non-numeric tag
            // throws and falls back to mode 0.
            m_currMode = Integer.valueOf(tag);
        }
        catch (Exception e1)
        {
            m_currMode = 0;
        }
        m_currGroupId = 0;

        // fragment stays alive across rotation changes if this is set
        setRetainInstance(true);
    }

 	/**
 	 * Reads check marks from the cache's entries for the current mode and group, not from
 	 * m_Entries. It returns an empty list when detached or when the cache returns null.
 	 */
 	public ArrayList<String> getSelectedItems()
	{
		ArrayList<String> result = new ArrayList<String>(); 
		if (getActivity()!=null)
	    {
			ArrayList<MyAppListEntry> entries = ((Main)getActivity()).getPackageCache().getEntries(m_currMode,m_currGroupId);
	        if (entries!=null)
	        {
	            Iterator<MyAppListEntry> i = entries.iterator();
	            while (i.hasNext())
	            {
	                MyAppListEntry entry = i.next();
	                if (entry.Checked)
	                {
	                    result.add(entry.PackageName);
	                }
	            }
	        }
	    }
		
	    return result;
	}
	public void updateSelectedItems(ArrayList<String> items)
	{
		// Stores the caller's list by reference; onFinishUpdateList later tests membership with
		// contains on it.
		m_SelectedItems = items;
	}
 	
    /**
     * Switches to the group view and rebinds listGroupView to m_Entries after recomputing
     * m_Settings. No data is loaded here; rows appear once refreshList refills m_Entries.
     */
    public void setGroup(long groupId,int mode)
    {
        this.m_currMode = mode;
        this.m_currGroupId = groupId;
        
        // update jobsettings
        refreshSettings();

        // update list data
        ListView lvd = (ListView)getActivity().findViewById(R.id.listGroupView);
        initListView(lvd,m_Entries);
    }

    public int getCurrMode()
    {
        return m_currMode;
    }
    
    /**
     * Set when a refresh starts and cleared only at the end of onFinishUpdateList, so a second
     * call during a running reload does nothing. It is not set when the fragment is detached.
     */
    boolean isBusy = false;
    public void refreshList()
	{
    	if (!isBusy)
    	{
    		Context ctx = getActivity();
	    	if (ctx!=null)
	    	{
	    	    isBusy = true;
	    		
	    	    boolean update = Helper.getNeedRefreshApps(ctx);
	    	    // Mode 3 and mode 0 use the apps flag, and mode 4 uses the quarantine flag.
	    	    if (m_currMode==4) update = Helper.getNeedRefreshQuarantine(ctx);

                // A group view reloads on every call, whatever the flags say.
                if (update || m_currGroupId>0)
                {
                    // clear selected item on the main panel
	                mListener.onSelectedItem(null, false);
	                
	                // update our list
	    	        new RefreshListTask().execute();
                }
                else
                {
                    // The cache is still current, so the list is rebuilt synchronously from it
                    // with no progress dialog.
                    onFinishUpdateList();
                }

                // Flags are cleared as soon as the reload is started. The background task reads
                // m_Settings rather than these flags, so the next call reuses the cache unless
                // something marks it stale again.
                if (m_currGroupId<1)
                {
                    if (m_currMode==3)
                    {
                        Helper.needRefreshApps(ctx, false);
                    }
                    if (m_currMode==4)
                    {
                        Helper.needRefreshQuarantine(ctx, false);
                    }
                }
	    	}
    	}
	}

    /**
     * Runs on the UI thread, from refreshList or from onPostExecute. It copies the cache's entries
     * into m_Entries, notifies the adapter, then clears the selection and selects the first
     * non-folder entry. isBusy is reset and onFinishedRefresh is called even when detached, so a
     * refresh never stays locked.
     */
    private void onFinishUpdateList()
    {
        Context ctx = getActivity();
		if (ctx!=null)
    	{
            // read entries from the list Arraylist
	        // and restore check state
            m_Entries.clear();
	        ArrayList<MyAppListEntry> entries = ((Main)ctx).getPackageCache().getEntries(m_currMode,m_currGroupId);
	        for (MyAppListEntry b : entries)
	        {
	    	    // Only sets checks, never clears them. An entry already checked in the cache stays
	    	    // checked even when its name is missing from m_SelectedItems.
	    	    if (m_SelectedItems.contains(b.PackageName))
	    	    {
	    	    	b.Checked = true;
	    	    }
	    	    m_Entries.add(b);
	        }
	
	        ListView lv = (ListView)getActivity().findViewById(m_currMode==3?R.id.listApps:R.id.listQuarantine);
		    // The group view overrides the mode's list, with the same choice used in
		    // removeProcessedFiles and clearSelection.
		    if (m_currGroupId>0)
			{
				lv = (ListView)getActivity().findViewById(R.id.listGroupView);
			}
		    // lv is null when the chosen list is not in the activity's current layout.
		    if (lv!=null)
		    {
		    	@SuppressWarnings("unchecked")
				ArrayAdapter<MyAppListEntry> adapter = (ArrayAdapter<MyAppListEntry>)lv.getAdapter();
		    	adapter.notifyDataSetChanged();
		    }
        
            // default selection
            mListener.onSelectedItem(null, false);
            
            // The first entry that is not a folder becomes the selection. If every entry is a
            // folder or the list is empty, the null selection sent just before stays.
            if (lv!=null)
            {
	    	    @SuppressWarnings("unchecked")
			    ArrayAdapter<MyAppListEntry> adapter = (ArrayAdapter<MyAppListEntry>)lv.getAdapter();
	            for (int i=0; i<adapter.getCount(); i++)
	            {
	                MyAppListEntry info = adapter.getItem(i);
	                if (info.Type!=MyAppListEntry.TYPE_FOLDER)
	                {
	                    mListener.onSelectedItem(info, false); // choose the first item
	                    break; // make sure to break out of loop here!!
	                }
	            }
            }
        }
		
        isBusy = false;
        mListener.onFinishedRefresh();
    }

    /**
     * Removes from the adapter, and so from m_Entries, which is its backing list, each entry whose
     * package is in files. Each matched name is removed from the caller's list as well.
     */
    public void removeProcessedFiles(ArrayList<String> files)
    {
        ListView lv = (ListView)getActivity().findViewById(m_currMode==3?R.id.listApps:R.id.listQuarantine);
        if (m_currGroupId>0)
        {
            lv = (ListView)getActivity().findViewById(R.id.listGroupView);
        }
        if (lv!=null)
        {
            @SuppressWarnings("unchecked")
            ArrayAdapter<MyAppListEntry> adapter = (ArrayAdapter<MyAppListEntry>)lv.getAdapter();
            
            // remove every list entry whose package is in the given file list
            int count = adapter.getCount();
            for (int i=0; i<count; i++)
            {
                MyAppListEntry info = adapter.getItem(i);
                Iterator<String> i2 = files.iterator();
                while (i2.hasNext())
                {
                    String f = i2.next();
                    if (info.PackageName.equals(f))
                    {
                        // remove this item from the list
                        adapter.remove(info);
                        files.remove(f);
                        // After a removal the next item shifts into slot i, so i and count step
                        // back to test it. For example, with [a,b,c] and files [a,b], a is removed
                        // at 0, then b at 0, and c is kept.
                        i--;
                        count--;
                        // Breaks right after files.remove so the iterator over files is never
                        // advanced after the list changed.
                        break;
                    }
                }
            }
            
            // update ui
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Clears check marks on the displayed entries and redraws. m_SelectedItems is left as is, so a
     * reload through the filter path can re-check those packages.
     */
    public void clearSelection()
    {
        Iterator<MyAppListEntry> i = m_Entries.iterator();
        while (i.hasNext())
        {
            MyAppListEntry entry = i.next();
            entry.Checked = false;
        }
        
        ListView lv = (ListView)getActivity().findViewById(m_currMode==3?R.id.listApps:R.id.listQuarantine);
		if (m_currGroupId>0)
		{
			lv = (ListView)getActivity().findViewById(R.id.listGroupView);
		}
		if (lv!=null)
		{
			@SuppressWarnings("unchecked")
            ArrayAdapter<MyAppListEntry> adapter = (ArrayAdapter<MyAppListEntry>)lv.getAdapter();
			adapter.notifyDataSetChanged();
		}
    }
    
    /**
     * Does nothing when detached, since Freezer needs an activity context.
     */
    public void runAction()
	{
	   Context context=getActivity();
	   if (context!=null)
	   {
		   freeze();
	   }
	}

	private void freeze() 
	{
	    // Mode 4 enables packages, and every other mode disables them.
	    int actionId = Freezer.ACTION_DISABLE;
        if (m_currMode==4) actionId = Freezer.ACTION_ENABLE;
        int flags = Freezer.FLAG_PROGRESSBAR;
        // Final so that the callback reports the same list it handed to Freezer.
        final ArrayList<String> files = Tools.arrayList2StringList(m_Entries, true);
        
        Freezer.work(getActivity(), files, actionId, flags, new Freezer.FreezerListener()
        {
            @Override
            public void OnFinished(int errorCode)
            {
                Context ctx = getActivity();
                if (ctx!=null)
                {
                    // refresh both lists after a successful run
                    if (errorCode==Freezer.ERROR_NONE)
                    {
                        Helper.needRefreshApps(ctx, true);
                        Helper.needRefreshQuarantine(ctx, true);
                    }
                    
                    // onFinished is called only when handleErrorMessage reports no error; its
                    // success argument still reflects whether errorCode was ERROR_NONE.
                    boolean hasErrors = Freezer.handleErrorMessage(getActivity(),errorCode,true);
                    if (!hasErrors)
                    {
                        mListener.onFinished(errorCode==Freezer.ERROR_NONE,files);
                    }
                }
            }

            // A wrong password produces no listener call and no list change.
            @Override
            public void OnWrongPassword()
            {
                // do nothing
            }
        });
	}

    /**
     * Builds a new ArrayAdapter over the given list, with a layout animation, and replaces any
     * earlier adapter. Rows are recycled through convertView and fully rebound on each call.
     */
    private void initListView(ListView lv,ArrayList<MyAppListEntry> entries)
    {
        if (getActivity()!=null && lv!=null)
        {
        	LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layoutanimation_listview);
        	lv.setLayoutAnimation(controller);
            
            ArrayAdapter<MyAppListEntry> adapter = new ArrayAdapter<MyAppListEntry> (getActivity(),R.layout.app_list_entry,entries)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View row = convertView;
                    if (row==null)
                    {
                        LayoutInflater li = LayoutInflater.from(getActivity());
                        row = li.inflate(R.layout.app_list_entry, null);
                    }
                    
                    final MyAppListEntry entry = getItem(position);
                    
                    // check box handling
                    CheckBox cb = (CheckBox)row.findViewById(R.id.checkEnabled);
                    if (cb!=null)
                    {
                        // The tag is set before setChecked. If the listener from the row's
                        // previous binding fires during setChecked, it reads the new entry from
                        // the tag and writes that entry's own value back.
                        cb.setTag(entry);
                        cb.setChecked(entry.Checked);
                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
                            {
                                // Each click listener reads the entry from the view tag rather
                                // than from a captured variable, so recycled rows report the entry
                                // currently shown.
                                MyAppListEntry e = (MyAppListEntry)buttonView.getTag();
                                e.Checked = isChecked;
                                mListener.onCheckedItem(e);
                            }
                        });
                    }

                    // what should we show on the list?
        	        QuarantineSettings qua = new QuarantineSettings();
        	        // The settings are restored for each row so that a changed detail or filter
        	        // setting shows on the next redraw.
        	        qua.Restore(getActivity());
                    boolean showDetails = qua.value_ShowDetails==1;
                    
                    // show optional detail text line (package name)
                    TextView tvDetails = (TextView)row.findViewById(R.id.textDetails);
		            if (tvDetails!=null)
		            {
		            	// A null package name shows as empty text.
		            	tvDetails.setText(entry.PackageName!=null?entry.PackageName:"");
		            	tvDetails.setVisibility(showDetails?View.VISIBLE:View.GONE);
		            	tvDetails.setTag(entry);
		            	tvDetails.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View arg0)
							{
								MyAppListEntry entry = (MyAppListEntry)arg0.getTag();
	    						mListener.onSelectedItem(entry,true);
							}
						});
		            }

		            // title of item
                    TextView tv = (TextView)row.findViewById(R.id.textName);
            		if (tv!=null)
            		{
            			// A row with no name shows the InvalidItem string.
            			if (entry.Name!=null) tv.setText(entry.Name);
            			else tv.setText(R.string.InvalidItem);
            				
            			// Only the "all" filter (value 0) colours apps on the "system" partition
            			// red. Every other case resets to white so that a recycled row loses any
            			// earlier red.
            			if (qua.value_AppFilter==0 && entry.Partition!=null)
            			{
		            		boolean isSystemApp = entry.Partition.equals("system");
		            		tv.setTextColor(isSystemApp?Color.RED:Color.WHITE);
            			}
            			else tv.setTextColor(Color.WHITE);
            			
	            		tv.setTag(entry);
	                	tv.setOnClickListener(new View.OnClickListener()
	        			{
	        				public void onClick(View arg0)
	        				{
	        					MyAppListEntry entry = (MyAppListEntry)arg0.getTag();
	        					mListener.onSelectedItem(entry,true);
	        				}
	        			});
            		}

            		// icon
                    if (entry.Icon!=null)
                    {
                        ImageView icon = (ImageView)row.findViewById(R.id.imgIcon);
                        if (icon!=null)
                        {
                        	icon.setImageDrawable(entry.Icon);
                        	icon.setTag(entry);
                        	icon.setOnClickListener(new View.OnClickListener()
                			{
                				public void onClick(View v)
                				{
                					MyAppListEntry entry = (MyAppListEntry)v.getTag();
		        					mListener.onSelectedItem(entry,true);
                				}
                			});
                        }
                    }
                    else
                    {
                        // a recycled row shows no other app's icon
                        ImageView icon = (ImageView)row.findViewById(R.id.imgIcon);
                        if (icon!=null)
                        {
                        	icon.setImageDrawable(null);
                        	icon.setTag(entry);
                        }
                    }
                
                    return(row);
                }
            };
            
            lv.setAdapter(adapter);
        }
    }

    /**
     * For a non-group view, marks both caches as stale. It saves the current check marks from the
     * cache before the reload replaces the entries, so they can be restored afterwards.
     */
    public void refresh()
    {
		Context ctx = getActivity();
		if (ctx!=null)
		{
			if (m_currGroupId<1)
			{
				Helper.needRefreshApps(ctx, true);
				Helper.needRefreshQuarantine(ctx, true);
			}
			
			// remember selected items
			m_SelectedItems = getSelectedItems();
			
			// lets go
			refreshList();
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();
        if (id==R.id.refresh)
        {
            refresh();
        }
        else if (id==R.id.filter)
        {
            filter();
        }
        else if (id==R.id.lock || id==R.id.unlock)
        {
            runAction();
        }
        else
        {
        	// Unhandled items go to the superclass; handled ones return true below.
        	return(super.onOptionsItemSelected(item));
        }
        
        return(true);
    }


    /**
     * Opens the filter dialog preset to the saved AppFilter. The chosen index is saved and then
     * sent to m_Handler, which updates m_Settings and refreshes.
     */
    public void filter()
	{
	    final Context ctx = getActivity();
	    if (ctx!=null)
	    {
	        final QuarantineSettings qua = new QuarantineSettings();
	        qua.Restore(ctx);
	        
            new Dialogs().selectFilter(getActivity(),qua.value_AppFilter,
		    new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog,int id)
		        {
		            qua.value_AppFilter = id;
		            // Saved before the message is sent, so later refreshSettings and getView calls
		            // see the new value.
		            qua.Save(ctx);
		            
		            Message msg = Message.obtain();
		            msg.arg1 = MSG_FILTER;
		            msg.arg2 = id;
		            m_Handler.sendMessage(msg);
		            
		            try
		            {
		                // Dismissal errors are ignored so that they cannot stop a choice that was
		                // already applied.
		                dialog.dismiss();
		            }
		            catch (Exception e)
		            {
		                // do nothing
		            }
		        }
		    });
	    }
	}
    
    // internal tasks
    private class RefreshListTask extends AsyncTask<Void,Void,Long>
    {
        /**
         * Stays null if the fragment was detached in onPreExecute; onPostExecute tolerates that.
         */
        ProgressDialog dialog;

        @Override
        protected Long doInBackground(Void... params)
        {
            // Runs on a worker thread and reads m_currMode, m_Settings and m_currGroupId as they
            // are at that moment.
            Context ctx = getActivity();
            if (ctx!=null)
            {
                // update cache of main activity
                PackageCache cache = ((Main)ctx).getPackageCache();
                cache.reload(m_currMode,m_Settings,m_currGroupId);
            }
            
            return(null);
        }

        protected void onPreExecute()
        {
            Context ctx = getActivity();
            if (ctx!=null)
            {
                dialog = new ProgressDialog(ctx);
                dialog.setMessage(getResources().getString(R.string.refreshing_list));
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(Long result)
        {
            // The dismiss errors of a null or detached dialog are swallowed so that
            // onFinishUpdateList still runs and clears isBusy.
            try
            {
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception e)
            {
                // do nothing
            }

            onFinishUpdateList();
        }
    }
}
