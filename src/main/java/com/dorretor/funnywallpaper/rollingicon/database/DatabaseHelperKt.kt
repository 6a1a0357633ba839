/*
 * Gives every Context the shared DatabaseHelper through its application context.
 */
@file:JvmName("DatabaseHelperKt")

package com.dorretor.funnywallpaper.rollingicon.database

import android.content.Context

val Context.database: DatabaseHelper
    get() = DatabaseHelper.getInstance(applicationContext)
