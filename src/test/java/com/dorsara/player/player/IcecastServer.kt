package com.dorsara.player.player

import com.sun.security.auth.module.UnixSystem
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.util.Base64

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/**
 * Debian's icecast2 on 127.0.0.1 with ffmpeg sources, run from a temporary directory. As root,
 * icecast2 only runs when its config hands it over to another user.
 */
class IcecastServer : Closeable {
    val port = freePort()
    private val dir: File = Files.createTempDirectory("icecast").toFile()
    private val processes = mutableListOf<Process>()

    init {
        dir.setReadable(true, false)
        dir.setWritable(true, false)
        dir.setExecutable(true, false)
        val owner = if (UnixSystem().uid == 0L) {
            "<changeowner><user>nobody</user><group>nogroup</group></changeowner>"
        } else {
            ""
        }
        val config = File(dir, "icecast.xml")
        config.writeText(
            """
            <icecast>
              <limits><sources>4</sources><burst-size>65535</burst-size></limits>
              <authentication><source-password>$PASSWORD</source-password>
                <admin-user>admin</admin-user><admin-password>$PASSWORD</admin-password></authentication>
              <hostname>127.0.0.1</hostname>
              <listen-socket><port>$port</port><bind-address>127.0.0.1</bind-address></listen-socket>
              <paths><basedir>/usr/share/icecast2</basedir><logdir>${dir.path}</logdir>
                <webroot>/usr/share/icecast2/web</webroot><adminroot>/usr/share/icecast2/admin</adminroot></paths>
              <logging><accesslog>access.log</accesslog><errorlog>error.log</errorlog><loglevel>2</loglevel></logging>
              <security><chroot>0</chroot>$owner</security>
            </icecast>
            """.trimIndent()
        )
        config.setReadable(true, false)
        start(listOf("icecast2", "-c", config.path), "icecast2")
        waitFor("icecast2 listening") {
            runCatching { Socket("127.0.0.1", port).close() }.isSuccess
        }
    }

    /**
     * Feeds a sine tone at real-time pace to /mount, encoded with the codec arguments.
     */
    fun addSource(mount: String, contentType: String, vararg codec: String) {
        start(
            listOf("ffmpeg", "-hide_banner", "-nostdin", "-loglevel", "error", "-re", "-f", "lavfi",
                "-i", "sine=frequency=440:sample_rate=44100", "-ac", "2") + codec +
                listOf("-content_type", contentType, "icecast://source:$PASSWORD@127.0.0.1:$port/$mount"),
            "ffmpeg"
        )
        waitFor("source /$mount") {
            val connection = URL("http://127.0.0.1:$port/$mount").openConnection() as HttpURLConnection
            try {
                connection.responseCode == 200
            } catch (_: Exception) {
                false
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Sets the title that listeners get in the ICY metadata (StreamTitle).
     */
    fun setTitle(mount: String, title: String) {
        val song = URLEncoder.encode(title, "UTF-8")
        val connection = URL("http://127.0.0.1:$port/admin/metadata?mount=/$mount&mode=updinfo&song=$song")
            .openConnection() as HttpURLConnection
        val auth = Base64.getEncoder().encodeToString("admin:$PASSWORD".toByteArray())
        connection.setRequestProperty("Authorization", "Basic $auth")
        check(connection.responseCode == 200) { "metadata update failed: ${connection.responseCode}" }
        connection.disconnect()
    }

    private fun start(command: List<String>, name: String) {
        processes += try {
            ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(File(dir, "$name.out")).start()
        } catch (e: java.io.IOException) {
            throw IllegalStateException("$name is missing: run .ci/install-test-deps.sh", e)
        }
    }

    private fun waitFor(what: String, ready: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ready()) {
            check(processes.all { it.isAlive }) {
                "$what: a server process ended (" + processes.joinToString { "${it.info().command().orElse("?")}: ${if (it.isAlive) "alive" else it.exitValue()}" } +
                    ") " + dir.listFiles()?.joinToString { it.name + ": " + it.readText().take(300) }
            }
            check(System.currentTimeMillis() < end) { "$what: not ready in time" }
            Thread.sleep(100)
        }
    }

    override fun close() {
        processes.reversed().forEach {
            it.destroy()
            it.waitFor()
        }
        dir.deleteRecursively()
    }

    companion object {
        private const val PASSWORD = "testpass"
    }
}
