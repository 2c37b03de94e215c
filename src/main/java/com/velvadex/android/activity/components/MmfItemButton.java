/*
 * Holds a row's title, extra text, arrow flag and a typed data value, and draws them into its
 * layout in customizeView. The setters change a field and call notifyItemDataChanged so the row is
 * redrawn. A click or long click passes the data to the matching listener and returns its answer,
 * or false when no listener is set.
 */
package com.velvadex.android.activity.components;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvadex.android.R;

/**
 * A row with a title, an optional extra line and an optional arrow. A click hands the row's data
 * to its click handler.
 */
public class MmfItemButton<T> extends AbstractItemBase
{
	private String text = null;
	private String extraText = null;
	private boolean showArrow = false;
	private T data = null;
	private OnClickListener<T> clickHandler = null;
	private OnLongClickListener<T> longClickHandler = null;
	
	/**
	 * A display-only row: no arrow, no data and no handlers, so its clicks return false.
	 */
	public MmfItemButton(Context c, String text, String extraText)
	{
		this(c, text, extraText, false, null, null);
	}
	
	public MmfItemButton(Context c, String text, String extraText, boolean showArrow, T data, OnClickListener<T> clickHandler)
	{
		this(c, text, extraText, showArrow, data, clickHandler, null);
	}
	
	public MmfItemButton(Context c, String text, String extraText, boolean showArrow, T data, OnClickListener<T> clickHandler, OnLongClickListener<T> longClickHandler)
	{
		this.text = text;
		this.extraText = extraText;
		this.showArrow = showArrow;
		this.data = data;
		this.clickHandler = clickHandler;
		this.longClickHandler = longClickHandler;
	}
	
	public void setText(String text)
	{
		this.text = text;
		notifyItemDataChanged();
	}
	
	public void setExtraText(String extraText)
	{
		this.extraText = extraText;
		notifyItemDataChanged();
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.mmfitembutton;
	}
	
	@Override
	public void customizeView(View v)
	{
		// Subclass layouts may lack any of these views.
		TextView tvText = (TextView)v.findViewById(R.id.tvMmfItem);
		if(tvText != null)
		{
			tvText.setText(text);
		}
		
		TextView tvExtra = (TextView)v.findViewById(R.id.tvMmfItemButtonExtra);
		if(tvExtra != null)
		{
			tvExtra.setText(extraText);
			// A null extra text sets the view to GONE, so it takes no space in the row.
			tvExtra.setVisibility((extraText != null) ? View.VISIBLE : View.GONE);
		}
		
		ImageView ivArrow = (ImageView)v.findViewById(R.id.ivMmfItemButton);
		if(ivArrow != null)
		{
			ivArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public boolean onClick(View v, int x, int y)
	{
		// The handler gets the row's data, not its position; the touch's x and y are not used.
		return (clickHandler != null) && clickHandler.onClick(v, data);
	}
	
	@Override
	public boolean onLongClick(View v, int x, int y)
	{
		return (longClickHandler != null) && longClickHandler.onLongClick(v, data);
	}
	
	public interface OnClickListener<T>
	{
		public boolean onClick(View v, T data);
	}
	
	public interface OnLongClickListener<T>
	{
		public boolean onLongClick(View v, T data);
	}
}
