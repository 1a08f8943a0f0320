package com.example.tviptv.live

/** Recording lifecycle states. */
enum class DvrStatus { SCHEDULED, RECORDING, COMPLETED, FAILED, CANCELLED }
