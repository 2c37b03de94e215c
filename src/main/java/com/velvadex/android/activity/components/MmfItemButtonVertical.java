package com.velvadex.android.activity.components;

import android.content.Context;

import com.velvadex.android.R;

/**
 * A button row with its extra text below the title.
 */
public class MmfItemButtonVertical<T> extends MmfItemButton<T>
{
	public MmfItemButtonVertical(Context c, String text, String extraText, MmfItemButton.OnClickListener<T> clickHandler)
	{
		super(c, text, extraText, false, null, clickHandler);
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.mmfitembuttonvertical;
	}
}
