package com.torrotix.air.plugin.command.version.deployment;

import com.ibm.torrotix.zos.xml.utils.common.XmlHelper;
import com.ibm.torrotix.zos.xml.utils.common.XmlIndentHandler;
import com.ibm.torrotix.zos.xml.utils.deploy.Container;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;
import com.ibm.torrotix.zos.xml.utils.deploy.Resource;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Builds the manifest XML from a package manifest file. Only PDS and sequential containers are
 * written.
 */
public class DeployManifestMvsGenerator {

    private static final String LINE_SEPARATOR = System.lineSeparator();
    private static final String XML_VERSION = "1.0";
    private static final String LAST_MODIFIED_USERID = "lastModifiedUserid";
    
    private final XmlIndentHandler xmlIndentHandler;
    private final PackageManifest packageManifest;
    private XMLStreamWriter xmlStreamWriter = null;

    private DeployManifestMvsGenerator(PackageManifest packageManifest) {
        this.xmlIndentHandler = new XmlIndentHandler();
        this.packageManifest = packageManifest;
    }
    
    /**
     * Generates an XML String object of the provided manifest XML file.
     * 
     * @param packageManifestPath The path of the input package manifest file.
     * @return String The generated XML.
     * @throws XMLStreamException 
     *                  If failed to read/write the input/output streams.
     * @throws IOException
     */
    public static String generate(String packageManifestPath) throws XMLStreamException, IOException {   
        // Read failures from the file propagate as IOException.
        PackageManifest packageManifest = PackageManifest.from(packageManifestPath);
        DeployManifestMvsGenerator deployManifestMvsGenerator = new DeployManifestMvsGenerator(packageManifest);
        return deployManifestMvsGenerator.generateXML(); 
    }

    /**
     * Generates XML output and returns it as a string variable.
     * 
     * @return String containing XML for packageManifest.
     * @throws XMLStreamException If unable to generate XML data for packageManifest.
     */
    private String generateXML() throws XMLStreamException {
        StringWriter stringWriter = new StringWriter();
        XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
        
        try {
            xmlStreamWriter = outputFactory.createXMLStreamWriter(stringWriter);
            writeXmlElements(packageManifest);
        } finally {
            if (xmlStreamWriter != null) {
                xmlStreamWriter.close();
            }
        }
        return stringWriter.toString();
    }
    
    /**
     * Generates XML string from the manifest, and writes it to the output stream.
     */
    private void writeXmlElements(PackageManifest packageManifest) throws XMLStreamException {
        // Added containers go directly under <manifest>. The deleted ones are wrapped in
        // <deleted>, which is written only if there are any.
        createXmlHeaderTag();
        createStartingManifestTag();
        writeContainers(packageManifest.getAddedContainers());
        writeDeletedContainers(packageManifest.getDeletedContainers());
        writeEndingManifestTag();

        // By this point </manifest> is already closed, so this only ends the document.
        xmlStreamWriter.writeEndDocument(); //closes all starting tags
    }

    /**
     * Writes the </manifest> tag.
     * 
     * @throws XMLStreamException
     */
    private void writeEndingManifestTag() throws XMLStreamException {
        xmlStreamWriter.writeEndElement(); //write ending </manifest> element
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }
    
    /**
     * Create starting <manifest> tag.
     * 
     * @throws XMLStreamException
     */
    private void createStartingManifestTag() throws XMLStreamException {
        // Unlike the delta report, no type attribute is written here.
        xmlStreamWriter.writeStartElement("manifest");
        if (packageManifest.getVersion() != null) {
            xmlStreamWriter.writeAttribute("version", packageManifest.getVersion());
        }
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }
    
    /**
     * Create XML heading:
     *      e.g., <?xml version="1.0" encoding="ISO-8859-1"?>
     */
    private void createXmlHeaderTag() throws XMLStreamException {
        xmlStreamWriter.writeStartDocument(XmlHelper.getFileEncoding(), XML_VERSION);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }

    /**
     * Writes the deleted containers inside a <deleted> tag; writes nothing if there are none.
     * 
     * @param deletedContainers
     * @throws XMLStreamException
     */
    private void writeDeletedContainers(List<Container> deletedContainers) throws XMLStreamException {
        // An empty list produces no <deleted> element at all.
        if (deletedContainers.isEmpty()) {
            return;
        }

        writeStartingDeletedTag();
        writeContainers(deletedContainers);
        writeEndElement();
    }
    
    private void writeStartingDeletedTag() throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getStartingTagIndent());
        xmlStreamWriter.writeStartElement("deleted");
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }

    /**
     * Writes ending of the currently open element.
     * @throws XMLStreamException
     */
    private void writeEndElement() throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getEndingTagIndent());
        xmlStreamWriter.writeEndElement();
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }

    
    /**
     * Writes both PDS and Sequential data sets; other container types are skipped.
     * 
     * @param containers
     * @throws XMLStreamException
     */
    private void writeContainers(List<Container> containers) throws XMLStreamException {
        for (Container container : containers) {
            // isPds is checked first, so a container reporting both is written as PDS. Any other
            // type is skipped without output.
            if (container.isPds()) {
                writePDSContainer(container);
            } else if (container.isSequential()) {
                writeSequentialContainer(container);
            }
        }
    }

    private void writePDSContainer(Container container) throws XMLStreamException {
        writeStartingContainerTag(container);
        writeContainerResources(container.getResources());
        writeEndElement();
    }
    
    /**
     * Sequential containers are written without resource children.
     */
    private void writeSequentialContainer(Container container) throws XMLStreamException {
        writeStartingContainerTag(container);
        writeEndElement();
    }
    
    /**
     * Writes the starting <container> XML tag. Indentation handled here.
     * 
     * @param container
     * @throws XMLStreamException
     */
    private void writeStartingContainerTag(Container container) throws XMLStreamException {
        xmlStreamWriter.writeCharacters(xmlIndentHandler.getStartingTagIndent());
        xmlStreamWriter.writeStartElement("container");
        xmlStreamWriter.writeAttribute("name", container.getSourceName());
        // The type attribute is the type's toString(), not a fixed mapping.
        String datasetType = container.getType().toString();
        xmlStreamWriter.writeAttribute("type", datasetType);
        xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
    }
    
    /**
     * Write all the members in the container.
     * 
     * NOTE: Sometimes members have null or empty values for lastModifiedUserid and lastModifiedTimestamp.
     * In this case we don't put these attributes in XML output.
     * 
     * @param members
     * @throws XMLStreamException
     */
    private void writeContainerResources(Collection<Resource> members) throws XMLStreamException {
        for (Resource member : members) {
            xmlStreamWriter.writeCharacters(xmlIndentHandler.getSelfClosingTagIndent());
            xmlStreamWriter.writeEmptyElement("resource");
            xmlStreamWriter.writeAttribute("name", member.getName());
            xmlStreamWriter.writeAttribute("type", member.getType());
            
            String lastModifiedTimestamp = member.getLastModifiedTimestamp();
            // The cast throws ClassCastException if a non-String value is stored under this key.
            String lastModifiedUserid = (String) member.getCustomerProperties().get(LAST_MODIFIED_USERID);
    
            // Both values are required. If either is null or blank, neither attribute is written.
            if (isNotNullOrEmpty(lastModifiedUserid) && isNotNullOrEmpty(lastModifiedTimestamp)) {
                // Only exactly 13 digits is taken as epoch milliseconds. Any other string is
                // passed through unchanged.
                if (isTimestampInEpochFormat(lastModifiedTimestamp)) {
                    lastModifiedTimestamp = convertEpochTimeToTimestamp(lastModifiedTimestamp);
                }
                xmlStreamWriter.writeAttribute("lastModifiedUserid", lastModifiedUserid);
                xmlStreamWriter.writeAttribute("lastModifiedTimestamp", lastModifiedTimestamp);
            }

            xmlStreamWriter.writeCharacters(LINE_SEPARATOR);
        }
    }
    
    private boolean isTimestampInEpochFormat(String timeStamp) {
        // matches() tests the whole string. "1234567890123" converts; a 12-digit, 14-digit, signed
        // or padded value does not.
        return timeStamp.matches("^\\d{13}$");
    }

    private String convertEpochTimeToTimestamp(String lastModifiedTimestamp) {
        // Uses the JVM default zone, so the same input gives different text on hosts in different
        // zones.
        return convertEpochTimeToTimestamp(lastModifiedTimestamp, TimeZone.getDefault());
    }

    /**
     * Package-private with an explicit zone, so it can be called with a fixed zone. A new
     * SimpleDateFormat per call avoids sharing a non-thread-safe formatter.
     */
    static String convertEpochTimeToTimestamp(String lastModifiedTimestamp, TimeZone timeZone) {
        long epochTime = Long.parseLong(lastModifiedTimestamp);
        Date date = new Date(epochTime);
        // Uses a 24-hour clock and has no zone suffix, so the output does not record which zone
        // was used.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(timeZone);
        return sdf.format(date);
    }
    
    private boolean isNotNullOrEmpty(String value) {
        // Whitespace-only values count as empty.
        return value != null && !value.trim().isEmpty();
    }
}
