/*
 * Builds new user-defined inventory records for each item kind, filling the fields a custom entry
 * needs before it is shown or saved. Most factories pair a new specification with an item. The
 * specification's core comes from createCore, with localized category and name strings and a
 * lifetime in days. The item's birth is the current time and its expiry is that birth moved
 * forward by the core's lifetime. Dilutions and dilution groups set their own strings without a
 * specification, and DO environments get no expiry.
 */
package com.tordaro.blue.util;

import android.content.Context;

import com.tordaro.blue.R;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.BufferSpecificationDTO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DOEnvironmentSpecificationDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSolutionDTO;
import com.tordaro.blue.database.ElectrodeSolutionSpecificationDTO;
import com.tordaro.blue.database.ElectrodeSpecificationDTO;
import com.tordaro.blue.database.ORPSolutionDTO;
import com.tordaro.blue.database.ORPSolutionSpecificationDTO;
import com.tordaro.blue.database.OtherDTO;
import com.tordaro.blue.database.OtherSpecificationDTO;
import com.tordaro.blue.database.SpecificationCoreDTO;
import com.tordaro.blue.database.StandardDTO;
import com.tordaro.blue.database.StandardGroupDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.StandardSpecificationDTO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.database.ZeroSolutionSpecificationDTO;

import java.util.Calendar;
import java.util.Date;

public class CustomDTOCreator {

    /**
     * Birth is read once and the expiry is derived from that same value, so the two stay exactly
     * lifetimeInDays apart; the display name starts as the core's default name.
     */
    public static ElectrodeDTO createElectrode(Context context) {
        ElectrodeSpecificationDTO specDTO = new ElectrodeSpecificationDTO();
        specDTO.core = createCore(context, R.string.electrodes, R.string.custom_electrode, 365);

        ElectrodeDTO eDTO = new ElectrodeDTO();
        eDTO.specification = specDTO;
        eDTO.birth = getBirthDate();
        eDTO.expiry = getExpiryDate(eDTO.birth, specDTO.core.lifetimeInDays);
        eDTO.displayName = specDTO.core.defaultDisplayName;
        return eDTO;
    }

    public static BufferDTO createBuffer(Context context) {
        BufferSpecificationDTO specDTO = new BufferSpecificationDTO();
        specDTO.core = createCore(context, R.string.buffers, R.string.custom_buffer, 365);

        BufferDTO bDTO = new BufferDTO();
        bDTO.specification = specDTO;
        bDTO.birth = getBirthDate();
        bDTO.expiry = getExpiryDate(bDTO.birth, specDTO.core.lifetimeInDays);
        bDTO.displayName = specDTO.core.defaultDisplayName;
        return bDTO;
    }

    public static StandardDTO createStandard(Context context) {
        StandardSpecificationDTO specDTO = new StandardSpecificationDTO();
        specDTO.core = createCore(context, R.string.standards, R.string.custom_standard, 365);

        StandardDTO sDTO = new StandardDTO();
        sDTO.specification = specDTO;
        sDTO.birth = getBirthDate();
        sDTO.expiry = getExpiryDate(sDTO.birth, specDTO.core.lifetimeInDays);
        sDTO.displayName = specDTO.core.defaultDisplayName;
        return sDTO;
    }

    /**
     * The dilution keeps its one-day lifetime on itself rather than in a specification core, so
     * one made now expires at the same clock time on the next calendar day; the given standard is
     * linked as passed.
     */
    public static StandardInstanceDTO createDilution(Context context, StandardDTO standardDTO) {
        StandardInstanceDTO dDTO = new StandardInstanceDTO();
        dDTO.standard = standardDTO;
        dDTO.birth = getBirthDate();
        dDTO.lifetimeInDays = 1;
        dDTO.expiry = getExpiryDate(dDTO.birth, dDTO.lifetimeInDays);

        dDTO.displayName = context.getString(R.string.new_dilution);
        dDTO.category = context.getString(R.string.dilution);
        dDTO.subCategory = context.getString(R.string.dilution);

        return dDTO;
    }

    public static StandardGroupDTO createStandardGroup(Context context) {
        StandardGroupDTO sgDTO = new StandardGroupDTO();
        sgDTO.creation = getBirthDate();
        // Each getBirthDate call reads the clock separately, so creation and lastModified can
        // differ by a few milliseconds.
        sgDTO.lastModified = getBirthDate();

        sgDTO.displayName = context.getString(R.string.new_dilution_group);
        sgDTO.category = context.getString(R.string.dilution_group);

        return sgDTO;
    }

    public static ElectrodeSolutionDTO createElectrodeSolution(Context context) {
        ElectrodeSolutionSpecificationDTO specDTO = new ElectrodeSolutionSpecificationDTO();
        specDTO.core = createCore(context, R.string.electrode_solutions, R.string.custom_electrode_solution, 365);

        ElectrodeSolutionDTO esDTO = new ElectrodeSolutionDTO();
        esDTO.specification = specDTO;
        esDTO.birth = getBirthDate();
        esDTO.expiry = getExpiryDate(esDTO.birth, specDTO.core.lifetimeInDays);
        esDTO.displayName = specDTO.core.defaultDisplayName;
        return esDTO;
    }

    public static OtherDTO createOther(Context context) {
        OtherSpecificationDTO specDTO = new OtherSpecificationDTO();
        specDTO.core = createCore(context, R.string.other, R.string.custom_item, 365);

        OtherDTO oDTO = new OtherDTO();
        oDTO.specification = specDTO;
        oDTO.birth = getBirthDate();
        oDTO.expiry = getExpiryDate(oDTO.birth, specDTO.core.lifetimeInDays);
        oDTO.displayName = specDTO.core.defaultDisplayName;
        return oDTO;
    }

    public static ZeroSolutionDTO createZeroSolution(Context context) {
        ZeroSolutionSpecificationDTO specDTO = new ZeroSolutionSpecificationDTO();
        // Zero solutions get a 31-day lifetime instead of the 365 days used for electrodes,
        // buffers, standards, electrode solutions and other items.
        specDTO.core = createCore(context, R.string.zero_solutions, R.string.custom_zero_solution, 31);

        ZeroSolutionDTO zeroDTO = new ZeroSolutionDTO();
        zeroDTO.specification = specDTO;
        zeroDTO.birth = getBirthDate();
        zeroDTO.expiry = getExpiryDate(zeroDTO.birth, specDTO.core.lifetimeInDays);
        zeroDTO.displayName = specDTO.core.defaultDisplayName;

        return zeroDTO;
    }

    public static DOEnvironmentDTO createDOEnvironment(Context context) {
        DOEnvironmentSpecificationDTO specDTO = createDOEnvironmentSpecification(context);

        DOEnvironmentDTO doDTO = new DOEnvironmentDTO();
        doDTO.specification = specDTO;
        // No expiry is set here: the core lifetime is null, and passing it to getExpiryDate would
        // unbox it into an int and throw a NullPointerException.
        doDTO.birth = getBirthDate();
        doDTO.displayName = specDTO.core.defaultDisplayName;

        return doDTO;
    }

    public static ORPSolutionDTO createORPSolution(Context context) {
        ORPSolutionSpecificationDTO specDTO = new ORPSolutionSpecificationDTO();
        // Like zero solutions, ORP solutions last 31 days.
        specDTO.core = createCore(context, R.string.orp_solutions, R.string.custom_orp_solution, 31);

        ORPSolutionDTO orpDTO = new ORPSolutionDTO();
        orpDTO.specification = specDTO;
        orpDTO.birth = getBirthDate();
        orpDTO.expiry = getExpiryDate(orpDTO.birth, specDTO.core.lifetimeInDays);
        orpDTO.displayName = specDTO.core.defaultDisplayName;

        return orpDTO;
    }

    // DO environments have no lifetime, so the core is created without one
    public static DOEnvironmentSpecificationDTO createDOEnvironmentSpecification(Context context) {
        DOEnvironmentSpecificationDTO doDTO = new DOEnvironmentSpecificationDTO();
        // Units are fixed to the percent-oxygen label and the record is marked editable, fields
        // the other factories in this class do not set.
        doDTO.units = "%O2";
        doDTO.isEditable = true;
        doDTO.core = createCore(context, R.string.do_environments, R.string.o2_do_environment, null);
        return doDTO;
    }

    /*** Generic */
    public static SpecificationCoreDTO createCore(Context context, int categoryResid, int nameResid, Integer lifetimeInDays) {
        // Every core is marked custom and non-batch, with subCategory set to the custom string;
        // category and default name come from the caller's resource ids, so the context must
        // resolve them. A null lifetimeInDays is stored as null.
        SpecificationCoreDTO core = new SpecificationCoreDTO();
        core.lifetimeInDays = lifetimeInDays;
        core.custom = true;
        core.batch = false;

        core.category = context.getString(categoryResid);
        core.subCategory = context.getString(R.string.custom);
        core.defaultDisplayName = context.getString(nameResid);

        return core;
    }

    public static Date getBirthDate() {
        // Returns the current instant, which callers use both as the birth time and as the base
        // for the expiry.
        return Calendar.getInstance().getTime();
    }

    public static Date getExpiryDate(Date birthDate, int lifetimeInDays) {
        // Adding to DAY_OF_MONTH lets Calendar roll over month and year ends while keeping the
        // clock time, so 365 days from a 10:00 birth gives 10:00 on the date 365 calendar days
        // later.
        Calendar cal = Calendar.getInstance();
        cal.setTime(birthDate);
        cal.add(Calendar.DAY_OF_MONTH, lifetimeInDays);
        return cal.getTime();
    }

    // whole days between the two dates (86400 seconds per day)
    public static int getLifetimeInDays(Date birth, Date expiry) {
        // Integer division drops any part day, so 129600 seconds (one and a half days) gives 1;
        // the long quotient is then cast to int.
        return (int) (TordaroHelper.getSecondsBetweenDates(expiry, birth) / 86400L);
    }
}
