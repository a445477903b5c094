/*
 * Toast helpers: a short toast for a string resource and a long one for text.
 */
package com.belvetec.ang.extension

import android.content.Context
import android.widget.Toast

fun Context.toastSuccess(message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.toastError(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
