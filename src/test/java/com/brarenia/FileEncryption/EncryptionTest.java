/*
 * Tests the command-line tool Encryption.main by capturing what it prints. The tests check that
 * encrypting a file gives a zip under an enczip folder holding the encrypted file and a key entry,
 * and that decrypting restores the original bytes beside the zip. They also check that decrypt
 * reports a missing entry, and that unzipfile skips entries whose names climb out of the working
 * directory. Helpers write input files and hand-made zips into a temporary folder that JUnit
 * removes after each test.
 */
package com.brarenia.FileEncryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// CRLF, no final newline and bytes that are not text: decrypt must give back every byte
	private static final byte[] NOTES = "first line\r\nsecond line\0\377".getBytes(StandardCharsets.ISO_8859_1);

	/**
	 * Swaps System.out for an in-memory buffer while main runs and restores it in finally, so
	 * later output is not lost even if main throws; returns everything main printed.
	 */
	private String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try {
			Encryption.main(args);
		} finally {
			System.setOut(out);
		}
		return bos.toString();
	}

	/**
	 * Writes NOTES to notes.txt and encrypts it; the zip is expected in enczip under the temporary
	 * root, named after the input with its extension dropped.
	 */
	private File encryptNotes() throws IOException {
		File notes = tmp.newFile("notes.txt");
		Files.write(notes.toPath(), NOTES);
		run("-encrypt", notes.getPath());
		return new File(tmp.getRoot(), "enczip/notes.zip");
	}

	/**
	 * Each entry's content is its own name in bytes, so only the entry names decide what decrypt
	 * or unzip finds.
	 */
	private File zip(String... entries) throws IOException {
		File zip = tmp.newFile();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		for (String entry : entries) {
			zos.putNextEntry(new ZipEntry(entry));
			zos.write(entry.getBytes());
			zos.closeEntry();
		}
		zos.close();
		return zip;
	}

	@Test
	public void printsUsage() {
		assertTrue(run().contains("Missing arguments :[-encrypt][-decrypt] filename"));
		String usage = run("-x", "notes.txt");
		assertTrue(usage.contains("valid arguments are"));
		assertTrue(usage.contains("-encrypt filetoencrypt"));
		assertTrue(usage.contains("-decrypt zipfiletodecrypt"));
	}

	@Test
	public void encryptZipsEncryptedFileAndKey() throws IOException {
		File zip = encryptNotes();
		ZipFile zipfile = new ZipFile(zip);
		ZipEntry crpt = zipfile.getEntry("crpt_notes.txt");
		assertNotNull(crpt);
		assertNotNull(zipfile.getEntry("EncryptedkeyFile"));
		byte[] encrypted = zipfile.getInputStream(crpt).readAllBytes();
		// The stored entry must differ from the plain file, so a plain copy fails.
		assertFalse(Arrays.equals(Files.readAllBytes(new File(tmp.getRoot(), "notes.txt").toPath()), encrypted));
		zipfile.close();
		// The working files named after the zip entries must not be left in the current directory
		// after encryption.
		assertFalse(new File("crpt_notes.txt").exists());
		assertFalse(new File("EncryptedkeyFile").exists());
		// a name without an extension keeps its name
		run("-encrypt", tmp.newFile("log").getPath());
		assertTrue(new File(tmp.getRoot(), "enczip/log.zip").exists());
	}

	@Test
	public void decryptRestoresFileBesideZip() throws IOException {
		File zip = encryptNotes();
		run("-decrypt", zip.getPath());
		assertArrayEquals(NOTES, Files.readAllBytes(new File(zip.getParentFile(), "notes.txt").toPath()));
	}

	@Test
	public void decryptNeedsBothEntries() throws IOException {
		File noKey = zip("crpt_x.txt");
		assertTrue(run("-decrypt", noKey.getPath()).contains("Cannot find encrypted Key in zipped file"));
		// A decrypt that stops on a missing key must not write the restored file.
		assertFalse(new File(tmp.getRoot(), "x.txt").exists());
		File noFile = zip("EncryptedkeyFile");
		assertTrue(run("-decrypt", noFile.getPath()).contains("Cannot find encrypted File in zipped file"));
	}

	@Test
	public void unzipSkipsEntriesOutsideWorkingDirectory() throws IOException {
		// nanoTime keeps the name unique, so a file left by an earlier run cannot decide the
		// result.
		String name = "escaped_" + System.nanoTime() + ".txt";
		// The file that "../" plus the name would reach, relative to the working directory.
		File outside = new File(new File("").getAbsoluteFile().getParentFile(), name);
		File inside = new File("inside_" + name);
		try {
			Encryption.unzipfile(zip("../" + name, inside.getName()).getPath());
			assertFalse(outside.exists());
			assertTrue(inside.exists());
		} finally {
			// Deletes both files even when an assertion fails, so nothing stays outside the
			// temporary folder.
			outside.delete();
			inside.delete();
		}
	}
}
