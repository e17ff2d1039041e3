// Stand-in server: the browser's pages (portal, form results, script, frames, cards, images,
// registration, add-friend search), built per request from the server's data.
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Paths (the client maps "moapp:home" to BSU + "home", see HttpClient.address): /home = /portal,
 * /form (POST), /script, /script/ask, /frames, /frame1, /cards, /img/NAME.png, /wap/register,
 * /mochat/SearchFriend (GET form, POST results). A page's base url is its http address, so that
 * links starting with "/" resolve on the client.
 */
public final class WebPages implements HttpHandler {

	public static final String[] PATHS = { "/home", "/portal", "/form", "/script", "/frames", "/frame1", "/cards", "/img/",
			"/wap/register", "/mochat/SearchFriend" };

	public void handle(HttpExchange x) throws IOException {
		byte[] body = readAll(x.getRequestBody());
		String path = x.getRequestURI().getPath();
		byte[] reply;
		try {
			reply = serve(path, x.getRequestMethod().equals("POST") ? body : null, query(x, "w"), query(x, "h"),
					"http://" + x.getRequestHeaders().getFirst("Host") + path);
		} catch (Exception e) {
			reply = null;
		}
		x.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
		if (reply != null) {
			OutputStream out = x.getResponseBody();
			out.write(reply);
			out.close();
		}
		x.close();
	}

	/** The reply for a path (w, h: the size asked for an image), or null when there is no such page. */
	public static byte[] serve(String path, byte[] body, int w, int h, String base) throws IOException {
		PageWriter.base.set(base);
		if (path.equals("/home") || path.equals("/portal"))
			return portal("moapp:" + path.substring(1));
		if (path.equals("/form"))
			return formResult(body);
		if (path.equals("/script"))
			return scriptPage();
		if (path.equals(PageScripts.ASK_PATH))
			return ("Hello " + (body == null ? "" : new String(body, "UTF-8")) + ", the server has "
					+ Accounts.names().size() + " users").getBytes("UTF-8");
		if (path.equals("/frames"))
			return framesPage();
		if (path.equals("/frame1"))
			return new PageWriter("moapp:frame1", "Frame", false)
					.text("Inside the frame, server time " + new SimpleDateFormat("HH:mm:ss").format(new Date())).bytes();
		if (path.equals("/cards"))
			return cardsPage();
		if (path.startsWith("/img/") && path.endsWith(".png"))
			return image(path.substring("/img/".length(), path.length() - 4), w > 0 ? w : 24, h > 0 ? h : 24);
		if (path.equals("/wap/register"))
			return register(body);
		if (path.equals("/mochat/SearchFriend"))
			return searchFriend(body);
		return null;
	}

	static byte[] portal(String url) {
		List<String> users = Accounts.names();
		PageWriter p = new PageWriter(url, "Portal", true)
				.item(PageWriter.IMAGE, 21, "logo", 28, "moapp:img/portal.png")
				.text("Welcome to the portal. " + users.size() + " members:");
		for (String name : users)
			p.item(PageWriter.IMAGE, 28, "moapp:img/" + name + ".png").text(name);
		return p.link("A page with a script", "moapp:script")
				.link("Frames", "moapp:frames")
				.link("Cards", "moapp:cards")
				.link("Find friends", "moapp:mochat:SearchFriend")
				.link("News feed", "moeventfeed:ShowMain")
				.link("Phone", "moapp:phone")
				.text("Send a note:")
				.item(PageWriter.INPUT, 21, "note", 29, "Note", 22, "")
				.item(PageWriter.FORM, 21, "send", 29, "Send", 23, "moapp:form", 30, "POST")
				.bytes();
	}

	static byte[] formResult(byte[] body) throws IOException {
		if (body == null)
			return null;
		List<String> form = PageWriter.readForm(body);
		PageWriter p = new PageWriter("moapp:form", "Sent", false).text("The server got " + form.get(1) + " "
				+ form.get(0) + ":");
		for (int i = 2; i + 1 < form.size(); i += 2)
			if (form.get(i).length() > 0)
				p.text(form.get(i) + " = " + form.get(i + 1));
		return p.link("Back to the portal", "moapp:portal").bytes();
	}

	static byte[] scriptPage() {
		PageWriter p = new PageWriter("moapp:script", "Script", false).text("Visits").item(PageWriter.PROMPT, 21,
				"visits", 22, "");
		p.item(PageWriter.PROMPT, 21, "out", 22, "-");
		p.item(PageWriter.PROMPT, 21, "secret", 22, "A secret line");
		p.item(PageWriter.INPUT, 21, "name", 29, "Name", 22, "");
		p.item(PageWriter.INPUT, 21, "pass", 29, "Password", 22, "");
		String[][] buttons = { { "msg", "Message box" }, { "progress", "Progress box" }, { "ask", "Ask the server" },
				{ "save", "Save the name" }, { "load", "Load it" }, { "toggle", "Show/hide the secret" },
				{ "focus", "Focus the name" }, { "timer", "Countdown" }, { "open", "Open the portal", "moapp:portal" },
				{ "buzz", "Vibrate and beep" }, { "info", "Phone info" }, { "friends", "Friends" },
				{ "chat", "Chat with a friend" }, { "browser", "Phone browser", PageWriter.base.get() },
				{ "login", "Log in as name" } };
		for (String[] b : buttons)
			p.item(PageWriter.PROMPT, 21, b[0], 22, b[1], 23, b.length > 2 ? b[2] : null, 35, 1);
		return p.script(PageScripts.demo()).bytes();
	}

	static byte[] framesPage() {
		byte[] script = ScriptAssembler.assemble(String.join("\n",
				"  lds S1, \"frame1\"",
				"  ldi I1, 1",
				"  lds S9, \"view.reloadFrame\"",
				"  api S9, I1, S1",
				"  end"));
		return new PageWriter("moapp:frames", "Frames", false).text("The frame below is loaded by the page's script:")
				.item(PageWriter.FRAME, 21, "frame1", 23, "moapp:frame1").text("Below the frame").script(script)
				.bytes();
	}

	static byte[] cardsPage() {
		return new PageWriter("moapp:cards", "Cards", false).item(PageWriter.CARD,
				40, PageWriter.slot(5, "Portal", 4, "moapp:portal"),
				40, PageWriter.slot(5, "Script", 4, "moapp:script"),
				40, PageWriter.slot(5, "Frames", 4, "moapp:frames")).bytes();
	}

	/** A 4-byte header and a PNG of w x h: a square coloured from the name, with its first letter. */
	static byte[] image(String name, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xffffff));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.drawString(name.substring(0, Math.min(1, name.length())).toUpperCase(), w / 2 - 4, h / 2 + 5);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[4]);
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The network-error retry's page; a posted form registers the account it names. */
	static byte[] register(byte[] body) throws IOException {
		PageWriter p = new PageWriter("/wap/register", "Registration", false);
		if (body != null) {
			List<String> form = PageWriter.readForm(body);
			String user = field(form, "user"), pass = field(form, "password");
			if (user.length() == 0 || pass.length() == 0)
				p.text("Please give a name and a password.");
			else if (Accounts.register(user, pass))
				p.text("Account " + user + " is registered. You can log in now.");
			else
				p.text("The name " + user + " is taken.");
		} else {
			p.text("The server can be reached again. " + Accounts.names().size() + " accounts are registered.");
		}
		return p.text("Register a new account:").item(PageWriter.INPUT, 21, "user", 29, "Name", 22, "")
				.item(PageWriter.INPUT, 21, "password", 29, "Password", 22, "")
				.item(PageWriter.FORM, 21, "register", 29, "Register", 23, "/wap/register", 30, "POST").bytes();
	}

	/** The add-friend search: the form, and the members whose name holds the text sent. */
	static byte[] searchFriend(byte[] body) throws IOException {
		PageWriter p = new PageWriter("mochat:SearchFriend", "Find friends", false);
		if (body != null) {
			String key = field(PageWriter.readForm(body), "name").toLowerCase();
			int found = 0;
			for (String name : Accounts.names())
				if (name.toLowerCase().contains(key)) {
					p.item(PageWriter.IMAGE, 28, "moapp:img/" + name + ".png").text(name);
					found++;
				}
			p.text(found == 0 ? "Nobody is called like \"" + key + "\"." : found + " found.");
		}
		return p.item(PageWriter.INPUT, 21, "name", 29, "Name", 22, "")
				.item(PageWriter.FORM, 21, "search", 29, "Search", 23, "mochat:SearchFriend", 30, "POST").bytes();
	}

	private static int query(HttpExchange x, String key) {
		String q = x.getRequestURI().getRawQuery();
		for (String kv : q == null ? new String[0] : q.split("&"))
			if (kv.startsWith(key + "="))
				try {
					return Math.min(240, Integer.parseInt(kv.substring(key.length() + 1)));
				} catch (NumberFormatException e) {
					return 0;
				}
		return 0;
	}

	private static String field(List<String> form, String id) {
		for (int i = 2; i + 1 < form.size(); i += 2)
			if (form.get(i).equals(id))
				return form.get(i + 1).trim();
		return "";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}
}
