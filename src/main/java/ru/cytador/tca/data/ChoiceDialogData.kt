/*
 * Holds a dialog message and the labels for its two choice buttons.
 */
package ru.cytador.tca.data

data class ChoiceDialogData(
    val textDialog: String,
    val positiveText: String,
    val negativeText: String
)
