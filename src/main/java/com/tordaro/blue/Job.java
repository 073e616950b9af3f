package com.tordaro.blue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.database.JobDAO;
import com.tordaro.blue.database.JobDTO;
import com.tordaro.blue.database.JobReadingDAO;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.MillivoltReading;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.NetworkUtilities;
import com.tordaro.blue.util.ZLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Job is an interface to book keeping for Jobs. Jobs are associated with a specific Cap, and a Cap can be associated with
 * many jobs.
 * Job can then store values related to the Cap as part of this particular job.
 * Creating a new job creates a new Job that is separate to the rest.
 */
public class Job implements Serializable
{
	/* Tag for log statements */
	private static final String TAG = "Job";

	public static final Long NOT_YET_STORED_ID = -1L;

	/* Reference to Cap, this is needed to know which Cap this job belongs to. */
	private Cap mCap;

	/* This Job's DTO */
	private JobDTO mJobDTO;

	/**
	 * Must be called before other methods: it binds the Cap, picks the most recently modified job
	 * (or builds an unsaved one), and makes sure exactly one reading is waiting to be filled.
	 */
	public void onRefresh(Cap cap)
	{
		mCap = cap;
		/* Attempt to get most recent JobDTO and update with it. */
		mJobDTO = setupJobDTO();
		// A reading counts as waiting until value, temperature and millivolt are all set; when
		// none is waiting, a blank one is appended so storeReading always has a target.
		if(getReadyReadingDTO() == null)
		{
			/* There is no reading set up at this time, let's make one: */
			JobReadingDTO readingDTO = createBlankReading();
			addReadingToJob(readingDTO);
		}
	}

	public JobDTO getJobDTO()
	{
		return mJobDTO;
	}

	/**
	 * Use this method whenever a new Job instance is created, as this will always return a valid JobDTO instance
	 */
	private JobDTO setupJobDTO()
	{
		ZLog.DEBUG(TAG, "setupJobDTO()");
		JobDTO jobDTO = findLatestJobDTO();

		if(jobDTO == null)
		{
			ZLog.DEBUG(TAG, "setupJobDTO(): creating new job");
			jobDTO = doCreateJobDTO();
		}
		else
		{
			ZLog.DEBUG(TAG, "setupJobDTO(): using last-modified job");
		}
		return jobDTO;
	}

	/**
	 * Use this method after the Job has added itself to an existing JobDTO in order to grab the updated JobDTO again.
	 */
	private JobDTO updateJobDTO()
	{
		JobDTO jobDTO = findLatestJobDTO();

		if(jobDTO == null)
		{
			ZLog.ERROR(TAG, "updateJobDTO(): JobDTO is now null ?!");
		}

		return jobDTO;
	}

	/**
	 * Get, from the Cap's list of job DTOs, the most recently-modified one.
	 * Compares the modified date to find latest.
	 * @return the latest modified JobDTO, or null if none found.
	 */
	private JobDTO findLatestJobDTO()
	{
		JobDTO latest = null;
		if(!mCap.getDTO().jobs.isEmpty())
		{
			/* For an empty list, return null */
			for(JobDTO c : mCap.getDTO().jobs)
			{
				if(latest == null || c.lastModifiedTimestamp.after(latest.lastModifiedTimestamp))
				{
					latest = c;
				}
				else
				{
					// This also runs for every job that is not later than the current latest, not
					// only on an empty list.
					ZLog.ERROR(TAG, "Jobs list is empty");
				}
			}
		}
		return latest;
	}

	/**
	 * Take the current electrode data and turn it into a 'saved' reading so it can be stored
	 */
	public boolean storeReading(Context context, int delay)
	{
		boolean success = false;
		Toast toast;
		/* Get the most recent data that the electrode has: */
		final ElectrodeReadings data = mCap.getElectrode().getLastReadings();

		/* Is the given information okay? */
		if(Double.isNaN(data.getPrimaryReading().getValue()) || Double.isInfinite(data.getPrimaryReading().getValue()))
		{
			ZLog.ERROR(TAG, "storeReading(): value is NOT okay - it's either NaN or infinite");
			toast = Toast.makeText(context, R.string.could_not_store_reading, Toast.LENGTH_SHORT);
			toast.show();
			return success;
		}

		/* Get the DTO that we're saving to from memory: */
		final JobReadingDTO readingDTO = getReadyReadingDTO();
		if(readingDTO != null)
		{
			/* Add all readings: */
			readingDTO.calibration      = mCap.getElectrode().getLatestCalibration();
			// Setting value, temperature and millivolt here is what marks this reading as stored,
			// so the next call to getReadyReadingDTO moves on to a later reading or returns null.
			readingDTO.storageTimestamp = new Date();
			readingDTO.millivolt        = data.getMillivolts().getValue();
			readingDTO.temperatureCelsius = mCap.getLastTemperature().getCelsius();
			readingDTO.value            = data.getPrimaryReading().getValue();
			readingDTO.delay            = delay;
			/* Save the atmospheric pressure and salinity information so that the user isn't requestioned each reading */
			readingDTO.atmosphericPressure = mCap.getDTO().electrode.atmosphericPressure;
			readingDTO.atmosphericPressureUnits = mCap.getDTO().electrode.atmosphericPressureUnits;
			readingDTO.salinity = mCap.getDTO().electrode.salinity;
			readingDTO.salinityUnits = mCap.getDTO().electrode.salinityUnits;
			/* Copy the reference to the Cap's electrode */
			readingDTO.electrode = mCap.getDTO().electrode;

			/* Get the units from Electrode (not Calibration) */
			readingDTO.unitsPrimary = mCap.getElectrode().getUnitsForCurrentStatus();

            /* If there's a secondary reading, save these units: */
			if(data.getSecondaryReading().getValue() != null)
			{
				readingDTO.valueSecondary = data.getSecondaryReading().getValue(); // there is not always a second value (For eg ORP)
				readingDTO.unitsSecondary = data.getSecondaryReading().getUnits();
			} 
            
			toast = Toast.makeText(context, R.string.reading_saved, Toast.LENGTH_SHORT);
			toast.show();
			success = true;
		}
		else
		{
			ZLog.ERROR(TAG, "storeReading(): COULD NOT FIND AWAITING READING");
			Toast.makeText(context, "COULD NOT FIND AWAITING READING", Toast.LENGTH_LONG).show();
		}
		/* Store the most recent reading async. */
		if(success)
		{
			saveReadingDTO(readingDTO);
		}

		return success;
	}

	/**
	 * Stamps owner, modification time and job link just before handing off to the DAO, so the
	 * saved row always points at the job currently held here.
	 */
	public void saveReadingDTO(JobReadingDTO readingDTO)
	{
		readingDTO.user = UserManager.getInstance().getAuthenticatedUser();
		readingDTO.lastModifiedTimestamp = new Date();
		readingDTO.jobId = mJobDTO.id;
		readingDTO.job = mJobDTO;
		JobReadingDAO.getInstance().saveAsync(readingDTO);
	}

	/**
	 * Question a readingDTO to see if it had been 'saved'
	 * @param readingDTO
	 * @return Whether this reading is saved in our datastore
	 */
	private boolean isReadingSaved(JobReadingDTO readingDTO)
	{
		return readingDTO.id != null;
	}

	/**
	 * Get the readingDTO that is ready for a new reading (which then gets swapped out again for a new readingDTO)
	 * @return the readingDTO that is currently awaiting a reading
	 */
	public JobReadingDTO getReadyReadingDTO()
	{
		JobReadingDTO readyReadingDTO = null;
		/* Check this job's readings: */
		for(JobReadingDTO readingDTO : mJobDTO.readings)
		{
			/* Make sure we only ever get the first iteration: */
			if(!isReadingStored(readingDTO))
			{
				/* This is the awaiting reading DTO. */
				readyReadingDTO = readingDTO;
				break;
			}
		}
		return readyReadingDTO;
	}

	/**
	 * @see #getReadyReadingDTO()
	 * @param readingDTO the Dto in question, whether it is ready to receive a reading
	 * @return whether or not the supplied readingDTO is in a state not yet saved/taken reading
	 */
	public boolean isReadyReading(JobReadingDTO readingDTO)
	{
		if(readingDTO == null || readingDTO.id == null)
		{
			/* If the dto is null, it most likely has not yet been added, therefore is 'ready' */
			/* If the dto's id is null, it most likely is ready to be taken */
			return true;
		}
		try
		{
			return readingDTO.id.equals(getReadyReadingDTO().id);
		}
		catch(NullPointerException e)
		{
			ZLog.WARNING(TAG, "ReadingDTO was not null but now it is. The nullpointerexception was caught and true was returned (to disable swipe)");
			return true;
		}
	}

	/**
	 * Unsaved readings all share NOT_YET_STORED_ID (-1), so the tag is unique only among readings
	 * that already have an id.
	 */
	public Long createUniqueTag(JobReadingDTO readingDTO)
	{
        return readingDTO.id != null ? readingDTO.id : NOT_YET_STORED_ID;

    }

	public void createNewJob()
	{
		final JobDTO jobDTO = doCreateJobDTO();
		saveJobDTO(jobDTO);
	}

	/**
	 * Creates a new Job, with a new name, linked to the current Cap
	 * @return the new job
	 */
	private JobDTO doCreateJobDTO()
	{
		// The name numbers jobs from the count already on the Cap, for example "Job 3" when two
		// exist; after deletions a name can repeat.
		final String jobName = "Job " + (mCap.getDTO().jobs.size() + 1);
		final Date date = new Date();
		final JobDTO jobDTO = new JobDTO();
		jobDTO.capId = mCap.getDTO().id;
		jobDTO.cap = mCap.getDTO();
		jobDTO.creationDatetime = date;
		jobDTO.lastModifiedTimestamp = date;
		jobDTO.name = jobName;
		jobDTO.user = UserManager.getInstance().getAuthenticatedUser();
		ZLog.DEBUG(TAG, "Job: creating new job!");
		return jobDTO;
	}

	/**
	 * Method to create a Reading ready to be put in to the empty reading list of a new Job (should not be useed under any other circumstances :-)
	 * The reading is created, but not yet added to the Job DTO - use  {@link #addReadingToJob(com.tordaro.blue.database.JobReadingDTO)}  for that (and keep a reference to this reading so you can easily updates it in future).
	 * @return the created reading
	 */
	private JobReadingDTO createBlankReading()
	{
		final Date date = new Date();
		final JobReadingDTO readingPlaceholder = new JobReadingDTO();
		readingPlaceholder.delay   = 0;
		readingPlaceholder.name = createNewReadingName();
		readingPlaceholder.jobId = mJobDTO.id;
		readingPlaceholder.job = mJobDTO;
		readingPlaceholder.user = UserManager.getInstance().getAuthenticatedUser();
		readingPlaceholder.creationTimestamp = date;
		readingPlaceholder.lastModifiedTimestamp = date;
		/* Link the 'blank' electrode automatically: */
		if(mCap.hasElectrode())
		{
			/* Link the last-electrode to the DTO (means we know which electrode the reading came from) */
			readingPlaceholder.electrode = mCap.getDTO().electrode;

			/* Even if the electrode is not calibrated, give this reading the last Calibration */
			readingPlaceholder.calibration = mCap.getElectrode().getLatestCalibration();
		}

		return readingPlaceholder;
	}

	/**
	 * @return a name for this reading, based on how many are in the job already
	 */
	private String createNewReadingName()
	{
		// With 4 readings in the job the next name is "Readings 5"; names can repeat after a
		// removal.
		return "Readings " + (mJobDTO.readings.size() + 1);
	}

	public boolean isReadingStored(JobReadingDTO readingDTO)
	{
		return readingDTO.value != null && readingDTO.temperatureCelsius != null && readingDTO.millivolt != null;
	}

	/**
	 * Match the provided readingDTO with the matching JobReadingDTO of this {@link com.tordaro.blue.database.JobDTO}
	 * and replace it in the job's readings list.
	 */
	private void updateJobWithReading(JobReadingDTO updatedReadingDTO)
	{
		/* Find the reading with id: */
		final Integer jobIndex = getIndexOfReadingInJob(updatedReadingDTO);

		if(jobIndex != null)
		{
			/* Note: .set() returns the old object */
			ZLog.INFO(TAG, "updateJobWithReading(): setting readingDTO with id '" + updatedReadingDTO.id + "' in Job at index " + jobIndex);
			mJobDTO.readings.set(jobIndex, updatedReadingDTO);
		}
		else
		{
			ZLog.ERROR(TAG, "updateJobWithReading(): could not find reading with id '" + updatedReadingDTO.id + "' in Job");
		}
	}



	/**
	 * Add this reading passed-in to this job
	 * @param readingDTO the reading to add to this job
	 */
	private void addReadingToJob(JobReadingDTO readingDTO)
	{
		// Only unsaved readings (null id) are appended; a reading that already has an id is
		// assumed to be present and is skipped, which prevents duplicates.
		if(readingDTO.id == null)
		{
			mJobDTO.readings.add(readingDTO);
		}
		else
		{
			/* The reading already has an ID, so it has already been added */
			ZLog.WARNING(TAG, "addReadingToJob(): supplied readingDTO id is not null, meaning this has already been added. Cancelling add.");
		}
	}


	/**
	 * Get the index of the given reading in the existing Job (via the readings ID),
	 * or null if it couldn't be found in the current job.
	 * @param match the reading that you suspect is in currentJob's readings list already
	 * @return the index where this reading is (which can be used to update to memory and db thereafter if changed)
	 */
	private Integer getIndexOfReadingInJob(JobReadingDTO match)
	{
		Integer index = null;
		for(int i = 0; i < mJobDTO.readings.size(); i++)
		{
			Long id = mJobDTO.readings.get(i).id;
			/* Handle whether both match.id and readingDTO.id are null, and whether one or the other is */
			if((id == null && match.id == null) || (id != null && id.equals(match.id)))
			{
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Take the provided JobDTO and save it.
	 * @param newJob
	 */
	private void saveJobDTO(JobDTO newJob)
	{
		/* Update the last modified value: */
		newJob.lastModifiedTimestamp = new Date();
		JobDAO.getInstance().saveAsync(newJob);
	}

	public void saveName(String jobName)
	{
		mJobDTO.name = jobName;
		saveJobDTO(mJobDTO);
	}
	public void saveNotes(String jobNotes)
	{
		mJobDTO.notes = jobNotes;
		saveJobDTO(mJobDTO);
	}

	/**
	 * The reading is removed from memory and from the DAO, then the job is re-saved so its
	 * last-modified time moves forward.
	 */
	public void removeReading(JobReadingDTO readingToRemove)
	{
		mJobDTO.readings.remove(readingToRemove);
		JobReadingDAO.getInstance().delete(readingToRemove);
		saveJobDTO(mJobDTO);
	}

	/**
	 * Callback for when the zip and its share has completed.
	 */
	public interface ShareJobListener
	{
		public void onSuccess(Uri uri);
		public void onFailure();
	}
	/**
	 * Holds only weak references to the context and job so the running task doesn't leak them.
	 */
	private static class ShareJobTask extends AsyncTask<Void, Void, Uri>
	{
		private WeakReference<Context> mContextReference;
		private WeakReference<Job>    mJobReference;
		private ShareJobListener mListener;

		public ShareJobTask(Context context, Job job, ShareJobListener listener)
		{
			this.mContextReference = new WeakReference<>(context);
			this.mJobReference = new WeakReference<>(job);
			this.mListener = listener;
		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected Uri doInBackground(Void... params)
		{
			Uri uri = null;
			if(mJobReference.get() != null && mContextReference.get() != null)
			{
				uri = mJobReference.get().createZip(mContextReference.get(), mJobReference.get().getJobDTO());
			}
			return uri;
		}


		@Override
		protected void onPostExecute(Uri uri)
		{
			if(uri != null)
			{
				/* Inform user is successful */
				mListener.onSuccess(uri);
			}
			else
			{
				mListener.onFailure();
			}
		}
	}

	public void shareJob(Context context, ShareJobListener listener)
	{
		/* Zip Photos and Save JobReadings to csv */
		ShareJobTask task = new ShareJobTask(context, this, listener);
		// Runs on the thread pool, so zipping does not queue behind other AsyncTasks that use the
		// serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Write the job and its edited readings to a csv file in the 'jobs' folder.
	 * @param dto the job to write out
	 * @return the csv file, or null if it could not be written
	 */
	private File createFileCSV(Context context, JobDTO dto)
	{
		FileWriter fw = null;
		File csvfile = null;
		try
		{
			/* Create a csv file */
			csvfile = new File(NetworkUtilities.LOCAL_PATH_BASE + "jobs/", TordaroHelper.createFilename(mJobDTO.creationDatetime, mJobDTO.name) + ".csv");

			if(csvfile.exists())
			{
				ZLog.DEBUG(TAG, "Zip: csv file already exists!");
				csvfile.delete();
			}
			else
			{
				ZLog.DEBUG(TAG, "Zip: csv file is new. Do nothing");
			}
			fw = new FileWriter(csvfile, true);
			fw.append("Job Name, Creation date, Notes \n");
			fw.append(quoteCSV(dto.name) + ", " + TordaroHelper.getISO8601(dto.creationDatetime, false) + "," + quoteCSV(dto.notes) + "\n");
			// Values are joined with ", "; names, notes and the user are quoted, so a comma in
			// them stays in its column, and the separator before them has no space, so the quote
			// is the field's first character.
			fw.append("#, Readings name, Timestamp, Delay (sec), Primary units, Primary value, Secondary units, Secondary value, Raw mV, " + getMetaDataTemperatureString(context) + ", User, Calibration Date, Notes, GPS Latitude, GPS Longitude, Photo attached, Photo filename," +
					  "Atmospheric Pressure, Atmospheric Pressure units, Salinity, Salinity units" + "\n");
			// The # column counts only exported rows, starting at 0, so it does not match the
			// reading's position in the job when unedited readings are skipped.
			int counter = 0;
			for(JobReadingDTO r : dto.readings)
			{
				/* If this reading has been edited at all... */
				if(isReadingEdited(r))
				{
					/* Reading units */
					/* Get the units that were (hopefully) saved with the Reading, otherwise go back and get old units from an old calibration... */
					final Reading primary = Reading.createFromValue(r.value, getSavedPrimaryUnits(r));
					final Reading secondary = Reading.createFromValue(r.valueSecondary, getSavedSecondaryUnits(r));
					final MillivoltReading rawMillivolts = new MillivoltReading(r.millivolt);
					final TemperatureReading temperature = new TemperatureReading(r.temperatureCelsius);
					final Reading salinity = Reading.createFromValue(r.salinity, r.salinityUnits);
					final Reading atmosphericPressure = Reading.createFromValue(r.atmosphericPressure, r.atmosphericPressureUnits);
					/* Time of calibration */
					final String calibrationDate = getCalibrationString(r);
					/* Does it have a photo */
					final String hasPhoto = getHasPhotoString(r);
					/* Photo filename (for the csv only) */
					final String photoFilename = getPhotoFilenameString(r);
					/* Build the .csv */
					final StringBuilder builder = new StringBuilder();
					builder.append(counter).append(",");
					builder.append(quoteCSV(r.name)).append(", ");
					builder.append(TordaroHelper.getISO8601(r.storageTimestamp, false)).append(", ");
					builder.append(r.delay).append(", ");
					builder.append(primary.getUnits()).append(", ");
					builder.append(primary.getValueString()).append(", ");
					builder.append(secondary.getUnits()).append(", ");
					builder.append(secondary.getValueString()).append(", ");
					builder.append(rawMillivolts.getValueString()).append(", ");
					builder.append(temperature.getValueString()).append(",");
					builder.append(quoteCSV(r.user)).append(", ");
					builder.append(calibrationDate).append(",");
					builder.append(quoteCSV(r.notes)).append(", ");
					builder.append(r.gpsLatitude).append(", ");
					builder.append(r.gpsLongitude).append(", ");
					builder.append(hasPhoto).append(", ");
					builder.append(photoFilename).append(", ");
					builder.append(atmosphericPressure.getValueString()).append(", ");
					builder.append(atmosphericPressure.getUnits()).append(", ");
					builder.append(salinity.getValueString()).append(", ");
					builder.append(salinity.getUnits()).append("\n");

					fw.append(builder.toString());
					counter++;
				}

			}
		} catch(IOException e)
		{
			e.printStackTrace();
			ZLog.ERROR(TAG, "ERROR: cannot Zip. Cannot find csv file!");
			return null;
		} finally
		{
			if(fw != null)
			{
				try
				{
					fw.flush();
					fw.close();
				} catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return csvfile;
	}

	private Uri createZip(Context context, JobDTO dto)
	{
		Uri   uri = null;
		ZipOutputStream zos = null;
		FileOutputStream fos = null;
		List<File> photos = new ArrayList<>();
		File zipFile = null;
		/* Now actually create the zip: */
		try
		{

			// The jobs folder is created on demand; mkdir only creates the last level, so
			// LOCAL_PATH_BASE itself must already exist.
			if(    new File(NetworkUtilities.LOCAL_PATH_BASE + "jobs/").isDirectory()
					|| new File(NetworkUtilities.LOCAL_PATH_BASE + "jobs/").mkdir())
			{
				/* Write all photos present to file */
				photos = getPhotoFiles();
				ZLog.DEBUG(TAG, "Zip: getPhotoFiles result = " + photos);
				/* Add csv file to the zip list */
				File csvfile = createFileCSV(context, dto);
				if(csvfile != null)
				{
					photos.add(csvfile);
				} 
                /* Make buffer */
				final byte[] buffer = new byte[1024];
				// The zip name comes from this Job's own DTO rather than the dto argument; the
				// same creation date and name give the same file, so a repeat share overwrites the
				// earlier zip.
				zipFile = new File(NetworkUtilities.LOCAL_PATH_BASE + "jobs/", TordaroHelper.createFilename(mJobDTO.creationDatetime, mJobDTO.name) + ".zip");
				/* Create the zip file if it doesn't exist yet */
				if(!zipFile.exists())
				{
					if(!zipFile.createNewFile())
					{
						ZLog.ERROR(TAG, "Zip file cannot be created at " + NetworkUtilities.LOCAL_PATH_BASE + "jobs/");
						return null;
					}
				}
				/* Zip all files into it */

				fos = new FileOutputStream(zipFile);
				zos = new ZipOutputStream(fos);
				// Each entry is named by the bare file name, so two files with the same name would
				// produce duplicate entries and putNextEntry would throw.
				for(File file : photos)
				{
					ZLog.INFO(TAG, "Adding file to zip: " + file.getName());
					final FileInputStream fis = new FileInputStream(file); 
					zos.putNextEntry(new ZipEntry(file.getName()));
					int length;
					while((length = fis.read(buffer)) > 0)
					{
						zos.write(buffer, 0, length);
					}
					zos.closeEntry();
					fis.close();
				}
				/* Close off streams after all files are written to zipStream */
				zos.close();
			}
			else
			{
				ZLog.ERROR(TAG, "Cannot make directory " + NetworkUtilities.LOCAL_PATH_BASE + "jobs/");
			}

		} catch(IOException e)
		{
			e.printStackTrace();
			return null;
		} finally
		{
			/* Close the streams */
			try
			{
				if(fos != null)
				{
					fos.close();
				}
				if(zos != null)
				{
					zos.close();
				}
			} catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		// A Uri is returned only when the stream was opened and at least one file (photo or CSV)
		// was queued; an empty job with no CSV yields null and the listener's onFailure().
		if(zos != null && !photos.isEmpty())
		{
			uri = Uri.fromFile(zipFile);
		}
		return uri;
	}

	/**
	 * Decide which primary units were previously 'saved' to the reading, or failing that use the units of its Calibration,
	 * or failing that the units of the Cap's current electrode.
	 *
	 * @param dto the {@link com.tordaro.blue.database.JobReadingDTO} to get the units from
	 * @return a string that <b>should</b> describe the primary units for the supplied Reading
	 */
	public String getSavedPrimaryUnits(JobReadingDTO dto)
	{
		String units = null;
		if(dto.unitsPrimary != null)
		{
			units = dto.unitsPrimary;
		} else if(dto.calibration != null)
		{
			units = Electrode.getUnitsFromCalibration(dto.calibration);
		}
		if(units == null)
		{
			/* We could not match units to this reading, so get the current(existing) electrode from this Cap (assume the most recently paired) */
			units = mCap.getElectrode().getUnitsForCurrentStatus();
		}
		return units;
	}

	/**
	 * Decide which secondary units were previously 'saved' to the reading, or failing that use the secondary units of
	 * the electrode of its Calibration.
	 *
	 * @param dto the {@link com.tordaro.blue.database.JobReadingDTO} to get the units from
	 * @return the units string for the secondary units, or null if none were saved and none come from the calibration
	 */
	public String getSavedSecondaryUnits(JobReadingDTO dto)
	{
		String units = null;
		if(dto.unitsSecondary != null)
		{
			units = dto.unitsSecondary;
		} else if(dto.calibration != null)
		{
			units = Electrode.create(dto.calibration.electrode).getSecondaryUnits();
			if(units == null)
			{
				ZLog.WARNING(TAG, "getSavedSecondaryUnits(): could not get secondary units from transient Electrode");
			}
		}
		return units;
	}

	private String getCalibrationString(JobReadingDTO readingDTO)
	{
		return readingDTO.calibration != null ? TordaroHelper.getISO8601(readingDTO.calibration.completionDateTime, false) : "UNCALIBRATED";
	}

	private String getHasPhotoString(JobReadingDTO readingDTO)
	{
		return readingDTO.photoFilename != null ? "TRUE" : "FALSE";
	}

	private String getPhotoFilenameString(JobReadingDTO readingDTO)
	{
		return readingDTO.photoFilename != null ? readingDTO.photoFilename : null;
	}


	/**
	 * Get string that refers to the temperature in the metadata in the exported job csv
	 * @param context
	 * @return the temperature column header including its units
	 */
	private String getMetaDataTemperatureString(Context context)
	{
		// The TemperatureReading is built with no value only to read its units for the column
		// header.
		return context.getResources().getString(R.string.temperature_brackets_units, new TemperatureReading(null).getUnits());
	}

	/**
	 * A text field for the exported job csv: quoted, with any quote inside doubled
	 */
	private static String quoteCSV(Object text)
	{
		return text == null ? null : "\"" + text.toString().replace("\"", "\"\"") + "\"";
	}

	private boolean isReadingEdited(JobReadingDTO dto)
	{
		return dto.value != null || dto.temperatureCelsius != null || dto.millivolt != null || dto.gpsLatitude != null || dto.photoFilename != null || dto.notes != null;
	}

	/**
	 * Loop through all Readings to find all photos associated with said Readings
	 * and write each of them out as a png file.
	 * @return List of all photo files
	 */
	private List<File> getPhotoFiles()
	{
		final List<File> files = new ArrayList<>();

		for(JobReadingDTO dto : mJobDTO.readings)
		{
			ZLog.DEBUG(TAG, "Zip: getPhotoFiles() reading name = " + dto.name);

			if(dto.photoFilename != null)
			{
				ZLog.DEBUG(TAG, "Zip: getPhotoFiles() - this reading has a photofilename of " + dto.photoFilename);
				File photo = null;
				/* Save the photo of this reading as png file */
				try
				{
					FileOutputStream out = null;
					// The PNG is written next to the Base64 source in the files directory, and the
					// ".png" suffix keeps it from overwriting that source.
					photo = new File(TordaroApplication.getContext().getFilesDir() + "/" + dto.photoFilename + ".png");
					photo.createNewFile();
					final Bitmap bitmap = getBitmapFromBase64(TordaroApplication.getContext(), dto.photoFilename);
					if(bitmap == null)
					{
						ZLog.WARNING(TAG, "Zip: getPhotoFiles() - could not decode photo " + dto.photoFilename);
						photo.delete();
						continue;
					}
					final ByteArrayOutputStream binaryStream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument of 0 is ignored.
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, binaryStream);
					final byte[] photoBinary = binaryStream.toByteArray();
					/* Prepare to write out binary: */
					try
					{
						// write the bytes in file
						out = new FileOutputStream(photo);
						out.write(photoBinary);
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						if(out != null)
						{
							try
							{
								out.flush();
								out.close();
							}
							catch(IOException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				if(photo != null)
				{
					files.add(photo);
				}
			} else
			{
				ZLog.WARNING(TAG, "Zip: getPhotoFiles() - this reading DOES NOT have a photofilename");
			}
		}
		return files;
	}

	/**
	 * Get Bitmaps IMAGES from file system on demand
	 * @param photofilename
	 * @return Bitmap decoded from Base64 returned for the given file saved in app's private storage space
	 */
	public Bitmap getBitmapFromBase64(Context context, String photofilename)
	{
		// A missing or unreadable file gives an empty string, which decodes to no bytes;
		// decodeByteArray then returns null and getPhotoFiles skips that photo.
		final String compressedEncode = getBase64FromFile(context, photofilename);
		final byte[] decodedBytes = Base64.decode(compressedEncode.getBytes(), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, null);
	}

	/**
	 * Read the Base64 string encoding stored in the given file in internal storage
	 * @param context The context from which to access internal storage
	 * @param photofilename what file needs to be read
	 * @return the string encoded data inside the file specified
	 */
	public String getBase64FromFile(Context context, String photofilename)
	{
		ZLog.VERBOSE(TAG, "SYNC getBase64FromFile() context = " + context + ", filename = " + photofilename);
		FileInputStream fileInputStream = null;
		BufferedReader reader = null;
		StringBuilder data = new StringBuilder();
		/* Read the encoding from file */
		try
		{
			/* Use photo file name to get Base64 encoding from internal storage */
			fileInputStream = new FileInputStream(context.getFilesDir() + "/" + photofilename);
			reader = new BufferedReader(new InputStreamReader(fileInputStream));
			String line; 
			// readLine drops line breaks, which Base64 decoding does not need, so joining the
			// lines gives the encoded data back.
			while((line = reader.readLine()) != null)
			{
				data.append(line);
			}

		} catch(FileNotFoundException e)
		{
			e.printStackTrace();
		} catch(IOException e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if(reader != null)
				{
					reader.close();
				}
				if(fileInputStream != null)
				{
					fileInputStream.close();
				}
			} catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return data.toString();
	}

}
