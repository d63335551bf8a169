/*
 * Reports which transports (ethernet, wifi) exist or are active, switches the eth0 and wlan0
 * interfaces with elevated ifconfig commands, and binds the whole process to an ethernet or wifi
 * network. handleAction is the single entry point. The two query actions run at any time. Every
 * other action first claims currentAction and is rejected while another action holds it.
 * Background work runs in the plugin's scope on the io dispatcher, and results go out through
 * sendSuccess or sendFailure on the main dispatcher, tagged with the caller's callbackUid. Binding
 * waits for requestNetworkAsync under a 15-second timeout and then sets the process default
 * network. USB attach and detach broadcasts are forwarded until cleanUp unregisters the receiver.
 */
package com.zalnotec.instore.networkaffinity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.util.Log
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.networkaffinity.model.AvailableNetworkAffinity
import com.zalnotec.instore.networkaffinity.model.NetworkAffinityOption
import com.zalnotec.instore.networkaffinity.model.NetworkInterfaceOption
import com.zalnotec.instore.util.device.DeviceDetails
import com.zalnotec.instore.util.result.Result
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.KSerializer
import org.koin.core.component.inject
import android.net.ConnectivityManager.NetworkCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Plugin for network affinity feature.
 *
 * This plugin allows you to perform the following operations:
 * - Get the available network affinity.
 * - Get the current network affinity.
 * - Bring network interface down.
 * - Bring network interface up.
 * - Request ethernet.
 * - Request Wifi.
 * - Reset ethernet.
 * - Reset Wifi.
 */
class NetworkAffinity(private val processDefaultNetwork: IProcessDefaultNetwork = ProcessDefaultNetwork) :
    Plugin<Action>(Config) {
    /**
     * Resolved lazily by Koin on first access. The wifiManager and connectivityManager
     * initializers and the init block read context, so Context must be resolvable when the plugin
     * is constructed.
     */
    private val context: Context by inject()
    private val device: DeviceDetails by inject()
    /**
     * Both requests constrain only the transport type. Any network with that transport satisfies
     * them in requestNetworkAsync.
     */
    private val ethernetRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).build()
    internal val wifiRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
    private val wifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Guard that lets one mutating action run at a time. handleAction sets it, and the finally
     * blocks of the action jobs and requestNetworkAffinity reset it to null. The query actions
     * never read or set it.
     */
    internal var currentAction: Action? = null
    /**
     * Set by handleAction when a mutating action starts. onAvailable subtracts it from the current
     * time to log how long the bind took.
     */
    private var startTime: Long = 0

    /**
     * USB events are sent without a callback id, because no caller requested them. Intents with
     * any other action are ignored.
     */
    private val usbStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> sendSuccess(
                    Action.USB_DEVICE_ATTACHED,
                    getDeviceDetails(intent)
                )
                UsbManager.ACTION_USB_DEVICE_DETACHED -> sendSuccess(
                    Action.USB_DEVICE_DETACHED,
                    getDeviceDetails(intent)
                )
            }
        }
    }

    /**
     * The same receiver object is registered once per filter, so it hears both attach and detach.
     */
    init {
        context.registerReceiver(usbStatusReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        context.registerReceiver(usbStatusReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))
    }

    override val actionSerializer: KSerializer<Action> = Action.serializer()

    /**
     * When the intent carries no UsbDevice, both names fall back to "Unknown", giving
     * "manufacturer: Unknown product: Unknown".
     */
    private fun getDeviceDetails(intent: Intent): String {
        val usbDevice: UsbDevice? = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        val manufacturerName = usbDevice?.manufacturerName ?: UNKNOWN_VALUE
        val productName = usbDevice?.productName ?: UNKNOWN_VALUE

        Log.d(TAG, "manufacturer: $manufacturerName")
        Log.d(TAG, "product: $productName")
        Log.d(TAG, "device details: ${usbDevice?.toString()}")

        return "manufacturer: $manufacturerName product: $productName"
    }

    /**
     * unregisterReceiver removes every filter registered for this receiver, so this one call
     * undoes both registrations in init. It must run before the plugin is dropped, or the receiver
     * stays registered with the context.
     */
    public override fun cleanUp() {
        super.cleanUp()
        context.unregisterReceiver(usbStatusReceiver)
    }

    /**
     * Networks that ConnectivityManager no longer knows (null NetworkInfo) map to UNKNOWN.
     */
    private fun getNetworkAffinityOption(network: Network): NetworkAffinityOption {
        val networkInfo: NetworkInfo? = connectivityManager.getNetworkInfo(network)
        return if (networkInfo == null) {
            NetworkAffinityOption.UNKNOWN
        } else {
            getNetworkAffinityOption(networkInfo)
        }
    }

    /**
     * Maps the legacy type name to an option by exact, case-sensitive string match. For example,
     * "WIFI" gives WIFI, while "wifi" or "MOBILE_SUPL" give UNKNOWN. A null input also gives
     * UNKNOWN.
     */
    private fun getNetworkAffinityOption(networkInfo: NetworkInfo?): NetworkAffinityOption {
        var networkAffinity = NetworkAffinityOption.UNKNOWN
        if (networkInfo == null) return networkAffinity
        try {
            networkAffinity = when (networkInfo.typeName) {
                NetworkAffinityOption.ETHERNET.value -> NetworkAffinityOption.ETHERNET
                NetworkAffinityOption.MOBILE.value -> NetworkAffinityOption.MOBILE
                NetworkAffinityOption.WIFI.value -> NetworkAffinityOption.WIFI
                else -> NetworkAffinityOption.UNKNOWN
            }
        } catch (ex: IllegalArgumentException) {
            Log.e(TAG, ex.message, ex)
        }
        return networkAffinity
    }

    /**
     * Sets a flag when at least one network has the ethernet or wifi transport. Mobile and unknown
     * networks are only logged. For example, networks typed Ethernet and MOBILE give hasEthernet
     * true and hasWifi false.
     */
    private fun getAvailableNetworkAffinity(callbackUid: String): Job = scope.launch(dispatchers.io) {
        try {
            Log.d(TAG, "Called getAvailableNetworkAffinity")
            var hasEthernet = false
            var hasWifi = false
            val networks = connectivityManager.allNetworks

            for (network in networks) {
                val networkAffinity = getNetworkAffinityOption(network)
                Log.d(TAG, "available: $networkAffinity")

                try {
                    when (networkAffinity) {
                        NetworkAffinityOption.ETHERNET -> hasEthernet = true
                        NetworkAffinityOption.WIFI -> hasWifi = true
                        else -> Log.d(TAG, "Ignoring available network: $network")
                    }
                } catch (ex: IllegalArgumentException) {
                    Log.e(TAG, ex.message, ex)
                }
            }

            // The flags are serialized with the plugin's json instance, and that JSON string is
            // the success payload.
            val availableNetworkAffinity = json.encodeToString(
                AvailableNetworkAffinity.serializer(),
                AvailableNetworkAffinity(hasEthernet, hasWifi)
            )
            Log.d(TAG, availableNetworkAffinity)
            withContext(dispatchers.main) {
                sendSuccess(Action.GET_AVAILABLE_NETWORK_AFFINITY, availableNetworkAffinity, callbackUid)
            }
        } catch (ex: Exception) {
            // Any exception, including one from serialization, becomes a failure carrying its
            // message. A null message is rendered as the text "null".
            withContext(dispatchers.main) {
                sendFailure(Action.GET_AVAILABLE_NETWORK_AFFINITY, "${ex.message}", callbackUid)
            }
        }
    }

    private fun getCurrentNetworkAffinity(callbackUid: String): Job = scope.launch(dispatchers.io) {
        try {
            Log.d(TAG, "Called getCurrentNetworkAffinity")
            // activeNetworkInfo is null when no default network is active, and the reply is then
            // "Unknown".
            val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
            val currentNetworkAffinity = getNetworkAffinityOption(activeNetwork)
            withContext(dispatchers.main) {
                sendSuccess(Action.GET_CURRENT_NETWORK_AFFINITY, currentNetworkAffinity.value, callbackUid)
            }
        } catch (ex: Exception) {
            withContext(dispatchers.main) {
                sendFailure(Action.GET_CURRENT_NETWORK_AFFINITY, "${ex.message}", callbackUid)
            }
        }
    }

    private fun bringInterfaceDown(networkInterface: String, callbackUid: String): Job = scope.launch(dispatchers.io) {
        try {
            // Only known interface names are passed on to the shell command
            val option = NetworkInterfaceOption.values().first { it.value == networkInterface }
            changeInterfaceState(option, "down")
            withContext(dispatchers.main) {
                sendSuccess(Action.BRING_INTERFACE_DOWN, networkInterface, callbackUid)
            }
        } catch (ex: Exception) {
            withContext(dispatchers.main) {
                sendFailure(Action.BRING_INTERFACE_DOWN, "${ex.message}", callbackUid)
            }
        } finally {
            // Releases the single-action guard taken in handleAction, whether the action succeeded
            // or failed.
            currentAction = null
        }
    }

    private fun bringInterfaceUp(networkInterface: String, callbackUid: String): Job = scope.launch(dispatchers.io) {
        try {
            // Only known interface names are passed on to the shell command
            val option = NetworkInterfaceOption.values().first { it.value == networkInterface }
            changeInterfaceState(option, "up")
            withContext(dispatchers.main) {
                sendSuccess(Action.BRING_INTERFACE_UP, networkInterface, callbackUid)
            }
        } catch (ex: Exception) {
            withContext(dispatchers.main) {
                sendFailure(Action.BRING_INTERFACE_UP, "${ex.message}", callbackUid)
            }
        } finally {
            currentAction = null
        }
    }

    /**
     * Returns the networkId of the configured wifi network with the strictly highest priority
     * above 0, or -1 if the list is null, empty, or every priority is 0 or less. For example,
     * priorities [0, 3, 3, 1] select the first entry with priority 3, because ties do not replace
     * it.
     */
    @SuppressWarnings("ReturnCount")
    internal fun getHighestPriorityWifiNetworkId(): Int {
        var highestPriority = 0
        var networkId = -1
        val configuredNetworks = wifiManager.configuredNetworks

        if (configuredNetworks == null) {
            return networkId
        } else {
            for (configuredNetwork in configuredNetworks) {
                if (configuredNetwork.priority > highestPriority) {
                    networkId = configuredNetwork.networkId
                    highestPriority = configuredNetwork.priority
                }
            }
        }
        return networkId
    }

    /**
     * Brings eth0 up and then starts a bind to an ethernet network. The bind reports its own
     * success or failure. This catch only reports failures from the ifconfig step.
     */
    private fun bindEthernet(callbackUid: String): Job = scope.launch(dispatchers.io) {
        try {
            Log.d(TAG, "Called bindEthernet")
            changeInterfaceState(NetworkInterfaceOption.ETHERNET, "up")
            handleRequestNetworkAffinity(ethernetRequest, Action.BIND_ETHERNET, callbackUid)
        } catch (ex: Exception) {
            withContext(dispatchers.main) {
                sendFailure(Action.BIND_ETHERNET, "${ex.message}", callbackUid)
            }
        } finally {
            currentAction = null
        }
    }

    /**
     * Turns wifi on first when it is off, which waits WIFI_RESET_DELAY, then brings wlan0 up and
     * starts a wifi bind.
     */
    private fun bindWifi(callbackUid: String): Job = scope.launch(dispatchers.io) {
        try {
            Log.d(TAG, "Called bindWifi")
            if (!wifiManager.isWifiEnabled) {
                setWifiEnabled(true)
            }
            changeInterfaceState(NetworkInterfaceOption.WIFI, "up")
            handleRequestNetworkAffinity(wifiRequest, Action.BIND_WIFI, callbackUid)
        } catch (ex: Exception) {
            withContext(dispatchers.main) {
                sendFailure(Action.BIND_WIFI, "${ex.message}", callbackUid)
            }
        } finally {
            currentAction = null
        }
    }

    /**
     * Cycles eth0 down then up before binding. If the down step fails, the up step is not
     * attempted.
     */
    private fun resetEthernet(callbackUid: String): Job = scope.launch(dispatchers.io) {
        try {
            Log.d(TAG, "Called resetEthernet")
            changeInterfaceState(NetworkInterfaceOption.ETHERNET, "down")
            changeInterfaceState(NetworkInterfaceOption.ETHERNET, "up")
            handleRequestNetworkAffinity(ethernetRequest, Action.RESET_ETHERNET, callbackUid)
        } catch (ex: Exception) {
            withContext(dispatchers.main) {
                sendFailure(Action.RESET_ETHERNET, "${ex.message}", callbackUid)
            }
        } finally {
            currentAction = null
        }
    }

    /**
     * Order matters: the interface is taken down only while wifi is on, then the radio is switched
     * off and on (waiting 5000 ms after enabling), wlan0 is brought up, and the bind starts. A
     * false return from either setWifiEnabled call aborts the sequence with a failure.
     */
    private fun resetWifi(callbackUid: String): Job = scope.launch(dispatchers.io) {
        try {
            Log.d(TAG, "Called resetWifi")
            if (wifiManager.isWifiEnabled) {
                changeInterfaceState(NetworkInterfaceOption.WIFI, "down")
            }
            setWifiEnabled(false)
            setWifiEnabled(true)
            changeInterfaceState(NetworkInterfaceOption.WIFI, "up")
            handleRequestNetworkAffinity(wifiRequest, Action.RESET_WIFI, callbackUid)
        } catch (ex: Exception) {
            withContext(dispatchers.main) {
                sendFailure(Action.RESET_WIFI, "${ex.message}", callbackUid)
            }
        } finally {
            currentAction = null
        }
    }

    /**
     * Runs, for example, "ifconfig wlan0 down" through DeviceDetails.executeElevated. A
     * Result.Error is logged and rethrown as an exception with a fixed message, such as "Failed to
     * change wlan0 state to down". Callers turn that into a failure reply.
     */
    internal fun changeInterfaceState(networkInterface: NetworkInterfaceOption, state: String) {
        Log.d(TAG, "ifconfig ${networkInterface.value} $state")
        val result = device.executeElevated("ifconfig ${networkInterface.value} $state")
        if (result is Result.Error) {
            Log.e(TAG, result.msg)
            throw Exception("Failed to change ${networkInterface.value} state to $state")
        }
    }

    /**
     * Throws when WifiManager refuses the change. After a successful enable it suspends for
     * WIFI_RESET_DELAY before returning, so the next steps run only after that wait.
     */
    private suspend fun setWifiEnabled(enable: Boolean) {
        Log.d(TAG, "setWifiEnabled: $enable")
        val success = wifiManager.setWifiEnabled(enable)
        if (success) {
            if (enable) {
                delay(WIFI_RESET_DELAY)
            }
        } else {
            val ex = Exception("Failed to set wifi enabled to $enable")
            Log.e(TAG, ex.message!!)
            throw ex
        }
    }

    /**
     * Launches a separate job that binds and then sends exactly one reply for the action: success
     * with a null payload, or failure with the error text. With unregister false, the network
     * callback stays registered after the first network arrives.
     */
    internal fun handleRequestNetworkAffinity(
        networkRequest: NetworkRequest,
        action: Action,
        callbackUid: String,
        unregister: Boolean = true
    ): Job = scope.launch(dispatchers.io) {
        val error = requestNetworkAffinity(networkRequest, unregister)
        if (error == null) {
            withContext(dispatchers.main) {
                sendSuccess(action, null, callbackUid)
            }
        } else {
            withContext(dispatchers.main) {
                sendFailure(action, error, callbackUid)
            }
        }
    }

    /**
     * Turns the bind outcome into a return value: null means bound, otherwise a message. A timeout
     * gives "Timed out", and an exception without a message gives "Unhandled exception occurred".
     */
    private suspend fun requestNetworkAffinity(
        networkRequest: NetworkRequest,
        unregister: Boolean = true
    ): String? {
        var error: String? = null
        try {
            requestAndBindNetworkWithTimeout(networkRequest, unregister)
        } catch (ex: TimeoutCancellationException) {
            Log.e(TAG, ex.message, ex)
            error = "Timed out"
        } catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
            error = ex.message ?: "Unhandled exception occurred"
        } finally {
            currentAction = null
        }
        return error
    }

    /**
     * withTimeout cancels the wait after REQUEST_TIMEOUT_IN_MS (15000 ms) and throws
     * TimeoutCancellationException. That cancellation also unregisters the pending network
     * callback in requestNetworkAsync.
     */
    private suspend fun requestAndBindNetworkWithTimeout(
        networkRequest: NetworkRequest,
        unregister: Boolean
    ) = withTimeout(REQUEST_TIMEOUT_IN_MS) {
        val network = connectivityManager.requestNetworkAsync(networkRequest, unregister)
        onAvailable(network)
    }

    /**
     * Binds the process to the network first and logs the details afterwards. For example, with
     * startTime 1000 and the clock at 3500, the bind time is 2500 ms. A false result from set is
     * raised as an exception, which requestNetworkAffinity reports as the failure text.
     */
    private fun onAvailable(network: Network) {
        val bindSuccess = processDefaultNetwork.set(network)
        val networkAffinity = getNetworkAffinityOption(network)
        val bindTime = Calendar.getInstance().timeInMillis - startTime

        Log.d(TAG, "Network Affinity: $networkAffinity")
        Log.d(TAG, "Request Network Id: $network")
        Log.d(TAG, "Bound Network Id: ${processDefaultNetwork.get()}")
        Log.d(TAG, "IsMetered: ${connectivityManager.isActiveNetworkMetered}")
        Log.d(TAG, "Bind Time: $bindTime ms")
        Log.d(TAG, "Bind Successful: $bindSuccess")

        if (!bindSuccess) {
            throw Exception("The attempt to bind failed")
        }
    }

    /**
     * Dispatches one action. A null data or callbackUid on a path that needs it throws from !!.
     * The catch then clears currentAction and replies with a failure such as "BIND_WIFI:
     * <message>".
     */
    @SuppressWarnings("ComplexMethod", "LongMethod")
    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        try {
            when (action) {
                Action.GET_AVAILABLE_NETWORK_AFFINITY -> getAvailableNetworkAffinity(callbackUid!!)
                Action.GET_CURRENT_NETWORK_AFFINITY -> getCurrentNetworkAffinity(callbackUid!!)
                else -> {
                    // A second mutating action is rejected while one is running, for example
                    // "In-progress BIND_WIFI so ignoring RESET_WIFI". It is not queued.
                    if (currentAction != null) {
                        sendFailure(action, "In-progress $currentAction so ignoring $action", callbackUid)
                        return
                    }
                    currentAction = action
                    // The guard and the start time are set on the calling thread before any job
                    // launches, so a call that arrives right after this one already sees the
                    // guard.
                    startTime = Calendar.getInstance().timeInMillis

                    when (action) {
                        Action.BRING_INTERFACE_DOWN -> bringInterfaceDown(data!!, callbackUid!!)
                        Action.BRING_INTERFACE_UP -> bringInterfaceUp(data!!, callbackUid!!)
                        Action.BIND_ETHERNET -> bindEthernet(callbackUid!!)
                        Action.BIND_WIFI -> bindWifi(callbackUid!!)
                        Action.RESET_ETHERNET -> resetEthernet(callbackUid!!)
                        Action.RESET_WIFI -> resetWifi(callbackUid!!)
                        else -> sendFailure(action, "Action is not supported", callbackUid)
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
            currentAction = null
            sendFailure(action, "$action: ${ex.message}", callbackUid)
        }
    }

    companion object {
        const val TAG = "NetworkAffinity"
        const val UNKNOWN_VALUE = "Unknown"
        /**
         * Upper bound in milliseconds on waiting for a requested network to become available.
         */
        const val REQUEST_TIMEOUT_IN_MS = 15000L
        /**
         * Wait in milliseconds after successfully enabling wifi, before the interface and bind
         * steps run.
         */
        const val WIFI_RESET_DELAY = 5000L
    }
}

/**
 * Suspends until the system reports a network matching the request, then resumes with it. The
 * isActive checks make sure the continuation resumes at most once, even if onAvailable fires again
 * for a callback that is still registered. When unregister is true, the callback is removed after
 * the first network. When it is false, the request stays registered.
 */
suspend fun ConnectivityManager.requestNetworkAsync(networkRequest: NetworkRequest, unregister: Boolean): Network {
    return suspendCancellableCoroutine { continuation: CancellableContinuation<Network> ->
        try {
            val callback =
                object : NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        try {
                            if (continuation.isActive)
                                continuation.resume(network)
                            if (unregister)
                                unregisterNetworkCallback(this)
                        }
                        catch (e: Exception) {
                            Log.e(NetworkAffinity.TAG, e.message, e)
                            if (continuation.isActive)
                                continuation.resumeWithException(e)
                        }
                    }
                }
            // Registered before the cancellation handler. A cancellation, for example from
            // withTimeout, therefore always finds a callback to unregister.
            requestNetwork(networkRequest, callback)
            // A caller that gives up waiting, as on timeout, leaves no request registered.
            continuation.invokeOnCancellation { unregisterNetworkCallback(callback) }
        }
        catch (e: Exception) {
            // A failure to register the request, for example from missing permissions, is
            // delivered to the waiting caller as an exception.
            Log.e(NetworkAffinity.TAG, e.message, e)
            if (continuation.isActive)
                continuation.resumeWithException(e)
        }
    }
}

/**
 * Extension with the same shape as the member bringInterfaceUp. Ethernet is brought up and
 * reported at once. For wifi, wlan0 is brought up, and then a bind is started only if a configured
 * network has a priority above 0. The bind keeps its network callback registered and reports on
 * its own. Any other name throws and is reported as a failure.
 */
suspend fun NetworkAffinity.bringInterfaceUp(networkInterface: String, callbackUid: String) = try {
    Log.d(NetworkAffinity.TAG, "Called bringInterfaceUp $networkInterface")
    if (networkInterface == NetworkInterfaceOption.ETHERNET.value) {
        changeInterfaceState(NetworkInterfaceOption.ETHERNET, "up")
        withContext(dispatchers.main) {
            reportBringInterfaceUpSuccess(callbackUid)
        }
    } else if (networkInterface == NetworkInterfaceOption.WIFI.value) {
        changeInterfaceState(NetworkInterfaceOption.WIFI, "up")
        val networkId = getHighestPriorityWifiNetworkId()
        // -1 means no configured network with a positive priority, so success is reported without
        // binding.
        if (networkId != -1) {
            Log.d(NetworkAffinity.TAG, "Highest priority networkId $networkId")
            handleRequestNetworkAffinity(wifiRequest, Action.BRING_INTERFACE_UP, callbackUid, false)
        } else {
            withContext(dispatchers.main) {
                reportBringInterfaceUpSuccessFallback(callbackUid)
            }
        }
    } else {
        throw Exception("The interface $networkInterface is not valid")
    }
} catch (e: Exception) {
    withContext(dispatchers.main) {
        reportBringInterfaceUpFailure(e, callbackUid)
    }
} finally {
    // Clears the guard in every branch, including after an exception.
    currentAction = null
}

/**
 * Success reply for BRING_INTERFACE_UP with no payload.
 */
private fun NetworkAffinity.reportBringInterfaceUpSuccess(callbackUid: String) = sendSuccess(
    Action.BRING_INTERFACE_UP,
    null,
    callbackUid
)

/**
 * Sent when wlan0 is up but there is no prioritized configured network to bind to. The reply is
 * identical to the plain success reply.
 */
private fun NetworkAffinity.reportBringInterfaceUpSuccessFallback(
    callbackUid: String
) = sendSuccess(
    Action.BRING_INTERFACE_UP,
    null,
    callbackUid
)

/**
 * Failure replies use the exception message, or "Unhandled exception occurred" when it is null.
 */
private fun NetworkAffinity.reportBringInterfaceUpFailure(
    e: Exception,
    callbackUid: String
) = sendFailure(
    Action.BRING_INTERFACE_UP,
    e.message ?: "Unhandled exception occurred",
    callbackUid
)

/**
 * Same fallback message rule as the other failure reporters, for BIND_ETHERNET.
 */
private fun NetworkAffinity.reportBindEthernetFailure(
    e: Exception,
    callbackUid: String
) = sendFailure(
    Action.BIND_ETHERNET,
    e.message ?: "Unhandled exception occurred",
    callbackUid
)

/**
 * Same fallback message rule, for BIND_WIFI.
 */
private fun NetworkAffinity.reportBindWifiFailure(
    e: Exception,
    callbackUid: String
) = sendFailure(
    Action.BIND_WIFI,
    e.message ?: "Unhandled exception occurred",
    callbackUid
)

/**
 * Sends the JSON produced from AvailableNetworkAffinity as-is.
 */
fun NetworkAffinity.sendAvailableNetworkAffinity(availableNetworkAffinity: String, callbackUid: String) {
    sendSuccess(Action.GET_AVAILABLE_NETWORK_AFFINITY, availableNetworkAffinity, callbackUid)
}

fun NetworkAffinity.sendAvailableNetworkAffinityFailure(e: Exception, callbackUid: String) {
    sendFailure(Action.GET_AVAILABLE_NETWORK_AFFINITY, e.message ?: "Unhandled exception occurred", callbackUid)
}

/**
 * Replies with the option's string value, for example "Ethernet".
 */
fun NetworkAffinity.sendCurrentNetworkAffinity(currentNetworkAffinity: NetworkAffinityOption, callbackUid: String) {
    sendSuccess(Action.GET_CURRENT_NETWORK_AFFINITY, currentNetworkAffinity.value, callbackUid)
}

fun NetworkAffinity.sendCurrentNetworkAffinityFailure(e: Exception, callbackUid: String) {
    sendFailure(Action.GET_CURRENT_NETWORK_AFFINITY, e.message ?: "Unhandled exception occurred", callbackUid)
}

/**
 * Prefixes the action name, for example "RESET_WIFI: Timed out".
 */
fun NetworkAffinity.sendRequestFailure(action: Action, result: String, callbackUid: String) {
    sendFailure(action, "$action: $result", callbackUid)
}

/**
 * Success reply with no payload.
 */
fun NetworkAffinity.sendRequestSuccess(action: Action, callbackUid: String) {
    sendSuccess(action, null, callbackUid)
}

/**
 * Failure replies for the reset actions, using the exception message or the fixed fallback text.
 */
fun NetworkAffinity.sendResetEthernetFailure(e: Exception, callbackUid: String) {
    sendFailure(Action.RESET_ETHERNET, e.message ?: "Unhandled exception occurred", callbackUid)
}

fun NetworkAffinity.sendResetWifiFailure(e: Exception, callbackUid: String) {
    sendFailure(Action.RESET_WIFI, e.message ?: "Unhandled exception occurred", callbackUid)
}
