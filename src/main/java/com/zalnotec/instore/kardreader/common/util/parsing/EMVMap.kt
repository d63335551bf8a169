/*
 * Turns EMV TLV data, given as hex text or bytes, into a map from tag to hex value with
 * case-insensitive tag order. Hex and byte input pass through TLVParser into the list constructor,
 * which fills the map.
 */
package com.zalnotec.instore.kardreader.common.util.parsing

import java.util.TreeMap
import kotlin.text.Charsets

class EMVMap : TreeMap<String, EMVMap.Value> {
    constructor(emvByteArray: ByteArray, hasSizeHeader: Boolean = false) : this(TLVParser.parseEMVData(emvByteArray, hasSizeHeader, "") ?: throw InvalidEMVTLVException("TLVParser failed parsing input array"))
    constructor(emvHexData: String, hasSizeHeader: Boolean = false) : this(TLVParser.getByteArrayFromHexString(emvHexData), hasSizeHeader)
    constructor(parsedTLVList: List<Map<String, String?>>)
        : super(String.CASE_INSENSITIVE_ORDER) {
        // Drops incomplete entries; with repeated tags the last one wins.
        putAll(parsedTLVList.filter { it["tag"] != null && it["value"] != null }.map { Pair(it["tag"]!!, Value(it["value"]!!)) })
    }

    data class Value(val hex: String) {
        val bytes: ByteArray by lazy { TLVParser.getByteArrayFromHexString(hex) }
        val text: String by lazy { bytes.toString(Charsets.UTF_8) }
    }

    class InvalidEMVTLVException(msg: String) : Exception(msg)
}
