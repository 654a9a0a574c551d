/*
 * Turns an encrypted License into readable LicenseInfo and checks it. Each constructor obtains a
 * License from a string, a file (or the classpath resource "/license.dat" when that file is
 * missing), or a stream, then calls loadLicenseInfo. That method clones the License, decrypts the
 * password-protected RSA private key using the group id as password with the license's own salt
 * and iteration count, RSA-decrypts the Base64 payload block by block, and parses the result.
 * isLicenseValid then checks the system clock, the expiration date and the product id against that
 * result.
 */
package com.sydador.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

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
 * This class is responsible for reading and decrypting license information.
 * 
 */
public class LicenseManager {

	private License license;
	/**
	 * Null until loadLicenseInfo succeeds; once set, later loadLicenseInfo calls do nothing, so
	 * each manager loads only once.
	 */
	private LicenseInfo licenseInfo;
    private File licenseFile;

    public LicenseManager(String licenseStr) throws LicenseException {
        license = License.getInstance(licenseStr);
        loadLicenseInfo(license);
    }

    public LicenseManager(File licenseFile) throws LicenseException {
        this.licenseFile = licenseFile;
        try {
            if (this.licenseFile.exists()) {
                loadLicenseInfo(CryptUtil.readLicense(new FileInputStream(licenseFile)));
            } else {
                // The classpath resource is the fallback only when the file does not exist.
                loadLicenseInfo(CryptUtil.readLicense(LicenseManager.class.getResourceAsStream("/license.dat")));
            }
        } catch (IOException e) {
            // IO failures are reported as READ_ERROR with the IO message appended.
            throw new LicenseException(LicenseError.READ_ERROR, e.getMessage());
        } catch (ClassNotFoundException e) {
            throw new LicenseException(LicenseError.INVALID_LICENSE);
        }
    }

    public LicenseManager(InputStream in) throws LicenseException {
        try {
            loadLicenseInfo(CryptUtil.readLicense(in));
        } catch (Exception e) {
            e.printStackTrace();
            throw new LicenseException(LicenseError.INVALID_LICENSE);
        }
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    public int getDaysUntilExpiration() {
        // Whole days, truncated toward zero: 36 hours left is 129,600,000 ms / 86,400,000, which
        // is 1.5 and becomes 1; 12 hours past expiry is -0.5 and becomes 0.
        return (int) ( ( licenseInfo.getExpirationDate().getTime() - System.currentTimeMillis() ) / 1000 / 60 / 60 / 24 );
    }

	/**
	 * Returns true or throws; no path returns false. The clock check runs before the last-accessed
	 * date is updated, then expiration is checked, then the product id.
	 */
	public boolean isLicenseValid(String productKey) throws LicenseException {
        Date now = new Date();

        if (licenseInfo != null) {
            System.out.println(licenseInfo.toString());
            Date lastAccessed = licenseInfo.getLastAccessedDate();

            if (lastAccessed != null) {
                // A current time earlier than the recorded last access means the clock was set
                // back, and the check fails.
                if (now.before(lastAccessed)) {
                    throw new LicenseException(LicenseError.DATE_VALIDATION_ERROR);
                }
            }

            // Updated only on this LicenseInfo object, so later calls on the same manager compare
            // against this time.
            licenseInfo.setLastAccessedDate(now);

            // The license stays valid up to and including the exact expiration instant.
            if (!new Date().after(licenseInfo.getExpirationDate())) {
                // An exact, case-sensitive match against the decrypted product id list.
                if (licenseInfo.getProductIdList().contains(productKey)) {
                    return true;
                } else {
                    throw new LicenseException(LicenseError.UNAUTHORIZED_PRODUCT_ID);
                }
            } else {
                throw new LicenseException(LicenseError.EXPIRED_LICENSE);
            }

        } else {
            throw new LicenseException(LicenseError.INVALID_LICENSE);
        }
	}

	/**
	 * Reads and decrypts the license information.
	 * @param license The license object containing the encrypted license data
	 * @throws LicenseException If the data cannot be decrypted or read
	 */
	private void loadLicenseInfo(License license) {
		if (licenseInfo == null) {
            try {
                // The clone stores its own copy, so later setter calls on the caller's License do
                // not change it.
                this.license = license.clone();

                byte[] decryptedPrivate = decryptPrivateKey(this.license);
                PKCS8EncodedKeySpec pkcs8Spec = new PKCS8EncodedKeySpec(decryptedPrivate);
                PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(pkcs8Spec);
	
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] licenseData = CryptUtil.decode(this.license.getLicense());
                // 128 bytes is one RSA block for the 1024-bit keys that CryptUtil.generateRSAKeys
                // makes, and matches the 128-byte output blocks CryptUtil.encryptRsa writes; each
                // block decrypts to at most 117 bytes.
                int olen = 128;
                // Sized to the ciphertext, which is larger than the plaintext. buf.array() returns
                // the whole array, so zero bytes past the decrypted data reach
                // LicenseInfo.getInstance; two blocks (256 bytes) carry at most 234 bytes of
                // plaintext, which leaves at least 22 zero bytes.
                ByteBuffer buf = ByteBuffer.allocate(licenseData.length);
                int start = 0;
                while (start < licenseData.length) {
                    int len = Math.min(licenseData.length - start, olen);
                    buf.put(cipher.doFinal(licenseData, start, len));
                    start += len;
                }
	
                licenseInfo = LicenseInfo.getInstance(buf.array());
            } catch (Exception e) {
                e.printStackTrace();
                throw new LicenseException(LicenseError.INVALID_LICENSE, e.getMessage());
            }
		}
	}

	/**
	 * Decrypts the private key bytes used to decrypt the license information
	 * @param licenseObj
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws IOException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	private byte[] decryptPrivateKey(License licenseObj) throws NoSuchAlgorithmException,
			InvalidKeySpecException, IOException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		// Reverses CryptUtil.encryptKey. Only the encrypted bytes are taken from the
		// EncryptedPrivateKeyInfo; the salt and iteration count come from the License fields, not
		// from the parameters stored inside it.
		byte[] encodedPk1 = CryptUtil.decode(licenseObj.getPrivateKey());

		if (encodedPk1 == null) {
			throw new LicenseException(LicenseError.INVALID_LICENSE, "Missing PK-1");
		}

		EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(encodedPk1);
		byte[] encryptedPrivateKey = epki.getEncryptedData();

        String algorithm = "PBEWithMD5AndDES";
		PBEParameterSpec paramSpec = new PBEParameterSpec(CryptUtil.decode(licenseObj.getSalt()), licenseObj.getInterations());
		// The group id is the password, so it must equal the password that was used to encrypt the
		// key.
		PBEKeySpec keySpec = new PBEKeySpec(licenseObj.getGroupId().toCharArray());
		SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);
		SecretKey pbeKey = keyFac.generateSecret(keySpec);

		Cipher pbeCipher = Cipher.getInstance(algorithm);
		pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, paramSpec);
		
		return pbeCipher.doFinal(encryptedPrivateKey);
	}
	
	public static void main(String[] args) {
		// args[0] is the license file path; the group, product ids and expiration are printed,
		// with the expiration as MM/dd/yyyy.
		LicenseManager lMgr = new LicenseManager(new File(args[0]));
		
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

		System.out.printf("Group[%s] Products[%s] Expiration[%s]",lMgr.licenseInfo.getGroupId(),
                Arrays.toString(lMgr.licenseInfo.getProductIdList().toArray()),
                sdf.format(lMgr.licenseInfo.getExpirationDate()));
	}
}
