/*
 * Lists either the stocked inventory or the product catalogue in one expandable list, switching
 * between them with the mShowingCatalogue flag. Each list comes from its own loader, is flattened
 * into group names and child lists, and is handed to InventoryAdapter. Taps then branch by mode
 * and launch intent: editing an item, opening a new item built from a specification, returning a
 * pick, making a dilution from a standard, or reassigning an electrode linked to another cap.
 * Items returned by InventoryItemActivity are saved through the type dispatch in
 * saveInventoryItem. A dilution waiting for the group dialog's answer is kept across recreation.
 */
package com.tordaro.blue.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.BufferDAO;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.BufferSpecificationDTO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.DOEnvironmentDAO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DOEnvironmentSpecificationDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDAO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSolutionDAO;
import com.tordaro.blue.database.ElectrodeSolutionDTO;
import com.tordaro.blue.database.ElectrodeSolutionSpecificationDTO;
import com.tordaro.blue.database.ElectrodeSpecificationDTO;
import com.tordaro.blue.database.ORPSolutionDAO;
import com.tordaro.blue.database.ORPSolutionDTO;
import com.tordaro.blue.database.ORPSolutionSpecificationDTO;
import com.tordaro.blue.database.OtherDAO;
import com.tordaro.blue.database.OtherDTO;
import com.tordaro.blue.database.OtherSpecificationDTO;
import com.tordaro.blue.database.SpecificationCoreDTO;
import com.tordaro.blue.database.StandardDAO;
import com.tordaro.blue.database.StandardDTO;
import com.tordaro.blue.database.StandardGroupDAO;
import com.tordaro.blue.database.StandardGroupDTO;
import com.tordaro.blue.database.StandardInstanceDAO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.StandardSpecificationDTO;
import com.tordaro.blue.database.ZeroSolutionDAO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.database.ZeroSolutionSpecificationDTO;
import com.tordaro.blue.dialog.ChangeCapDialog;
import com.tordaro.blue.dialog.CreateStandardGroupDialog;
import com.tordaro.blue.dialog.CustomInventoryItemDialog;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.dialog.RetireProductDialog;
import com.tordaro.blue.loader.LoaderInventory;
import com.tordaro.blue.loader.LoaderSpecifications;
import com.tordaro.blue.util.CustomDTOCreator;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The inventory, grouped by category. Browsing, a tap opens the item for editing; as a picker
 * (EXTRA_FLAG_FINISH_ACTIVITY_ON_ITEM_SELECTED) a tap returns the item to the caller with result
 * code 1 under "com.tordaro.blue.extra_object". New items come from the product catalogue or the
 * custom item dialog, and are saved here when InventoryItemActivity returns them.
 */
public class InventoryListActivity extends BaseActivity
        implements
        View.OnClickListener,
        CreateStandardGroupDialog.CreateStandardGroupCallback,
        RetireProductDialog.RetireProductDialogCallback {

    /** SharedPreferences key: the user keeps new dilutions in a group (read by ISECalibrationPlugin). */
    public static final String EXTRA_USER_GROUPING_STANDARD_INSTANCES = "com.tordaro.blue.EXTRA_USER_GROUPING_STANDARD_INSTANCES";

    /**
     * Static because saveInventoryItem is static and is also called from InventoryItemActivity.
     */
    private static final String TAG = "InventoryListActivity";

    /**
     * The two lists use separate loader IDs, so restarting one list's loader never reuses the
     * other's loader or callbacks.
     */
    private static final int LOADER_INVENTORY = 20;
    private static final int LOADER_SPECIFICATIONS = 21;
    // request codes for InventoryItemActivity; 0 is also the one CustomInventoryItemDialog uses
    private static final int REQUEST_NEW_ITEM = 0;
    /**
     * Used when an existing item is opened for editing; its result is saved and the list reloaded,
     * even in picker mode.
     */
    private static final int REQUEST_EDIT_ITEM = 1;
    /**
     * Its result goes to onDilutionCreated instead of the plain save.
     */
    private static final int REQUEST_NEW_DILUTION = 2;

    /**
     * Inventory filter passed to both loaders and to the custom item dialog; a null or empty extra
     * becomes LoaderInventory.ALL_SELECTORS.
     */
    private String[] mSelectors;
    private String mIonType;
    private String mTitle;
    private boolean mFinishOnItemSelected;
    /**
     * -1 when the extra is missing. findOtherCapWithElectrode skips the cap with this id, so with
     * -1 every cap holding the electrode counts as another cap.
     */
    private Long mCapId;
    /**
     * -1 when missing. Only the value 10 turns on the linked-electrode check in onItemSelected;
     * otherwise it is only logged.
     */
    private int mRequestCode;
    private boolean mAskToCreateStandardGroup;
    /**
     * When set, a new dilution joins this group directly and the group dialog is not shown.
     */
    private StandardGroupDTO mParentGroup;
    /**
     * The dilution waiting for the create-group dialog's answer. It is written in
     * onSaveInstanceState and read back in onViewPreSetup, so the dialog's callbacks still find it
     * after recreation.
     */
    private StandardInstanceDTO mPendingDilution;

    /**
     * Mode flag that decides what child taps, group taps, long presses, the add button and Back
     * do, and which list a reload fills.
     */
    private boolean mShowingCatalogue = false;
    private ExpandableListView mListView;
    private TextView mTVHeader;
    private Button mButtonAdd;
    private InventoryAdapter mAdapter;

    public InventoryListActivity() {
        super(BTServiceHelper.getInstance(), HelpDialog.HELP_SHOP, true, null);
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View contentView) {
        if (savedInstanceState != null) {
            mPendingDilution = (StandardInstanceDTO) savedInstanceState.getSerializable("pendingDilution");
        }
    }

    @Override
    public void onViewSetup() {
        setContentView(R.layout.activity_inventory_list);

        Intent intent = getIntent();
        // Intent extras are read once here; the loaders, click handlers and result handling all
        // use these fields later.
        mSelectors = intent.getStringArrayExtra("com.tordaro.blue.service.StartupService.extra_inventory_filter");
        if (mSelectors == null || mSelectors.length == 0) {
            mSelectors = LoaderInventory.ALL_SELECTORS;
        }
        mIonType = intent.getStringExtra("EXTRA_ION_TYPE");
        mTitle = intent.getStringExtra(".EXTRA_TITLE");
        mFinishOnItemSelected = intent.getBooleanExtra("com.tordaro.blue.EXTRA_FLAG_FINISH_ACTIVITY_ON_ITEM_SELECTED", false);
        mCapId = intent.getLongExtra(".extra_cap_mac", -1);
        mRequestCode = intent.getIntExtra(".EXTRA_REQUEST_CODE", -1);
        mAskToCreateStandardGroup = intent.getBooleanExtra("EXTRA_ASK_TO_CREATE_STANDARD_GROUP", false);
        mParentGroup = (StandardGroupDTO) intent.getSerializableExtra("com.tordaro.blue.extra_parent_object");

        mTVHeader = (TextView) findViewById(R.id.screen_inventory_header);
        mButtonAdd = (Button) findViewById(R.id.screen_btn_inventory_add);
        mButtonAdd.setOnClickListener(this);

        // The adapter starts with no groups, so the empty view shows until the first loader result
        // arrives.
        mAdapter = new InventoryAdapter();
        mListView = (ExpandableListView) findViewById(R.id.screen_inventory_list);
        mListView.setEmptyView(findViewById(R.id.screen_inventory_empty));
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                DataTransferObject dto = mAdapter.getChild(groupPosition, childPosition);
                if (mShowingCatalogue) {
                    // In catalogue mode the child is a specification, so a new stock item is built
                    // from it and opened as new.
                    showNewItem(createItemFromSpecification(dto), REQUEST_NEW_ITEM);
                } else {
                    onItemSelected(dto);
                }
                // Returning true consumes the click, so the list does no default handling of it.
                return true;
            }
        });
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The catalogue's "Custom" group has no children: it opens the custom item dialog.
                if (mShowingCatalogue && LoaderSpecifications.TYPE_CUSTOM.equals(mAdapter.getGroup(groupPosition))
                        && mAdapter.getChildrenCount(groupPosition) == 0) {
                    TordaroHelper.showDialog(InventoryListActivity.this,
                            CustomInventoryItemDialog.newInstance(mSelectors, mIonType),
                            "com.tordaro.blue.DIALOG_CREATE_CUSTOM_INVENTORY_ITEM");
                    return true;
                }
                return false;
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener gets a flat row position. Converting it to a packed position tells
                // group headers from children and yields the group and child indexes.
                long packed = mListView.getExpandableListPosition(position);
                // Catalogue rows and group headers return false, so the long press is not consumed
                // and nothing opens.
                if (mShowingCatalogue || ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    return false;
                }
                DataTransferObject dto = mAdapter.getChild(ExpandableListView.getPackedPositionGroup(packed),
                        ExpandableListView.getPackedPositionChild(packed));
                // Caps are left out, so the retire dialog only opens for other item types.
                if (dto instanceof CapDTO) {
                    return false;
                }
                // The dialog tag matches the ones in setDialogListeners and onSaveInstanceState,
                // so this activity is attached to the dialog again after recreation.
                TordaroHelper.showDialog(InventoryListActivity.this, RetireProductDialog.newInstance(InventoryListActivity.this, dto, true),
                        "com.tordaro.blue.DIALOG_RETIRE_PRODUCT");
                return true;
            }
        });

        // Always opens in stock mode; the catalogue is reached only through the add button.
        showInventory();

        // 0 means no toast was asked for.
        int toastResId = intent.getIntExtra(".EXTRA_INITIAL_TOAST_MESSAGE_RES_ID", 0);
        if (toastResId != 0) {
            Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
        }
    }

    //region Lists

    private void showInventory() {
        // The mode and the header and button texts change before the load starts, so taps made
        // during loading already follow the new mode.
        mShowingCatalogue = false;
        mTVHeader.setText(R.string.screen_inventory_in_stock);
        mButtonAdd.setText(R.string.screen_inventory_add_item);
        // restartLoader replaces any earlier loader with this ID and its result. forceLoad starts
        // the load at once, so each call reads the inventory again.
        getLoaderManager().restartLoader(LOADER_INVENTORY, null, new LoaderManager.LoaderCallbacks<LoaderInventory.InventoryLoaderResult>() {
            @Override
            public Loader<LoaderInventory.InventoryLoaderResult> onCreateLoader(int id, Bundle args) {
                return new LoaderInventory(InventoryListActivity.this, mSelectors, mIonType);
            }

            @Override
            public void onLoadFinished(Loader<LoaderInventory.InventoryLoaderResult> loader, LoaderInventory.InventoryLoaderResult result) {
                // Rebuilds the result as plain name and child lists, in the result's group and
                // child order, for InventoryAdapter.
                List<String> names = new ArrayList<>();
                List<List<DataTransferObject>> groups = new ArrayList<>();
                for (int g = 0; g < result.getGroupCount(); g++) {
                    names.add(result.getGroupName(g));
                    List<DataTransferObject> children = new ArrayList<>();
                    for (int c = 0; c < result.getGroupChildCount(g); c++) {
                        children.add(result.getDTO(g, c));
                    }
                    groups.add(children);
                }
                setListContent(names, groups);
            }

            @Override
            public void onLoaderReset(Loader<LoaderInventory.InventoryLoaderResult> loader) {
            }
        }).forceLoad();
    }

    /**
     * Mirrors showInventory with the specifications loader. The add button text changes so the
     * same button leads back to stock.
     */
    private void showCatalogue() {
        mShowingCatalogue = true;
        mTVHeader.setText(R.string.screen_inventory_catalogue);
        mButtonAdd.setText(R.string.screen_inventory_back_to_stock);
        // Uses its own loader ID, so the catalogue load does not replace the inventory loader's
        // callbacks.
        getLoaderManager().restartLoader(LOADER_SPECIFICATIONS, null, new LoaderManager.LoaderCallbacks<LoaderSpecifications.SpecificationLoaderResult>() {
            @Override
            public Loader<LoaderSpecifications.SpecificationLoaderResult> onCreateLoader(int id, Bundle args) {
                return new LoaderSpecifications(InventoryListActivity.this, mSelectors, mIonType);
            }

            @Override
            public void onLoadFinished(Loader<LoaderSpecifications.SpecificationLoaderResult> loader, LoaderSpecifications.SpecificationLoaderResult result) {
                List<String> names = new ArrayList<>();
                List<List<DataTransferObject>> groups = new ArrayList<>();
                for (int g = 0; g < result.getGroupCount(); g++) {
                    names.add(result.getGroupName(g));
                    List<DataTransferObject> children = new ArrayList<>();
                    for (int c = 0; c < result.getGroupChildCount(g); c++) {
                        children.add(result.getDTO(g, c));
                    }
                    groups.add(children);
                }
                setListContent(names, groups);
            }

            @Override
            public void onLoaderReset(Loader<LoaderSpecifications.SpecificationLoaderResult> loader) {
            }
        }).forceLoad();
    }

    /**
     * Replaces the adapter content first, so the group indexes expanded below exist in the list.
     */
    private void setListContent(List<String> names, List<List<DataTransferObject>> groups) {
        mAdapter.setContent(names, groups);
        // A picker has few groups: show them open.
        if (mFinishOnItemSelected || mShowingCatalogue) {
            // In catalogue or picker mode every loaded group is expanded; in plain browsing no
            // group is expanded here.
            for (int g = 0; g < names.size(); g++) {
                mListView.expandGroup(g);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The add button toggles the mode: from stock it opens the catalogue, from the catalogue
        // it goes back to stock.
        if (view.getId() == R.id.screen_btn_inventory_add) {
            if (mShowingCatalogue) {
                showInventory();
            } else {
                showCatalogue();
            }
        } else if (view.getId() == R.id.toolbar_logo) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP returns to a MainActivity already in the task and finishes
            // the activities above it, instead of adding another copy.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the catalogue for the stock list before it leaves the screen.
        if (mShowingCatalogue) {
            showInventory();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void refreshProduct() {
        // Reloads the stock list, which also leaves catalogue mode if it was showing.
        showInventory();
    }

    //endregion

    //region Selection

    private void onItemSelected(DataTransferObject dto) {
        // Browsing mode opens the item: caps in CapDetailActivity by id, everything else in
        // InventoryItemActivity for editing. Picker mode returns the pick, with two exceptions: a
        // standard first becomes a new dilution, and under request code 10 an electrode linked to
        // another cap goes through ChangeCapDialog.
        if (!mFinishOnItemSelected) {
            if (dto instanceof CapDTO) {
                Intent intent = new Intent(this, CapDetailActivity.class);
                intent.putExtra(".extra_cap_mac", dto.id);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, InventoryItemActivity.class);
                intent.putExtra("com.tordaro.blue.extra_object", dto);
                intent.putExtra("EXTRA_ION_TYPE", mIonType);
                startActivityForResult(intent, REQUEST_EDIT_ITEM);
            }
        } else if (dto instanceof StandardDTO) {
            // A calibrant is a dilution made from the chosen standard.
            showNewItem(CustomDTOCreator.createDilution(this, (StandardDTO) dto), REQUEST_NEW_DILUTION);
        } else if (dto instanceof ElectrodeDTO && mRequestCode == 10) {
            // Null means no other cap holds the electrode, so the pick is returned directly.
            CapDTO otherCap = findOtherCapWithElectrode((ElectrodeDTO) dto);
            if (otherCap != null) {
                // The dialog unlinks it from the other cap and returns it.
                TordaroHelper.showDialog(this, ChangeCapDialog.newInstance(otherCap, (ElectrodeDTO) dto),
                        "com.tordaro.blue.DIALOG_CHANGE_CAP");
            } else {
                returnSelection(dto);
            }
        } else {
            returnSelection(dto);
        }
    }

    private CapDTO findOtherCapWithElectrode(ElectrodeDTO electrode) {
        // Gives null when the service is not connected, so the pick then goes through without the
        // cap check. Otherwise it returns the first cap, in getCapDTOs order, whose electrode id
        // equals this one and whose id is not mCapId.
        if (mService.isServiceConnected()) {
            for (CapDTO cap : mService.getCapDTOs(false)) {
                if (cap.electrode != null && electrode.id.equals(cap.electrode.id) && !cap.id.equals(mCapId)) {
                    return cap;
                }
            }
        }
        return null;
    }

    private void returnSelection(DataTransferObject dto) {
        // Result code 1 with the item under "com.tordaro.blue.extra_object" is the picker contract
        // that callers read; the screen then closes.
        ZLog.INFO(TAG, "returnSelection(): " + dto + " for request " + mRequestCode);
        setResult(1, new Intent().putExtra("com.tordaro.blue.extra_object", dto));
        finish();
    }

    /**
     * The new-item flag makes InventoryItemActivity show its new-item title and lets the chosen
     * fragment treat the item as new. Its result comes back under requestCode.
     */
    private void showNewItem(DataTransferObject dto, int requestCode) {
        Intent intent = new Intent(this, InventoryItemActivity.class);
        intent.putExtra("com.tordaro.blue.EXTRA_FLAG_NEW_PRODUCT", true);
        intent.putExtra("EXTRA_ION_TYPE", mIonType);
        intent.putExtra("com.tordaro.blue.extra_object", dto);
        startActivityForResult(intent, requestCode);
    }

    /**
     * A new inventory item of the catalogue product, named after it, starting today.
     */
    private DataTransferObject createItemFromSpecification(DataTransferObject specification) {
        // Every branch sets the same birth date; most derive expiry from the specification's
        // lifetime. For example, a buffer specification with lifetimeInDays null gets a null
        // expiry and shows no expiry line in the list.
        Date birth = CustomDTOCreator.getBirthDate();
        SpecificationCoreDTO core;
        DataTransferObject item;
        if (specification instanceof ElectrodeSpecificationDTO) {
            ElectrodeDTO dto = new ElectrodeDTO();
            dto.specification = (ElectrodeSpecificationDTO) specification;
            core = dto.specification.core;
            dto.birth = birth;
            dto.expiry = getExpiry(birth, core);
            dto.displayName = core.defaultDisplayName;
            item = dto;
        } else if (specification instanceof BufferSpecificationDTO) {
            BufferDTO dto = new BufferDTO();
            dto.specification = (BufferSpecificationDTO) specification;
            core = dto.specification.core;
            dto.birth = birth;
            dto.expiry = getExpiry(birth, core);
            dto.displayName = core.defaultDisplayName;
            item = dto;
        } else if (specification instanceof StandardSpecificationDTO) {
            StandardDTO dto = new StandardDTO();
            dto.specification = (StandardSpecificationDTO) specification;
            core = dto.specification.core;
            dto.birth = birth;
            dto.expiry = getExpiry(birth, core);
            dto.displayName = core.defaultDisplayName;
            item = dto;
        } else if (specification instanceof ElectrodeSolutionSpecificationDTO) {
            ElectrodeSolutionDTO dto = new ElectrodeSolutionDTO();
            dto.specification = (ElectrodeSolutionSpecificationDTO) specification;
            core = dto.specification.core;
            dto.birth = birth;
            dto.expiry = getExpiry(birth, core);
            dto.displayName = core.defaultDisplayName;
            item = dto;
        } else if (specification instanceof OtherSpecificationDTO) {
            OtherDTO dto = new OtherDTO();
            dto.specification = (OtherSpecificationDTO) specification;
            core = dto.specification.core;
            dto.birth = birth;
            dto.expiry = getExpiry(birth, core);
            dto.displayName = core.defaultDisplayName;
            item = dto;
        } else if (specification instanceof ZeroSolutionSpecificationDTO) {
            ZeroSolutionDTO dto = new ZeroSolutionDTO();
            dto.specification = (ZeroSolutionSpecificationDTO) specification;
            core = dto.specification.core;
            dto.birth = birth;
            dto.expiry = getExpiry(birth, core);
            dto.displayName = core.defaultDisplayName;
            item = dto;
        } else if (specification instanceof ORPSolutionSpecificationDTO) {
            ORPSolutionDTO dto = new ORPSolutionDTO();
            dto.specification = (ORPSolutionSpecificationDTO) specification;
            core = dto.specification.core;
            dto.birth = birth;
            dto.expiry = getExpiry(birth, core);
            dto.displayName = core.defaultDisplayName;
            item = dto;
        } else if (specification instanceof DOEnvironmentSpecificationDTO) {
            // DO environments have no lifetime, so no expiry
            DOEnvironmentDTO dto = new DOEnvironmentDTO();
            dto.specification = (DOEnvironmentSpecificationDTO) specification;
            dto.birth = birth;
            dto.displayName = dto.specification.core.defaultDisplayName;
            item = dto;
        } else {
            // A specification type with no branch reaches this throw, and the tap that opened it
            // fails.
            throw new IllegalArgumentException("createItemFromSpecification(): unhandled specification " + specification);
        }
        return item;
    }

    private Date getExpiry(Date birth, SpecificationCoreDTO core) {
        // Null lifetime gives a null expiry instead of a computed date.
        return (core.lifetimeInDays != null) ? CustomDTOCreator.getExpiryDate(birth, core.lifetimeInDays) : null;
    }

    //endregion

    //region Results

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are tested in order. Draw-overlay comes first. Then result code 1 with "results"
        // 3, a retired item, only reloads, so the returned object is not saved over it. Any other
        // result code 1 carries an item to save. All other result codes are ignored.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BTServiceHelper.DRAW_OVERLAY_PERMISSION_REQUEST_CODE) {
            ZLog.INFO(TAG, "Draw Overlay permission came back. Need to try Live Chat button again");
        } else if (resultCode == 1 && data.getIntExtra("results", 0) == 3) {
            // the item was retired from its screen
            showInventory();
        } else if (resultCode == 1) {
            DataTransferObject dto = (DataTransferObject) data.getSerializableExtra("com.tordaro.blue.extra_object");
            // Only a dilution made from a picked standard gets group handling instead of a plain
            // save.
            if (requestCode == REQUEST_NEW_DILUTION) {
                onDilutionCreated((StandardInstanceDTO) dto);
            } else {
                // The item is saved before anything else. For example, in picker mode a new item
                // from REQUEST_NEW_ITEM then goes through onItemSelected: a new standard starts a
                // dilution, and a new electrode under request code 10 gets the cap check. Edits,
                // and all results in browsing mode, reload the list.
                saveInventoryItem(dto);
                if (mFinishOnItemSelected && requestCode == REQUEST_NEW_ITEM) {
                    // a new item added while picking is the one picked
                    onItemSelected(dto);
                } else {
                    showInventory();
                }
            }
        }
    }

    /**
     * Three cases. A parent group from the intent takes the dilution at once. If asked to, the
     * user chooses between a new group and not saving. Otherwise the dilution is saved ungrouped.
     * Each case ends in returnSelection, directly or from a dialog callback.
     */
    private void onDilutionCreated(StandardInstanceDTO dilution) {
        if (mParentGroup != null) {
            dilution.group = mParentGroup;
            saveInventoryItem(dilution);
            returnSelection(dilution);
        } else if (mAskToCreateStandardGroup) {
            // Stored before the dialog opens, because the dialog's callbacks read the field
            // instead of receiving the dilution.
            mPendingDilution = dilution;
            TordaroHelper.showDialog(this, CreateStandardGroupDialog.newInstance(this),
                    "com.tordaro.blue.DIALOG_CREATE_STANDARD_GROUP");
        } else {
            saveInventoryItem(dilution);
            returnSelection(dilution);
        }
    }

    @Override
    public void handleCreateGroupButtonClick() {
        // The group is saved before the dilution that points to it is saved.
        StandardGroupDTO group = CustomDTOCreator.createStandardGroup(this);
        StandardGroupDAO.getInstance().save(group);
        // Records the choice, so later reads of this preference see that the user groups
        // dilutions.
        TordaroApplication.getPrefs().edit().putBoolean(EXTRA_USER_GROUPING_STANDARD_INSTANCES, true).apply();

        mPendingDilution.group = group;
        saveInventoryItem(mPendingDilution);
        returnSelection(mPendingDilution);
    }

    @Override
    public void handleDoNotSaveButtonClick() {
        // Not kept for future calibrations: used for this one only.
        TordaroApplication.getPrefs().edit().putBoolean(EXTRA_USER_GROUPING_STANDARD_INSTANCES, false).apply();
        returnSelection(mPendingDilution);
    }

    /**
     * Items are saved here: InventoryItemActivity only returns them.
     */
    static void saveInventoryItem(DataTransferObject dto) {
        // Dispatches on the runtime type to the matching DAO's save. A null, a cap or an unlisted
        // type matches no branch and is only logged, with nothing saved and nothing thrown.
        ZLog.INFO(TAG, "saveInventoryItem(): " + dto);
        if (dto instanceof ElectrodeDTO) {
            ElectrodeDAO.getInstance().save((ElectrodeDTO) dto);
        } else if (dto instanceof BufferDTO) {
            BufferDAO.getInstance().save((BufferDTO) dto);
        } else if (dto instanceof StandardDTO) {
            StandardDAO.getInstance().save((StandardDTO) dto);
        } else if (dto instanceof StandardInstanceDTO) {
            StandardInstanceDAO.getInstance().save((StandardInstanceDTO) dto);
        } else if (dto instanceof StandardGroupDTO) {
            StandardGroupDAO.getInstance().save((StandardGroupDTO) dto);
        } else if (dto instanceof ElectrodeSolutionDTO) {
            ElectrodeSolutionDAO.getInstance().save((ElectrodeSolutionDTO) dto);
        } else if (dto instanceof OtherDTO) {
            OtherDAO.getInstance().save((OtherDTO) dto);
        } else if (dto instanceof DOEnvironmentDTO) {
            DOEnvironmentDAO.getInstance().save((DOEnvironmentDTO) dto);
        } else if (dto instanceof ZeroSolutionDTO) {
            ZeroSolutionDAO.getInstance().save((ZeroSolutionDTO) dto);
        } else if (dto instanceof ORPSolutionDTO) {
            ORPSolutionDAO.getInstance().save((ORPSolutionDTO) dto);
        } else {
            ZLog.ERROR(TAG, "saveInventoryItem(): unhandled inventory item " + dto);
        }
    }

    @Override
    public void setDialogListeners(Bundle savedInstanceState) {
        // Attaches this activity again as the listener of dialogs that were recreated with it,
        // found by the same tags used when they were shown.
        super.setDialogListeners(savedInstanceState);
        TordaroHelper.setListenerOnDialog(this, savedInstanceState, "com.tordaro.blue.DIALOG_CREATE_STANDARD_GROUP", this);
        TordaroHelper.setListenerOnDialog(this, savedInstanceState, "com.tordaro.blue.DIALOG_RETIRE_PRODUCT", this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves which dialogs are open, using the tags that setDialogListeners looks up on
        // recreation.
        TordaroHelper.saveDialogVisibilityStatus(this, outState, "com.tordaro.blue.DIALOG_CREATE_STANDARD_GROUP");
        TordaroHelper.saveDialogVisibilityStatus(this, outState, "com.tordaro.blue.DIALOG_RETIRE_PRODUCT");
        outState.putSerializable("pendingDilution", mPendingDilution);
    }

    //endregion

    @Override
    public MessageListener getMessageListener() {
        return new MessageListener(this) {
            @Override
            public void onGlobalPreferencesUpdated() {
            }

            @Override
            public void onUserServiceUpdated() {
            }

            // A new catalogue download reloads the catalogue only while it is on screen; the stock
            // list is left as it is.
            @Override
            protected void onGetProductsChanged() {
                super.onGetProductsChanged();
                // the catalogue was downloaded again
                if (mShowingCatalogue) {
                    showCatalogue();
                }
            }

            @Override
            protected void onBasketUpdated(Intent intent) {
                // Runs the listener's own basket handling and then the activity's.
                super.onBasketUpdated(intent);
                InventoryListActivity.super.onBasketUpdated(intent);
            }

            @Override
            protected void onSubsystemsStarted() {
                super.onSubsystemsStarted();
                InventoryListActivity.super.onSubsystemsStarted();
            }
        };
    }

    @Override
    protected String getToolbarTitle() {
        // A title from the intent wins; without one the inventory navigation title is used.
        return (mTitle != null) ? mTitle : getString(R.string.nav_drawer_inventory);
    }

    /**
     * Groups (categories) of inventory items or catalogue specifications.
     */
    private class InventoryAdapter extends BaseExpandableListAdapter {

        /**
         * Replaced as a whole by setContent, which keeps the caller's lists as they are and does
         * not copy them.
         */
        private List<String> mGroupNames = new ArrayList<>();
        private List<List<DataTransferObject>> mGroups = new ArrayList<>();

        public void setContent(List<String> groupNames, List<List<DataTransferObject>> groups) {
            mGroupNames = groupNames;
            mGroups = groups;
            // Tells the list to re-query counts and views for the new content.
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return mGroupNames.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Throws for a group index past the end, so callers must use indexes from the current
            // content.
            return mGroups.get(groupPosition).size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return mGroupNames.get(groupPosition);
        }

        @Override
        public DataTransferObject getChild(int groupPosition, int childPosition) {
            return mGroups.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which change meaning whenever the content is reloaded.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Matches the position-based ids above: they do not identify an item across reloads.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one, and inflates a new one only when
            // convertView is null.
            View view = (convertView != null) ? convertView
                    : LayoutInflater.from(InventoryListActivity.this).inflate(R.layout.row_screen_inventory_group, parent, false);
            ((TextView) view.findViewById(R.id.screen_row_group_name)).setText(getGroup(groupPosition));
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = (convertView != null) ? convertView
                    : LayoutInflater.from(InventoryListActivity.this).inflate(R.layout.row_screen_inventory_item, parent, false);
            // The name and detail are worked out from the object's public fields, because
            // inventory items and catalogue specifications share no accessor here.
            DataTransferObject dto = getChild(groupPosition, childPosition);
            ((TextView) view.findViewById(R.id.screen_row_item_name)).setText(getName(dto));
            ((TextView) view.findViewById(R.id.screen_row_item_detail)).setText(getDetail(dto));
            return view;
        }

        /**
         * Inventory items and caps carry a display name; catalogue specifications a core.
         */
        private String getName(DataTransferObject dto) {
            // Tries the item's public displayName first. If that is missing or null, it falls back
            // to the specification core's defaultDisplayName, and to "" when neither exists.
            Object name = getPublicField(dto, "displayName");
            if (name == null) {
                SpecificationCoreDTO core = (SpecificationCoreDTO) getPublicField(dto, "core");
                name = (core != null) ? core.defaultDisplayName : null;
            }
            return (name != null) ? name.toString() : "";
        }

        private String getDetail(DataTransferObject dto) {
            // A specification shows its part number, or "" without one. An item shows an
            // expired-on or expires-on text for its expiry date, and "" when it has no expiry
            // field or a null one.
            SpecificationCoreDTO core = (SpecificationCoreDTO) getPublicField(dto, "core");
            if (core != null) {
                return (core.partNumber != null) ? getString(R.string.part_number_is_value, core.partNumber) : "";
            }
            Date expiry = (Date) getPublicField(dto, "expiry");
            if (expiry == null) {
                return "";
            }
            return getString(TordaroHelper.isExpired(expiry) ? R.string.expired_on_date : R.string.expires_on_date,
                    TordaroHelper.convertToDateString(expiry));
        }

        private Object getPublicField(Object dto, String fieldName) {
            try {
                // getField also finds public fields declared in superclasses. A missing or
                // inaccessible field gives null, which the callers treat as absent.
                return dto.getClass().getField(fieldName).get(dto);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                return null;
            }
        }
    }
}
