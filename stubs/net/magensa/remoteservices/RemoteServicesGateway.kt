// Stand-in for MagTek's remote-services gateway (SOAP 1.1, not to be had here): a server that
// commands card readers, so it is not rebuilt. It listens on this machine only and answers the six
// operations the app's rs2 client sends from the account, readers, keys and firmware it is given;
// a request from another account, or for a reader, key or firmware it does not know, gets a SOAP
// fault (HTTP 500). client() gives an HTTP client that sends every request here, whatever its host.
package net.magensa.remoteservices

import fi.iki.elonen.NanoHTTPD
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.http.URLProtocol
import java.io.DataInputStream
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

class RemoteServicesGateway(
    private val customerCode: String,
    private val username: String,
    private val password: String,
) : NanoHTTPD("127.0.0.1", 0) {

    /** A key the gateway loads: its change-key command (bound to a reader's KSN) and check value. */
    class Key(
        val id: String,
        val ksi: String,
        val name: String,
        val changeKeyCommand: String,
        val checkValue: String,
        val description: String = "",
        val slotNamePrefix: String = "",
    )

    /** A firmware release; [file] holds one reader command per CRLF line. */
    class Firmware(
        val id: String,
        val name: String,
        val version: String,
        val file: String,
        val targetId: String = "1",
        val type: String = "Production",
        val partNumber: String = "",
        val preload: List<Pair<String, String>> = emptyList(),
        val postload: List<Pair<String, String>> = emptyList(),
    )

    val keys = mutableListOf<Key>()
    val firmwares = mutableListOf<Firmware>()
    /** The update token of each reader the gateway knows, by the KSN of the reader's UIK. */
    val updateTokens = mutableMapOf<String, String>()
    /** The operations asked for, in order. */
    val operations = mutableListOf<String>()

    fun client() = HttpClient(CIO) { expectSuccess = false }.apply {
        requestPipeline.intercept(HttpRequestPipeline.Before) {
            context.url.protocol = URLProtocol.HTTP
            context.url.host = hostname
            context.url.port = listeningPort
        }
    }

    override fun serve(session: IHTTPSession): Response {
        val body = ByteArray(session.headers.getValue("content-length").toInt())
        DataInputStream(session.inputStream).readFully(body)
        val request = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(body.inputStream())
        val operation = request.getElementsByTagNameNS(V2, "request").item(0).parentNode.localName
        operations += operation
        return try {
            if (listOf(customerCode, username, password) != listOf("CustomerCode", "Username", "Password").map { request.field(it) })
                throw Fault("Authentication failed")
            xml(Response.Status.OK, envelope(operation, answer(operation, request)))
        } catch (fault: Fault) {
            xml(Response.Status.INTERNAL_ERROR, """<s:Envelope xmlns:s="$SOAP"><s:Body><s:Fault><faultcode>s:Client</faultcode>""" +
                "<faultstring>${escape(fault.message!!)}</faultstring></s:Fault></s:Body></s:Envelope>")
        }
    }

    private fun answer(operation: String, request: Document): String = when (operation) {
        "GetKeyList" -> node("Keys", keys.joinToString("") {
            node("Key", tag("Description", it.description) + tag("ID", it.id) + tag("KSI", it.ksi) +
                tag("KeyName", it.name) + tag("KeySlotNamePrefix", it.slotNamePrefix))
        })
        "GetKeyLoadCommand" -> {
            val ksn = request.field("KSN")
            authorize(ksn, request.field("UpdateToken"))
            val key = keys.find { it.id == request.field("KeyID") } ?: throw Fault("Unknown key")
            node("Commands", command("1", "ChangeKey", key.changeKeyCommand + ksn) + command("0", "KeyCheckValue", key.checkValue))
        }
        "GetFirmwareList" -> node("Firmwares", firmwares.joinToString("") { node("Firmware", info(it)) })
        "GetFirmwareByMUT" -> {
            authorize(request.field("KSN"), request.field("UpdateToken"))
            val firmware = firmwares.find { it.id == request.field("FirmwareID") } ?: throw Fault("Unknown firmware")
            node("Firmware", info(firmware) + tag("File", firmware.file) +
                node("PreloadCommands", firmwareCommands(firmware.preload)) +
                node("PostloadCommands", firmwareCommands(firmware.postload)))
        }
        "GetFirmwareCommands" -> {
            val key = keys.find { it.id == request.field("KeyID") && it.ksi == request.field("KSN").take(7) }
                ?: throw Fault("Unknown key for this reader")
            // The image goes to the reader in blocks, each command naming its offset.
            val image = Base64.getDecoder().decode(request.field("Firmware"))
            node("Commands", image.asList().chunked(BLOCK).withIndex().joinToString("") { (block, bytes) ->
                "<b:string>" + "%06X".format(block * BLOCK) + hex(bytes) + "</b:string>"
            })
        }
        "GetEMVCommands" -> {
            if (keys.none { it.name == request.field("KeyName") }) throw Fault("Unknown key")
            val type = request.field("EMVCommandType")
            val settings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(request.field("XMLString").byteInputStream()).documentElement
            if (settings.tagName != type) throw Fault("The XML string holds no $type")
            // Each setting of the configuration is one extended command that sets it on the reader.
            val items = settings.childNodes.let { nodes -> (0 until nodes.length).map(nodes::item) }.filterIsInstance<Element>()
            node("Commands", items.joinToString("") { command("1", it.getAttribute("name"), it.textContent.trim(), type) })
        }
        else -> throw Fault("Unknown operation $operation")
    }

    private fun authorize(ksn: String, updateToken: String) {
        if (updateTokens[ksn] != updateToken) throw Fault("Update token not valid for this reader")
    }

    private fun info(it: Firmware) = tag("DateCreated", "") + tag("DateModified", "") + tag("Description", it.name) +
        tag("ID", it.id) + tag("Name", it.name) + tag("PartNumber", it.partNumber) + tag("TargetID", it.targetId) +
        tag("Type", it.type) + tag("Version", it.version)

    private fun firmwareCommands(commands: List<Pair<String, String>>) =
        commands.joinToString("") { (operation, value) -> node("FirmwareCommand", tag("Operation", operation) + tag("Value", value)) }

    private fun command(type: String, name: String, value: String, description: String = "") =
        node("Command", tag("CommandType", type) + tag("Description", description) + tag("Name", name) + tag("Value", value))

    private fun tag(name: String, text: String) = node(name, escape(text))

    private fun node(name: String, children: String) = "<a:$name>$children</a:$name>"

    private fun envelope(operation: String, result: String) =
        """<s:Envelope xmlns:s="$SOAP"><s:Body><${operation}Response xmlns="$V2">""" +
            """<${operation}Result xmlns:a="$CORE" xmlns:b="$ARRAYS">$result</${operation}Result>""" +
            "</${operation}Response></s:Body></s:Envelope>"

    private fun xml(status: Response.Status, text: String) = newFixedLengthResponse(status, "text/xml; charset=utf-8", text)

    private class Fault(message: String) : Exception(message)

    companion object {
        const val SOAP = "http://schemas.xmlsoap.org/soap/envelope/"
        const val V2 = "http://www.magensa.net/RemoteServices/v2/"
        const val CORE = "http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core"
        const val ARRAYS = "http://schemas.microsoft.com/2003/10/Serialization/Arrays"
        const val BLOCK = 32

        private fun Document.field(name: String) = getElementsByTagNameNS(CORE, name).item(0)?.textContent.orEmpty()
        private fun escape(text: String) =
            text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;")
        private fun hex(bytes: List<Byte>) = bytes.joinToString("") { "%02X".format(it) }
    }
}
