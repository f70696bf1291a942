/*
 * A small stand-in for the NSDL e-tax payment site (onlineservices.tin.egov-nsdl.com/etaxnew),
 * which can't be reached here, written from what ItaxChallan uses of it: the challan list, the
 * challan form with its checks, the confirmation and its counterfoil. JDK classes only.
 * Start: java stubs/EtaxSite.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EtaxSite {

	// challan no. -> title, its id field, major heads, minor heads (code=label;...)
	private static final Map<String, String[]> CHALLANS = new TreeMap<>(Map.of(
		"280", new String[] {"ITNS 280 - Payment of Income Tax", "PAN",
			"0020=(0020) Income Tax on Companies;0021=(0021) Income Tax (Other than Companies)",
			"100=(100) Advance Tax;300=(300) Self Assessment Tax;400=(400) Tax on Regular Assessment"},
		"281", new String[] {"ITNS 281 - TDS/TCS from Corporates and Non-Corporates", "TAN",
			"0020=(0020) Company Deductees;0021=(0021) Non-Company Deductees",
			"200=(200) TDS/TCS Payable by Taxpayer;400=(400) TDS/TCS Regular Assessment"}));
	private static final String STATES = "Andaman and Nicobar Islands;Andhra Pradesh;Arunachal Pradesh;Assam;"
		+ "Bihar;Chandigarh;Chhattisgarh;Dadra and Nagar Haveli and Daman and Diu;Delhi;Goa;Gujarat;Haryana;"
		+ "Himachal Pradesh;Jammu and Kashmir;Jharkhand;Karnataka;Kerala;Ladakh;Lakshadweep;Madhya Pradesh;"
		+ "Maharashtra;Manipur;Meghalaya;Mizoram;Nagaland;Odisha;Puducherry;Punjab;Rajasthan;Sikkim;"
		+ "Tamil Nadu;Telangana;Tripura;Uttar Pradesh;Uttarakhand;West Bengal";
	// the checks the challan form runs on submit; ID is the name of its PAN or TAN field
	private static final String CHECK = "<script>var PATTERN = {PAN: /^[A-Z]{5}[0-9]{4}[A-Z]$/, TAN: /^[A-Z]{4}[0-9]{5}[A-Z]$/};\n"
		+ "function chosen(radios) { for (var i = 0; i < radios.length; i++) if (radios[i].checked) return true; return false; }\n"
		+ "function check(f) {\n"
		+ "	var m = !PATTERN.ID.test(f.ID.value) ? 'Please enter a valid ID'\n"
		+ "		: !chosen(f.MajorHead) ? 'Please select the Major Head' : !chosen(f.MinorHead) ? 'Please select the Minor Head'\n"
		+ "		: f.AssessYear.selectedIndex < 1 ? 'Please select the Assessment Year' : f.Add_State.selectedIndex < 1 ? 'Please select the State'\n"
		+ "		: !/^[0-9]{6}$/.test(f.Add_PIN.value) ? 'Please enter a valid 6 digit PIN' : null;\n"
		+ "	if (m) alert(m);\n	return !m;\n}</script>";
	private static final Map<String, String> counterfoils = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/etaxnew/", EtaxSite::handle);
		server.start();
		System.out.println("EtaxSite: http://localhost:" + args[0] + "/etaxnew/tdsnontds.jsp");
	}

	private static void handle(HttpExchange ex) throws IOException {
		String key = UUID.randomUUID().toString().replace("-", "");
		Map<String, String> sent = fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String html;
		switch (ex.getRequestURI().getPath()) {
			case "/etaxnew/tdsnontds.jsp": html = list(key); break;
			case "/etaxnew/PopServlet": html = challan(sent.get("challanNo"), key); break;
			case "/etaxnew/SubmitTdsn": html = confirmation(sent, key); break;
			case "/etaxnew/Counterfoil": html = counterfoils.get(fields(ex.getRequestURI().getRawQuery()).get("rKey")); break;
			default: html = null;
		}
		byte[] out = (html != null ? html : page("Page not found")).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(html != null ? 200 : 404, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static String list(String key) {
		StringBuilder links = new StringBuilder();
		CHALLANS.forEach((no, c) -> links.append("<li><a href=\"javascript:sendRequest(" + no + ")\">" + c[0] + "</a></li>"));
		return page("<h3>e-Payment of Taxes: select a challan</h3><ul>" + links + "</ul>"
			+ "<form method=\"post\" action=\"PopServlet?rKey=" + key + "\"><input type=\"hidden\" name=\"challanNo\"></form>"
			+ "<script>function sendRequest(n) { document.forms[0].challanNo.value = n; document.forms[0].submit(); }</script>");
	}

	private static String challan(String no, String key) {
		String[] c = no == null ? null : CHALLANS.get(no);
		if (c == null) return page("Challan " + esc(no) + " is not offered here.");
		LocalDate today = LocalDate.now();
		int ay = today.getMonthValue() >= 4 ? today.getYear() + 1 : today.getYear(); // the year after the financial year
		StringBuilder years = new StringBuilder();
		for (int y = ay; y > ay - 5; y--) years.append(y).append('-').append(String.format("%02d", (y + 1) % 100)).append(';');
		return page("<h3>" + c[0] + "</h3><form action=\"tdsnontds.jsp\"><input type=\"submit\" value=\"Back\"></form>"
			+ "<form method=\"post\" action=\"SubmitTdsn?rKey=" + key + "\" onsubmit=\"return check(this)\">"
			+ "<input type=\"hidden\" name=\"challanNo\" value=\"" + no + "\">"
			+ "<p>Major Head: " + radios("MajorHead", c[2]) + "<p>Minor Head: " + radios("MinorHead", c[3])
			+ "<p>" + c[1] + ": " + text(c[1]) + "<p>Assessment Year: " + select("AssessYear", years.toString())
			+ "<p>Address: " + text("Add_Line1") + text("Add_Line2") + text("Add_Line3") + text("Add_Line4")
			+ "<p>Town/City/District: " + text("Add_Line5") + "<p>State: " + select("Add_State", STATES)
			+ "<p>PIN: " + text("Add_PIN") + "<p>E-mail: " + text("Add_EMAIL") + "<p>Mobile: " + text("Add_MOBILE")
			+ "<p><input type=\"submit\" value=\"Proceed\"></form>" + CHECK.replace("ID", c[1]));
	}

	private static String confirmation(Map<String, String> sent, String key) {
		StringBuilder rows = new StringBuilder();
		sent.forEach((name, value) -> rows.append("<tr><td>" + esc(name) + "</td><td>" + esc(value) + "</td></tr>"));
		String table = "<table border=\"1\">" + rows + "</table>";
		counterfoils.put(key, page("<h3>Counterfoil of challan " + esc(sent.get("challanNo")) + "</h3>" + table));
		return page("<h3>Please confirm the details</h3>" + table
			+ "<button onclick=\"window.open('Counterfoil?rKey=" + key + "')\">Print</button>");
	}

	private static String radios(String name, String options) {
		StringBuilder html = new StringBuilder();
		for (String o : options.split(";"))
			html.append("<input type=\"radio\" name=\"" + name + "\" value=\"" + o.split("=")[0] + "\">" + o.split("=")[1]);
		return html.toString();
	}

	private static String select(String name, String options) {
		return "<select name=\"" + name + "\"><option value=\"\">--Select--</option><option>"
			+ String.join("</option><option>", options.split(";")) + "</option></select>";
	}

	private static String text(String name) {
		return "<input type=\"text\" name=\"" + name + "\">";
	}

	private static String page(String body) {
		return "<html><head><title>e-Payment of Taxes</title></head><body>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> fields(String encoded) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty())
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return fields;
	}
}
