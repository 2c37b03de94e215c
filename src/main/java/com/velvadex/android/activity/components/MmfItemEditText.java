/*
 * Shows an editable text field whose content is copied back into the item on each change and
 * handed to an optional listener. Because list views are recycled, a single watcher is attached
 * per EditText, and it finds its current item through the view's tag.
 */
package com.velvadex.android.activity.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.velvadex.android.R;

/**
 * A row holding a text field; each edit is handed to the listener.
 */
public class MmfItemEditText extends AbstractItemBase
{
	private String text = null;
	private OnTextChangedListener listener = null;
	
	public MmfItemEditText(Context c, String text, OnTextChangedListener listener)
	{
		this.text = text;
		this.listener = listener;
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.mmfitemedittext;
	}
	
	@Override
	public void customizeView(View v)
	{
		EditText etText = (EditText)v.findViewById(R.id.etMmfItem);
		// The view's tag names the item it shows now, so a recycled view reports to its new item.
		boolean hasWatcher = etText.getTag() != null;
		etText.setTag(this);
		// setText fires the watcher, which finds this item through the tag set just before, so the
		// order of these two calls matters.
		etText.setText(text);
		// A view seen for the first time has no tag and gets a watcher; a recycled one keeps its
		// old watcher, so watchers do not pile up.
		if(!hasWatcher)
		{
			etText.addTextChangedListener(new EditWatcher(etText));
		}
	}
	
	@Override
	public boolean isSelectable()
	{
		return false;
	}
	
	private static class EditWatcher implements TextWatcher
	{
		private EditText etText;
		
		EditWatcher(EditText etText)
		{
			this.etText = etText;
		}
		
		public void afterTextChanged(Editable s)
		{
			MmfItemEditText item = (MmfItemEditText)etText.getTag();
			item.text = s.toString();
			if(item.listener != null)
			{
				item.listener.onTextChanged(item.text);
			}
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
	
	public interface OnTextChangedListener
	{
		public void onTextChanged(String text);
	}
}
