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
import com.dorsara.player.screen.SettingsScreen
import com.dorsara.player.screen.StreamsScreen
import com.dorsara.player.screen.VideoWallEditorScreen
import com.dorsara.player.screen.VideoWallListScreen
import com.dorsara.player.screen.VideoWallPlayerScreen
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
}
