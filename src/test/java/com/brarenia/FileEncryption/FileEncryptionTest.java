/*
 * Round-trips a random 5000-byte file through FileEncryption with an RSA key pair made by the test
 * and stored as encoded key files. One instance makes a key, saves it with the public key file and
 * encrypts. A fresh instance loads the key with the private key file and decrypts.
 */
package com.brarenia.FileEncryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEncryptionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void callersKeyPairRoundTripsBinaryFile() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair pair = kpg.generateKeyPair();
		File pubkeyFile = tmp.newFile("public.der");
		File pvtkeyFile = tmp.newFile("private.der");
		Files.write(pubkeyFile.toPath(), pair.getPublic().getEncoded());
		Files.write(pvtkeyFile.toPath(), pair.getPrivate().getEncoded());
		byte[] data = new byte[5000];
		// Seed 1 makes the data the same on every run.
		new Random(1).nextBytes(data);
		File in = tmp.newFile("data.bin");
		Files.write(in.toPath(), data);
		File keyFile = tmp.newFile("key");
		File encFile = tmp.newFile("data.enc");
		File outFile = tmp.newFile("data.out");

		FileEncryption fe = new FileEncryption();
		fe.makeKey();
		fe.saveKey(keyFile, pubkeyFile);
		fe.encrypt(in, encFile);
		// A new instance, so decrypt can rely only on what loadKey reads, not on state left in fe.
		FileEncryption fd = new FileEncryption();
		fd.loadKey(keyFile, pvtkeyFile);
		fd.decrypt(encFile, outFile);

		assertFalse(Arrays.equals(data, Files.readAllBytes(encFile.toPath())));
		assertArrayEquals(data, Files.readAllBytes(outFile.toPath()));
	}
}
