/*
 * Renders a map from source directory to target directory as an XML string. from makes a
 * single-use instance, and create opens an XMLStreamWriter over a StringWriter. That writer is
 * stored in a field shared by all the write methods and is closed in a finally block. The output
 * is a declaration, then a <maps> root holding one <map type="Directory"> per entry. Each map has
 * empty sourceContainer and targetContainer elements with name attributes. Indents come from
 * XmlIndentHandler and line breaks are written as character data. Entry order follows the map's
 * iteration order.
 */
package com.torrotix.air.plugin.command.version.mappings;

import com.ibm.torrotix.zos.xml.utils.common.XmlHelper;
import com.ibm.torrotix.zos.xml.utils.common.XmlIndentHandler;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Container Mapper Xml map for HFS.
 */
public class ContainerMapperHfsXml {

    private static final String DIRECTORY = "Directory";
    private static final String MAP_ELEMENT = "map";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String SOURCE_CONTAINER = "sourceContainer";
    private static final String TARGET_CONTAINER = "targetContainer";
    private static final String MAPS_ELEMENT = "maps";
    private static final String LINE_SEPARATOR = System.lineSeparator();
    private static final String XML_VERSION = "1.0";

    /**
     * Supplies the whitespace written before start, end and self-closing tags; the StAX writer
     * adds none by itself.
     */
    private final XmlIndentHandler xmlIndentHandler = new XmlIndentHandler();
    /**
     * Stays null until create assigns it, so the write methods may run only from within create.
     */
    private XMLStreamWriter xmlStreamWriter = null;
    private final Map<String, String> map;

    private ContainerMapperHfsXml(Map<String, String> map) {
        this.map = map;
    }

    /**
     * A fresh instance per call keeps the writer field from being shared between two documents.
     */
    public static String from(Map<String, String> map) throws XMLStreamException {
        ContainerMapperHfsXml containerMapperHfsXml = new ContainerMapperHfsXml(map);
        return containerMapperHfsXml.create();
    }

    /**
     * The writer is closed even when writing fails, but the string is returned only on success.
     */
    private String create() throws XMLStreamException {
        StringWriter stringWriter = new StringWriter();
        XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
        try {
            xmlStreamWriter = outputFactory.createXMLStreamWriter(stringWriter);
            writeXmlElements();
        } finally {
            if (xmlStreamWriter != null) {
                xmlStreamWriter.close();
            }
        }

        return stringWriter.toString();
    }

    private void writeXmlElements() throws XMLStreamException {
        // The declared encoding comes from XmlHelper.getFileEncoding; the StringWriter holds
        // characters, so this only labels the text.
        xmlStreamWriter.writeStartDocument(XmlHelper.getFileEncoding(), XML_VERSION);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
        xmlStreamWriter.writeStartElement(MAPS_ELEMENT);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);

        // An empty map yields a <maps> element containing only a line break.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            writeElement(entry);
        }

        // Closes </maps>; writeEndDocument then ends the document.
        xmlStreamWriter.writeEndElement();
        xmlStreamWriter.writeEndDocument();
    }

    /**
     * Example: entry "/src" to "/tgt" gives <map type="Directory"> with <sourceContainer
     * name="/src"/> and <targetContainer name="/tgt"/> inside.
     */
    private void writeElement(Map.Entry<String, String> entry) throws XMLStreamException {
        writeStartElement();
        writeElement(entry.getKey(), SOURCE_CONTAINER);
        writeElement(entry.getValue(), TARGET_CONTAINER);
        writeEndElement();
    }

    /**
     * Closes whichever element is innermost open, here the <map> opened by writeStartElement, so
     * these calls must stay paired.
     */
    private void writeEndElement() throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getEndingTagIndent());
        xmlStreamWriter.writeEndElement();
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }

    private void writeStartElement() throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getStartingTagIndent());
        xmlStreamWriter.writeStartElement(MAP_ELEMENT);
        xmlStreamWriter.writeAttribute(TYPE_ATTRIBUTE, DIRECTORY);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }

    /**
     * writeEmptyElement lets the attribute that follows attach to it, producing a self-closing
     * tag.
     */
    private void writeElement(String name, String elementName) throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getSelfClosingTagIndent());
        xmlStreamWriter.writeEmptyElement(elementName);
        xmlStreamWriter.writeAttribute(NAME_ATTRIBUTE, name);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }
}
