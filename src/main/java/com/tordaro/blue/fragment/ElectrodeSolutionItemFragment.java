/*
 * Drives the edit screen for one electrode solution inventory item through the
 * InventoryItemFragment hooks. It is backed by an ElectrodeSolutionDTO read lazily from the
 * fragment arguments into mDTO. onViewSetup builds the rows, including a batch number row, then
 * fills them from the DTO. updateDTOWithNewData writes the entered values, batch number included,
 * back into that same DTO and returns it. Description, ion type and manufacturer are editable only
 * for custom items, and the ion type list offers pH and H+.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;
import android.view.View;

import com.tordaro.blue.R;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeSolutionDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ElectrodeSolutionItemFragment extends InventoryItemFragment {


  public static final String TAG = "ElectrodeSolutionItemFragment";

  private ElectrodeSolutionDTO mDTO;

  public ElectrodeSolutionItemFragment() {
    super("ElectrodeSolutionItemFragment");
  }

  /**
   * Stores the DTO under dto_bundle_key, which getDTO uses to read it back, together with the ion
   * type and new-item flag.
   */
  public static ElectrodeSolutionItemFragment newInstance(ElectrodeSolutionDTO dto, String ionType, boolean isNewItem) {
    ElectrodeSolutionItemFragment mElectrodeSolutionItemFragment = new ElectrodeSolutionItemFragment();
    Bundle arguments = new Bundle();
    arguments.putSerializable("dto_bundle_key", dto);
    arguments.putString("ion_type_bundle_key", ionType);
    arguments.putBoolean("is_new_product_bundle_key", isNewItem);
    mElectrodeSolutionItemFragment.setArguments(arguments);
    return mElectrodeSolutionItemFragment;
  }

  @Override
  public void onViewSetup() {
    super.onViewSetup();

    setupDisplayNameRow();
    setupNotesRow();

    //SET UP VIEWS
    setupCategoryRow();
    setupDescriptionRow();
    setupBirthDateRow();
    setupExpiryDateRow();
    setupSubCategoryRow();
    setupIonTypeSpinnerRow();
    setupBatchNumberRow();

    // The manufacturer row exists only for custom items, and updateManufacturer below uses the
    // same check so it fills only a row that was set up.
    if (isCustom()) {
      setupManufacturer();
    }
    if (isPropertyPresent(getDTO().specification.msdsUrl))
      setupMSDSButtonRow();

    //SET CONTENT
    updateTitle(getString(R.string.electrode_solution));
    updateDisplayName(getDTO().displayName);
    updateDescription(getDTO().specification.core.description);
    updateNotes(getDTO().notes);
    updateCategory(getDTO().specification.core.category);
    updateSubCategory(getDTO().specification.core.subCategory);
    updateBirthDate(getDTO().birth);
    updateExpiryDate(getDTO().expiry);
    updateMSDSButton(getDTO().specification.msdsUrl);
    updateIonTypeSpinner(getDTO().specification.ionType);
    updateBatch(getDTO().batchNumber);

    if (isCustom()) {
      updateManufacturer(getDTO().specification.core.manufacturer);
    }


  }
    @Override
    protected void onGlobalPreferencesUpdated() {
        updateBirthDate(getDTO().birth);
        updateExpiryDate(getDTO().expiry);
    }


  @Override
  protected ElectrodeSolutionDTO getDTO() {
    if (mDTO == null) {
      mDTO = (ElectrodeSolutionDTO) getArguments().getSerializable("dto_bundle_key");
    }
    return mDTO;
  }

  @Override
  protected boolean isCustom() {
    return getDTO().specification.core.custom;
  }

  @Override
  protected DataTransferObject updateDTOWithNewData(Date birth, Date expiry, String category, String subCategory, String name, String description, String notes) {
    getDTO().displayName = name;
    getDTO().specification.core.description = description;
    getDTO().specification.core.category = category;
    getDTO().specification.core.subCategory = subCategory;
    getDTO().specification.ionType = getEnteredIonType();
    getDTO().birth = birth;
    getDTO().expiry = expiry;
    getDTO().notes = notes;
    getDTO().batchNumber = getEnteredBatchNumber();
    if( getDTO().specification.core.defaultDisplayName == null || getDTO().specification.core.defaultDisplayName.equals("") ) {
      getDTO().specification.core.defaultDisplayName = name;
    }
    if (isCustom()) {
      getDTO().specification.core.manufacturer = getEnteredManufacturer();
    }
    return getDTO();
  }

  @Override
  protected boolean isDescriptionEnabled() {
    return isCustom();
  }

  @Override
  protected String getPartNumber() {
    return getDTO().specification.core.partNumber;
  }

  @Override
  protected boolean isSubCategoryEnabled() {
    return false;
  }

  @Override
  protected boolean isIonTypeSpinnerEnabled() {
    return isCustom();
  }

  @Override
  protected boolean isBatchNumberEnabled() {
    return !isPropertyPresent(getDTO().batchNumber);
  }

  @Override
  protected boolean isItemSpecificDataValid() {
    return isBatchNumberValid();
  }

  @Override
  protected List<String> getUnitsList() {
    return null;  //not used
  }

  @Override
  protected boolean isUnitsSpinnerEnabled() {
    return false;
  }

  @Override
  protected void handleIonTypeItemClick() {
    //not relevant for electrode solutions.
  }

  @Override
  protected String getMSDSUrl() {
    return getDTO().specification.msdsUrl;
  }

  @Override
  protected String getBirthLabelText() {
    return getString(R.string.opened_on);
  }

  @Override
  protected List<String> getAvailableIonTypes() {
    List<String> mIonTypeList = new ArrayList<>();
    mIonTypeList.add("pH");
    mIonTypeList.add("H+");
    return mIonTypeList;
  }

  @Override
  protected boolean isBirthButtonEnabled() {
    return true;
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
  protected void setExpiryDate(Date expiry) {
    getDTO().expiry = expiry;
  }

  @Override
  public void onViewPreSetup(Bundle savedInstanceState, View inflatedView) {}
}
