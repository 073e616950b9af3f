/*
 * Keeps a local product catalogue in step with a product list fetched over the network or read
 * from a bundled raw JSON resource, and reports each stage through broadcast intents. doService
 * picks the source: the bundled file when told to or when there is no data connection, otherwise
 * the network, with a fallback to the file on HTTP 404 or 406 only while no SpecificationCore rows
 * exist. Either way the parsed ProductListJson goes through parseProductJSON, which upserts every
 * product by its trimmed part number into the DAO for its category. Buffers, standards, zero
 * solutions and ORP solutions without a usable temperature compensation table are skipped. After
 * any successful load, onSuccess seeds starter pH buffers for fixed part numbers and, when the DO
 * environment table is empty, two DO environment specifications. Those seeds report through
 * further broadcasts sent from asynchronous save callbacks.
 */
package com.tordaro.blue.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.tordaro.blue.R;
import com.tordaro.blue.database.BufferDAO;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.BufferSpecificationDAO;
import com.tordaro.blue.database.BufferSpecificationDTO;
import com.tordaro.blue.database.DOEnvironmentDAO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DOEnvironmentSpecificationDAO;
import com.tordaro.blue.database.DOEnvironmentSpecificationDTO;
import com.tordaro.blue.database.DataAccessObject;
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
import com.tordaro.blue.service.json.ProductJson;
import com.tordaro.blue.service.json.ProductListJson;
import com.tordaro.blue.service.json.TemperatureCompensationTableJson;
import com.tordaro.blue.util.CustomDTOCreator;
import com.tordaro.blue.util.NetworkUtilities;
import com.tordaro.blue.util.NotModifiedException;
import com.tordaro.blue.util.ZLog;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Instances are built per call site with a Context and driven through doService; all database
 * access goes through singleton DAOs, so several instances share the same stores.
 */
public class GetProductsServiceImplementation {
	private static final String TAG = "GetProductsService";

    /**
     * Name of a boolean intent extra; this class only defines the key, and doService takes the
     * matching flag as its loadFromLocalFile parameter.
     */
    public static final String EXTRA_FORCE_LOAD_FROM_LOCAL_FILE = "EXTRA_FORCE_LOAD_FROM_LOCAL_FILE";

	/**
	 * Part numbers checked by addOrUpdateDefaultPHBuffers after every successful load; each one
	 * that resolves to a buffer specification with no stored buffer gets a buffer created. The
	 * array is public, static and not final, so other code can change the set between runs.
	 */
	public static String[] STARTER_ITEM_PRODUCT_NUMBERS = {"1144885", "1144955", "1145008"};
    /**
     * Lifetime in days given to every electrode specification, replacing any shelf_life_days sent
     * in the JSON.
     */
    public static final int DEFAULT_EXPIRATION_DAYS_ELECTRODE = 365;
    public static final int DEFAULT_EXPIRATION_DAYS_ELECTRODE_SOLUTION = 365;
    /**
     * Also applied to standards, zero solutions and ORP solutions, not just buffers.
     */
    public static final int DEFAULT_EXPIRATION_DAYS_BUFFER = 365;

    /**
     * Singleton DAOs kept as fields for the five categories handled inline in parseProductJSON;
     * the zero and ORP DAOs are fetched locally in their own methods.
     */
    private ElectrodeSpecificationDAO mElectrodeDAO = ElectrodeSpecificationDAO.getInstance();
    private ElectrodeSolutionSpecificationDAO mElectrodeSolutionDAO = ElectrodeSolutionSpecificationDAO.getInstance();
    private BufferSpecificationDAO mBufferDAO = BufferSpecificationDAO.getInstance();
    private StandardSpecificationDAO mStandardDAO = StandardSpecificationDAO.getInstance();
    private OtherSpecificationDAO mOtherDAO = OtherSpecificationDAO.getInstance();

    /**
     * Used to send every broadcast, to open the raw resource and to pass to the network fetch.
     */
    private final Context mContext;

    public GetProductsServiceImplementation(Context context) {
        super();
        mContext = context;
    }

	/**
	 * Converts a JSON field to a trimmed string, or returns null for null input. Numbers go
	 * through their own toString, so Integer 1144885 gives "1144885" and Double 2.0 gives "2.0"; a
	 * string " 1144885 " also gives "1144885", which keeps part-number lookups consistent whether
	 * the JSON sent a number or padded text.
	 */
	private String normaliseValue(final Object value) {
		if (value != null) {
			String normalised;
			if (value instanceof Integer) {
				normalised = Integer.toString((Integer) value);
			} else if (value instanceof Long) {
				normalised = Long.toString((Long) value);
			} else if (value instanceof Float) {
				normalised = Float.toString((Float) value);
			} else if (value instanceof Double) {
				normalised = Double.toString((Double) value);
			} else {
				normalised = value.toString();
			}
			return normalised.trim();
		} else {
			return null;
		}
	}

	/**
	 * Upserts every product in the list, category by category: electrodes, electrode solutions,
	 * buffers, standards, other, then zero and ORP solutions. Each item is looked up by normalised
	 * part number, a new DTO with a fresh core is built only when none is found, every field is
	 * then overwritten from the JSON and the DTO is saved. Each list in productList.products must
	 * be non-null, since the loops dereference them directly and a NullPointerException would
	 * leave this method and its caller.
	 */
	private void parseProductJSON(ProductListJson productList) {
		for (ProductJson electrode : productList.products.electrodes) {
            ZLog.DEBUG(TAG, "Parsing electrode:\n\t" + electrode.part_number);
            // Reusing the stored DTO keeps its identity; only the part number is left as it was,
            // and every other field set below is replaced.
            ElectrodeSpecificationDTO specDTO = mElectrodeDAO.findByPartNumber(normaliseValue(electrode.part_number));
            if (specDTO == null) {
                specDTO = new ElectrodeSpecificationDTO();
                specDTO.core = new SpecificationCoreDTO();
                specDTO.core.partNumber = normaliseValue(electrode.part_number);
            }
            specDTO.core.defaultDisplayName = normaliseValue(electrode.display_name);
            // True only when Serial_batch, once trimmed, equals "batch" in any case: " Batch "
            // gives true, "serial" gives false, and a missing value gives false without calling
            // normaliseValue.
            specDTO.core.batch = (electrode.Serial_batch != null) ? normaliseValue(electrode.Serial_batch).equalsIgnoreCase("batch") : false;
			specDTO.core.lifetimeInDays = electrode.shelf_life_days;
			specDTO.core.category = normaliseValue(electrode.category);
			specDTO.core.packSize = normaliseValue(electrode.pack_size);
			specDTO.core.currentListPrice = electrode.current_list_price;
			// Replaces the shelf_life_days value stored two statements earlier, so stored
			// electrodes always end up with 365 days.
			specDTO.core.lifetimeInDays = DEFAULT_EXPIRATION_DAYS_ELECTRODE;
			specDTO.core.description = normaliseValue(electrode.name);
			specDTO.core.subCategory = normaliseValue(electrode.subcategory);
			specDTO.core.categoryEnum = SpecificationCoreDTO.CategoryId.ELECTRODE;
			specDTO.ionType = normaliseValue(electrode.ion_type);
			specDTO.msdsUrl = electrode.msds_url;
            // Reset on every save, so a reused record that had custom set to true becomes false.
            specDTO.core.custom = false;

			mElectrodeDAO.save(specDTO);
		}
		for (ProductJson electrodeSolution : productList.products.electrodeSolutions) {
            ZLog.DEBUG(TAG, "Parsing electrode solution:\n\t" + electrodeSolution.part_number);
            ElectrodeSolutionSpecificationDTO specDTO = mElectrodeSolutionDAO.findByPartNumber(normaliseValue(electrodeSolution.part_number));
            if (specDTO == null) {
                specDTO = new ElectrodeSolutionSpecificationDTO();
                specDTO.core = new SpecificationCoreDTO();
                specDTO.core.partNumber = normaliseValue(electrodeSolution.part_number);
            }
            specDTO.core.defaultDisplayName = normaliseValue(electrodeSolution.display_name);
            specDTO.core.batch = (electrodeSolution.Serial_batch != null) ? normaliseValue(electrodeSolution.Serial_batch).equalsIgnoreCase("batch") : false;
			specDTO.core.lifetimeInDays = electrodeSolution.shelf_life_days;
			specDTO.core.category = normaliseValue(electrodeSolution.category);
			specDTO.core.packSize = normaliseValue(electrodeSolution.pack_size);
			specDTO.core.currentListPrice = electrodeSolution.current_list_price;
			// As with electrodes, this constant replaces the shelf_life_days value set above.
			specDTO.core.lifetimeInDays = DEFAULT_EXPIRATION_DAYS_ELECTRODE_SOLUTION;
			specDTO.core.description = normaliseValue(electrodeSolution.name);
			specDTO.core.subCategory = normaliseValue(electrodeSolution.subcategory);
			specDTO.core.categoryEnum = SpecificationCoreDTO.CategoryId.ELECTRODE_SOLUTION;
			specDTO.msdsUrl = electrodeSolution.msds_url;
			specDTO.ionType = normaliseValue(electrodeSolution.ion_type);
            specDTO.core.custom = false;

			mElectrodeSolutionDAO.save(specDTO);
		}
		for (ProductJson buffer : productList.products.buffers) {
            ZLog.DEBUG(TAG, "Parsing buffer:\n\t" + buffer.part_number);
            // The CSV is built before the lookup so that a buffer without a table never touches
            // the DAO; the else branch only logs, leaving any earlier stored copy unchanged.
            String csv = getTemperatureCompensationAsCSV(buffer.temperature_compensation_table);
            if (csv != null) {
                BufferSpecificationDTO specDTO = mBufferDAO.findByPartNumber(normaliseValue(buffer.part_number));
                if (specDTO == null) {
                    specDTO = new BufferSpecificationDTO();
                    specDTO.core = new SpecificationCoreDTO();
                    specDTO.core.partNumber = normaliseValue(buffer.part_number);
                }
                specDTO.core.defaultDisplayName = normaliseValue(buffer.display_name);
                specDTO.core.batch = (buffer.Serial_batch != null) ? normaliseValue(buffer.Serial_batch).equalsIgnoreCase("batch") : false;
                specDTO.core.lifetimeInDays = buffer.shelf_life_days;
                specDTO.core.category = normaliseValue(buffer.category);
                specDTO.core.packSize = normaliseValue(buffer.pack_size);
                specDTO.core.currentListPrice = buffer.current_list_price;
                // Overrides the JSON shelf life with the 365-day buffer default.
                specDTO.core.lifetimeInDays = DEFAULT_EXPIRATION_DAYS_BUFFER;
                specDTO.core.description = normaliseValue(buffer.name);
                specDTO.core.subCategory = normaliseValue(buffer.subcategory);
                specDTO.core.categoryEnum = SpecificationCoreDTO.CategoryId.BUFFER;
                specDTO.msdsUrl = buffer.msds_url;
                specDTO.units = normaliseValue(buffer.units);
                specDTO.ionType = normaliseValue(buffer.ion_type);
                // The table is stored as the CSV string produced by
                // TemperatureCompensationTableJson.
                specDTO.temperatureCompensationTableCSV = csv;
                specDTO.core.custom = false;

                mBufferDAO.save(specDTO);
            } else {
                ZLog.ERROR(TAG, "parseProductJSON(): not adding buffer with p/n of " + normaliseValue(buffer.part_number) + " because there is no temperature compensation table");
            }
		}
		for (ProductJson standard : productList.products.standards) {
            ZLog.DEBUG(TAG, "Parsing standard:\n\t" + standard.part_number);
            // Standards need the CSV plus the first temperature and value of the table; index 0
            // means a table with empty lists fails the check below and the standard is skipped.
            String csv = getTemperatureCompensationAsCSV(standard.temperature_compensation_table);
            Double temperature = getTemperatureFromTemperatureCompensationTable(standard.temperature_compensation_table, 0);
            Double value = getValueFromTemperatureCompensationTable(standard.temperature_compensation_table, 0);
            if (csv != null && temperature != null && value != null) {
                StandardSpecificationDTO specDTO = mStandardDAO.findByPartNumber(normaliseValue(standard.part_number));
                if (specDTO == null) {
                    specDTO = new StandardSpecificationDTO();
                    specDTO.core = new SpecificationCoreDTO();
                    specDTO.core.partNumber = normaliseValue(standard.part_number);
                }
                specDTO.core.defaultDisplayName = normaliseValue(standard.display_name);
                specDTO.core.batch = (standard.Serial_batch != null) ? normaliseValue(standard.Serial_batch).equalsIgnoreCase("batch") : false;
                specDTO.core.lifetimeInDays = standard.shelf_life_days;
                specDTO.core.category = normaliseValue(standard.category);
                specDTO.core.packSize = normaliseValue(standard.pack_size);
                specDTO.core.currentListPrice = standard.current_list_price;
                // Standards take the buffer default lifetime, overriding shelf_life_days.
                specDTO.core.lifetimeInDays = DEFAULT_EXPIRATION_DAYS_BUFFER;
                specDTO.core.description = normaliseValue(standard.name);
                specDTO.core.subCategory = normaliseValue(standard.subcategory);
                specDTO.core.categoryEnum = SpecificationCoreDTO.CategoryId.STANDARD;
                specDTO.msdsUrl = standard.msds_url;
                specDTO.units = normaliseValue(standard.units);
                specDTO.ionType = normaliseValue(standard.ion_type);
                specDTO.temperatureCompensationTableCSV = csv;
                // The first table row becomes the standard's nominal point: temperatures [25, 30]
                // and values [7.0, 6.98] store temperature 25.0 and value 7.0.
                specDTO.temperature = temperature;
                specDTO.value = value;
                specDTO.core.custom = false;

                mStandardDAO.save(specDTO);
            } else {
                // The log names a missing table, but this branch also runs when the table exists
                // and its first temperature or value cannot be read.
                ZLog.ERROR(TAG, "parseProductJSON(): not adding standard with p/n of " + normaliseValue(standard.part_number) + " because there is no temperature compensation table");
            }
        }
        // Other products carry no units, ion type or temperature table, so no table check is made
        // and every item is saved.
        for (ProductJson other : productList.products.other) {
            ZLog.DEBUG(TAG, "Parsing other:\n\t" + other.part_number);
            OtherSpecificationDTO specDTO = mOtherDAO.findByPartNumber(normaliseValue(other.part_number));
            if (specDTO == null) {
                specDTO = new OtherSpecificationDTO();
                specDTO.core = new SpecificationCoreDTO();
                specDTO.core.partNumber = normaliseValue(other.part_number);
            }
            specDTO.core.defaultDisplayName = normaliseValue(other.display_name);
            specDTO.core.batch = (other.Serial_batch != null) ? normaliseValue(other.Serial_batch).equalsIgnoreCase("batch") : false;
            // Unlike every other category, a shelf_life_days sent in the JSON is kept here rather
            // than overwritten by a constant.
            if (other.shelf_life_days != null) {
                specDTO.core.lifetimeInDays = other.shelf_life_days;
            } else {
                // no shelf life supplied - default to 2 years
                specDTO.core.lifetimeInDays = 730;
            }
            specDTO.core.category = normaliseValue(other.category);
            specDTO.core.packSize = normaliseValue(other.pack_size);
            specDTO.core.currentListPrice = other.current_list_price;
            specDTO.core.description = normaliseValue(other.name);
            specDTO.core.subCategory = normaliseValue(other.subcategory);
            specDTO.core.categoryEnum = SpecificationCoreDTO.CategoryId.OTHER;
            specDTO.msdsUrl = other.msds_url;
            specDTO.core.custom = false;

            mOtherDAO.save(specDTO);
        }

        // ------------------ ZERO/ORP SOLUTIONS ---------------------------------

        processZeroSolutionProducts(productList.products.zeroSolutions);
        // Zero and ORP solutions are handled last, after the five inline categories have been
        // saved.
        processORPSolutionProducts(productList.products.orpSolutions);
	}

    /**
     * Same upsert pattern as standards, with the DAO fetched locally. The CSV, temperature and
     * value must all be present to save, yet only temperature and value are stored; the CSV itself
     * is not written to the DTO, and no ion type is set.
     */
    private void processZeroSolutionProducts(final List<ProductJson> zsProducts) {
        ZeroSolutionSpecificationDAO dao = ZeroSolutionSpecificationDAO.getInstance();
        for (ProductJson zs : zsProducts) {
            ZLog.DEBUG(TAG, "Parsing zero solution:\n\t" + zs.part_number);
            String csv = getTemperatureCompensationAsCSV(zs.temperature_compensation_table);
            Double temperature = getTemperatureFromTemperatureCompensationTable(zs.temperature_compensation_table, 0);
            Double value = getValueFromTemperatureCompensationTable(zs.temperature_compensation_table, 0);
            if (csv != null && temperature != null && value != null) {
                ZeroSolutionSpecificationDTO specDTO = dao.findByPartNumber(normaliseValue(zs.part_number));
                if (specDTO == null) {
                    specDTO = new ZeroSolutionSpecificationDTO();
                    specDTO.core = new SpecificationCoreDTO();
                    specDTO.core.partNumber = normaliseValue(zs.part_number);
                }
                specDTO.core.defaultDisplayName = normaliseValue(zs.display_name);
                specDTO.core.batch = (zs.Serial_batch != null) ? normaliseValue(zs.Serial_batch).equalsIgnoreCase("batch") : false;
                specDTO.core.lifetimeInDays = zs.shelf_life_days;
                specDTO.core.category = normaliseValue(zs.category);
                specDTO.core.packSize = normaliseValue(zs.pack_size);
                specDTO.core.currentListPrice = zs.current_list_price;
                specDTO.core.lifetimeInDays = DEFAULT_EXPIRATION_DAYS_BUFFER;
                specDTO.core.description = normaliseValue(zs.name);
                specDTO.core.subCategory = normaliseValue(zs.subcategory);
                // Zero solutions are filed under the same STANDARD category value that standards
                // use.
                specDTO.core.categoryEnum = SpecificationCoreDTO.CategoryId.STANDARD;
                specDTO.msdsUrl = zs.msds_url;
                specDTO.units = normaliseValue(zs.units);
                specDTO.temperature = temperature;
                specDTO.value = value;
                specDTO.core.custom = false;

                dao.save(specDTO);
            } else {
                ZLog.ERROR(TAG, "processZeroSolutionProducts(): not adding standard with p/n of " + normaliseValue(zs.part_number) + " because there is no temperature compensation table");
            }
        }
    }

    /**
     * Same upsert pattern as zero solutions, but it stores the CSV and not temperature or value,
     * even though both must still be readable from index 0 for the product to be saved.
     */
    private void processORPSolutionProducts(final List<ProductJson> orpProducts) {
        ORPSolutionSpecificationDAO dao = ORPSolutionSpecificationDAO.getInstance();
        for (ProductJson orp : orpProducts) {
            ZLog.DEBUG(TAG, "Parsing orp solution:\n\t" + orp.part_number);
            String csv = getTemperatureCompensationAsCSV(orp.temperature_compensation_table);
            Double temperature = getTemperatureFromTemperatureCompensationTable(orp.temperature_compensation_table, 0);
            Double value = getValueFromTemperatureCompensationTable(orp.temperature_compensation_table, 0);
            if (csv != null && temperature != null && value != null) {
                ORPSolutionSpecificationDTO specDTO = dao.findByPartNumber(normaliseValue(orp.part_number));
                if (specDTO == null) {
                    specDTO = new ORPSolutionSpecificationDTO();
                    specDTO.core = new SpecificationCoreDTO();
                    specDTO.core.partNumber = normaliseValue(orp.part_number);
                }
                specDTO.core.defaultDisplayName = normaliseValue(orp.display_name);
                specDTO.core.batch = (orp.Serial_batch != null) ? normaliseValue(orp.Serial_batch).equalsIgnoreCase("batch") : false;
                specDTO.core.lifetimeInDays = orp.shelf_life_days;
                specDTO.core.category = normaliseValue(orp.category);
                specDTO.core.packSize = normaliseValue(orp.pack_size);
                specDTO.core.currentListPrice = orp.current_list_price;
                specDTO.core.lifetimeInDays = DEFAULT_EXPIRATION_DAYS_BUFFER;
                specDTO.core.description = normaliseValue(orp.name);
                specDTO.core.subCategory = normaliseValue(orp.subcategory);
                // ORP solutions also get the STANDARD category value.
                specDTO.core.categoryEnum = SpecificationCoreDTO.CategoryId.STANDARD;
                specDTO.msdsUrl = orp.msds_url;
                specDTO.units = normaliseValue(orp.units);
                specDTO.temperatureCompensationTableCSV = csv;
                specDTO.core.custom = false;

                dao.save(specDTO);
            } else {
                ZLog.ERROR(TAG, "processORPSolutionProducts(): not adding standard with p/n of " + normaliseValue(orp.part_number) + " because there is no temperature compensation table");
            }
        }
    }

    /**
     * Sends a started broadcast, then loads the catalogue and ends with onSuccess, onUnmodified or
     * onFailure on every path that returns normally; exceptions thrown while writing to the
     * database are not caught here.
     */
    public void doService(final boolean loadFromLocalFile, final String[] starterItemProductNumbers) {
        ZLog.VERBOSE(TAG, "GetProductsService started");
        ProductListJson productList;

        onStarted();

        // A forced local load skips the connectivity check and the network entirely.
        if (loadFromLocalFile) {
            ZLog.INFO(TAG, "doService(): loading from file");
            boolean success = loadJSONFromFile();
            if (success) {
                onSuccess();
            } else {
                onFailure();
            }
        } else {
            // are networking and internet currently enabled?
            boolean networking = NetworkUtilities.isDataConnectionEnabled();
            if (!networking) {
                // no network - fall back to a local JSON file
                boolean success = loadJSONFromFile();
                if (success) {
                    onSuccess();
                } else {
                    onFailure();
                }
            } else {
                try {
                    // Any exception that is neither NotModifiedException nor an IOException,
                    // including one from parseProductJSON, leaves doService with no final
                    // broadcast.
                    productList = NetworkUtilities.getProducts(mContext);
                    // A null list skips parsing but still counts as success, so onSuccess still
                    // seeds starter items from whatever the database already holds.
                    if (productList != null) {
                        parseProductJSON(productList);
                    }
                    onSuccess();
                } catch (NotModifiedException e) {
                    onUnmodified();
                } catch (HttpResponseException e) {
                    if (e.getStatusCode() == 404 || e.getStatusCode() == 406) {
                        // product list not available online - use the local copy if the database is empty
                        ZLog.ERROR(TAG, "JUST FOR TESTING: Local copy of JSON product list until it's up on the website. Core count = " + ((SpecificationCoreDAO.getInstance()).count()));
                        // The bundled file is only a first-run fallback: with an empty
                        // SpecificationCore table a 404 loads the file and reports success or
                        // failure, while any existing rows are left as they are and reported as
                        // unmodified.
                        if ((SpecificationCoreDAO.getInstance()).count() == 0) {
                            boolean success = loadJSONFromFile();
                            if (success) {
                                onSuccess();
                            } else {
                                onFailure();
                            }
                        } else {
                            onUnmodified();
                        }
                    } else if (e.getStatusCode() == 304) {
                        ZLog.INFO(TAG, "304 (NOT MODIFIED) received whilst trying to update products");
                        onUnmodified();
                    } else {
                        ZLog.ERROR(TAG, "Networking error whilst trying to retrieve product list " + e.getStatusCode(), e);
                        onFailure();
                    }
                } catch (IOException e) {
                    ZLog.ERROR(TAG, "Networking error whilst trying to retrieve product list", e);
                    onFailure();
                }
            }
        }
    }

	private void onStarted() {
        sendStartedBroadcast();
	}
	
	/**
	 * The success broadcast goes out before seeding starts, so receivers hear success before any
	 * starter buffer or DO environment is stored; the starter broadcasts follow, some only once
	 * asynchronous saves finish.
	 */
	private void onSuccess() {
        ZLog.INFO(TAG, "onSuccess()");
        sendSuccessBroadcast();
		// Buffers are seeded before DO environments; both rely on the specifications that the load
		// has just written.
		addOrUpdateDefaultPHBuffers();
        addOrUpdateDOStandards();
    }

	private void onUnmodified() {
        sendUnmodifiedBroadcast();
    }
	
	private void onFailure() {
        sendFailureBroadcast();
	}

    /**
     * Each helper sends a bare intent whose action string must match exactly what receivers
     * register for; no extras are attached.
     */
    private void sendStartedBroadcast() {
        Intent intent = new Intent("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_STARTED");
        mContext.sendBroadcast(intent);
    }

    private void sendSuccessBroadcast() {
        Intent intent = new Intent("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_SUCCESS");
        mContext.sendBroadcast(intent);
    }

    private void sendUnmodifiedBroadcast() {
        Intent intent = new Intent("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_NOT_MODIFIED");
        mContext.sendBroadcast(intent);
    }

    private void sendFailureBroadcast() {
        Intent intent = new Intent("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_FAILED");
        mContext.sendBroadcast(intent);
    }

    /**
     * Sent once for each starter buffer whose asynchronous save completes, so one run can produce
     * several of these.
     */
    private void sendStarterPHBufferSuccessBroadcast() {
        Intent intent = new Intent("com.tordaro.blue.ACTION_STARTER_PH_BUFFERS_SUCCESS");
        mContext.sendBroadcast(intent);
    }

    /**
     * Sent once by the O2 path and once by the air path, so a seeding run produces two.
     */
    private void sendStarterDOEnvironmentsSuccessBroadcast() {
        Intent intent = new Intent("com.tordaro.blue.ACTION_STARTER_DO_ENVIRONMENTS_SUCCESS");
        mContext.sendBroadcast(intent);
    }

    /**
     * Sent once for each starter part number that already has a buffer.
     */
    private void sendStarterItemUnmodifiedBroadcast() {
        Intent intent = new Intent("com.tordaro.blue.ACTION_STARTER_ITEM_UNMODIFIED");
        mContext.sendBroadcast(intent);
    }

    /**
     * Sent once for each starter part number missing from the core or buffer specification tables.
     */
    private void sendStarterItemFailureBroadcast() {
        Intent intent = new Intent("com.tordaro.blue.ACTION_STARTER_ITEM_FAILURE");
        mContext.sendBroadcast(intent);
    }

	/**
	 * Loads the bundled product list and runs it through parseProductJSON. Returns true only when
	 * the resource opened, parsed to a non-null ProductListJson and was written to the database; a
	 * missing resource or a parse error returns false. Exceptions from parseProductJSON are
	 * outside these catches and propagate to the caller.
	 */
	private boolean loadJSONFromFile() {
		ZLog.INFO(TAG, "loadJSONFromFile()");
        boolean success = false;
		
		InputStream io = null;
		try {
            ZLog.INFO(TAG, "loadJSONFromFile(): about to open 'ancillary_ph_products'");
            // openRawResource throws Resources.NotFoundException rather than returning null, so io
            // stays null only through this catch.
            io = mContext.getResources().openRawResource(R.raw.ancillary_ph_products);
		} catch (Resources.NotFoundException e) {
            ZLog.ERROR(TAG, "loadJSONFromFile(): could not find JSON file - " + e);
		}

		ProductListJson productList = null;

		if (io != null) {
            ZLog.INFO(TAG, "loadJSONFromFile(): opened.");
			JsonObjectParser parser = new JsonObjectParser(new JacksonFactory());
			ZLog.INFO(TAG, "loadJSONFromFile(): about to parse file and close");
			try {
				// parseAndClose decodes the stream as UTF-8 into ProductListJson and closes it.
				productList = parser.parseAndClose(io, Charset.forName("utf-8"), ProductListJson.class);
            } catch (IOException e) {
                ZLog.ERROR(TAG, "loadJSONFromFile(): could not parse and close JSON file for saving to database - " + e);
            } catch (Exception e) {
                ZLog.ERROR(TAG, "loadJSONFromFile(): could not parse and close JSON file for saving to database due to GENERAL error - " + e);
            }
			if (productList != null) {
                ZLog.INFO(TAG, "loadJSONFromFile(): parsed and closed. About to add items to database");
				parseProductJSON(productList);
                ZLog.INFO(TAG, "loadJSONFromFile(): added to database.");
                success = true;
			} else {
                ZLog.ERROR(TAG, "loadJSONFromFile(): could not parse and close JSON file.");
			}
		} else {
            ZLog.ERROR(TAG, "loadJSONFromFile(): could not find JSON file.");
		}

        return success;
	}

    /**
     * Seeds only while the DOEnvironment table is empty; with any row present nothing is created
     * and no starter DO broadcast is sent. The two create calls start independent asynchronous
     * saves, so their order of completion is not fixed.
     */
    private void addOrUpdateDOStandards() {
        DOEnvironmentDAO doEnvDao = DOEnvironmentDAO.getInstance();
        if (doEnvDao.getAll().isEmpty()) {
            createO2DOStandardSpecificationAndSave();
            createAirDOStandardAndSave();
        }
    }

    /**
     * Saves the specification built by CustomDTOCreator and broadcasts once the save completes,
     * whatever the success flag says. Unlike the air path, it creates no DOEnvironment row.
     */
    private void createO2DOStandardSpecificationAndSave() {
        DOEnvironmentSpecificationDTO spec = CustomDTOCreator.createDOEnvironmentSpecification(mContext);
        DOEnvironmentSpecificationDAO doEnvironmentSpecificationDAO = DOEnvironmentSpecificationDAO.getInstance();
        doEnvironmentSpecificationDAO.saveAsync(spec, new DataAccessObject.OnAsyncComplete() {
            @Override
            public void onComplete(boolean success, DataTransferObject dto) {
                sendStarterDOEnvironmentsSuccessBroadcast();
            }
        });
    }

    /**
     * Builds a fixed, non-editable specification of 100.0 %Air, saves it, then in the callback
     * stores a DOEnvironment that refers to it and broadcasts after that second save. Neither
     * callback checks success, so the environment save and the broadcast run whatever the first
     * save reported.
     */
    private void createAirDOStandardAndSave() {
        // Final so that the anonymous callback below can refer to the same specification object it
        // saved.
        final DOEnvironmentSpecificationDTO airDoEnvironmentSpecification = new DOEnvironmentSpecificationDTO();
        airDoEnvironmentSpecification.units = "%Air";
        airDoEnvironmentSpecification.value = 100.0;
        // The core's category and display name come from string resources, and the null last
        // argument is passed through to CustomDTOCreator.
        airDoEnvironmentSpecification.core = CustomDTOCreator.createCore(mContext,
                R.string.do_environments,
                R.string.air_do_environment,
                null);
        airDoEnvironmentSpecification.isEditable = false;

        DOEnvironmentSpecificationDAO dao = DOEnvironmentSpecificationDAO.getInstance();
        dao.saveAsync(airDoEnvironmentSpecification, new DataAccessObject.OnAsyncComplete() {
            @Override
            public void onComplete(boolean success, DataTransferObject dto) {
                DOEnvironmentDTO doEnvDto = new DOEnvironmentDTO();
                doEnvDto.specification = airDoEnvironmentSpecification;
                // The display name is copied from the core that createCore filled in, so it
                // follows the current string resource.
                doEnvDto.birth = CustomDTOCreator.getBirthDate();
                doEnvDto.displayName = doEnvDto.specification.core.defaultDisplayName;
                DOEnvironmentDAO doEnvDAO = DOEnvironmentDAO.getInstance();
                doEnvDAO.saveAsync(doEnvDto, new DataAccessObject.OnAsyncComplete() {
                    @Override
                    public void onComplete(boolean success, DataTransferObject dto) {
                        sendStarterDOEnvironmentsSuccessBroadcast();
                    }
                });
            }
        });
    }

	/**
	 * For each starter part number, walks from core specification to buffer specification to
	 * buffer and takes one of four outcomes: no core or no buffer specification sends a failure
	 * broadcast, an existing buffer sends an unmodified broadcast, and otherwise a new buffer is
	 * saved and a success broadcast follows its completion. Every part number produces exactly one
	 * of these broadcasts.
	 */
	private void addOrUpdateDefaultPHBuffers() {
		for (String partNumber : STARTER_ITEM_PRODUCT_NUMBERS) {
			BufferDAO bufferDAO = BufferDAO.getInstance();
			BufferSpecificationDAO bufferSpecDAO = BufferSpecificationDAO.getInstance();
            SpecificationCoreDAO coreSpecDAO = SpecificationCoreDAO.getInstance();
            SpecificationCoreDTO coreSpec = coreSpecDAO.findByPartNumber(partNumber);
            if (coreSpec != null){
				// Found core specification
				BufferSpecificationDTO bufferSpec = (BufferSpecificationDTO) bufferSpecDAO.getWithCoreSpecification(coreSpec);
				if (bufferSpec != null){
					// Found buffer specification
					if (bufferDAO.getWithSpecification(bufferSpec) != null){
						// Already added
                        ZLog.INFO(TAG, "Starter: " + partNumber + " already added");
                        sendStarterItemUnmodifiedBroadcast();
					} else {
						// Add starter item buffer
                        Calendar now = Calendar.getInstance();
                        Date birth = now.getTime();
                        now.setTime(birth);
						now.add(Calendar.DATE, bufferSpec.core.lifetimeInDays);
						Date expiry = now.getTime();
						
						BufferDTO buffer = new BufferDTO();
						buffer.specification = bufferSpec;
						buffer.displayName = bufferSpec.core.defaultDisplayName;
						buffer.birth = birth;
						buffer.expiry = expiry;
                        // The save is asynchronous, so the log line below runs before the buffer
                        // is stored, and the broadcast fires on completion whatever success
                        // reports.
                        bufferDAO.saveAsync(buffer, new DataAccessObject.OnAsyncComplete() {
                            @Override
                            public void onComplete(boolean success, DataTransferObject dto) {
                                sendStarterPHBufferSuccessBroadcast();
                            }
                        });
                        ZLog.INFO(TAG, "Starter: " + partNumber + " - adding");
					}
				} else {
                    ZLog.WARNING(TAG, "Starter: Couldn't find product number in BufferSpecifications!");
                    sendStarterItemFailureBroadcast();
				}
			} else {
                ZLog.WARNING(TAG, "Starter: Couldn't find product number in SpecificationCores!");
                sendStarterItemFailureBroadcast();
			}
		}
	}

	/**
	 * Returns the table's CSV or null, logging why; null input and a null conversion both give
	 * null, which the callers treat as a reason to skip the product.
	 */
	private String getTemperatureCompensationAsCSV(final TemperatureCompensationTableJson temperatureCompensation) {
		String csv = null;
		if (temperatureCompensation != null) {
			csv = temperatureCompensation.getTemperatureCompensationAsCSV();
			if (csv == null) {
                ZLog.ERROR(TAG, "getTemperatureCompensationAsCSV(): could not convert json to csv string.");
			}
		} else {
            ZLog.ERROR(TAG, "getTemperatureCompensationAsCSV(): no TemperatureCompensation field was supplied with the JSON");
		}

		return csv;
	}

	/**
	 * Returns the temperature at index as a Double, or null when the table is absent, the index is
	 * out of range or the element is null; for temperatures [25, 30], index 0 gives 25.0. The
	 * temperatures list itself must be non-null, because only IndexOutOfBoundsException is caught.
	 */
	private Double getTemperatureFromTemperatureCompensationTable(final TemperatureCompensationTableJson temperatureCompensation, final int index) {
		Double value = null;
		if (temperatureCompensation != null) {
            Integer holder = null;
            try {
                holder = temperatureCompensation.temperatures.get(index);
            } catch (IndexOutOfBoundsException e) {
                ZLog.ERROR(TAG, "getTemperatureFromTemperatureCompensationTable(): could not get the " + index + " item in the TEMPERATURE list");
            }
			if (holder != null) {
                value = Double.valueOf(holder);
			} else {
                ZLog.ERROR(TAG, "getTemperatureFromTemperatureCompensationTabl(): could not convert json to csv string.");
			}
		} else {
            ZLog.ERROR(TAG, "getTemperatureFromTemperatureCompensationTabl(): no TemperatureCompensation field was supplied with the JSON");
		}

		return value;
	}

	/**
	 * Returns the value at index widened from Float to Double, or null in the same cases as the
	 * temperature lookup. Widening keeps the float's rounding: 7.0f gives exactly 7.0, but 4.01f
	 * gives 4.010000228881836.
	 */
	private Double getValueFromTemperatureCompensationTable(final TemperatureCompensationTableJson temperatureCompensation, final int index) {
		Double value = null;
		if (temperatureCompensation != null) {
            Float holder = null;
            try {
                holder = temperatureCompensation.values.get(index);
            } catch (IndexOutOfBoundsException e) {
                ZLog.ERROR(TAG, "getValueFromTemperatureCompensationTable(): could not get the " + index + " item in the VALUES list");
            }
			if (holder != null) {
                value = Double.valueOf(holder);
			} else {
                ZLog.ERROR(TAG, "getValueFromTemperatureCompensationTable(): could not convert json to csv string.");
			}
		} else {
            ZLog.ERROR(TAG, "getValueFromTemperatureCompensationTable(): no TemperatureCompensation field was supplied with the JSON");
		}

		return value;
	}

    /**
     * Declares one method for each starter-item outcome, success, unmodified and failure, matching
     * the three kinds of starter-item broadcast this class sends.
     */
    public interface StarterItemCallback {

        public void onSuccess();
        public void onUnmodified();
        public void onFailure();
    }
}
