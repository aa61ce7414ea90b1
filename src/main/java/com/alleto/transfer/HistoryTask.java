/*
 * Keeps one history record of a transfer: its id, type, name, file path and size. remove can
 * delete the file on disk; it then takes the record out of the download history manager when the
 * type is 0, or the upload history manager when the type is 1.
 */
package com.alleto.transfer;

import java.io.File;

public class HistoryTask {

	private int mID = 0;
	private int mType;
	private String mName;
	private String mFileName;
	private int mFileSize = 0;
	
	public HistoryTask()
	{	
	}
	
	public void setID(int id)
	{
		mID = id;
	}
	public int getID()
	{
		return mID;
	}
	
	public void setType(int type)
	{
		mType = type;
	}
	public int getType()
	{
		return mType;
	}
	
	public void setName(String name)
	{
		mName = name;
	}
	public String getName()
	{
		return mName;
	}
	
	public void setFileName(String fileName)
	{
		mFileName = fileName;
	}
	public String getFileName()
	{
		return mFileName;
	}
	
	public void setFileSize(int nSize)
	{
		mFileSize = nSize;
	}
	public int getFileSize()
	{
		return mFileSize;
	}
	
	/**
	 * The file is deleted before the record is taken off its manager. A type other than 0 or 1
	 * still gets its file deleted but stays registered.
	 */
	public void remove(boolean deleteFile)
	{
		if(deleteFile)
		{
			File file = new File(mFileName);
			if (file.exists())
			{
				file.delete();
			}
		}
		
		// type 0 is a download, type 1 an upload
		if (mType == 0) {
			DownLoadHistoryTaskManager.remove(HistoryTask.this);
		} else if (mType == 1) {
			UpLoadHistoryTaskManager.remove(HistoryTask.this);
		}
	}
}
