/*
 * Drives a Google Play subscription purchase and restore for the settings screen, and saves two
 * user preferences through the base view model. The purchase path runs in order: the
 * StartPurchaseFlow command opens a BillingClient, a successful setup queries details for the one
 * product id, and the matching offer becomes billingFlowParams plus a price sent as
 * ShowPurchaseOffer. MakePurchase then launches the Play flow, and onPurchasesUpdated stores the
 * result in ObjectBox and acknowledges new purchases. The billingClient, billingFlowParams and
 * restorePurchases fields carry this state between calls, and billing callbacks report back by
 * posting a State on the main dispatcher. Each emitted state is one-shot: consume resets it to
 * Nothing.
 */
package com.dorsara.player.model

import android.app.Activity
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.dorsara.player.ObjectBox
import com.dorsara.player.billing.RestorePurchases
import com.dorsara.player.billing.Subscription
import com.dorsara.player.billing.getProductId
import com.dorsara.player.billing.isSubscribed
import com.dorsara.player.billing.purchaseForProduct
import com.dorsara.player.billing.setFrom
import com.dorsara.player.datastore.DataStoreRepository
import com.dorsara.player.model.SettingsContract.Command
import com.dorsara.player.model.SettingsContract.State
import com.dorsara.player.preferences.UserPrefs
import dagger.hilt.android.lifecycle.HiltViewModel
import timber.log.Timber
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class SettingsViewModel @Inject constructor(
    dataStore: DataStoreRepository
) : BaseViewModel<Command, State>(dataStore) {

    /**
     * Created anew for each purchase flow and set back to null whenever a flow ends, so null means
     * no connection is open and calls made through it do nothing.
     */
    private var billingClient: BillingClient?       = null
    /**
     * Set only after product details arrive with a matching offer, and MakePurchase reports a
     * billing error while it is still null. Nothing in this class clears it, so a later
     * MakePurchase can reuse params from an earlier flow.
     */
    private var billingFlowParams: BillingFlowParams? = null
    /**
     * Kept so that a new restore or DestroyBilling can end the previous restore connection.
     */
    private var restorePurchases: RestorePurchases?   = null

    /**
     * Both flows are read from UserPrefs and written through the two change methods at the end of
     * the class.
     */
    val bypassNetworkCheck: StateFlow<Boolean> = UserPrefs.bypassNetworkCheck.toStateFlow()
    val retryInterval: StateFlow<Int> = UserPrefs.retryInterval.toStateFlow()

    /**
     * The single subscription product id that is queried from Play and matched against both
     * product details and purchases.
     */
    private val productId                         = getProductId()

    /**
     * Runs once when the view model is created; the subscription check runs on the IO dispatcher
     * and only the state write moves back to Main.
     */
    init {
        // offer a purchase when there is no active subscription
        viewModelScope.launch(Dispatchers.IO) {
            if (!isSubscribed()) {
                withContext(Dispatchers.Main) {
                    _state.value = State.StartPurchaseFlow
                }
            }
        }
    }

    /**
     * Called from onPurchasesUpdated for a purchase that is purchased but not yet acknowledged. On
     * an OK answer it marks every stored Subscription with the same token as acknowledged and
     * emits Purchased for each one, so if none match, no Purchased state follows. Either way the
     * callback closes the billing connection, which is why onPurchasesUpdated leaves it open while
     * this is pending.
     */
    private fun acknowledgePurchase(purchaseToken: String) {
        // Acknowledge the purchase.
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

        billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            log("onAcknowledgePurchaseResponse", billingResult)

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Grant entitlement to the user.
                val box = ObjectBox.boxStore.boxFor(Subscription::class.java)
                // The whole box is loaded and then filtered by token in memory.
                box.query().build().find().forEach { subscription ->
                    if (subscription.purchaseToken == purchaseToken) {
                        subscription.acknowledged = true
                        box.put(subscription)

                        Timber.d("acknowledgePurchase")

                        viewModelScope.launch(Dispatchers.Main) {
                            _state.value = State.Purchased
                        }
                    }
                }
            } else onBillingError()

            // end billing
            billingClient?.endConnection()
            billingClient    = null
        }
    }

    /**
     * When billingClient is null the call does nothing and emits no state. The purchase outcome
     * does not return here; it arrives through the listener set in startNewPurchaseFlow, which is
     * onPurchasesUpdated.
     */
    private fun launchBillingFlow(activity: Activity, billingFlowParams: BillingFlowParams) {
        billingClient?.let { client ->
            if (!client.isReady) {
                Timber.e("billingClient not Ready")
                onBillingError()
                return
            }
            val result = client.launchBillingFlow(activity, billingFlowParams)
            log("launchBillingFlow", result)
        }
    }

    /**
     * Writes one debug line per billing callback: the tag, the numeric response code and the
     * library's debug message.
     */
    private fun log(tag: String, billingResult: BillingResult) {
        val code = billingResult.responseCode
        val msg = billingResult.debugMessage
        Timber.d("$tag: BillingResponse $code $msg")
    }

    /**
     * Shared failure path for every billing step; the state write is posted to Main because
     * billing callbacks call this too.
     */
    private fun onBillingError() {
        viewModelScope.launch(Dispatchers.Main) {
            _state.value = State.BillingError
        }
    }

    /**
     * Turns the queried details into purchase parameters. Three cases end in BillingError: a
     * non-OK response, an empty list, or no entry with productId that has at least one
     * subscription offer.
     */
    private fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: MutableList<ProductDetails>
    ) {
        log("onProductDetailsResponse", billingResult)
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            onBillingError()
            return
        }

        if (productDetailsList.isEmpty()) {
            Timber.e("productDetailsList isEmpty")
            onBillingError()
            return
        }

        val productDetailsParamsList =
            mutableListOf<BillingFlowParams.ProductDetailsParams>()

        var formattedPrice = ""

        productDetailsList.forEach { productDetails ->
            Timber.d(productDetails.toString())
            if (productDetails.productId == productId) {
                //получаем актуальную цену из Google Play.
                productDetails.subscriptionOfferDetails?.let { sub ->
                    if (sub.isNotEmpty()) {
                        // Only the first offer of the product is used, and its offer token is
                        // needed to buy the subscription.
                        val offerToken =
                            sub[0].offerToken
                        productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                // you need to get this offerToken from the product details object
                                .setOfferToken(offerToken)
                                .build()
                        )
                        // The price shown comes from the first pricing phase of that first offer;
                        // if several entries match, all are added to the params but the price from
                        // the last one processed wins.
                        formattedPrice = sub[0].pricingPhases.pricingPhaseList[0].formattedPrice
                    }
                }
            }
        }

        if (productDetailsParamsList.isEmpty()) {
            Timber.e("productDetailsParamsList isEmpty")
            onBillingError()
            return
        }

        billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // After this state the params are ready, so MakePurchase can launch the flow.
        viewModelScope.launch(Dispatchers.Main) {
            _state.value = State.ShowPurchaseOffer(formattedPrice)
        }
    }

    /**
     * On OK it saves or updates a Subscription for every purchase that includes productId, and
     * acknowledges the purchase when it is purchased but not yet acknowledged. It emits
     * AcknowledgePurchase even for purchases that were already acknowledged.
     */
    private fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: List<Purchase>?) {
        // Stays true unless an acknowledgement starts, because acknowledgePurchase closes the
        // connection in its own callback; closing here too would end the connection before that
        // answer arrives.
        var needDisconnect = true
        log("onPurchasesUpdated", billingResult)
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null list with an OK code skips this block and only disconnects.
                purchaseList?.apply {
                    val box = ObjectBox.boxStore.boxFor(Subscription::class.java)
                    // Subscription rows are loaded once, before the loop, and reused to look up
                    // every purchase.
                    val allPurchase = box.query().build().find()

                    this.forEach { purchase ->
                        for (product in purchase.products) {
                            Timber.d(product)

                            if (product == productId) {
                                var subscription = purchaseForProduct(allPurchase, product)
                                setFrom(subscription, purchase, product)
                                // will also write subscriptions to DB
                                box.put(subscription)

                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                    !purchase.isAcknowledged
                                ) {
                                    // acknowledge purchase
                                    acknowledgePurchase(purchase.purchaseToken)
                                    needDisconnect = false
                                }
                                viewModelScope.launch(Dispatchers.Main) {
                                    _state.value = State.AcknowledgePurchase
                                }
                                // Stops at the first matching product of this purchase, so one
                                // purchase yields at most one stored row and one state.
                                break
                            }
                        }
                    }
                }
            }
            // A cancelled purchase ends the connection here at once; the shared disconnect below
            // then finds the client already null.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // end billing
                billingClient?.endConnection()
                billingClient = null

                viewModelScope.launch(Dispatchers.Main) {
                    _state.value = State.Cancelled
                }
            }
            // Storage is left untouched, and the connection is closed by the shared code below.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {

                viewModelScope.launch(Dispatchers.Main) {
                    _state.value = State.AlreadyOwned
                }
            }
            else -> onBillingError()
        }
        // no purchase is being acknowledged, can disconnect
        if (needDisconnect) {
            billingClient?.endConnection()
            billingClient    = null
        }
    }

    /**
     * Queries exactly one product, productId, as a subscription, so the loop runs once; the answer
     * goes to onProductDetailsResponse.
     */
    private fun queryProductDetails() {
        val productList = listOf(productId)
        val productDetails = mutableListOf<QueryProductDetailsParams.Product>()
        productList.forEach { product ->
            val item = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(product)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            productDetails.add(item)
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productDetails)
            .build()

        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) {
                billingResult: BillingResult,
                productDetailsList: MutableList<ProductDetails> ->
            onProductDetailsResponse(billingResult, productDetailsList)
        }
    }

    /**
     * First step of the purchase path. The previous client is ended before it is replaced so that
     * an earlier connection is not left open, and pending purchases are enabled on the builder.
     */
    private fun startNewPurchaseFlow(activity: Context) {
        // end previous billing connection if any
        billingClient?.endConnection()

        // start new billing connection
        billingClient = BillingClient.newBuilder(activity)
            .setListener { billingResult, purchaseList ->
                onPurchasesUpdated(billingResult, purchaseList)
            }
            .enablePendingPurchases()
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                log("onBillingSetupFinished", billingResult)
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    queryProductDetails()
                } else onBillingError()
            }

            // A connection lost during a flow also shows as BillingError; no reconnect is
            // attempted.
            override fun onBillingServiceDisconnected() {
                onBillingError()
            }
        })
    }

    /**
     * Every event, whatever its kind, is cleared back to Nothing so that it is handled only once.
     */
    override fun consume(event: State) {
        _state.value = State.Nothing
    }

    override fun createInitialState(): State = State.Nothing

    override fun handleCommand(command: Command) {
        when (command) {
            is Command.StartPurchaseFlow -> {
                startNewPurchaseFlow(command.context)
            }

            is Command.MakePurchase -> {
                if (billingFlowParams == null) {
                    onBillingError()
                } else {
                    launchBillingFlow(command.activity, billingFlowParams!!)
                }
            }

            is Command.RestorePurchases -> {
                // Any restore still running is ended first, and the new helper is stored in the
                // field before startFlow so that DestroyBilling can end it.
                restorePurchases?.endConnection()
                val restorePurchases = RestorePurchases()
                this.restorePurchases = restorePurchases
                restorePurchases.startFlow(
                    command.context,
                    object : RestorePurchases.OnRestorePurchasesResponseListener {
                        // The count reported by the helper is passed to the UI unchanged as
                        // Restored.
                        override fun onRestorePurchasesResponse(productsRestored: Int) {
                            viewModelScope.launch(Dispatchers.Main) {
                                _state.value = State.Restored(
                                    productsRestored
                                )
                            }
                        }
                    }
                )
            }

            is Command.DestroyBilling -> {
                // end billing
                billingClient?.endConnection()
                // Tears down both the purchase and the restore connections; billing then needs a
                // new StartPurchaseFlow or RestorePurchases command.
                billingClient    = null
                restorePurchases?.endConnection()
                restorePurchases = null
            }
        }
    }

    /**
     * Saves the value under UserPrefs.bypassNetworkCheck, the same preference that backs the
     * bypassNetworkCheck flow.
     */
    fun onBypassNetworkCheckChange(value: Boolean) {
        saveBoolean(UserPrefs.bypassNetworkCheck, value)
    }

    /**
     * Saves the value under UserPrefs.retryInterval, the same preference that backs the
     * retryInterval flow.
     */
    fun onRetryIntervalChange(value: Int) {
        saveInt(UserPrefs.retryInterval, value)
    }
}
