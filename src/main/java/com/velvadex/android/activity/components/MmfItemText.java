/*
 * Draws a fixed message in a non-selectable row, as Workouts does for its empty and error notices.
 */
package com.velvadex.android.activity.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velvadex.android.R;

/**
 * A row that only shows a message.
 */
public class MmfItemText extends AbstractItemBase
{
	private String text = null;
	
	public MmfItemText(Context c, String text)
	{
		this.text = text;
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.mmfitemtext;
	}
	
	@Override
	public void customizeView(View v)
	{
		((TextView)v.findViewById(R.id.tvMmfItem)).setText(text);
	}
	
	@Override
	public boolean isSelectable()
	{
		return false;
	}
}
