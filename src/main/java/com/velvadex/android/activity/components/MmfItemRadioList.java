/*
 * Shows a labelled choice whose current value appears as the row's extra text. Clicking opens a
 * single-choice dialog, and picking an entry stores the index, tells the listener, closes the
 * dialog and asks the observer to redraw.
 */
package com.velvadex.android.activity.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.velvadex.android.R;

public class MmfItemRadioList extends MmfItemButton<Void>
{
	private String title = null;
	private String[] items = null;
	private int selected = -1;
	private OnClickListener listener = null;
	
	private DialogInterface.OnClickListener selectionMade = new DialogInterface.OnClickListener()
	{	
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			selected = which;
			if(listener != null)
			{
				listener.onClick(which);
			}
			dialog.dismiss();
			notifyItemDataChanged();
 		}
	};
	
	/**
	 * selected must be a valid index into items, because items[selected] is read here and in
	 * customizeView; a value of -1 would throw.
	 */
	public MmfItemRadioList(Context c, String title, String[] items, int selected, OnClickListener listener)
	{
		super(c, title, items[selected]);
		this.title = title;
		this.items = items;
		this.selected = selected;
		this.listener = listener;
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.mmfitembutton;
	}
	
	@Override
	public void customizeView(View v)
	{		
		super.customizeView(v);
		
		TextView tvExtra = (TextView)v.findViewById(R.id.tvMmfItemButtonExtra);
		if(tvExtra != null)
		{
			tvExtra.setText(items[selected]);
		}
	}
	
	@Override
	public boolean onClick(View v, int x, int y)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				
		builder.setTitle(title);
		// The dialog opens with the stored index checked, so the previous choice is preselected.
		builder.setSingleChoiceItems(items, selected, selectionMade);
		builder.create().show();
				
		return true;
	}
	
	public interface OnClickListener
	{
		public void onClick(int selected);
	}
}
