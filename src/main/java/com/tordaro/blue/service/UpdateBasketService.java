/*
 * Applies one basket change per intent on the IntentService worker thread and reports the new
 * total item count by broadcast. Each intent first broadcasts the started action. It then reads
 * every stored entry through the DAO and adjusts or deletes the entry whose core id matches the
 * supplied specification core. When none matched, it saves a new entry of quantity one, and it
 * finally broadcasts success with the summed quantity. An intent without a specification core
 * changes nothing and only recounts the basket, and an optional toast is posted through the
 * handler made in the constructor.
 */
package com.tordaro.blue.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.tordaro.blue.database.BasketItemDAO;
import com.tordaro.blue.database.BasketItemDTO;
import com.tordaro.blue.database.SpecificationCoreDTO;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class UpdateBasketService extends IntentService {
    private static final String TAG = "UpdateBasketService";
    private final boolean TESTING = true;
    private Handler mHandler;
    private String[] mSelectors;

    public UpdateBasketService() {
        super("UpdateBasketService");
        // The no-argument Handler binds to the looper of the thread that constructs the service,
        // which is the main thread for an Android service, so toasts posted from onHandleIntent on
        // the worker thread are shown there.
        mHandler = new Handler();
    }

    public static final String AUTHORITY = "com.tordaro.blue";

    public static final String ACTION_UPDATE_BASKET_STARTED = "com.tordaro.blue.ACTION_UPDATE_BASKET_STARTED";
    public static final String ACTION_UPDATE_BASKET_SUCCESS = "com.tordaro.blue.ACTION_UPDATE_BASKET_SUCCESS";
    public static final String ACTION_UPDATE_BASKET_FAILED = "com.tordaro.blue.ACTION_UPDATE_BASKET_FAILED";

    public static final String EXTRA_ITEM_SPECIFICATION_CORE = AUTHORITY + ".EXTRA_ITEM_SPECIFICATION_CORE";
    public static final String EXTRA_ITEM_QUANTITY_ADD = AUTHORITY + ".EXTRA_ITEM_QUANTITY_ADD";
    public static final String EXTRA_ITEM_DELETE = AUTHORITY + ".EXTRA_ITEM_DELETE";
    public static final String EXTRA_BASKET_SIZE = AUTHORITY + ".EXTRA_BASKET_SIZE";
    public static final String EXTRA_SHOW_TOAST = AUTHORITY + ".EXTRA_SHOW_TOAST";

    @Override
    protected void onHandleIntent(Intent intent) {
        ZLog.VERBOSE(TAG,"UpdateBasketService started");
        sendBroadcast(new Intent(ACTION_UPDATE_BASKET_STARTED));
        SpecificationCoreDTO itemSpecCore = (SpecificationCoreDTO) intent.getSerializableExtra(EXTRA_ITEM_SPECIFICATION_CORE);
        // A missing add flag means increment, while missing delete and toast flags mean false.
        boolean add = intent.getBooleanExtra(EXTRA_ITEM_QUANTITY_ADD, true);
        boolean deleteItem = intent.getBooleanExtra(EXTRA_ITEM_DELETE, false);
        boolean showToast = intent.getBooleanExtra(EXTRA_SHOW_TOAST, false);
        ZLog.VERBOSE(TAG, "Basket: add = " + add);
        ZLog.VERBOSE(TAG, "Basket: deleteItem = " + deleteItem);
        int size = 0;
        boolean addNewItem = true;
        BasketItemDAO dao = BasketItemDAO.getInstance();

        List<BasketItemDTO> oldItems = new ArrayList<>();
        oldItems = dao.getAll();

        // Every entry's final quantity is summed into size, including the changed entry, which
        // counts 0 when deleted. Example: entries A×2 and B×1 with an intent for A and add=false
        // save A×1 and give size 1+1 = 2.
        if (oldItems.size() > 0) {
            for (BasketItemDTO entry : oldItems) {
                int quantity = entry.quantity;
                if (itemSpecCore != null) {
                    if ((itemSpecCore.id).equals(entry.core.id)) {
                        ZLog.VERBOSE(TAG, "Basket: quantity before = " + quantity);
                        if (!deleteItem) {
                            // The user is either adding, or subtracting.
                            if (add) {
                                quantity = quantity + 1;
                            } else {
                                // Decrementing stops at 1, so subtracting from an entry of
                                // quantity 1 leaves it at 1, and only the delete flag removes an
                                // entry.
                                if (quantity > 1) {
                                    quantity = quantity - 1;
                                }
                            }
                        } else {
                            // The user decided to remove the item from the basket.
                            quantity = 0;
                        }
                        ZLog.VERBOSE(TAG, "Basket: quantity after = " + quantity + ". Is quantity < 1? " + (quantity < 1));
                        BasketItemDAO updateDao = BasketItemDAO.getInstance();
                        if (quantity < 1) {
                            updateDao.delete(entry);
                        } else {
                            entry.quantity = quantity;
                            updateDao.save(entry);
                        }
                        // Marks the core as already present so no duplicate entry is created
                        // below; if several stored entries share the id, each of them is adjusted.
                        addNewItem = false;
                    }
                }
                size += quantity;
            }
        }

        ZLog.VERBOSE(TAG, "Basket: addNewItem = " + addNewItem + ". newItem = " + itemSpecCore + ". showToast = " + showToast);

        if (itemSpecCore != null) {
            if (addNewItem) {
                BasketItemDTO newEntry = new BasketItemDTO();

                newEntry.core = itemSpecCore;
                newEntry.quantity = 1;
                dao = BasketItemDAO.getInstance();
                dao.save(newEntry);
                // The new entry counts once toward the size, e.g. an empty basket plus a new item
                // broadcasts 1.
                size++;
            }
        }

        if (showToast) {
            mHandler.post(new DisplayToast(this, "Basket updated"));
        }

        Intent onSuccessIntent = new Intent(ACTION_UPDATE_BASKET_SUCCESS);
        // Receivers get the basket's total quantity across all entries, not the number of distinct
        // entries.
        onSuccessIntent.putExtra(EXTRA_BASKET_SIZE, size);
        sendBroadcast(onSuccessIntent);
    }
    /**
     * Runnable that carries a context and text so the Toast is made on the handler's thread; the
     * service passes itself as the context.
     */
    public class DisplayToast implements Runnable {
        private final Context mContext;
        String mText;

        public DisplayToast(Context context, String text){
            mContext = context;
            mText = text;
        }

        public void run(){
            Toast.makeText(mContext, mText, Toast.LENGTH_SHORT).show();
        }
    }
}
