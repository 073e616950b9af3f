package com.tordaro.blue;

import com.tordaro.blue.database.CapDTO;

import java.util.Comparator;

/**
 * Comparator used to compare caps for the purposes of displaying them in a nav drawer list
 * They are sorted; 
 * 1. By name - not case sensitive
 */
public class DrawerCapComparator implements Comparator<CapDTO> 
{
	/**
	 * Despite its name this value is -1, so compare() returning it places the first argument
	 * earlier in the list.
	 */
	public final static int GREATER_THAN = -1;
	public final static int EQUAL = 0; 
	public final static int LESS_THAN = 1;
	private static final String TAG = "DrawerCapComparator";
	
	@Override
	public int compare(CapDTO object1, CapDTO object2) 
	{
		// if nulls present, sort one earlier than the other
		if (object1 == null || object1.displayName == null)
		{
			if (object2 == null || object2.displayName == null)
			{
				return EQUAL; // no way to sort
			}
			
			// A null cap or null display name is returned as GREATER_THAN (-1), so nameless
			// entries sort to the top of the drawer.
			return GREATER_THAN;
		}
		else if (object2 == null || object2.displayName == null)
		{
			return LESS_THAN;
		}
		
		return object1.displayName.compareToIgnoreCase(object2.displayName);
	
	}
}
