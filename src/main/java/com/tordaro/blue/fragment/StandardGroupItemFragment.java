/*
 * Shows and edits a form for a group of dilutions, backed by a StandardGroupDTO that getDTO reads
 * from the fragment arguments once and caches. Only the name, category, description, notes and
 * birth-date rows are set up. The base form's birth date maps to the DTO's creation field, and the
 * group has no expiry, units or ion type. Saving copies the form values into the cached DTO, and
 * there are no extra validation rules.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;
import android.view.View;

import com.tordaro.blue.R;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.StandardGroupDTO;

import java.util.Date;
import java.util.List;

public class StandardGroupItemFragment extends InventoryItemFragment {

	public static final String TAG = "StandardGroupItemFragment";
	private StandardGroupDTO mDTO;

	/**
	 * Only the DTO key is read back within this class; the ion type and flag are put into the
	 * Bundle the same way as in the sibling item fragments.
	 */
	public static StandardGroupItemFragment newInstance(
			StandardGroupDTO standardDTO, String currentIonType,
			boolean isNewProduct) {

		StandardGroupItemFragment fragment = new StandardGroupItemFragment();
		Bundle args = new Bundle();
		args.putSerializable("dto_bundle_key", standardDTO);
		args.putString("ion_type_bundle_key", currentIonType);
		args.putBoolean("is_new_product_bundle_key",
				isNewProduct);

		fragment.setArguments(args);
		return fragment;
	}

	public StandardGroupItemFragment() {
		super(TAG);
	}
	
	@Override
	public void onViewPreSetup(Bundle savedInstanceState, View mView) {
		// Do Nothing
	}

	@Override
	public void onViewSetup() {

		super.onViewSetup();

		setupDisplayNameRow();
		setupCategoryRow();
		setupDescriptionRow();
		setupNotesRow();
		setupBirthDateRow();

		updateTitle(getString(R.string.create_group_of_dilutions));
		updateDisplayName(getDTO().displayName);
		updateDescription(getDTO().description);
		updateNotes(getDTO().notes);
		updateCategory(getDTO().category);
		updateBirthDate(getDTO().creation);
	}

	@Override
	protected void onGlobalPreferencesUpdated() {
		// The creation date is the only shown value redrawn when preferences change.
		updateBirthDate(getDTO().creation);
	}

	@Override
	protected StandardGroupDTO getDTO() {
		// Caching means that updateDTOWithNewData and the date setters all change the same object.
		if (mDTO == null) {
			mDTO  = (StandardGroupDTO) getArguments().getSerializable("dto_bundle_key");
		}
		return mDTO;
	}
	
	@Override
  protected DataTransferObject updateDTOWithNewData(Date birth, Date expiry, String category, String subCategory,
			String displayName, String description, String notes) {
	
		// The subCategory and expiry arguments are ignored because the group has no such fields,
		// and birth is stored as the creation date.
		getDTO().category = category;
		getDTO().displayName = displayName;
		getDTO().creation = birth;
		getDTO().description = description;
		getDTO().notes = notes;
		
		return getDTO();
	}

	@Override
	protected List<String> getUnitsList() {
		// Returns null for units here, and for ion types below, because onViewSetup never sets up
		// either spinner.
		return null;
	}

	@Override
	protected String getBirthLabelText() {
		return getString(R.string.created_on);
	}

	@Override
	protected boolean isItemSpecificDataValid() {
		return true;
	}

	@Override
	protected boolean isSubCategoryEnabled() {
		return false;
	}

	@Override
	protected boolean isDescriptionEnabled() {
		return true;
	}

	@Override
	protected boolean isIonTypeSpinnerEnabled() {
		return false;
	}

	@Override
	protected boolean isUnitsSpinnerEnabled() {
		return false;
	}

	@Override
	protected List<String> getAvailableIonTypes() {
		return null;
	}

	@Override
	protected boolean isBirthButtonEnabled() {
		return false;
	}

	@Override
	protected Date getBirthDate() {
		return getDTO().creation;
	}

	@Override
	protected void setBirthDate(Date birth) {
		getDTO().creation = birth;		
	}

	@Override
	protected Date getExpiryDate() {
		return null;
	}

	@Override
	protected boolean isCustom() {
		return false;
	}

	@Override
	protected void setExpiryDate(Date expiry) {
	}

	@Override
	protected String getMSDSUrl() {
		return null;
	}

	@Override
	protected String getPartNumber() {
		return null;
	}
}
