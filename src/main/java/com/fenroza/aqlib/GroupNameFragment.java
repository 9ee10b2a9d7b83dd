/*
 * Edits a group's name in a single text field and stores it either as a new group or as a rename
 * of the original. setName must run first, because save uses the context it stores.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/** First tab of AddGroupActivity: the group's name */
public class GroupNameFragment extends Fragment
{
	private Context mContext;
	/**
	 * Empty means a new group; a non-empty value is the stored name used to look up the group's
	 * id.
	 */
	private String mOriginalName = "";
	private EditText mEditName;

	public void setName(Context context, String name)
	{
		mContext = context;
		mOriginalName = name;
		if (mEditName != null)
			mEditName.setText(name);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mEditName = new EditText(getActivity());
		mEditName.setId(R.id.text);
		mEditName.setHint(R.string.groupName);
		mEditName.setText(mOriginalName);
		return mEditName;
	}

	private String getName()
	{
		// Before the view exists, the name passed to setName counts as the current one.
		return mEditName != null ? mEditName.getText().toString() : mOriginalName;
	}

	public boolean hasNameChanged()
	{
		return !mOriginalName.equals(getName());
	}

	/** Adds the group or renames it; returns its id */
	public long save()
	{
		GroupsDatabase db = new GroupsDatabase(mContext);
		db.open(true);
		// With no original name the id stays 0 for updateGroup; otherwise it is looked up by the
		// stored name.
		long id = mOriginalName.length() > 0 ? db.getGroupId(mOriginalName) : 0;
		id = db.updateGroup(id, getName());
		db.close();

		return id;
	}
}
