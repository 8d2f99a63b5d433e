package com.ibm.jzos;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for JZOS's ZFile (z/OS data sets and BPXWDYN). Data sets are files in the catalogue
 * folder that the environment variable DATASET_CATALOG names: a sequential data set is a file named
 * by its DSN holding one record per line, a PDS a folder named by its DSN with one file per member.
 * Names are upper-cased and taken as fully qualified (no TSO prefix is added).
 */
public final class ZFile {

    private static final Pattern KEYWORD = Pattern.compile("(\\w+)(?:\\(('[^']*'|[^)]*)\\))?");
    private static final Pattern MEMBER = Pattern.compile("(.+)\\((.+)\\)");
    /** The allocated DD names and their data sets ("" for a dummy DD). */
    private static final Map<String, String> DD_NAMES = new HashMap<>();
    private static int ddCount;

    private ZFile() {
    }

    public static String getFullyQualifiedDSN(String name, boolean quoted) {
        String dsn = name.replace("'", "").toUpperCase(Locale.ROOT);
        return quoted ? "'" + dsn + "'" : dsn;
    }

    public static String getSlashSlashQuotedDSN(String name, boolean fullyQualify) {
        // fullyQualify is ignored, and the name always comes back quoted and upper-cased as given.
        // JZOS adds the TSO prefix to an unquoted name when fullyQualify is true.
        return "//" + getFullyQualifiedDSN(name, true);
    }

    /** The user's high-level qualifier: DATASET_HLQ, else the user name; upper-cased, 8 at most. */
    public static String getDefaultHLQ() {
        String hlq = System.getenv("DATASET_HLQ");
        hlq = (hlq == null || hlq.isEmpty() ? System.getProperty("user.name") : hlq).toUpperCase(Locale.ROOT);
        return hlq.length() > 8 ? hlq.substring(0, 8) : hlq;
    }

    public static synchronized String allocDummyDDName() {
        String ddName = String.format("SYS%05d", ++ddCount);
        DD_NAMES.put(ddName, "");
        return ddName;
    }

    /**
     * Runs "alloc fi(DD) da(DSN) ..." (with "new" the data set is created and kept, a folder when
     * dsorg(po), dsntype(library) or dir(n) is given; else it must exist) and "free fi(DD)".
     */
    public static synchronized void bpxwdyn(String command) {
        // Only ALLOC and FREE are understood. Other BPXWDYN requests, such as CONCAT or INFO, end
        // here in an RcException with rc 4, although BPXWDYN itself supports them.
        Map<String, String> keys = new HashMap<>();
        Matcher matcher = KEYWORD.matcher(command.toUpperCase(Locale.ROOT));
        String verb = matcher.find() ? matcher.group(1) : "";
        while (matcher.find()) {
            keys.put(matcher.group(1), matcher.group(2) == null ? "" : matcher.group(2));
        }
        String ddName = keys.containsKey("FI") ? keys.get("FI") : keys.get("DD");
        String dsn = keys.containsKey("DA") ? keys.get("DA") : keys.get("DSN");
        if (verb.equals("FREE") && DD_NAMES.remove(ddName) != null) {
            return;
        }
        if (verb.equals("ALLOC") && ddName != null && dsn != null) {
            dsn = getFullyQualifiedDSN(dsn, false);
            File file = catalogueFile(dsn);
            boolean allocated;
            if (keys.containsKey("NEW")) {
                boolean pds = "PO".equals(keys.get("DSORG")) || "LIBRARY".equals(keys.get("DSNTYPE"))
                        || keys.containsKey("DIR");
                file.getParentFile().mkdirs();
                try {
                    allocated = pds ? file.mkdir() : file.createNewFile();
                } catch (IOException e) {
                    throw new RcException("BPXWDYN: " + e.getMessage() + ": " + command, 4);
                }
            } else {
                allocated = file.exists();
            }
            if (allocated) {
                DD_NAMES.put(ddName, dsn);
                return;
            }
        }
        throw new RcException("BPXWDYN failed: " + command, 4);
    }

    /** @param name //'DSN' or //'DSN(MEMBER)' */
    public static boolean exists(String name) {
        return catalogueFile(name).exists();
    }

    /** Removes a data set (a PDS with its members) or a member. */
    public static void remove(String name) throws ZFileException {
        File file = catalogueFile(name);
        File[] members = file.listFiles();
        for (int i = 0; members != null && i < members.length; i++) {
            members[i].delete();
        }
        if (!file.delete()) {
            throw new ZFileException("cannot remove " + name);
        }
    }

    static File catalogueFile(String name) {
        String dsn = getFullyQualifiedDSN(name.startsWith("//") ? name.substring(2) : name, false);
        Matcher member = MEMBER.matcher(dsn);
        File catalogue = new File(System.getenv("DATASET_CATALOG"));
        return member.matches() ? new File(new File(catalogue, member.group(1)), member.group(2))
                : new File(catalogue, dsn);
    }
}
