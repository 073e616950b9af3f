package com.tordaro.blue.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.tordaro.blue.SpecificationComparator;
import com.tordaro.blue.database.BufferSpecificationDAO;
import com.tordaro.blue.database.BufferSpecificationDTO;
import com.tordaro.blue.database.DOEnvironmentSpecificationDAO;
import com.tordaro.blue.database.DOEnvironmentSpecificationDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeSolutionSpecificationDAO;
import com.tordaro.blue.database.ElectrodeSolutionSpecificationDTO;
import com.tordaro.blue.database.ElectrodeSpecificationDAO;
import com.tordaro.blue.database.ElectrodeSpecificationDTO;
import com.tordaro.blue.database.ORPSolutionSpecificationDAO;
import com.tordaro.blue.database.ORPSolutionSpecificationDTO;
import com.tordaro.blue.database.OtherSpecificationDAO;
import com.tordaro.blue.database.OtherSpecificationDTO;
import com.tordaro.blue.database.SpecificationCoreDAO;
import com.tordaro.blue.database.SpecificationCoreDTO;
import com.tordaro.blue.database.StandardSpecificationDAO;
import com.tordaro.blue.database.StandardSpecificationDTO;
import com.tordaro.blue.database.ZeroSolutionSpecificationDAO;
import com.tordaro.blue.database.ZeroSolutionSpecificationDTO;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loader which loads the specifications of the requested extents, grouped by category.
 * <p/>
 * A "Custom" group is always present in the result.
 */
public class LoaderSpecifications extends AsyncTaskLoader<LoaderSpecifications.SpecificationLoaderResult> {

    /**
     * Define a log tag
     */
    private static final String TAG = "LoaderSpecifications";

    public static final String TYPE_ELECTRODES = "Electrodes";
    public static final String TYPE_BUFFERS = "Buffers";
    public static final String TYPE_CAPS = "Caps";
    public static final String TYPE_STANDARDS = "Standards";
    public static final String TYPE_STANDARD_GROUPS = "Standard groups";
    public static final String TYPE_STANDARD_INSTANCES = "Standard instances";
    public static final String TYPE_ELECTRODE_SOLUTIONS = "Electrode Solutions";
    public static final String TYPE_OTHER = "Other";
    public static final String TYPE_CUSTOM = "Custom";
    public static final String TYPE_DO_ENVIRONMENTS = "Dissolved Oxygen environments";
    public static final String TYPE_ZERO_SOLUTIONS = "Zero solutions";
    public static final String TYPE_ORP_SOLUTIONS = "ORP solutions";

    private Context mContext;
    private String[] mExtents;
    private final String mIonType;
    private int mId;

    /**
     * extents must not be null or contain null entries, since both loadInBackground and
     * isSelectorSpecified call equals on every entry. A null ion type means specifications are
     * loaded for all ion types.
     */
    public LoaderSpecifications(Context context, String[] extents, String ionType) {
        super(context);
        mContext = context;
        mExtents = extents;
        this.mIonType = ionType;
    }

    @Override
    public void onContentChanged() {
        // DO NOT force load
        super.onContentChanged();
    }

    @Override
    public SpecificationLoaderResult loadInBackground() {
        SpecificationLoaderResult result = new SpecificationLoaderResult(mExtents);

        Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> cachedValues;
        cachedValues = new HashMap<Class<? extends DataTransferObject>, List<? extends DataTransferObject>>();
        // The core specification rows are read once and passed to every DAO call through this map,
        // so each extent can reuse them instead of reading them again.
        cachedValues.put(SpecificationCoreDTO.class, SpecificationCoreDAO.getInstance().getAll());

        // Each extent adds its groups in turn, so the group order follows the order of the extents
        // array, then the category order within each extent. Unknown extents are logged and
        // skipped, and their lists in the result stay empty.
        for (String extent : mExtents) {
            if (extent.equals(TYPE_ELECTRODES)) {
                result.electrodeSpecs = getElectrodeSpecifications(result, mIonType, cachedValues);
            } else if (extent.equals(TYPE_BUFFERS)) {
                result.bufferSpecs = getBufferSpecifications(result, mIonType, cachedValues);
            } else if (extent.equals(TYPE_STANDARDS)) {
                result.standardSpecs = getStandardSpecifications(result, mIonType, cachedValues);
            } else if (extent.equals(TYPE_ELECTRODE_SOLUTIONS)) {
                result.electrodeSolutionSpecs = getElectrodeSolutionSpecifications(result, mIonType, cachedValues);
            } else if (extent.equals(TYPE_OTHER)) {
                result.otherSpecs = getOtherSpecifications(result, mIonType, cachedValues);
            } else if (extent.equals(TYPE_DO_ENVIRONMENTS)) {
                result.doEnvironmentSpecs = getDOEnvironmentSpecifications(result, mIonType, cachedValues);
            } else if (extent.equals(TYPE_ZERO_SOLUTIONS)) {
                result.zeroSolutionSpecs = getZeroSolutionSpecifications(result, mIonType, cachedValues);
            } else if (extent.equals(TYPE_ORP_SOLUTIONS)) {
                result.orpSolutionSpecs = getORPSolutionSpecifications(result, mIonType, cachedValues);
            } else {
                ZLog.ERROR(TAG, "We don't handle SpecificationType "
                        + extent + " in " + TAG + "!");
                // Just fall through and do the rest
            }

        }

        // This runs after every extent has been grouped, so "Custom" is appended after all the
        // category groups. It only ends up last if no other group is named "Custom" without a
        // type.
        result.addToGroups(TYPE_CUSTOM, null);      // ensure the custom group exists

        // This reorders the children inside each group using SpecificationComparator. The order of
        // the groups themselves is left as the order in which they were created.
        result.subsortGroupsBySpecification();

        return result;
    }

    /**
     * Read the database for all electrode specifications currently loaded
     * in the app. Also groups them together by category.
     *
     * @return the electrode specifications
     */
    private List<ElectrodeSpecificationDTO> getElectrodeSpecifications(SpecificationLoaderResult result,
                                                                       String ionType,
                                                                       Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> cachedValues) {
        // Retrieve the electrode specs from the database
        if (ionType == null) {
            result.electrodeSpecs = ElectrodeSpecificationDAO.getInstance().getAll(cachedValues);
        } else {
            result.electrodeSpecs = ElectrodeSpecificationDAO.getInstance().getAllForIonType
                    (ionType, cachedValues);
        }

        // Sort the electrode specs into categories
        Collections.sort(result.electrodeSpecs, new Comparator<ElectrodeSpecificationDTO>() {
            public int compare(ElectrodeSpecificationDTO s1, ElectrodeSpecificationDTO s2) {
                return s1.core.category.trim().compareTo(s2.core.category.trim());
            }
        });

        // We need to group the electrode specs by category
        for (ElectrodeSpecificationDTO electrodeSpec : result.electrodeSpecs) {
            // The trimmed category is used here as well as in the sort, so "pH " and "pH" fall
            // into the same group.
            result.addToGroups(electrodeSpec.core.category.trim(), electrodeSpec);
        }

        ZLog.DEBUG(TAG, "LoaderSpecifications electrodes " + result.electrodeSpecs);
        return result.electrodeSpecs;
    }

    /**
     * Read the database for all electrode solution specifications currently loaded
     * in the app. Also groups them together by category.
     *
     * @return the electrode solution specifications
     */
    private List<ElectrodeSolutionSpecificationDTO> getElectrodeSolutionSpecifications(SpecificationLoaderResult result,
                                                                                       String ionType,
                                                                                       Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> cachedValues) {
        // Retrieve the electrode solution specs from the database
        if (ionType == null) {
            result.electrodeSolutionSpecs = ElectrodeSolutionSpecificationDAO.getInstance().getAll(cachedValues);
        } else {
            result.electrodeSolutionSpecs = ElectrodeSolutionSpecificationDAO.getInstance().getAllForIonType(ionType, cachedValues);
        }

        // Sort the electrode solution specs into categories
        Collections.sort(result.electrodeSolutionSpecs, new Comparator<ElectrodeSolutionSpecificationDTO>() {
            public int compare(ElectrodeSolutionSpecificationDTO s1, ElectrodeSolutionSpecificationDTO s2) {
                return s1.core.category.trim().compareTo(s2.core.category.trim());
            }
        });

        // We need to group the electrode solution specs by category
        for (ElectrodeSolutionSpecificationDTO electrodeSolutionSpec : result.electrodeSolutionSpecs) {
            result.addToGroups(electrodeSolutionSpec.core.category.trim(), electrodeSolutionSpec);
        }

        ZLog.DEBUG(TAG, "LoaderSpecifications electrodeSolutionSolutions " + result.electrodeSolutionSpecs);
        return result.electrodeSolutionSpecs;
    }

    /**
     * Read the database for all buffer specifications currently loaded
     * in the app. Also groups them together by category.
     *
     * @return the buffer specifications
     */
    private List<BufferSpecificationDTO> getBufferSpecifications(SpecificationLoaderResult result,
                                                                 String ionType,
                                                                 Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> cachedValues) {
        // Retrieve the buffer specs from the database
        if (ionType == null) {
            result.bufferSpecs = BufferSpecificationDAO.getInstance().getAll(cachedValues);
        } else {
            result.bufferSpecs = BufferSpecificationDAO.getInstance().getAllForIonType(ionType, cachedValues);
        }

        // Sort the buffer specs into categories
        Collections.sort(result.bufferSpecs, new Comparator<BufferSpecificationDTO>() {
            public int compare(BufferSpecificationDTO s1, BufferSpecificationDTO s2) {
                return s1.core.category.trim().compareTo(s2.core.category.trim());
            }
        });

        // We need to group the buffer specs by category
        for (BufferSpecificationDTO bufferSpec : result.bufferSpecs) {
            result.addToGroups(bufferSpec.core.category.trim(), bufferSpec);
        }

        ZLog.DEBUG(TAG, "LoaderSpecifications bufferSpecs " + result.bufferSpecs);
        return result.bufferSpecs;
    }

    private List<StandardSpecificationDTO> getStandardSpecifications(SpecificationLoaderResult result,
                                                                     String ionType,
                                                                     Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> cachedValues) {
        if (ionType == null) {
            result.standardSpecs = StandardSpecificationDAO.getInstance().getAll(cachedValues);
        } else {
            result.standardSpecs = StandardSpecificationDAO.getInstance().getAllForIonType(ionType, cachedValues);
        }

        Collections.sort(result.standardSpecs, new Comparator<StandardSpecificationDTO>() {
            public int compare(StandardSpecificationDTO s1, StandardSpecificationDTO s2) {
                return s1.core.category.trim().compareTo(s2.core.category.trim());
            }
        });

        for (StandardSpecificationDTO standard: result.standardSpecs) {
            result.addToGroups(standard.core.category.trim(), standard);
        }

        ZLog.DEBUG(TAG, "LoaderSpecifications standardSpecs " + result.standardSpecs);
        return result.standardSpecs;
    }

    /**
     * Read the database for all other specifications currently loaded
     * in the app, only when no ion type is given. Also groups them together by category.
     *
     * @return the other specifications
     */
    private List<OtherSpecificationDTO> getOtherSpecifications(SpecificationLoaderResult result,
                                                               String ionType,
                                                               Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> cachedValues) {
        // Other specifications are only loaded when no ion type is given. For any specific ion
        // type, the result keeps the empty list created by the result constructor.
        if (ionType == null) {
            // Retrieve the other specs from the database
            result.otherSpecs = OtherSpecificationDAO.getInstance().getAll(cachedValues);

            // Sort the other specs into categories
            Collections.sort(result.otherSpecs, new Comparator<OtherSpecificationDTO>() {
                public int compare(OtherSpecificationDTO s1, OtherSpecificationDTO s2) {
                    return s1.core.category.trim().compareTo(s2.core.category.trim());
                }
            });

            // We need to group the other specs by category
            for (OtherSpecificationDTO otherSpec : result.otherSpecs) {
                result.addToGroups(otherSpec.core.category.trim(), otherSpec);
            }
        }

        ZLog.DEBUG(TAG, "LoaderSpecifications electrodeSolutions " + result.electrodeSolutionSpecs);
        return result.otherSpecs;
    }

    private List<DOEnvironmentSpecificationDTO> getDOEnvironmentSpecifications(SpecificationLoaderResult result, String ionType, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> cachedValues) {
        // Dissolved oxygen environments are loaded only for no ion type or "O2", and getAllO2 is
        // used in both cases. For any other ion type the list stays empty.
        if ((ionType == null) || (ionType.equals("O2"))) {
            // Retrieve the dissolved oxygen environment specs from the database
            result.doEnvironmentSpecs = DOEnvironmentSpecificationDAO.getInstance().getAllO2(cachedValues);

            // Sort the dissolved oxygen environments into categories
            Collections.sort(result.doEnvironmentSpecs, new Comparator<DOEnvironmentSpecificationDTO>() {
                public int compare(DOEnvironmentSpecificationDTO s1, DOEnvironmentSpecificationDTO s2) {
                    return s1.core.category.trim().compareTo(s2.core.category.trim());
                }
            });

            // We need to group the dissolved oxygen environments by category
            for (DOEnvironmentSpecificationDTO doEnvironmentSpec : result.doEnvironmentSpecs) {
                result.addToGroups(doEnvironmentSpec.core.category.trim(), doEnvironmentSpec);
            }
        }

        ZLog.DEBUG(TAG, "LoaderSpecifications DOEnvironments " + result.zeroSolutionSpecs);
        return result.doEnvironmentSpecs;
    }

    private List<ZeroSolutionSpecificationDTO> getZeroSolutionSpecifications(SpecificationLoaderResult result, String ionType, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> cachedValues) {
        // Zero solutions are loaded only for no ion type or "O2". For any other ion type the list
        // stays empty.
        if ((ionType == null)|| (ionType.equals("O2"))) {
            // Retrieve the zero solutions specs from the database
            result.zeroSolutionSpecs = ZeroSolutionSpecificationDAO.getInstance().getAll(cachedValues);

            // Sort the zero solutions into categories
            Collections.sort(result.zeroSolutionSpecs, new Comparator<ZeroSolutionSpecificationDTO>() {
                public int compare(ZeroSolutionSpecificationDTO s1, ZeroSolutionSpecificationDTO s2) {
                    return s1.core.category.trim().compareTo(s2.core.category.trim());
                }
            });

            // We need to group the zero solutions by category
            for (ZeroSolutionSpecificationDTO zeroSolutionSpec : result.zeroSolutionSpecs) {
                result.addToGroups(zeroSolutionSpec.core.category.trim(), zeroSolutionSpec);
            }
        }

        ZLog.DEBUG(TAG, "LoaderSpecifications ZeroSolutions " + result.zeroSolutionSpecs);
        return result.zeroSolutionSpecs;
    }

    private List<ORPSolutionSpecificationDTO> getORPSolutionSpecifications(SpecificationLoaderResult result, String ionType, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> cachedValues) {
        // ORP solutions are loaded only for no ion type or "Redox". For any other ion type the
        // list stays empty.
        if ((ionType == null) || (ionType.equals("Redox"))) {
            // Retrieve the ORP solutions specs from the database
            result.orpSolutionSpecs = ORPSolutionSpecificationDAO.getInstance().getAll(cachedValues);

            // Sort the ORP solutions into categories
            Collections.sort(result.orpSolutionSpecs, new Comparator<ORPSolutionSpecificationDTO>() {
                public int compare(ORPSolutionSpecificationDTO s1, ORPSolutionSpecificationDTO s2) {
                    return s1.core.category.trim().compareTo(s2.core.category.trim());
                }
            });

            // We need to group the ORP solutions by category
            for (ORPSolutionSpecificationDTO orpSolutionSpec : result.orpSolutionSpecs) {
                result.addToGroups(orpSolutionSpec.core.category.trim(), orpSolutionSpec);
            }
        }

        ZLog.DEBUG(TAG, "LoaderSpecifications ORPSolutions " + result.orpSolutionSpecs);
        return result.orpSolutionSpecs;
    }

    /**
     * A carrier class to hold related data.
     */
    public static class SpecificationLoaderResult {

        /**
         * The electrode specifications pulled from the database.
         */
        public List<ElectrodeSpecificationDTO> electrodeSpecs;
        /**
         * The buffer specifications pulled from the database.
         */
        public List<BufferSpecificationDTO> bufferSpecs;

        public List<StandardSpecificationDTO> standardSpecs;

        /**
         * The electrode solutions specifications pulled from the database.
         */
        public List<ElectrodeSolutionSpecificationDTO> electrodeSolutionSpecs;

        public List<OtherSpecificationDTO> otherSpecs;

        public List<DOEnvironmentSpecificationDTO> doEnvironmentSpecs;

        public List<ZeroSolutionSpecificationDTO> zeroSolutionSpecs;
        public List<ORPSolutionSpecificationDTO> orpSolutionSpecs;

        /**
         * The same array that was passed to the loader is kept here and only read by
         * isSelectorSpecified.
         */
        private final String[] mExtents;

        /**
         * The names of the groups as they map to specification category
         */
        private List<String> mGroupNames;

        /**
         * The contents of the groups, mapped to the special {@link com.tordaro.blue.loader.LoaderSpecifications.SpecificationLoaderResult#mGroupNames} group names.
         */
        private Map<Integer, List<DataTransferObject>> mGroups;
        /**
         * The DTO type (if any) of the entries in a given group.
         */
        private Map<Integer, Class<? extends DataTransferObject>> mGroupTypes;

        /**
         * Construct an empty result
         */
        public SpecificationLoaderResult(String[] extents) {
            // Initialize the Specifications
            electrodeSpecs = new ArrayList<ElectrodeSpecificationDTO>();
            bufferSpecs = new ArrayList<BufferSpecificationDTO>();
            standardSpecs = new ArrayList<StandardSpecificationDTO>();
            electrodeSolutionSpecs = new ArrayList<ElectrodeSolutionSpecificationDTO>();
            otherSpecs = new ArrayList<OtherSpecificationDTO>();
            doEnvironmentSpecs = new ArrayList<DOEnvironmentSpecificationDTO>();
            zeroSolutionSpecs = new ArrayList<ZeroSolutionSpecificationDTO>();
            orpSolutionSpecs = new ArrayList<ORPSolutionSpecificationDTO>();

            mExtents = extents;
            mGroupNames = new ArrayList<String>();
            mGroups = new HashMap<Integer, List<DataTransferObject>>();
            mGroupTypes = new HashMap<Integer, Class<? extends DataTransferObject>>();
        }

        /**
         * This is an exact, case-sensitive match against the extents that were requested. It does
         * not check whether any data was found for that extent.
         */
        public boolean isSelectorSpecified(String selector) {
            for (String extent : mExtents) {
                if (extent.equals(selector)) {
                    return true;
                }
            }
            return false;
        }

        public String getGroupName(int groupPosition) {
            String groupName = mGroupNames.get(groupPosition);
            ZLog.DEBUG(TAG, "LoaderSpecifications.getGroupName(" + groupPosition
                    + ") returning '" + groupName + "'");
            return groupName;
        }

        /**
         * Add a DTO to one of the groups.
         *
         * @param category the category associated with the data
         * @param dto the data object whose category will be interrogated.
         */
        public void addToGroups(String category, DataTransferObject dto) {
            // Determine where this category goes
            int groupId, indexInGroupNames;

            // A group matches only when both the trimmed category and the DTO's runtime class
            // agree, so two specification kinds that share a category name get separate groups
            // with the same name. Example: an electrode and a buffer both in "pH" give two groups,
            // each named "pH". Untyped groups (created with a null dto) never match here because
            // they have no entry in mGroupTypes.
            indexInGroupNames = -1;
            for (groupId = 0; groupId < mGroupNames.size(); groupId++) {
                String existingCategory = mGroupNames.get(groupId);
                if (dto != null
                        && mGroupTypes.containsKey(groupId)
                        && existingCategory.equals(category)
                        && mGroupTypes.get(groupId).equals(dto.getClass())) {
                    indexInGroupNames = groupId;
                    break;  // We found a matching category+datatype
                }
            }

            // A null dto may reuse only a group that has no type, so asking for the "Custom" group
            // twice does not create a second one. A typed group that happens to be named "Custom"
            // is left alone, and a new untyped "Custom" group is created beside it.
            if (-1 == indexInGroupNames) {      // no match--no data type
                if (dto == null) {              // if no reason to put null data objects into types that need more info
                    int possibleIndexInGroupNames = mGroupNames.indexOf(category);
                    if (mGroupNames.contains(category)                              // and the category already exists
                            && (!mGroupTypes.containsKey(possibleIndexInGroupNames))) {     // and there's no specific data-type for that category
                        indexInGroupNames = possibleIndexInGroupNames;              // data it belongs with the category
                    }
                }
            }
            // New groups are appended, so group ids are always positions in mGroupNames, counting
            // up from 0 with no gaps. getGroupName, getGroupChildCount, getDTO and
            // subsortGroupsBySpecification rely on id and position being the same number.
            if (-1 == indexInGroupNames) {      // if still no match
                // been not found, create the new group instance
                List<DataTransferObject> instances = new ArrayList<DataTransferObject>();

                // A null dto creates an empty, untyped group. This is how the "Custom" group can
                // be present with no children.
                if (dto != null) {
                    instances.add(dto);
                }

                groupId = mGroupNames.size();
                mGroups.put(groupId, instances);
                mGroupNames.add(category);
                if (dto != null) {
                    mGroupTypes.put(groupId, dto.getClass());
                }

                ZLog.DEBUG(TAG, "LoaderSpecifications.addToGroups(category="
                        + category + ", dto=" + dto + "): creating category "
                        + groupId + ":'" + category + "'");
            } else {
                // A null dto never adds a child. Reaching an existing group only confirms that the
                // group is there.
                if (dto != null) {
                    mGroups.get(indexInGroupNames).add(dto);

                    ZLog.DEBUG(TAG, "LoaderSpecifications.addToGroups(category="
                            + category + ", dto=" + dto + "): adding to category "
                            + indexInGroupNames + ":'" + category + "'");
                } else {
                    // If the dto is null, we don't want to add it to any existing group in case it has the same category name.
                    ZLog.DEBUG(TAG, "LoaderSpecifications.addToGroups(category="
                            + category + ", dto=null): NULL DTO, NOT adding to category "
                            + indexInGroupNames + ":'" + category + "'");
                }
            }
        }

        public int getGroupCount() {
            int groupCount = mGroupNames.size();
            ZLog.DEBUG(TAG, "LoaderSpecifications.getGroupCount() returning "
                    + groupCount);
            return groupCount;
        }

        /**
         * This returns -1 for a position that has no group, not 0.
         */
        public int getGroupChildCount(int groupPosition) {
            int count = -1;
            List<DataTransferObject> group = mGroups.get(groupPosition);
            if (group != null) {
                count = group.size();
            }

            ZLog.DEBUG(TAG, "LoaderSpecifications.getGroupChildCount("
                    + groupPosition + ") returning " + count);
            return count;
        }

        /**
         * An unknown groupPosition gives a null group and throws here, and a child index outside
         * the group throws from List.get.
         */
        public DataTransferObject getDTO(int groupPosition, int childPosition) {
            List<DataTransferObject> group = mGroups.get(groupPosition);
            DataTransferObject dto = group.get(childPosition);

            ZLog.DEBUG(TAG, "LoaderSpecifications.getJobDTO(groupPosition="
                    + groupPosition + ", childPosition=" + childPosition
                    + ") returning '" + dto + "'");
            return dto;
        }

        public void subsortGroupsBySpecification() {
            SpecificationComparator comparator = new SpecificationComparator();
            // getGroupCount() is read again on every pass. Sorting does not add groups, so the
            // count stays fixed while this loop runs.
            for (int i = 0; i < getGroupCount(); i++) {
                String category = getGroupName(i);
                List<DataTransferObject> group = mGroups.get(i);
                ZLog.DEBUG(TAG, "LoaderSpecifications.subsortGroupsBySpecification() processing group " + i + ":'" + category + "' " + group.size() + " items");
                Collections.sort(group, comparator);
            }
        }
    }

}
