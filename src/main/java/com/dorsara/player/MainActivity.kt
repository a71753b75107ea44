package com.dorsara.player

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.dorsara.player.screen.AboutScreen
import com.dorsara.player.screen.ExoScreen
import com.dorsara.player.screen.LocalPlayerScreen
import com.dorsara.player.screen.PlayerScreen
import com.dorsara.player.screen.SettingsScreen
import com.dorsara.player.screen.StreamsScreen
import com.dorsara.player.screen.VideoWallEditorScreen
import com.dorsara.player.screen.VideoWallListScreen
import com.dorsara.player.screen.VideoWallPlayerScreen
import com.dorsara.player.screen.WizardScreen
import com.dorsara.player.theme.AppTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(androidx.activity.ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A VIEW intent with a stream uri of a scheme the player plays opens the stream-uri player.
        val streamUri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data
            ?.takeIf { it.scheme?.lowercase() in STREAM_URI_SCHEMES }?.toString()
        setContent {
            AppTheme {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = if (streamUri != null) "player" else "streams") {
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
                    composable("editor/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) {
                        WizardScreen(hiltViewModel(), popBackStack = { navController.popBackStack() })
                    }
                    composable(
                        "local_player/{id}",
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                        deepLinks = listOf(navDeepLink { uriPattern = "streamplayer://player.example/play/{id}" })
                    ) {
                        LocalPlayerScreen(hiltViewModel(), popBackStack = { navController.popBackStack() })
                    }
                    composable("player") {
                        PlayerScreen(streamUri ?: "")
                    }
                    composable("settings") {
                        SettingsScreen(
                            hiltViewModel(),
                            navigateToStreamList = { navController.popBackStack("streams", false) },
                            navigateToVideoWall = { navController.navigate("video_walls") { popUpTo("streams") } },
                        )
                    }
                    composable("video_walls") {
                        VideoWallListScreen(
                            hiltViewModel(),
                            navigateToEditor = { id -> navController.navigate("video_wall_editor/$id") },
                            navigateToPlayer = { id -> navController.navigate("video_wall_player/$id") },
                            navigateToSettings = { navController.navigate("settings") { popUpTo("streams") } },
                            navigateToStreamList = { navController.popBackStack("streams", false) },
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
                    composable(
                        "video_wall_editor/{id}",
                        arguments = listOf(navArgument("id") { type = NavType.LongType })
                    ) {
                        VideoWallEditorScreen(hiltViewModel(), popBackStack = { navController.popBackStack() })
                    }
                    composable(
                        "video_wall_player/{id}",
                        arguments = listOf(navArgument("id") { type = NavType.LongType })
                    ) {
                        VideoWallPlayerScreen(it.arguments?.getLong("id") ?: 0L)
                    }
                    composable("about") {
                        AboutScreen(popBackStack = { navController.popBackStack() })
                    }
                }
            }
        }
    }

    companion object {
        val STREAM_URI_SCHEMES = setOf("sldp", "sldps", "ws", "wss", "rtmp", "rtmps", "srt")
    }
}
