/*
 * Hosts one AbstractItemBase as a list row. wrap inflates the item's layout into this frame, lets
 * the item fill it, and registers this widget as the item's observer, so any later change re-runs
 * customizeView on that same child. Touch coordinates are recorded before clicks, so the item
 * receives the press position in window coordinates.
 */
package com.velvadex.android.activity.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.velvadex.android.R;
import com.velvadex.android.common.Utils;

public class MmfItemWidget extends FrameLayout implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, AbstractItemBase.ItemDataChangedObserver
{
	private AbstractItemBase itemBase = null;
	
	private int touchX = 0;
	private int touchY = 0;
	
	public MmfItemWidget(Context context)
	{
		super(context);
	}
	
	public MmfItemWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void wrap(AbstractItemBase base)
	{
		this.itemBase = base;
		
		// Clearing first keeps the item's inflated root at child index 0, which every later
		// customizeView call relies on. The divider is added after it.
		removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(base.getLayoutId(), this);
		base.customizeView(getChildAt(0));
		base.setDataChangedObserver(this);
		
		if(base.isSelectable() == true)
		{
			setClickable(true);
			setFocusable(true);
			setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.list_selector_holo_light));
			
			setOnClickListener(this);
			setOnLongClickListener(this);
			setOnTouchListener(this);
		}
		
		View divider = inflater.inflate(R.layout.mmfitemwidgetdivider, this, false);
		// The divider height is Utils.calculateDpi(1) truncated to an int, but never less than 1
		// pixel. It is pinned to the bottom over the content.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, (int)Utils.calculateDpi(1)));
		params.gravity = Gravity.BOTTOM;
		addView(divider, params);
		
		requestLayout();
	}

	@Override
	public void onClick(View v)
	{
		Drawable background = getBackground();
		if(background != null)
		{
			Drawable current = background.getCurrent();
			// Only a background whose current state drawable is a TransitionDrawable animates, and
			// the transition lasts as long as the long-press timeout.
			if((current != null) && (current instanceof TransitionDrawable))
			{
				TransitionDrawable drawable = (TransitionDrawable)current;
				drawable.startTransition(ViewConfiguration.getLongPressTimeout());
			}
		}

		itemBase.onClick(v, touchX, touchY);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int[] location = new int[] {-1, -1};
		v.getLocationInWindow(location);
		// Event coordinates are relative to the view, so adding its window location turns them
		// into window coordinates. Returning false lets click and long-click handling continue.
		touchX = (int)event.getX() + location[0];
		touchY = (int)event.getY() + location[1];
		
		return false;
	}
	
	@Override
	public boolean onLongClick(View v)
	{
		// An item that handles the long click consumes it, so no click follows on release.
		return itemBase.onLongClick(v, touchX, touchY);
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		itemBase.customizeView(getChildAt(0));
	}

	/**
	 * The item passed in is ignored; the redraw always targets the wrapped item.
	 */
	@Override
	public void notifyItemDataChanged(AbstractItemBase abstractItem)
	{
		itemBase.customizeView(getChildAt(0));
	}
}
