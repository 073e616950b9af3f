package com.tordaro.blue.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tordaro.blue.database.StandardGroupDAO;
import com.tordaro.blue.database.StandardGroupDTO;
import com.tordaro.blue.database.StandardInstanceDAO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Date;

/**
 * Call start() and then prepareHandler() before doTask(). getLooper() needs a started thread, and
 * workerHandler stays null until prepareHandler() runs.
 */
public class RecreateDilutionsThread extends HandlerThread {

    private static final String TAG = RecreateDilutionsThread.class.getSimpleName();

    private final int DO_TASK = 0;

    private Handler workerHandler;
    private Handler responseHandler;

    private RecreateDilutionsCallback callback;

    private final String DILUTIONS_ARG = "dilutions_arg";
    private final String EXPIRY_DATE_ARG = "expiry_date_arg";

    public interface RecreateDilutionsCallback extends BaseDialogFragment.BaseCallback {

        void onRecreationCancel();

        void onRecreationComplete(ArrayList<StandardInstanceDTO> oldDilutions, ArrayList<StandardInstanceDTO> newDilutions);
    }

    public RecreateDilutionsThread(Handler mainHandler, RecreateDilutionsCallback callback) {
        // The worker thread that we run the background task in is named after TAG
        super(TAG, 0);
        responseHandler = mainHandler;
        this.callback = callback;
    }

    /**
     * Here, we create a new worker handle whenever this thread starts. The purpose of this is to provide
     * a workerHandler object that we can then call sendMessage() on to fire off tasks from the main
     * thread (i.e., the UI thread).
     */
    public void prepareHandler(){

        workerHandler = new Handler(getLooper(), new Handler.Callback() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean handleMessage(Message msg) {

                boolean handled = false;

                if (msg.what == DO_TASK) {

                    // Grab the information we need to recreate the dilutions from the message's data.
                    Bundle args = msg.getData();
                    // Values are read back with the same keys that doTask() used to store them.
                    ArrayList<StandardInstanceDTO> oldDilutions = (ArrayList<StandardInstanceDTO>) args.get(DILUTIONS_ARG);
                    Date newExpiryDate = (Date) args.get(EXPIRY_DATE_ARG);

                    // Now we do the actual recreation
                    recreateDilutions(oldDilutions, newExpiryDate);
                    handled = true;
                }

                return handled;
            }
        });
    }

    /**
     *  This method will be called from the UI thread when we actually want to recreate the dilutions. It will
     *  put all necessary data in the thread's Message queue.
     */
    public void doTask(ArrayList<StandardInstanceDTO> oldDilutions, Date newExpiryDate) {

        // We want the queue to know what type of information to expect, so we create a bundle that contains
        // the dilutions to recreate and their new expiry date.
        Bundle args = new Bundle();
        args.putSerializable(DILUTIONS_ARG, oldDilutions);
        args.putSerializable(EXPIRY_DATE_ARG, newExpiryDate);

        Message msg = new Message();
        msg.what = DO_TASK;
        msg.setData(args);
        // The looper handles messages one at a time in the order sent, so recreation runs never
        // overlap.
        workerHandler.sendMessage(msg);
    }

    private void recreateDilutions(final ArrayList<StandardInstanceDTO> oldDilutions, Date newExpiryDate){

        final ArrayList<StandardInstanceDTO> newDilutions = new ArrayList<>();

        for (final StandardInstanceDTO oldDilution : oldDilutions) {

            final StandardInstanceDTO newDilution = new StandardInstanceDTO();

            // Copy the details of the original dilution, with a new birth and expiry date
            copyOldToNew(oldDilution, newDilution, newExpiryDate);

            // Remove dilution from group if necessary and save former group in DB
            if (oldDilution.group != null) {
                removeDilutionFromGroup(oldDilution.group, oldDilution);
                StandardGroupDAO.getInstance().save(oldDilution.group);
                removeGroupFromDilution(oldDilution);
            }

            // Delete the old expired dilution logically from the database (don't actually delete it)
            retireDilution(oldDilution);

            // Save all of the necessary modified objects to the database.
            StandardInstanceDAO.getInstance().save(oldDilution);
            StandardInstanceDAO.getInstance().save(newDilution);

            // Add the newly recreated dilution to the list that is passed back to the callback.
            newDilutions.add(newDilution);
        }

        // Communicate with the UI thread in order to communicate that the entire
        // job has completed. The runnable will be executed from the UI thread.
        responseHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRecreationComplete(oldDilutions, newDilutions);
            }
        });
    }

    private void removeDilutionFromGroup(StandardGroupDTO group, StandardInstanceDTO dilutionToRemove){
        group.standardInstances.remove(dilutionToRemove);
    }

    private void removeGroupFromDilution(StandardInstanceDTO dilution){
        dilution.group = null;
    }

    private void retireDilution(StandardInstanceDTO dilution){
        dilution.deleted = true;
    }

    private void copyOldToNew(StandardInstanceDTO oldDilution, StandardInstanceDTO newDilution, Date newExpiryDate){
        newDilution.birth = CustomDTOCreator.getBirthDate();
        newDilution.expiry = newExpiryDate;
        // The lifetime is derived from the fresh birth date and the new expiry date.
        newDilution.lifetimeInDays = CustomDTOCreator.getLifetimeInDays(newDilution.birth, newDilution.expiry);
        newDilution.standard = oldDilution.standard;
        newDilution.displayName = oldDilution.displayName;
        newDilution.category = oldDilution.category;
        newDilution.subCategory = oldDilution.subCategory;
        newDilution.description = oldDilution.description;
        newDilution.dilutionInUnits = oldDilution.dilutionInUnits;
        newDilution.isabPer100mlOfStandard = oldDilution.isabPer100mlOfStandard;
        newDilution.group = oldDilution.group;
        newDilution.notes = oldDilution.notes;
    }
}
