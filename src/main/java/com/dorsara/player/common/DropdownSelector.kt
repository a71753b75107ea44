/*
 * Draws a Material 3 exposed dropdown whose field shows the selected entry and whose menu lists
 * every entry. Only the open or closed state lives here. The caller holds entryIndex and must pass
 * the new index back after onSelected for the field to change.
 */
package com.dorsara.player.common

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A read-only field showing entries[entryIndex]; choosing an entry hands its index to onSelected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropdownSelector(
    label: String,
    entries: List<String>,
    entryIndex: Int,
    onSelected: (Int) -> Unit,
    padding: Dp = 0.dp,
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = Modifier.padding(padding),
    ) {
        // An index outside entries, such as -1, or 2 with two entries, shows an empty field
        // instead of throwing; the field is read-only and anchors the menu.
        OutlinedTextField(
            value = entries.getOrElse(entryIndex) { "" },
            onValueChange = {},
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            singleLine = true,
        )
        // Tapping outside closes the menu without calling onSelected.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before reporting its index, and choosing the entry already
            // shown still calls onSelected.
            entries.forEachIndexed { index, entry ->
                DropdownMenuItem(
                    text = { Text(entry) },
                    onClick = {
                        expanded = false
                        onSelected(index)
                    },
                )
            }
        }
    }
}
