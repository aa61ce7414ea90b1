/*
 * Wraps one upload or download as a task that a manager drives. A prepare method, or load() from a
 * database cursor, creates the underlying Download or Upload. resume() and pause() move mState,
 * and each onRun() tick either advances the transfer or records completion or error. Progress
 * queries forward to whichever transfer exists, and save() writes size and completed bytes back
 * through the owning manager's database helper.
 */
package com.alleto.transfer;

import android.database.Cursor;

import com.alleto.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class Task {
    public static enum TaskState { tskStarted, tskPaused, tskCompleted, tskError }
    public static enum TaskType { ttDownload, ttUpload }

    public long mID;    //对应数据库记录ID编号
    public String mName;  //任务名称
    public String mURL;  //任务统一资源定位器
    public String mPath; //任务保存位置
    private String mFileId = null;  //任务在服务器上的文件ID

    /**
     * Null until resume() succeeds or load() marks the task paused; resume() also resets it to
     * null when no slot is free, which leaves the task waiting for the manager's onRun to wake it.
     */
    private TaskState mState = null; //任务状态
    private TaskType mType = null; //任务类型
    private Download mDownload = null; //下载任务
    private Upload mUpload = null; //上传任务

    //准备下载任务
    public boolean prepareDownload(String requestUrl, String fileSavePath, String fileName) {
        // Rejects an empty URL and a second call on the same task, since the Download is created
        // only once.
        if (requestUrl.length()==0 || mDownload!=null) return false;

        mType = TaskType.ttDownload;
        mURL = requestUrl; //地址
        mName = fileName; //名称

        String fileSavePathRealize = null;
        //如果没有传递下载路径，则设置为配置下载路径。
        if (fileSavePath.length() > 0) {
         fileSavePathRealize = fileSavePath;
        } else {
         fileSavePathRealize = Settings.getDownLoadPath();
        }

        // Example: directory "/sdcard/dl" with name "a.txt" gives "/sdcard/dl/a.txt", and
        // "/sdcard/dl/" gives the same path.
        String path = null;
        //拼接目录路径，带”/“。则直接拼上文件名即可
        if (fileSavePathRealize.substring(fileSavePathRealize.length()-1).equals("/")) {
         path = fileSavePathRealize + mName;
        } else {
         path = fileSavePathRealize + "/" + mName;
        }

        //不重名判断
        path = ensurePath(path);

        // The name is re-read from the final path so a renamed copy such as "a(1).txt" becomes the
        // task name.
        File f = new File(path);
        mName = f.getName();

        mDownload = new Download();
        mDownload.setURL(requestUrl);
        mDownload.setPath(path);

        return true;
    }

    //确保路径不重复，如果重复则在其后添加类似"file(1).txt"文件名以区分文件
    public String ensurePath(String fileSavePath) {
        // Inserts "(n)" before the last dot of the path, counting n up from 1 until the path is
        // free; if "a.txt" and "a(1).txt" exist, "a(2).txt" is returned. A path with no dot gets
        // the suffix at its end, and a path that does not exist comes back unchanged.
        final String suffix = "(%d)";
        
        if ( (new File(fileSavePath)).exists() ) {
        int suffixIdx = 1;
        int lastDotPosition = fileSavePath.lastIndexOf('.');
        if (lastDotPosition == -1) lastDotPosition = fileSavePath.length();
    
          while (true) {
            String newPath = String.format(
                "%s" + suffix + "%s",
                fileSavePath.substring(0, lastDotPosition),
                suffixIdx++,
                fileSavePath.substring(lastDotPosition) );
            if ( !(new File(newPath)).exists() ) return newPath;
          }
        }

        return fileSavePath;
    }

//准备上传任务
    public boolean prepareUpload(String filePath,String name,String submitData) {
        // mURL is not set here, so the upload manager stores a null url when it inserts the row
        // for this task.
        if (filePath.length()==0 || mUpload!=null) return false;

        mType = TaskType.ttUpload;
        mName = name; //名称
        mPath = filePath;

        mUpload = new Upload();
        mUpload.setPath(filePath);
        mUpload.setSubmitData(submitData);

        return true;
    }

    public void pause() {
        // Only a running task can be paused, and the progress is saved at once so the database row
        // holds the latest size and completed count.
        if (mState == TaskState.tskStarted) {
            mState = TaskState.tskPaused;

            if (mType == TaskType.ttDownload) mDownload.pause();
            else mUpload.pause();

            save();
        }
    }

    public void resume(boolean ignorable) {
        // Running and completed tasks are left alone. Example: with a limit of 2 and two tasks
        // started, resume(false) on a third sets its state to null instead of starting it; once a
        // slot frees, the upload manager's onRun calls resume(true) on the first null-state task.
        if (mState == TaskState.tskStarted || mState == TaskState.tskCompleted) return;

        // ignorable skips the running-task limit of the task's own manager.
        if (ignorable || (mType == TaskType.ttDownload ? DownLoadTaskManager.allowMoreTasks() : UpLoadTaskManager.allowMoreTasks())) { //是否允许启动任务
            if (mType == TaskType.ttDownload && mDownload!=null) mDownload.resume();
            else if (mType==TaskType.ttUpload && mUpload!=null) mUpload.resume();
            else{
                // Without a prepared transfer of the task's type, the state is left as it was.
                return;  //必须有任务信息
            }

            mState = TaskState.tskStarted;
            return;
        }

        //不允许启动
        mState = null;
    }

    public void remove(boolean deleteFiles) {
        if (mType == TaskType.ttDownload && mDownload!=null) {
            mDownload.remove(deleteFiles);
            DownLoadTaskManager.remove(this);
        }
        else if (mType == TaskType.ttUpload && mUpload!=null) {
            mUpload.remove(deleteFiles);
            UpLoadTaskManager.remove(this);
        }
    }

    /**
     * A completed task reports 100 whatever the transfer says; a task with no transfer reports 0.
     */
    public int percentComplete() { //已完成百分比
        return mState == TaskState.tskCompleted? 100 :
               mType==TaskType.ttDownload && mDownload!=null? mDownload.getPercentComplete() :
               mType==TaskType.ttUpload && mUpload!=null ? mUpload.getPercentComplete() : 0;
    }

    public int volumeComplete() { //已完成文件大小
        return mType==TaskType.ttDownload && mDownload!=null? mDownload.getVolumeComplete() :
               mType==TaskType.ttUpload && mUpload!=null? mUpload.getVolumeComplete() : 0;
    }

    /**
     * SIZE_UNKNOWN, the largest int, is returned when there is no transfer to ask.
     */
    public int volumeRemaining() { //剩余文件大小
        return mState == TaskState.tskCompleted? 0 :
               mType==TaskType.ttDownload && mDownload!=null? mDownload.getVolumeRemaining() :
               mType==TaskType.ttUpload && mUpload!=null? mUpload.getVolumeRemaining() :
               Transfer.SIZE_UNKNOWN;
    }

    public int timeRemaining() { //剩余时间
        return mState == TaskState.tskCompleted? 0 :
               mType==TaskType.ttDownload && mDownload!=null? mDownload.getTimeRemaining() :
               mType==TaskType.ttUpload && mUpload!=null? mUpload.getTimeRemaining() : -1;
    }

    public int currentSpeed() { //传输速度
        return mState == TaskState.tskCompleted? 0 :
               mType==TaskType.ttDownload && mDownload!=null? mDownload.getCurrentSpeed() :
               mType==TaskType.ttUpload && mUpload!=null? mUpload.getCurrentSpeed() : 0;
    }

    public TaskType type() { return mType; }

    public String name() { return mName; }

    public int fileSize() { //文件大小
        return mDownload != null ? mDownload.mSize : (mUpload != null ? mUpload.mSize : 0);
    }

    /**
     * Returns the transfer's local file path, not just the name; null while the task has no type.
     */
    public String fileName() { //文件路径
        String name = null;
        if(mType==TaskType.ttDownload){
        	name = mDownload.getPath();
        }else if(mType==TaskType.ttUpload){
        	name = mUpload.getPath();
        }
        
        return name;
    }

    public boolean isStarted() { return mState == TaskState.tskStarted; }

    public boolean isPaused() { return mState == TaskState.tskPaused; }

    public boolean isCompleted() { return mState == TaskState.tskCompleted; }

    public boolean isError() { return mState == TaskState.tskError; }

    public TaskState state() { return mState; }

    public void onRun() {
        // Only started tasks are driven. Completion is checked before error and before another
        // step, so a finished transfer is reported once: the state leaves tskStarted and later
        // ticks return here.
        if (mState != TaskState.tskStarted) return;

        if (mType==TaskType.ttDownload && mDownload!=null) {
            Download d = mDownload;
            if (d.isCompleted()) {
               mState = TaskState.tskCompleted;
               // The state is set before the callback, so isCompleted() is already true inside it.
               DownLoadTaskManager.onCompleted(this);
            } else if (d.isError()) {
               mState = TaskState.tskError;
            } else
                d.onRun();
        }else if (mType==TaskType.ttUpload && mUpload!=null) {
               Upload u = mUpload;
               if (u.isCompleted()) {
                  mState = TaskState.tskCompleted;
                  UpLoadTaskManager.onCompleted(this);
               } else if (u.isError()) {
                  mState = TaskState.tskError;
               } else
                  u.onRun();
        }
    }

    /**
     * Reads columns by position, so the cursor must come from a full-row query on the matching
     * table; for uploads, index 9 is fileid, the last column both in a fresh table and after the
     * upgrade's ALTER TABLE. Every loaded task starts paused and returns true.
     */
    public boolean load(TaskType type,Cursor cursor){ //加载传输记录
    	if(type==TaskType.ttDownload){ //下载
  	        mType = TaskType.ttDownload;
  	        mID = cursor.getInt(0);
		    mName = cursor.getString(1); //名称

		    mURL = cursor.getString(2); //地址
		    
		    mPath = cursor.getString(3); //路径
		    Download d = new Download();
		    mDownload = d;
		    mDownload.mSize = cursor.getInt(4);
		    mDownload.mComplete = cursor.getInt(5);
		    d.setURL(mURL);
		    d.setPath(mPath);

            // A stored size of 0 is treated as not yet known.
            if (d.mSize == 0) d.mSize = Transfer.SIZE_UNKNOWN;
    	}else{ //上传
	        mType = TaskType.ttUpload;
	        mID = cursor.getInt(0);
		    mName = cursor.getString(1); //名称

		    mURL = cursor.getString(2); //地址
		    mPath = cursor.getString(3); //上传文件名

		    Upload u = new Upload();
		    mUpload = u;
		    u.setSubmitData(cursor.getString(4)); //上传数据
		    u.mSize = cursor.getInt(5);
		    u.mComplete = cursor.getInt(6);
		    String id = cursor.getString(9);
		    
		    u.setURL(mURL);
		    u.setPath(mPath);
		    u.setId(id);
    	}
    	
    	mState = TaskState.tskPaused;
    	
    	return true;
    }

    /**
     * Writes size and completed count through the manager's helper, which flags the row completed
     * when both are equal and nonzero; uploads also store the URL and file ID held by the Upload.
     */
    public void save(){ //保存传输记录
      if(mType==TaskType.ttDownload){
    	DownLoadTaskManager.mDatabase.updateDownload(mID, mDownload.mSize, mDownload.mComplete);
      }else{
    	  UpLoadTaskManager.mDatabase.updateUpload(mID, mUpload.mSize, mUpload.mComplete, mUpload.getURL(),mUpload.getId());
      }
    }

    private String readJson(InputStream is) throws Exception {
       StringBuilder sb = new StringBuilder();
       String line;
       BufferedReader reader = new BufferedReader(new InputStreamReader(is));
       line = reader.readLine();
       while(line != null){
          sb.append(line);  
          line = reader.readLine(); 
       }

       JSONObject jsonObj = new JSONObject(sb.toString());
       //获取返回结果
       String message = jsonObj.getString("message");
       if((message != null) && message.equals("0")){
           mURL = jsonObj.getString("url");
           mUpload.setURL(mURL);
           mFileId = jsonObj.getString("pwd");
           mUpload.setId(mFileId);
       }
       
       return message;
    }
}
