/*
 * Shared StAX reading: read opens a file, hands a stream reader to a callback and closes both.
 * getFileEncoding supplies the charset for XML declarations.
 */
package com.ibm.torrotix.zos.xml.utils.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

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

    /**
     * What a reader of one of the version's XML files does with the StAX reader of the file.
     */
    public interface XmlReading {
        void read(XMLStreamReader reader) throws XMLStreamException;
    }

    /**
     * Hands a StAX reader of the file to the reading; the reader and the file are closed
     * afterwards.
     */
    public static void read(String filePath, XmlReading reading) throws XMLStreamException, IOException {
        try (InputStream inputStream = Files.newInputStream(Paths.get(filePath))) {
            // A new factory on every call; the parser works out the document's encoding from its
            // bytes and declaration.
            XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(inputStream);
            try {
                reading.read(reader);
            } finally {
                // XMLStreamReader.close does not close the stream underneath, so the
                // try-with-resources closes the file separately.
                reader.close();
            }
        }
    }
}
