// Stand-in for the native proxy core that would forward the tunnel's packets: it holds what it is handed while running.
package ru.minolia.app.service

object TunnelEngine {
    var running: List<Any>? = null

    fun start(vararg session: Any) {
        running = session.asList()
    }

    fun stop() {
        running = null
    }
}
