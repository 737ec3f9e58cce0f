/*
 * Exposes Saved values by collecting the source Preferences flow through a new
 * PrefsStoreMapCollector on each collect call.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.Preferences

import com.ellerel.app.data.PrefsStore.Saved

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrefsStoreSavedFlow(
    private val source: Flow<Preferences>,
) : Flow<Saved> {
    override suspend fun collect(collector: FlowCollector<Saved>) {
        source.collect(PrefsStoreMapCollector(collector))
    }
}
