/*
 * Keeps the in-memory list of upload tasks and schedules them. New tasks go to the head with a
 * null state, and each onRun() call wakes the first waiting task while fewer than the configured
 * maximum are running, then ticks every task. A completed task leaves this list, gets a history
 * record and has its row saved. load() must run first, since it sets the database helper that
 * upload(), remove() and save() use.
 */
package com.alleto.transfer;

import android.database.Cursor;
import android.media.MediaPlayer;

import com.alleto.Settings;
import com.alleto.VibratorManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

public class UpLoadTaskManager{
	public static TaskDatabaseHelper mDatabase = null;
	
	private static ArrayList<Task> mUpLoadList = new ArrayList<Task>();
	
    private static final String COMPLETE_TASK_MUSIC = "/data/data/com.alleto/complete.wav"; //内部存储路径

    public static Task add(Task task) {
        if(task==null) task = new Task();
        // Head insertion makes the newest task the first candidate onRun wakes.
        mUpLoadList.add(0, task);

        UpLoadTransferManager.startThread();
        return task;
    }

    public static Task upload(String filePath, String fileName,String submitData) {
        Task task = new Task();

        if (!task.prepareUpload(filePath, fileName,submitData)) return null;
        add(task);

        // The row gets a null url and fileid, because prepareUpload does not set mURL; save()
        // later stores what the Upload holds.
        task.mID = mDatabase.insertUpload(task.name(), task.mURL, filePath,submitData, null);
        
        return task;
    }

    public static void resumeAll() {
        //取得开始至结束的迭代器
        ListIterator<Task> iter = mUpLoadList.listIterator();
        while (iter.hasNext()) {
            Task t = iter.next();
            // Passing false keeps the running limit, so tasks beyond it get a null state and are
            // started later by onRun.
            t.resume(false); //唤起
        }
    }

    public static void pauseAll() {
        //取得开始至结束的迭代器
        ListIterator<Task> iter = mUpLoadList.listIterator();
        while (iter.hasNext()) {
            Task t = iter.next();
            t.pause();
        }
    }

    public static void removeAll() {
        // Iterates backward because Task.remove calls remove() here, which takes the task out of
        // the list; unfinished tasks also have their files deleted.
        for (int i=mUpLoadList.size()-1; i>=0; --i) {
            Task t = mUpLoadList.get(i);
            t.remove(!t.isCompleted()); //未完成的同时删除文件
        }
    }

    public static void clearCompleted() {
        for (int i=mUpLoadList.size()-1; i>=0; --i) {
            Task t = mUpLoadList.get(i);
            if (t.isCompleted()) t.remove(false); //已完成
        }
    }

    public static void clearPaused() {
    }

    public static void clear() { //清空
        // Empties only the list, and the database rows stay.
        mUpLoadList.clear();
    }

    public static boolean isCompleted(Task task) {
        int i = mUpLoadList.indexOf(task);
        return i!=-1 && task.isCompleted();
    }

    public static void remove(Task task) {
        int i = mUpLoadList.indexOf(task);
        if (i == -1) return;

        mUpLoadList.remove(i); //从缓存队列删除
        mDatabase.deleteUpload(task.mID); //与数据库同步
    }

    public static boolean moveToHead(Task task) {
        int i = mUpLoadList.indexOf(task);
        if (i == -1) return false;

        mUpLoadList.remove(i); //先移除，再添加
        mUpLoadList.add(0, task);
        return true;
    }

    public static boolean moveToTail(Task task) {
        int i = mUpLoadList.indexOf(task);
        if (i == -1) return false;

        mUpLoadList.remove(i);
        mUpLoadList.add(task);
        return true;
    }

    public static boolean allowMoreTasks() {
        ArrayList<Task> list = mUpLoadList;
        int n = list.size();

        int nRunning = 0;
        for (int i=0; i<n; i++) {
            Task t = list.get(i);
            if (t.isStarted()) ++nRunning; //正在传输
        }

        return nRunning < Settings.getMaxTaskCount();
    }
    
    public static boolean isSpaceAvailable(int userCount, int pcCount) {
        return true;
    }

    public static int getCompletedCount() { //获取完成数量
        int completedCount = 0;
        ListIterator<Task> iter = mUpLoadList.listIterator();
        while (iter.hasNext())
            if (iter.next().isCompleted()) ++completedCount;

        return completedCount;
    }

    public static void onRun() {
        ArrayList<Task> list = mUpLoadList;
        int n = list.size();

        // Example: with a limit of 3 and two started tasks, the first null-state task from the
        // head is resumed with true; only one task is woken per call.
        if ( allowMoreTasks() ) {
            for (int i = 0; i < n; i++) { //从头开始找起，把第一个新任务唤醒
                Task task = list.get(i);
                if (task.state() == null) {
                    task.resume(true);
                    break;
                }
            }
        }

        // Goes from the end because a task's onRun can call onCompleted, which removes it, and
        // earlier indexes are unaffected.
        for (int i = n-1; i >= 0; i--)
            list.get(i).onRun();
    }

    /**
     * Called by Task.onRun after the state is set to completed. Depending on the prompt setting,
     * it plays the completion sound file or vibrates for one second; other setting values do
     * neither. The task then moves into the history list.
     */
    public static void onCompleted(Task task) {
		//按设置播放提示音或振动
		if(Settings.getTaskCompletePrompt().equals("声音")){
	        MediaPlayer  msgPlayer = new MediaPlayer();  
	        try {  
	        	msgPlayer.setDataSource(new FileInputStream(new File(COMPLETE_TASK_MUSIC)).getFD());
	        	msgPlayer.prepare();  
	        	msgPlayer.start();  
	        } catch (IllegalArgumentException e) {  
	            e.printStackTrace();  
	        } catch (IllegalStateException e) {  
	            e.printStackTrace();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }  
		}else if(Settings.getTaskCompletePrompt().equals("振动")){
			VibratorManager.getVibrator().vibrate(1000); //震动1000毫秒
		}
    	
        mUpLoadList.remove( mUpLoadList.indexOf(task) );

        HistoryTask hisTask = new HistoryTask();
        hisTask.setID((int) task.mID);
        // 0 marks a download and 1 an upload, matching the type the history manager sets when it
        // loads.
        hisTask.setType(task.type()==Task.TaskType.ttDownload ? 0 : 1);
        hisTask.setName(task.name());
        hisTask.setFileName(task.fileName());
        hisTask.setFileSize(task.fileSize());
        UpLoadHistoryTaskManager.addHead(hisTask);

        // Saved last: when size equals the nonzero completed count, the row is flagged completed
        // and timestamped, so it moves from getUploading to getUploaded.
        task.save();
    }

    public static int count() {
        return mUpLoadList.size();
    }

    public static Task get(int i) {
        // An index past the end returns null, while a negative index still throws.
        return i<mUpLoadList.size() ? mUpLoadList.get(i) : null;
    }

    public static void load(TaskDatabaseHelper database) {
    	Cursor cursor = database.getUploading();
    	// Rows arrive newest first, and each task starts paused.
    	if (cursor.getCount() > 0 && cursor.moveToFirst()){
    		do{  //循环找出
    			Task task = new Task();
    			task.load(Task.TaskType.ttUpload, cursor);
    			mUpLoadList.add(task);
    		}while(cursor.moveToNext());
    	}
    	
    	cursor.close();
    	mDatabase = database; //保存指针
    }

    public static void save() {
        int n = mUpLoadList.size();
        for (int i = 0; i < n; i++) mUpLoadList.get(i).save();
    }
}
