/*
 * Lists the selectable EPG sources, each with a stable id and a display label; fromId returns null
 * for an unknown or null id.
 */
package com.example.tviptv.epg

enum class EpgSource(
    val id: String,
    val label: String
) {
    EPG_SHARE(id = "epgshare", label = "EPGShare"),
    MOJTV(id = "mojtv", label = "MojTV"),
    GLOBE_TV(id = "globetv", label = "GlobeTV"),
    TV_PROFIL(id = "tvprofil", label = "TVProfil");

    companion object {
        fun fromId(id: String?): EpgSource? = entries.firstOrNull { it.id == id }
    }
}
