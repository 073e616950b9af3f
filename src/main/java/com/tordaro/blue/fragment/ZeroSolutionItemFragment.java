/*
 * Edits one zero-solution inventory item, a solution fixed to the O2 ion type with "%O2" units, by
 * filling the shared item screen from a ZeroSolutionDTO and writing edits back into it. The DTO is
 * handed over through fragment arguments in newInstance, read lazily once by getDTO, and then
 * mutated in place, so every getter, setter and update call works on the same object. Whether the
 * item is custom or from the catalog decides which rows exist, which fields can be edited and
 * which values updateDTOWithNewData writes back.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ZeroSolutionDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ZeroSolutionItemFragment extends InventoryItemFragment {
  public static final String TAG = "ZeroSolutionItemFragment";
  private ZeroSolutionDTO mDTO;
  private EditText mStrengthPerUnitEditText;
  private TextView mStrengthPerUnitLabel;

  public static ZeroSolutionItemFragment newInstance(final ZeroSolutionDTO dto, String parentScreen, boolean isNewCatalogProduct) {
    final ZeroSolutionItemFragment frag = new ZeroSolutionItemFragment();
    Bundle bundle = new Bundle();
    // The DTO key here must match the one getDTO reads, or getDTO returns null and every later
    // getDTO() access fails.
    bundle.putSerializable("dto_bundle_key", dto);
    bundle.putString("ion_type_bundle_key", parentScreen);
    bundle.putBoolean("is_new_product_bundle_key", isNewCatalogProduct);
    frag.setArguments(bundle);
    return frag;
  }

  public ZeroSolutionItemFragment() {
    super(TAG);
  }
  @Override
  public void onViewPreSetup(Bundle savedInstanceState, View view) {}

  @Override
  public void onViewSetup() {
    super.onViewSetup();
    setupDisplayNameRow();
    setupNotesRow();
    setupCategoryRow();
    setupDescriptionRow();
    setupBirthDateRow();
    setupExpiryDateRow();
    setupSubCategoryRow();
    setupUnitsSpinnerRow();
    setupStrengthPerUnitsRow();
    setupTemperatureRow(isCustom());
    setupBatchNumberRow();
    if( isCustom() ) {
      setupManufacturer();
    }
    if(isPropertyPresent(getDTO().specification.msdsUrl)) {
      setupMSDSButtonRow();
    }
    updateTitle(getString(R.string.zero_solution));
    updateDisplayName(getDTO().displayName);
    updateDescription(getDTO().specification.core.description);
    updateNotes(getDTO().notes);
    updateCategory(getDTO().specification.core.category);
    updateSubCategory(getDTO().specification.core.subCategory);
    updateBirthDate(getDTO().birth);
    updateExpiryDate(getDTO().expiry);
    updateMSDSButton(getDTO().specification.msdsUrl);
    updateBatch(getDTO().batchNumber);
    updateStrengthPerUnit(getDTO().specification.value);
    updateTemperature(getDTO().specification.temperature);
    if( isCustom() ) {
      updateManufacturer(getDTO().specification.core.manufacturer);
    }
    // Units are always shown as "%O2", whatever getUnitsList offers.
    updateUnitsSpinner("%O2");
  }

  @Override
  protected void onGlobalPreferencesUpdated() {
    // Re-renders only the temperature and the two dates from the stored DTO, leaving every other
    // row as it is.
    updateTemperature(getDTO().specification.temperature);
    updateBirthDate(getDTO().birth);
    updateExpiryDate(getDTO().expiry);
  }

  @Override
  protected ZeroSolutionDTO getDTO() {
    // Requires arguments set as in newInstance; the first read is cached so later edits to mDTO
    // are not lost by re-reading the arguments.
    if(mDTO == null) {
      mDTO = (ZeroSolutionDTO)getArguments().getSerializable("dto_bundle_key");
    }
    return mDTO;
  }

  @Override
  protected boolean isCustom() {
    return getDTO().specification.core.custom;
  }

  @Override
  protected DataTransferObject updateDTOWithNewData(final Date birth, final Date expiry, final String category, final String subCategory,
                                                    final String displayName, final String description, final String notes) {
    getDTO().specification.core.category = category;
    getDTO().specification.core.subCategory = subCategory;
    getDTO().specification.units = getSelectedUnits();
    getDTO().displayName = displayName;
    getDTO().specification.core.description = description;
    getDTO().birth = birth;
    getDTO().expiry = expiry;
    getDTO().notes = notes;
    getDTO().batchNumber = getEnteredBatchNumber();
    // The default name is filled only once: with defaultDisplayName "" and displayName "Zero A" it
    // becomes "Zero A", and a later rename to "Zero B" leaves it at "Zero A".
    if (getDTO().specification.core.defaultDisplayName == null || getDTO().specification.core.defaultDisplayName.equals("")) {
      getDTO().specification.core.defaultDisplayName = displayName;
    }
    // Catalog items keep their stored manufacturer, strength and temperature; only custom items
    // take these from the entered fields.
    if( isCustom() ) {
      getDTO().specification.core.manufacturer = getEnteredManufacturer();
      getDTO().specification.value = getEnteredStrengthPerUnit();
      getDTO().specification.temperature = getEnteredTemperatureCelsius();
    }
    return getDTO();
  }

  @Override
  protected String getMSDSUrl() {
    return getDTO().specification.msdsUrl;
  }

  @Override
  protected String getPartNumber() {
    return getDTO().specification.core.partNumber;
  }

  @Override
  protected List<String> getUnitsList() {
    List<String> ss = new ArrayList<>();
    // Custom items offer only "%O2"; catalog items replace this list with the O2 units from
    // Electrode.
    if( isCustom() ) {
      ss.add("%O2");
    } else {
      ss = Electrode.getUnitsForIonType("O2", false, false);
    }
    return ss;
  }

  @Override
  protected String getBirthLabelText() {
    return getString(R.string.opened_on);
  }

  @Override
  protected boolean isDescriptionEnabled() {
    // catalog: no, custom: yes
    return isCustom();
  }

  @Override
  protected boolean isItemSpecificDataValid() {
    // Both checks must pass for the item-specific data to count as valid.
    return isStrengthPerUnitValid() && isTemperatureValid();
  }

  @Override
  protected boolean isBirthButtonEnabled() {
    return true;
  }

  @Override
  protected boolean isIonTypeSpinnerEnabled() {
    return false;
  }

  @Override
  protected boolean isSubCategoryEnabled() {
    return false;
  }

  @Override
  protected boolean isUnitsSpinnerEnabled() {
    return false;
  }

  @Override
  protected List<String> getAvailableIonTypes() {
    List<String> ss = new ArrayList<>();
    ss.add("O2");
    return ss;
  }

  @Override
  protected boolean isBatchNumberEnabled() {
    // The batch number can be entered only while none is stored; once the DTO holds one, the field
    // is locked.
    return !isPropertyPresent(getDTO().batchNumber);
  }

  @Override
  protected void handleUnitsItemClick() {
    // Re-renders the strength from the stored value, not from what is typed, after a units
    // selection.
    updateStrengthPerUnit(getDTO().specification.value);
  }

  @Override
  protected Date getBirthDate() {
    return getDTO().birth;
  }

  @Override
  protected void setBirthDate(final Date date) {
    getDTO().birth = date;
  }

  @Override
  protected Date getExpiryDate() {
    return getDTO().expiry;
  }

  @Override
  protected void setExpiryDate(final Date date) {
    getDTO().expiry = date;
  }
}
