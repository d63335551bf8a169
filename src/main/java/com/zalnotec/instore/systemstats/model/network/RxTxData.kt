package com.zalnotec.instore.systemstats.model.network

import com.zalnotec.instore.common.getJsNumber
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Rx or Tx statistic data.
 *
 * @property bytes total bytes.
 * @property dropped dropped packets.
 * @property errors erroneous packets number.
 * @property mcast multicast packets received.
 * @property overrun fifo overrun.
 * @property packets packets received.
 * @property collsns collisions.
 * @property carrier loss of carrier.
 */
@Serializable
data class RxTxData(
    val bytes: Double,
    val dropped: Double,
    val errors: Double,
    val mcast: Double,
    val overrun: Double,
    val packets: Double,
    val collsns: Double,
    val carrier: Double
) {
    /**
     * fromJson turns every missing key into 0.0, and also any value for which getJsNumber gives
     * null, so an absent counter cannot be told apart from a real zero. Keys outside the eight
     * listed names are ignored, and an empty object yields all zeros.
     */
    companion object {
        /**
         * Creates a [RxTxData] from the specific [JsonObject].
         */
        fun fromJson(jsonObject: JsonObject) =
            RxTxData(
                bytes = jsonObject["bytes"]?.getJsNumber() ?: 0.0,
                dropped = jsonObject["dropped"]?.getJsNumber() ?: 0.0,
                errors = jsonObject["errors"]?.getJsNumber() ?: 0.0,
                mcast = jsonObject["mcast"]?.getJsNumber() ?: 0.0,
                overrun = jsonObject["overrun"]?.getJsNumber() ?: 0.0,
                packets = jsonObject["packets"]?.getJsNumber() ?: 0.0,
                collsns = jsonObject["collsns"]?.getJsNumber() ?: 0.0,
                carrier = jsonObject["carrier"]?.getJsNumber() ?: 0.0
            )
    }
}
