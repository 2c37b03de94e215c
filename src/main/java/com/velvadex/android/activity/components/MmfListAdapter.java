package com.velvadex.android.activity.components;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.velvadex.android.R;
import com.velvadex.android.common.MmfLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recycling adapter for a ListView. Each item/row in the ListView is a customized
 * AbstractItemBase.  The item encapsulates a specific layout and other configuration data.
 *
 */
public class MmfListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, 
	AbstractItemBase.ItemDataChangedObserver 
{
	//--------------------------------------------
	// Objects
	//--------------------------------------------
    // A list of items to display in the ListView.  The order in the List is the same
    // as the order on the device.
	protected List<AbstractItemBase> items = null;
	
	// Application context
	protected Context context = null;
	
	// LayoutInflater used to draw each list item.
	protected LayoutInflater inflater = null;
	
	// ListView instance that is associated with MmfListAdapter.
	protected ListView listView = null;
	
	// Maps a layout ID to a view recycler index position.
	protected SparseIntArray layoutIdToViewTypeId = null;
	
	// Keeps track of the last X and Y point where the user pressed the list.  This point is relative to the list
	// upper left corner.
	protected int touchX = 0;
	protected int touchY = 0;
	
	// If the entries in the ListView have animated IN then this collection keeps track of the time the animation starts on
	// that entry.  Once the entry's view is drawn, it is removed from the collection.
	protected Map<AbstractItemBase, Long> animateInStartTime = null;
	
	// The view recycler can handle up to N different layouts.  Specify that amount here.  For example, if the ListView contains mmfitemtitle.xml
	// and mmfitembutton.xml then maxViewTypeCount should be set to atleast 2 because 2 different layouts are in use.
	protected int maxViewTypeCount = 0;

	/**
	 * The root of the listadapter layout is returned as is, and it may be a container rather than
	 * the ListView itself. A null parent means the root's layout params are not applied until the
	 * caller attaches it.
	 */
	public static View getDefaultListView(Context c) {
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.listadapter, null);
	}
	
	/**
	 * The root of settingslistadapter must be a ListView, or this cast throws ClassCastException.
	 */
	public static View getSettingsListView(Context c) {
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ListView lv = (ListView) inflater.inflate(R.layout.settingslistadapter, null);
		return lv;
	}

	/**
	 * Constructs the adapter for the given ListView.  Number of different item layouts to be displayed is not enforced.  If
	 * the number of different layouts is greater than maxViewTypeCount then ListView performance will degrade. 
	 * @param c
	 * @param listView
	 * @param maxViewTypeCount Maximum number of different layouts/views this adapter will handle.
	 */
	public MmfListAdapter(Context c, ListView listView, int maxViewTypeCount) {
		this(c, listView, maxViewTypeCount, false);
	}	

	public MmfListAdapter(Context c, ListView listView, int maxViewTypeCount, boolean allowHeaderAndFooter) {
		// Assign possible Java Objects here.
		this.context = c;
		this.listView = listView;
		this.items = new ArrayList<AbstractItemBase>();
		this.maxViewTypeCount = maxViewTypeCount;
		this.layoutIdToViewTypeId = new SparseIntArray(maxViewTypeCount);

		// Only have to inflate the layout once.
		this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Temporary header view, added before setAdapter and removed again afterwards
		View headerFooterTempView = null;
		// Older platform releases only allow header and footer views to be added before
		// setAdapter. Adding a placeholder first makes the ListView wrap this adapter for headers,
		// so callers can add real headers or footers later. The placeholder is removed after
		// setAdapter, so positions still start at 0.
		if (allowHeaderAndFooter) {
			headerFooterTempView = new View(context);
			listView.addHeaderView(headerFooterTempView);
		}
		
		// This adapter handles clicks, long clicks and touches itself. Any listener set on the
		// ListView earlier is replaced.
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnTouchListener(this);
	
		// Set the adapter once the ListView is configured.
		listView.setAdapter(this);
		
		// remove the temporary header view
		if (allowHeaderAndFooter) {
			listView.removeHeaderView(headerFooterTempView);
		}		
	}

    /**
     * The ListView is already bound by the delegated constructor. The flattened list then replaces
     * the empty one, so callers must still call notifyDataSetChanged.
     */
    public MmfListAdapter(Context c, ListView listView, int maxViewTypeCount,
    		List<? extends AbstractItemBase> listItems) {
    	this(c, listView, maxViewTypeCount);
    	// Each group is followed by its children, depth first. Example: [A, G(B, C), D] becomes
    	// [A, G, B, C, D].
    	items = flattenAbstractList(listItems, null);
	}

	//--------------------------------------------
    // Convenience methods 
    //--------------------------------------------

    /**
     * Add an item to the adapter.  The ListView is not update until notifyDataSetChanged() is called.
     * @param item
     */
    public void addItem(AbstractItemBase item) {
    	items.add(item);		// Add the new item to the collection
		item.setDataChangedObserver(this);
    }
    
    /**
     * Add an item to the adapter.  The ListView is not update until notifyDataSetChanged() is called.
     * @param item
     * @param animateIn Animates the item entering the ListView
     */
    public void addItem(AbstractItemBase item, boolean animateIn) {
    	items.add(item);		// Add the new item to the collection
    	if (animateIn) {		// Record the time that the item begins animating in
    		if (animateInStartTime == null) {
    			animateInStartTime = new HashMap<AbstractItemBase, Long>();
    		}
    		// The start time is taken now, not when the row is first drawn. A row scrolled into
    		// view late resumes its animation partway through or skips it.
    		animateInStartTime.put(item, AnimationUtils.currentAnimationTimeMillis());
    	}
		item.setDataChangedObserver(this);
    }

    /**
     * Replaces the existing value in the collection.  The ListView is not update until notifyDataSetChanged() is called.
     * @param location Location to replace the value.
     * @param item
     */
    public void setItem(int location, AbstractItemBase item) {
    	items.set(location, item);
		item.setDataChangedObserver(this);
    }
    
    /**
     * Replaces the existing value in the collection.  The ListView is not update until notifyDataSetChanged() is called.
     * @param location Location to insert or replace the value.
     * @param item
     * @param animateIn Animates the item entering the ListView
     */
    public void setItem(int location, AbstractItemBase item, boolean animateIn) {
    	// Pads the list with blank text rows up to location. Example: with size 2 and location 4,
    	// blank rows are added at 2, 3 and 4, then index 4 is set. The overload without animateIn
    	// does not pad and throws on an out-of-range location.
    	while (items.size() - 1 < location) {
    		items.add(new MmfItemText(context, null));
    	}
    	AbstractItemBase oldItem = items.set(location, item);
    	// Setting the same object again does not restart its animation.
    	if (animateIn && item != oldItem) {		// Record the time that the item begins animating in
    		if (animateInStartTime == null) {
    			animateInStartTime = new HashMap<AbstractItemBase, Long>();
    		}
    		animateInStartTime.put(item, AnimationUtils.currentAnimationTimeMillis());
    	}
		item.setDataChangedObserver(this);
    }

    /**
     * Add a collection of items.  The ListView is not updated until notifyDataSetChanged() is called.
     * @param newItems
     */
    public void addAllItems(List<? extends AbstractItemBase> newItems) {
		for (AbstractItemBase item : newItems) {
			items.add(item);
			item.setDataChangedObserver(this);			
		}
    }

    /**
     * Remove a specific item from the collection.  The ListView is not updated until notifyDataSetChanged() is called.
     * @param location Index of the element in the collection to remove.
     */
    public void removeItem(int location) {
    	items.remove(location);
    }
    
    /**
     * Remove every item from the collection.  The ListView is not updated until notifyDataSetChanged() is called.
     */
    public void clearItems() {
    	items.clear();
    }
    
    public int indexOfItem(AbstractItemBase item) {
    	return this.items.indexOf(item);
    }
    
    /**
     * Rebinds only the row on screen, without notifyDataSetChanged. The child index is relative to
     * the first visible row. Example: item at 12 with first visible 10 is child 2. An off-screen
     * item has no child, so it is left until it is next drawn.
     */
    public void notifyItemDataChanged(AbstractItemBase item) {
    	int index = indexOfItem(item);
    	if (index != -1) {
    		View v = listView.getChildAt(index + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
    		if (v != null) {
    			item.customizeView(v);
    		}
    	}
    }
    
	//--------------------------------------------
    // Implement BaseAdapter methods
    //--------------------------------------------
	
	// True if each item has its own unique ID that never changes
	public boolean hasStableIds() {
		return true;
	}

	// Returns the size of the collection
	public int getCount() {
		return items.size();
	}
	
	/**
	 * A position at or past the end returns null, 0 from getItemId, or false from isEnabled,
	 * instead of throwing.
	 */
	public Object getItem(int position) {
		if (position < items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	// Returns a unique ID for the item in the collection.
	public long getItemId(int position) {
		long l = 0;
		if (position < items.size()) {
 			AbstractItemBase item = items.get(position);
			// The ID is the item's hashCode widened to long. Items whose hashCode changes, or two
			// items sharing one, break the stable-ID promise above.
			l = item.hashCode();	// get the hashcode of the item and use it as the ID
		}
		return l;
	}
	
	// The view recycler can handle up to maxViewTypeCount different layouts at a time.
	public int getViewTypeCount() {
		// ListView reads this when the adapter is set, so changing maxViewTypeCount afterwards has
		// no effect. It must be at least 1.
		return maxViewTypeCount;
	}
	
	// Return the "recycle-able" position in the view recycler for the item
	public int getItemViewType(int position) {
		// View types are handed out in the order layouts are first seen: 0, 1, and so on up to
		// maxViewTypeCount - 1. Once the table is full, new layouts get -1, which ListView treats
		// as ignore, so those rows are never recycled.
		int layoutId = items.get(position).getLayoutId();
		int viewTypeId = layoutIdToViewTypeId.get(layoutId, -1);
		if (viewTypeId == -1) {
			if (layoutIdToViewTypeId.size() < maxViewTypeCount) {
				viewTypeId = layoutIdToViewTypeId.size();
				layoutIdToViewTypeId.put(layoutId, viewTypeId);
			} else {
				MmfLogger.warn("## Out of view recyclers. ListView performance will be degraded. Update maxViewTypeCount.");
				viewTypeId = -1;
			}
		}
		return viewTypeId;
	}

	/**
	 * Returns a view of a list item. The view passed in will be reused if it exists; otherwise a new view is created.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < items.size()) {
			AbstractItemBase item = items.get(position);
			// A recycled convertView comes from the same view type, so it already has this item's
			// layout. Rows of type -1 always arrive with a null convertView.
			if (convertView == null) {
				convertView = inflater.inflate(item.getLayoutId(), null);	// Create a new view.
			}
			item.customizeView(convertView);
			
			// Animate the view in if its animation has not finished yet.
			if (animateInStartTime != null && animateInStartTime.size() != 0) {
				// Removing the entry means each item animates at most once.
				Long startTime = animateInStartTime.remove(item);
				if (startTime != null) {
					Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
					// Only animates if the slide has not finished yet. Backdating the start time
					// keeps it in step with when the item was added. Example: added at 1000 ms,
					// duration 300 ms, drawn at 1200 ms: the last third plays.
					if (startTime + animation.computeDurationHint() > AnimationUtils.currentAnimationTimeMillis()) {
						animation.setStartTime(startTime);
						convertView.startAnimation(animation);
					}
				}
			}
		}
		return convertView;
	}
	
    //--------------------------------------------
    // Implement OnTouch listener
    //--------------------------------------------

	/**
	 * Keep track of the X,Y coordinate the user just touched on the ListView
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Coordinates are relative to the touched ListView. The click handlers below turn them
		// into window coordinates.
		touchX = (int) event.getX();
		touchY = (int) event.getY();
		// Do not consume the touch event.
		return false;
	}
	
	// returns true if the item at the specified position is enabled.
	public boolean isEnabled(int position) {
		boolean selectable = false;
		if (position < items.size()) {
			AbstractItemBase selected = items.get(position);
			selectable = selected.isSelectable();
		}
		return selectable;
	}
	
    //--------------------------------------------
    // Implement OnItemClick listener
    //--------------------------------------------

	/**
	 * Calculates the X,Y coordinates in window coordinates where the user pressed the list.  Calls onClick on the 
	 * specified AbstractItemBase. 
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// get the item associated with the row that was selected
		position -= listView.getHeaderViewsCount();	// list positions count the header views
		if (position >= 0 && position < items.size()) {
			AbstractItemBase selected = items.get(position);
			
			// Calculates the X,Y coordinates in the window from the listener X, Y touch coordinates
			int[] parentLoc = { 0, 0 };
			parent.getLocationInWindow(parentLoc);
			
			// call the onClick event of the item
			selected.onClick(view, parentLoc[0] + touchX, parentLoc[1] + touchY);
		}
	}
	
    //--------------------------------------------
    // Implement OnItemLongClick listener
    //--------------------------------------------

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;
		
		// get the item associated with the row that was selected
		position -= listView.getHeaderViewsCount();	// list positions count the header views
		if (position >= 0 && position < items.size()) {
			AbstractItemBase selected = items.get(position);
			
			// Calculates the X,Y coordinates in the window from the listener X, Y touch coordinates
			int[] parentLoc = { 0, 0 };
			parent.getLocationInWindow(parentLoc);
			
			// call the onLongClick event of the item
			result = selected.onLongClick(view, parentLoc[0] + touchX, parentLoc[1] + touchY);
		}
		return result;
	}
	
	//--------------------------------------------
	// Other modules
	//--------------------------------------------
	
	/**
	 * An element is replaced with a new item.  The ListView for that index position is not updated. 
	 * @param currentItem the current element that should be in list collection.
	 * @param newItem the new element that will replace currentItem.
	 * @return true if atleast one element in the list was replaced; otherwise false
	 */
	public boolean swap(AbstractItemBase currentItem, AbstractItemBase newItem) {
		// The observer is set even when currentItem is absent. replaceAll matches by equals and
		// replaces every occurrence.
		newItem.setDataChangedObserver(this);
		return Collections.replaceAll(items, currentItem, newItem);
	}
	
	//--------------------------------------------
	// Helper methods
	//--------------------------------------------

	protected List<AbstractItemBase> flattenAbstractList(List<? extends AbstractItemBase> src, MmfItemGroup parent) {
		List<AbstractItemBase> resp = new ArrayList<AbstractItemBase>();
		for (AbstractItemBase item : src) {
			resp.add(item);
			item.setDataChangedObserver(this);			
			if (item instanceof MmfItemGroup) {
				MmfItemGroup group = (MmfItemGroup)item;
				List<AbstractItemBase> subResp = flattenAbstractList(group.getItems(), group);
				resp.addAll(subResp);				
			}
		}
		return resp;
	}

}
