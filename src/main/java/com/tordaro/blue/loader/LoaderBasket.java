/*
 * Loads every basket item from the database on a background thread for a loader-driven screen,
 * logging how many rows came back.
 */
package com.tordaro.blue.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.tordaro.blue.database.BasketItemDAO;
import com.tordaro.blue.database.BasketItemDTO;
import com.tordaro.blue.util.ZLog;

import java.util.List;

public class LoaderBasket extends AsyncTaskLoader<List<BasketItemDTO>>{

	private static final String TAG = "LoaderBasket";
	
	private Context mContext;
	
	public LoaderBasket(Context context) {
		super(context);
		ZLog.DEBUG(TAG, "LoaderBasket");
		this.mContext = context;
	}


	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	public List<BasketItemDTO> loadInBackground() {
	    ZLog.DEBUG(TAG, "Basket: loadInBackground()");
	    // Runs off the main thread; the list is handed to the loader callbacks once loading
	    // finishes.
	    List<BasketItemDTO> items = BasketItemDAO.getInstance().getAll();
		ZLog.DEBUG(TAG, "Basket: retrieved " + items.size() + " BasketItems from DB");
		return items;
	}

}
