package com.velvadex.android.commands;

import java.util.Map;

import com.velvadex.android.common.MmfLogger;

/**
 * Picks the command for a client scheme link from its action ("__actionIdentifier__"); the other
 * values are the link's arguments, with lower-case keys.
 */
public class MmfCommandFactory
{
	public static MmfCommand getCommand(Map<String, Object> props)
	{
		MmfCommand command = null;
		Object action = props.get("__actionIdentifier__");
		if ("login".equals(action))
		{
			command = new LoginCommand(props);
		}
		else
		{
			MmfLogger.warn("No command for action " + action);
		}
		return command;
	}
}
