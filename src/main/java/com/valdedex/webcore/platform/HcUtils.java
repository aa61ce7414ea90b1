package com.valdedex.webcore.platform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.valdedex.webcore.css.CHcStyle;
import com.valdedex.webcore.css.THcBorder;
import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.css.TMargins;
import com.valdedex.webcore.html.HTMLDocument;
import com.valdedex.webcore.loader.CachedImage;
import com.valdedex.webcore.page.WebSettings;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HcUtils {
	
    public static int StrToInt( String source ) {
	    int ret;
	    
	    if ( source.equalsIgnoreCase( "true" ) )
	    { 
	        ret = 1;
	    }
	    else if ( source.equalsIgnoreCase( "false" ) )
	    {
	        ret = 0;
	    }
	    else
	    {
	        if ( source.length() >= 2 )
	        {
	            if ( source.substring( 0, 2 ).equalsIgnoreCase( "0x" ) )
	            {
	                ret = Integer.valueOf(source.substring( 2 ), 16);
	                return ret;
	            }
	            else if (source.substring( source.length() - 2 ).equalsIgnoreCase( "px" ) )
	            {
	                ret = Integer.valueOf(source.substring( 0, source.length() - 2 ));
	                return ret;
	            }
	            else if (source.substring( source.length() - 2 ).equalsIgnoreCase( "pt" ) )
	            {
	                ret = Integer.valueOf(source.substring( 0, source.length() - 2 ));
	                return ret;
	            }						
	        }
	        if (source.equalsIgnoreCase("none"))
	        {
	            return 0;
	        }
	        ret = Integer.valueOf(source);
	    }
	
	    return ret;
    }
	
    public static boolean StrToBool( String source ) {
    	return (source.length() == 0 ||
    			source.equalsIgnoreCase( "true" ) ||
        source.equalsIgnoreCase( "1" ));
    }
        
    public static String Trim(String dest) {
    	return dest.trim();
    }
    
    public static String TrimRedundant(String dest) {
        int writePos = 0;
    	boolean first = false;
    	int len = dest.length();
    	StringBuffer s = new StringBuffer(dest);
    		
        for (int i = 0; i < len; ++i)
        {
        	char c = dest.charAt(i);
            if ( c == ' ' || c == '\t' || c == '\u000B' || c == '\f' || c == '\r' || c == '\n' ) {
                if (first) {
                	s.insert(writePos, ' ');
                    ++writePos;
                    first = false;
                }            	
            }
            else {
                first = true;
                if (writePos < dest.length()) {
                	s.insert(writePos, c);
                	++writePos;
                }
            }            	
        }
        
	    if (writePos == 1 && s.charAt(0) == ' ') 
	    	return "";
	    else {
	    	s.delete(writePos, s.length() + writePos);
	    	return s.toString();	    	
	    }
    }
	   
    public static boolean IsEmptyText(String source) {
    	int len = source.length();
    	for (int i = 0; i < len; ++i)
        {
        	short c = (short) source.charAt(i);
	        if (!(c == ' ' ||
	            c == '\t'  ||
	            c == '\n'        ||
	            c == 13     ||
	            c == 11     ||
	            c == 12     ||
	            c == 160))
	        {	        
	        	return false;
	        }
        }
        return true;
    }
	   
    public static void Intersection(Rect rect, Rect otherRect)
    {
    	rect.set(Math.max(rect.left, otherRect.left), Math.max(rect.top, otherRect.top),
    			Math.min(rect.right, otherRect.right), Math.min(rect.bottom, otherRect.bottom));
    	if (rect.right < rect.left
            || rect.bottom < rect.top)
        {
            rect.setEmpty();
        } 
    }
    
    public static boolean Intersects(Rect rect, Rect otherRect)
    {
    	Rect r = new Rect(rect);
        Intersection(r, otherRect);
        return !r.isEmpty();
        }
	
    public static void ShrinkRect(IntRect rect, TMargins margins)
    {
    	int l = rect.left() + margins.m_left;
    	int t = rect.top() + margins.m_top;
    	int r = rect.right() - margins.m_right;
        int b = rect.bottom() - margins.m_bottom;
        
        rect.setLeft((r > l) ? l : r) ;
        rect.setWidth((r > l) ? (r - l) : (l - r));
        rect.setTop((b > t) ? t : b);
        rect.setHeight((b > t) ? (b - t) : (t - b));
    }
    
    public static short GetEntityUnicode(String entity, int size)
    {
        short u = 0;

	    switch (entity.charAt(0)){
	                    
	        case 'n':
	        case 'N':
	            if (entity.startsWith("nbsp;"))
	            {
	                u = 32;
	            }
	            if (entity.startsWith("nsub;")) 
	            {
	                u = 8836;
	            }
	            break;
	        case 'l':
	        case 'L':                   
	            if (entity.startsWith("lt;" ))
	            {
	                u = 60;
	            }
	            else if (entity.startsWith("lsaquo;" ))
	            {
	                u = 8249;
	            }
	            else if ( entity.startsWith("larr;"))
	            {
	            	u = 8592;
	            }
	            break;
	        case 'g':
	        case 'G':
	            if (entity.startsWith("gt;" ))
	            {
	                u = 62;
	            }
	            break;
	        case 'a':
	        case 'A':        
	            if (entity.startsWith("amp;" ))
	            {
	                u = 38;
	            }
	            else if (entity.startsWith("apos;" ))
	            {
	                u = 39;
	            }
	            break;
	        case 'q':
	        case 'Q':
	            if (entity.startsWith("quot;"))
	            {
	                u = 34;
	            }
	            break;
	        case 'r':
	        case 'R':
	        	if (entity.length() >= 7) {
	        		if (entity.startsWith("rsaquo;")) {
	        			u = 8250;
	        		}
	        	}
	        	break;
	        case 't':
	        case 'T':
	            if (entity.startsWith("times;"))
	            {
	                u = 215;
	            }
	            break;
	        default:
	            break;
	    }
	
	    return u;
    }
    
    public static IntSize GetTextDimensionsInPixels(Font font, String text)
    {
    	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	textPaint.setTypeface(font.getTypeface());
    	textPaint.setTextSize(font.getSize());
    	
    	int textWidth = (int)textPaint.measureText(text);
    	
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int textheight = (int)(Math.ceil(fontMetrics.descent - fontMetrics.ascent));
      
        return new IntSize(textWidth, textheight);
    }
    
    public static void setFont(Font font)
    {
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setTypeface(font.getTypeface());
    	paint.setTextSize(font.getSize());
    	
    	Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int textheight = (int)(Math.ceil(fontMetrics.descent - fontMetrics.ascent));
        
        font.setHeight(textheight);
    }
    
    
    public static void DrawBackgroundAndBorders(HTMLDocument aDocument, Canvas dc, IntRect rect, CHcStyle style) {
	    int nWidth = rect.right() - rect.left();
	    int nHeight = rect.bottom() - rect.top();
	
        Rect crect = new Rect(rect.left(), rect.top(), rect.right(), rect.bottom());
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        if (style.hasEBackColor() && !style.m_backcolor.IsNone()) {
        	paint.setStyle(Paint.Style.FILL);	                        	
        	int backColor = style.m_backcolor.Rgb();        	
        	paint.setColor(backColor);
        	
            if (!style.hasECorner()) {
                dc.drawRect(crect, paint);
            }
            else {       	
            	if (style.m_corner.m_width == 9999) {
            		RectF rectf = new RectF (crect);            		
            		dc.drawOval(rectf, paint);
            	}
            	else {
            		RectF rectf = new RectF (crect);            		
            		dc.drawRoundRect(rectf, style.m_corner.m_width, style.m_corner.m_height, paint);

            	}
            }        	
        }
                    
        if (style.hasEBackImage()) {
        	CachedImage image = style.BackgroundImage();
        	if (image != null && image.loaded()) {
        	
	            // starting offset of the image
	        	IntSize sz = new IntSize (0, 0);
	        	if (style.hasEBackPosition()) {
	        		// x
	        		if (style.hasEBackRepeatX() == false) {
	        			if (style.m_backposition.m_align.ECenter){
	                  		// center
	        				sz.m_width += (nWidth - image.getWidth()) / 2;
	                  	}
	                  	else if (style.m_backposition.m_align.ERight){
	                  		// right
	                  		sz.m_width = rect.right() - image.getWidth();
	                  	}
	                  	else{  // left
	                  		sz.m_width = style.m_backposition.m_x.GetRealValue(nWidth, 0);
	                  	}
	                }
	                
	                // y
	                if (style.hasEBackRepeatY() == false) {
	                  	if (style.m_backposition.m_valign.EVCenter){
	                   		// center
	                  		sz.m_height += (nHeight - image.getHeight()) / 2;
	                  	}
	                  	else if (style.m_backposition.m_valign.EVBottom){
	                  		// bottom
	                  		sz.m_height = rect.bottom() - image.getHeight();
	                	}
	                  	else{  // top
	                  		sz.m_height = style.m_backposition.m_y.GetRealValue(nHeight, 0);
	                	}
	         	}
	         }

			if (style.hasEBackRepeatX() || style.hasEBackRepeatY()) {
			    // tile the image over the area, clipped to it
		         dc.save();
		         dc.clipRect(crect);
		         do
		         {
		        	Rect src = new Rect (0, 0, image.getWidth(), image.getHeight());
		        	Rect dst = new Rect (rect.left() + sz.m_width, rect.top() + sz.m_height, 
		        			rect.left() + sz.m_width + image.getWidth(), rect.top() + sz.m_height + image.getHeight());
		        	dc.drawBitmap(image.image(), src, dst, paint);		
		       	    if (style.hasEBackRepeatX() && style.hasEBackRepeatY() ) {
		              sz.m_width += image.getWidth();
		               if ( sz.m_width >= image.getWidth() + nWidth ) {
		            	   sz.m_width = 0;
		                   sz.m_height += image.getHeight();
		                   if( sz.m_height >= image.getHeight() + nHeight ) 
		                   {
		                   		break;
		                   }
		               }
		            } else if (style.hasEBackRepeatX()) {
		                sz.m_width += image.getWidth();
		                if ( sz.m_width >= image.getWidth() + nWidth ) {
		                	break;
		                }
		            } else if (style.hasEBackRepeatY() ) {
		                sz.m_height += image.getHeight();
		                if ( sz.m_height >= image.getHeight() + nHeight ) {
		                	break;
		                }
		            }
		        } while (true);
		         dc.restore();
			}
	        else {
	        	int width = image.getWidth();
	        	int height = image.getHeight();
	        	
	        	Matrix matrix = new Matrix();
				float scaleWidth = ((float) rect.width()) / width;
				float scaleHeight = ((float) rect.height()) / height;
				matrix.postScale(scaleWidth, scaleHeight);
				
				Bitmap bitmap = Bitmap.createBitmap(image.image(), 0,0, width, height, matrix, true);
	        	dc.drawBitmap(bitmap, rect.left(), rect.top(), paint);
	        }       	
        	}
        }
        
	    if (style.hasEGradient() && !style.hasEBackImage()) {
            if (style.m_gradient.m_colorcount <= 2) {
            	Shader gradient = new LinearGradient (rect.left(), rect.top(), rect.left(), rect.bottom(),
            			style.m_gradient.m_colors[0], style.m_gradient.m_colors[1], Shader.TileMode.REPEAT);
        		paint.setStyle(Paint.Style.FILL);
        		paint.setShader(gradient);
        		
        		dc.drawRect(rect.left(), rect.top(), rect.right(), rect.bottom(), paint);
            }
        	else if (style.m_gradient.m_mode == 1) {
        	   //  gvertical
               Rect part  = new Rect(rect.left(), rect.top(), rect.right(), rect.top() + (nHeight >> 1));          
               Shader upperGradient = new LinearGradient (part.left, part.top, part.right, part.bottom,
            			style.m_gradient.m_colors[0], style.m_gradient.m_colors[1], Shader.TileMode.REPEAT);
               paint.setShader(upperGradient);
               dc.drawRect(part, paint);
                   
               part.top = part.bottom;
               part.bottom = rect.bottom();
               
               Shader lowerGradient = new LinearGradient (part.left, part.top, part.right, part.bottom,
            			style.m_gradient.m_colors[2], style.m_gradient.m_colors[3], Shader.TileMode.REPEAT);
               paint.setShader(lowerGradient);
               dc.drawRect(part, paint);

           }
           else {
               // ghorizontal   
               
           	   Rect part = new Rect (rect.left(), rect.top(), rect.left() + (nWidth >> 1), rect.bottom() );
               
               Shader leftGradient = new LinearGradient (part.left, part.top, part.right, part.bottom,
           			style.m_gradient.m_colors[0], style.m_gradient.m_colors[1], Shader.TileMode.REPEAT);
              paint.setShader(leftGradient);

              dc.drawRect(part, paint);
           
              part.left = part.right;
              part.right = rect.right();
              
              Shader rightGradient = new LinearGradient (part.left, part.top, part.right, part.bottom,
           			    style.m_gradient.m_colors[2], style.m_gradient.m_colors[3], Shader.TileMode.REPEAT);
              paint.setShader(rightGradient);          
              dc.drawRect(part, paint);

           }
        }
        
        if (!style.m_borders.IsEmpty() && !style.hasECorner()) {
            // draw border
		    int x1 = rect.left(), x2 = rect.right(), y1 = rect.top(), y2 = rect.bottom(), gap = style.m_borders.m_bottom.m_width >> 1;
		    
		    if (style.m_borders.hasEBorderTop()) {
		        y1 -= (style.m_borders.m_top.m_width-1)>>1;
		    }
		    if (style.m_borders.hasEBorderRight()) {
		        x2 += (style.m_borders.m_right.m_width>>1)-1;
		    }
		    if (style.m_borders.hasEBorderBottom()) {
		        y2 += (style.m_borders.m_bottom.m_width>>1)-1;
		    }
		    if (style.m_borders.hasEBorderLeft()) {
		        x1 -= (style.m_borders.m_left.m_width-1)>>1;
		    }
	
		    if (style.m_borders.hasEBorderTop())
		            DrawBorder(dc, style.m_borders.m_top, new Point(x1-gap, y1), new Point(x2+gap, y1), 0, 0);
		    if (style.m_borders.hasEBorderRight())
		            DrawBorder(dc, style.m_borders.m_right, new Point(x2, y1), new Point(x2, y2+1), 0, 1);
		    if (style.m_borders.hasEBorderBottom())
		            DrawBorder(dc, style.m_borders.m_bottom, new Point(x2, y2), new Point(x1, y2), 0, 2);
		    if (style.m_borders.hasEBorderLeft()) {
		            DrawBorder(dc, style.m_borders.m_left, new Point(x1, y1), new Point(x1, y2+1), 0, 3);
		        }
        }
    }

	
    public static void DrawBorder(Canvas dc, THcBorder aBorder, Point aLineStart, Point aLineEnd, int backColor, int aPosition) {
        int penColor;
    	
        if (aBorder.m_style == THcBorder.EOutset) {
            if (aPosition == 1 || aPosition == 2) {
                penColor = DarkerColor(aBorder.m_color);
            } else {
                penColor = LighterColor(aBorder.m_color);
            }
        } 
        else if (aBorder.m_style == THcBorder.EInset) {
            if (aPosition == 0 || aPosition == 3) {
                penColor = DarkerColor(aBorder.m_color);
            } else {
                penColor = LighterColor(aBorder.m_color);
            }
        } 
        else {
            penColor = aBorder.m_color;
        }

        if (aBorder.m_style != THcBorder.ENone) {
            if (aBorder.m_style == THcBorder.EDotted) {   
                drawdotline(dc, aLineStart, aLineEnd);
            } else if (aBorder.m_style == THcBorder.EDashed) {
            	drawdashline(dc, aLineStart, aLineEnd, penColor);
            }
            else {
            	drawsolidline(dc, aLineStart, aLineEnd, penColor);
            }
        }
    }	  

    // dotted lines are not drawn
    private static void drawdotline(Canvas dc, Point aLineStart, Point aLineEnd) {
    }
    
    private static void drawsolidline(Canvas dc, Point aLineStart, Point aLineEnd, int color) {
    	Paint paint = new Paint();
    	paint.setColor(color);
    	
    	paint.setStyle(Paint.Style.STROKE);
    	
    	Path path = new Path();
    	path.moveTo(aLineStart.x, aLineStart.y);
    	path.lineTo(aLineEnd.x, aLineEnd.y);
    	    	
    	dc.drawPath(path, paint); 
    }
    
    
    
    private static void drawdashline(Canvas dc, Point aLineStart, Point aLineEnd, int color) {
    	Paint paint = new Paint();
    	paint.setColor(color);
    	
    	paint.setStyle(Paint.Style.STROKE);
    	
    	Path path = new Path();
    	path.moveTo(aLineStart.x, aLineStart.y);
    	path.lineTo(aLineEnd.x, aLineEnd.y);
    	
    	PathEffect effects = new DashPathEffect(new float[]{5,5,5,5},1);
    	
    	paint.setPathEffect(effects);
    	dc.drawPath(path, paint);    	
    }

    public static int DarkerColor(int m_color) {
        return Color.rgb((int)max(Color.red(m_color)*0.7, 0), (int)max(Color.green(m_color)*0.8, 0), (int)max(Color.blue(m_color)*0.8, 0));
    }

    public static int LighterColor(int aColor) {
        return Color.rgb((int)min(Color.red(aColor)*1.3, 255), (int)min(Color.green(aColor)*1.2, 255), (int)min(Color.blue(aColor)*1.2, 255));
    }

    private static double max(double d, int b) {
        return d > b ? d : b;
    }
     
    private static double min(double a, int b) {
        return a < b ? a : b;
    }
    
    
    public static void PrepareForTextDrawing(Canvas dc, Paint paint, THcTextStyle style) {
            /*设置颜色*/   	
    	if (style.hasEColor()) {
    		int rgb = style.m_color.Rgb();
    		paint.setColor(rgb);
    	}
    	else {
    	    paint.setColor(Color.BLACK);	
    	}
    	  /*设置背景颜色*/     
    	if (style.hasEBackColor()) {
    		paint.setAlpha(255);
    		dc.drawColor(style.m_backcolor.Rgb()); 
    	}
    	else {
    		dc.drawColor(Color.TRANSPARENT);
    	}
    }	
    
    public static String ConvertToLocalPathFromHttp(String url) {
        return md5(url) + ExtractFileExt(url, true, true);
    }
        
    public static String ExtractFileExt(String pszFileName, boolean bURL, boolean bDot) {
        String sFileName = pszFileName;
        String sExt = null;
        int nPos = sFileName.lastIndexOf('.');
        if (nPos >= 0) {
            if (sFileName.substring(nPos + 1, sFileName.length()).lastIndexOf(bURL ? '/':'\\') < 0) {
                sExt = sFileName.substring(bDot ? nPos : nPos+1);
            }
        }
        return sExt;
    }
       
    public static String md5(String s) {
    	try {
    	MessageDigest digest = MessageDigest.getInstance("MD5");
    	digest.update(s.getBytes());
    	byte messageDigest[] = digest.digest();
    	
    	StringBuffer hexString = new StringBuffer();
    	for (int i=0; i<messageDigest.length; i++)
    		hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
    	return hexString.toString();	
        
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	}
    	
    	return "";    	
    }

    public static boolean ResolvePath(String aPath) {
        int pos = 0;
        while (aPath.indexOf("../", pos) >= 0)
            pos += 3;
        if (aPath.length() - pos <= 0) {
            return false;
        }
        else if (pos > 0)
            aPath = WebSettings.cachePath() + aPath.substring(pos, aPath.length());
        else {
            if (aPath.charAt(0) == '/') {
            	aPath = aPath.substring(1);
            }
            
            aPath = WebSettings.cachePath() + aPath;
        }
        File destDir = new File(aPath);
        if (!destDir.exists()) {
        	destDir.mkdirs();
        }
            
                
        File files[] = destDir.listFiles();
            
        File file = files != null && files.length > 0 ? files[0] : null;
        boolean bExist = file != null && file.exists();
                            
        return bExist;        
    }
    
    public static String DecodeHttpCharacters(String source) {
    	String strValue = new String();
	    int nLength = source.length();
	    
	
	    if (nLength == 0 || source == null)
	        return strValue;
	    
	    int i, nPosEnd, nPosStart;
	    for (i = 0;i < nLength; i++) {
	    	char c = source.charAt(i);
	     	if (c == '&') {
  				String value = null;
	                char nKey = ';';
	                nPosEnd = source.indexOf(nKey, i);
	            if (i + 1 < nLength && source.charAt(i+1) == '#'){
	            	
	                    char nKey2 = '#';
	            	i++;
	            	nPosStart = source.indexOf(nKey2, i);
                    if (nPosEnd != -1 && nPosStart != -1) {
                        value = source.substring(nPosStart+1, nPosEnd);// i表示&的位置，nPosStart表示#的位置。得到的value表示字符串具体的数据
                    }
                 
                    if (value != null) {
                        try {
                            int nValue = value.startsWith("x") || value.startsWith("X") ? Integer.valueOf(value.substring(1), 16) : Integer.valueOf(value);
                            c = (char)nValue;
                            i = nPosEnd;
                        } catch (NumberFormatException e) {
                            i--;
                        }
                    }
                    else {
                        i--;
                    }
                }
                 //3.含有&#不匹配的，需要查找最后的;，以实体直接一一对应
                 else if (nPosEnd != -1){
	                 i++;
	                 
	                 String entity = source.substring(i, nPosEnd+1);
	                 int nSize = 0;
	                 
	                 short s = GetEntityUnicode(entity, nSize);
                     if (s > 0) {
			           c = (char)s;
			           i = nPosEnd;
		           }
                     else {
                         i--;
                     }
                 }
		     
	     	} 
	    
            strValue += String.valueOf(c);        
	   
	    }
	 
	    return strValue;
    }

}
