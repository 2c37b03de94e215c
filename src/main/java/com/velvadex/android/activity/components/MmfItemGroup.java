package com.velvadex.android.activity.components;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose child rows follow it in an {@link MmfListAdapter}.
 */
public abstract class MmfItemGroup extends AbstractItemBase
{
	private List<AbstractItemBase> items = new ArrayList<AbstractItemBase>();
	
	public void addItem(AbstractItemBase item)
	{
		items.add(item);
	}
	
	public List<? extends AbstractItemBase> getItems()
	{
		return items;
	}
}
