/*
 * Tells touch input apart from directional-pad navigation.
 */
package com.example.tviptv.ui.responsive

enum class InputMode { TOUCH, DPAD }
