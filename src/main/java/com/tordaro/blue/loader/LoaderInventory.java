/*
 * Loads the selected kinds of inventory records on a background thread and arranges them into
 * named, ordered groups that callers read by position. loadInBackground fetches each requested
 * kind through its DAO singleton into a fresh InventoryLoaderResult, narrowing some kinds by ion
 * type. It then sorts each kind's list by trimmed category and passes the items one at a time to
 * addToGroups. A group is identified by its category name together with the item's concrete class,
 * so group order follows the fixed order in which kinds are processed and, within a kind, category
 * order. A final pass reorders the items inside every group with SpecificationComparator before
 * the result is returned.
 */
package com.tordaro.blue.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.tordaro.blue.SpecificationComparator;
import com.tordaro.blue.database.BufferDAO;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.DOEnvironmentDAO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDAO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSolutionDAO;
import com.tordaro.blue.database.ElectrodeSolutionDTO;
import com.tordaro.blue.database.ORPSolutionDAO;
import com.tordaro.blue.database.ORPSolutionDTO;
import com.tordaro.blue.database.OtherDAO;
import com.tordaro.blue.database.OtherDTO;
import com.tordaro.blue.database.StandardDAO;
import com.tordaro.blue.database.StandardDTO;
import com.tordaro.blue.database.StandardGroupDAO;
import com.tordaro.blue.database.StandardGroupDTO;
import com.tordaro.blue.database.StandardInstanceDAO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.ZeroSolutionDAO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each load builds a new result from the extents and ion type stored at construction; the loader
 * holds no result of its own between loads.
 */
public class LoaderInventory extends AsyncTaskLoader<LoaderInventory.InventoryLoaderResult> {
    private final static String TAG = "LoaderInventory";
    /**
     * Selector strings accepted as extents. loadInBackground matches them with equals, so case and
     * spacing must match exactly. TYPE_CAPS is also the name of the single group every cap is
     * filed under.
     */
    public static final String TYPE_CAPS = "Caps";
    public static final String TYPE_ELECTRODES = "Electrodes";
    public static final String TYPE_BUFFERS = "Buffers";
    public static final String TYPE_STANDARDS = "Standards";
    public static final String TYPE_ELECTRODE_SOLUTIONS = "Electrode Solutions";
    public static final String TYPE_OTHER = "Other";
    public static final String TYPE_STANDARD_INSTANCES = "Standard instances";
    public static final String TYPE_STANDARD_GROUPS = "Standard groups";
    public static final String TYPE_DO_ENVIRONMENTS = "Dissolved Oxygen environments";
    public static final String TYPE_ZERO_SOLUTIONS = "Zero solutions";
    public static final String TYPE_ORP_SOLUTIONS = "ORP solutions";
    /**
     * Holds all eleven TYPE_ selectors. Passing it as extents loads every kind, but unlike null
     * extents the ion-type filter still applies, and standard instances come from the grouped
     * query.
     */
    public static final String[] ALL_SELECTORS = {TYPE_CAPS,
            TYPE_ELECTRODES,
            TYPE_BUFFERS,
            TYPE_STANDARDS,
            TYPE_ELECTRODE_SOLUTIONS,
            TYPE_OTHER,
            TYPE_STANDARD_GROUPS,
            TYPE_STANDARD_INSTANCES,
            TYPE_DO_ENVIRONMENTS,
            TYPE_ZERO_SOLUTIONS,
            TYPE_ORP_SOLUTIONS};
    /**
     * Kinds to load; null makes loadInBackground load every kind with no ion filtering.
     */
    private String[] mExtents;
    private Context mContext;
    /**
     * Null means no ion filter. Otherwise it narrows only electrodes, buffers, standards,
     * electrode solutions, standard instances and standard groups, and only when extents is
     * non-null.
     */
    private final String mIonType;

    /**
     * Holds the raw per-kind lists and a grouped view of them. The grouped view is three
     * structures indexed by group position: mGroupNames holds the name, mGroups the items, and
     * mGroupTypes the item class for groups created with an item.
     */
    public static class InventoryLoaderResult {
        /**
         * Every list starts empty, so a kind that a load does not select still sorts and iterates
         * as a no-op.
         */
        public List<CapDTO> caps = new ArrayList<CapDTO>();
        private List<ElectrodeDTO> electrodes = new ArrayList<ElectrodeDTO>();
        private List<BufferDTO> buffers = new ArrayList<BufferDTO>();
        private List<StandardDTO> standards = new ArrayList<StandardDTO>();
        private List<ElectrodeSolutionDTO> electrodeSolutions = new ArrayList<ElectrodeSolutionDTO>();
        private List<OtherDTO> others = new ArrayList<OtherDTO>();
        private List<StandardInstanceDTO> dilutions = new ArrayList<StandardInstanceDTO>();
        private List<StandardGroupDTO> standardGroups = new ArrayList<StandardGroupDTO>();
        private List<DOEnvironmentDTO> doEnvironments = new ArrayList<DOEnvironmentDTO>();
        private List<ZeroSolutionDTO> zeroSolutions = new ArrayList<ZeroSolutionDTO>();
        private List<ORPSolutionDTO> orpSolutions = new ArrayList<ORPSolutionDTO>();

        /**
         * Holds the same array passed in by the loader; it may be null when the loader was built
         * with null extents.
         */
        private final String[] mExtents;
        /**
         * Names in creation order; an index into this list is the group position used by every
         * getter. The same name can appear more than once.
         */
        private List<String> mGroupNames;
        /**
         * Keys run from 0 to size-1 and match the indexes of mGroupNames.
         */
        private Map<Integer, List<DataTransferObject>> mGroups;
        /**
         * Only groups created with a non-null dto get an entry here; a missing key marks a
         * name-only placeholder group.
         */
        private Map<Integer, Class<? extends DataTransferObject>> mGroupTypes;

        /**
         * Starts with no groups; groups appear only through addToGroups.
         */
        public InventoryLoaderResult(String[] extents) {
            super();
            mGroupNames = new ArrayList<String>();
            mGroups = new HashMap<Integer, List<DataTransferObject>>();
            mGroupTypes = new HashMap<Integer, Class<? extends DataTransferObject>>();
            mExtents = extents;
        }

        @Override
        public String toString() {
            // Debug dump of the raw per-kind lists, with one tab-indented line per kind holding
            // {key=value} pairs; the grouped view is not shown. Each entry is read through
            // specification.core (standard.specification.core for instances, creation for standard
            // groups), so those must be set. 10000 is only the initial capacity, and the builder
            // grows past it.
            StringBuilder builder = new StringBuilder(10000);
            builder.append(getClass().getName())
                    .append(":")
                    .append("\n\t")
                    .append("caps (")
                    .append(caps.size())
                    .append("): [");

            for (CapDTO cap : caps) {
                builder.append("{")
                        .append(cap.displayName)
                        .append("=")
                        .append(cap.id)
                        .append("},");
            }

            builder.append("]\n\t")
                    .append("electrodes (")
                    .append(electrodes.size())
                    .append("): [");

            for (ElectrodeDTO electrode : electrodes) {
                builder.append("{")
                        .append(electrode.specification.core.partNumber)
                        .append("=")
                        .append(electrode.specification.core.description)
                        .append("},");
            }

            builder.append("]\n\t")
                    .append("buffers (")
                    .append(buffers.size())
                    .append("): [");

            for (BufferDTO buffer : buffers) {
                builder.append("{")
                        .append(buffer.specification.core.partNumber)
                        .append("=")
                        .append(buffer.specification.core.description)
                        .append("},");
            }

            builder.append("]\n\t")
                    .append("standardInstances (")
                    .append(standards.size())
                    .append("): [");

            for (StandardDTO standard : standards) {
                builder.append("{")
                        .append(standard.specification.core.partNumber)
                        .append("=")
                        .append(standard.specification.core.description)
                        .append("},");
            }

            builder.append("]\n\t")
                    .append("electrodeSolutions (")
                    .append(electrodeSolutions.size())
                    .append("): [");

            for (ElectrodeSolutionDTO electrodeSolution : electrodeSolutions) {
                builder.append("{")
                        .append(electrodeSolution.specification.core.partNumber)
                        .append("=")
                        .append(electrodeSolution.specification.core.description)
                        .append("},");
            }

            builder.append("]\n\t")
                    .append("others (")
                    .append(others.size())
                    .append("): [");

            for (OtherDTO other : others) {
                builder.append("{")
                        .append(other.specification.core.partNumber)
                        .append("=")
                        .append(other.specification.core.description)
                        .append("},");
            }

            builder.append("]\n\t")
                    .append("standardInstances (")
                    .append(dilutions.size())
                    .append("): [");

            for (StandardInstanceDTO dilution : dilutions) {
                builder.append("{")
                        .append(dilution.standard.specification.core.partNumber)
                        .append("=")
                        .append(dilution.standard.specification.core.description)
                        .append("},");
            }

            builder.append("]\n\t")
                    .append("standardGroups (")
                    .append(standardGroups.size())
                    .append("): [");

            for (StandardGroupDTO group : standardGroups) {
                builder.append("{")
                        .append(group.displayName)
                        .append("=")
                        .append(group.creation.toString())
                        .append("},");
            }

            builder.append("]\n\t")
                    .append("doEnvironments (")
                    .append(doEnvironments.size())
                    .append("): [");

            for (DOEnvironmentDTO environment : doEnvironments) {
                builder.append("{")
                        .append(environment.specification.core.partNumber)
                        .append("=")
                        .append(environment.specification.core.description)
                        .append("},");
            }

            builder.append("]\n\t")
                    .append("zeroSolution (")
                    .append(zeroSolutions.size())
                    .append("): [");

            for (ZeroSolutionDTO zeroSolution : zeroSolutions) {
                builder.append("{")
                        .append(zeroSolution.specification.core.partNumber)
                        .append("=")
                        .append(zeroSolution.specification.core.description)
                        .append("},");
            }

            builder.append("]\n\t")
                    .append("orpSolution (")
                    .append(orpSolutions.size())
                    .append("): [");

            for (ORPSolutionDTO orpSolution : orpSolutions) {
                builder.append("{")
                        .append(orpSolution.specification.core.partNumber)
                        .append("=")
                        .append(orpSolution.specification.core.description)
                        .append("},");
            }

            builder.append("]");

            return builder.toString();
        }

        /**
         * True when selector equals one of the extents given at construction; the match is exact
         * and case-sensitive.
         */
        public boolean isSelectorSpecified(String selector) {
            for (String extent : mExtents) {
                if (extent.equals(selector)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Valid positions run from 0 to getGroupCount()-1, and List.get throws
         * IndexOutOfBoundsException outside that range. A name can repeat across positions when
         * different item classes share a category.
         */
        public String getGroupName(int groupPosition) {
            String groupName = mGroupNames.get(groupPosition);
            ZLog.DEBUG(TAG, "LoaderInventory.getGroupName(" + groupPosition + ") returning '" +
                    groupName + "'");

            return groupName;
        }

        /**
         * Files dto under the group identified by both category and dto's concrete class, and
         * creates that group at the next position if none matches. Example: adding an electrode
         * with category pH, then a buffer with category pH, gives two groups named pH at positions
         * 0 and 1, because the buffer's class differs from the type recorded for the electrode
         * group. A null dto creates or reuses an empty name-only group instead.
         */
        public void addToGroups(final String category, final DataTransferObject dto) {
            int categoryPosition = -1;

            // Linear scan in which the first typed group with the same name and exactly the same
            // class wins. A subclass does not match a group recorded for its superclass.
            for (int i = 0; i < mGroupNames.size(); i++) {
                String catName = mGroupNames.get(i);

                if (mGroupTypes.containsKey(i)
                        && catName.equals(category)
                        && mGroupTypes.get(i).equals(dto.getClass())) {
                    categoryPosition = i;
                    break;
                }
            }

            // Reached with a null dto only after the scan found no match. indexOf returns the
            // first group with this name, and that group is reused only if it has no recorded
            // type. For example, with names [pH] untyped, adding (pH, null) resolves to position 0
            // and adds nothing.
            if (-1 == categoryPosition && dto == null) {
                categoryPosition = mGroupNames.indexOf(category);

                if (mGroupNames.contains(category) && !mGroupTypes.containsKey(categoryPosition)) {
                    // Nothing to do - we have the position of an existing group
                } else {
                    categoryPosition = -1;
                }
            }

            if (-1 == categoryPosition) {
                List<DataTransferObject> group = new ArrayList<DataTransferObject>();

                // A null dto yields an empty group that still counts in getGroupCount.
                if (dto != null) {
                    group.add(dto);
                }

                // The new position equals the list size before the name is appended, which keeps
                // mGroups keys aligned with mGroupNames indexes.
                final int groupPosition = mGroupNames.size();
                mGroups.put(groupPosition, group);
                mGroupNames.add(category);

                // Untyped groups get no mGroupTypes entry, and that absence is what lets a later
                // null-dto call find them again.
                if (dto != null) {
                    mGroupTypes.put(groupPosition, dto.getClass());
                }

                ZLog.DEBUG(TAG, "LoaderInventory.addToGroups(category=" + category +
                        ", dto=" + dto +
                        "): creating category " + groupPosition + ":'" +
                        category + "'");
            } else {
                // An existing group only grows here; a null dto leaves it unchanged and is only
                // logged.
                if (dto != null) {
                    mGroups.get(categoryPosition).add(dto);
                    ZLog.DEBUG(TAG, "LoaderInventory.addToGroups(category=" + category +
                            ", dto=" + dto +
                            "): adding to category " + categoryPosition + ":'" +
                            category + "'");
                } else {
                    ZLog.DEBUG(TAG, "LoaderInventory.addToGroups(category="
                            + category +
                            ", dto=null): NULL DTO, NOT adding to category "
                            + categoryPosition + ":'" + category + "'");
                }
            }

            return;
        }

        /**
         * Counts every group, including empty name-only ones. It logs on every call, including
         * once per pass of the loop in subsortGroupsBySpecification.
         */
        public int getGroupCount() {
            final int count = mGroupNames.size();
            ZLog.DEBUG(TAG, "LoaderInventory.getGroupCount() returning " + count);

            return count;
        }

        /**
         * Returns -1 rather than 0 for a position with no group, so an unknown position can be
         * told apart from an empty group.
         */
        public int getGroupChildCount(int groupPosition) {
            List<DataTransferObject> group = mGroups.get(groupPosition);
            int count = -1;

            if (group != null) {
                count = group.size();
            }

            ZLog.DEBUG(TAG, "LoaderInventory.getGroupChildCount(" + groupPosition +
                    ") returning " + count);
            return count;
        }

        /**
         * groupPosition must name an existing group, because mGroups.get returns null for an
         * unknown key before the chained get. childPosition must lie within that group.
         */
        public DataTransferObject getDTO(int groupPosition, int childPosition) {
            ZLog.DEBUG(TAG, "Swipe: mGroups = " + mGroups
                            + ", groupPosition = " + groupPosition
                            + ", childPosition = " + childPosition
            );
            final DataTransferObject dto = mGroups.get(groupPosition).get(childPosition);
            ZLog.DEBUG(TAG, "LoaderInventory.getJobDTO(groupPosition="
                    + groupPosition
                    + ", childPosition="
                    + childPosition
                    + ") returning '" + dto + "'");

            return dto;
        }

        /**
         * Sorts each group's items in place with SpecificationComparator. It runs after every item
         * is grouped, so the category sort in loadInBackground sets only the order of groups,
         * while this pass sets the order within a group. Collections.sort is stable, so items the
         * comparator ranks equal keep the order they were added in.
         */
        public void subsortGroupsBySpecification() {
            SpecificationComparator comparator = new SpecificationComparator();

            for (int i = 0; i < getGroupCount(); i++) {
                String groupName = getGroupName(i);
                // Reads mGroups by position and relies on every position below getGroupCount()
                // having an entry, which addToGroups provides.
                List<DataTransferObject> group = mGroups.get(i);
                ZLog.DEBUG(TAG, "LoaderInventory.subsortGroupsBySpecification() processing group "
                        + i + ":'" + groupName + "' " + group.size() + " items");
                // Sorts the list stored in mGroups in place, so a (group, child) pair read earlier
                // through getDTO may now point to a different item.
                Collections.sort(group, comparator);
            }
        }
    }

    /**
     * context goes to the platform loader. The stored extents and ionType drive every load this
     * instance performs.
     */
    public LoaderInventory(Context context,
                           String[] extents,
                           String ionType) {
        super(context);

        mContext = context;
        mExtents = extents;
        mIonType = ionType;
        ZLog.DEBUG(TAG, "ionType: "+TAG+" = " + mIonType);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public InventoryLoaderResult loadInBackground() {
        // The result keeps a reference to the same extents array for isSelectorSpecified.
        InventoryLoaderResult rval = new InventoryLoaderResult(mExtents);

        // With extents, only matching kinds are fetched, and every other list keeps its empty
        // default. Array order does not affect the result, because grouping later runs in a fixed
        // order of kinds. A repeated extent fetches the same list again and replaces it.
        if (mExtents != null) {
            for (String extent : mExtents) {
                // Caps are fetched without the ion filter.
                if (extent.equals(LoaderInventory.TYPE_CAPS)) {
                    rval.caps = CapDAO.getInstance().getAllNotDeleted();
                    ZLog.DEBUG(TAG, TAG + " caps " + rval.caps);
                } else if (extent.equals(LoaderInventory.TYPE_ELECTRODES)) {
                    // A null ion type fetches every non-deleted electrode; otherwise only those
                    // for that ion type. The buffer, standard, electrode solution, standard
                    // instance and standard group branches follow the same rule.
                    if (mIonType == null)
                        rval.electrodes = ElectrodeDAO.getInstance().getAllNotDeleted();
                    else
                        rval.electrodes = ElectrodeDAO.getInstance().getAllNotDeletedForIonType(mIonType);

                    ZLog.DEBUG(TAG, TAG + " electrodes " +
                            String.valueOf(rval.electrodes));
                } else if (extent.equals(LoaderInventory.TYPE_BUFFERS)) {
                    if (mIonType == null)
                        rval.buffers = BufferDAO.getInstance().getAllNotDeleted();
                    else
                        rval.buffers = BufferDAO.getInstance().getAllNotDeletedForIonType(mIonType);

                    ZLog.DEBUG(TAG, TAG + " buffers " + String.valueOf(rval.buffers));
                } else if (extent.equals(LoaderInventory.TYPE_STANDARDS)) {
                    if (mIonType == null)
                        rval.standards = StandardDAO.getInstance().getAllNotDeleted();
                    else
                        rval.standards = StandardDAO.getInstance().getAllNotDeletedForIonType(mIonType);

                    ZLog.DEBUG(TAG, TAG + " standardInstances " +
                            String.valueOf(rval.standards));
                } else if (extent.equals(LoaderInventory.TYPE_ELECTRODE_SOLUTIONS)) {
                    if (mIonType == null)
                        rval.electrodeSolutions = ElectrodeSolutionDAO.getInstance().getAllNotDeleted();
                    else
                        rval.electrodeSolutions = ElectrodeSolutionDAO.getInstance().getAllNotDeletedForIonType(mIonType);

                    ZLog.DEBUG(TAG, TAG + " electrodeSolutions " +
                            String.valueOf(rval.electrodeSolutions));
                } else if (extent.equals(LoaderInventory.TYPE_OTHER)) {
                    // Others, DO environments, zero solutions and ORP solutions are fetched
                    // without the ion filter, like caps.
                    rval.others = OtherDAO.getInstance().getAllNotDeleted();
                    ZLog.DEBUG(TAG, TAG + " others " + String.valueOf(rval.others));
                } else if (extent.equals(LoaderInventory.TYPE_STANDARD_INSTANCES)) {
                    // In this branch standard instances come from the grouped queries, while null
                    // extents use getAllNotDeleted instead, so the two paths call different DAO
                    // queries.
                    if (mIonType == null)
                        rval.dilutions = StandardInstanceDAO.getInstance().getGroupedNotDeleted();
                    else
                        rval.dilutions = StandardInstanceDAO.getInstance().getGroupedNotDeletedForIonType(mIonType);
                } else if (extent.equals(LoaderInventory.TYPE_STANDARD_GROUPS)) {
                    if (mIonType == null)
                        rval.standardGroups = StandardGroupDAO.getInstance().getAllNotDeleted();
                    else
                        rval.standardGroups = StandardGroupDAO.getInstance().getAllNotDeletedForIonType(mIonType);
                } else if (extent.equals(LoaderInventory.TYPE_DO_ENVIRONMENTS)) {
                    rval.doEnvironments = DOEnvironmentDAO.getInstance().getAllNotDeleted();
                    ZLog.DEBUG(TAG, TAG + " doEnvironments " +
                            String.valueOf(rval.doEnvironments));
                } else if (extent.equals(LoaderInventory.TYPE_ZERO_SOLUTIONS)) {
                    rval.zeroSolutions = ZeroSolutionDAO.getInstance().getAllNotDeleted();
                    ZLog.DEBUG(TAG, TAG + " zeroSolutions " +
                            String.valueOf(rval.zeroSolutions));
                } else if (extent.equals(LoaderInventory.TYPE_ORP_SOLUTIONS)) {
                    rval.orpSolutions = ORPSolutionDAO.getInstance().getAllNotDeleted();
                    ZLog.DEBUG(TAG, TAG + " orpSolutions " +
                            String.valueOf(rval.orpSolutions));
                } else {
                    // An unknown selector is logged and skipped without failing the load, and the
                    // remaining extents still load.
                    ZLog.ERROR(TAG, TAG + " doesn't currently handle inventory subCategory " + extent);
                }
            }
        } else {
            // Null extents load all eleven kinds with no ion filter, even when mIonType is set.
            rval.caps = CapDAO.getInstance().getAllNotDeleted();
            rval.electrodes = ElectrodeDAO.getInstance().getAllNotDeleted();
            rval.buffers = BufferDAO.getInstance().getAllNotDeleted();
            rval.standards = StandardDAO.getInstance().getAllNotDeleted();
            rval.electrodeSolutions = ElectrodeSolutionDAO.getInstance().getAllNotDeleted();
            rval.others = OtherDAO.getInstance().getAllNotDeleted();
            rval.dilutions = StandardInstanceDAO.getInstance().getAllNotDeleted();
            rval.standardGroups = StandardGroupDAO.getInstance().getAllNotDeleted();
            rval.doEnvironments = DOEnvironmentDAO.getInstance().getAllNotDeleted();
            rval.zeroSolutions = ZeroSolutionDAO.getInstance().getAllNotDeleted();
            rval.orpSolutions = ORPSolutionDAO.getInstance().getAllNotDeleted();
        }

        // Caps are sorted before grouping so they are added in display-name order. A null display
        // name is compared as an empty string, so it sorts first.
        Collections.sort(rval.caps, new Comparator<CapDTO>() {

            @Override
            public int compare(CapDTO lhs, CapDTO rhs) {
                // Trimming makes leading and trailing spaces irrelevant, so " Blue" and "Blue"
                // compare equal. compareTo is case-sensitive, so "Z" sorts before "a".
                String lhsString = lhs.displayName != null ? lhs.displayName.trim() : "";
                String rhsString = rhs.displayName != null ? rhs.displayName.trim() : "";

                return lhsString.compareTo(rhsString);
            }
        });
        // Every cap goes into the one group named TYPE_CAPS. Caps are added first, so whenever any
        // caps are loaded that group is position 0.
        for (CapDTO dto : rval.caps) {
            rval.addToGroups(LoaderInventory.TYPE_CAPS, dto);
        }

        // Sorting by trimmed category puts a kind's groups in category order. compareTo compares
        // UTF-16 values, so "ISE" (I = 73) precedes "pH" (p = 112), and an ASCII uppercase initial
        // sorts before a lowercase one.
        Collections.sort(rval.electrodes, new Comparator<ElectrodeDTO>() {
            @Override
            public int compare(ElectrodeDTO lhs, ElectrodeDTO rhs) {
                return lhs.specification.core.category.trim().
                        compareTo(rhs.specification.core.category.trim());
            }
        });
        for (ElectrodeDTO dto : rval.electrodes) {
            // The trimmed category is also the group name, so categories that differ only by
            // surrounding spaces share a group. Electrode groups follow the caps group.
            rval.addToGroups(dto.specification.core.category.trim(), dto);
        }

        Collections.sort(rval.buffers, new Comparator<BufferDTO>() {
            @Override
            public int compare(BufferDTO lhs, BufferDTO rhs) {
                return lhs.specification.core.category.trim().
                        compareTo(rhs.specification.core.category.trim());
            }
        });
        // Buffer groups stay separate from electrode groups even under the same category name,
        // because addToGroups also matches on class.
        for (BufferDTO dto : rval.buffers) {
            rval.addToGroups(dto.specification.core.category.trim(), dto);
        }

        Collections.sort(rval.standards, new Comparator<StandardDTO>() {
            @Override
            public int compare(StandardDTO lhs, StandardDTO rhs) {
                return lhs.specification.core.category.trim().
                        compareTo(rhs.specification.core.category.trim());
            }
        });
        for (StandardDTO dto : rval.standards) {
            rval.addToGroups(dto.specification.core.category.trim(), dto);
        }

        // Electrode solutions, others, standard instances, standard groups, DO environments, zero
        // solutions and ORP solutions follow the same sort-then-group pattern in that fixed order,
        // each after the kinds before it.
        Collections.sort(rval.electrodeSolutions, new Comparator<ElectrodeSolutionDTO>() {
            @Override
            public int compare(ElectrodeSolutionDTO lhs, ElectrodeSolutionDTO rhs) {
                return lhs.specification.core.category.trim().
                        compareTo(rhs.specification.core.category.trim());
            }
        });
        for (ElectrodeSolutionDTO dto : rval.electrodeSolutions) {
            rval.addToGroups(dto.specification.core.category.trim(), dto);
        }

        Collections.sort(rval.others, new Comparator<OtherDTO>() {
            @Override
            public int compare(OtherDTO lhs, OtherDTO rhs) {
                return lhs.specification.core.category.trim().
                        compareTo(rhs.specification.core.category.trim());
            }
        });
        for (OtherDTO dto : rval.others) {
            rval.addToGroups(dto.specification.core.category.trim(), dto);
        }

        // Standard instances and standard groups read category from the DTO itself rather than
        // from specification.core.
        Collections.sort(rval.dilutions, new Comparator<StandardInstanceDTO>() {
            @Override
            public int compare(StandardInstanceDTO lhs, StandardInstanceDTO rhs) {
                return lhs.category.trim().
                        compareTo(rhs.category.trim());
            }
        });
        for (StandardInstanceDTO dto : rval.dilutions) {
            rval.addToGroups(dto.category.trim(), dto);
        }

        // Standard groups are filed after standard instances. Their DTO class differs, so a shared
        // category name still yields separate groups.
        Collections.sort(rval.standardGroups, new Comparator<StandardGroupDTO>() {
            @Override
            public int compare(StandardGroupDTO lhs, StandardGroupDTO rhs) {
                return lhs.category.trim().
                        compareTo(rhs.category.trim());
            }
        });
        for (StandardGroupDTO dto : rval.standardGroups) {
            rval.addToGroups(dto.category.trim(), dto);
        }

        Collections.sort(rval.doEnvironments, new Comparator<DOEnvironmentDTO>() {
            @Override
            public int compare(DOEnvironmentDTO lhs, DOEnvironmentDTO rhs) {
                return lhs.specification.core.category.trim().
                        compareTo(rhs.specification.core.category.trim());
            }
        });
        for (DOEnvironmentDTO dto : rval.doEnvironments) {
            rval.addToGroups(dto.specification.core.category.trim(), dto);
        }

        Collections.sort(rval.zeroSolutions, new Comparator<ZeroSolutionDTO>() {
            @Override
            public int compare(ZeroSolutionDTO lhs, ZeroSolutionDTO rhs) {
                return lhs.specification.core.category.trim().
                        compareTo(rhs.specification.core.category.trim());
            }
        });
        for (ZeroSolutionDTO dto : rval.zeroSolutions) {
            rval.addToGroups(dto.specification.core.category.trim(), dto);
        }

        // ORP solutions are grouped last, so their groups take the highest positions.
        Collections.sort(rval.orpSolutions, new Comparator<ORPSolutionDTO>() {
            @Override
            public int compare(ORPSolutionDTO lhs, ORPSolutionDTO rhs) {
                return lhs.specification.core.category.trim().
                        compareTo(rhs.specification.core.category.trim());
            }
        });
        for (ORPSolutionDTO dto : rval.orpSolutions) {
            rval.addToGroups(dto.specification.core.category.trim(), dto);
        }

        // Must follow all grouping, because it reorders items within the groups already built and
        // leaves group positions unchanged.
        rval.subsortGroupsBySpecification();

        return rval;
    }
}
