/*
 * Two program modes, with no numeric values attached.
 */
package com.dornevia.comdex.model;

public enum ProgramMode {
    NORMAL,
    ZEN
}
