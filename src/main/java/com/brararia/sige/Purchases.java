/*
 * Wraps OpenIAB billing for native code. setup loads per-store keys and SKU mappings from JSON,
 * then runSetup builds the helper on the UI thread and retries on a timer after a failure.
 * Registered product and subscription ids drive inventory queries, whose results reach native
 * callbacks as product info, restored purchases and subscription state. Receipts are accepted only
 * if native code verifies them. pause and resume manage the retry timer and a receiver for
 * purchase-update broadcasts.
 */
package com.brararia.sige;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

@SuppressLint("SimpleDateFormat")
public class Purchases implements ActivityResultHandler {

    /**
     * Extra in-app product ids sent with every inventory query; the set ignores duplicates.
     */
    private Set<String> m_purchases = null;
    /**
     * Subscription ids; buy and the inventory handler treat only these as subscriptions, and each
     * one gets a restoreBought report after every successful query.
     */
    private Set<String> m_subsribtions = null;
    private Set<String> m_payloads = null;
    private CommonActivity m_activity = null;
    /**
     * Set by the first successful inventory result; requestInfo stops querying once it is true,
     * while restore requires it.
     */
    private boolean m_ready = false;

    private static String TAG = "IAP";
    /**
     * Shared by all instances; the constructor fixes it to UTC, so expiry strings are read as UTC.
     */
    private static SimpleDateFormat s_dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private OpenIabHelper m_helper = null;
    private PurchasesBroadcastReceiver m_updateReceiver;
    /**
     * Counts failed setup attempts and indexes setupDelays for the next retry; runSetup gives up
     * once it reaches MAX_TRYS.
     */
    private int m_trys = 0;
    private int MAX_TRYS = 3;
    private static int[] setupDelays = {1*1000, 3*1000, 10*1000};
    private Timer m_setupTimer = null;
    /**
     * Set on the first setup failure and never cleared here, so every later resume calls runSetup,
     * which returns at once if a helper already exists.
     */
    private boolean m_setupFailed = false;
    /**
     * Static, so keys loaded by setup are shared by every instance; maps a store id from the
     * configuration JSON to its public key.
     */
    private static Map<String, String> storeKeys = new HashMap<String, String>();
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    /**
     * Retries setup from the timer's own thread; runSetup then posts the real work to the UI
     * thread.
     */
    private class DelayedSetup extends TimerTask {
        Purchases m_purchases;

        public DelayedSetup(Purchases purchases) {
            m_purchases = purchases;
        }

        @Override
        public void run() {
            m_purchases.runSetup();
        }
    }

    /**
     * Registers itself for activity results so purchase-flow results reach the billing helper
     * through handleActivityResult.
     */
    public Purchases(CommonActivity activity) {
        m_activity = activity;
        m_purchases = new HashSet<String>();
        m_subsribtions = new HashSet<String>();
        m_payloads = new HashSet<String>();
        s_dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        m_activity.addReultHandler(this);
        Log.d(TAG, "create Purchases instance...");
    }

    /**
     * Request code for the purchase flow; the helper matches it in handleActivityResult.
     */
    static final int RC_REQUEST = 10001;

    public static native void failed(String aProductId, int aErrorCode, String aErrorDescription);
    public static native void bought(String aProductId);
    public static native void restoreBought(String aProductId, boolean aActive);
    public static native void updateInfo(final String aProductId, final String aTitle, final String aDescription, final String aPrice, final String aIsoCurrencyCode);
    public static native void iapReady(boolean ready);
    public static native void purchasesReady();
    public static native boolean updateReceipt(final String originalJson, final String signature);


    public static native boolean isConsumable(String aProductID);
    private boolean isSubscription(String aProductID){
        return m_subsribtions.contains(aProductID);
    }
    /**
     * Serves both requestInfo and restore queries on the UI thread: reports each product's
     * details, then sorts owned purchases into consumables to consume, subscriptions to check and
     * others to restore.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
       public void onQueryInventoryFinished(final IabResult aResult, final Inventory aInventory) {

           m_activity.runOnUiThread(new Runnable() {
             public void run() {

               // A failed query leaves m_ready false, so the next requestInfo queries again.
               if (aResult.isFailure()) {
                   Log.e(TAG, "Failed to query inventory: " + aResult);
                   return;
               }

               boolean hasProducts = 0 < aInventory.mSkuMap.size();

               for(Map.Entry<String, SkuDetails> sku : aInventory.mSkuMap.entrySet()) {

                   SkuDetails details = sku.getValue();

                   // Stays empty when the SKU JSON does not parse, so native code still gets the
                   // other fields.
                   String currencyCode = "";
                   try {
                       currencyCode = new JSONObject(details.getJson()).optString("price_currency_code");
                   } catch (JSONException e) {
                       Log.e(TAG, "JSON parse error: " + e.getMessage());
                   }

                   updateInfo(
                      sku.getKey(),
                      details.getTitle(),
                      details.getDescription(),
                      details.getPrice(),
                      currencyCode
                   );
               }
               
               Set<String> activeSubscriptions = new HashSet<>();
               
               for(Map.Entry<String, Purchase> purchase : aInventory.mPurchaseMap.entrySet()) {
                   // A purchase whose receipt fails native verification is skipped entirely.
                   if (verifyDeveloperPayload(purchase.getValue())) {
                       if (isConsumable(purchase.getKey())) {
                           try {
                              m_helper.consumeAsync(
                                 purchase.getValue(),
                                 mConsumeFinishedListener
                              );
                           } catch (IllegalStateException e) {
                              // Returning here also skips the subscription reports, m_ready and
                              // purchasesReady for this result.
                              return;
                           }
                       }else if (isSubscription(purchase.getKey())) {
                           boolean active = false;
                           
                           Purchase p = purchase.getValue();
                           
                           try {
                               // A missing purchaseState defaults to 2 and counts as inactive; any
                               // other value, such as 0, marks the subscription active, and a
                               // parse error leaves it inactive.
                               int purchaseState = new JSONObject(p.getOriginalJson()).optInt("purchaseState", 2);
                               active = (purchaseState!=2);
                           } catch (JSONException e) {
                               Log.e(TAG, "JSON parse error: " + e.getMessage());
                           }
                           
                           if (active && !activeSubscriptions.contains(purchase.getKey()))
                        	   activeSubscriptions.add(purchase.getKey());
                       } else {
                           restoreBought(purchase.getKey(), true);
                       }
                   }
               }
               
               // Every registered subscription is reported, so one absent from the inventory is
               // reported inactive.
               for (String sub : m_subsribtions)
               {
            	   restoreBought(sub, activeSubscriptions.contains(sub));
               }

               m_ready = true;

               // purchasesReady fires only when the query returned product details; a result with
               // an empty SKU map does not signal it.
               if (hasProducts) {
                  purchasesReady();
               }
             }
           });
       }
    };
    /**
     * bought is sent for a consumable only after the store confirms the consume and the receipt
     * verifies again.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
       public void onConsumeFinished(final Purchase purchase, final IabResult aResult) {

          m_activity.runOnUiThread(new Runnable() {
             public void run() {
                if (aResult.isSuccess()) {
                    if (verifyDeveloperPayload(purchase)) {
                        bought(purchase.getSku());
                    } else {
                       Log.e(TAG, "Error while consuming: purchase verification failed!");
                    }
                } else {
                    Log.e(TAG, "Error while consuming: " + aResult);
                }
             }
          });
       }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
        = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult aResult,
                                          final Purchase purchase)
        {
            m_activity.runOnUiThread(new Runnable() {
               public void run() {
                  // A null purchase is reported with an empty product id and the helper's response
                  // code.
                  if (null == purchase) {
                     failed("", aResult.getResponse(), aResult.getMessage());
                  } else {
                      String sku = purchase.getSku();
                      if (aResult.isFailure()) {
                          failed(sku, aResult.getResponse(), aResult.getMessage());
                      } else if (!verifyDeveloperPayload(purchase)) {
                          // A store success whose receipt native code rejects is reported as a
                          // failure, not as bought.
                          failed(sku, -1003/*IAP_VERIFICATION_FAILED*/, "Verification failed.");
                      } else if (isConsumable(sku)) {
                          try {
                             m_helper.consumeAsync(purchase, mConsumeFinishedListener);
                          } catch (IllegalStateException e) {}
                      } else {
                          bought(sku);
                      }
                  }
               }
            });
        }
    };

    private List<String> GetSkuList(Set<String> aProductIds) {

        List<String> skuList = new ArrayList<String>(aProductIds);

        for (Iterator<String> iterator = aProductIds.iterator(); iterator.hasNext();) {
            skuList.add(iterator.next());
        }

        return skuList;
    }

    /**
     * Returns when a helper already exists or m_trys has reached MAX_TRYS; otherwise cancels any
     * pending retry timer so at most one is outstanding.
     */
    private void runSetup() {

        if (null != m_helper || m_trys >= MAX_TRYS)
            return;

        if (m_setupTimer != null) {
            m_setupTimer.cancel();
            m_setupTimer = null;
        }
        
        // Captured because this inside the anonymous listeners refers to those listeners, and
        // DelayedSetup needs the Purchases instance.
        final Purchases that = this;

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                // Create the helper, passing it our context and the public key to verify signatures with
                
                OpenIabHelper.Options options = new OpenIabHelper.Options();                
                options.verifyMode = OpenIabHelper.Options.VERIFY_EVERYTHING;
                options.checkInventory = false;
                options.storeKeys = storeKeys;
                options.availableStores = new ArrayList<>();

                // Only Google Play is offered, with its key looked up under
                // OpenIabHelper.NAME_GOOGLE among the keys loaded by setup.
                options.availableStores.add(new GooglePlay(m_activity, storeKeys.get(OpenIabHelper.NAME_GOOGLE)));
                
                final OpenIabHelper mHelper = new OpenIabHelper(m_activity, options);

                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                   public void onIabSetupFinished(IabResult result) {
                       // On failure a timer retries after setupDelays[m_trys], which is 1000 ms
                       // after the first failure, and only then is m_trys incremented; m_helper is
                       // set only on success.
                       if (!result.isSuccess()) {
                           m_setupFailed = true;
                           // setup failed, retry later with the next delay
                           Log.d(TAG, "Problem setting up in-app billing: " + result);
                           m_setupTimer = new Timer("IAPSetupTimer");
                           m_setupTimer.schedule(new DelayedSetup(that), setupDelays[m_trys]);
                           ++m_trys;
                       } else {
                           m_helper = mHelper;
                       } 
                       
                       // Sent after every attempt, so native code may see false several times
                       // before true.
                       iapReady(result.isSuccess());
                   }
                });
               
            }
        });
       

    }

    private String convertTime(long aTime) {
       return s_dateFormatter.format(new Date(aTime));
    }


    public boolean available() {
        return m_helper != null;
    }

    /**
     * Verification is entirely native: the receipt JSON and signature go to updateReceipt, whose
     * result decides acceptance.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        return updateReceipt(p.getOriginalJson(), p.getSignature());
    }

    /**
     * Adds one billing period to the expiry string (a month when subsPeriod is 0, a year for any
     * other value) and returns the seconds left from now, clamped at 0. An expiry one hour short
     * of a month ago with subsPeriod 0 gives 3600; an unparsable string gives 0.
     */
    public int expiredInSeconds(String aExpired, int subsPeriod) {
        try {
           Date expired =  s_dateFormatter.parse(aExpired);

           Calendar expiredCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
           expiredCalendar.setTimeInMillis(expired.getTime());
           
           if (subsPeriod == 0)
               expiredCalendar.add(Calendar.MONTH, 1);
           else
               expiredCalendar.add(Calendar.YEAR, 1);

           long diff = expiredCalendar.getTimeInMillis() - Calendar.getInstance(TimeZone
                      .getTimeZone("UTC")).getTimeInMillis();

           long diffs = TimeUnit.MILLISECONDS.toSeconds(diff);

           return diffs > 0 ? (int)diffs : 0;
        } catch (ParseException e) {}

        return 0;
    }

    public boolean isExpired(String aExpired, int subsPeriod) {
        // Also true when the string does not parse, because expiredInSeconds then returns 0.
        return expiredInSeconds(aExpired, subsPeriod) <= 0;
    }

    public void registerPurchase(String aProductId) {
        if (!m_purchases.contains(aProductId)) {
            m_purchases.add(aProductId);
        }
    }

    public void registerSubscription(String aProductId) {
        if (!m_subsribtions.contains(aProductId)) {
            m_subsribtions.add(aProductId);
        }
    }

    /**
     * Each top-level key is a store id whose object may hold a key and a SKU mapping: for
     * {"S":{"key":"K","mapping":{"a":"b"}}} storeKeys gets S to K and mapSku maps a to b for store
     * S. Empty keys and ids are skipped.
     */
    public void setup(String aConfiguration) {
        JSONObject jsonRoot = null;
        try {
            jsonRoot = new JSONObject(aConfiguration);
            Iterator<String> keys = jsonRoot.keys();
            while (keys.hasNext()) {
                String appStoreId = keys.next();
                JSONObject storeObject = jsonRoot.getJSONObject(appStoreId);
                String key = storeObject.optString("key");
                if (!key.isEmpty()) {
                    storeKeys.put(appStoreId, key);
                }

                JSONObject innerObject = storeObject.optJSONObject("mapping");
                if (innerObject != null) {
                    Iterator<String> skuIds = innerObject.keys();
                    while (skuIds.hasNext()) {
                        String skuId = skuIds.next();
                        String storeSkuId = innerObject.optString(skuId);
                        if (!skuId.isEmpty() && !storeSkuId.isEmpty()) {
                            OpenIabHelper.mapSku(skuId, appStoreId, storeSkuId);
                        }
                    }
                }

            }
        } catch (JSONException e) {
            // A parse error, including a store value that is not an object, returns before
            // runSetup, so this call sets up no billing; entries already read stay stored.
            Log.e(TAG, "JSON parse error: " + e.getMessage());
            return;
        }
        runSetup();
    }

    public void requestInfo() {
        // Without a helper, pause then resume re-registers the update receiver and restarts setup
        // if it ever failed; pause resets m_trys only when a retry timer was pending.
        if (!available()) {
            pause();
            resume();
        } else {
            // Once m_ready is set, further calls do nothing; the query passes true as its first
            // argument.
            if (!m_ready) {

              m_activity.runOnUiThread(new Runnable() {
                 public void run() {
                    try {
                        m_helper.queryInventoryAsync(true, new ArrayList(m_purchases), new ArrayList(m_subsribtions), mGotInventoryListener);
                    } catch (IllegalStateException e) {
                    }
                 }
              });

            }
        }
    }
    
    public void requestRestorePurchcases() {    	
        if (!available()) {
        	pause();
        	resume();
        } else {
            // Restore needs a completed first query and passes false where requestInfo passes
            // true.
            if (!m_ready)
            	Log.w(TAG, "Can't restore purhcases when not initialized...");
            else {

                m_activity.runOnUiThread(new Runnable() {
                    public void run() {
                       try {
                           m_helper.queryInventoryAsync(false, new ArrayList(m_purchases), new ArrayList(m_subsribtions), mGotInventoryListener);
                       } catch (IllegalStateException e) {
                       }
                    }
                 });

            }
        }     	
    }
    
    /**
     * Each byte becomes two uppercase hex digits from hexArray, high nibble first: byte 0x3C gives
     * "3C".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    private String nextPayload() {
        return new String("");
    }


    /**
     * Does nothing when the helper is not set up; subscriptions use the "subs" item type, and an
     * IllegalStateException from the helper is dropped with no failed callback.
     */
    public void buy(final String aStoreId){
        if (available()) {

            final boolean subscription = isSubscription(aStoreId);
            m_activity.runOnUiThread(new Runnable() {
               public void run() {
                  try {
                     if (subscription)
                         m_helper.launchPurchaseFlow(
                             m_activity, aStoreId, "subs", RC_REQUEST,
                              mPurchaseFinishedListener, nextPayload());
                     else
                         m_helper.launchPurchaseFlow(
                              m_activity, aStoreId, RC_REQUEST,
                              mPurchaseFinishedListener, nextPayload());
                  } catch (IllegalStateException e) {}
               }
            });         
        }
    }

    public void pause() {
        // Cancelling a pending retry also resets m_trys, so a later resume after a failed setup
        // gets the full retry count again.
        if(m_setupTimer != null) {
            m_setupTimer.cancel();
            m_setupTimer = null;
            m_trys = 0;
        }

        if (m_updateReceiver != null) {
            Log.d(TAG, "destroy PurchasesBroadcastReceiver!");
            m_activity.unregisterReceiver(m_updateReceiver);
            m_updateReceiver = null;
        }
    }

    public void resume() {
        if(m_setupFailed) {
            runSetup();
        }

        // Registered at most once; the receiver turns each purchases-updated broadcast into a
        // restore request.
        if (m_updateReceiver == null) {
            Log.d(TAG, "create PurchasesBroadcastReceiver!");
            m_updateReceiver = new PurchasesBroadcastReceiver(this);
            IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            m_activity.registerReceiver(m_updateReceiver, intentFilter);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (m_helper == null) {
                return false;
            }
            return m_helper.handleActivityResult(requestCode, resultCode, data);
        } catch (IllegalStateException e) {}
        return false;
    }
}
