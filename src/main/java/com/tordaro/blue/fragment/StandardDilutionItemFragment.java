/*
 * Shows and edits a form for making a dilution from a standard, backed by a StandardInstanceDTO
 * that getDTO reads from the fragment arguments once and then caches. onViewSetup calls the setup
 * methods first, which show rows and bind their views. It then calls the update methods, which
 * fill those rows from the DTO. When the DTO has no dilution or ISAB value, the last instance in
 * the DTO's group supplies a suggestion. On save, isItemSpecificDataValid parses the dilution and
 * ISAB fields as doubles, and updateDTOWithNewData copies the form into the DTO. It also appends
 * the DTO to the instance lists of its group and its standard.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.StandardDTO;
import com.tordaro.blue.database.StandardGroupDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StandardDilutionItemFragment extends InventoryItemFragment {

	public static final String TAG = "StandardDilutionItemFragment";
	
	private StandardInstanceDTO mDTO;
	private TextView mStandardTextView;
	private TextView mStandardGroupTextView;
	private TextView mDilutionLabel;
	private EditText mDilutionEditText;
	private EditText mETISAB;

	/**
	 * Puts the DTO, ion type and new-product flag into the arguments Bundle; within this class
	 * only the DTO key is read back, by getDTO.
	 */
	public static StandardDilutionItemFragment newInstance(
			StandardInstanceDTO standardInstanceDTO, String currentIonType,
			boolean isNewProduct) {

		StandardDilutionItemFragment fragment = new StandardDilutionItemFragment();
		Bundle args = new Bundle();
		args.putSerializable("dto_bundle_key", standardInstanceDTO);
		args.putString("ion_type_bundle_key", currentIonType);
		args.putBoolean("is_new_product_bundle_key", isNewProduct);

		fragment.setArguments(args);
		return fragment;
	}

	public StandardDilutionItemFragment() {
		super(TAG);
	}

	@Override
	public void onViewPreSetup(Bundle savedInstanceState, View mView) {
		// Do Nothing
	}
	
	@Override
	public void onViewSetup() {
		
		super.onViewSetup();

		// Every setup call must come before the update calls below, because the setup methods bind
		// mDilutionEditText, mETISAB and the other view fields that the updates write into.
		setupDisplayNameRow();
		setupNotesRow();
		setupCategoryRow();
		setupDescriptionRow();
		setupBirthDateRow();
		setupExpiryDateRow();
		setupSubCategoryRow();
		setupIonTypeSpinnerRow();
		setupUnitsSpinnerRow();
		setupDilution();
		setupISAB(getDTO().standard.specification.ionType);
		setupStandardGroup();
		setupStandard();
		// Passes false, which matches isCustom(): it always returns false here, since a dilution
		// takes its temperature from the standard.
		setupTemperatureRow(false);
		
		// The batch row is created only when a batch number exists, and the same check guards
		// updateBatch further down, so updateBatch only writes to a row that was set up.
		if (isPropertyPresent(getDTO().standard.batchNumber))
			setupBatchNumberRow();
				
		if (isPropertyPresent(getDTO().standard.specification.msdsUrl))
			setupMSDSButtonRow();

		updateTitle(getString(R.string.create_dilution_from_standard));
		updateDisplayName(getDTO().displayName);
		updateDescription(getDTO().description);
		updateCategory(getDTO().category);
		updateSubCategory(getDTO().subCategory);
		updateIonTypeSpinner(getDTO().standard.specification.ionType);
		updateBirthDate(getDTO().birth);
		updateExpiryDate(getDTO().expiry);
		// The label uses the standard's strength, units and ion type; a null strength leaves both
		// the label and the field unset.
		updateDilution(getDTO().dilutionInUnits, getDTO().standard.specification.value, getDTO().standard.specification.units, getDTO().standard.specification.ionType);
		// Runs after updateDilution; both fall back to the group's last instance when the DTO has
		// no value.
		updateISAB(getDTO().isabPer100mlOfStandard);
		updateStandardGroup(getDTO().group);
		updateStandard(getDTO().standard);
		updateMSDSButton(getDTO().standard.specification.msdsUrl);
		updateTemperature(getDTO().standard.specification.temperature);
		
		if (isPropertyPresent(getDTO().standard.batchNumber))
			updateBatch(getDTO().standard.batchNumber);
	}

	@Override
	protected void onGlobalPreferencesUpdated() {
		// Redraws only the temperature, birth and expiry rows from the DTO already held; form
		// edits that have not been saved are not read back.
		updateTemperature(getDTO().standard.specification.temperature);
		updateBirthDate(getDTO().birth);
		updateExpiryDate(getDTO().expiry);
	}

	@Override
	protected StandardInstanceDTO getDTO() {
		// The cast object is cached, so every later call returns the same instance, and
		// updateDTOWithNewData changes that instance in place.
		if (mDTO == null) {
			mDTO  = (StandardInstanceDTO) getArguments().getSerializable("dto_bundle_key");
		}
		return mDTO;
	}

	/**
	 * Makes the dilution row visible and binds its field and label; updateDilution and
	 * getEnteredDilution need these views.
	 */
	protected void setupDilution() {

		RelativeLayout dilutionLayout = (RelativeLayout) mView.findViewById(R.id.dilutionLayout);
		dilutionLayout.setVisibility(View.VISIBLE);
		mDilutionEditText = (EditText) dilutionLayout.findViewById(R.id.dilutionEditText);
		mDilutionLabel = (TextView) dilutionLayout.findViewById(R.id.dilutionLabelTextView);
	}

	protected void setupISAB(String ion_type) {

		RelativeLayout isabLayout = (RelativeLayout) mView.findViewById(R.id.isabLayout);
		isabLayout.setVisibility(View.VISIBLE);
		mETISAB = (EditText) isabLayout.findViewById(R.id.isabEditText);
		mETISAB.setEnabled(true);
		// Only ion type "F-" replaces the label with the TISAB string; every other type keeps the
		// layout's own label.
		if (ion_type.equals("F-")) {
			TextView isabLabel = (TextView) isabLayout.findViewById(R.id.isabLabel);
			isabLabel.setText(getString(R.string.tisab_label));

		}

	}
	
	protected void setupStandardGroup() {

		RelativeLayout standardGroupLayout = (RelativeLayout) mView.findViewById(R.id.standardGroupLayout);
		standardGroupLayout.setVisibility(View.VISIBLE);
		mStandardGroupTextView = (TextView) standardGroupLayout.findViewById(R.id.standardGroupTextView);
		mStandardGroupTextView.setEnabled(true);
	}
	
	protected void setupStandard() {

		RelativeLayout standardLayout = (RelativeLayout) mView.findViewById(R.id.standardLayout);
		standardLayout.setVisibility(View.VISIBLE);
		mStandardTextView = (TextView) standardLayout.findViewById(R.id.standardTextView);
		mStandardTextView.setEnabled(true);
	}

	/**
	 * Fills the dilution label and field. If the DTO has a dilution it is shown as is; otherwise
	 * getSuggestedDilution supplies a value.
	 */
	private void updateDilution(Double dilutionInUnits, Double strengthInUnits, String units, String ionType) {
		
		if (strengthInUnits != null) {
			
			// intValue truncates toward zero, so a strength of 12.7 is shown in the label as 12.
			int strengthInt = strengthInUnits.intValue();
					
			mDilutionLabel.setText(getString(R.string.dilution_of_x_units_of_ion_type, strengthInt, units, ionType));
			
			if (dilutionInUnits != null)
				mDilutionEditText.setText(dilutionInUnits.toString());
			else {
				ZLog.INFO(TAG, "updateDilution(): dilutionInUnits is empty - attempting to create suggested dilutionInUnits based from previous standard instance");
				mDilutionEditText.setText(getSuggestedDilution());			
			}
			
		} else {
			ZLog.ERROR(TAG, "updateDilution(): could not update because strengthInUnits is null");
		}
	}
		
	protected void updateISAB(Double isabPer100mlOfStandard) {
		
		// When no value is stored, the previous dilution's ISAB is used, or an empty field if
		// there is none.
		if (isabPer100mlOfStandard != null)
			mETISAB.setText(isabPer100mlOfStandard.toString());
		else
			mETISAB.setText(getISABFromPreviousDilution());
	}
	
	protected void updateStandardGroup(StandardGroupDTO dto) {
		
		// A dilution with no group shows the "ungrouped" string.
		if (dto != null)
			mStandardGroupTextView.setText(dto.displayName);
		else
			mStandardGroupTextView.setText(getString(R.string.ungrouped));
	}
	
	protected void updateStandard(StandardDTO dto) {
		
		if (dto != null)
			mStandardTextView.setText(dto.displayName);
		else
			mStandardTextView.setText(getString(R.string.must_have_standard));
	}

	/**
	 * Empty or non-numeric text makes parseDouble throw, and the method then returns null;
	 * isISABValid and updateDTOWithNewData both rely on that null.
	 */
	protected Double getEnteredISAB() {

		String value = mETISAB.getText().toString();

		Double numericValue;

		try {
			numericValue = Double.parseDouble(value);

		} catch (NumberFormatException exception) {
			ZLog.ERROR(TAG, "getEnteredISAB(): could not convert String to Double");
			numericValue = null;
		}
		return numericValue;
	}
	
	protected Double getEnteredDilution() {
		
		String value = mDilutionEditText.getText().toString();
		
		Double numericValue;
		
		try {
			numericValue = Double.parseDouble(value);
			
		} catch (NumberFormatException exception) {
			ZLog.ERROR(TAG, "getEnteredDilution(): could not convert String to Double");
			numericValue = null;
		}
		return numericValue;
	}
	
	@Override
  protected DataTransferObject updateDTOWithNewData(Date birth, Date expiry, String category, String subCategory,
			String displayName, String description, String notes) {
		
		// Copies the common form values straight into the cached DTO; the notes argument is not
		// written anywhere in this method.
		getDTO().category = category;
		getDTO().subCategory = subCategory;
		getDTO().displayName = displayName;
		getDTO().birth = birth;
		getDTO().expiry = expiry;
		getDTO().description = description;
		// Both values are parsed again from the fields at save time, so text that cannot be parsed
		// is stored as null.
		getDTO().isabPer100mlOfStandard = getEnteredISAB();
		getDTO().dilutionInUnits = getEnteredDilution();
		
		// Appending puts this DTO at the end of the group's list, which is where
		// getPreviousDilution looks for the next suggestion.
		if (getDTO().group != null)		
			getDTO().group.standardInstances.add(getDTO());
		getDTO().standard.standardInstances.add(getDTO());
		
		return getDTO();
	}

	@Override
	protected List<String> getUnitsList() {
		// Lists only the parent standard's units, which are also the only choice the locked units
		// spinner can show.
		List<String> units = new ArrayList<String>();
		units.add(mDTO.standard.specification.units);
		return units;
	}

	@Override
	protected String getBirthLabelText() {
		return getString(R.string.created_on);
	}

	@Override
	protected boolean isItemSpecificDataValid() {
		
		// With &&, an invalid ISAB skips the dilution check, so only the ISAB error toast appears
		// even when both fields are bad.
		return isISABValid() && isDilutionValid();
	}

	/**
	 * Sub-category, ion type, units and the birth button are all locked; the ion type and units
	 * come from the parent standard.
	 */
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
		List<String> availableIonTypes = new ArrayList<String>();
		availableIonTypes.add(mDTO.standard.specification.ionType);
		return availableIonTypes;
	}

	@Override
	protected boolean isBirthButtonEnabled() {
		return false;
	}

	@Override
	protected Date getBirthDate() {
		return getDTO().birth;
	}

	@Override
	protected void setBirthDate(Date birth) {
		getDTO().birth = birth;		
	}

	@Override
	protected Date getExpiryDate() {
		return getDTO().expiry;
	}

	@Override
	protected boolean isCustom() {
		return false;
	}

	@Override
	protected void setExpiryDate(Date expiry) {
		getDTO().expiry = expiry;		
	}

	@Override
	protected String getMSDSUrl() {
		// Returns null; the MSDS button is filled in onViewSetup from the standard's specification
		// instead.
		return null;
	}

	@Override
	protected String getPartNumber() {
		return null;
	}

	
	private boolean isISABValid() {
		
		// Calls getEnteredISAB again instead of caching it, so a failing parse also logs its own
		// error before the toast.
		boolean valid = true;
		
		if (getEnteredISAB() == null) {
			ZLog.ERROR(TAG, "isCoreDataValid(): ISAB is invalid");	
			showErrorWithToast(mETISAB, getString(R.string.isab_is_invalid));
			valid = false;
		}
		return valid;
	}
	
	private boolean isDilutionValid() {
		
		boolean valid = true;
		
		if (getEnteredDilution() == null) {
			ZLog.ERROR(TAG, "isCoreDataValid(): dilutionInUnits is invalid");	
			showErrorWithToast(mDilutionEditText, getString(R.string.dilution_is_invalid));
			valid = false;
		}
		return valid;
	}
		
	/**
	 * Starts at 1.0. If the DTO is grouped and the group's last instance exists, that instance's
	 * dilution times ten is suggested instead: a last dilution of 2.5 gives "25.0".
	 */
	private String getSuggestedDilution() {
	
		Double newDilution = 1.0;
	
		if(getDTO().group != null){		
			StandardInstanceDTO previousDilution = getPreviousDilution();
			if (previousDilution != null)
				newDilution = previousDilution.dilutionInUnits * 10;			
		}
	
		return String.valueOf(newDilution);
	}
	
	/**
	 * Returns the previous instance's ISAB as text, for example 2.0 becomes "2.0". It returns an
	 * empty string when there is no group, the group is empty, or that ISAB is null.
	 */
	private String getISABFromPreviousDilution() {
		    
		String previousISAB = "";
		
		if (getDTO().group != null) {
			
			StandardInstanceDTO previousDilution = getPreviousDilution();
			if (previousDilution != null) {
				
				Double previousISABNumber = previousDilution.isabPer100mlOfStandard;
				
				if (previousISABNumber != null)
					previousISAB = previousISABNumber.toString(); 
				else
					ZLog.ERROR(TAG, "getISABFromPreviousDilution(): could not convert previous ISAB to string. isabPer100mlOfStandard = " + previousISABNumber);
			}		
			
		} else {
			ZLog.INFO(TAG, "getSuggestedDilution(): no group found - suggesting original standard's strength divided by 10");
		}
	
		return previousISAB;
	}
	
	/**
	 * Callers must check that the group is non-null first, since it is read here without a check.
	 * It returns the last list element, or null for an empty list.
	 */
	private StandardInstanceDTO getPreviousDilution() {
		
		StandardInstanceDTO previousDilution = null;
		
		int numberOfInstancesInGroup = getDTO().group.standardInstances.size();
		
		if (numberOfInstancesInGroup > 0)
			previousDilution = getDTO().group.standardInstances.get(numberOfInstancesInGroup - 1);
		else
			ZLog.INFO(TAG, "getPreviousDilution(): no previous Standard Instances found - suggesting original standard's strength divided by 10");
		
		return previousDilution;
	}
}
