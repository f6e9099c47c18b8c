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


import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.PDFPasswordException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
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
}
