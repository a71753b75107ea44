/*
 * Shows an about page made of a top app bar and a bundled HTML page. The bar's back arrow calls
 * the supplied popBackStack. Below the bar, a locked-down WebView shows a raw resource, and which
 * resource it shows depends on the build type. The WebView's client catches every link: an
 * about-version link flips a remembered flag, and any other link goes out as an ACTION_VIEW
 * intent. That flag decides whether a 200 dp spacer is drawn under the page. The spacer is visible
 * at first, and each about-version tap hides or restores it.
 */
package com.dorsara.player.screen

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dorsara.player.BuildConfig
import com.dorsara.player.R
import com.dorsara.player.theme.AppTheme

/**
 * The opt-in is needed because the Material3 TopAppBar is experimental; popBackStack runs once for
 * each tap on the arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(popBackStack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(id = R.string.title_about)) },
                navigationIcon = {
                    IconButton(
                        onClick = { popBackStack() }
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_arrow_left),
                            contentDescription = "Navigate Up"
                        )
                    }
                },
                actions = {
                }
            )
        }
    ) { innerPadding ->
        val webEmpty = remember { mutableStateOf(true) }

        // The Scaffold's innerPadding keeps the WebView and the optional spacer below the top bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(innerPadding)
        ) {
            // Static, non-interactive WebView showing the bundled about page
            AndroidView(
                modifier = Modifier.padding(all = 12.dp),
                factory = { context ->
                    val resid = if (BuildConfig.DEBUG) {
                        // BuildConfig.DEBUG is fixed when the app is built, so debug builds always
                        // show this page and release builds always show the other one.
                        R.raw.about_fullack
                    } else {
                        R.raw.about
                    }
                    val input = context.resources.openRawResource(resid)
                    val bytes = input.readBytes()
                    val html = String(bytes)

                    input.close()
                    WebView(context).apply {
                        setBackgroundColor(Color.Transparent.toArgb())
                        // Turns off every WebView feature this static page does not use: scripts,
                        // DOM storage, zoom controls, popups, initial focus, file and content
                        // URLs, and geolocation.
                        with (settings) {
                            javaScriptEnabled = false
                            builtInZoomControls = false
                            displayZoomControls = false
                            domStorageEnabled = false
                            javaScriptCanOpenWindowsAutomatically = false
                            setNeedInitialFocus(false)
                            setSupportMultipleWindows(false)
                            allowFileAccess = false
                            allowContentAccess = false
                            allowFileAccessFromFileURLs = false
                            allowUniversalAccessFromFileURLs = false
                            setGeolocationEnabled(false)
                        }
                        setWebViewClient(object: WebViewClient() {
                            // Because this method always returns true, the WebView never navigates
                            // by itself, so the bundled HTML stays on screen no matter which link
                            // is tapped.
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                // The "about-version" scheme toggles the spacer below; other links open externally
                                val isAboutVersion = request.url.scheme.equals("about-version")

                                if (isAboutVersion) {
                                    // webEmpty is Compose state, so flipping it recomposes the
                                    // Column, which then adds or removes the spacer.
                                    webEmpty.value = !webEmpty.value
                                } else {
                                    val intent = Intent(
                                        Intent.ACTION_VIEW,
                                        request.url
                                    )

                                    // If no installed app handles the URL, startActivity throws.
                                    // Catching that exception ignores the tap instead of crashing
                                    // the screen.
                                    try {
                                        context.startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        // No installed app can open the link
                                    }
                                }
                                return true
                            }

                            override fun onReceivedError(
                                view: WebView,
                                errorCode: Int,
                                description: String?,
                                failingUrl: String?
                            ) {
                                // The error description, which may be null, is shown after a fixed
                                // prefix in a short toast.
                                Toast.makeText(
                                    context,
                                    "Oh no! $description",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                        })
                        // A null encoding means the HTML is not treated as base64; the HTML itself
                        // was decoded from the resource bytes with the platform default charset.
                        loadData(html,"text/html", null)
                    }

                },
                update = {}
            )
            // The factory runs only once and the update block is empty, so changing this flag
            // toggles only the spacer and never reloads the WebView.
            if (webEmpty.value) {
                Spacer(modifier = Modifier.fillMaxWidth().height(200.dp))
            }
        }
    }
}

/**
 * Previews the screen inside the app theme with a back action that does nothing.
 */
@SuppressLint("FlowOperatorInvokedInComposition")
@Preview(showSystemUi = true)
@Composable
private fun DefaultPreview() {
    AppTheme {
        AboutScreen(popBackStack = {})
    }
}

@Composable
fun MyDivider() {
    // The 20 dp padding above and below the line adds 40 dp of vertical room.
    Divider(
        modifier = Modifier.padding(vertical = 20.dp)
    )
}
@Composable
fun MySpacer() {
    // A Spacer has no size of its own, so 12 dp of padding on top and bottom gives it a height of
    // 24 dp and a width of zero.
    Spacer(modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp))
}
