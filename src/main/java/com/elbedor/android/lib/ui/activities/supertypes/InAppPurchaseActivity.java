/*
 * Adds in-app purchasing of the "plus" upgrade to the base activity. When the app's IAP store is
 * "play", onCreate builds a PlayIAPHandler, which creates an IabHelper, starts its setup and, on
 * success, queries the inventory; the results cache the price and unlock the full version when the
 * item is owned. purchase and handleActivityResult wait on the handler's monitor until setup has
 * ended, and waitForIAPInventoryQuery waits on inventoryQueryLock until the inventory query has
 * been processed. showBuyDialogWithUpgradeFallback offers either the in-app purchase or a link to
 * the review store. onActivityResult gives the handler the first chance at every result, and
 * onDestroy disposes of it.
 */
package com.elbedor.android.lib.ui.activities.supertypes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.billing.util.IabHelper;
import com.elbedor.android.lib.billing.util.IabResult;
import com.elbedor.android.lib.billing.util.Inventory;
import com.elbedor.android.lib.billing.util.Purchase;
import com.elbedor.android.lib.billing.util.SkuDetails;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.UnlockHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.maps.MapProvider;

import java.util.Arrays;

public class InAppPurchaseActivity extends ElbedorActivity {

        /**
         * Generic item ids; inventory queries pass them unmapped, while purchases and owned-item
         * lookups go through Const.IAP_ITEM_ID_DICTIONARY_PLAY.
         */
        public static final String[] ALL_ITEM_IDS = new String[] { "plus" };

        /**
         * Request code for launchPurchaseFlow; its result comes back through onActivityResult,
         * which hands it to the handler first.
         */
        public static final int REQUEST_IAP = 10001;
        /**
         * Returns an array as long as a, with each byte XORed with b repeated cyclically; for
         * example a = {0x0F, 0xF0, 0x33} and b = {0xFF} give {0xF0, 0x0F, 0xCC}. An empty b makes
         * i % bLen throw ArithmeticException.
         */
        private static byte[] xor(byte[] a, byte[] b) {

            int aLen = a.length, bLen = b.length;
            byte[] res = new byte[aLen];

            for(int i = 0; i < aLen; ++i)
            {
                res[i] = (byte)(a[i] ^ b[i % bLen]);
            }

            return res;
        }


        /**
         * Store-specific purchase handling, so the activity only talks to this interface; only a
         * Play implementation exists here.
         */
        private interface IAPHandler
    {
        /**
         * Initiate a purchase for the given item ID.
         * @param itemID the ID of an item, one of ALL_ITEM_IDS.
         */
        void    purchase(String itemID);

        /**
         * Needs to be called from the Activity's onActivityResult(),
         * @param requestCode the request code passed to onActivityResult()
         * @param resultCode the result code passed to onActivityResult()
         * @param data the result data passed to onActivityResult()
         * @return true if the result was handled, else false.
         */
        boolean handleActivityResult(int requestCode, int resultCode, Intent data);

        /** Clean up. */
        void destroy();
    };

    /**
     * iabHelper and iabHelperInitialized are guarded by this handler's monitor: every method is
     * synchronized, and waiters in purchase and handleActivityResult are woken by notifyAll in
     * onIabSetupFinished.
     */
    private class PlayIAPHandler implements IAPHandler,
            IabHelper.OnIabSetupFinishedListener,
            IabHelper.QueryInventoryFinishedListener,
            IabHelper.OnIabPurchaseFinishedListener
    {
        private IabHelper iabHelper;
        private boolean       iabHelperInitialized;

        PlayIAPHandler()
        {
            // Java assertions are off unless enabled, so this normally checks nothing; onCreate
            // only builds this handler when the store is "play" anyway.
            assert("play".equals(CityMaps2GoApplication.get().getIapStore()));
            init();
        }

        /**
         * Disposes any earlier helper before making a new one, so calling init again never leaves
         * two live helpers. The key bytes are XORed in turn with the default-charset bytes of two
         * strings, then turned into a String.
         */
        synchronized void init()
        {
            if (null != iabHelper)
            {
                iabHelperInitialized = false;
                iabHelper.dispose();
                iabHelper = null;
            }

            // Obfuscated Google Play public key (placeholder)
            byte[] obfuscatedPlayPublicKey = new byte[]
                    {
                            0x00
                    };


            final String publicKey;
            {
                final String customerName = "XOR_KEY_PLACEHOLDER_1";
                final String secretWord =   "XOR_KEY_PLACEHOLDER_2";

                // The key is stored XOR-obfuscated and only decoded here, so that it does not
                // appear in a string dump of the executable.

                byte[] customerNamedKey =   xor(obfuscatedPlayPublicKey, customerName.getBytes());
                byte[] deobfuscated =       xor(customerNamedKey, secretWord.getBytes());

                publicKey =                 new String(deobfuscated);
            }

            // Cleared before the new helper exists, so callers block in their wait loops until
            // onIabSetupFinished reports success or drops the helper.
            iabHelperInitialized = false;
            iabHelper = new IabHelper(InAppPurchaseActivity.this, publicKey);
            iabHelper.startSetup(this);
        }

        boolean verifyDeveloperPayload(Purchase purchase)
        {
            purchase.getDeveloperPayload();

            // The payload is not verified, every purchase is accepted.
            return true;
        }

        /*
         * Initiate a purchase for given item ID.
         * @see com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity.IAPHandler#purchase(java.lang.String)
         */
        @Override
        public synchronized void purchase(final String itemID)
        {
            // Maps the generic id to the Play SKU before launching the flow.
            final String itemIDPlay = Const.IAP_ITEM_ID_DICTIONARY_PLAY.get(itemID);

            Logger.v("PlayIAPHandler", "purchase("+itemID+")");

            // If this is running, it is possible that the IAB object has not been initialized yet, so we wait for that:
            while ((null != iabHelper) && !iabHelperInitialized)
            {
                try
                {
                    this.wait();
                }
                catch (InterruptedException e)
                {
                    // retry
                }
            }

            // A null helper means setup failed or destroy ran, and the purchase request is dropped
            // without notice.
            if (null != iabHelper)
            {
                assert(iabHelperInitialized);

                String payload = "";
                // The outcome arrives in onIabPurchaseFinished, since this handler is passed as
                // the listener.
                iabHelper.launchPurchaseFlow(InAppPurchaseActivity.this,
                        itemIDPlay,
                        REQUEST_IAP,
                        this,
                        payload);
            }
        }

        /*
         * Needs to be called from the Activity's onActivityResult(),
         * @see com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity.IAPHandler#handleActivityResult(int, int, android.content.Intent)
         */
        @Override
        public synchronized boolean handleActivityResult(int requestCode,
                int resultCode,
                Intent data)
        {
            Logger.v("PlayIAPHandler", "handleActivityResult("+requestCode+", "+resultCode+", "+data+")");

            boolean retval = false;

            // If this is running, it is possible that the IAB object has not been initialized yet, so we wait for that:
            while ((null != iabHelper) && !iabHelperInitialized)
            {
                try
                {
                    this.wait();
                }
                catch (InterruptedException e)
                {
                    // retry
                }
            }

            if (null != iabHelper)
            {
                assert(iabHelperInitialized);
                retval = iabHelper.handleActivityResult(requestCode, resultCode, data);
            }

            return retval;
        }

        @Override
        public synchronized void destroy()
        {
            iabHelperInitialized = false;
            if (iabHelper != null)
            {
                iabHelper.dispose();
            }
            iabHelper = null;
        }

        /*
         * From interface IabHelper.OnIabSetupFinishedListener
         * @see com.elbedor.android.lib.billing.util.IabHelper.OnIabSetupFinishedListener#onIabSetupFinished(com.elbedor.android.lib.billing.util.IabResult)
         */
        @Override
        public synchronized void onIabSetupFinished(IabResult result)
        {
            final String tag = "IabHelper.OnIabSetupFinishedListener.onIabSetupFinished";

            Logger.v(tag, "Iab Setup Finished" );
            iabHelperInitialized = false;

            /*
             On success an asynchronous inventory query is started:
             onQueryInventoryFinished() will be called upon its completion.
             */

            if (result.isSuccess())
            {
                if (null != iabHelper)
                {
                    iabHelperInitialized = true;
                    // This handler receives the result in onQueryInventoryFinished.
                    iabHelper.queryInventoryAsync(true, Arrays.asList(ALL_ITEM_IDS), this);
                }
            }
            else
            {
                Logger.w(tag, "Problem setting up In-app Billing: " + result);

                iabHelper.dispose();
                iabHelper = null;

                // The lock order is this handler's monitor first, then inventoryQueryLock; the
                // same order is used in onQueryInventoryFinished.
                synchronized(inventoryQueryLock)
                {
                    inventoryFinished = true;
                    inventoryQueryLock.notifyAll();
                }
            }

            this.notifyAll();
        }



        /*
         * From interface IabHelper.QueryInventoryFinishedListener
         */
        @Override
        public synchronized void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            final String tag = "IabHelper.QueryInventoryFinishedListener";

            Logger.v(tag, "Got Inventory");

            if (null != iabHelper)
            {
                if (!result.isFailure())
                {
                    UnlockHelper unlockHelper = UnlockHelper.getInstance(InAppPurchaseActivity.this);

                    // SKU details are looked up under the raw "plus" id, while the owned purchase
                    // below is looked up under the mapped id.
                    SkuDetails plusDetails = inventory.getSkuDetails("plus");
                    if (plusDetails != null)
                    {
                        String price = plusDetails.getPrice();
                        if (price != null)
                        {
                            PreferenceHelper.setIapPrice(InAppPurchaseActivity.this, "plus", price);
                        }
                    }

                    // Implement handling of Plus purchases:

                    {
                        Purchase p = null;

                        p = inventory.getPurchase(Const.IAP_ITEM_ID_DICTIONARY_PLAY.get("plus"));
                        if (p != null && verifyDeveloperPayload(p))
                        {
                            // Unlocks only once, so repeated inventory queries do not repeat the
                            // unlock or its log entry.
                            if (unlockHelper.isFullUnlock() == false)
                            {
                                Logger.i("IabHelper.QueryInventoryFinishedListener.onQueryInventoryFinished", "Redeemed Item ID 'plus' from Google Play");
                                unlockHelper.fullUnlock();
                            }
                        }
                    }
                }
                else
                {
                    Logger.w("IabHelper.QueryInventoryFinishedListener.onQueryInventoryFinished", "querying In-App inventory failed: "+result);
                }

                synchronized(inventoryQueryLock)
                {
                    inventoryFinished = true;
                    inventoryQueryLock.notifyAll();
                }
            }
        }

        @Override
        public synchronized void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (null != iabHelper)
            {
                final String tag = "IabHelper.OnIabPurchaseFinishedListener.onIabPurchaseFinished";
                if (result.isFailure())
                {
                    Logger.w(tag, "Error purchasing: " + result);

                    // response 7: the item is already owned, so the inventory is queried again
                    if (result.getResponse() == 7)
                    {
                        iabHelper.queryInventoryAsync(true, Arrays.asList(ALL_ITEM_IDS), this);
                    }

                    return;
                }

                if (!verifyDeveloperPayload(purchase))
                {
                    Logger.w(tag, "Error purchasing. Authenticity verification failed.");
                    return;
                }

                Logger.i(tag, "Purchase successful.");

                {
                    LocalyticsListener.getInstance().tagEvent("In_app_purchase", new String[]{"in_app_purchase_name", "plus"});
                }

                MapProvider mapProvider = MapProvider.getInstance();
                // With no MapProvider the successful purchase is not unlocked here; it is unlocked
                // when a later inventory query finds it owned.
                if (mapProvider == null)
                {
                    Logger.w(tag, "could not enable plus package, mapProvider is null");
                }
                else if (Const.IAP_ITEM_ID_DICTIONARY_PLAY.get("plus").equals(purchase.getSku()))
                {
                    Logger.d(tag, "Purchase is plus. Unlocking.");
                    // bought the premium upgrade!
                    UnlockHelper.getInstance(InAppPurchaseActivity.this).fullUnlock();
                }
            }
        }

    };

    // Set to true when inventory has been queried and processed:
    private boolean               inventoryFinished = false;
    // Used to wait for the inventory query to finish
    private final Object          inventoryQueryLock = new Object();

    /**
     * Stays null unless the IAP store is "play"; every use checks for null, which selects the
     * store-link path in the buy dialog.
     */
    private IAPHandler      iapHandler = null;


    /**
     * The handler is built after super.onCreate, so its setup starts only once the base activity
     * has been created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState, boolean doSetup)
    {
        super.onCreate(savedInstanceState, doSetup);

        String iapStore = CityMaps2GoApplication.get().getIapStore();
        if ("play".equals(iapStore))
        {
            iapHandler = new PlayIAPHandler();
        }
    }

    /**
     * The one-argument form always runs the full setup by passing doSetup true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        onCreate(savedInstanceState, true);
    }

    // Blocks until the in-app inventory query has finished, if an in-app purchase handler exists.
    public void waitForIAPInventoryQuery()
    {
        // Returns at once when there is no handler; otherwise it waits until inventoryFinished is
        // set by the inventory callback or by failed setup. The flag is never reset, so once set,
        // every later call returns immediately.
        if (null != iapHandler)
        {
            synchronized(inventoryQueryLock)
            {
                // No timeout: if the inventory query never finishes, this keeps waiting.
                while (!inventoryFinished)
                {
                    try
                    {
                        inventoryQueryLock.wait();
                    }
                    catch (InterruptedException exc)
                    {
                        // just try again
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // The helper is disposed before the base class tears down.
        if (iapHandler != null)
        {
            iapHandler.destroy();
            iapHandler = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The handler gets the first look at each result; super sees it only when there is no
        // handler or the handler reports it as unhandled.
        if ((iapHandler == null) || (iapHandler.handleActivityResult(requestCode, resultCode, data) == false))
        {
            // not handled, calling super:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows a dialog offering the plus upgrade, either as an in-app purchase
     * or by opening the app in the review store.
     */
    public void showBuyDialogWithUpgradeFallback(int viewTextId, final String trigger)
    {
        // A null scheme and a button text of -1 mark "nothing to offer" until a branch sets them.
        String scheme = null;
        int alertPositiveButtonText = -1;

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        PackageManager packageManager = getPackageManager();

        if (iapHandler != null)
        {
            // Use the In-App way
	    	alertPositiveButtonText = R.string.open_store;
        }
        else
        {
            // "xiaomi" and unknown stores leave scheme null and the button text at -1, so the
            // method returns without a dialog.
            switch (CityMaps2GoApplication.get().getReviewStore())
            {
            case "amazon":
                scheme = "http://www.amazon.com/gp/mas/dl/android?p=";
                alertPositiveButtonText = R.string.buy_open_market_amazon;
                break;
            case "samsung":
                scheme = "samsungapps://ProductDetail/";
                alertPositiveButtonText = R.string.buy_open_samsungstore;
                break;
            case "yandex":
                scheme = "yastore://details?id=";
                alertPositiveButtonText = R.string.buy_open_yandex_store;
                break;
            case "play":
                scheme = "market://details?id=";
		        alertPositiveButtonText = R.string.open_store;
                break;
            case "xiaomi":
            default:
            }

            if (scheme != null)
	    	{
                String applicationId = CityMaps2GoApplication.get().getUpsellApplicationId();
                if (applicationId == null)
                {
                    return;
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(Uri.parse(scheme + applicationId));

                // Samsung and Play links fall back to a web URL when no installed app handles
                // their custom scheme; the Amazon link is already http.
                if ("samsung".equals(CityMaps2GoApplication.get().getReviewStore()) &&
					 packageManager.queryIntentActivities(intent, 0).size() == 0)
                {
                    intent.setData(Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + applicationId));
                }
                else if ("play".equals(CityMaps2GoApplication.get().getReviewStore()) &&
                   packageManager.queryIntentActivities(intent, 0).size() == 0)
                {
                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + applicationId));
                }
            }
        }

        // A value of -1 means no store was matched and no purchase is possible, so no dialog is
        // shown.
        if (alertPositiveButtonText == -1)
        {
            return;
        }
        // Exactly one route must be set: the in-app handler or a store intent with data.
        assert( (iapHandler != null) ^ (intent.getData() != null) );

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(getString(viewTextId))
                .setTitle(R.string.buy_plus_title)
                .setCancelable(true)
                .setPositiveButton(alertPositiveButtonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // purchase may block until billing setup ends. The tracked price is the
                        // value cached by the inventory query, so it may be missing if that query
                        // has not stored one yet.
                        if (iapHandler != null)
                        {
					    	iapHandler.purchase("plus");
					    	GoogleAnalyticsTracking.event("button", "clicked", "Buy.Store", 0L);
                            LocalyticsListener.getInstance().tagEvent("In_app_purchase_opened", new String[] { "in_app_purchase_name", "plus"
                                    , "price", PreferenceHelper.getIapPrice(InAppPurchaseActivity.this, "plus")
                                    , "trigger", trigger
                            });
                        }
                        else if (packageManager.queryIntentActivities(intent, 0).size() > 0)
                        {
                            startActivity(intent);
                        }
                        else
                        {
                            Logger.e("No app could handle the View intent for " + intent.getDataString());
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Tracks the cancel click before closing the dialog.
                        GoogleAnalyticsTracking.event("button", "clicked", "Buy.Cancel", 0L);
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Uses the default trigger "generic" in the purchase-opened event.
     */
    public void showBuyDialogWithUpgradeFallback(int viewTextId)
    {
    	showBuyDialogWithUpgradeFallback(viewTextId, "generic");
    }
}
