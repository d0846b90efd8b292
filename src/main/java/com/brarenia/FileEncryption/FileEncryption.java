/*
 * Hybrid file encryption: one AES key, held as raw bytes and as a cipher spec, encrypts file
 * contents, and an RSA key pair wraps that AES key for storage. makeKey creates the key; the
 * loadKey overloads recover it by RSA-decrypting a key file. One loadKey reads the private key
 * from a file, the other from the classpath resource "private.der". saveKey writes the
 * RSA-encrypted key using a public key from a file or from "public.der". A key must be set by
 * makeKey or loadKey before saveKey, encrypt or decrypt is called. Each call re-initialises the
 * shared cipher objects.
 */
package com.brarenia.FileEncryption;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class FileEncryption {

	/**
	 * 256 bits; the load methods read back 256/8 = 32 key bytes.
	 */
	public static final int AES_Key_Size = 256; 
	/**
	 * Both ciphers are instance state re-initialised by each call, so one instance should not be
	 * used by several threads at once.
	 */
	Cipher pkCipher, aesCipher;
	/**
	 * Raw key bytes that saveKey wraps; aeskeySpec wraps the same bytes for the AES cipher.
	 */
	byte[] aesKey;
	SecretKeySpec aeskeySpec;
	
	
	public FileEncryption() throws GeneralSecurityException {
		// Transformations given without mode or padding get the provider's defaults.
		pkCipher = Cipher.getInstance("RSA");  //initialize the RSA cipher
		aesCipher = Cipher.getInstance("AES"); //initialize the AES cipher
	}

	// generates an AES key
	public void makeKey() throws NoSuchAlgorithmException{
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(AES_Key_Size);
		SecretKey key = kgen.generateKey();
		aesKey = key.getEncoded();
		aeskeySpec = new SecretKeySpec(aesKey, "AES");
	}
	
	//loads encoded AES key from disk, and decrypts it using the private key
	public void loadKey(File keyFile, File pvtkeyFile) throws GeneralSecurityException, IOException{
		// The whole private-key file is read into a buffer sized from its length cast to int.
		byte[] keyData = new byte[(int) pvtkeyFile.length()];
		FileInputStream fis = new FileInputStream(pvtkeyFile);
		fis.read(keyData);
		// The private key is expected as PKCS#8 DER bytes.
		PKCS8EncodedKeySpec privPKCS8 = new PKCS8EncodedKeySpec(keyData);
		KeyFactory pvtkeyFactory = KeyFactory.getInstance("RSA");
		PrivateKey pvtKey = pvtkeyFactory.generatePrivate(privPKCS8);
		pkCipher.init(Cipher.DECRYPT_MODE, pvtKey);
		// Sized to 32 bytes, the length makeKey produces for a 256-bit key.
		aesKey = new byte[AES_Key_Size/8];
		CipherInputStream cipherIn = new CipherInputStream(new FileInputStream(keyFile),pkCipher);
		cipherIn.read(aesKey);
		aeskeySpec = new SecretKeySpec(aesKey, "AES");
	}
	
	public void loadKey(File keyFile) throws GeneralSecurityException, IOException{
		// The private key comes from the classpath rather than a file path.
		InputStream keyFileResource = FileEncryption.class.getClassLoader().getResourceAsStream("private.der");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while(keyFileResource.available() > 0) {
			bos.write(keyFileResource.read());
		}
		byte[] keyData = bos.toByteArray();
		keyFileResource.read(keyData);
		PKCS8EncodedKeySpec privPKCS8 = new PKCS8EncodedKeySpec(keyData);
		KeyFactory pvtkeyFactory = KeyFactory.getInstance("RSA");
		PrivateKey pvtKey = pvtkeyFactory.generatePrivate(privPKCS8);
		pkCipher.init(Cipher.DECRYPT_MODE, pvtKey);
		aesKey = new byte[AES_Key_Size/8];
		CipherInputStream cipherIn = new CipherInputStream(new FileInputStream(keyFile),pkCipher);
		cipherIn.read(aesKey);
		aeskeySpec = new SecretKeySpec(aesKey, "AES");
	}
	
	public void saveKey(File outFile, File pubkeyFile) throws IOException, GeneralSecurityException {
		// The public key file is expected as X.509 DER bytes.
		byte[] keyData = new byte[(int) pubkeyFile.length()];
		FileInputStream pubKeyIn = new FileInputStream(pubkeyFile);
		pubKeyIn.read(keyData);
		KeyFactory pubKeyFactory = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec pubkeySpec = new X509EncodedKeySpec(keyData);
		PublicKey pubKey = pubKeyFactory.generatePublic(pubkeySpec);
		pkCipher.init(Cipher.ENCRYPT_MODE, pubKey);
		// The RSA output is produced only when the stream is closed, so close is required before
		// the key file is complete.
		CipherOutputStream cOut = new CipherOutputStream(new FileOutputStream(outFile),pkCipher);
		cOut.write(aesKey);
		cOut.close();
	}
	
	public void saveKey(File outFile) throws IOException, GeneralSecurityException {
		InputStream pubKeyIn = FileEncryption.class.getClassLoader().getResourceAsStream("public.der");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count = 0;
		// Copies the classpath resource in 1024-byte chunks until read reports no more data.
		while((count = pubKeyIn.read(buffer)) > 0)
		{
			bos.write(buffer, 0, count);
		}
		byte[] keyData = bos.toByteArray();
		X509EncodedKeySpec pubkeySpec = new X509EncodedKeySpec(keyData);
		KeyFactory pubKeyFactory = KeyFactory.getInstance("RSA");
		PublicKey pubKey = pubKeyFactory.generatePublic(pubkeySpec);
		pkCipher.init(Cipher.ENCRYPT_MODE, pubKey);
		CipherOutputStream cOut = new CipherOutputStream(new FileOutputStream(outFile),pkCipher);
		cOut.write(aesKey);
		cOut.flush();
		cOut.close();
	}
	
	//Encrypts the given file, result is written to outFile;
	public void encrypt(File inFile, File outFile) throws IOException, InvalidKeyException{

		// The cipher is re-initialised with the current key each time, so a prior decrypt call
		// does not affect this one.
		aesCipher.init(Cipher.ENCRYPT_MODE,aeskeySpec);
		FileInputStream fIn = new FileInputStream(inFile);
		//Get an output stream to write data to the given output file.
		CipherOutputStream cOut = new CipherOutputStream(new FileOutputStream(outFile),aesCipher);
		copy(fIn,cOut); //stream from input file to encrypted output
		// Closing writes the final padded AES block; without it the ciphertext would be truncated.
		cOut.close();
	}
	
	//Decrypts inFile to produce plaintext outFile
	public void decrypt(File inFile, File outFile) throws IOException, InvalidKeyException{
		aesCipher.init(Cipher.DECRYPT_MODE, aeskeySpec);
		CipherInputStream cIn = new CipherInputStream(new FileInputStream(inFile), aesCipher);
		FileOutputStream fOut = new FileOutputStream(outFile);
		copy(cIn,fOut); //stream from encrypted input to output file
		cIn.close();
		fOut.close();
	}
	
	public BufferedReader decrypt(File inFile) throws IOException, InvalidKeyException
	{
		aesCipher.init(Cipher.DECRYPT_MODE, aeskeySpec);
		CipherInputStream cIn = new CipherInputStream(new FileInputStream(inFile), aesCipher);
		// Decryption happens lazily as the caller reads; ISO-8859-1 turns each plaintext byte into
		// exactly one char.
		return new BufferedReader(new InputStreamReader(cIn, StandardCharsets.ISO_8859_1));
	}
	
	private void copy(InputStream in, OutputStream out) throws IOException {
		byte [] smallBuf = new byte[1024];
		int sizeRead = -1;
		// Loops until read returns -1, writing only the bytes actually read into the buffer.
		while ((sizeRead = in.read(smallBuf)) != -1){
			out.write(smallBuf, 0, sizeRead); //copy to output file
		}
	}
}
