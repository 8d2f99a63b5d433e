/*
 * Static text helpers for substring counts, line splitting and dataset name qualifiers.
 */
package com.ibm.torrotix.zos.common.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

public final class StringHelper {

	private StringHelper() {
		//Nothing to do
	}

	public static int countMatches(String str, String findStr) {
		int count = 0;
		// The search resumes after each hit, so matches don't overlap: "aaaa" holds "aa" twice.
		for (int idx = 0; (idx = str.indexOf(findStr, idx)) != -1; idx += findStr.length()) {
			count++;
		}
		return count;
	}

	public static List<String> getLines(String str) {
		return new BufferedReader(new StringReader(str)).lines().collect(Collectors.toList());
	}

	public static String getDatasetNamePostIgnoringHlq(String originalDataset, int ignoreHlqLength) {
		String tempDsName = originalDataset;
		for (int i = 0; i < ignoreHlqLength; i++) {
			// Drops one qualifier per pass, so "A.B.C.D" with 2 gives "C.D". Once no dot remains
			// the rest is kept, so "A.B" with 5 gives "B".
			int nextDot = tempDsName.indexOf('.');
			if (nextDot <= -1) {
				break;
			}
			tempDsName = tempDsName.substring(nextDot + 1);
		}
		return tempDsName;
	}

}
