/*
 * One row of an ActionSheetFragment: the label shown, the value handed back when it is picked,
 * and an optional smaller line of description below the label.
 */
package com.solreza.sdk.ui

data class ActionSheetOption(
    val label: String,
    val value: String,
    val description: String? = null
)
