package com.veldazo.viewbuilder.ui

// Default per-item function that yields null for every item.
object NullItemValue : (Any?) -> Nothing? {
    /**
     * Because Nothing? fits any nullable result, this stands in for any (Any?) -> T? function.
     */
    override fun invoke(it: Any?): Nothing? = null
}
