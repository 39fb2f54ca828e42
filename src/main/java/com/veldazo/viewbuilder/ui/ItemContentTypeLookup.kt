package com.veldazo.viewbuilder.ui

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Unlike keys, the content type may be null; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
