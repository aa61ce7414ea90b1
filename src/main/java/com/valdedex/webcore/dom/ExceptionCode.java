/*
 * Integer error constants numbered 1 to 10, following the DOM exception code numbering; the class
 * holds no other state.
 */
package com.valdedex.webcore.dom;

public class ExceptionCode {
    public final static int INDEX_SIZE_ERR = 1;
    public final static int DOMSTRING_SIZE_ERR = 2;
    public final static int HIERARCHY_REQUEST_ERR = 3;
    public final static int WRONG_DOCUMENT_ERR = 4;
    public final static int INVALID_CHARACTER_ERR = 5;
    public final static int NO_DATA_ALLOWED_ERR = 6;
    public final static int NO_MODIFICATION_ALLOWED_ERR = 7;
    public final static int NOT_FOUND_ERR = 8;
    public final static int NOT_SUPPORTED_ERR = 9;
    public final static int INUSE_ATTRIBUTE_ERR = 10;
};
