/*
 * Content-type function that returns null for every item, whatever it holds.
 */
package com.ellerel.app.ui.screens

internal object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
