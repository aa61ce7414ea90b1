/*
 * Describes a text font as a typeface plus a size, and estimates text width as if every character
 * were size pixels wide. Height is not computed here; it stays zero until setHeight stores a value
 * measured elsewhere.
 */
package com.valdedex.webcore.platform;

import android.graphics.Typeface;

public class Font {
	
    public static final int FACE_SYSTEM = 0;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_UNDERLINED = 4;
	public static final int SIZE_SMALL = 16;
	public static final int SIZE_MEDIUM = 20;
	public static final int SIZE_LARGE = 31;
    
    private int style;
	private int face;
	private int size = 0;
    private int width;
    private int height;
    private int baseline;	
    
    /**
     * The constructor overwrites this initial value, so DEFAULT_FONT, built with null, ends up
     * with a null typeface.
     */
    public Typeface iTypeface = Typeface.DEFAULT;
    
    private static final Font DEFAULT_FONT = new Font(null, SIZE_MEDIUM);
    
    
    
    public Font(Typeface aTypeface, int aSize) {
    	iTypeface = aTypeface;
    	size = aSize;
    }
    
    
    
    
    public void setWidth(int width){
    	this.width = size;
     }
     
     public void setHeight(int height){
    	this.height = height;
     }
    
     
     public int getWidth() {
    	 return size;
     }
     
     public int getHeight() {
    	return height;
     }


    public Typeface getTypeface() {
    	return iTypeface;
    }

    public void setSize(int fontSize) {
    	size = fontSize;
    }

    public int getSize() {
    	return size;
    }



	
    public static Font getDefaultFont() {
    	return DEFAULT_FONT;
    }


    public int charWidth(char ch) {
    	return size;
    }	
    
    /**
     * Each character counts as size pixels, e.g. size 20 and "abc" give 60; a null text throws.
     */
    public int stringWidth(String text) {
    	return size * text.length();
    }


    /**
     * Only the three single-style constants get a new font of the requested size. Any other value,
     * including STYLE_UNDERLINED or a sum like STYLE_BOLD|STYLE_ITALIC, returns the shared
     * DEFAULT_FONT at SIZE_MEDIUM, so setSize on that result changes it for every holder.
     */
    public static Font getFont(int style, int size) {
        Font font;

        switch (style) {
            case Font.STYLE_PLAIN:  {
                font = new Font(Typeface.defaultFromStyle(Typeface.NORMAL), size);
                break;
            }                                                                    

            case Font.STYLE_BOLD: {
                font = new Font(Typeface.defaultFromStyle(Typeface.BOLD), size);
                break;
            }                                                                    

            case Font.STYLE_ITALIC: {
                font = new Font(Typeface.defaultFromStyle(Typeface.ITALIC), size);
                break;
            }                                                                    
            default: {
                font = Font.getDefaultFont();
                break;
            }

        }
        return font;

    }

}
