/*
 * Reports which target PDS members named by a package manifest already exist.
 * getListOfExistingPdsMembers loads the manifest together with the container mapper and keeps PDS
 * containers that are not deleted. It expands every resource against every target container into
 * "DATASET(MEMBER)" names through getAllTargetPDSMembers and
 * getTargetPdsDatasetsWithEnclosedMember. getExistingTargetPdsMembers then probes each name with
 * DatasetHelper. Every member is static.
 */
package com.torrotix.air.plugin.command.version.deployment;

import com.ibm.jzos.ZFileException;
import com.ibm.torrotix.zos.dataset.util.DatasetHelper;
import com.ibm.torrotix.zos.xml.utils.deploy.Container;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;
import com.ibm.torrotix.zos.xml.utils.deploy.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

/**
 * Validate targets datasets.
 */
public class PDSChecker {

    private static final String OPEN_PARENTHESIS = "(";
    private static final String CLOSED_PARENTHESIS = ")";
    /**
     * Target containers equal to this exact, case-sensitive text are dropped before member names
     * are built.
     */
    private static final String DUMMY = "DUMMY";

    private PDSChecker() { }

    /**
     * Results are ordered by container, then resource, then target; the same name produced by two
     * containers appears twice.
     */
    public static List<String> getListOfExistingPdsMembers(String manifestFilePath,
                                                           String containerMapperFilePath) throws IOException, XMLStreamException {
        PackageManifest manifest = PackageManifest.from(manifestFilePath, containerMapperFilePath);

        // Example: a non-deleted PDS container with resources A and B and targets X.LIB and DUMMY
        // yields X.LIB(A) and X.LIB(B).
        List<String> allTargetPdsMembers = manifest.getContainers().stream()
                                                                   .filter(container -> !container.isDeleted())
                                                                   .filter(Container::isPds)
                                                                   .flatMap(PDSChecker::getAllTargetPDSMembers)
                                                                   .collect(Collectors.toList());

        return getExistingTargetPdsMembers(allTargetPdsMembers);
    }

    private static Stream<String> getAllTargetPDSMembers(Container pdsContainer) {
        return pdsContainer.getResources()
                           .stream()
                           .flatMap(member -> getTargetPdsDatasetsWithEnclosedMember(pdsContainer, member));
    }

    private static Stream<String> getTargetPdsDatasetsWithEnclosedMember(Container pdsContainer,
                                                                         Resource member) {
        return pdsContainer.getTargetContainers()
                           .stream()
                           .filter(targetContainer -> !targetContainer.equals(DUMMY))
                           .map(targetContainer -> targetContainer + OPEN_PARENTHESIS + member.getName() + CLOSED_PARENTHESIS);
    }


    /**
     * Makes one existence check per name; an empty input gives an empty list, and a failing check
     * stops the loop by throwing.
     */
    private static List<String> getExistingTargetPdsMembers(List<String> pdsMembers) throws ZFileException {
        List<String> existingPdsMembers = new ArrayList<>();

        for (String pdsMember : pdsMembers) {
            if(DatasetHelper.isDatasetExist(pdsMember)){
                existingPdsMembers.add(pdsMember);
            }
        }
        return existingPdsMembers;
    }
}
