/*
 * Sorts raw Android key codes into remote-control roles. Gamepad and keyboard keys are grouped
 * with the D-pad equivalents so that callers test one role per key.
 */
package com.example.tviptv.ui.navigation

import android.view.KeyEvent

object RemoteKey {
    /**
     * Center, Enter, numpad Enter and gamepad A or Select all count as confirm.
     */
    fun isConfirm(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == KeyEvent.KEYCODE_ENTER ||
        keyCode == KeyEvent.KEYCODE_BUTTON_A ||
        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
        keyCode == KeyEvent.KEYCODE_BUTTON_SELECT

    fun isLeft(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_LEFT

    fun isRight(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT

    fun isUp(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_UP

    fun isDown(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_DOWN

    /**
     * Gamepad B and keyboard Escape also count as back.
     */
    fun isBack(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_BACK ||
        keyCode == KeyEvent.KEYCODE_BUTTON_B ||
        keyCode == KeyEvent.KEYCODE_ESCAPE
}
