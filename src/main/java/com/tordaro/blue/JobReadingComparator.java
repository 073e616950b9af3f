/*
 * Orders job readings by creation timestamp, earliest first, using the timestamp's natural
 * ordering.
 */
package com.tordaro.blue;

import com.tordaro.blue.database.JobReadingDTO;

import java.util.Comparator;

public class JobReadingComparator implements Comparator<JobReadingDTO> 
{
	public final static int GREATER = -1;
	public final static int EQUAL = 0; 
    public final static int LESS_THAN = 1;
    private static final String TAG = "JobReadingComparator";
    	
	/**
	 * Equal timestamps return zero, so a stable sort keeps those readings in their prior order.
	 */
	@Override
	public int compare(JobReadingDTO object1, JobReadingDTO object2) 
	{
		// order by datetime stamp of reading, earliest first
		return object1.creationTimestamp.compareTo(object2.creationTimestamp);
	}
}
