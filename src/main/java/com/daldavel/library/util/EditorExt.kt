package com.daldavel.library.util

import android.content.SharedPreferences

/** Writes the edits in the background, as SplashPrefs' setters expect. */
fun SharedPreferences.Editor.save() = apply()
