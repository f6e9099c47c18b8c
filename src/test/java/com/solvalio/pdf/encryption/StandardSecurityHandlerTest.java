package com.solvalio.pdf.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.PDFPasswordException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.permissions.BasePermissions;
import com.solvalio.pdf.stream.CountingOutputStream;

class StandardSecurityHandlerTest {
	static final byte[] ID = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);

	static byte[] write(PdfObject o, StandardSecurityHandler sh, int num) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		CountingOutputStream os = new CountingOutputStream(bos);
		o.writeTo(os, sh, num, 0);
		os.flush();
		return bos.toByteArray();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	void encryptsOnWriteAndDecryptsWithUserOrOwnerPassword() throws Exception {
		byte[] text = "Stream data, long enough for two AES blocks.".getBytes(StandardCharsets.ISO_8859_1);
		for (int type = 0; type <= 4; type++) {
			BasePermissions perms = new BasePermissions(true);
			perms.setPrintAllowed(false);
			StandardSecurityHandler writer = new StandardSecurityHandler("owner", "user", perms, ID, type);

			String hex = new String(write(new PDFString("Secret", PDFString.FORMAT_HEX), writer, 7), StandardCharsets.ISO_8859_1);
			byte[] encString = unhex(hex.substring(1, hex.length() - 1));
			assertFalse(Arrays.equals("Secret".getBytes(), encString));

			PdfStream stream = new PdfStream();
			stream.setRawData(text);
			String written = new String(write(stream, writer, 8), StandardCharsets.ISO_8859_1);
			int start = written.indexOf("stream\n") + 7, end = written.indexOf("\r\nendstream");
			byte[] encData = written.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
			assertTrue(written.contains("/Length " + encData.length + "\n"), written);

			for (String pw : new String[] { "user", "owner" }) {
				StandardSecurityHandler reader = new StandardSecurityHandler(writer.getEncryptDictionary(), new PDFPassword(pw), ID);
				assertEquals(pw.equals("owner"), reader.isOwnerAuthenticated(), "type " + type);
				PDFPermissions p = reader.getPermissions();
				assertEquals(pw.equals("owner"), p.isPrintAllowed());
				assertTrue(p.isModifyAnnotsAllowed());

				PDFString s = new PDFString(encString);
				s.prepare(reader, 7, 0);
				assertEquals("Secret", s.getString(), "type " + type + " " + pw);

				PdfStream read = new PdfStream();
				read.setRawData(encData);
				read.prepare(reader, 8, 0);
				assertArrayEquals(text, read.getDecodedBytes(), "type " + type);
				assertArrayEquals(text, reader.getStreamHandler().decryptStream(8, 0, new ByteArrayInputStream(encData)).readAllBytes());
			}
			if (type == 1) {
				PDFDictionary identity = (PDFDictionary) writer.getEncryptDictionary().copy();
				identity.put("StmF", new PDFName("Identity"));
				identity.put("StrF", new PDFName("Identity"));
				StandardSecurityHandler plain = new StandardSecurityHandler(identity, new PDFPassword("user"), ID);
				assertFalse(plain.isEncrypted());
				assertArrayEquals(text, plain.getStreamHandler().decryptBytes(8, 0, text));
			}
			assertTrue(new StandardSecurityHandler(writer.getEncryptDictionary(), new PDFPassword("user"), ID).isEncrypted());
			assertThrows(PDFPasswordException.class,
					() -> new StandardSecurityHandler(writer.getEncryptDictionary(), new PDFPassword("wrong"), ID));
		}
	}

	/**
	 * Reads the flat dictionaries qpdf writes: names, integers, hex strings and dictionaries.
	 */
	static PDFDictionary dict(Matcher m) {
		PDFDictionary d = new PDFDictionary();
		while (m.find() && !m.group().equals(">>")) {
			String key = m.group().substring(1);
			m.find();
			String v = m.group();
			d.put(key, v.equals("<<") ? dict(m) : v.startsWith("/") ? new PDFName(v.substring(1))
					: v.startsWith("<") ? new PDFString(unhex(v.substring(1, v.length() - 1))) : new PdfInteger(Integer.parseInt(v)));
		}
		return d;
	}

	@Test
	void decryptsWhatQpdfEncrypted(@TempDir Path dir) throws Exception {
		String plain = "%PDF-1.7\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n2 0 obj\n<< /Type /Pages /Kids [] /Count 0 >>\nendobj\n"
				+ "3 0 obj\n<< /Title (Hello qpdf) >>\nendobj\ntrailer\n<< /Size 4 /Root 1 0 R /Info 3 0 R >>\n%%EOF\n";
		Files.write(dir.resolve("plain.pdf"), plain.getBytes(StandardCharsets.ISO_8859_1));
		Pattern token = Pattern.compile("<<|>>|/[^\\s/<>\\[\\]()]+|<[0-9a-fA-F]*>|-?\\d+");
		for (String enc : new String[] { "40", "128", "128 --use-aes=y", "256 --force-R5", "256" }) {
			String cmd = "qpdf --allow-weak-crypto --object-streams=disable --encrypt user owner " + enc + " -- plain.pdf enc.pdf";
			Process p = new ProcessBuilder(cmd.split(" ")).directory(dir.toFile()).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			assertTrue(p.waitFor() <= 3, cmd);
			String pdf = new String(Files.readAllBytes(dir.resolve("enc.pdf")), StandardCharsets.ISO_8859_1);
			Matcher title = Pattern.compile("(\\d+) 0 obj\\s*<< /Title <(\\w+)> >>").matcher(pdf);
			Matcher encrypt = Pattern.compile("obj\\s*(<< /CF|<< /Filter /Standard)").matcher(pdf);
			Matcher id = Pattern.compile("/ID \\[<(\\w+)>").matcher(pdf);
			assertTrue(title.find() && encrypt.find() && id.find(), enc);
			Matcher m = token.matcher(pdf);
			m.region(encrypt.start(1) + 2, pdf.length());
			PDFDictionary encryptDict = dict(m);
			for (String pw : new String[] { "user", "owner" }) {
				StandardSecurityHandler sh = new StandardSecurityHandler(encryptDict, new PDFPassword(pw), unhex(id.group(1)));
				PDFString s = new PDFString(unhex(title.group(2)));
				s.prepare(sh, Integer.parseInt(title.group(1)), 0);
				assertEquals("Hello qpdf", s.getString(), enc + " " + pw);
			}
		}
	}
}
