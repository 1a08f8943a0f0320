/*
 * Clears one document's programmes for a source, stores the new rows and records the attempt in
 * that document's source state.
 */
package com.example.tviptv.epg

internal suspend fun UnifiedEpgRepository.replaceShortListings(
    sourceId: String,
    documentId: String,
    programRows: List<EpgProgramEntity>,
    now: Long,
    oldState: EpgSourceStateEntity?
) {
    db.programDao().clearDocument(sourceId, documentId)
    if (programRows.isNotEmpty()) db.programDao().upsertAll(programRows)
    db.sourceStateDao().upsert(
        EpgSourceStateEntity(
            documentId,
            sourceId,
            now,
            if (programRows.isEmpty()) oldState?.lastSuccessAt ?: 0L else now,
            null,
            null,
            null,
            if (programRows.isEmpty()) 0 else 1,
            programRows.size
        )
    )
}
