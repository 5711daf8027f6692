package de.velvario.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the shop backend (DebugVelvario.getShopBackendUrl() on mobile.shop.example) that sells the report:
 * captcha page and image, form steps 1 to 3, IBAN check, summary and order, as the XML pages the app's webinm
 * classes read, plus short plain HTML pages for the app's WebViews. A session lives in the JSESSIONID cookie that
 * the captcha page sets; every answer comes from the request and that session. Wrong input gets German
 * {@code <error>} texts and the same page again.
 */
public final class ShopBackend implements StandInServer.Handler {

	private static final String BASE = "/inm/portal/";
	private static final String COOKIE = "JSESSIONID";
	/** The JDK DOM finds elements by id only when an internal DTD declares the attributes as IDs. */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!DOCTYPE page [<!ATTLIST img id ID #IMPLIED><!ATTLIST input id ID #IMPLIED>]>";
	/** Segments a..g of a seven-segment digit as {x, y, width, height}; the captcha needs no fonts. */
	private static final int[][] SEGMENTS = { { 0, 0, 16, 3 }, { 13, 0, 3, 15 }, { 13, 15, 3, 15 }, { 0, 27, 16, 3 },
			{ 0, 15, 3, 15 }, { 0, 0, 3, 15 }, { 0, 14, 16, 3 } };
	private static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
	private static volatile Session sLatest;

	/** Per visitor: the captcha code, the last step passed (-1 none, 0 captcha, 4 ordered), all fields received. */
	private static final class Session {
		final String code = String.format("%05d", RANDOM.nextInt(100000));
		String xhrToken = token();
		int passed = -1;
		final Map<String, String> data = new TreeMap<>();
	}

	/** The code the newest captcha shows, read off by tests in place of a user's eyes. */
	public static String currentCaptchaCode() {
		return sLatest == null ? null : sLatest.code;
	}

	@Override
	public StandInServer.Response handle(StandInServer.Request r) throws Exception {
		if (r.path.endsWith(".html")) {
			String name = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".html", "");
			return html(name, "Diese Seite des Shops steht hier für „" + name + "“ (" + r.path + ").");
		}
		Map<String, String> f = r.fields();
		if (!r.path.equals(BASE) && !r.path.equals(BASE + "captcha.png")) {
			return StandInServer.Response.text(404, "text/plain", "Nicht gefunden: " + r.path);
		}
		if (f.containsKey("iban_help")) {
			return html("IBAN", "Die IBAN (International Bank Account Number) finden Sie auf Ihrer Bankkarte oder Ihrem "
					+ "Kontoauszug. Eine deutsche IBAN hat 22 Stellen: DE, zwei Prüfziffern, die Bankleitzahl und die "
					+ "Kontonummer.");
		}
		if ("true".equals(f.get("getCaptcha"))) {
			Session s = new Session();
			String id = token();
			SESSIONS.put(id, s);
			sLatest = s;
			return xml(form("?seite=captcha", "<img id=\"captchaImage\" src=\"" + BASE + "captcha.png?n=" + token()
					+ "\"/><input name=\"captcha\"/>")).header("Set-Cookie", COOKIE + "=" + id + "; Path=" + BASE);
		}
		Session s = SESSIONS.get(String.valueOf(r.cookie(COOKIE)));
		if (s == null) {
			return xml(error("Ihre Sitzung ist abgelaufen. Bitte beginnen Sie von vorn."));
		}
		synchronized (s) {
			if (r.path.endsWith(".png")) {
				return StandInServer.Response.of(200, "image/png", captcha(s.code));
			}
			if (f.containsKey("validate-iban")) {
				return checkIban(s, f);
			}
			return post(s, String.valueOf(f.get("seite")), f);
		}
	}

	/** A form post: checks the step's fields and answers the next page, or the same page with errors. */
	private static StandInServer.Response post(Session s, String page, Map<String, String> f) {
		List<String> errors = new ArrayList<>();
		int step = "captcha".equals(page) ? 0 : page.matches("schritt[123]") ? page.charAt(7) - '0'
				: "bestellen".equals(page) ? 4 : -2;
		if (step == -2) {
			return xml(error("Unbekannte Seite: " + page));
		}
		if (step == 0) {
			if (!s.code.equals(f.get("captcha"))) {
				SESSIONS.values().remove(s);
				return xml(error("Der Sicherheitscode ist falsch. Bitte geben Sie den neuen Code ein."));
			}
		} else if (s.passed < step - 1) {
			return xml(error("Bitte beginnen Sie die Bestellung von vorn."));
		} else if (s.passed == 4) {
			return xml(error("Diese Bestellung ist bereits eingegangen."));
		} else if (step == 1) {
			check(errors, f.get("anrede") != null && f.get("anrede").matches("Herr|Frau"), "Bitte wählen Sie eine Anrede.");
			check(errors, filled(f, "Vorname"), "Bitte geben Sie Ihren Vornamen an.");
			check(errors, filled(f, "Name"), "Bitte geben Sie Ihren Namen an.");
			check(errors, isPastDate(f.get("Geburtsdatum")), "Bitte geben Sie Ihr Geburtsdatum im Format TT.MM.JJJJ an.");
		} else if (step == 2) {
			for (int i = 1; i <= 4; i++) {
				String[] keys = { "strasse" + i, "hausnummer" + i, "plz" + i, "ort" + i };
				boolean any = false;
				boolean all = true;
				for (String key : keys) {
					any |= filled(f, key);
					all &= filled(f, key);
				}
				if (i == 1 || any) {
					check(errors, all, "Bitte geben Sie Straße, Hausnummer, PLZ und Ort der " + i + ". Anschrift an.");
					check(errors, !filled(f, keys[2]) || f.get(keys[2]).trim().matches("\\d{5}"),
							"Die Postleitzahl der " + i + ". Anschrift muss fünfstellig sein.");
				}
			}
		} else if (step == 3) {
			check(errors, isIban(f.get("iban")), "Bitte geben Sie eine gültige IBAN an.");
			check(errors, filled(f, "email") && f.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"),
					"Bitte geben Sie eine gültige E-Mail-Adresse an.");
			check(errors, String.valueOf(f.get("email")).equals(f.get("email2")), "Die E-Mail-Adressen stimmen nicht überein.");
			check(errors, "on".equals(f.get("mandat")), "Bitte erteilen Sie das SEPA-Lastschriftmandat.");
		} else {
			check(errors, "on".equals(f.get("agb")), "Bitte akzeptieren Sie die AGB.");
		}
		if (errors.isEmpty()) {
			s.passed = step;
			s.data.putAll(f);
		} else {
			step--;
		}
		StringBuilder sb = new StringBuilder();
		for (String e : errors) {
			sb.append(error(e));
		}
		return xml(sb + page(s, step + 1));
	}

	/** The page that asks for step {@code next} (1..3), the summary (4) or the confirmation (5). */
	private static String page(Session s, int next) {
		Map<String, String> d = s.data;
		if (next <= 3) {
			String token = next == 3 ? "<input type=\"hidden\" id=\"xhrToken\" value=\"" + s.xhrToken + "\"/>" : "";
			return form("?seite=schritt" + next, "<title>Schritt " + next + "</title>" + token);
		}
		if (next == 4) {
			String[][] lines = { { "Anrede:", "anrede" }, { "Name:", "Name" }, { "Vorname:", "Vorname" },
					{ "Geburtsdatum:", "Geburtsdatum" }, { "Straße:", "strasse1" }, { "Hausnummer:", "hausnummer1" },
					{ "Postleitzahl:", "plz1" }, { "Ort:", "ort1" }, { "Kontoinhaber(in):", null },
					{ "Bankinstitut:", null }, { "IBAN:", "iban" }, { "E-Mail-Adresse:", "email" } };
			StringBuilder sb = new StringBuilder("<fieldBlock>\n");
			for (String[] line : lines) {
				String value = line[0].startsWith("Konto") ? d.get("Vorname") + " " + d.get("Name")
						: line[1] == null ? bankName(d.get("iban")) : d.get(line[1]);
				sb.append(line[0]).append(' ').append(esc(value.trim())).append('\n');
			}
			return sb.append("</fieldBlock>").append(form("?seite=schritt1", "<title>Angaben ändern</title>"))
					.append(form("?seite=bestellen", "<title>Kostenpflichtig bestellen</title>")).toString();
		}
		return "<p>Vielen Dank, " + esc(d.get("Vorname") + " " + d.get("Name")) + ". Der Bericht geht an "
				+ esc(d.get("email")) + ".</p>";
	}

	/** IBAN check for the step-3 page: needs the session's xhrToken and hands out a fresh one. */
	private static StandInServer.Response checkIban(Session s, Map<String, String> f) {
		if (!s.xhrToken.equals(f.get("xhrToken"))) {
			return xml("<jsonobject><status>error</status><message>Die Anfrage wurde abgelehnt. "
					+ "Bitte laden Sie die Seite neu.</message></jsonobject>");
		}
		s.xhrToken = token();
		String iban = f.get("iban");
		boolean ok = isIban(iban);
		return xml("<jsonobject><status>" + (ok ? "success" : "error") + "</status><bankname>"
				+ (ok ? esc(bankName(iban)) : "") + "</bankname><message>"
				+ (ok ? "Die IBAN ist gültig." : "Die IBAN " + esc(iban) + " ist ungültig.")
				+ "</message></jsonobject><xhrToken>" + s.xhrToken + "</xhrToken>");
	}

	/** ISO 13616: country, two check digits, up to 30 letters or digits; moved and as a number, mod 97 gives 1. */
	private static boolean isIban(String iban) {
		String s = iban == null ? "" : iban.replace(" ", "").toUpperCase();
		if (!s.matches("[A-Z]{2}\\d{2}[A-Z0-9]{11,30}")) {
			return false;
		}
		StringBuilder digits = new StringBuilder();
		for (char c : (s.substring(4) + s.substring(0, 4)).toCharArray()) {
			digits.append(Character.digit(c, 36));
		}
		return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
	}

	private static String bankName(String iban) {
		String s = iban.replace(" ", "").toUpperCase();
		return s.startsWith("DE") ? "Bank mit BLZ " + s.substring(4, 12) : "Bank in " + s.substring(0, 2);
	}

	private static boolean isPastDate(String date) {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		format.setLenient(false);
		try {
			return date != null && date.trim().matches("\\d{2}\\.\\d{2}\\.\\d{4}")
					&& format.parse(date.trim()).before(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	private static boolean filled(Map<String, String> f, String key) {
		return f.get(key) != null && !f.get(key).trim().isEmpty();
	}

	private static void check(List<String> errors, boolean ok, String message) {
		if (!ok) {
			errors.add(message);
		}
	}

	/** The code as seven-segment digits on a noisy background. */
	private static byte[] captcha(String code) throws Exception {
		BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 150, 50);
		for (int i = 0; i < 12; i++) {
			g.setColor(new Color(RANDOM.nextInt(0xFFFFFF)).brighter());
			g.drawLine(RANDOM.nextInt(150), RANDOM.nextInt(50), RANDOM.nextInt(150), RANDOM.nextInt(50));
		}
		g.setColor(new Color(0x1A237E));
		for (int i = 0; i < code.length(); i++) {
			int x = 12 + i * 26;
			int y = 8 + RANDOM.nextInt(10);
			int mask = DIGITS[code.charAt(i) - '0'];
			for (int seg = 0; seg < 7; seg++) {
				if ((mask & (1 << seg)) != 0) {
					int[] r = SEGMENTS[seg];
					g.fillRect(x + r[0], y + r[1], r[2], r[3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String form(String action, String content) {
		return "<Formular action=\"" + esc(action) + "\">" + content + "</Formular>";
	}

	private static String error(String text) {
		return "<error>" + esc(text) + "</error>";
	}

	private static StandInServer.Response xml(String body) {
		return StandInServer.Response.text(200, "text/xml; charset=UTF-8", HEAD + "<page>" + body + "</page>");
	}

	private static StandInServer.Response html(String title, String text) {
		return StandInServer.Response.text(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><title>"
				+ esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><p>" + esc(text) + "</p></body></html>");
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String token() {
		return new BigInteger(64, RANDOM).toString(16);
	}
}
