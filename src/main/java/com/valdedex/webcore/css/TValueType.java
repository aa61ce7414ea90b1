/*
 * The kinds of length value: absolute, relative, percent and automatic.
 */
package com.valdedex.webcore.css;

public enum TValueType {
    ELenVTAbsolute,
    ELenVTRelative,
    ELenVTPercent,
    ELenVTAuto
}
