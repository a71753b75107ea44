/*
 * Opens the editor with the fixed id 0 rather than a stream's id.
 */
package com.dorsara.player.screen

internal class NewStreamAction(
    private val navigateToEditor: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        navigateToEditor(0)
    }
}
