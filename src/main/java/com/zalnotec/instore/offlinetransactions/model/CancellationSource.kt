/*
 * Records who cancelled a transaction. Mappers convert it to and from lowercase strings.
 */
package com.zalnotec.instore.offlinetransactions.model

enum class CancellationSource { POS, CUSTOMER }
