/*
 * Answers diagnostic requests: handleAction sends each Action to a private method, which launches
 * a coroutine on the io dispatcher to collect battery, uptime, network, Wi-Fi or ping data through
 * imported helpers. Each result is encoded to JSON with its model's serializer and sent back on
 * the main dispatcher, tagged with the same Action and the caller's callbackUid. Calls return at
 * once, and replies to separate requests arrive in no fixed order.
 */
package com.zalnotec.instore.systemstats

import android.content.Context
import android.net.wifi.WifiManager
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.systemstats.model.SystemStatsInfo
import com.zalnotec.instore.systemstats.model.network.NetstatReport
import com.zalnotec.instore.systemstats.model.network.NetworkInfoList
import com.zalnotec.instore.systemstats.model.network.RouterPingArgs
import com.zalnotec.instore.systemstats.model.network.RouterPings
import com.zalnotec.instore.systemstats.model.network.SimpleNetworkInfo
import com.zalnotec.instore.systemstats.model.network.TrafficStats
import com.zalnotec.instore.systemstats.model.network.WifiInfo
import com.zalnotec.instore.systemstats.util.activeNetwork
import com.zalnotec.instore.systemstats.util.allNetworks
import com.zalnotec.instore.systemstats.util.androidUptime
import com.zalnotec.instore.systemstats.util.getAverageCurrent
import com.zalnotec.instore.systemstats.util.getAverageVoltage
import com.zalnotec.instore.systemstats.util.getRouterPings
import com.zalnotec.instore.systemstats.util.getWifiInfo
import com.zalnotec.instore.systemstats.util.netstatReport
import com.zalnotec.instore.systemstats.util.networkInfo
import com.zalnotec.instore.systemstats.util.systemUptime
import com.zalnotec.instore.systemstats.util.trafficStats
import com.zalnotec.instore.util.result.Result
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/*
SystemStats Plugin
*/

class SystemStats : Plugin<Action>(Config), KoinComponent {
    private val context: Context by inject()
    /**
     * Reading context here resolves the lazy Koin delegate while the object is being built, so
     * Koin must already hold a Context when SystemStats is constructed; declaring this property
     * above context would read the delegate before it is set.
     */
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    override val actionSerializer: KSerializer<Action>
        get() = Action.serializer()

    private fun getSystemStatsInfo(callbackUid: String) = scope.launch(dispatchers.io) {
        // Current and voltage sampling start together in child coroutines, so their waits overlap;
        // the remaining fields are read one after another, after both awaits.
        val batteryCurrent = async { getAverageCurrent() }
        val batteryVoltage = async { getAverageVoltage() }
        // Netstat and network info arrive as Result values and are unwrapped with getOrNull, so
        // this report always goes out through sendSuccess, unlike getNetstat.
        val systemStats = SystemStatsInfo(
            batteryCurrent.await(),
            batteryVoltage.await(),
            netstatReport.getOrNull(),
            networkInfo.getOrNull(),
            trafficStats,
            androidUptime,
            systemUptime
        )
        withContext(dispatchers.main) {
            sendSuccess(Action.GET_SYSTEM_STATS_INFO, json.encodeToString(SystemStatsInfo.serializer(), systemStats), callbackUid)
        }
    }

    private fun getNetstat(callbackUid: String) = scope.launch(dispatchers.io) {
        val netStat = netstatReport
        withContext(dispatchers.main) {
            // A Result that is neither Ok nor Error sends nothing, so that callback is never
            // answered.
            if (netStat is Result.Ok) {
                sendSuccess(Action.GET_NETSTAT, json.encodeToString(NetstatReport.serializer(), netStat.item), callbackUid)
            } else if (netStat is Result.Error) {
                sendFailure(Action.GET_NETSTAT, netStat.msg, callbackUid)
            }
        }
    }

    private fun getRouterPings(count: Int, callbackUid: String) = scope.launch(dispatchers.io) {
        // The member overload needs two arguments, so this one-argument call resolves to the
        // imported helper, not to this method.
        val routerPings = getRouterPings(count)
        withContext(dispatchers.main) {
            sendSuccess(Action.GET_ROUTER_PINGS, json.encodeToString(RouterPings.serializer(), routerPings), callbackUid)
        }
    }

    private fun getTrafficStats(callbackUid: String) = scope.launch(dispatchers.io) {
        val stats = trafficStats
        withContext(dispatchers.main) {
            sendSuccess(Action.GET_TRAFFIC_STATS, json.encodeToString(TrafficStats.serializer(), stats), callbackUid)
        }
    }

    private fun getWifiInfo(callbackUid: String) = scope.launch(dispatchers.io) {
        val wifiInfo = wifiManager.getWifiInfo(context)
        withContext(dispatchers.main) {
            sendSuccess(Action.GET_WIFI_INFO, json.encodeToString(WifiInfo.serializer(), wifiInfo), callbackUid)
        }
    }

    private fun getActiveNetworkInfo(callbackUid: String) = scope.launch(dispatchers.io) {
        val info = activeNetwork
        withContext(dispatchers.main) {
            sendSuccess(Action.GET_ACTIVE_NETWORK, json.encodeToString(SimpleNetworkInfo.serializer(), info), callbackUid)
        }
    }

    private fun getNetworkList(callbackUid: String) = scope.launch(dispatchers.io) {
        val networkList = allNetworks
        withContext(dispatchers.main) {
            // The list is wrapped in NetworkInfoList so that it is encoded with that model's
            // serializer.
            sendSuccess(
                Action.GET_NETWORK_LIST,
                json.encodeToString(NetworkInfoList.serializer(), NetworkInfoList(networkList)),
                callbackUid
            )
        }
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when(action) {
            // callbackUid is forced non-null for every action, so a null value throws
            // NullPointerException here, before any coroutine starts.
            Action.GET_SYSTEM_STATS_INFO -> getSystemStatsInfo(callbackUid!!)
            Action.GET_NETSTAT -> getNetstat(callbackUid!!)
            Action.GET_ROUTER_PINGS -> {
                // Only this action reads data: it must be non-null JSON for RouterPingArgs, or the
                // !! or decodeFromString throws on the calling thread.
                getRouterPings(json.decodeFromString(RouterPingArgs.serializer(), data!!).count, callbackUid!!)
            }
            Action.GET_TRAFFIC_STATS -> getTrafficStats(callbackUid!!)
            Action.GET_WIFI_INFO -> getWifiInfo(callbackUid!!)
            Action.GET_ACTIVE_NETWORK -> getActiveNetworkInfo(callbackUid!!)
            Action.GET_NETWORK_LIST -> getNetworkList(callbackUid!!)
        }
    }
}
