/*
 * Runs one EPG source's refresh on the IO dispatcher: three sources pass their own document list
 * to refreshDocuments, MOJTV uses refreshMojTv, and force is passed through unchanged.
 */
package com.example.tviptv.epg

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EpgImporter.refreshSource(
    source: EpgSource,
    force: Boolean
): EpgRefreshReport = withContext(Dispatchers.IO) {
    when (source) {
        EpgSource.EPG_SHARE -> refreshDocuments(EpgImporter.EPG_SHARE_DOCUMENTS, force)
        EpgSource.GLOBE_TV -> refreshDocuments(EpgImporter.GLOBE_TV_DOCUMENTS, force)
        EpgSource.MOJTV -> refreshMojTv(force)
        EpgSource.TV_PROFIL -> refreshDocuments(EpgImporter.TV_PROFIL_DOCUMENTS, force)
    }
}
