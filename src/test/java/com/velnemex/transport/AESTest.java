package com.velnemex.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AESTest
{
  private static final String CBC = "AES/CBC/PKCS5Padding";
  private final AES aes = new AES();
  private final IvParameterSpec iv = new IvParameterSpec(new byte[16]);
  private final byte[] clear = "Some data that spans more than one AES block.".getBytes(StandardCharsets.UTF_8);

  @Test
  public void encryptThenDecryptGivesTheInputBack() throws Exception
  {
    SecretKeySpec key = aes.GenerateKey();
    byte[] encrypted = aes.Encrypt(CBC, key, clear, clear.length, iv);
    assertArrayEquals(clear, aes.Decrypt(CBC, key, encrypted, encrypted.length, iv));
  }

  @Test
  public void asHexPadsEachByteToTwoDigits()
  {
    assertEquals("00010fff7f80", AES.asHex(new byte[] { 0, 1, 15, -1, 127, -128 }));
  }

  @Test(expected = GeneralSecurityException.class)
  public void decryptingWithAnotherKeyFails() throws Exception
  {
    // fixed keys: with random ones the wrong key would give valid padding about once in 256 runs
    byte[] encrypted = aes.Encrypt(CBC, aes.LoadKey(new byte[16]), clear, clear.length, iv);
    aes.Decrypt(CBC, aes.LoadKey("another 16B key!".getBytes(StandardCharsets.UTF_8)), encrypted, encrypted.length, iv);
  }
}
