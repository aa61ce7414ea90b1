/*
 * Application class that, at process start, opens the task database and restores the upload,
 * download and both history task lists from it in turn, then initialises proxy settings; the
 * database is closed in onTerminate or by exit.
 */
package com.alleto;

import android.app.Application;

import com.alleto.net.ProxyConfig;
import com.alleto.transfer.DownLoadHistoryTaskManager;
import com.alleto.transfer.DownLoadTaskManager;
import com.alleto.transfer.TaskDatabaseHelper;
import com.alleto.transfer.UpLoadHistoryTaskManager;
import com.alleto.transfer.UpLoadTaskManager;

public class AlleTo extends Application {

	private TaskDatabaseHelper mTaskDatabase = null;
	
	@Override
	public void onCreate() 
	{
	    mTaskDatabase = new TaskDatabaseHelper(this);
	    
	    // 恢复上传任务
	    UpLoadTaskManager.load(mTaskDatabase);
	    // 恢复下载任务
	    DownLoadTaskManager.load(mTaskDatabase);
	    // 恢复上传历史记录
	    UpLoadHistoryTaskManager.load(mTaskDatabase);
	    // 恢复下载历史记录
	    DownLoadHistoryTaskManager.load(mTaskDatabase);
	    
	    // 初始化代理配置
	    ProxyConfig.init(this);
	}
	
	@Override
	public void onTerminate()
	{
	    mTaskDatabase.close();
	}
	
	// 界面退出
	public void exit()
	{
	    // Uploads and downloads are paused while the database is still open, before the process is
	    // ended with System.exit.
	    UpLoadTaskManager.pauseAll();
	    DownLoadTaskManager.pauseAll();
	    mTaskDatabase.close();
	    System.exit(0);
	}
	
}
