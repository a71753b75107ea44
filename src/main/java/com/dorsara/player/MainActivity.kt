package com.dorsara.player

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dorsara.player.screen.AboutScreen
import com.dorsara.player.screen.ExoScreen
import com.dorsara.player.screen.StreamsScreen
import com.dorsara.player.theme.AppTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(androidx.activity.ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = "streams") {
                    composable("streams") {
                        StreamsScreen(
                            viewModel = hiltViewModel(),
                            navigateToExo = { uri, type, drm, license ->
                                navController.navigate("exo?uri=$uri&type=$type&drm=$drm&license=$license")
                            },
                            navigateToLocalPlayer = { id -> navController.navigate("local_player/$id") },
                            navigateToEditor = { id -> navController.navigate("editor/$id") },
                            navigateToSettings = { navController.navigate("settings") },
                            navigateToVideoWall = { navController.navigate("video_walls") },
                            showAbout = { navController.navigate("about") },
                        )
                    }
                    // Navigation decodes the query values once, which undoes play()'s URL-encoding.
                    composable(
                        "exo?uri={uri}&type={type}&drm={drm}&license={license}",
                        arguments = listOf(
                            navArgument("uri") { type = NavType.StringType },
                            navArgument("type") { type = NavType.IntType },
                            navArgument("drm") { type = NavType.IntType },
                            navArgument("license") { type = NavType.StringType; defaultValue = "" },
                        )
                    ) { entry ->
                        val args = entry.arguments!!
                        ExoScreen(
                            uri = args.getString("uri")!!,
                            sourceType = args.getInt("type"),
                            drmType = args.getInt("drm"),
                            licenseUri = args.getString("license") ?: "",
                        )
                    }
                    composable("about") {
                        AboutScreen(popBackStack = { navController.popBackStack() })
                    }
                }
            }
        }
    }
}
