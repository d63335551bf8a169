/*
 * Wraps a parsed DOM Document so that XPath expressions can be run against it, with each result
 * typed by the class the caller asks for. Every query compiles through one XPath engine per
 * document, and that engine's namespace context is built from the document and nsMap. All other
 * Document members are delegated to the wrapped doc. The parseToXmlDocument extensions build a
 * wrapper from text, a file or a stream, and asSequence lets a NodeList be walked as a Kotlin
 * Sequence.
 */
package com.zalnotec.instore.util.xml

import java.io.File
import java.io.InputStream
import java.io.StringReader
import java.io.StringWriter
import javax.xml.namespace.QName
import javax.xml.parsers.DocumentBuilder
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpression
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/**
 * A DOM document with XPath queries whose prefixes resolve through nsMap (or the document's own
 * declarations when nsMap is null). toString gives the serialised XML.
 */
class XmlDocument(private val doc: Document, nsMap: Map<String, String>? = null) : Document by doc {
    /**
     * The engine is built once per wrapper, so compile, xpath, invoke and setByXpath all share the
     * same namespace context.
     */
    private val xpathEngine = XPathFactory.newInstance().newXPath().apply {
        namespaceContext = NamespaceResolver(doc, nsMap)
    }

    fun compile(expr: String): XPathExpression = xpathEngine.compile(expr)

    /** Evaluates expr on the document as a NodeList, Node, String, Double or Boolean. */
    inline fun <reified T> xpath(expr: String): T = evaluate(expr, T::class.java) as T

    inline operator fun <reified T> invoke(expr: String): T = xpath(expr)

    /** The text expr selects under node. */
    operator fun invoke(expr: String, node: Node): String = compile(expr).evaluate(node)

    /**
     * returnType turns the class into the XPath result constant, and xpath then casts the
     * evaluated result to T.
     */
    fun evaluate(expr: String, type: Class<*>): Any? = compile(expr).evaluate(doc, returnType(type))

    /** Sets the text of every node expr selects; returns how many there were. */
    fun setByXpath(xpath: String, value: String): Int {
        val nodes = xpath<NodeList>(xpath)
        for (i in 0 until nodes.length) nodes.item(i).textContent = value
        // When nothing matches, the count is zero and nothing is changed.
        return nodes.length
    }

    override fun toString(): String = StringWriter().also { out ->
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        }.transform(DOMSource(doc), StreamResult(out))
    }.toString()

    companion object {
        // NodeList is checked before Node, so a class that implements both gets NODESET.
        private fun returnType(type: Class<*>): QName = when {
            NodeList::class.java.isAssignableFrom(type) -> XPathConstants.NODESET
            Node::class.java.isAssignableFrom(type) -> XPathConstants.NODE
            type == java.lang.Double::class.java || Number::class.java.isAssignableFrom(type) -> XPathConstants.NUMBER
            // Every other class, String included, gets STRING.
            type == java.lang.Boolean::class.java -> XPathConstants.BOOLEAN
            else -> XPathConstants.STRING
        }
    }
}

/**
 * The text is already characters, so it goes in through a StringReader and no byte encoding is
 * involved.
 */
fun DocumentBuilder.parseToXmlDocument(xmlString: String, nsMap: Map<String, String>? = null) =
    XmlDocument(parse(InputSource(StringReader(xmlString))), nsMap)

fun DocumentBuilder.parseToXmlDocument(xmlFile: File, nsMap: Map<String, String>? = null) =
    XmlDocument(parse(xmlFile), nsMap)

fun DocumentBuilder.parseToXmlDocument(xmlStream: InputStream, nsMap: Map<String, String>? = null) =
    XmlDocument(parse(xmlStream), nsMap)

/**
 * Each iterator() call starts a new cursor at 0, so the sequence can be walked more than once.
 * hasNext reads length each time it is called.
 */
fun NodeList.asSequence() = object : Sequence<Node> {
    override fun iterator() = object : Iterator<Node> {
        var current = 0
        override fun hasNext() = current < length
        override fun next() = this@asSequence.item(current++)
    }
}
