/*
 * Unchecked exception whose message names an XPath expression missing from a template.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors

class BadTemplateException(xpathExpr: String)
    : RuntimeException("Expected path missing from template: $xpathExpr")
