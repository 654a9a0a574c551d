package com.sydador.license;

import com.sydador.utils.Base64Util;
import com.sydador.utils.IOUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * <p/>
 * The CryptUtil class provides cryptographic utility functions
 * 
 */

public abstract class CryptUtil {

	/**
	 * Every conversion between license text and bytes uses this charset. The text is Base64 plus
	 * '~' separators, so it stays within ASCII, and US-ASCII is a charset every Java platform must
	 * support.
	 */
	public static final String CHARSET = "US-ASCII";

	/**
	 * Generates a 1024 bit RSA KeyPair
	 * @throws NoSuchAlgorithmException
	 */
	public static KeyPair generateRSAKeys() throws NoSuchAlgorithmException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit modulus gives 128-byte RSA blocks. encryptRsa and
		// LicenseManager.loadLicenseInfo both hard-code that block size, so changing the key size
		// means changing both.
		keyGen.initialize(1024);
		return keyGen.genKeyPair();
	}

	/**
	 * Converts a Base64 encoded string to an unencoded byte array
	 * @param encoded The Base64 encoded string
	 * @return The byte data
	 */
	public static byte[] decode(String encoded) {
		return Base64Util.decode(encoded);
	}

	/**
	 * Converts a byte array to a Base64 encoded string
	 * @param data The byte data
	 * @return The Base64 encoded string
	 */
	public static String encode(byte[] data) {
		return Base64Util.encode(data);
	}

	/**
	 * Encrypts a buffer of data using a password.  The encryption method used
	 * is PBEWithMD5AndDES
	 * @param key
	 * @param salt
	 * @param iterations
	 * @param passwd
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidParameterSpecException
	 * @throws IOException
	 */
	public static byte[] encryptKey(byte[] key, byte[] salt, int iterations,
			char[] passwd) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidParameterSpecException, IOException {

        // Must match the algorithm in LicenseManager.decryptPrivateKey, which rebuilds the key
        // from the same salt, iteration count and password.
        String algorithm = "PBEWithMD5AndDES";
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterations);
		PBEKeySpec keySpec = new PBEKeySpec(passwd);
		SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);
		SecretKey pbeKey = keyFac.generateSecret(keySpec);

		Cipher pbeCipher = Cipher.getInstance(algorithm);
		pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeSpec);
		byte[] encrypted = pbeCipher.doFinal(key);

		// The PBE parameters are stored with the ciphertext so the result is a DER-encoded
		// EncryptedPrivateKeyInfo, which LicenseManager parses back with the same class.
		AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm);
		params.init(pbeSpec);
		EncryptedPrivateKeyInfo epinfo = new EncryptedPrivateKeyInfo(params,
				encrypted);

		return epinfo.getEncoded();
	}

	/**
	 * Encrypts a buffer of data using a public key.  The encrypt method uses
	 * the RSA/ECB/PKCS1Padding algorithm
	 * @param data
	 * @param pubKeyBytes
	 * @throws LicenseException
	 */
	public static byte[] encryptRsa(byte[] data, byte[] pubKeyBytes) throws LicenseException {
		byte[] result = null;

		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			PublicKey rsaPubKey = getPublicKey(pubKeyBytes, "RSA");
			cipher.init(Cipher.ENCRYPT_MODE, rsaPubKey);
			// PKCS#1 v1.5 padding needs at least 11 bytes, so a 128-byte key encrypts at most 117
			// bytes per block. For example, 300 input bytes make 3 blocks and a 384-byte result.
			// Empty input gives an empty array.
			int ilen = 117;
			// each input block of up to 117 bytes is sized as a 128 byte output block
			ByteBuffer buf = ByteBuffer.allocate((int) (Math.ceil(data.length
					/ (double) ilen) * 128.0));

			int start = 0;
			while (start < data.length) {
				int len = Math.min(data.length - start, ilen);
				// Each doFinal is one independent RSA operation. The cipher resets after doFinal,
				// so the same instance serves every block.
				byte[] enc = cipher.doFinal(data, start, len);
				buf.put(enc);
				start += len;
			}
			result = buf.array();
		} catch (Exception ex) {
			// Every failure is reported as READ_ERROR, including bad key bytes and a block that
			// overflows the buffer. The original exception is not attached.
			throw new LicenseException(LicenseError.READ_ERROR, "Failed to encrypt data");
		}

		return result;
	}

	/**
	 * Builds a public key from its X.509 encoded bytes.
	 * @param keyBytes
	 * @param algo
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
    public static PublicKey getPublicKey(byte[] keyBytes, String algo)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		// keyBytes must be an X.509 SubjectPublicKeyInfo encoding, the form PublicKey.getEncoded()
		// returns.
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance(algo);
		return kf.generatePublic(spec);
	}

	/**
	 * Writes the provided bytes to the specified file.
	 * @param bytes The data to be written.
	 * @param file The File to contain the data.
	 * @throws IOException If writing the data fails.
	 */
	public static void writeToFile(byte[] bytes, File file) throws IOException {
        boolean success = true;
        // getParentFile is null for a bare file name, and then no directories are created.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // An existing file is kept and then truncated by FileOutputStream, so its old content is
        // replaced.
        if (!file.exists()) {
            success = file.createNewFile();
        }

        if (success) {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            fos.close();
        } else {
            throw new IOException("Unable to create new file " + file.getAbsolutePath());
        }
	}

	/**
	 * Reads the content of the provided File and returns the bytes.
	 * @param file The File containing the data.
	 * @return The bytes of the file.
	 * @throws IOException If reading the data fails.
	 */
	public static byte[] readFromFile(File file) throws IOException {
		// The array is sized from the file length before reading. If the file shrinks in between,
		// readFully throws EOFException.
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream fis = new FileInputStream(file);
		DataInputStream dis = new DataInputStream(fis);
		dis.readFully(bytes);
		fis.close();
		dis.close();
		return bytes;
	}

	/**
	 * Reads a license string from the stream and closes it.
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static License readLicense(InputStream in) throws IOException, ClassNotFoundException {

		// Expects the whole stream to be the Base64 text from License.toLicenseString.
		String data = IOUtils.toString(in);
		IOUtils.closeQuietly(in);
		return License.getInstance(data);
	}
}
