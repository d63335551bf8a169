package com.zalnotec.instore.kardreader.magtek.common.rs2

import android.util.Log
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors.BadTemplateException
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors.ValidationError
import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.xml.XmlDocument
import com.zalnotec.instore.util.xml.parseToXmlDocument
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathExpressionException

/**
 * Base for one RS2 SOAP request: subclasses supply the template and edits, and this class adds the
 * authentication fields and parses the reply.
 */
abstract class Rs2Command<ResponseT> constructor(
  parser: DocumentBuilder? = null,
) {
  /**
   * Namespace awareness is required so the prefixed XPath queries and the response namespace map
   * resolve.
   */
  private val parser = parser ?: DocumentBuilderFactory.newInstance().apply {
    isIgnoringElementContentWhitespace = true
    isNamespaceAware = true
  }.newDocumentBuilder()

  /**
   * Fallback for render: its serialized form is sent when any step yields an error result.
   */
  private val EMPTY_DOCUMENT = XmlDocument(this.parser.newDocument())

  abstract val uri: String
  abstract val soapAction: String

  /**
   * The prefix to all XPath queries in this command.
   *
   * For instance, if every element that can be modified by this command are direct descendants of
   * `Command`, as in `/Command/AccountInfo/Username` and `/Command/Data/SerialNumber`,
   * `xpathBase` should be `/Command`.
   */
  protected abstract val xpathBase: String

  /**
   * XML template for the command, e.g.:
   *     <Command>
   *       <Data>
   *         <SerialNumber/>
   *         <DeviceType/>
   *       </Data>
   *     </Command>
   *
   * Note that all fields are empty elements; documentation about the fields hoped to be set
   * by this command should be recorded in the implementation class's docs.
   */
  abstract val template: String

  /**
   * The template is parsed afresh on each call, so every request starts from empty elements.
   */
  fun render(accountInfo: Rs2AccountInfo): String = Result.runCatching { parser.parseToXmlDocument(template) }
    .mapError {
      Log.e(TAG, "Invalid XML template for $soapAction; request will fail", it.exception)
      it
    }
    .mapSuccess { buildRequest(it) }
    .mapSuccess {
      // Runs after buildRequest, so the authentication elements must exist in the final document.
      it.setAll(
        "$xpathBase/rem:Authentication/rem:CustomerCode" to accountInfo.customerCode,
        "$xpathBase/rem:Authentication/rem:Username" to accountInfo.username,
        "$xpathBase/rem:Authentication/rem:Password" to accountInfo.password,
      )
      it
    }.getOr(EMPTY_DOCUMENT).toString()

  /**
   * Apply the given fine-grained edits to the XML DOM.
   */
  @Throws(IOException::class, XPathExpressionException::class)
  protected abstract fun buildRequest(request: XmlDocument): XmlDocument

  @Throws(XPathExpressionException::class)
  protected fun XmlDocument.setAll(vararg pairs: Pair<String, String>) {
    for ((xpath, value) in pairs) {
      // Zero matches and several matches are both rejected: each path must name exactly one
      // element.
      if (setByXpath(xpath, value) != 1) {
        throw BadTemplateException(xpath)
      }
    }
  }

  @Throws(XPathExpressionException::class)
  protected abstract fun packageResponse(response: XmlDocument): Result<ResponseT, ValidationError>

  protected fun CardReaderDevice.toDeviceType() = when (this) {
    // Both devices report "mDynamo"; any other device sends its lowercased enum name.
    CardReaderDevice.MDYNAMO, CardReaderDevice.DYNAWAVE -> "mDynamo"
    CardReaderDevice.EDYNAMO -> "eDynamo"
    else -> name.lowercase()
  }

  /**
   * A body that fails to parse becomes a ValidationError carrying the exception message.
   */
  open fun packageResponse(response: InputStream): Result<ResponseT, ValidationError> =
    Result.runCatching { parser.parseToXmlDocument(response, RESPONSE_NSMAP) }
      .mapError { ValidationError(it.message) }
      .then {
        packageResponse(it)
      }

  companion object {
    const val TAG = "Rs2Command"

    const val SCRA_V2_URI = "https://rsgw.magensa.net/SCRAv2.svc"
    const val SCRA_V2_SOAP_NS = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/"

    const val EMV_URI = "https://rsgw.magensa.net/EMV.svc"
    const val EMV_SOAP_NS = "http://www.magensa.net/RemoteServices/v2/IEMV/"

    /**
     * The empty key binds the default namespace.
     */
    val RESPONSE_NSMAP = mapOf(
      "a" to "http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core",
      "b" to "http://schemas.microsoft.com/2003/10/Serialization/Arrays",
      "s" to "http://schemas.xmlsoap.org/soap/envelope/",
      "" to "http://www.magensa.net/RemoteServices/v2/",
    )
  }
}
