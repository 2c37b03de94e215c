/*
 * Draws a group's title from a string resource in a non-selectable row, so it serves as a header
 * over the rows that follow.
 */
package com.velvadex.android.activity.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velvadex.android.R;

/**
 * A section header over the rows of a group.
 */
public class MmfItemSettingsGroup extends MmfItemGroup
{
	/**
	 * A string resource id, looked up each time the view is drawn.
	 */
	private int titleResId;
	
	public MmfItemSettingsGroup(Context c, int titleResId)
	{
		this.titleResId = titleResId;
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.mmfitemsettingsgroup;
	}
	
	@Override
	public void customizeView(View v)
	{
		((TextView)v.findViewById(R.id.tvMmfItem)).setText(getString(titleResId));
	}
	
	@Override
	public boolean isSelectable()
	{
		return false;
	}
}
