/*
 * Renders a map from each source PDS to a set of targets as an XML string. from makes a single-use
 * instance, and create writes through an XMLStreamWriter field over a StringWriter, closing it in
 * finally. Under the <maps> root, each entry becomes a <map type="PDS"> holding a self-closing
 * sourceContainer. Next comes a nested <targetContainers> with one self-closing targetContainer
 * per set element. Indents come from XmlIndentHandler and line breaks are written as text. Entry
 * and target order follow the map and set iteration order.
 */
package com.torrotix.air.plugin.command.version.mappings;

import com.ibm.torrotix.zos.xml.utils.common.XmlHelper;
import com.ibm.torrotix.zos.xml.utils.common.XmlIndentHandler;

import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Container Mapper Xml map for MVS.
 */
public class ContainerMapperMvsXml {

    private static final String MAP_TYPE_PDS = "PDS";
    private static final String MAP_ELEMENT = "map";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String SOURCE_CONTAINER = "sourceContainer";
    private static final String TARGET_CONTAINERS = "targetContainers";
    private static final String TARGET_CONTAINER = "targetContainer";
    private static final String MAPS_ELEMENT = "maps";
    private static final String LINE_SEPARATOR = System.lineSeparator();
    private static final String XML_VERSION = "1.0";

    /**
     * Gives the indent strings for each tag kind; the StAX writer itself adds no whitespace.
     */
    private final XmlIndentHandler xmlIndentHandler = new XmlIndentHandler();
    /**
     * Null until create assigns it, so every write helper depends on being called from within
     * create.
     */
    private XMLStreamWriter xmlStreamWriter = null;
    /**
     * One source may have several targets; a set holds them, so each target is written once.
     */
    private final Map<String, Set<String>> map;

    private ContainerMapperMvsXml(Map<String, Set<String>> map) {
        this.map = map;
    }

    /**
     * A new instance per call keeps the shared writer field tied to a single document.
     */
    public static String from(Map<String, Set<String>> map) throws XMLStreamException {
        ContainerMapperMvsXml containerMapperXml = new ContainerMapperMvsXml(map);
        return containerMapperXml.create();
    }

    /**
     * The finally block closes the writer even when writing throws, and the text is returned only
     * on success.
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
        writeXmlHeaderTag();
        writeStartingMapsTag();

        // Each pass opens <map>, writes the source and the targets, then closes <map>; a missing
        // close would nest the next entry inside.
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            writeStartingMapTag();
            writeSelfClosingContainerTag(SOURCE_CONTAINER, entry.getKey());
            writeTargetContainerTags(entry.getValue());
            writeEndingTag();
        }

        xmlStreamWriter.writeEndElement(); // end </maps> tag
        xmlStreamWriter.writeEndDocument(); // now, end document
    }

    private void writeXmlHeaderTag() throws XMLStreamException {
        // The encoding label comes from XmlHelper.getFileEncoding; the StringWriter holds
        // characters, so this only labels the text.
        xmlStreamWriter.writeStartDocument(XmlHelper.getFileEncoding(), XML_VERSION);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }

    private void writeStartingMapsTag() throws XMLStreamException {
        xmlStreamWriter.writeStartElement(MAPS_ELEMENT);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }

    private void writeStartingMapTag() throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getStartingTagIndent());
        xmlStreamWriter.writeStartElement(MAP_ELEMENT);
        xmlStreamWriter.writeAttribute(TYPE_ATTRIBUTE, MAP_TYPE_PDS);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }

    /**
     * <targetContainers> is indented like <map>, and an empty set still writes this element with
     * nothing inside.
     */
    private void writeTargetContainerTags(Set<String> targets) throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getStartingTagIndent());
        xmlStreamWriter.writeStartElement(TARGET_CONTAINERS);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);

        for (String target: targets) {
            writeSelfClosingContainerTag(TARGET_CONTAINER, target);
        }

        // Closes </targetContainers>; the later writeEndingTag in the loop closes </map>, because
        // each call closes the innermost open element.
        writeEndingTag();
    }

    /**
     * Example: ("sourceContainer", "A.SRC") writes <sourceContainer name="A.SRC"/> on its own
     * line.
     */
    private void writeSelfClosingContainerTag(String element, String name) throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getSelfClosingTagIndent());
        xmlStreamWriter.writeEmptyElement(element);
        xmlStreamWriter.writeAttribute(NAME_ATTRIBUTE, name);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }

    private void writeEndingTag() throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getEndingTagIndent());

        xmlStreamWriter.writeEndElement(); // write ending tag
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }
}
