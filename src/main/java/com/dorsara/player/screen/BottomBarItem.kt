/*
 * A closed set of three bottom-bar destinations, each a singleton data object, so a when over them
 * can be exhaustive.
 */
package com.dorsara.player.screen

sealed class BottomBarItem {
    data object VideoWall: BottomBarItem()
    data object StreamList: BottomBarItem()
    data object Settings: BottomBarItem()
}
