/*
 * Checks connectivity by opening a TCP socket to a host and port that can be set through system
 * properties, with a 1500 ms connect timeout. Both check variants run the same probe on the IO
 * dispatcher and treat any IOException as offline. The callback variant hands its result back on
 * the main dispatcher, and the suspend variant returns it to the caller.
 */
package com.zenlelix.oconnect

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckInternet {

    companion object {
        /**
         * This is a getter, so it reads the system property again on each access, and a changed
         * value applies to the next check.
         */
        private val HOST_NAME get() = System.getProperty("checkinternet.host", "8.8.8.8")
        /**
         * A non-numeric property value makes toInt throw NumberFormatException, which the
         * IOException catches below do not handle.
         */
        private val PORT get() = System.getProperty("checkinternet.port", "53").toInt()
        private const val TIMEOUT = 1500
    }

    // Reports on the main thread whether a TCP connection to the DNS host succeeds
    fun check(listener: (Boolean) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(HOST_NAME, PORT), TIMEOUT)
                }
                withContext(Dispatchers.Main) {
                    listener(true)
                }
            } catch (e: IOException) {
                withContext(Dispatchers.Main) {
                    listener(false)
                }

            }
        }
    }

     /**
      * Callers may call this from the main thread because the socket work runs on the IO
      * dispatcher. It returns true only if connect finishes within TIMEOUT.
      */
     suspend fun check(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(HOST_NAME, PORT), TIMEOUT)
                }
                return@withContext true
            } catch (e: IOException) {
                return@withContext false
            }
        }
    }

}
