/*
 * Wraps a RandomAccessFile for reads and writes at given offsets. open() must succeed before
 * read() or write() do anything, and close() releases the handle and may be called more than once.
 */
package com.alleto.transfer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TransferFile{
    private RandomAccessFile mFile = null;
    private String mFileName = null; //文件名

    public TransferFile( String fileName) {
        mFileName = fileName;
    }

    //打开文件
    public boolean open(boolean forWrite, boolean createAlways) throws IOException {
        // Reading needs an existing file. createAlways also makes missing parent directories, and
        // createNewFile leaves an existing file's content in place.
        File f = new File(mFileName);
        //读时，文件不存在，则返回false
        if (!forWrite && !f.exists()) return false;

        //createAlways时创建文件
        if (createAlways && f.getParentFile() != null) f.getParentFile().mkdirs();
        if (createAlways) f.createNewFile();

        //以读/写方式返回文件
        mFile = new RandomAccessFile(f, forWrite? "rw" : "r");
        return true;
    }

    //关闭文件
    public void close() throws IOException {
        if (mFile != null) mFile.close();
        mFile = null;
    }

    //读取文件
    public int read(int offset, byte[] buffer, int sizeRequested) throws IOException {
        // Returns 0 when not open. The seek happens only when the pointer is elsewhere, so calls
        // at consecutive offsets skip it; the count read can be below sizeRequested and is -1 at
        // end of file.
        if (mFile == null) return 0;

        //从起始偏移量开始读取
        if (mFile.getFilePointer() != offset) mFile.seek(offset);

        //读文件到buffer
        int sizeRead = mFile.read(buffer, 0, sizeRequested);
        return sizeRead;
    }

    //写文件
    public boolean write(int offset, byte[] buffer, int sizeRequested) throws IOException {
        if (mFile == null) return false;

        //从起始偏移量开始写入
        if (mFile.getFilePointer() != offset) mFile.seek(offset);

        //把buffer的内容写入文件
        mFile.write(buffer, 0, sizeRequested);
        return true;
    }

    //文件是否打开
    public boolean isOpened() { return mFile!=null; }

    //文件大小
    public long fileSize() throws IOException {
        return mFile!=null? mFile.length() : 0;
    }
}
