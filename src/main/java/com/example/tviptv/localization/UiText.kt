package com.example.tviptv.localization

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * Without arguments the resource is returned unformatted, so a literal '%' in it is not parsed as
 * a format specifier.
 */
fun Context.uiText(@StringRes resourceId: Int, vararg arguments: Any): String {
    return if (arguments.isEmpty()) {
        getString(resourceId)
    } else {
        getString(resourceId, *arguments)
    }
}

/**
 * Throws if the fragment is not attached.
 */
fun Fragment.uiText(@StringRes resourceId: Int, vararg arguments: Any): String {
    return requireContext().uiText(resourceId, *arguments)
}

/**
 * Same as context.uiText(...), for callers that pass the context as the first argument. The JVM
 * name differs because the extension above compiles to the same signature.
 */
@JvmName("uiTextIn")
fun uiText(context: Context, @StringRes resourceId: Int, vararg arguments: Any): String =
    context.uiText(resourceId, *arguments)

/**
 * Same as fragment.uiText(...); throws if the fragment is not attached.
 */
@JvmName("uiTextInFragment")
fun uiText(fragment: Fragment, @StringRes resourceId: Int, vararg arguments: Any): String =
    fragment.uiText(resourceId, *arguments)
