/*
 * Lists lowercase brand names as a read-only, module-internal string list.
 */
package com.calteto.nynashamn.media3

internal val stock_like: List<String> = listOf(
    "google", "sony", "motorola", "nokia", "asus", "oneplus", "nothing"
)
