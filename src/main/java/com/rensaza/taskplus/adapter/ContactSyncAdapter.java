/*
 * Contact sync adapter that, at construction, captures the given context, the AccountManager for
 * that context and a DataHelper in final fields for use during syncs; the sync framework calls
 * onPerformSync on a background thread with the account, extras, authority, provider client and
 * result holder.
 */
package com.rensaza.taskplus.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.rensaza.taskplus.DataHelper;

/**
 * Implementation of AbstractThreadedSyncAdapter for contacts
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG =  ContactSyncAdapter.class.getSimpleName();

    private final AccountManager mAccountManager;
    /**
     * Context
     */
    private final Context mContext;

    private final DataHelper dataHelper;


    private static final String SYNC_MARKER = "com.rensaza.taskplus.contact.marker";
    /**
     * Constructor. Obtains the account manager and data helper.
     */

    public ContactSyncAdapter(Context context, boolean autoInitialize) {

        // autoInitialize is passed to the framework base class, which, when it is true, handles
        // initialization sync requests itself by marking the account syncable.
        super(context, autoInitialize);

        mContext = context;

        mAccountManager = AccountManager.get(context);

        dataHelper = DataHelper.get(context);

    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient contentProviderClient, SyncResult syncResult) {

    }
}
