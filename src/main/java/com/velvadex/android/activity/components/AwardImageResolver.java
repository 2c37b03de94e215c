package com.velvadex.android.activity.components;

import com.velvadex.android.R;

import java.util.Comparator;

public class AwardImageResolver
{
	/**
	 * Index-aligned with shortNamePrefixes; both arrays must keep the same length and order.
	 */
	private static final int[] shortNamePrefixResourceIds = new int[] {R.drawable.award_fastest, R.drawable.award_guru, R.drawable.award_kom, R.drawable.award_qom, R.drawable.award_pr, R.drawable.award_sprint_king, R.drawable.award_speed_queen};
	
	// Must be all lowercase
	private static final String[] shortNamePrefixes = new String[] {"ft", "guru", "kom", "qom", "pr", "sprintk", "sprintq"};

	public int getAwardResourceId(String awardShortName)
	{
		// 0 means no prefix matched, and callers get no image.
		int result = 0;
		
		// A null short name throws here.
		String lowerCaseShortName = awardShortName.toLowerCase();
		
		// Find the image matching the beginning of the short name
		int prefixCount = shortNamePrefixes.length;
		int i = 0;
		while(i < prefixCount)
		{
			// The first matching prefix wins. For example, "KOM3" lowercases to "kom3", matches
			// "kom" at index 2 and yields award_kom.
			if(lowerCaseShortName.startsWith(shortNamePrefixes[i]) == true)
			{
				result = shortNamePrefixResourceIds[i];
				break;
			}
			++i;
		}

		return result;
	}

	// Short names are strings with the name and number of the area that the achievement applies to.  For example, "kom1" is King Of The Mountain #1
	public static class AwardShortNameComparator implements Comparator<String>
	{
		@Override
		public int compare(String lhs, String rhs)
		{
			// Nulls sort first, then known names in shortNamesOrder order, then unknown names,
			// which compare equal to each other.
			int result = -1;

			if((lhs == null) && (rhs != null))
			{
				// Sort null to the start of the list
				result = -1;
			} else if((lhs != null) && (rhs == null))
			{
				// Sort null to the start of the list
				result = 1;
			} else if((lhs == null) && (rhs == null))
			{
				// Two nulls are considered equal
				result = 0;
			} else
			{
				String lowerCaseLhs = lhs.toLowerCase();
				String lowerCaseRhs = rhs.toLowerCase();

				// Matching is on the whole lowercased name, so "KOM2" gets index 1 but "kom11" is
				// unknown.
				int lhsIndex = indexOf(lowerCaseLhs);
				int rhsIndex = indexOf(lowerCaseRhs);

				if(lhsIndex < rhsIndex)
				{
					result = -1;
				} else if(lhsIndex == rhsIndex)
				{
					result = 0;
				} else
				{
					result = 1;
				}
			}

			return result;
		}

		private int indexOf(String value)
		{
			int index;
			int shortNameOrderLength = shortNamesOrder.length;
			for(index = 0; index < shortNameOrderLength; ++index)
			{
				// Entries must stay lowercase, because inputs are lowercased before this exact
				// comparison.
				if(shortNamesOrder[index].equals(value) == true)
				{
					return index;
				}
			}

			// Unknown names sort after every known name.
			index = Integer.MAX_VALUE;

			return index;
		}
	}

	// Predetermined ordering of Key/Pin Badges.  Prefix in all lowercase letters.
	private static final String[] shortNamesOrder = new String[] {"kom1", "kom2", "kom3",
																  "kom4", "kom5", "kom6",
																  "kom7", "kom8", "kom9",
																  "kom10",
																  "qom1", "qom2", "qom3",
																  "qom4", "qom5", "qom6",
																  "qom7", "qom8", "qom9",
																  "qom10",
																  "sprintk1", "sprintk2", "sprintk3",
																  "sprintk4", "sprintk5", "sprintk6",
																  "sprintk7", "sprintk8", "sprintk9",
																  "sprintk10",
																  "sprintq1", "sprintq2", "sprintq3",
																  "sprintq4", "sprintq5", "sprintq6",
																  "sprintq7", "sprintq8", "sprintq9",
																  "sprintq10",
																  "ft",
																  "pr1",
																  "guru",
																  "pr2", "pr3", "pr4", "pr5", "pr6",
																  "pr7", "pr8", "pr9", "pr10"};
}
