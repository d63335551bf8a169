package com.zalnotec.instore.bluetoothserial

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.util.UUID

/**
 * The classic Bluetooth serial-port (RFCOMM) service: listens for a remote device or connects to
 * one, then passes the bytes each way. One connection at a time; its state is one of the STATE_
 * constants.
 */
object BluetoothSerialService {
    const val STATE_NONE = 0
    const val STATE_LISTEN = 1
    const val STATE_CONNECTING = 2
    const val STATE_CONNECTED = 3

    private const val SERVICE_NAME = "BluetoothSerial"
    private const val BUFFER_SIZE = 1024
    private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    interface DataCallback {
        fun onData(data: ByteArray)
    }

    interface ConnectedCallback {
        fun connected(remoteDeviceMacAddress: String?)
    }

    interface ClosedCallback {
        fun closed()
    }

    private var dataCallback: DataCallback? = null
    private var connectedCallback: ConnectedCallback? = null
    private var closedCallback: ClosedCallback? = null

    private var state = STATE_NONE
    private var serverSocket: BluetoothServerSocket? = null
    private var socket: BluetoothSocket? = null
    private var worker: Thread? = null

    fun registerDataCallback(callback: DataCallback) {
        dataCallback = callback
    }

    fun registerConnectedCallback(callback: ConnectedCallback) {
        connectedCallback = callback
    }

    fun registerClosedCallback(callback: ClosedCallback) {
        closedCallback = callback
    }

    @Synchronized
    fun getState() = state

    /**
     * Drops any connection and waits for a remote device to connect.
     */
    @Synchronized
    fun start() {
        stop()
        val server = BluetoothAdapter.getDefaultAdapter()
            .listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERIAL_PORT_UUID)
        serverSocket = server
        state = STATE_LISTEN
        runWorker(null) {
            val accepted = server.accept()
            server.close()
            accepted
        }
    }

    /**
     * Drops any connection and connects to the given device.
     */
    @Synchronized
    fun connect(device: BluetoothDevice) {
        stop()
        state = STATE_CONNECTING
        runWorker(device.address) {
            device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID).also { it.connect() }
        }
    }

    @Synchronized
    fun write(data: ByteArray) {
        val connected = socket ?: throw IOException("Not connected")
        connected.outputStream.write(data)
        connected.outputStream.flush()
    }

    /**
     * Closes the sockets; a connection that was open reports closed.
     */
    @Synchronized
    fun stop() {
        worker?.interrupt()
        worker = null
        closeQuietly { serverSocket?.close() }
        serverSocket = null
        closeQuietly { socket?.close() }
        socket = null
        state = STATE_NONE
    }

    /**
     * Opens a socket with open on a thread of its own, then reads from it until it closes. The
     * remote address is the one given, else the socket's.
     */
    private fun runWorker(remoteAddress: String?, open: () -> BluetoothSocket) {
        val thread = Thread {
            val opened = try {
                open()
            } catch (e: Exception) {
                Log.d(Config.TAG, "Bluetooth connection not made: $e")
                ended(null)
                return@Thread
            }
            val current = Thread.currentThread()
            synchronized(this) {
                if (worker !== current) {
                    closeQuietly { opened.close() }
                    return@Thread
                }
                socket = opened
                state = STATE_CONNECTED
            }
            connectedCallback?.connected(remoteAddress ?: opened.remoteDevice?.address)
            read(opened)
            ended(opened)
        }
        worker = thread
        thread.start()
    }

    private fun read(opened: BluetoothSocket) {
        val buffer = ByteArray(BUFFER_SIZE)
        try {
            while (true) {
                val count = opened.inputStream.read(buffer)
                if (count < 0) break
                dataCallback?.onData(buffer.copyOf(count))
            }
        } catch (e: IOException) {
            Log.d(Config.TAG, "Bluetooth connection ended: $e")
        }
    }

    /**
     * Called on the worker's thread when its socket ends or never opened.
     */
    private fun ended(opened: BluetoothSocket?) {
        synchronized(this) {
            // After stop() or a newer start() or connect(), the state is no longer this worker's.
            if (worker === Thread.currentThread()) {
                worker = null
                socket = null
                serverSocket = null
                state = STATE_NONE
            }
        }
        closeQuietly { opened?.close() }
        if (opened != null) closedCallback?.closed()
    }

    private fun closeQuietly(close: () -> Unit) {
        try {
            close()
        } catch (e: IOException) {
            Log.d(Config.TAG, "Bluetooth socket close failed: $e")
        }
    }
}
