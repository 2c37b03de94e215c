/*
 * Supplies the title and hint text for a string-entry dialog that otherwise behaves as
 * AbstractStringDialog defines.
 */
package com.velvadex.android.activity.dialog;

import com.velvadex.android.R;

public class RouteNameDialog extends AbstractStringDialog 
{
	@Override
	protected String getTitle() 
	{
		return getString(R.string.setRouteName);
	}
	
	@Override
	protected String getHint() 
	{
		return getString(R.string.enterRouteName);
	}
}
