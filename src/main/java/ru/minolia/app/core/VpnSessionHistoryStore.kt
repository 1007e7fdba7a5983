package ru.minolia.app.core

import android.content.Context
import android.content.SharedPreferences

/** Finished VPN sessions as "start-end" times in milliseconds, separated by ';'. */
object VpnSessionHistoryStore {
    private lateinit var preferences: SharedPreferences
    var sessions = emptyList<String>()
        private set

    fun initialize(context: Context) {
        preferences = context.getSharedPreferences("sessions", Context.MODE_PRIVATE)
        sessions = preferences.getString("sessions", "")!!.split(';').filter { it.isNotEmpty() }
    }

    fun add(startedAt: Long, endedAt: Long) {
        sessions = sessions + "$startedAt-$endedAt"
        preferences.edit().putString("sessions", sessions.joinToString(";")).apply()
    }
}
