/*
 * Stands in for the portal's web services, http://portal.example/ws/... (the base is
 * ApplicationInfo.getUrl()), served by PortalServer. Each answer is computed from the request and
 * the state kept here in memory: users, uploads, the chat log, moods and avatars; the update check
 * answers from the settings below. Logged-in requests carry X-UserID and X-UserName.
 * More endpoints: PortalServer.endpoint(PortalServer.HOST, "/ws/...", request -> answer) in
 * register().
 */
package portal;

import static portal.PortalServer.HOST;
import static portal.PortalServer.text;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The endpoints share the in-memory maps and lists below, and the lists and the create and
 * register steps are guarded by the collection's own lock. create() announces an upload and
 * returns a path, the file's bytes are written over FTP to that path, and updateSize() marks the
 * upload done only when both the length and the md5 match. A done upload is what later makes
 * create() answer "-1" for the same file.
 */
public class PortalServices {
	/** The portal's settings: the newest version of the app, as the update check tells it. */
	public static String version = "311";
	public static String versionAddress = "http://updates.example/AlleTo.apk";
	public static String versionDescription = "新版本：修正若干问题";
	public static boolean versionForced = false;

	/** One file announced by /ws/upload/create; its bytes arrive over FTP at file. */
	static class Upload {
		String md5;
		long size;
		String title;
		File file;
		boolean done;
	}

	/** One line of the chat log. */
	public static class Chat {
		public String uid;
		public String name;
		public String content;
		public String time;
	}

	/** One user, made by /ws/user/register. */
	static class User {
		String uid;
		String customerID;
		String password;
		String email;
	}

	/** One mood posted by /ws/user/addrecord. */
	public static class Mood {
		public String uid;
		public String text;
		public String time;
	}

	/** user name -> user. */
	static final Map<String, User> mUsers = new ConcurrentHashMap<String, User>();
	static final Map<String, Upload> mUploads = new ConcurrentHashMap<String, Upload>();
	/** Oldest first. */
	public static final List<Chat> mChats = new ArrayList<Chat>();
	public static final List<Mood> mMoods = new ArrayList<Mood>();
	/** uid -> the time its avatar was last set. */
	static final Map<String, String> mAvatars = new ConcurrentHashMap<String, String>();

	static void register() {
		File[] old = new File(PortalServer.FTP_HOME, "upload").listFiles();
		if (old != null) for (File file : old) file.delete();
		PortalServer.endpoint(HOST, "/ws/version/check", request -> text(new JSONObject()
				.put("address", versionAddress).put("description", versionDescription)
				.put("version", version).put("forced", versionForced)));
		PortalServer.endpoint(HOST, "/ws/upload/create", PortalServices::create);
		PortalServer.endpoint(HOST, "/ws/upload/updatesize", PortalServices::updateSize);
		PortalServer.endpoint(HOST, "/ws/chat/getchatlogs", PortalServices::chatLogs);
		PortalServer.endpoint(HOST, "/ws/chat/add", PortalServices::chatAdd);
		PortalServer.endpoint(HOST, "/ws/user/addrecord", PortalServices::addRecord);
		PortalServer.endpoint(HOST, "/ws/user/register", PortalServices::register);
		PortalServer.endpoint(HOST, "/ws/user/login", PortalServices::login);
		PortalServer.endpoint(HOST, "/ws/user/avatar", PortalServices::avatar);
		PortalServer.endpoint(HOST, "/ws/user/avatar/image", PortalServices::avatarImage);
	}

	/**
	 * message "0" with the FTP url and the id for a well-formed announcement, "-1" when the same
	 * file (md5 and size) is on the portal already, "-2" when title, md5, size or type is wrong.
	 */
	static PortalServer.Answer create(PortalServer.Request request) throws Exception {
		String title = request.param("title");
		String md5 = request.param("md5");
		String type = request.param("filetype");
		long size = number(request.param("filesize"));
		JSONObject answer = new JSONObject();
		if (title == null || title.trim().isEmpty() || md5 == null || !md5.matches("[0-9a-fA-F]{32}")
				|| size <= 0 || type == null || !type.matches("[\\w.]*"))
			return text(answer.put("message", "-2"));
		synchronized (mUploads) {
			for (Upload upload : mUploads.values())
				if (upload.done && upload.size == size && upload.md5.equalsIgnoreCase(md5))
					return text(answer.put("message", "-1"));
			String id = String.valueOf(mUploads.size() + 1);
			String path = "/upload/" + id + (type.isEmpty() ? "" : "." + type);
			Upload upload = new Upload();
			upload.md5 = md5;
			upload.size = size;
			upload.title = title;
			upload.file = new File(PortalServer.FTP_HOME, path);
			upload.file.getParentFile().mkdirs();
			mUploads.put(id, upload);
			return text(answer.put("message", "0").put("id", id).put("url", "ftp://" + PortalServer.FTP_USER
					+ ":" + PortalServer.FTP_PASSWORD + "@" + HOST + ":" + PortalServer.FTP_PORT + path));
		}
	}

	/** "0" when the file that arrived over FTP has the reported size and the announced size and md5. */
	static PortalServer.Answer updateSize(PortalServer.Request request) throws Exception {
		Upload upload = mUploads.get(String.valueOf(request.param("id")));
		long size = number(request.param("size"));
		boolean done = upload != null && upload.file.isFile() && upload.file.length() == size
				&& size == upload.size && md5(upload.file).equalsIgnoreCase(upload.md5);
		if (done) upload.done = true;
		return text(done ? "0" : "-1");
	}

	/**
	 * Newest first, pageSize a page. With time: type=1 the lines older than it, else the newer
	 * ones. lastUpdateTime is the time of the newest line.
	 */
	static PortalServer.Answer chatLogs(PortalServer.Request request) throws Exception {
		int pageNo = (int) Math.max(1, number(request.param("pageNo")));
		int pageSize = (int) number(request.param("pageSize"));
		if (pageSize <= 0) pageSize = 20;
		String time = request.param("time");
		boolean older = "1".equals(request.param("type"));
		JSONArray result = new JSONArray();
		String last = "";
		synchronized (mChats) {
			if (!mChats.isEmpty()) last = mChats.get(mChats.size() - 1).time;
			int skip = (pageNo - 1) * pageSize;
			for (int i = mChats.size() - 1; i >= 0 && result.length() < pageSize; i--) {
				Chat chat = mChats.get(i);
				if (time != null && (older ? chat.time.compareTo(time) >= 0 : chat.time.compareTo(time) <= 0)) continue;
				if (skip-- > 0) continue;
				result.put(new JSONObject().put("anonymity", chat.name).put("content", chat.content)
						.put("datetimes", chat.time).put("uid", chat.uid));
			}
		}
		return text(new JSONObject().put("lastUpdateTime", last).put("result", result));
	}

	/** "0" when the line is added to the log, "-1" for an empty one. */
	static PortalServer.Answer chatAdd(PortalServer.Request request) {
		String content = request.param("content");
		if (content == null || content.trim().isEmpty()) return text("-1");
		Chat chat = new Chat();
		chat.uid = request.header("X-UserID") != null ? request.header("X-UserID") : "0";
		chat.name = request.header("X-UserName") != null ? request.header("X-UserName") : "匿名";
		chat.content = content;
		chat.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		synchronized (mChats) {
			mChats.add(chat);
		}
		return text("0");
	}

	/** message "0" with the new uid and customerid, "-1" when the name is taken or a field is empty. */
	static PortalServer.Answer register(PortalServer.Request request) throws Exception {
		String name = request.param("username");
		String password = request.param("password");
		String email = request.param("email");
		if (name == null || name.isEmpty() || password == null || password.isEmpty() || email == null)
			return text(new JSONObject().put("message", "-1"));
		synchronized (mUsers) {
			if (mUsers.containsKey(name))
				return text(new JSONObject().put("message", "-1"));
			User user = new User();
			user.uid = String.valueOf(10001 + mUsers.size());
			user.customerID = "C" + user.uid;
			user.password = password;
			user.email = email;
			mUsers.put(name, user);
			return text(new JSONObject().put("message", "0").put("uid", user.uid).put("customerid", user.customerID));
		}
	}

	/** message "0" with uid and customerid when the password is the user's, else "-1". */
	static PortalServer.Answer login(PortalServer.Request request) throws Exception {
		User user = mUsers.get(String.valueOf(request.param("username")));
		if (user == null || !user.password.equals(request.param("password")))
			return text(new JSONObject().put("message", "-1"));
		return text(new JSONObject().put("message", "0").put("uid", user.uid).put("customerid", user.customerID));
	}

	/** "0" when the mood is kept, "-1" for an empty one. */
	static PortalServer.Answer addRecord(PortalServer.Request request) {
		String content = request.param("text");
		if (content == null || content.trim().isEmpty()) return text("-1");
		Mood mood = new Mood();
		mood.uid = request.header("X-UserID");
		mood.text = content;
		mood.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		synchronized (mMoods) {
			mMoods.add(mood);
		}
		return text("0");
	}

	/** message "1" when the caller's time is not that of the user's avatar (fetch url), else "0". */
	static PortalServer.Answer avatar(PortalServer.Request request) throws Exception {
		String uid = request.param("uid");
		if (uid == null || uid.isEmpty()) return text(new JSONObject().put("message", "0").put("url", "").put("time", ""));
		String time = mAvatars.computeIfAbsent(uid, key -> new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		return text(new JSONObject().put("message", time.equals(request.param("time")) ? "0" : "1")
				.put("url", "http://" + HOST + "/ws/user/avatar/image?uid=" + uid).put("time", time));
	}

	/**
	 * The avatar: a square in a colour of the uid. Sent without an image type, which the JDK's
	 * URL.getContent() would turn into an image producer where the app expects a stream.
	 */
	public static PortalServer.Answer avatarImage(PortalServer.Request request) throws IOException {
		String uid = request.param("uid");
		if (uid == null || !mAvatars.containsKey(uid)) return null;
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int colour = 0x404040 | (uid.hashCode() * 0x9E3779B1 & 0xBFBFBF);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				image.setRGB(x, y, colour);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new PortalServer.Answer(200, "application/octet-stream", png.toByteArray());
	}

	static long number(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String md5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int read; (read = input.read(buffer)) > 0;)
				digest.update(buffer, 0, read);
		}
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}
}
