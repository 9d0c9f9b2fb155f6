/*
 * Lists the outcomes of an application update check, from not checked to mandatory.
 */
package ir.pellavo.model.rest;

public enum ApplicationUpdateStatus {
    ERROR,
    NOT_CHECKED,
    NO_UPDATE,
    OPTIONAL,
    OPTIONAL_SKIPPED_BY_USER,
    MANDATORY,
}
