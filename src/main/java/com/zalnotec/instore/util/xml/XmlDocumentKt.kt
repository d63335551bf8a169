@file:JvmName("XmlDocumentKt")

package com.zalnotec.instore.util.xml

import java.io.File
import java.io.InputStream
import java.io.StringReader
import javax.xml.parsers.DocumentBuilder
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/**
 * InputSource makes the string parse as XML content; parse(String) would treat it as a URI.
 */
fun DocumentBuilder.parseToXmlDocument(xmlString: String, nsMap: Map<String, String>? = null) =
    XmlDocument(parse(InputSource(StringReader(xmlString))), nsMap)

fun DocumentBuilder.parseToXmlDocument(xmlFile: File, nsMap: Map<String, String>? = null) =
    XmlDocument(parse(xmlFile), nsMap)

fun DocumentBuilder.parseToXmlDocument(xmlStream: InputStream, nsMap: Map<String, String>? = null) =
    XmlDocument(parse(xmlStream), nsMap)

/**
 * length is re-read on every hasNext, so a live NodeList that changes during iteration changes the
 * walk. Each iterator restarts at index 0.
 */
fun NodeList.asSequence() = object : Sequence<Node> {
    override fun iterator() = object : Iterator<Node> {
        var current = 0
        override fun hasNext() = current < length
        override fun next() = this@asSequence.item(current++)
    }
}
