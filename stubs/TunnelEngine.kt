// Stand-in for the native proxy core: it holds what it is handed while running and forwards no packets.
package ru.minolia.app.service

object TunnelEngine {
    var running: List<Any>? = null

    fun start(vararg session: Any) { running = session.asList() }

    fun stop() { running = null }
}
