package com.velnemex.transport;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
* AES Encryption and Decryption 
*/
public class AES {
	
	/**
	* Convert the given byte array into its hex string representation
	*/
	public static String asHex(byte buf[])
	{
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		for (int i = 0; i < buf.length; i++) {
			if ((buf[i] & 0xff) < 0x10)
				strbuf.append("0");

			strbuf.append(Long.toString(buf[i] & 0xff, 16));
		}
    
		return strbuf.toString();
	}

	/**
	* Returns a secret key spec object for the provided byte array
	*/
	public SecretKeySpec LoadKey(byte[] keyBytes) {
		return new SecretKeySpec(keyBytes, "AES");
	}

	/**
	* Returns a secret key spec object for the provided byte array and algorithm
	*/
	public SecretKeySpec LoadKey(byte[] keyBytes, String algorithm) {
		return new SecretKeySpec(keyBytes, algorithm);
	}

	/**
	* Returns a new secret key spec using  128 bit AES algorithm
	*/
	public SecretKeySpec GenerateKey() throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException {
		return GenerateKey(128);
	}

	/**
	* Returns a new secret key spec using AES algorithm with the given keysize 
	*/
	public SecretKeySpec GenerateKey(int keysize) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException {
		return GenerateKey("AES", keysize);
	}

	/**
	* Returns a new secret key spec using the given algorithm with the given keysize 
	*/
	public SecretKeySpec GenerateKey(String algorithm, int keysize) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException {
		KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
		kgen.init(keysize);
		byte[] key = kgen.generateKey().getEncoded();
		return new SecretKeySpec(key, algorithm);
	}

	/**
	* Encrypts the first bytesRead bytes of the given buffer with AES algoritm using the secret key spec provided
	*/
	public byte[] Encrypt(SecretKeySpec skeySpec, byte[] clearText, int bytesRead ) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException, java.security.InvalidAlgorithmParameterException {
		return Encrypt("AES", skeySpec, clearText, bytesRead, null);
	}

	/**
	* Encrypts the given buffer with algoritm, and key spec provided
	*/
	public byte[] Encrypt(String algorithm, SecretKeySpec skeySpec, byte[] clearText) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException, java.security.InvalidAlgorithmParameterException {
		return Encrypt(algorithm, skeySpec, clearText, null);
	}

	/**
	*  Encrypts the first bytesRead bytes of the given buffer with algoritm and key spec
	*/
	public byte[] Encrypt(String algorithm, SecretKeySpec skeySpec, byte[] clearText, int bytesRead) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException, java.security.InvalidAlgorithmParameterException {
		return Encrypt(algorithm, skeySpec, clearText, bytesRead, null);
	}

	/**
	*  Encrypts the first bytesRead bytes of the given buffer with algoritm, key spec and the IV (if not null)
	*/
	public  byte[] Encrypt(String algorithm, SecretKeySpec skeySpec, byte[] clearText, int bytesRead, IvParameterSpec ivSpec) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException, java.security.InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(algorithm);

		if (ivSpec != null)
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
		else
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

		return cipher.doFinal(clearText, 0, bytesRead);
	}

	/**
	* Encrypts the whole given buffer with algoritm, key spec and the IV (if not null)
	*/
	public  byte[] Encrypt(String algorithm, SecretKeySpec skeySpec, byte[] clearText, IvParameterSpec ivSpec) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException, java.security.InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(algorithm);

		if (ivSpec != null)
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
		else
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

		return cipher.doFinal(clearText);
	}

	
	/**
	* Decrypts the given buffer with AES algoritm using the secret key spec provided
	*/
	public  byte[] Decrypt(SecretKeySpec skeySpec, byte[] encrypted) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException, java.security.InvalidAlgorithmParameterException {
		return Decrypt("AES", skeySpec, encrypted, null);
	}

	/**
	*  Decrypts the first bytesRead bytes of the given buffer with algoritm and key spec
	*/
	public  byte[] Decrypt(String algorithm, SecretKeySpec skeySpec, byte[] encrypted, int bytesRead) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException, java.security.InvalidAlgorithmParameterException {
		return Decrypt(algorithm, skeySpec, encrypted, bytesRead, null);
	}

	
	/**
	*  Decrypts the first bytesToRead bytes of the given buffer with algoritm, key spec and the IV (if not null)
	*/
	public  byte[] Decrypt(String algorithm, SecretKeySpec skeySpec, byte[] encrypted, int bytesToRead, IvParameterSpec ivSpec) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException, java.security.InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(algorithm);

		if (ivSpec != null)
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		else
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		return cipher.doFinal(encrypted, 0, bytesToRead);
	}

	/**
	*  Decrypts the given buffer with algoritm, key spec and buffer
	*/
	public  byte[] Decrypt(String algorithm, SecretKeySpec skeySpec, byte[] encrypted) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException, java.security.InvalidAlgorithmParameterException {
		return Decrypt(algorithm, skeySpec, encrypted, null);
	}

	/**
	*  Decrypts the whole given buffer with algoritm, key spec and initialization vector (if not null)
	*/
	public  byte[] Decrypt(String algorithm, SecretKeySpec skeySpec, byte[] encrypted, IvParameterSpec ivSpec) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, java.security.InvalidKeyException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException, java.security.InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(algorithm);

		if (ivSpec != null)
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		else
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		return cipher.doFinal(encrypted);
	}
}
