package com.torrotix.air.plugin.command.version.deployment;

import com.ibm.team.enterprise.deployment.common.DeltaManifest;
import com.ibm.torrotix.zos.xml.utils.common.ContainerType;
import com.ibm.torrotix.zos.xml.utils.common.XmlHelper;
import com.ibm.torrotix.zos.xml.utils.common.XmlIndentHandler;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackContainer;
import com.ibm.torrotix.zos.xml.utils.rollback.RollbackResource;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class contains all methods used in converting DeltaManifest object
 * to XML format.
 */
public class DeltaDeployedXml {

    /**
     * Platform line separator, so the generated XML has CRLF line endings on Windows and LF
     * elsewhere.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();
    private static final String XML_VERSION = "1.0";
    
    // <created>
    private static final String CREATED = "created";
    
    // <updated>
    private static final String UPDATED = "updated";
    
    // <deleted>
    private static final String DELETED = "deleted";
    
    // <manifest>
    private static final String MANIFEST ="manifest";
    // <manifest version=?>
    private static final String VERSION = "version";
    // <manifest type="MANIFEST_REPORT">
    private static final String MANIFEST_REPORT = "MANIFEST_REPORT";
    
    // <container>
    private static final String CONTAINER = "container";
    // <container name=?>
    private static final String NAME = "name";
    // <container type=?>
    private static final String TYPE = "type";
    // <container missing=?>
    private static final String MISSING = "missing";
    private static final String TRUE = "true";
    
    // <resource>
    private static final String RESOURCE = "resource";
    // <container type="PDS">
    private static final String PDS = "PDS";
    // <container type="sequential">
    private static final String SEQUENTIAL = "sequential";
    // <container type="directory">
    private static final String DIRECTORY = "directory";
    
    // <container deployType=?>
    private static final String DEPLOY_TYPE = "deployType";
    
    /**
     * A new handler is created per instance, so every document starts from a fresh one.
     */
    private final XmlIndentHandler xmlIndentHandler;
    private final DeltaManifest deltaManifest;
    
    /**
     * Assigned in create(); the writer methods below assume it is set before they are called.
     */
    private XMLStreamWriter xmlStreamWriter = null;

    /**
     * Private, so the only way in is from(), which builds a new instance for each manifest.
     */
    private DeltaDeployedXml(DeltaManifest deltaManifest) {
        this.xmlIndentHandler = new XmlIndentHandler();
        this.deltaManifest = deltaManifest;
    }
    
    /**
     * Generates an XML String object of the supplied DeltaManifest object.
     * 
     * @param deltaManifest The input manifest object.
     * @return String The generated XML.
     * 
     * @throws XMLStreamException 
     *                  If failed to read/write the input/output stream.
     */
    public static String from(DeltaManifest deltaManifest) throws XMLStreamException {   
        // A new instance per call means calls never share the writer field.
        DeltaDeployedXml deltaDeployedXml = new DeltaDeployedXml(deltaManifest);
        return deltaDeployedXml.create();
    }

    /**
     * Helper method that sets up XMLStreamWriter to generate XML.
     */
    private String create() throws XMLStreamException {
        StringWriter stringWriter = new StringWriter();
        XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
        
        try {
            // If creating the writer throws, the field stays null; the null check in finally
            // covers that case.
            xmlStreamWriter = outputFactory.createXMLStreamWriter(stringWriter);
            writeXmlElements();
        } finally {
            if (xmlStreamWriter != null) {
                // Closed even when writing fails. Closing an XMLStreamWriter does not close the
                // StringWriter, so toString() still works afterwards.
                xmlStreamWriter.close();
            }
        }
        return stringWriter.toString();
    }

    /**
     * Generates XML string from the delta manifest.
     */
    private void writeXmlElements() throws XMLStreamException {
        // This order fixes the document layout: declaration, <manifest>, then the created, updated
        // and deleted sections.
        writeXmlHeaderTag();
        writeStartingManifestTag();
        writeCreatedContainers();
        writeUpdatedContainers();
        writeDeletedContainers();

        // Closes <manifest>. Every section above must already be closed, or this would close the
        // wrong element.
        xmlStreamWriter.writeEndElement(); //write ending </manifest> tag
        // Closes anything still open and ends the document.
        xmlStreamWriter.writeEndDocument(); //closes all starting tags
    }

    /**
     * Write all of the created data sets.
     */
    private void writeCreatedContainers() throws XMLStreamException {
        // The section element is written even when the list is empty, so all three sections always
        // appear.
        writeStartingTag(CREATED);
        for (RollbackContainer createdContainer : deltaManifest.getCreatedContainers()) {
            writeContainerTag(createdContainer);
        }
        writeEndingTag();
    }
    
    /**
     * Write all of the updated data sets.
     */
    private void writeUpdatedContainers() throws XMLStreamException {
        writeStartingTag(UPDATED);
        for (RollbackContainer updatedContainer : deltaManifest.getUpdatedContainers()) {
            writeContainerTag(updatedContainer);
        }
        writeEndingTag();
    }
    
    /**
     * Write all of the deleted data sets.
     */
    private void writeDeletedContainers() throws XMLStreamException {
        writeStartingTag(DELETED);
        for (RollbackContainer deletedContainer : deltaManifest.getDeletedContainers()) {
            writeContainerTag(deletedContainer);
        }
        writeEndingTag();
    }

    /**
     * Create XML heading:
     *      e.g., <?xml version="1.0" encoding="ISO-8859-1"?>
     */
    private void writeXmlHeaderTag() throws XMLStreamException {
        // The encoding argument only goes into the declaration. The returned String is not
        // encoded, so whoever writes it out must use the same charset.
        xmlStreamWriter.writeStartDocument(XmlHelper.getFileEncoding(), XML_VERSION);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }
    
    /**
     * Create starting <manifest> tag.
     * 
     * @throws XMLStreamException
     */
    private void writeStartingManifestTag() throws XMLStreamException {
        // Attributes are only accepted directly after writeStartElement, so the line break must
        // come after the last attribute.
        xmlStreamWriter.writeStartElement(MANIFEST);
        xmlStreamWriter.writeAttribute(TYPE, MANIFEST_REPORT);
        // The version attribute is left out when the version is null; type is always
        // MANIFEST_REPORT.
        if (deltaManifest.getVersion() != null) {
            xmlStreamWriter.writeAttribute(VERSION, deltaManifest.getVersion());
        }
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }
    
    /**
     * Creates container element, which serves simply as
     * a wrapper for resource tags of a single container.
     * 
     * @param rollbackContainer
     * @throws XMLStreamException
     */
    private void writeContainerTag(RollbackContainer rollbackContainer) throws XMLStreamException {
        writeStartingContainerTag(rollbackContainer);
        for (RollbackResource rollbackResource : rollbackContainer.getResources()) {
            writeSelfClosingResourceTag(rollbackResource);
        }
        // Closes the <container> opened in writeStartingContainerTag.
        writeEndingTag();
    }
    
    private void writeStartingContainerTag(RollbackContainer rollbackContainer) throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getStartingTagIndent());
        xmlStreamWriter.writeStartElement(CONTAINER);
        xmlStreamWriter.writeAttribute(NAME, rollbackContainer.getName());

        // An unsupported or null type throws here and aborts the whole document.
        xmlStreamWriter.writeAttribute(TYPE, getContainerType(rollbackContainer.getType()));
        // The attribute is written only when true, so an absent attribute means not missing.
        if (rollbackContainer.isMissing()) {
            xmlStreamWriter.writeAttribute(MISSING, TRUE);
        }
        if (rollbackContainer.getDeployType() != null) {
            xmlStreamWriter.writeAttribute(DEPLOY_TYPE, rollbackContainer.getDeployType());
        }
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }
    
    /**
     * Return the type attribute of a container.
     * 
     * @param type The ContainerType object.
     * @return String
     *              The container type String representation.
     */
    private String getContainerType(ContainerType type) {
        // Identity comparison against the ContainerType constants. Each constant maps to a fixed
        // attribute value.
        if (type == ContainerType.PDS) {
            return PDS;
        }
        else if (type == ContainerType.SEQUENTIAL) {
            return SEQUENTIAL;
        }
        else if (type == ContainerType.DIRECTORY) {
            return DIRECTORY;
        }
        
        // A null type also ends up here, and the message then ends in "null".
        throw new IllegalArgumentException("Unsupported container type found " + type);
    }
    
    /**
     * Creates self closing resource XML element e.g.,
     * <resource name='member' type='load' lastModifiedUserid='userid' lastModifiedTimestamp='00/00/00 00:00:00'/>
     */
    private void writeSelfClosingResourceTag(RollbackResource rollbackResource) throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getSelfClosingTagIndent());
        // An empty element needs no writeEndElement. The attributes that follow belong to it.
        xmlStreamWriter.writeEmptyElement(RESOURCE);
        xmlStreamWriter.writeAttribute(NAME, rollbackResource.getName());
        xmlStreamWriter.writeAttribute(TYPE, rollbackResource.getType());

        if (rollbackResource.isMissing()) {
            xmlStreamWriter.writeAttribute(MISSING, TRUE);
        }
        if (rollbackResource.getDeployType() != null) {
            xmlStreamWriter.writeAttribute(DEPLOY_TYPE, rollbackResource.getDeployType());
        }
        // These optional attributes are skipped only when null. An empty string is still written.
        if (rollbackResource.getModifiedUser() != null) {
            xmlStreamWriter.writeAttribute("lastModifiedUserid", rollbackResource.getModifiedUser());
        }
        if (rollbackResource.getModifiedTimestamp() != null) {
            xmlStreamWriter.writeAttribute("lastModifiedTimestamp", rollbackResource.getModifiedTimestamp());
        }
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }

    /**
     * Method to abstract the creation of a starting tag with proper spacing.
     * 
     * Note that the matching ending tag must be written with writeEndingTag, so proper calling sequence must be followed.
     * 
     * @param elementName
     *      The name of the starting element of the XML tag.
     *      
     * @throws XMLStreamException 
     */
    private void writeStartingTag(String elementName) throws XMLStreamException {
        // A blank line goes before each section start tag.
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getStartingTagIndent());
        xmlStreamWriter.writeStartElement(elementName);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }
    
    /**
     * Closes the most recently opened element. Every call must pair with a preceding start-tag
     * write.
     */
    private void writeEndingTag() throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getEndingTagIndent());
        xmlStreamWriter.writeEndElement();
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }
}
