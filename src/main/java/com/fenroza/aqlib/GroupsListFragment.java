/*
 * Shows the groups stored in GroupsDatabase as a checkable list and passes taps and check changes
 * to the hosting activity. Each call to refresh reloads the groups, pre-checks those whose names
 * are in m_SelectedItems and installs a new adapter. getAllSelected, clearSelection and
 * deleteAllSelected then read or reset the Checked flags on that adapter's GroupData items. The
 * host must implement OnGroupListClickListener, which onAttach checks. The list is first filled in
 * onActivityCreated, once the activity's views exist.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

public class GroupsListFragment extends SherlockFragment
{	
    private OnGroupListClickListener mListener;
	
    /**
     * Callbacks to the host, each given the group name: onClickedGroup when a group's name or icon
     * is tapped, and onSelectGroup after its checkbox changes.
     */
    public interface OnGroupListClickListener
    {
        public void onClickedGroup(String name);
        public void onSelectGroup(String name);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // The cast is rethrown with a message naming the activity, so a host without the interface
        // fails at attach time instead of on its first tap.
        try
        {
            mListener = (OnGroupListClickListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnGroupListClickListener");
        }
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.groups_list, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// refresh finds listGroups and instructions through getActivity(), so it runs here, after
		// the activity's view hierarchy exists.
		refresh();
	}
	
	/**
	 * Returns the names of checked groups in adapter order, or an empty list when the list view or
	 * its adapter is missing. The flags come from the adapter items, so they include checkbox
	 * toggles made since the last refresh.
	 */
	public ArrayList<String> getAllSelected()
	{
		ArrayList<String> groups = new ArrayList<String>();

		ListView listGroups = (ListView) getActivity().findViewById(R.id.listGroups);
		if (listGroups != null)
		{
			@SuppressWarnings("unchecked")
			ArrayAdapter<GroupData> adapter = (ArrayAdapter<GroupData>) listGroups.getAdapter();
			if (adapter != null)
			{
				for (int i = 0; i < adapter.getCount(); i++)
				{
					GroupData g = adapter.getItem(i);
					if (g.Checked)
						groups.add(g.Name);
				}
			}
		}
		
		return groups;
	}
	
	/**
	 * Removes each checked group by name, with the database opened with true where refresh passes
	 * false. Nothing is removed when no group is checked.
	 */
	public void deleteAllSelected()
	{
		List<String> groups = getAllSelected();
		
		GroupsDatabase db = new GroupsDatabase(getActivity());
		db.open(true);

		for (String name : groups)
			db.removeGroup(name);

		db.close();
	}
	
	/**
	 * Names to pre-check on the next refresh, matched by exact name against each loaded group.
	 */
	protected ArrayList<String> m_SelectedItems = new ArrayList<String>();

	/**
	 * The given list is stored as the new selection, not merged with the old one, and the view is
	 * rebuilt from it.
	 */
	public void updateSelectedItems(ArrayList<String> items)
	{
		m_SelectedItems = items;
		
		refresh();		
	}

	/**
	 * Clears Checked on every adapter item and notifies the adapter so visible checkboxes redraw.
	 * m_SelectedItems is left as it is, so the next refresh checks those names again.
	 */
	public void clearSelection()
	{
		ListView listGroups = (ListView) getActivity().findViewById(R.id.listGroups);
		if (listGroups != null)
		{
			@SuppressWarnings("unchecked")
			ArrayAdapter<GroupData> adapter = (ArrayAdapter<GroupData>) listGroups.getAdapter();
			if (adapter != null)
			{
				for (int i = 0; i < adapter.getCount(); i++)
				{
					adapter.getItem(i).Checked = false;
				}
				
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void refresh()
	{
		GroupsDatabase db = new GroupsDatabase(getActivity());
		db.open(false);
		List<GroupData> groups = db.getGroups();
		db.close();

		// Example: with stored groups A and B and m_SelectedItems holding B, only B gets Checked
		// set to true here.
		for (GroupData g : groups)
		{
			if (m_SelectedItems.contains(g.Name))
				g.Checked = true;
		}
		
		// The instructions view is visible only when the database returns no groups.
		boolean show = groups.size() > 0;
		getActivity().findViewById(R.id.instructions).setVisibility(show ? View.GONE : View.VISIBLE);
		
		final ListView listGroups = (ListView) getActivity().findViewById(R.id.listGroups);
		// A new adapter on each refresh replaces the old items, so checks made by tapping since
		// the last refresh are kept only if their names are in m_SelectedItems.
		listGroups.setAdapter(new ArrayAdapter<GroupData>(getActivity(), R.layout.app_list_entry, groups)
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						View row = convertView;
					    
						// Only a null convertView inflates a new row; recycled rows are reused as
						// they are.
						if (row == null)
						{
							LayoutInflater li = LayoutInflater.from(getContext());
							row = li.inflate(R.layout.app_list_entry, null);
						}

						final GroupData itemData = getItem(position); 

						// Each view's tag holds the item the row now shows, so listeners on a
						// recycled row read the current item and not the one from when the row was
						// built.
						row.setTag(itemData);

						TextView textName = (TextView) row.findViewById(R.id.textName);
						if (textName != null)
						{
							textName.setTag(itemData);
							textName.setText(itemData.Name);
							textName.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									final GroupData itemData = (GroupData) v.getTag();
							        if (itemData != null)
							        	mListener.onClickedGroup(itemData.Name);
								}
							});
						}
					    
						ImageView icon = (ImageView) row.findViewById(R.id.imgIcon);
						if (icon != null)
						{
							icon.setImageDrawable(getResources().getDrawable(R.drawable.folder));
							icon.setTag(itemData);
							icon.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									final GroupData itemData = (GroupData) v.getTag();
							        if (itemData != null)
							        	mListener.onClickedGroup(itemData.Name);
								}
							});
						}
					    
					    CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkEnabled);
					    if (checkBox != null)
					    {
						    checkBox.setTag(itemData);
						    checkBox.setChecked(itemData.Checked);
					    	checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
							{
								@Override 
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
								{
									// The new state is written into the tagged item, where
									// getAllSelected reads it, before the host is notified.
									GroupData g = (GroupData) buttonView.getTag();
									if (g != null)
									{
										g.Checked = isChecked;
										mListener.onSelectGroup(g.Name);
									}
								}
							});
					    }
						
						return row;
					}
				});
	}	
}
