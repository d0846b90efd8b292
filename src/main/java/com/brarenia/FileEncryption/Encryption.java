/*
 * Command-line tool that packs a file as a zip holding its AES-encrypted content and an
 * RSA-wrapped copy of the AES key, and can unpack such a zip back to the original. For encryption,
 * a FileEncryption instance makes a fresh key and writes "EncryptedkeyFile" and "crpt_"+name into
 * the working directory. zipfile then packs both into enczip/<base>.zip beside the source, and the
 * two temporaries are deleted. For decryption, decryptFile takes the original name from the
 * "crpt_" entry and calls decrypt, which checks both entries and calls unzipfile to extract them
 * into the working directory. decrypt then loads the key and returns a reader, whose text is
 * written beside the zip.
 */
package com.brarenia.FileEncryption;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Encryption {
	
	public static void main(String[] args)
	{
		// At least two arguments are required; any beyond the second are ignored.
		if (args.length > 1) {
			if ("-encrypt".equals(args[0])) {
				Encryption.encrypt(args[1]);
			} else if ("-decrypt".equals(args[0])) {
				Encryption.decryptFile(args[1]);
			} else {
				System.out.println("valid arguments are");
				System.out.println("-encrypt filetoencrypt");
				System.out.println("-decrypt zipfiletodecrypt");
			}
		} else {
		System.out.println("Missing arguments :[-encrypt][-decrypt] filename");
		}
	}
	
	public static void encrypt(String filename)
	{
		try
		{
			File f = new File(filename);
			System.out.println("File path " + f.getAbsolutePath());
			String path = f.getAbsolutePath();
			// Cuts the absolute path at its last separator to get the parent directory, e.g.
			// /home/u/report.txt gives /home/u.
			String filepath = path.substring(0, path.lastIndexOf(File.separator));
			File enczipdir = new File(filepath , "enczip");
			if(!enczipdir.exists()){
				System.out.println("making directory " + enczipdir.getAbsolutePath());
				enczipdir.mkdir();
			} else {
				System.out.println("directory exists " + enczipdir.getAbsolutePath());
			}
			System.out.println("Encrypting " + filename);
			System.out.println("Working directoy " + System.getProperty("user.dir"));
			// These relative names resolve against the working directory, not the source file's
			// directory.
			File keyFile = new File("EncryptedkeyFile");
			FileEncryption fe = new FileEncryption();
			File encFile = new File("crpt_" + f.getName());
			try {
				// makeKey must run first because saveKey and encrypt both use the key it stores;
				// an IOException here is printed and zipping still proceeds.
				fe.makeKey();
				fe.saveKey(keyFile);
				fe.encrypt(f, encFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			zipfile(enczipdir ,f.getName(),encFile,keyFile);
			encFile.delete();
			keyFile.delete();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}
	
	public static void zipfile(File savedir, String oldfilename, File encfile, File keyFile)
	{
		// The regex strips only the last extension: "report.tar.gz" becomes "report.tar.zip", and
		// a name with no dot just gains ".zip".
		String newfilename = oldfilename.replaceFirst("\\.[^.]*$", "") + ".zip";
		FileOutputStream resultstream = null;
		ZipOutputStream zipoutputstream = null;
		FileInputStream filestream = null;
		try {
			File enczipfile = new File(savedir, newfilename);
			resultstream = new FileOutputStream(enczipfile);
			zipoutputstream = new ZipOutputStream(resultstream);
			filestream = new FileInputStream(encfile);
			byte input[] = new byte[1024];
			int count;
			try {
				// The entry keeps the "crpt_" prefix, which decryptFile and decrypt use to find
				// the ciphertext and recover the original name.
				ZipEntry zipentry = new ZipEntry(encfile.getName());
				zipoutputstream.putNextEntry(zipentry);
				while ((count = filestream.read(input)) > 0) {
					zipoutputstream.write(input, 0, count);
				}
				zipoutputstream.closeEntry();
				filestream.close();
				FileInputStream keystream = new FileInputStream(keyFile.getName());
				ZipEntry keyZipEntry = new ZipEntry(keyFile.getName());
				zipoutputstream.putNextEntry(keyZipEntry);
				// setLevel affects entries written after it, so the key entry is stored
				// uncompressed while the ciphertext entry used the default level.
				zipoutputstream.setLevel(Deflater.NO_COMPRESSION);
				while ((count = keystream.read(input)) > 0) {
					zipoutputstream.write(input,0,count);
				}
				zipoutputstream.closeEntry();
				keystream.close();
				// Closing the zip stream writes the central directory and closes resultstream
				// beneath it.
				zipoutputstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void decryptFile(String filename)
	{
		try {
			ZipFile zipfile = new ZipFile(filename);
			String encfilename = "";
			Enumeration<? extends ZipEntry> enumEntries = zipfile.entries();
			while(enumEntries.hasMoreElements())
			{
				ZipEntry zipEntry = enumEntries.nextElement();
				// Takes the first "crpt_" entry; substring(5) drops the five-character prefix, so
				// "crpt_report.txt" gives "report.txt".
				if (zipEntry.getName().startsWith("crpt_")) {
					encfilename = zipEntry.getName().substring(5);
					break;
				}
			}
			File f = new File(filename);
			System.out.println("File path " + f.getAbsolutePath());
			String path = f.getAbsolutePath();
			String filepath = path.substring(0, path.lastIndexOf(File.separator));
			// getName drops any directory part of the entry name so the output lands beside the
			// zip.
			File decryptFile = new File(filepath,new File(encfilename).getName());
			BufferedReader reader = decrypt(filename);
			if(reader != null){
				try {
					// ISO-8859-1 maps each byte to one char and back, so the decrypted bytes pass
					// through the reader and writer unchanged.
					BufferedWriter writer = new BufferedWriter(new FileWriter(decryptFile, StandardCharsets.ISO_8859_1));
					reader.transferTo(writer);
					writer.close();
					reader.close();
					// The extracted temporaries are removed when the JVM exits, not immediately.
					new File("EncryptedkeyFile").deleteOnExit();
					new File("crpt_"+encfilename).deleteOnExit();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e1) {
			System.out.println("File not found");
			e1.printStackTrace();
		}
	}
	
	public static BufferedReader decrypt(String filename)
	{
		String encfilename = "";
		boolean keyExists = false;
		boolean encFileExists = false;
		ZipFile enczipfile;
		try {
			enczipfile = new ZipFile(filename);
			Enumeration<? extends ZipEntry> filelist = enczipfile.entries();
			while(filelist.hasMoreElements())
			{
				ZipEntry zipEntry = filelist.nextElement();
				// Every entry is scanned; if several start with "crpt_", the name kept is that of
				// the last one.
				if (zipEntry.getName().equals("EncryptedkeyFile")) {
					keyExists = true;
				} else if (zipEntry.getName().startsWith("crpt_")) {
					encFileExists = true;
					encfilename = zipEntry.getName();
				}
			}
			if (!encFileExists) {
				System.out.println("Cannot find encrypted File in zipped file");
				return null;
			} else if (!keyExists) {
				System.out.println("Cannot find encrypted Key in zipped file");
				return null;
			} else {
				// Extraction must come first because loadKey and decrypt open the entries by their
				// relative names in the working directory.
				unzipfile(filename);
				File keyfile = new File("EncryptedkeyFile");
				File encfile = new File(encfilename);
				try {
					FileEncryption fileenc = new FileEncryption();
					fileenc.loadKey(keyfile);
					// The returned reader wraps an open file stream, so the caller is responsible
					// for closing it.
					return fileenc.decrypt(encfile);
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					return null;
				}
			}
		} catch (IOException e) {
			System.out.println("Cannot open zip file");
			e.printStackTrace();
			return null;
		}
	}
	
	public static void unzipfile(String filename)
	{
		try {
			ZipFile zipfile = new ZipFile(filename);
			Enumeration<? extends ZipEntry> enumEntries = zipfile.entries();
			// The trailing separator makes the prefix check reject a sibling such as "/work2" when
			// the working directory is "/work".
			String workDir = new File("").getCanonicalPath() + File.separator;
			while(enumEntries.hasMoreElements())
			{
				ZipEntry zipEntry = enumEntries.nextElement();
				// skip entries that would land outside the working directory
				if (!new File(zipEntry.getName()).getCanonicalPath().startsWith(workDir)) {
					continue;
				}
				if (zipEntry.isDirectory()) {
					new File(zipEntry.getName()).mkdir();
					continue;
				} else {
					InputStream stream = zipfile.getInputStream(zipEntry);
					FileOutputStream fos = new FileOutputStream(zipEntry.getName());
					byte[] buffer = new byte[1024];
					int len;
					// read returns -1 only at end of entry, so a zero-length read simply loops
					// again.
					while((len = stream.read(buffer)) >= 0) {
						fos.write(buffer, 0, len);
					}
					fos.close();
					continue;
				}
			}
			zipfile.close();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}
}
