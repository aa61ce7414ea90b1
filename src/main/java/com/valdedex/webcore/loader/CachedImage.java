/*
 * Decodes image bytes into a bitmap, from the network through data or from a disk file through
 * loadFromFile. The GIF decoder is tried first, and the platform decoder is used when it finds no
 * frames. The first frame's size and the frame count are recorded, and clients are told through
 * notifyImageLoaded once loading is complete or the image came from disk. Any previous bitmap is
 * recycled before each new decode, and clear frees both the bitmap and the decoder state.
 */
package com.valdedex.webcore.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valdedex.webcore.platform.GIFDecode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CachedImage extends CachedResource implements Cloneable {
	public Bitmap m_image;
    /**
     * Shared GIF decoder; its frame count decides which decoder produced m_image.
     */
    public GIFDecode decode;
	public int delay;
    /**
     * Number of GIF frames from the last decode; zero means the bytes were decoded as a still
     * image.
     */
    public int gifCount = 0;
    public boolean m_loaded;
    private int m_width;
    private int m_height;

	public CachedImage(DocLoader docLoader,URL url,int cachePolicy) {
		super(url,CachedResource.ImageResource, cachePolicy, 0);
        decode = new GIFDecode();
        m_loading = true;
		m_image = null;
		m_loaded = false;
        m_width = 0;
        m_height = 0;
	}
	
	public boolean isImage(){
		return true;
	}
	
	public Bitmap image(){
		return m_image;
	}
	
	public int getWidth() {
        return m_width;
    }
	
    public int getHeight() {
        return m_height;
    }
	
	public boolean isLoading(){
		return m_loading;
	}
    
    public boolean loaded() {
        return m_loaded;
    }
    
    void setImage(Bitmap aImage) {
        m_image = aImage;
    }

    public void didAddClient(CachedResourceClient c){
		super.didAddClient(c);
		
		// A client added after loading has finished, or to an image loaded from disk, is told at
		// once with incremental false.
		if(!m_loading || inLocal()){
			c.notifyImageLoaded(false, this);
			return;
		}
		
	}

	public void data(ByteArrayOutputStream data, boolean allDataReceived) {
		
		// The old bitmap is recycled first, so a failed decode leaves m_image null rather than
		// showing the previous picture.
		if(m_image != null){
			m_image.recycle();
			m_image = null;
		}
        
        if (data == null){
        	m_errorOccurred = true;
			return;
		}
		
        byte[] b = data.toByteArray();
		InputStream is = new ByteArrayInputStream(b);
		// A frame count above zero means the bytes parsed as a GIF and its first frame is used;
		// otherwise the platform decoder tries the same bytes.
		decode.read(is);
        gifCount = decode.getFrameCount();
        if(gifCount> 0){
        	 m_image = decode.getFrame(0);
		}else{
        	m_image = BitmapFactory.decodeByteArray(b, 0, b.length);
		}
        try {
            if (is != null)
               is.close();
            // data cannot be null here because of the earlier check.
            if (data != null)  {
               data.close();
            }
        } catch (java.io.IOException e) {
          e.printStackTrace();
        }
        
        
		// The size and the loaded flag are set on every successful decode, but clients hear of it
		// only on the final delivery.
		if (m_image == null) {
			m_errorOccurred = true;
			return;
		}
		m_loaded = true;
		m_width = m_image.getWidth();
		m_height = m_image.getHeight();
        
        if(allDataReceived){
		m_loading = false;
		checkNotify();
         }

	}
	
	public void checkNotify() {
		// Clients are told only when loading has ended and a bitmap exists; a failed decode
		// notifies no one here.
		if(!m_loading && loaded()){
			
			for(int i = 0;i<m_clients.size();i++){
				m_clients.get(i).notifyImageLoaded(true, this);
			}
		}
	}
	
	public void loadFromFile(String filename){
		if(m_image != null){
				m_image.recycle();
            m_image = null;
		}
        File file = new File(filename);
        FileInputStream fin = null;

		try {
            fin = new FileInputStream( file );
            decode.read( fin );
            gifCount =  decode.getFrameCount();
            // Same GIF-first order as in data, but the fallback decodes from the file path.
            if(gifCount> 0){
            	 m_image = decode.getFrame(0);
    		}else{
    		     String path = file.getPath();
    		     m_image = BitmapFactory.decodeFile(path);
    	      }
        }catch ( FileNotFoundException e ) {
            e.printStackTrace();
        }catch ( Exception e2 ) {
             e2.printStackTrace();
        }
		finally {
            if ( fin != null){
				try {
                  fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
		// On success the image is marked local, so didAddClient answers new clients at once;
		// clients already in the list are not notified here.
		if(m_image != null){
			m_loaded = true;
			m_width = m_image.getWidth();
            m_height = m_image.getHeight();
			setInLocal(true);
		}
		else m_errorOccurred = true;
	}
	
	public void clear(){
		if(m_image != null){
			m_image.recycle();
			m_image = null;
		}

		if(decode != null){
			decode.clear();
		}
		
	}

    /**
     * Shallow copy: the clone shares the bitmap, the decoder and the client list with the
     * original, and the result is null only if cloning is refused.
     */
    public Object clone(){
        CachedImage o = null;
        try
        {
            o =  (CachedImage)super.clone();
        } catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return o;
    }

}
