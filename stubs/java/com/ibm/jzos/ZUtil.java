package com.ibm.jzos;

import java.nio.charset.Charset;

/**
 * Stand-in for JZOS's ZUtil (z/OS utilities): the platform's encoding is this machine's default
 * charset instead of EBCDIC, so the catalogue's records are readable text.
 */
public final class ZUtil {

    private ZUtil() {
    }

    public static String getDefaultPlatformEncoding() {
        return Charset.defaultCharset().name();
    }
}
