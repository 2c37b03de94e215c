/*
 * Wraps an on/off setting as a list row holding a title, an optional extra line and a toggle
 * button. The boolean state is kept here and copied to the button in customizeView. A click or
 * setChecked changes it and asks the observer to redraw the row.
 */
package com.velvadex.android.activity.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velvadex.android.R;

public class MmfItemToggleButton extends MmfItemButton<Void>
{
	private String text = null;
	private String extraText = null;
	private boolean state = false;
	private OnToggleListener listener = null;
	
	public MmfItemToggleButton(Context context, String text, boolean state, OnToggleListener listener)
	{
		// Extra text is passed to the parent as null. The five-argument constructor then sets this
		// class's own field, which customizeView reads.
		super(context, text, null);
		this.text = text;
		this.state = state;
		this.listener = listener;
	}
	
	public MmfItemToggleButton(Context context, String text, String extraText, boolean state, OnToggleListener listener)
	{
		this(context, text, state, listener);
		this.extraText = extraText;
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.mmfitemtogglebutton;
	}
	
	public boolean isChecked()
	{
		return state;
	}
	
	public void setChecked(boolean checked)
	{
		state = checked;
		notifyItemDataChanged();
	}
	
	@Override
	public void customizeView(View v)
	{			
		super.customizeView(v);

		if(text != null)
		{
			TextView tvTitle = (TextView)v.findViewById(R.id.tvMmfItem);
			if(tvTitle != null)
			{
				tvTitle.setText(text);
			}
		}

		// With no extra text the line is hidden and its text cleared.
		TextView tvExtra = (TextView)v.findViewById(R.id.tvMmfItemExtra);
		if(tvExtra != null)
		{
			if(extraText != null)
			{
				tvExtra.setVisibility(View.VISIBLE);
				tvExtra.setText(extraText);
			} else
			{
				tvExtra.setVisibility(View.GONE);
				tvExtra.setText(null);
			}
		}

		ToggleButton tbButton = (ToggleButton)v.findViewById(R.id.btnMmfToggle);
		if(tbButton != null)
		{
			tbButton.setChecked(state);
		}
	}
	
	@Override
	public boolean onClick(View v, int x, int y)
	{
		boolean result = true;
		
		ToggleButton tbButton = (ToggleButton)v.findViewById(R.id.btnMmfToggle);
		if(tbButton != null)
		{
			// The new state is the inverse of what the button shows rather than of the field,
			// which keeps the field in step with the button. With no button found, the click is
			// reported as unhandled.
			state = ! tbButton.isChecked();
			tbButton.setChecked(state);
			if(listener != null)
			{
				listener.onToggle(v, state);
			}
			notifyItemDataChanged();
		} else
		{
			result = false;
		}
		
		return result;
	}
	
	public interface OnToggleListener
	{
		public void onToggle(View v, boolean status);
	}
}
