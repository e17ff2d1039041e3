// Stand-in server: the phone page (moapp:phone) whose script uses the phone's services, and the
// paths it talks to: /phone/contacts (an uploaded address book) and /phone/files/NAME (files).
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Items: inputs "name" and "number", text line "out" (results), buttons "add" (contact.addOne),
 * "pick" (contact.selectOne), "upload" (contact.upload), "sms" (phone.sendSMS), "picture"
 * (phone.uploadImage), "file" (file.selectOne, then file.uploadOne to /phone/files/) and "open"
 * (file.run of the file picked last).
 */
public final class PhonePage implements HttpHandler {

	public static final String PATH = "/phone";

	private final StandInServer server;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	PhonePage(StandInServer server) {
		this.server = server;
	}

	private static final String SCRIPT = String.join("\n",
			"start:",
			"  lds S9, \"view.onItem\"",
			"  lds S1, \"add\"",
			"  ldi I1, on_add",
			"  api S9, I1, S1",
			"  lds S1, \"pick\"",
			"  ldi I1, on_pick",
			"  api S9, I1, S1",
			"  lds S1, \"upload\"",
			"  ldi I1, on_upload",
			"  api S9, I1, S1",
			"  lds S1, \"sms\"",
			"  ldi I1, on_sms",
			"  api S9, I1, S1",
			"  lds S1, \"picture\"",
			"  ldi I1, on_picture",
			"  api S9, I1, S1",
			"  lds S1, \"file\"",
			"  ldi I1, on_file",
			"  api S9, I1, S1",
			"  lds S1, \"open\"",
			"  ldi I1, on_open",
			"  api S9, I1, S1",
			"  end",
			"",
			PageScripts.SHOW_AND_INPUT,
			"",
			"result:                           ; shows the callback's S0",
			"  movs S3, S0",
			"  call show",
			"  end",
			"",
			"on_add:                           ; {\"name\":name,\"mobile\":number}",
			"  lds S4, \"name\"",
			"  call input",
			"  movs S6, S0",
			"  lds S4, \"number\"",
			"  call input",
			"  movs S7, S0",
			"  lds S1, \"{\\\"name\\\":\\\"\"",
			"  cat S1, S1, S6",
			"  lds S2, \"\\\",\\\"mobile\\\":\\\"\"",
			"  cat S1, S1, S2",
			"  cat S1, S1, S7",
			"  lds S2, \"\\\"}\"",
			"  cat S1, S1, S2",
			"  lds S9, \"contact.addOne\"",
			"  api S9, I1, S1",
			"  lds S3, \"Added \"",
			"  cat S3, S3, S6",
			"  call show",
			"  ldi I0, 1",
			"  end",
			"",
			"on_pick:                          ; the mobile number's contact",
			"  ldi I1, 0",
			"  ldi I2, result",
			"  lds S9, \"contact.selectOne\"",
			"  api S9, I1, S1",
			"  ldi I0, 1",
			"  end",
			"",
			"on_upload:",
			"  lds S1, \"/phone/contacts\"",
			"  ldi I1, 0",
			"  ldi I2, 1",
			"  lds S9, \"contact.upload\"",
			"  api S9, I1, S1",
			"  ldi I0, 1",
			"  end",
			"",
			"on_sms:",
			"  lds S4, \"number\"",
			"  call input",
			"  movs S1, S0",
			"  lds S2, \"Hello from the phone page\"",
			"  lds S3, \"\"",
			"  ldi I1, 0",
			"  ldi I2, result",
			"  ldi I3, 1",
			"  lds S9, \"phone.sendSMS\"",
			"  api S9, I1, S1",
			"  ldi I0, 1",
			"  end",
			"",
			"on_picture:",
			"  lds S1, \"320\"",
			"  ldi I1, result",
			"  lds S9, \"phone.uploadImage\"",
			"  api S9, I1, S1",
			"  ldi I0, 1",
			"  end",
			"",
			"on_file:",
			"  lds S1, \"\"",
			"  ldi I1, picked",
			"  ldi I2, 0",
			"  lds S9, \"file.selectOne\"",
			"  api S9, I1, S1",
			"  ldi I0, 1",
			"  end",
			"picked:                           ; keeps the path, uploads the file",
			"  stoa A1, S0",
			"  lds S2, \"path\"",
			"  getkey S1, -, -, A1, S2",
			"  stgs GS0, S1",
			"  movs S2, S1",
			"  lds S1, \"/phone/files/picked\"",
			"  ldi I1, result",
			"  lds S9, \"file.uploadOne\"",
			"  api S9, I1, S1",
			"  end",
			"",
			"on_open:",
			"  ldgs S1, GS0",
			"  ldi I1, result",
			"  lds S9, \"file.run\"",
			"  api S9, I1, S1",
			"  ldi I0, 1",
			"  end");

	static byte[] page() {
		PageWriter p = new PageWriter("moapp:phone", "Phone", false);
		p.item(PageWriter.INPUT, 21, "name", 29, "Name", 22, "");
		p.item(PageWriter.INPUT, 21, "number", 29, "Number", 22, "");
		p.item(PageWriter.PROMPT, 21, "out", 22, "-");
		String[][] buttons = { { "add", "Add to the address book" }, { "pick", "Pick a contact" },
				{ "upload", "Upload the address book" }, { "sms", "Send an SMS" }, { "picture", "Take a picture" },
				{ "file", "Send a file" }, { "open", "Open that file" } };
		for (String[] b : buttons)
			p.item(PageWriter.PROMPT, 21, b[0], 22, b[1], 35, 1);
		return p.script(ScriptAssembler.assemble(SCRIPT)).bytes();
	}

	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		byte[] body = read(x.getRequestBody());
		byte[] reply = null;
		PageWriter.base.set("http://" + x.getRequestHeaders().getFirst("Host") + path);
		if (path.equals(PATH)) {
			reply = page();
		} else if (path.equals(PATH + "/contacts")) {
			String book = new String(body, "UTF-8");
			int n = book.isEmpty() ? 0 : book.split("\n").length;
			server.log("address book uploaded, " + n + " contacts:\n" + book);
			reply = ("Received " + n + " contacts.").getBytes("UTF-8");
		} else if (path.startsWith(PATH + "/files/")) {
			String name = path.substring((PATH + "/files/").length());
			synchronized (files) {
				if (x.getRequestMethod().equals("POST")) {
					files.put(name, body);
					server.log("file " + name + " uploaded, " + body.length + " bytes");
					reply = new byte[0];
				} else {
					reply = files.get(name);
				}
			}
		}
		x.sendResponseHeaders(reply == null ? 404 : 200, reply == null || reply.length == 0 ? -1 : reply.length);
		if (reply != null && reply.length > 0) {
			OutputStream out = x.getResponseBody();
			out.write(reply);
			out.close();
		}
		x.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}
}
