/*
 * Stores and reads single typed values in the app's private preference file "rolling_icon", so
 * every setter and getter here uses one store. Each call fetches the preferences from the given
 * Context and overwrites the two fields, so only the file's contents carry over between calls.
 */
package com.dorretor.funnywallpaper.rollingicon.utils

import android.content.Context
import android.content.SharedPreferences

object PreferencesUtils {

    /**
     * Every method assigns this before reading it, so the lateinit fields never cause an error and
     * the order of calls does not matter.
     */
    private lateinit var pre: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor

    fun saveBooleanPreferences(key: String, value: Boolean, context: Context){
        pre = context.getSharedPreferences("rolling_icon", Context.MODE_PRIVATE)
        edit = pre.edit()
        edit.putBoolean(key, value)
        // commit writes synchronously before returning, so a getter called right after sees the
        // value. Its success flag is discarded.
        edit.commit()
    }

    fun saveIntPreferences(key: String, value: Int, context: Context){
        pre = context.getSharedPreferences("rolling_icon", Context.MODE_PRIVATE)
        edit = pre.edit()
        edit.putInt(key, value)
        edit.commit()
    }

    fun saveStringPreferences(key: String, value: String, context: Context){
        pre = context.getSharedPreferences("rolling_icon", Context.MODE_PRIVATE)
        edit = pre.edit()
        edit.putString(key, value)
        edit.commit()
    }

    fun saveLongPreferences(key: String, value: Long, context: Context){
        pre = context.getSharedPreferences("rolling_icon", Context.MODE_PRIVATE)
        edit = pre.edit()
        edit.putLong(key, value)
        edit.commit()
    }

    fun getBooleanPreference(key: String, context: Context, defaultValue: Boolean): Boolean{
        pre = context.getSharedPreferences("rolling_icon", Context.MODE_PRIVATE)
        return pre.getBoolean(key, defaultValue)
    }

    /**
     * Reading a key stored under a different type, such as one saved by saveBooleanPreferences,
     * throws ClassCastException instead of returning the default.
     */
    fun getIntPreference(key: String, context: Context, defaultValue: Int): Int{
        pre = context.getSharedPreferences("rolling_icon", Context.MODE_PRIVATE)
        return pre.getInt(key, defaultValue)
    }

    fun getStringPreference(key: String, context: Context, defaultValue: String): String?{
        pre = context.getSharedPreferences("rolling_icon", Context.MODE_PRIVATE)
        return pre.getString(key, defaultValue)
    }

    fun getLongPreference(key: String, context: Context, defaultValue: Long): Long{
        pre = context.getSharedPreferences("rolling_icon", Context.MODE_PRIVATE)
        return pre.getLong(key, defaultValue)
    }
}
