/*
 * Vertical alignment as three separate flags, all false from the start. Nothing keeps them
 * mutually exclusive.
 */
package com.valdedex.webcore.css;

public class THcVAlign {
    public boolean EVTop ;
    public boolean EVCenter ;
    public boolean EVBottom ;

    public THcVAlign(){
        this.EVTop = false;
        this.EVCenter = false;
        this.EVBottom = false;
    }
}
