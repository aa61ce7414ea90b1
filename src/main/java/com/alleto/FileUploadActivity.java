/*
 * Collects the details for one file upload (a title, an optional summary, a category, an access
 * level and points), builds a form-encoded query string, and hands it with the file path and title
 * to UpLoadTaskManager.upload before finishing. The file comes from the launching intent's extras
 * or from FileManagerActivity started for a result. The extras are either a picked path and name,
 * or a camera image name and dir. readPickedFile and readCameraImage store the file in mPath and
 * mName and prefill the file and title boxes. Submitting needs a title, file text, both fields
 * set, and a name with a dot; getMD5 and fileSize then describe the file in the query.
 */
package com.alleto;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alleto.transfer.UpLoadTaskManager;
import com.valdedex.webcore.platform.OntimerListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileUploadActivity extends Activity implements OntimerListener{
	private Spinner mCategory;
	private Spinner mPermission;
	private Spinner mScore;
	private Button mExit;
	private EditText mTitleEdit;
	private EditText mFile;
	private EditText mBrief;

	/**
	 * Set only by readJson, from the reply's id, when its message is "0".
	 */
	private String mId;
	/**
	 * Text of the last id element that readXmlByPull saw.
	 */
	private String mServerId;
	/**
	 * Full path of the chosen file; the file box shows only its tail from the last slash.
	 */
	private String mPath;
	/**
	 * Filled either from an uploadAddress element by readXmlByPull or from the url key by
	 * readJson.
	 */
	private String mAddress;
	private String mName;
	private String mTitle;
	/**
	 * Query string built on submit, for example
	 * cid=7&title=...&brief=&category=200&points=10&popedom=0&filetype=mp3&filesize=2048&md5=...
	 */
	private String mSubmitData;
	private String mUpUrl;
	/**
	 * Request code for FileManagerActivity; onActivityResult checks only the result code, not this
	 * value.
	 */
	private static final int UP_FILE = 1;
	private static final String FILEMANAGER_ACTION = "com.alleto.FileManagerActivity.getFILE";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set; setFeatureInt then puts the custom title layout in place.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.up_land);
        } 
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.up_port);
        }
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText("文件上传");
		
		// Spinner labels are matched by exact text in the submit handler, so renaming one here
		// needs the same change there.
		mCategory = (Spinner)findViewById(R.id.categorySpinner);    
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        R.layout.simple_spinner_item);    
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		adapter.add("音乐");    
		adapter.add("图片");    
		adapter.add("软件");   
		adapter.add("游戏");   
		adapter.add("书籍");   
		adapter.add("视频");   
		adapter.add("私人");   
		mCategory.setAdapter(adapter);   	
		
		 mPermission= (Spinner)findViewById(R.id.permissionSpinner);    
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
		        R.layout.simple_spinner_item);    
		 adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		 adapter2.add("公开");    

		 adapter2.add("私人");    
		 mPermission.setAdapter(adapter2);   	

		 // Points are offered in steps of 10 from 0 to 100, and the chosen label is sent as it is.
		 mScore= (Spinner)findViewById(R.id.score);    
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
		        R.layout.simple_spinner_item);    
		 adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		 adapter3.add("0");    
		 adapter3.add("10");    
		 adapter3.add("20");    
		 adapter3.add("30");    
		 adapter3.add("40");    
		 adapter3.add("50");    
		 adapter3.add("60");    
		 adapter3.add("70");    
		 adapter3.add("80");    
		 adapter3.add("90");    
		 adapter3.add("100");    
		 mScore.setAdapter(adapter3);   

		mExit = (Button) findViewById(R.id.exit);
		mExit.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		 mTitleEdit = (EditText) findViewById(R.id.titleEditText);
		 mFile = (EditText) findViewById(R.id.fileEditext);
		 mBrief = (EditText) findViewById(R.id.summaryEditText);
		Button browse = (Button) findViewById(R.id.scanbutton);
		// Opens FileManagerActivity for a result; the picked path and name come back through
		// onActivityResult.
		browse.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(FileUploadActivity.this, FileManagerActivity.class);
				intent.setAction("com.alleto.utils.GET_FILE");
				FileUploadActivity.this.startActivityForResult(intent, UP_FILE);
			}
		});
		
		Button ok = (Button) findViewById(R.id.up_menu);
		ok.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				
              String filePath = mFile.getText().toString();
              String title =  mTitleEdit.getText().toString();
              
              // The title is checked before the file, so with both empty only the title toast
              // shows; text in the file box alone is not enough, as mPath and mName are checked
              // further down.
              if(title.length() == 0)
            	  Toast.makeText(FileUploadActivity.this, "标题不能为空",Toast.LENGTH_SHORT).show();
              else if(filePath.length() == 0)
            	  Toast.makeText(FileUploadActivity.this, "文件不能为空",Toast.LENGTH_SHORT).show();
              else{
  				// Each of the seven category labels maps to a numeric code, for example the first
  				// label gives 200.
  				String fileType = null;
  				String category = mCategory.getSelectedItem().toString();
  				if(category.equals("音乐"))
  					fileType = "200";
  				else if(category.equals("图片"))
  					fileType = "300";
  				else if(category.equals("软件"))
  					fileType = "700";
  				else if(category.equals("游戏"))
  					fileType = "500";
  				else if(category.equals("书籍"))
  					fileType = "400";
  				else if(category.equals("视频"))
  					fileType = "100";
  				else if(category.equals("私人"))
  					fileType = "600";
  				
 				// The first permission label gives "0" and the second gives "1".
 				String popedom = null;
 				String permission = mPermission.getSelectedItem().toString();
 				if(permission.equals("公开"))
 					popedom = "0";
 				else if(permission.equals("私人"))
 					popedom = "1";
 				else if(permission.equals("密码访问"))
 					popedom = "1";
 				String points = (String) mScore.getSelectedItem();
 				String customerId = UserData.getCustomerID();
 				
 				String brief = mBrief.getText().toString();
 				// mTitle takes the box text, so a title the user typed wins over the one prefilled
 				// from the file name.
 				mTitle = mTitleEdit.getText().toString();

 				String encodedTitle = null;
 				String encodedBrief = new String();
 				try {
 					// An empty summary stays as the empty string and is sent as brief= with no
 					// value; if encoding throws, encodedTitle stays null.
 					if(!brief.equals(""))
 						encodedBrief = URLEncoder.encode(brief, "UTF-8");
 					
 					encodedTitle = URLEncoder.encode(mTitle, "UTF-8");

 				} catch (UnsupportedEncodingException e) {
 					e.printStackTrace();
 				}
 				
 				// Without a stored path and name, nothing is sent and no message shows.
 				if(mName != null&&mPath != null)
 				{
 					File file = new File(mPath);
 					String md5 = getMD5(file);
 					int fileSize = fileSize(file);
 					// The extension starts after the first dot, so "song.v2.mp3" sends
 					// filetype=v2.mp3, while the prefilled title cuts at the last dot; a name with
 					// no dot sends nothing.
 					int dot = mName.indexOf(".");
 					if(dot != -1)
 					{
 						String extension = mName.substring(dot+1);
 						
 						mSubmitData = "cid="+customerId +"&"+"title="+encodedTitle
 										+"&"+"brief="+encodedBrief
 										+"&"+"category="+fileType
 										+"&"+"points="+points
 										+"&"+"popedom="+popedom
 										+"&"+"filetype="+extension
 										+ "&"+"filesize="+fileSize
 										+ "&"+"md5="+md5;
 						
 						// The toast shows and the activity finishes right after the task is handed
 						// off; upload progress is not followed here.
 						Toast.makeText(FileUploadActivity.this, "成功添加任务到下载列表，点击菜单上传管理查看", Toast.LENGTH_SHORT).show();
 						UpLoadTaskManager.upload(mPath,mTitle,mSubmitData);
						finish();
 					}
				
 				 }
 			}
 			}
 		});

		// Camera extras are read after picked-file extras, so when both are present the camera's
		// name and dir win.
		Bundle bundleUp = this.getIntent().getExtras();
		if(bundleUp != null)
			{
			readPickedFile(bundleUp);
			readCameraImage(bundleUp);
			}

	}
	/**
	 * Timer callback required by OntimerListener; it does nothing here.
	 */
	public void ontimer() {}
	/**
	 * Walks the pull-parser events to the end, keeping the text of the last id element in
	 * mServerId and of the last uploadAddress in mAddress; parse or read errors are printed and
	 * leave the fields as they were.
	 */
	private  void readXmlByPull(InputStream in )  
	{  
	   XmlPullParser xmlpull = Xml.newPullParser();
	   try {  
	        xmlpull.setInput( in, "utf-8" );
	        int eventType = xmlpull.getEventType(); //获得事件类型  
	        while ( eventType != XmlPullParser.END_DOCUMENT )   
	        {  
	                switch ( eventType )   
	                {  
	                  case XmlPullParser.START_TAG:   
	                          if("id".equals(xmlpull.getName()))  
	                              mServerId = xmlpull.nextText();  
	                          else if ( "uploadAddress".equals( xmlpull.getName()) )     
	                        	  mAddress = xmlpull.nextText();  
	                    break;  
	                  case XmlPullParser.END_TAG:   
	                      break;  
	                    default:break;  
             }  
                 eventType = xmlpull.next();//进入一下个节点  

            }  
        } catch (XmlPullParserException e){  
             e.printStackTrace();  
        }catch (IOException e) {  
            e.printStackTrace();  
        }  
    } 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only the result code is checked, so any RESULT_OK with extras is taken as a picked file
		// whatever the request code; other results are ignored.
		switch(resultCode)
		{
		case RESULT_OK:
			Bundle b = data.getExtras();
			if(b != null)
				readPickedFile(b);
		}
	}
	/**
	 * Streams the file through MD5 in 8 KB chunks and returns 32 lower-case hex digits, or null if
	 * the file can't be read or MD5 is unavailable; the stream is closed in every case.
	 */
	public static String getMD5(File file){
		
		FileInputStream fis = null; 
		try { 
			MessageDigest md =MessageDigest.getInstance("MD5"); 
			fis = new FileInputStream(file); 
			byte[] buffer = new byte[8192]; 
			int length; 
			while ((length = fis.read(buffer)) != -1) { 
				md.update(buffer, 0, length); 
			} 
			return bytesToString(md.digest()); 
		} catch (IOException ex) { 
			return null; 
		} catch (NoSuchAlgorithmException e) { 
			return null; 
		} finally { 
			try { 
				if (fis != null) 
					fis.close(); 
			} catch (IOException e) {} 
		} 
	}
	private static String bytesToString(byte[] data) { 
		char[] temp = new char[data.length * 2]; 
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' }; 

		for (int i = 0; i < data.length; i++) { 
			byte b = data[i]; 
			// The byte is sign-extended when promoted to int, so the mask keeps just the high
			// nibble: 0xA3 (-93) becomes 0xFFFFFFA3, shifted to 0x0FFFFFFA, masked to 0xA, and the
			// pair gives "a3".
			temp[i * 2] = hexDigits[b >>> 4 & 0x0f]; 
			temp[i * 2 + 1] = hexDigits[b & 0x0f]; 
		} 
		return new String(temp); 
	} 
	/**
	 * Returns 0 for a missing file or when opening fails; otherwise it returns the int count that
	 * available() reports right after opening.
	 */
	private int fileSize(File f){//取得文件大小 
		
		int s = 0; 

		if (f.exists()){ 
			try{ 
				FileInputStream fis = new FileInputStream(f); 
				s = fis.available(); 
			} 
			catch (FileNotFoundException e) { 
				e.printStackTrace(); 
			} catch (IOException e) { 
				e.printStackTrace(); 
			} 
		} 
		return s; 

	} 
	/**
	 * Joins the reply's lines with their line breaks dropped, parses them as JSON and returns
	 * message. Only when message is "0" are url and id copied into mAddress and mId; a missing key
	 * makes getString throw to the caller.
	 */
	private String readJson(InputStream in) throws Exception   
	{  
		
			StringBuilder sb = new StringBuilder();  
			BufferedReader br = new BufferedReader(new InputStreamReader(in)); 

			String rl = br.readLine();  
			while(rl != null)  
			{  
				sb.append(rl);  
				rl = br.readLine();  
			}  
			JSONObject data = new JSONObject(sb.toString());  
			String message = data.getString("message");  

			if( message != null && message.equals("0"))  
			{  

			mAddress = data.getString("url");  

			mId = data.getString("id");  

			} 
			return message;  
	} 

	/**
	 * A key overrides the stored value only when present; with no path or name from this or an
	 * earlier bundle (a camera image's extras) nothing is shown. The field shows the path from its last slash onward, so
	 * "/sdcard/a.mp3" shows "/a.mp3". The title defaults to the name minus its last extension:
	 * "song.v2.mp3" gives "song.v2".
	 */
	public void readPickedFile(Bundle b){
		if(b.getString("path")!= null)
			mPath = b.getString("path");
		if(b.getString("name")!= null)
			mName = b.getString("name");
		if(mPath == null || mName == null)
			return;
		int slash = mPath.lastIndexOf("/");
		
		if(slash != -1)
		{
			String newPath = mPath.substring(slash);
			mFile.setText(newPath);
		}

		int dot = mName.lastIndexOf('.');
		
		// A name with no dot leaves the title box untouched.
		if(dot != -1)
		{
			String title = mName.substring(0, dot);
			mTitleEdit.setText(title);
		}
	}
	/**
	 * Needs both imagename and dir; dir becomes mPath as given, and, unlike readPickedFile, this
	 * replaces both fields together rather than one key at a time.
	 */
	public void readCameraImage(Bundle b){
		String camera = b.getString("imagename");
		String dir = b.getString("dir");
		if(camera != null && dir != null)
		{
			mName = camera;
			int dot = camera.lastIndexOf('.');
			
			if(dot != -1)
			{
				String title = camera.substring(0, dot);
				mTitleEdit.setText(title);
			}
			mPath = dir;
			
			int slash = dir.lastIndexOf('/');
			String newdir = dir.substring(slash);
			mFile.setText(newdir);			
			
		}

	}
}
