/*
 * Stands in for the portal's dynamic pages, served by PortalServer beside the files of
 * stubs/pages: the feedback form's post, the game login (a GET form), the customer service upload
 * (a multipart post with a file), the forum search (a GET form whose last search comes back in a
 * cookie) and the user spaces. Each page is computed from what the request carried.
 */
package portal;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Endpoints are bound to a host and path in register(). Each one reads the decoded parameters,
 * headers or raw body of a PortalServer.Request and builds an HTML answer through page(), passing
 * every echoed value through escape(). The user spaces read the moods that PortalServices keeps,
 * holding that list's lock while they walk it.
 */
public class PortalPages {
	/** The forum's posts: board and title. */
	static final String[][] POSTS = { { "game", "游戏攻略：俄罗斯方块" }, { "game", "新游戏下载" },
			{ "tech", "客户端下载慢怎么办" }, { "tech", "AlleTo 3.1 更新说明" } };
	/** The game centre's players and their passwords. */
	static final Map<String, String> PLAYERS = new HashMap<String, String>();

	static void register() {
		PLAYERS.put("player", "secret");
		PortalServer.endpoint("app.portal.example", "/feedback/send.php", PortalPages::feedback);
		PortalServer.endpoint("game.example", "/enter.php", PortalPages::enter);
		PortalServer.endpoint(PortalServer.HOST, "/customer/upload.php", PortalPages::upload);
		PortalServer.endpoint("bbs.example", "/mzp/bbs/search.php", PortalPages::search);
		PortalServer.endpoint("blog.community.example", "/mzp/space.php", PortalPages::space);
	}

	static PortalServer.Answer page(String title, String body) {
		return PortalServer.html("<html><head><title>" + title + "</title></head><body><div style=\"font-size:large\">"
				+ title + "</div>" + body + "</body></html>");
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The posted feedback, read back; a timer returns to the form. */
	static PortalServer.Answer feedback(PortalServer.Request request) {
		if (!request.method.equals("POST")) return null;
		String content = request.param("content");
		if (content == null || content.trim().isEmpty())
			return page("意见反馈", "<div>请填写内容。</div><a href=\"index.xhtml\">返回</a>");
		return page("谢谢 " + escape(request.param("name")), "<div>类别：" + escape(request.param("kind")) + "</div><div>内容："
				+ escape(content) + "</div><div>满意度：" + escape(request.param("rate")) + "</div><div>回复："
				+ ("yes".equals(request.param("reply")) ? "需要" : "不需要") + "</div><div>来源：" + escape(request.param("from"))
				+ "</div><div>三秒后返回 <timer value=\"30\" ontimer=\"index.xhtml\"></timer></div>");
	}

	/** The game login: the player's password must match. */
	static PortalServer.Answer enter(PortalServer.Request request) {
		String user = request.param("user");
		String pass = request.param("pass");
		if (user == null || pass == null || !pass.equals(PLAYERS.get(user)))
			return page("登录失败", "<div>帐号或密码错误。</div><a href=\"login.php\">重试</a>");
		return page("欢迎 " + escape(user), "<div>进入游戏：" + escape(request.param("game")) + "</div>");
	}

	/** The customer service upload: keeps the file and tells its name and size. */
	static PortalServer.Answer upload(PortalServer.Request request) throws Exception {
		String type = request.header("Content-Type");
		if (!request.method.equals("POST") || type == null || !type.startsWith("multipart/form-data")) return null;
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		Map<String, String> fields = new HashMap<String, String>();
		String fileName = null;
		byte[] file = null;
		byte[] body = request.body;
		Charset gbk = Charset.forName("GBK");
		int start = indexOf(body, boundary.getBytes(), 0);
		while (start >= 0) {
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
			int next = indexOf(body, ("\r\n" + boundary).getBytes(), headerEnd);
			if (headerEnd < 0 || next < 0) break;
			String header = new String(body, start, headerEnd - start, gbk);
			byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next);
			String name = attribute(header, "name");
			String partFile = attribute(header, "filename");
			if (partFile != null) {
				fileName = partFile;
				file = content;
			} else if (name != null)
				fields.put(name, new String(content, gbk));
			start = next + 2;
		}
		if (fileName == null || fileName.isEmpty() || file == null)
			return page("上传失败", "<div>没有收到文件。</div>");
		File saved = new File(new File(PortalServer.FILES, PortalServer.HOST + "/customer"), new File(fileName).getName());
		saved.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(saved)) {
			out.write(file);
		}
		return page("已收到", "<div>" + escape(fields.get("title")) + "：" + escape(saved.getName()) + "（" + file.length
				+ " 字节）</div>");
	}

	static String attribute(String header, String name) {
		int i = header.indexOf(" " + name + "=\"");
		if (i < 0) i = header.indexOf(";" + name + "=\"");
		if (i < 0) return null;
		int from = i + name.length() + 3;
		return header.substring(from, header.indexOf('"', from));
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		for (int i = Math.max(from, 0); i + what.length <= data.length; i++) {
			int j = 0;
			while (j < what.length && data[i + j] == what[j]) j++;
			if (j == what.length) return i;
		}
		return -1;
	}

	/** Posts whose title holds q, on the board asked; the last search comes back in a cookie. */
	static PortalServer.Answer search(PortalServer.Request request) throws Exception {
		String q = request.param("q") == null ? "" : request.param("q");
		String board = request.param("board") == null ? "all" : request.param("board");
		StringBuilder body = new StringBuilder();
		String cookie = request.header("Cookie");
		if (cookie != null)
			for (String pair : cookie.split(";\\s*"))
				if (pair.startsWith("bbs_last="))
					body.append("<div>上次搜索：").append(escape(URLDecoder.decode(pair.substring(9), "UTF-8"))).append("</div>");
		int found = 0;
		for (String[] post : POSTS)
			if ((board.equals("all") || board.equals(post[0])) && post[1].contains(q)) {
				body.append("<div><a href=\"index.php\">").append(escape(post[1])).append("</a></div>");
				found++;
			}
		body.append("<div>共 ").append(found).append(" 条</div>");
		PortalServer.Answer answer = page("搜索 " + escape(q), body.toString());
		answer.headers.put("Set-Cookie", "bbs_last=" + URLEncoder.encode(q, "UTF-8") + "; path=/");
		return answer;
	}

	/** A user's space: the moods that user has posted. */
	static PortalServer.Answer space(PortalServer.Request request) {
		String uid = request.param("uid");
		if (uid == null) return null;
		StringBuilder body = new StringBuilder();
		synchronized (PortalServices.mMoods) {
			for (PortalServices.Mood mood : PortalServices.mMoods)
				if (uid.equals(mood.uid))
					body.append("<div>").append(escape(mood.text)).append(" <font color=\"#757575\">").append(escape(mood.time))
							.append("</font></div>");
		}
		if (body.length() == 0) body.append("<div>还没有心情。</div>");
		return page("用户 " + escape(uid) + " 的空间", body + "<a href=\"cmd://back\">返回</a>");
	}
}
