/*
 * Sorts jobs by name in ascending alphabetical order, ignoring letter case.
 */
package com.tordaro.blue;

import com.tordaro.blue.database.JobDTO;

import java.util.Comparator;

public class JobAscendingNameComparator implements Comparator<JobDTO> 
{
    private static final String TAG = "JobAscendingNameComparator";
    	
	@Override
	public int compare(JobDTO object1, JobDTO object2) 
	{
		// A null job or null name throws NullPointerException.
		return object1.name.compareToIgnoreCase(object2.name);
	}
}
