/*
 * Drives Google Play Billing for three fixed in-app products. Worker threads started by
 * startQuery, reconnectIfStale and startPurchase connect the client, then query purchases or
 * product details, or run a purchase, then disconnect. Client calls happen on the UI thread, so
 * each step is wrapped in a UiBlockingTask. The worker posts that task, polls until it finishes,
 * and then waits on its ResultHolder for the asynchronous library callback. The three starters
 * refuse to run while busyState is set, and inappState and subsState record query outcomes for the
 * getters and waitForState. Outcomes reach the game as bits in currentState followed by a
 * chooseSlot call, and the game collects them with takeResultState.
 */
package com.rendavan.dungeons;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registered as the client's purchase listener in connectClient, so purchase-flow outcomes arrive
 * through onPurchasesUpdated.
 */
class BillingManager implements PurchasesUpdatedListener
{
    /**
     * One purchasable product, reusing TextComponent fields. speakerId is the id callers pass in,
     * lineIndex is the purchase state (0 none, 1 purchased, 2 pending), text is the purchase token
     * and text2 is the formatted price.
     */
    class ProductSlot extends TextComponent
    {
        /**
         * Filled by queryProductDetails and used by launchFlow when billingMode is
         * BILLINGCLIENT_MODE_SUBS.
         */
        ProductDetails productDetails;

        ProductSlot(int id)
        {
            this.speakerId = id;
            text2 = null;
            text = null;
            productDetails = null;
            skuDetails = null;
            // A new slot counts as not owned, which startPurchase requires before buying.
            lineIndex = STATE_NONE;
        }

        /**
         * Filled by querySkuDetails and used by launchLegacyFlow when billingMode is
         * BILLINGCLIENT_MODE_INAPP.
         */
        SkuDetails skuDetails;
    }

    /**
     * Monitor and flag that hold the startQuery retry loop between attempts; see pauseWaiters,
     * resumeWaiters and waitIfPaused.
     */
    class PauseLock
    {
        volatile boolean paused = false;
    }

    /**
     * Monitor guarding billingClient, connectionState and the connect callbacks.
     */
    class ResponseLock
    {
        /**
         * True only while waitForConnection waits on the monitor; the setup callback notifies only
         * then.
         */
        boolean signalled = false;
    }

    /**
     * One batch of events for the game: flags holds bits set by notifyState, purchaseResult the
     * last value from publishResult, and verifyResult the last value from publishQueryResult.
     */
    class ResultState extends BaseFlag
    {
        int flags = 0;
        int purchaseResult = 0;
        int verifyResult = 0;

        /**
         * Called by takeResultState before a buffer becomes the current one again.
         */
        void reset()
        {
            flags = 0;
            purchaseResult = 0;
            verifyResult = 0;
        }
    }

    /**
     * Carries one int from a library callback to the waiting worker. A result of 0 means none yet.
     * Status -1 means wait without limit, 0 means stop waiting, and a positive value is a
     * countdown in milliseconds.
     */
    class ResultHolder
    {
        /**
         * Polls every 10 ms until a result arrives or the countdown runs out. It returns the
         * result, 0 on timeout, or -1 on interrupt or shutdown.
         */
        int await()
        {
            while (isPending())
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    // fail zeroes status, so any later isPending call reports not pending.
                    return fail();
                }
                if (shuttingDown)
                    return fail();
            }
            return result;
        }

        void setResult(int value)
        {
            guard.lock();
            result = value;
            guard.unlock();
        }

        void setStatus(int value)
        {
            guard.lock();
            status = value;
            guard.unlock();
        }

        /**
         * Ends the wait for good by setting status to 0 and gives -1 as the await outcome; the
         * stored result is left as it is.
         */
        int fail()
        {
            guard.lock();
            status = 0;
            guard.unlock();
            return -1;
        }

        /**
         * Returns true if a countdown was still running and switches to an unbounded wait. After a
         * timeout (status 0) it returns false, so a late connect callback starts no query.
         */
        boolean consumeStatus()
        {
            guard.lock();
            boolean pending = status > 0;
            status = -1;
            guard.unlock();
            return pending;
        }

        // Counts the status down by 10 per call while waiting for a result
        boolean isPending()
        {
            guard.lock();
            // Pending while no result is stored and waiting has not been stopped. For example,
            // status 4000 expires after 400 calls, roughly 4 s at one call per 10 ms sleep.
            boolean pending = result == 0 && status != 0;
            if (status > 0)
            {
                status -= 10;
                if (status < 0)
                    status = 0;
            }
            guard.unlock();
            return pending;
        }

        private volatile int result = 0;
        private volatile int status = -1;
        /**
         * Keeps each read-modify-write of status atomic between the worker thread and UI-thread
         * callbacks.
         */
        private SpinLock guard = new SpinLock();
    }

    /**
     * Work that must run on the UI thread while a worker thread blocks on it; each instance runs
     * once, since finished is only ever set to true.
     */
    abstract class UiBlockingTask implements Runnable
    {
        /**
         * Posts this task to the UI thread and polls every 10 ms until doWork has returned. It
         * gives -1 on interrupt, or after one poll once shuttingDown is set, even if the task is
         * still queued.
         */
        public int runOnUi()
        {
            activity.runOnUiThread(this);
            while (!finished)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    return -1;
                }
                if (shuttingDown)
                    return -1;
            }
            return 1;
        }

        /**
         * Waits for doWork first, then for the value that doWork or its callbacks store in the
         * ResultHolder.
         */
        public int execute()
        {
            if (runOnUi() > 0)
                return result.await();
            return -1;
        }

        @Override
        public void run()
        {
            doWork();
            // Set only after doWork returns, so the worker goes on only once any callback
            // registration inside doWork is complete.
            finished = true;
        }

        abstract void doWork();

        ResultHolder result = new ResultHolder();
        private volatile boolean finished = false;
    }

    /**
     * Guards workerThread, the one worker that stopWorker can interrupt.
     */
    private SpinLock threadGuard = new SpinLock();
    private Thread workerThread = null;
    /**
     * Set by shutdown; the waiting loops and several callbacks check it to stop early.
     */
    private volatile boolean shuttingDown = false;
    private final PauseLock pauseLock = new PauseLock();
    /**
     * Slots 0, 1 and 2 match productIndex's ids premium_1, premium_2 and premium_1_up_2. Their
     * speakerIds 10, 20 and 21 are what callers pass to startPurchase.
     */
    private volatile BillingManager.ProductSlot[] products = {
            new ProductSlot(10),
            new ProductSlot(20),
            new ProductSlot(21),
    };

    /**
     * Stays -1 until updateFlags first runs, so the first call never reports new bits.
     */
    private int lastFlags = -1;
    /**
     * Picked on each successful connection; selects the SKU or product-details variant of launch,
     * fetch and purchase parsing.
     */
    private int billingMode = BILLINGCLIENT_MODE_INAPP;

    /**
     * Slot being bought by the purchase worker; processPurchases marks it with bit 0x1000000 when
     * onPurchasesUpdated reports it.
     */
    private volatile BillingManager.ProductSlot pendingProduct = null;

    /**
     * Shared by inappState, subsState and connectionState, by busyState's idle value, and by a
     * slot's not-owned lineIndex.
     */
    final static int STATE_NONE   = 0;
    final static int STATE_YES    = 1;
    final static int STATE_UNKNOWN = -1;

    // 10: query running, 11: reconnect running, 20: purchase running, 21: purchase processed
    private volatile int busyState = 0;

    /**
     * Waits in 200 ms steps while any selected state (bit 1 in-app, bit 2 product details) is
     * busy. It returns NONE on shutdown or interrupt, BUSY if time ran out, YES if every selected
     * state is YES, and UNKNOWN otherwise.
     */
    int waitForState(int flags, int maxWaitMs)
    {
        while (!shuttingDown
                && ((flags&1) != 0 && inappState == STATE_BUSY || (flags&2) != 0 && subsState == STATE_BUSY)
                && maxWaitMs > 0)
        {
            int interval = 200;
            try
            {
                Thread.sleep(interval);
            }
            catch (InterruptedException e)
            {
                return STATE_NONE;
            }
            // For example, maxWaitMs 500 sleeps at 500, 300 and 100 and stops at -100, about 600
            // ms in all.
            maxWaitMs -= interval;
        }
        if (shuttingDown)
            return STATE_NONE;
        if ((flags&1) != 0 && inappState == STATE_BUSY
                || (flags&2) != 0 && subsState == STATE_BUSY)
        {
            return STATE_BUSY;
        }
        // With flags 0 nothing is selected, so this returns YES at once.
        if (((flags&1) == 0 || inappState == STATE_YES)
                && ((flags&2) == 0 || subsState == STATE_YES))
        {
            return STATE_YES;
        }
        return STATE_UNKNOWN;
    }

    /**
     * Outcome of the owned-purchases query; STATE_BUSY while a worker runs it.
     */
    private volatile int inappState = STATE_NONE;
    /**
     * Outcome of the product-details fetch that fills prices and launch details.
     */
    private volatile int subsState = STATE_NONE;
    private final static int STATE_BUSY = -2;
    /**
     * Set by requestRefresh during a query, so the query worker sends the refresh notice when it
     * ends.
     */
    private volatile boolean retryPending = false;

    /**
     * Sets lineCount per slot from bits 1 and 2: bit 1 gives slot 0 a 1, and slot 2 too if bit 2
     * is also set; bit 2 alone gives slot 1 a 1.
     */
    boolean updateFlags(int flags)
    {
        if (shuttingDown)
            return false;

        if ((flags&1) != 0)
        {
            products[0].lineCount = 1;
            products[1].lineCount = 0;
            if ((flags&2) != 0)
                products[2].lineCount = 1;
            else products[2].lineCount = 0;
        }
        else if ((flags&2) != 0)
        {
            products[0].lineCount = 0;
            products[1].lineCount = 1;
            products[2].lineCount = 0;
        }
        else
        {
            products[0].lineCount = 0;
            products[1].lineCount = 0;
            products[2].lineCount = 0;
        }

        // True only when a bit is set now that was clear in the last call. Previous 1 and now 3
        // gives ~1&3 = 2, so true; previous 3 and now 1 gives false.
        boolean success = lastFlags >= 0 && (~lastFlags&flags) != 0;
        lastFlags = flags;
        return success;
    }

    /**
     * Reconnects and requeries in-app purchases when over 10 s have passed since the last connect
     * stamp. Otherwise it reports verifyResult 0 after a 1 s delay on a separate thread, and
     * returns false only if the reconnect is refused.
     */
    boolean refreshAfterDelay()
    {
        long millis = AppHelper.getTimeMillis();
        if (millis - lastConnectTime > 10000)
            return reconnectIfStale();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                { Thread.sleep(1000); }
                catch (InterruptedException e)
                {}
                if (!shuttingDown)
                    publishQueryResult(0);
            }
        }).start();
        return true;
    }

    /**
     * Holds startQuery's retry loop at its next waitIfPaused call until resumeWaiters runs.
     */
    void pauseWaiters()
    {
        synchronized (pauseLock)
        {
            pauseLock.paused = true;
        }
    }

    /**
     * While a query worker runs (busyState 10), the notice is deferred to its end via
     * retryPending; otherwise bit 1 is raised now.
     */
    void requestRefresh()
    {
        stateGuard.lock();
        if (busyState == 10)
            retryPending = true;
        else notifyState(1);
        stateGuard.unlock();
    }

    /**
     * Decimal form of the accumulated billingFlags error bits.
     */
    String getErrorsText()
    {
        return String.valueOf(billingFlags);
    }

    /**
     * Swaps the double buffer under stateGuard: it returns the current batch and installs the
     * other one, reset. The returned object becomes the spare and is reset on the next call, so
     * read it before calling again.
     */
    ResultState takeResultState()
    {
        ResultState result;
        stateGuard.lock();
        result = currentState;
        spareState.reset();
        currentState = spareState;
        spareState = result;
        stateGuard.unlock();
        return result;
    }

    /**
     * Returns the shared slot array itself, and only once the purchases query succeeded.
     */
    TextComponent[] getPremiumProducts()
    {
        if (shuttingDown)
            return null;
        if (inappState == STATE_YES)
            return products;
        return null;
    }

    /**
     * Returns the same array, gated on the product-details fetch instead.
     */
    TextComponent[] getSubsProducts()
    {
        if (shuttingDown)
            return null;
        if (subsState == STATE_YES)
            return products;
        return null;
    }

    /**
     * Starts one worker that queries purchases (bit 1) and product details (bit 2).
     */
    void refreshAll()
    {
        startQuery(3);
    }

    /**
     * Starts a purchase worker for the slot with this speakerId. It needs no other worker running,
     * both queries successful and the slot neither purchased nor pending. True means the worker
     * started, not that the purchase succeeded.
     */
    boolean startPurchase(int id)
    {
        if (shuttingDown || busyState != STATE_NONE)
            return false;
        busyState = 20;
        pendingProduct = null;
        if (subsState != STATE_YES || inappState != STATE_YES)
            return false;
        BillingManager.ProductSlot product = findProduct(id);
        if (product == null || product.lineIndex != STATE_NONE)
            return false;
        pendingProduct = product;
        startThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Gives connection setup up to 4 s.
                if (waitForConnection(4000) > 0)
                {
                    // Blocks until the flow has been launched on the UI thread; the purchase
                    // outcome arrives later through onPurchasesUpdated.
                    int result = purchaseSku(pendingProduct);
                    if (result > 0)
                    {
                        if (shuttingDown)
                        {
                            finish();
                            return;
                        }
                        // publishResult moves busyState to 21 when it gets a result with bit
                        // 0x1000000; this loop waits for that, checking every 200 ms.
                        while (busyState == 20) {
                            sleepBriefly();
                            if (shuttingDown)
                            {
                                finish();
                                return;
                            }
                        }
                    }
                    else publishResult(16777220);
                    disconnectAsync();
                }
                else publishResult(16777220);
                finish();
            }

            // Resets the purchase state and worker slot so a new worker can start; runs on each
            // exit path of run.
            void finish()
            {
                pendingProduct = null;
                busyState = STATE_NONE;
                clearWorker();
            }
        });
        return true;
    }

    /**
     * Linear search by speakerId that returns null for unknown ids; for example, 20 gives slot 1.
     */
    private BillingManager.ProductSlot findProduct(int id)
    {
        for (BillingManager.ProductSlot product: products)
        {
            if (product.speakerId == id)
                return product;
        }
        return null;
    }

    /**
     * Double buffer swapped by takeResultState; currentState collects events under stateGuard.
     */
    private volatile BillingManager.ResultState spareState = new ResultState();
    private volatile BillingManager.ResultState currentState = new ResultState();
    final BillingManager.ResponseLock responseLock = new BillingManager.ResponseLock();
    /**
     * Guards currentState, retryPending and the busyState check in requestRefresh.
     */
    final SpinLock stateGuard = new SpinLock();

    /**
     * Error bits OR-ed in by setup, disconnect and query failures; read through getErrorsText.
     */
    volatile int billingFlags = 0;
    volatile BillingClient billingClient;
    /**
     * NONE before setup finishes or after a disconnect, YES after a successful setup, UNKNOWN
     * after a failed one.
     */
    private volatile int connectionState = STATE_NONE;
    /**
     * Stamped when an in-app query starts; refreshAfterDelay measures against it.
     */
    private long lastConnectTime = 0;
    /**
     * Set by a query task that found the client not ready; the setup callback runs one of the pair
     * and clears both.
     */
    private Runnable onConnected = null;
    private Runnable onFailed = null;

    /**
     * No client exists until a worker calls ensureClient.
     */
    BillingManager(MainActivity bind)
    {
        activity = bind;
    }

    /**
     * Callers hold responseLock, the same lock the setup callback uses to read and clear the pair;
     * a second call replaces the first pair.
     */
    final void setCallbacks(Runnable success, Runnable failure)
    {
        onConnected = success;
        onFailed = failure;
    }

    /**
     * The flag is set first so loops exit, then the worker is interrupted and joined for up to 10
     * s, then the disconnect is posted while activity is still set. With the flag set, runOnUi
     * returns after one poll, so the disconnect is not awaited.
     */
    void shutdown()
    {
        shuttingDown = true;
        stopWorker();
        disconnectAsync();
        activity = null;
    }

    /**
     * Clears the pause and wakes every thread blocked in waitIfPaused.
     */
    void resumeWaiters()
    {
        synchronized (pauseLock)
        {
            if (pauseLock.paused)
            {
                pauseLock.paused = false;
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Runs on the UI thread via ConnectTask. The client is built under responseLock, so threads
     * reading billingClient under the lock see null or the finished client. startConnection
     * reports back on the listener below.
     */
    final void connectClient()
    {
        synchronized (responseLock)
        {
            PendingPurchasesParams params =
                    PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build();
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases(params)
                    .build();
        }
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                synchronized (responseLock)
                {
                    int billingResponseCode = billingResult.getResponseCode();

                    // Success picks the API variant for this connection and runs a waiting query
                    // task's success callback.
                    if (billingResponseCode == BillingResponseCode.OK)
                    {
                        connectionState = STATE_YES;
                        if (billingClient != null)
                        {
                            // Use the product details API where the client supports it
                            if (billingClient != null
                                    && billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode()
                                    == BillingResponseCode.OK)
                            {
                                // The product-details variants of launch, fetch and purchase
                                // parsing apply from now on.
                                billingMode = BILLINGCLIENT_MODE_SUBS;
                            }
                            else billingMode = BILLINGCLIENT_MODE_INAPP;
                        }
                        if (!shuttingDown && onConnected != null)
                            onConnected.run();
                    }
                    else
                    {
                        // Failure codes map to error bits. SERVICE_TIMEOUT and NETWORK_ERROR share
                        // bit 1, and any code not listed sets 0x80.
                        switch (billingResponseCode) {
                            case BillingResponseCode.SERVICE_TIMEOUT:
                                billingFlags |= 1;
                                break;
                            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                                billingFlags |= 8;
                                break;
                            case BillingResponseCode.SERVICE_DISCONNECTED:
                                billingFlags |= 2;
                                break;
                            case BillingResponseCode.SERVICE_UNAVAILABLE:
                                billingFlags |= 4;
                                break;
                            case BillingResponseCode.BILLING_UNAVAILABLE:
                                billingFlags |= 0x10;
                                break;
                            case BillingResponseCode.DEVELOPER_ERROR:
                                billingFlags |= 0x20;
                                break;
                            case BillingResponseCode.ERROR:
                                billingFlags |= 0x40;
                                break;
                            case BillingResponseCode.NETWORK_ERROR:
                                billingFlags |= 1;
                                break;
                            default:
                                billingFlags |= 0x80;
                        }
                        connectionState = STATE_UNKNOWN;
                        if (!shuttingDown && onFailed != null)
                            onFailed.run();
                    }
                    // Cleared after either outcome, so a registered pair runs at most once.
                    onConnected = null;
                    onFailed = null;

                    // Notifies only when waitForConnection is actually waiting; it re-checks
                    // connectionState after waking.
                    if (responseLock.signalled)
                        responseLock.notifyAll();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                synchronized (responseLock)
                {
                    // Records the drop as bit 0x100 and marks the connection as not set up.
                    billingFlags |= 0x100;
                    connectionState = STATE_NONE;
                }
            }
        });
    }

    /**
     * Runs on the UI thread via DisconnectTask; nulling the client makes the next ensureClient
     * build a fresh one.
     */
    final void disconnectClient()
    {
        synchronized (responseLock)
        {
            if (billingClient != null)
            {
                billingClient.endConnection();
                billingClient = null;
                connectionState = BillingManager.STATE_NONE;
            }
        }
    }

    /**
     * Blocks the caller until the UI thread has run disconnectClient, unless it is interrupted or
     * shutting down.
     */
    private void disconnectAsync()
    {
        new BillingManager$DisconnectTask(this).runOnUi();
    }

    /**
     * Needs skuDetails from querySkuDetails; returns 1 if the flow launched, else -1.
     */
    private int launchLegacyFlow(BillingClient client, final ProductSlot product)
    {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(product.skuDetails)
                .build();
        BillingResult responseCode = client.launchBillingFlow(activity, flowParams);

        return responseCode.getResponseCode() == BillingResponseCode.OK ? 1 : -1;
    }

    /**
     * Launches a single-product flow from productDetails, with the same 1 or -1 result.
     */
    private int launchFlow(BillingClient client, final ProductSlot product)
    {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Arrays.asList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product.productDetails)
                        .build()
        );
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        BillingResult responseCode = client.launchBillingFlow(activity, flowParams);

        return responseCode.getResponseCode() == BillingResponseCode.OK ? 1 : -1;
    }

    /**
     * Returns 1 if the flow launched on the UI thread, and -1 if it failed, was interrupted or
     * shutdown began.
     */
    private int purchaseSku(ProductSlot product)
    {
        if (shuttingDown)
            return -1;
        return new BillingManager$PurchaseTask(this, product).execute();
    }

    /**
     * Stores the purchase outcome and raises bit 2. Both error codes passed here exceed 16777216
     * by less than that value, so they carry bit 0x1000000 and also end the purchase worker's
     * wait, as does a result naming the pending product.
     */
    private void publishResult(int flags)
    {
        stateGuard.lock();
        currentState.purchaseResult = flags;
        notifyState(2);
        if (busyState == 20 && (flags & 0x1000000) != 0)
            busyState = 21;
        stateGuard.unlock();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        if (shuttingDown)
            return;

        int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingResponseCode.OK)
        {
            int result = 0;
            if (purchases != null)
                result = processPurchases(billingClient, purchases, true);
            else result = 4;
            publishResult(result);
        }
        else if (responseCode == BillingResponseCode.USER_CANCELED)
            publishResult(16777221);
        else publishResult(16777220);
    }

    /**
     * The result has bit 1 if any known product is purchased and bit 2 if any is pending, plus
     * 0x1000000 when waitingForResult is set and the pending slot appears.
     */
    private int processPurchases(BillingClient client,
                                 List<Purchase> purchases,
                                 boolean waitingForResult)
    {
        if (billingMode == BILLINGCLIENT_MODE_INAPP)
            return processPurchasesInApp(client, purchases, waitingForResult);
        else return processPurchasesSubs(client, purchases, waitingForResult);
    }

    /**
     * Reads product ids through getSkus for SKU mode. Slots named by no purchase keep their
     * previous state and token.
     */
    private int processPurchasesInApp(BillingClient client,
                                      List<Purchase> purchases,
                                      boolean waitingForResult)
    {
        int result = 0;
        for (Purchase purchase: purchases)
        {
            int state = purchase.getPurchaseState();
            String token = purchase.getPurchaseToken();
            ArrayList<String> skus = purchase.getSkus();

            for (String sku: skus)
            {
                // Ids outside the three known products are ignored.
                int index = productIndex(sku);
                if (index < 0)
                    continue;

                if (state == Purchase.PurchaseState.PURCHASED)
                {
                    products[index].lineIndex = 1;
                    products[index].text = token;
                    result |= 1;
                }
                else if (state == Purchase.PurchaseState.PENDING)
                {
                    products[index].lineIndex = 2;
                    products[index].text = token;
                    result |= 2;
                }
                else
                {
                    // Any other purchase state clears ownership and the token.
                    products[index].lineIndex = 0;
                    products[index].text = null;
                }

                // 0x1000000 marks the product whose purchase flow is running
                if (waitingForResult)
                {
                    // For example, a purchased premium_2 while slot 1 is pendingProduct yields 1 |
                    // 0x1000000.
                    if (products[index] == pendingProduct)
                        result |= 0x1000000;
                }
            }

            if (state == Purchase.PurchaseState.PURCHASED)
            {
                // Unacknowledged purchases are acknowledged only when the client is ready;
                // otherwise none is sent on this pass.
                if (!purchase.isAcknowledged())
                {
                    if (client != null && client.isReady())
                    {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                        {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                            {
                                int billingResponseCode = billingResult.getResponseCode();
                            }
                        });
                    }
                }
            }
        }
        return result;
    }

    /**
     * Follows the same rules as processPurchasesInApp, but reads ids through getProducts for
     * product-details mode.
     */
    private int processPurchasesSubs(BillingClient client,
                                     List<Purchase> purchases,
                                     boolean waitingForResult)
    {
        int result = 0;
        for (Purchase purchase: purchases)
        {
            int state = purchase.getPurchaseState();
            String token = purchase.getPurchaseToken();
            List<String> skus = purchase.getProducts();
            for (String sku: skus)
            {
                int index = productIndex(sku);
                if (index < 0)
                    continue;

                if (state == Purchase.PurchaseState.PURCHASED)
                {
                    products[index].lineIndex = 1;
                    products[index].text = token;
                    result |= 1;
                }
                else if (state == Purchase.PurchaseState.PENDING)
                {
                    products[index].lineIndex = 2;
                    products[index].text = token;
                    result |= 2;
                }
                else
                {
                    products[index].lineIndex = 0;
                    products[index].text = null;
                }

                if (waitingForResult)
                {
                    if (products[index] == pendingProduct)
                        result |= 0x1000000;
                }
            }

            if (state == Purchase.PurchaseState.PURCHASED)
            {
                if (!purchase.isAcknowledged())
                {
                    if (client != null && client.isReady())
                    {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                        {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                            {
                                int billingResponseCode = billingResult.getResponseCode();
                            }
                        });
                    }
                }
            }
        }
        return result;
    }

    /**
     * Records the thread under threadGuard before starting it, so stopWorker can find it even if
     * it ends quickly; only the latest thread is kept.
     */
    private void startThread(Runnable worker)
    {
        threadGuard.lock();
        Thread thread = workerThread = new Thread(worker);
        threadGuard.unlock();
        thread.start();
    }

    /**
     * Each worker calls this as its last step.
     */
    private void clearWorker()
    {
        threadGuard.lock();
        workerThread = null;
        threadGuard.unlock();
    }

    /**
     * The interrupt wakes sleeps and waits, whose handlers end the worker loops; join then waits
     * up to 10 s.
     */
    private void stopWorker()
    {
        threadGuard.lock();
        Thread thread = workerThread;
        threadGuard.unlock();
        if (thread != null)
        {
            thread.interrupt();
            try
            {
                thread.join(10000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for owned one-time purchases. The listener updates slot states without the
     * pending-product bit and stores 1. It stores -1 with error bit 0x200 when no list comes back,
     * or 0x400 on an error code.
     */
    final void queryPurchases(BillingClient client, ResultHolder result)
    {
        PurchasesResponseListener listener = new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
            {
                if (billingResult.getResponseCode() == BillingResponseCode.OK)
                {
                    if (purchases != null)
                    {
                        processPurchases(client, purchases, false);
                        result.setResult(1);
                    }
                    else
                    {
                        billingFlags |= 0x200;
                        result.setResult(-1);
                    }
                }
                else
                {
                    billingFlags |= 0x400;
                    result.setResult(-1);
                }
            }
        };
        // Both branches query type inapp; the string overload is used in SKU mode.
        if (billingMode == BILLINGCLIENT_MODE_INAPP)
            client.queryPurchasesAsync("inapp", listener);
        else client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), listener);
    }

    /**
     * Fills prices and launch details through the API variant chosen at setup.
     */
    final void fetchProductDetails(BillingClient client, ResultHolder result)
    {
        if (billingMode == BILLINGCLIENT_MODE_INAPP)
            querySkuDetails(client, result);
        else queryProductDetails(client, result);
    }

    /**
     * Stores verifyResult and raises the notice bits; reconnectIfStale passes inappState and
     * refreshAfterDelay passes 0.
     */
    private void publishQueryResult(int result)
    {
        stateGuard.lock();
        currentState.verifyResult = result;
        notifyState(33554433);
        stateGuard.unlock();
    }

    /**
     * Polling form that returns 1 once details are loaded. It returns 0 while loading, or after
     * starting a details-only query that startQuery may refuse if another worker runs.
     */
    int checkSubs()
    {
        if (subsState == STATE_BUSY)
            return 0;
        if (subsState == STATE_YES)
            return 1;
        startQuery(2);
        return 0;
    }

    /**
     * The unlocked read is a fast path; the loop under the monitor re-checks the flag after each
     * wakeup.
     */
    void waitIfPaused() throws InterruptedException
    {
        if (pauseLock.paused)
        {
            synchronized (pauseLock)
            {
                while (pauseLock.paused)
                    pauseLock.wait();
            }
        }
    }

    /**
     * Makes sure a client exists, then waits up to maxWaitMs for the setup callback. It returns 1
     * only if setup succeeded; on failure or timeout it drops the client so the next attempt
     * starts fresh.
     */
    private int waitForConnection(int maxWaitMs)
    {
        if (shuttingDown)
            return -1;
        ensureClient();
        synchronized (responseLock)
        {
            // Checked under the same lock the setup callback uses, so a setup that already
            // finished is seen here and no notify is missed.
            if (connectionState == STATE_NONE)
            {
                try
                {
                    responseLock.signalled = true;
                    // wait releases responseLock, so onBillingSetupFinished can take it and
                    // notify.
                    responseLock.wait(maxWaitMs);
                    responseLock.signalled = false;
                }
                catch (InterruptedException e)
                {
                    responseLock.signalled = false;
                    disconnectAsync();
                    return -1;
                }
            }
        }
        if (shuttingDown || connectionState != STATE_YES)
        {
            disconnectAsync();
            return -1;
        }
        return 1;
    }

    private void sleepBriefly()
    {
        try
        {
            Thread.sleep(200);
        }
        catch (InterruptedException e) {}
    }

    /**
     * Single-attempt in-app purchases query with a 4 s connect limit; the outcome (1 or -1) goes
     * to publishQueryResult as verifyResult.
     */
    private boolean reconnectIfStale()
    {
        if (shuttingDown || busyState != STATE_NONE)
            return false;
        busyState = 11;
        lastConnectTime = AppHelper.getTimeMillis();
        inappState = STATE_BUSY;
        startThread(new Runnable()
        {
            public void run()
            {
                if (waitForConnection(4000) > 0)
                {
                    if (queryInApp() > 0)
                        inappState = STATE_YES;
                    else inappState = STATE_UNKNOWN;
                    disconnectAsync();
                }
                else inappState = STATE_UNKNOWN;
                busyState = STATE_NONE;
                if (!shuttingDown)
                    publishQueryResult(inappState);
                clearWorker();
            }
        });
        return true;
    }

    /**
     * The lock is released before runOnUi because connectClient takes responseLock on the UI
     * thread. Holding it while waiting here would block both threads.
     */
    private void ensureClient()
    {
        synchronized (responseLock)
        {
            if (billingClient != null)
                return;
        }
        new BillingManager$ConnectTask(this).runOnUi();
    }

    /**
     * Bit 1 queries owned purchases and retries until that succeeds, and bit 2 fetches product
     * details. Refuses while another worker runs.
     */
    private boolean startQuery(int flags)
    {
        if (shuttingDown || busyState != STATE_NONE)
            return false;
        busyState = 10;
        if ((flags&1) != 0)
        {
            lastConnectTime = AppHelper.getTimeMillis();
            inappState = STATE_BUSY;
        }
        if ((flags&2) != 0)
            subsState = STATE_BUSY;
        startThread(new Runnable()
        {
            public void run()
            {
                // Retries the in-app query with a growing delay until it succeeds
                for (int sleepTime = 2000; true; sleepTime = sleepTime < 30000 ?
                        sleepTime + 2000 :  30000)
                {
                    // Each attempt connects afresh with a 30 s limit, runs the selected queries
                    // and disconnects.
                    if (waitForConnection(30000) > 0)
                    {
                        if ((queryFlags&1) != 0)
                        {
                            if (queryInApp() > 0)
                                inappState = STATE_YES;
                            else inappState = STATE_UNKNOWN;
                        }
                        if ((queryFlags&2) != 0)
                        {
                            if (querySubs() > 0)
                                subsState = STATE_YES;
                            else subsState = STATE_UNKNOWN;
                        }
                        disconnectAsync();
                    }
                    else
                    {
                        if ((queryFlags&1) != 0)
                            inappState = STATE_UNKNOWN;
                        if ((queryFlags&2) != 0)
                            subsState = STATE_UNKNOWN;
                    }
                    if (shuttingDown)
                        break;
                    // Only a pending in-app query keeps looping, so a details-only run stops after
                    // one attempt. Delays go 2, 4, … 28 s, then stay at 30 s.
                    if ((queryFlags&1) == 0 || inappState >= STATE_YES)
                        break;
                    try
                    {
                        Thread.sleep(sleepTime);
                        // A paused loop waits here; an interrupt from stopWorker ends the loop.
                        waitIfPaused();
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }
                // busyState is cleared before stateGuard is taken. A requestRefresh after this
                // line notifies directly, and one before it set retryPending, handled below, so no
                // refresh is lost.
                busyState = STATE_NONE;
                stateGuard.lock();
                if (!shuttingDown)
                {
                    if (retryPending)
                    {
                        retryPending = false;
                        notifyState(1);
                    }
                }
                stateGuard.unlock();
                clearWorker();
            }
            // Copies flags when the Runnable is constructed, before the thread runs.
            final int queryFlags = flags;
        });
        return true;
    }

    /**
     * Returns 1 on success, -1 otherwise. A 0 from execute means the connect countdown expired, so
     * bit 2048 records it and the callbacks are cleared, keeping a late setup from running this
     * task's callbacks.
     */
    private int queryInApp()
    {
        if (shuttingDown)
            return -1;
        int processed = new BillingManager$InAppQueryTask(this).execute();
        if (processed <= 0)
        {
            if (processed == 0)
            {
                synchronized (responseLock)
                {
                    billingFlags |= 2048;
                    clearCallbacks();
                }
            }
            return -1;
        }
        return shuttingDown ? -1 : 1;
    }

    /**
     * Returns execute's value (1, 0 or -1); startQuery counts only 1 as success.
     */
    private int querySubs()
    {
        if (shuttingDown)
            return -1;
        int processed = new BillingManager$SubsQueryTask(this).execute();
        if (processed == 0)
        {
            synchronized (responseLock)
            {
                clearCallbacks();
            }
        }
        return processed;
    }

    /**
     * Callers hold responseLock.
     */
    private void clearCallbacks()
    {
        onConnected = null;
        onFailed = null;
    }

    /**
     * Picks the launch variant that matches the details fetched in the same mode.
     */
    final int launchBillingFlow(BillingClient client, final ProductSlot product)
    {
        if (billingMode == BILLINGCLIENT_MODE_INAPP)
            return launchLegacyFlow(client, product);
        else return launchFlow(client, product);
    }

    /**
     * Fetches SKU details for the three products and fills each slot's price. It stores 1 only if
     * all three slots now hold details, counting any kept from earlier fetches.
     */
    private void querySkuDetails(BillingClient client, ResultHolder result)
    {
        List<String> skuList = new ArrayList<>();
        skuList.add("premium_1");
        skuList.add("premium_2");
        skuList.add("premium_1_up_2");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        client.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                if (billingResult.getResponseCode() != BillingResponseCode.OK || skuDetailsList == null)
                {
                    result.setResult(-1);
                    return;
                }
                for (SkuDetails skuDetails : skuDetailsList)
                {
                    String sku = skuDetails.getSku();
                    int index = productIndex(sku);
                    if (index >= 0)
                    {
                        products[index].skuDetails = skuDetails;
                        products[index].text2 = skuDetails.getPrice();
                    }
                }
                boolean ready = true;
                for (int i = 0; i < 3; i++)
                {
                    if (products[i].skuDetails == null)
                    {
                        ready = false;
                        break;
                    }
                }
                if (!ready)
                    result.setResult(-1);
                else result.setResult(1);
            }
        });
    }

    /**
     * Product-details counterpart of querySkuDetails; the price comes from the one-time purchase
     * offer.
     */
    private void queryProductDetails(BillingClient client, ResultHolder result)
    {
        List<QueryProductDetailsParams.Product> productList = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("premium_1")
                        .setProductType("inapp")
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("premium_2")
                        .setProductType("inapp")
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("premium_1_up_2")
                        .setProductType("inapp")
                        .build());
        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        client.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener()
        {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
            {
                if (billingResult.getResponseCode() != BillingResponseCode.OK || productDetailsList == null)
                {
                    result.setResult(-1);
                    return;
                }
                for (ProductDetails productDetails: productDetailsList)
                {
                    String sku = productDetails.getProductId();
                    int index = productIndex(sku);
                    if (index >= 0)
                    {
                        products[index].productDetails = productDetails;
                        products[index].text2 = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    }
                }
                boolean ready = true;
                for (int i = 0; i < 3; i++)
                {
                    if (products[i].productDetails == null)
                    {
                        ready = false;
                        break;
                    }
                }
                if (!ready)
                    result.setResult(-1);
                else result.setResult(1);
            }
        });
    }

    /**
     * Fixed mapping from product id to slot index; the order must match the products array.
     */
    private int productIndex(String sku)
    {
        if (sku.equals("premium_1"))
            return 0;
        if (sku.equals("premium_2"))
            return 1;
        if (sku.equals("premium_1_up_2"))
            return 2;
        return -1;
    }

    /**
     * Caller holds stateGuard. It sets the bits and calls chooseSlot only if none of them is set
     * yet, so repeated events before the next takeResultState give one call. A mask with any bit
     * already set is skipped whole; bit 1 from requestRefresh blocks publishQueryResult's odd
     * mask.
     */
    private void notifyState(int flags)
    {
        if ((currentState.flags&flags) == 0)
        {
            currentState.flags |= flags;
            Game game = Game.getInstance();
            if (game != null)
                game.chooseSlot();
        }
    }

    /**
     * Target of runOnUiThread and of launchBillingFlow; nulled by shutdown.
     */
    private volatile MainActivity activity;

    /**
     * SKU-based mode, the default until a setup reports product-details support.
     */
    final static int BILLINGCLIENT_MODE_INAPP = 1;
    final static int BILLINGCLIENT_MODE_SUBS = 2;
}
