package com.velvadex.android.activity.components;

import android.view.View;

import com.velvadex.android.common.MMFApplication;

/**
 * Specifies the communication protocol between an {@link MmfItemWidget} and the object it wraps (for example, {@link MmfItemButton})
 */
public abstract class AbstractItemBase
{
	/**
	 * Stays null until an MmfItemWidget wraps this item, so changes before wrapping are not pushed
	 * to any view.
	 */
	protected ItemDataChangedObserver itemDataChangedObserver = null;
	
	/**
	 * Returns the layout to use to wrap this item.
	 */
	public abstract int getLayoutId();
	
	/**
	 * Called to allow the item to customize the view.
	 */
	public abstract void customizeView(View v);
	
	public boolean isSelectable() {return true;}
	
	public boolean onClick(View view, int x, int y) {return false;}
	
	public boolean onLongClick(View view, int x, int y) {return false;}
	
	public String getString(int id) {return MMFApplication.res.getString(id);}
	
	public String getString(int id, Object... params) {return MMFApplication.res.getString(id, params);}
	
	public void setDataChangedObserver(ItemDataChangedObserver observer)
	{
		itemDataChangedObserver = observer;
	}
	
	protected void notifyItemDataChanged()
	{
		// With no observer the change is dropped; the widget still renders the current state when
		// it wraps the item.
		if(itemDataChangedObserver != null)
		{
			itemDataChangedObserver.notifyItemDataChanged(this);
		}
	}

	public interface ItemDataChangedObserver
	{
		public void notifyItemDataChanged(AbstractItemBase abstractItem);

		public void notifyDataSetChanged();
	}
}
