/*
 * Collects the source names of a package manifest's directory containers as a set of paths that
 * each begin with the platform file separator. Because the prefix is added before the set is
 * built, on a Unix-like system "bin" and "/bin" end up as the single entry "/bin".
 */
package com.ibm.team.enterprise.deployment.common;

import com.ibm.torrotix.zos.xml.utils.deploy.Container;
import com.ibm.torrotix.zos.xml.utils.deploy.PackageManifest;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

public class PackageManifestUtil {

  private static final String SLASH = File.separator;

  public static Set<String> getAllDeployHFSFiles(PackageManifest packageManifest) {
    return packageManifest.getContainers()
            .stream()
            .filter(Container::isDirectory)
            .map(Container::getSourceName)
            .map(PackageManifestUtil::getSlashPrefixedDirName)
            .collect(Collectors.toSet());
  }

  private static String getSlashPrefixedDirName(String dirName) {
    // A name that already starts with the separator is kept unchanged, so the separator is never
    // doubled.
    return dirName.startsWith(SLASH) ? dirName : SLASH + dirName;
  }
}
