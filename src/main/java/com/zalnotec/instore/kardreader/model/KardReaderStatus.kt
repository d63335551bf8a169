/*
 * Serializable status snapshot holding one optional status for each of the three reader families.
 */
package com.zalnotec.instore.kardreader.model

import com.zalnotec.instore.kardreader.model.dynawave.DynaWaveStatus
import com.zalnotec.instore.kardreader.model.edynamo.EDynamoStatus
import com.zalnotec.instore.kardreader.model.mdynamo.MDynamoStatus
import kotlinx.serialization.Serializable

/**
 * Each status defaults to null, so only the reader families that reported a status need to be set.
 */
@Serializable
data class KardReaderStatus(
    val eDynamoStatus: EDynamoStatus? = null,
    val dynaWaveStatus: DynaWaveStatus? = null,
    val mDynamoStatus: MDynamoStatus? = null
)
