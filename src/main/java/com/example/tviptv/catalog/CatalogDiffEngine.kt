/*
 * Sorts an incoming catalog page into new, changed and unchanged items by comparing each item's
 * content fingerprint with a stored id-to-hash map, and can also list stored ids missing from the
 * page. The movie, series and episode hash helpers turn fields into the fixed-width hex
 * fingerprints that are compared, and Verdict only holds the lists and derives counts from them.
 */
package com.example.tviptv.catalog

/**
 * Parte pura da atualização de catálogo: compara a página atual com hashes
 * locais já existentes e devolve só o delta real pra gravar.
 */
object CatalogDiffEngine {

    data class Verdict<T>(
        val inserted: List<T>,
        val updated: List<T>,
        val unchanged: List<T>,
        val removedIds: Set<Long>,
    ) {
        val changedCount: Int get() = inserted.size + updated.size
        val incomingCount: Int get() = inserted.size + updated.size + unchanged.size
        /**
         * Removals are not counted here, so a verdict that only has removedIds has a writeCount of
         * 0.
         */
        val writeCount: Int get() = changedCount

        fun summary(): String =
            "incoming=$incomingCount insert=${inserted.size} update=${updated.size} unchanged=${unchanged.size} removed=${removedIds.size}"
    }

    fun <T> diff(
        incoming: List<T>,
        existingHashes: Map<Long, String>,
        idOf: (T) -> Long,
        hashOf: (T) -> String,
        allowRemoval: Boolean,
    ): Verdict<T> {
        val inserted = ArrayList<T>()
        val updated = ArrayList<T>()
        val unchanged = ArrayList<T>()
        val seen = HashSet<Long>(incoming.size * 2)

        for (item in incoming) {
            val id = idOf(item)
            // Ids of zero or below are skipped without being marked seen, and for a repeated id
            // only the first occurrence is kept.
            if (id <= 0L) continue
            if (!seen.add(id)) continue
            val oldHash = existingHashes[id]
            when {
                oldHash == null -> inserted.add(item)
                // The item's hash is computed only when a stored hash already exists for its id.
                oldHash != hashOf(item) -> updated.add(item)
                else -> unchanged.add(item)
            }
        }

        val removedIds = if (allowRemoval) {
            // With stored ids {1,2,3} and incoming ids 1 and 2, removedIds is {3}; unchanged items
            // also count as seen, so they are never removed.
            existingHashes.keys.filterTo(HashSet()) { it !in seen }
        } else {
            emptySet()
        }

        return Verdict(inserted, updated, unchanged, removedIds)
    }

    fun movieHash(
        name: String?,
        providerTitle: String?,
        posterUrl: String?,
        tmdbId: Long?,
        addedAt: Long?,
        containerExt: String?,
        year: Int?,
        categoryId: Long,
    ): String = hashOf(
        name, providerTitle, posterUrl, tmdbId?.toString(), addedAt?.toString(),
        containerExt, year?.toString(), categoryId.toString(),
    )

    fun seriesHash(
        name: String?,
        providerTitle: String?,
        posterUrl: String?,
        tmdbId: Long?,
        addedAt: Long?,
        year: Int?,
        categoryId: Long,
    ): String = hashOf(
        name, providerTitle, posterUrl, tmdbId?.toString(), addedAt?.toString(),
        year?.toString(), categoryId.toString(),
    )

    fun episodeHash(title: String?, season: Int?, episodeNum: Int?, containerExt: String?): String =
        hashOf(title, season?.toString(), episodeNum?.toString(), containerExt)

    // FNV-1a de 64 bits sobre as partes, com separador 0x1F entre elas.
    private fun hashOf(vararg parts: String?): String {
        var hash = -0x340d631b7bdddcdbL
        for (part in parts) {
            // A null part is hashed as one NUL character, so null and empty parts give different
            // hashes.
            val value = part ?: "\u0000"
            for (ch in value) {
                hash = hash xor ch.code.toLong()
                hash *= 0x100000001b3L
            }
            hash = hash xor 0x1F
            hash *= 0x100000001b3L
        }
        // Printed as unsigned hex and padded to 16 digits so every fingerprint has the same width.
        return hash.toULong().toString(16).padStart(16, '0')
    }
}
