/*
 * Fixed two-space indent strings. Instances hold no state, so one instance can be shared.
 */
package com.ibm.torrotix.zos.xml.utils.common;

/**
 * Indents of the XML writers: start and end tags one level in, self-closing tags two levels.
 */
public class XmlIndentHandler {

    private static final String INDENT = "  ";

    public String getStartingTagIndent() {
        return INDENT;
    }

    public String getEndingTagIndent() {
        return INDENT;
    }

    public String getSelfClosingTagIndent() {
        return INDENT + INDENT;
    }
}
