package com.example.tviptv.epg

interface EpgSourceStateDao {

    suspend fun list(): List<EpgSourceStateEntity>

    /**
     * Nullable: callers must handle a document id with no stored state.
     */
    suspend fun get(documentId: String): EpgSourceStateEntity?

    suspend fun upsert(item: EpgSourceStateEntity)

    suspend fun clearSource(sourceId: String)
}
