package com.solvalio.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyRequesterTest {
	@TempDir
	Path dir;

	@Test
	void writesRequestWithProductCodeAndHost() throws Exception {
		new KeyRequester().run(new String[] { dir.toString() }, "Product v1", (byte) 0x12, "p.keyreq", "p.jar");
		String text = new String(Files.readAllBytes(dir.resolve("p.keyreq")), StandardCharsets.UTF_8);
		assertTrue(text.contains("Product: Product v1"), text);
		assertTrue(text.contains("Product code: 18"), text);
		assertTrue(text.contains("Host name: " + InetAddress.getLocalHost().getHostName()), text);
	}

	@Test
	void helpWritesNoFile() {
		new KeyRequester().run(new String[] { "-help" }, "Product v1", (byte) 23, "p.keyreq", "p.jar");
		assertFalse(new File(System.getProperty("user.dir"), "p.keyreq").exists());
	}
}
