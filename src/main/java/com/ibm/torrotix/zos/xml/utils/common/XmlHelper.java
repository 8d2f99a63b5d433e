package com.ibm.torrotix.zos.xml.utils.common;

import java.nio.charset.Charset;

public final class XmlHelper {

    private XmlHelper() {
        // Nothing to do
    }

    /**
     * The charset FileHelper writes files in, so the declaration of a written document matches
     * its bytes.
     */
    public static String getFileEncoding() {
        return Charset.defaultCharset().name();
    }
}
