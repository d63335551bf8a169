/*
 * Resolves XPath namespace prefixes both ways: fixed xml and xmlns bindings come first, then the
 * supplied map if present, else the document's own declarations.
 */
package com.zalnotec.instore.util.xml

import javax.xml.XMLConstants
import javax.xml.namespace.NamespaceContext
import org.w3c.dom.Document

class NamespaceResolver(val document: Document, val nsMap: Map<String, String>?) :
    NamespaceContext {
    /**
     * Inverts nsMap; if two prefixes share a URI, the later entry wins.
     */
    val nsToPrefix = nsMap?.entries?.associate { (k, v) -> v to k }

    /**
     * Unknown prefixes yield NULL_NS_URI rather than null.
     */
    override fun getNamespaceURI(prefix: String) = when (prefix) {
        XMLConstants.XML_NS_PREFIX -> XMLConstants.XML_NS_URI
        XMLConstants.XMLNS_ATTRIBUTE -> XMLConstants.XMLNS_ATTRIBUTE_NS_URI
        else -> if (nsMap != null) nsMap[prefix]
        else document.lookupNamespaceURI(if (prefix == XMLConstants.DEFAULT_NS_PREFIX) null else prefix)
    } ?: XMLConstants.NULL_NS_URI

    /**
     * Without a map, the document's default namespace maps to DEFAULT_NS_PREFIX before
     * lookupPrefix is tried.
     */
    override fun getPrefix(namespaceURI: String?) = when (namespaceURI) {
        XMLConstants.XML_NS_URI -> XMLConstants.XML_NS_PREFIX
        XMLConstants.XMLNS_ATTRIBUTE_NS_URI -> XMLConstants.XMLNS_ATTRIBUTE
        else -> if (nsToPrefix != null) nsToPrefix[namespaceURI]
        else if (document.isDefaultNamespace(namespaceURI)) XMLConstants.DEFAULT_NS_PREFIX else document.lookupPrefix(
            namespaceURI
        )
    }

    /**
     * Yields at most one prefix, the one getPrefix finds.
     */
    override fun getPrefixes(namespaceURI: String?): Iterator<String> =
        (getPrefix(namespaceURI)?.let { sequenceOf(it) } ?: sequenceOf<String>()).iterator()
}
