package com.tordaro.blue;

import com.tordaro.blue.database.JobDTO;

import java.util.Comparator;

public class JobComparator implements Comparator<JobDTO> 
{
	public final static int GREATER = -1;
	public final static int EQUAL = 0; 
    public final static int LESS_THAN = 1;
    private static final String TAG = "JobComparator";
    	
	@Override
	public int compare(JobDTO object1, JobDTO object2) 
	{
		// order by last modified date, if same then by creation date, then by name
		if (object1.lastModifiedTimestamp.after(object2.lastModifiedTimestamp))
		{
			return GREATER;
		}
		else if (object1.lastModifiedTimestamp.before(object2.lastModifiedTimestamp))
		{
			return LESS_THAN;
		}
		else
		{
			// When neither date is before or after the other they are equal, so this check and the
			// inner one always pass.
			if (object1.lastModifiedTimestamp.equals(object2.lastModifiedTimestamp))
			{
				// dates equal, so compare creation date
				if (object1.creationDatetime.after(object2.creationDatetime))
				{
					return GREATER;
				}
				else if (object1.creationDatetime.before(object2.creationDatetime))
				{
					return LESS_THAN;
				}
				else
				{
					// creation dates equal, so compare by name
					if (object1.creationDatetime.equals(object2.creationDatetime))
					{
						return object1.name.compareToIgnoreCase(object2.name);
					}
				}
			}
			return EQUAL;
		}
	}
}
