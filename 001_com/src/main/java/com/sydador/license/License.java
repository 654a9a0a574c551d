/*
 * Holds the outer license record: group id, iteration count, Base64 encrypted license payload,
 * encrypted private key, public key and salt, all kept as text. toLicenseString joins the six
 * fields with "~" in a fixed order, takes the US-ASCII bytes and Base64-encodes them, and
 * getInstance reverses those steps. LicenseManager reads the group id, salt and iteration count
 * back out of this record as the password-based parameters that unlock the private key, and uses
 * that key to decrypt the license payload.
 */
package com.sydador.license;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * The License class represents the license definition.  Manipulation of the
 * captured data is left up to the LicenseManager class.
 * 
 */
public class License implements Cloneable {
	/**
	 * Fields must not contain "~" and must not be empty, because StringTokenizer in getInstance
	 * splits on "~" and skips empty tokens, which would shift every later field by one.
	 */
	private String groupId;
	private String license;
	private String publicKey;
	private String privateKey;
	private String salt;
	/**
	 * Stored in the second "~" slot as decimal text; a non-numeric value there makes getInstance
	 * throw INVALID_LICENSE.
	 */
	private int iterations;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public int getInterations() {
		return iterations;
	}

	public void setInterations(int interations) {
		this.iterations = interations;
	}
	
	/**
	 * Encodes the entire license object into a Base64 encoded string.
	 * @return The Base64 encoded String which represents the entire license.
	 */
	public String toLicenseString() {
        // The order groupId, iterations, license, privateKey, publicKey, salt must match the order
        // getInstance reads; a null field is appended as the text "null".
        StringBuilder buf = new StringBuilder();
		buf.append(this.getGroupId());
        buf.append("~");
		buf.append(this.getInterations());
        buf.append("~");
		buf.append(this.getLicense());
        buf.append("~");
		buf.append(this.getPrivateKey());
        buf.append("~");
		buf.append(this.getPublicKey());

		buf.append("~");
		buf.append(this.getSalt());

		byte[] data = null;

		try {
			// US-ASCII bytes keep the Base64 payload one byte per character; any non-ASCII
			// character is replaced by the charset's replacement byte rather than failing.
			data = buf.toString().getBytes(CryptUtil.CHARSET);
		}
		catch (UnsupportedEncodingException e) {
			throw new LicenseException(LicenseError.INVALID_LICENSE, "Unsupported character set: UTF-8");
		}

		return CryptUtil.encode(data);
	}

	/**
	 * Needs at least six "~"-separated tokens after Base64 decoding; any tokens past the sixth are
	 * ignored, so "g~20~L~P~K~S~extra" still loads with salt "S".
	 */
	public static License getInstance(String licStr) {
		byte[] decodedBytes = CryptUtil.decode(licStr);
		String data = null;
        try {
            data = new String (decodedBytes, CryptUtil.CHARSET);
		    StringTokenizer tokenizer = new StringTokenizer(data, "~");

            if (tokenizer.countTokens() < 6) {
                throw new LicenseException(LicenseError.INVALID_LICENSE);
            } 

			License lic = new License();
			lic.setGroupId(tokenizer.nextToken());

            try {
                lic.setInterations(Integer.parseInt(tokenizer.nextToken()));
            } catch(NumberFormatException e) {
                throw new LicenseException(LicenseError.INVALID_LICENSE);
            }

			lic.setLicense(tokenizer.nextToken());
			lic.setPrivateKey(tokenizer.nextToken());
			lic.setPublicKey(tokenizer.nextToken());
			lic.setSalt(tokenizer.nextToken());

			return lic;
        } catch (UnsupportedEncodingException e){
			throw new LicenseException(LicenseError.INVALID_LICENSE, "Unsupported character set: US-ASCII");
        }
	}
	
	/**
	 * A shallow copy is enough because every field is an immutable String or an int. The catch
	 * cannot be reached, since this class implements Cloneable.
	 */
	public License clone() {
		try {
			return (License)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("License [\n\t");
		sb.append("groupId=");
		sb.append(groupId);
		sb.append("\n\t");
		sb.append("license=");
		sb.append(license);
		sb.append("\n\t");
		sb.append("publicKey=");
		sb.append(publicKey);
		sb.append("\n\t");
		sb.append("privateKey=");
		sb.append(privateKey);
		sb.append("\n\t");
		sb.append("salt=");
		sb.append(salt);
		sb.append("\n\t");
		sb.append("interations=");
		sb.append(iterations);
		sb.append("\n");
		sb.append("]");
		
		return sb.toString();
	}
}
