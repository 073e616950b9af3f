/*
 * Fetches core specifications in the background and groups them by category into a TreeMap keyed
 * by display headings. The DAO query is filtered by the extents array and the includeCustom flag.
 * Each result is then put in a bucket by its categoryEnum, and each non-empty bucket is sorted
 * with SpecificationComparator and stored under its heading. Because the map is a TreeMap,
 * iteration follows alphabetical heading order (Buffers, Electrode Solutions, Electrodes, Other,
 * Standards), not the order in which the buckets are filled.
 */
package com.tordaro.blue.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.tordaro.blue.SpecificationComparator;
import com.tordaro.blue.database.SpecificationCoreDAO;
import com.tordaro.blue.database.SpecificationCoreDTO;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class LoaderShopCoreSpecifications extends AsyncTaskLoader<TreeMap<String, List<SpecificationCoreDTO>>> {

	private static final String TAG = "LoaderShopCoreSpecifications";

	private Context mContext;

	private String[] mExtents;

	private int mId;

	/**
	 * Fixed at construction and forwarded to getAllSelectedCustom to decide whether custom
	 * specifications are included.
	 */
	private final boolean mIncludeCustom;

	public LoaderShopCoreSpecifications(Context context, String[] extents, boolean includeCustom) {
		super(context);
		mContext = context;
		mExtents = extents;
		mIncludeCustom = includeCustom;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	public TreeMap<String, List<SpecificationCoreDTO>> loadInBackground() {
		TreeMap<String, List<SpecificationCoreDTO>> dtoTree = new TreeMap<String, List<SpecificationCoreDTO>>();

		List<SpecificationCoreDTO> dtoList = SpecificationCoreDAO.getInstance().getAllSelectedCustom(mExtents, mIncludeCustom);

		List<SpecificationCoreDTO> electrodes = new ArrayList<SpecificationCoreDTO>();
		List<SpecificationCoreDTO> buffers = new ArrayList<SpecificationCoreDTO>();
		List<SpecificationCoreDTO> standards = new ArrayList<SpecificationCoreDTO>();
		List<SpecificationCoreDTO> electrodeSolutions = new ArrayList<SpecificationCoreDTO>();
		List<SpecificationCoreDTO> others = new ArrayList<SpecificationCoreDTO>();

		// Split into maps here!
		for (SpecificationCoreDTO coreSpecDTO : dtoList) {
			// A spec whose category matches none of the five ids is silently dropped. Calling
			// intValue() means a null categoryEnum throws a NullPointerException.
			if (coreSpecDTO.categoryEnum.intValue() == SpecificationCoreDTO.CategoryId.ELECTRODE)
			{
				electrodes.add(coreSpecDTO);
			} else if (coreSpecDTO.categoryEnum.intValue() == SpecificationCoreDTO.CategoryId.BUFFER)
			{
				buffers.add(coreSpecDTO);
			} else if (coreSpecDTO.categoryEnum.intValue() == SpecificationCoreDTO.CategoryId.STANDARD)
			{
				standards.add(coreSpecDTO);
			} else if (coreSpecDTO.categoryEnum.intValue() == SpecificationCoreDTO.CategoryId.ELECTRODE_SOLUTION)
			{
				electrodeSolutions.add(coreSpecDTO);
			} else if (coreSpecDTO.categoryEnum.intValue() == SpecificationCoreDTO.CategoryId.OTHER)
			{
				others.add(coreSpecDTO);
			}
		}

		// Empty buckets get no key at all, so callers must not assume every heading is present. An
		// empty DAO result yields an empty map.
		if (electrodes.size() > 0) {
			// Sorting happens per bucket, so the comparator only ever compares specs of the same
			// category.
			Collections.sort(electrodes, new SpecificationComparator());
			dtoTree.put("Electrodes", electrodes);
		}

		if (buffers.size() > 0) {
			Collections.sort(buffers, new SpecificationComparator());
			dtoTree.put("Buffers", buffers);
		}

		if (standards.size() > 0) {
			Collections.sort(standards, new SpecificationComparator());
			dtoTree.put("Standards", standards);
		}

		if (electrodeSolutions.size() > 0) {
			Collections.sort(electrodeSolutions, new SpecificationComparator());
			dtoTree.put("Electrode Solutions", electrodeSolutions);
		}

		if (others.size() > 0) {
			Collections.sort(others, new SpecificationComparator());
			dtoTree.put("Other", others);
		}

		// Prints the whole map through its toString, including every DTO.
		ZLog.DEBUG(TAG, "NOW keys result = " + dtoTree);

		return dtoTree;

	}

}
