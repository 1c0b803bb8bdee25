/*
 * Gives string and int access to one private preferences file, security_prefs. Writes use apply,
 * so a value can be read back at once, while the disk write happens later.
 */
package it.privodex.security

import android.content.Context
import android.content.SharedPreferences

object SharedPrefUtils {
    private const val PREFS_FILE = "security_prefs"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun put(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    fun get(context: Context, key: String): String? = prefs(context).getString(key, null)

    fun setInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    /**
     * Returns null for a missing key instead of 0, so a stored 0 and an absent value stay
     * distinct.
     */
    fun getInt(context: Context, key: String): Int? =
        if (hasKey(context, key)) prefs(context).getInt(key, 0) else null

    fun hasKey(context: Context, key: String): Boolean = prefs(context).contains(key)

    /**
     * All the removals go through one editor and a single apply.
     */
    fun remove(context: Context, vararg keys: String) {
        val editor = prefs(context).edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }
}
