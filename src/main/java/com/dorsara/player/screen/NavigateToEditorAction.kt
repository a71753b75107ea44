/*
 * Click handler that calls the editor callback with the fixed argument 0.
 */
package com.dorsara.player.screen

class NavigateToEditorAction(
    private val navigateToEditor: (Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        navigateToEditor(0)
    }
}
