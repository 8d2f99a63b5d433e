/*
 * Three bare constants with no fields or methods.
 */
package com.ibm.team.enterprise.automation.common;

/**
 * The types of a package version: full and linked ones, and the server's incremental ones.
 */
public enum VersionType {
    FULL,
    INCREMENTAL,
    LINKED
}
