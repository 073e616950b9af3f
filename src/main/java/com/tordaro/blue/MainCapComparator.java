/*
 * Sorts cap ids so that preferred caps come first, resolving each id to a Cap through the
 * BTServiceHelper singleton. compare() ranks in-range caps ahead of out-of-range ones, then
 * powered ahead of unpowered, then caps with an electrode ahead of those without. Ties between two
 * in-range caps that both have electrodes are broken by display name, ignoring case. Ties between
 * two out-of-range caps are broken by the most recent data timestamp.
 */
package com.tordaro.blue;

import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.util.ZLog;

import java.util.Comparator;

public class MainCapComparator implements Comparator<Long> {
private final static String TAG = "MainCapComparator";
// ** CONSTANTS ** 
public final static int GREATER = -1;
/**
 * GREATER (-1) and LESS_THAN (1) are inverted from their names' usual sign, so in an ascending
 * sort the cap ranked "greater" is placed earlier.
 */
public final static int LESS_THAN = 1;
public final static int EQUAL = 0;

// ** METHODS **
/**
 * Returns the cap object for the specified cap Id
 * @param capId
 * @return
 */
public Cap getCap(Long capId) {
    // compare() calls methods on the result without a null check, so every id it is given must map
    // to a known cap.
    return BTServiceHelper.getInstance().getCap(capId, false);
}
	
// From Comparator<Long> interface 
public int compare(Long capId1, Long capId2) {
	ZLog.DEBUG(TAG, "compare");
	Cap cap1 = getCap(capId1);
	Cap cap2 = getCap(capId2);
	
	if (cap1.isInRange() && !cap2.isInRange()) return GREATER;
	if (!cap1.isInRange() && cap2.isInRange()) return LESS_THAN;

	if (cap1.isInRange() && cap2.isInRange()) {
    	if (cap1.isPowered() && !cap2.isPowered()) return GREATER;
        if (!cap1.isPowered() && cap2.isPowered()) return LESS_THAN;
        
        if (cap1.isPowered() && cap2.isPowered() || !cap1.isPowered() && !cap2.isPowered()) {
            if (cap1.hasElectrode() && !cap2.hasElectrode()) return GREATER;
            if (!cap1.hasElectrode() && cap2.hasElectrode()) return LESS_THAN;
            
            if (cap1.hasElectrode() && cap2.hasElectrode()) {
              	// An unnamed cap sorts before a named one: cap1 named with cap2 unnamed returns
              	// LESS_THAN, which places cap1 later. Named pairs sort alphabetically, so "alpha"
              	// comes before "Beta".
              	if (cap1.getDTO().displayName != null) {
            		if (cap2.getDTO().displayName != null) {
    	           		return cap1.getDTO().displayName.compareToIgnoreCase(cap2.getDTO().displayName);
            		}
            		else {
            			return LESS_THAN;
            		}
            	}
            	else {
            		if (cap2.getDTO().displayName != null) {
            			return GREATER;
            		}
            		else {
            			return EQUAL;
            		}
            	}
            }
        }
    }
    else if (!cap1.isInRange() && !cap2.isInRange()){
    	
    	// Among caps out of range, the most recently heard cap goes first; equal timestamps are
    	// EQUAL.
    	if (cap1.getLastDataReceivedTimestamp() > cap2.getLastDataReceivedTimestamp()) {
    		return GREATER;
    	} else if (cap1.getLastDataReceivedTimestamp() < cap2.getLastDataReceivedTimestamp()) {
    		return LESS_THAN;
    	}
    }		
		
    // Two in-range caps that both lack an electrode, and out-of-range caps with equal timestamps,
    // end here as EQUAL.
    return EQUAL;
}

} // end class
