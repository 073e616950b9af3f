/*
 * Orders specification DTOs by category, then subcategory, then default display name. Each field
 * is trimmed, compared ignoring case, and treated as an empty string when null. The core is taken
 * from whichever known type obj1 is, or from obj1 itself when it is already a core, and obj2 is
 * cast to that same type. GREATER is -1, so the alphabetically earlier value sorts first.
 */
package com.tordaro.blue;

import com.tordaro.blue.database.BufferSpecificationDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeSolutionSpecificationDTO;
import com.tordaro.blue.database.ElectrodeSpecificationDTO;
import com.tordaro.blue.database.OtherSpecificationDTO;
import com.tordaro.blue.database.SpecificationCoreDTO;
import com.tordaro.blue.database.StandardSpecificationDTO;

import java.util.Comparator;

public class SpecificationComparator implements Comparator<DataTransferObject> {
private final static String TAG = "SpecificationComparator";

// ** CONSTANTS **
public final static int GREATER = -1;
public final static int LESS_THAN = 1;
public final static int EQUAL = 0;

// ** OVERRIDE METHODS **
// From Comparator<DataTransferObject> interface 
public int compare(DataTransferObject obj1, DataTransferObject obj2) {
	SpecificationCoreDTO core1 = null;
	SpecificationCoreDTO core2 = null;
	
	// obj2 is cast without its own instanceof check, so both arguments must be the same DTO type
	// or a ClassCastException is thrown.
	if (obj1 instanceof ElectrodeSpecificationDTO) {
		core1 = ((ElectrodeSpecificationDTO)obj1).core;
		core2 = ((ElectrodeSpecificationDTO)obj2).core;
	}
	
	if (obj1 instanceof BufferSpecificationDTO)  {
		core1 = ((BufferSpecificationDTO)obj1).core;
		core2 = ((BufferSpecificationDTO)obj2).core;
	}
	
	if (obj1 instanceof StandardSpecificationDTO) {
		core1 = ((StandardSpecificationDTO)obj1).core;
		core2 = ((StandardSpecificationDTO)obj2).core;
	}
	
	if (obj1 instanceof ElectrodeSolutionSpecificationDTO) {
		core1 = ((ElectrodeSolutionSpecificationDTO)obj1).core;
		core2 = ((ElectrodeSolutionSpecificationDTO)obj2).core;
	}
	
	if (obj1 instanceof OtherSpecificationDTO) {
		core1 = ((OtherSpecificationDTO)obj1).core;
		core2 = ((OtherSpecificationDTO)obj2).core;
	}
	
	if (obj1 instanceof SpecificationCoreDTO) {
		core1 = (SpecificationCoreDTO)obj1;
		core2 = (SpecificationCoreDTO)obj2;
	}
	
	if (core1 != null && core2 != null) {
		String one1 = "";
		String one2 = "";
	    // E.g. " Buffers" and "buffers" are equal after trimming and case folding, so the decision
	    // moves on to subCategory.
	    one1 =  (core1.category!=null) ? core1.category.trim() : "";
	    one2 =  (core2.category!=null) ? core2.category.trim() : "";
	    int oneCompare = one1.compareToIgnoreCase(one2);
	    if (oneCompare < 0) {
	    	// A negative result means obj1's category is alphabetically earlier, and GREATER
	    	// places it first.
	    	return GREATER;
	    }
	    if (oneCompare > 0) {
	    	return LESS_THAN;
	    }
	    else if (oneCompare == 0) {
	    	
		    String two1 = "";
		    String two2 = "";
		    two1 =  (core1.subCategory!=null) ? core1.subCategory.trim() : "";
		    two2 =  (core2.subCategory!=null) ? core2.subCategory.trim() : "";
		    int twoCompare = two1.compareToIgnoreCase(two2);
		    if (twoCompare < 0) {
		    	return GREATER;
		    }
		    if (twoCompare > 0) {
		    	return LESS_THAN;
		    }
		    else if (twoCompare == 0) {
		    	
		    	String compareString1 = "";
		    	String compareString2 = "";
		    	
		    	compareString1 =  (core1.defaultDisplayName!=null) ? core1.defaultDisplayName.trim() : "";
		    	compareString2 =  (core2.defaultDisplayName!=null) ? core2.defaultDisplayName.trim() : "";
		    	int comparison = compareString1.compareToIgnoreCase(compareString2);
		    	if (comparison < 0) {
			    	return GREATER;
			    }
			    if (comparison > 0) {
			    	return LESS_THAN;
			    }
		    	else if (comparison == 0) {
			    	return EQUAL;
			    }
		    }
	    }
		return EQUAL;
	}
	else {
		// Reached when obj1 is none of the listed types or a wrapper's core is null; such pairs
		// are treated as equal.
		return EQUAL;
	}
}

} // end class
