/*
 * Renders the settings page, which holds a subscription offer driven by a billing state machine, a
 * switch for bypassing the network check and a slider for the retry interval. Preferences are read
 * from view model flows and written back through its change callbacks. Billing works the other
 * way: each emitted contract state is mapped onto local flags in the composable body, sometimes
 * with a follow-up command, and the state is then passed to consume. Those flags decide whether
 * the offer, the progress bar and the two result dialogs appear. Billing is torn down with
 * DestroyBilling when the screen leaves composition.
 */
package com.dorsara.player.screen

import android.app.Activity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorsara.player.R
import com.dorsara.player.model.SettingsContract
import com.dorsara.player.model.SettingsViewModel
import kotlin.math.roundToInt

/**
 * Horizontal inset shared by the promo text, the preference row and the slider.
 */
private val PADDING = 16.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    navigateToStreamList: () -> Unit,
    navigateToVideoWall: () -> Unit
) {

    // The defaults show until the flows first emit: the switch is off and the retry interval is 0,
    // which displays the disabled message.
    val bypassNetworkCheck by viewModel.bypassNetworkCheck.collectAsStateWithLifecycle(false)
    val retryInterval by viewModel.retryInterval.collectAsStateWithLifecycle(0)

    // These billing flags live only in this composition. They survive recomposition but not
    // leaving the screen, and they are set from uiState below.
    var showSubscribeOffer by remember { mutableStateOf(false) }
    var price by remember { mutableStateOf("") }
    var canSubscribe by remember { mutableStateOf(false) }
    var showBillingErrorDialog by remember { mutableStateOf(false) }
    var showPurchaseCompleteDialog by remember { mutableStateOf(false) }
    var isPurchaseProcessing by remember { mutableStateOf(false) }

    // The when block below runs on every recomposition, so each branch reacts to whatever state is
    // current at that moment.
    val uiState by viewModel.state.collectAsStateWithLifecycle(viewModel.createInitialState())

    when (val state = uiState) {
        is SettingsContract.State.StartPurchaseFlow -> {
            // LocalContext.current can be read here because the when runs in composable scope.
            viewModel.accept(SettingsContract.Command.StartPurchaseFlow(LocalContext.current))
        }

        is SettingsContract.State.ShowPurchaseOffer -> {
            // An offer both shows the promo and enables the button. AcknowledgePurchase later
            // disables the button but leaves the offer visible, with the progress bar, until a
            // result state arrives.
            price = state.price
            canSubscribe = true
            showSubscribeOffer = true
        }

        is SettingsContract.State.AcknowledgePurchase -> {
            canSubscribe = false
            isPurchaseProcessing = true
        }

        is SettingsContract.State.BillingError -> {
            // Error and success both hide the offer and stop progress, then open their own dialog.
            showSubscribeOffer = false
            isPurchaseProcessing = false
            showBillingErrorDialog = true
        }

        is SettingsContract.State.Purchased -> {
            showSubscribeOffer = false
            isPurchaseProcessing = false
            showPurchaseCompleteDialog = true
        }

        is SettingsContract.State.Cancelled -> {
            // A cancelled purchase hides the offer and immediately issues StartPurchaseFlow again.
            showSubscribeOffer = false
            viewModel.accept(SettingsContract.Command.StartPurchaseFlow(LocalContext.current))
        }

        is SettingsContract.State.AlreadyOwned -> {
            // When the item is already owned, the offer is hidden and progress is shown while
            // RestorePurchases runs. The Restored state later clears the progress.
            showSubscribeOffer = false
            isPurchaseProcessing = true
            viewModel.accept(SettingsContract.Command.RestorePurchases(LocalContext.current))
        }

        is SettingsContract.State.Restored -> {
            isPurchaseProcessing = false
        }

        else -> {}
    }

    // Runs after every pass through the when, with the same state that was just handled.
    viewModel.consume(uiState)

    // Because the effect is keyed on the view model, the dispose block also runs if a different
    // view model instance is passed in, not only when the screen leaves composition.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.accept(SettingsContract.Command.DestroyBilling)
        }
    }

    // Both dialogs close through the OK button or a dismiss request, and each resets only its own
    // flag.
    AnimatedVisibility(showPurchaseCompleteDialog) {
        AlertDialog(
            onDismissRequest = { showPurchaseCompleteDialog = false },
            confirmButton = {
                TextButton(onClick = { showPurchaseCompleteDialog = false }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text("Purchase complete") },
            text = { Text("Thank you for your purchase") }
        )
    }

    AnimatedVisibility(showBillingErrorDialog) {
        AlertDialog(
            onDismissRequest = { showBillingErrorDialog = false },
            confirmButton = {
                TextButton(onClick = { showBillingErrorDialog = false }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            text = { Text("Billing error") }
        )
    }

    // The Settings tab gets an empty callback because this screen is already showing.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Settings") })
        },
        bottomBar = {
            BottomBar(
                navigateToStreamList = navigateToStreamList,
                navigateToSettings = {},
                navigateToVideoWall = navigateToVideoWall,
                selected = BottomBarItem.Settings
            )
        }
    ) { innerPadding ->
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .padding(innerPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The bar is indeterminate because no progress value is passed.
            if (isPurchaseProcessing) {
                LinearProgressIndicator()
            }
            if (showSubscribeOffer) {
                Text(
                    stringResource(R.string.subscription_promo, price),
                    modifier = Modifier.padding(PADDING)
                )
                // The cast requires the composition to be hosted in an Activity context, since any
                // other context type throws ClassCastException. The activity is captured here and
                // handed to MakePurchase on click.
                val activity = LocalContext.current as Activity
                Button(
                    {
                        viewModel.accept(SettingsContract.Command.MakePurchase(activity))
                    }, enabled = canSubscribe
                ) {
                    Text("Subscribe")
                }
            }
            Row(
                modifier = Modifier.padding(horizontal = PADDING),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(stringResource(id = R.string.pref_check_network))
                Spacer(modifier = Modifier.weight(1f))
                Switch(
                    checked = bypassNetworkCheck,
                    onCheckedChange = viewModel::onBypassNetworkCheckChange
                )
            }

            // The interval is formatted into the string, so 15 gives pref_retry with 15, while 0
            // switches to pref_retry_disabled.
            val message = if (retryInterval > 0) {
                stringResource(id = R.string.pref_retry, retryInterval)
            } else {
                stringResource(id = R.string.pref_retry_disabled)
            }
            Text(message)

            // A range of 0 to 60 with 59 steps gives 61 stops, one per whole number. roundToInt
            // turns float drift at a stop into that integer, so 14.9999 becomes 15.
            Slider(
                value = retryInterval.toFloat(),
                onValueChange = { viewModel.onRetryIntervalChange(it.roundToInt()) },
                modifier = Modifier.padding(horizontal = PADDING),
                valueRange = 0f..60f,
                steps = 59
            )
        }
    }
}
