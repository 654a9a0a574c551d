/*
 * Holds the decrypted license terms: group id, a millisecond count, last-accessed and expiration
 * dates, product ids and free-form properties. toLicenseString writes six "~"-separated fields,
 * with dates in MMddyyyy form, each product id followed by "#" and each property written as
 * "key#value*", then Base64-encodes the US-ASCII bytes. getInstance takes the ASCII bytes of such
 * a Base64 text, decodes them, and parses the fields back in the same order. One static date
 * format is shared by all instances and used in both directions.
 */
package com.sydador.license;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The LicenseInfo class represents the decrypted information pulled from the encrypted
 * license data.  Manipulation of the data is left up to the LicenseManager class.
 * 
 */
public class LicenseInfo implements Serializable {

	private static final long serialVersionUID = 355909268852100697L;
	private String groupId;
	/**
	 * Carried in the second slot as a decimal long; nothing in this class interprets it. A
	 * non-numeric value escapes getInstance as a NumberFormatException rather than a
	 * LicenseException.
	 */
	private long msValid;
	private Date lastAccessedDate;
	private Date expirationDate;
	private List<String> productIdList;
	private Properties properties;
	/**
	 * Eight digits with no separators: two-digit month, two-digit day, four-digit year.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy");

	/**
	 * @return the groupId
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * @param groupId the groupId to set
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * @return the expirationDate
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * @param expirationDate the expirationDate to set
	 */
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * @return the productIdList
	 */
	public List<String> getProductIdList() {
		// Created on first access, so callers never see null even when getInstance stored the null
		// that parseProductIdList returns for a field with no "#".
		if (productIdList == null) {
			productIdList = new ArrayList<String>();
		}
		return productIdList;
	}

	/**
	 * @param productIdList the productIdList to set
	 */
    @SuppressWarnings("all")
	public void setProductIdList(List<String> productIdList) {
		this.productIdList = productIdList;
	}

	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		// Created on first access because parseProperties returns null for a field with no "*".
		if (properties == null) {
			properties = new Properties();
		}
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "LicenseInfo [groupId=" + groupId + ", expirationDate=" +
            expirationDate + ", productIdList=" + productIdList +
            ", properties=" + properties + "]";
	}

    public Date getLastAccessedDate() {
        return lastAccessedDate;
    }

    public void setLastAccessedDate(Date lastAccessedDate) {
        this.lastAccessedDate = lastAccessedDate;
    }

    public long getMsValid() {
        return msValid;
    }

    public void setMsValid(long msValid) {
        this.msValid = msValid;
    }

    /**
     * Writes each entry as "key#value*", for example {a=1, b=2} as "a#1*b#2*" in the map's
     * iteration order. A null map gives "NULL", which parseProperties reads back as null; an empty
     * map gives an empty field, which the tokenizer in getInstance does not count.
     */
    private String propertiesToString() {
        StringBuilder sb = new StringBuilder("");

        if (properties == null) {
            return "NULL";
        }

        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            sb.append(entry.getKey());
            sb.append("#");
            sb.append(entry.getValue());
            sb.append("*");
        }
        return sb.toString();
    }

    /**
     * "a#1*b#2*" yields {a=1, b=2}. Pieces that do not split into exactly two parts on "#", such
     * as "a" or "a#1#2", are skipped. The inner loop runs at most once, since after two tokens
     * none remain.
     */
    private static Properties parseProperties(String props) {
        Properties newProperties = null;
        if (props.indexOf("*") != -1) {
            StringTokenizer st1 = new StringTokenizer(props, "*");
            newProperties = new Properties();
            
            while (st1.hasMoreTokens()) {
                StringTokenizer st2 = new StringTokenizer(st1.nextToken(), "#");

                while (st2.countTokens() == 2) {
                    newProperties.put(st2.nextToken(), st2.nextToken());
                }
            }
        }
        return newProperties;
    }

    /**
     * Expects productIdList to be set or created by getProductIdList first. Each id is followed by
     * "#", so ["p1", "p2"] becomes "p1#p2#".
     */
    private String productIdListToString() {
        StringBuilder buf = new StringBuilder();

        for (String prod : productIdList) {
            buf.append(prod);
            buf.append("#");
        }

        return buf.toString();
    }

    /**
     * Needs at least one "#": "p1#p2#" gives [p1, p2], while "p1" alone gives null. This matches
     * the writer, which always appends "#" after each id.
     */
    private static List<String> parseProductIdList(String data) {
        List<String> retval = null;

        if (data.indexOf("#") != -1) {
            StringTokenizer tokenizer = new StringTokenizer(data, "#");
            retval = new ArrayList<String>();
            while (tokenizer.hasMoreTokens()) {
                retval.add(tokenizer.nextToken());
            }
        }

        return retval;
    }

    /**
     * Encodes the entire license into a Base64 string
     *
     * @return The Base64 encoded string
     */
	public String toLicenseString() {
        // The field order must match the order getInstance reads. A null date is written as
        // "00000000" so that its slot is never empty.
        StringBuilder buf = new StringBuilder();

		buf.append(getGroupId());
        buf.append("~");
		buf.append(Long.toString(getMsValid()));
        buf.append("~");
        buf.append(lastAccessedDate == null ? "00000000" : dateFormat.format(lastAccessedDate));
        buf.append("~");
		buf.append(expirationDate == null ? "00000000" : dateFormat.format(expirationDate));
        buf.append("~");
		buf.append(this.productIdListToString());
		buf.append("~");
        buf.append(this.propertiesToString());

        String result = null;

        try {
            // On an unsupported charset the stack trace is printed and null is returned.
            result = CryptUtil.encode(buf.toString().getBytes(CryptUtil.CHARSET));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
	
        return result;
	}

	/**
	 * licBytes hold the ASCII text of the Base64 string, not raw field bytes, so there are two
	 * decoding steps: bytes to text, then Base64 to the "~"-joined data.
	 */
	public static LicenseInfo getInstance(byte[] licBytes) {
        String licStr = null;

        try {
            licStr = new String(licBytes, CryptUtil.CHARSET);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        System.out.println("License Info: [" + licStr + "]");

		byte[] decodedBytes = CryptUtil.decode(licStr);
        String data = null;
        try {
            data = new String(decodedBytes, CryptUtil.CHARSET);

            StringTokenizer tokenizer = new StringTokenizer(data, "~");

            // With fewer than six tokens, reading all fields would run past the end, so the input
            // is rejected here.
            if (tokenizer.countTokens() < 6) {
                throw new LicenseException(LicenseError.INVALID_LICENSE);
            }

            LicenseInfo lic = new LicenseInfo();
            lic.setGroupId(tokenizer.nextToken());

            lic.setMsValid(Long.parseLong(tokenizer.nextToken()));
            lic.setLastAccessedDate(parseDate(tokenizer.nextToken()));
            lic.setExpirationDate(parseDate(tokenizer.nextToken()));
            lic.setProductIdList(parseProductIdList(tokenizer.nextToken()));
            lic.setProperties(parseProperties(tokenizer.nextToken()));
            return lic;
        } catch (UnsupportedEncodingException e){
            throw new LicenseException(LicenseError.INVALID_LICENSE, "Unsupported character set: UTF-8");
        } catch (ParseException e) {
            throw new LicenseException(LicenseError.INVALID_LICENSE, "Invalid date");
        }
	}

    /**
     * "00/00/0000" and null give null; any other string is parsed with MMddyyyy, and a
     * ParseException becomes INVALID_LICENSE "Invalid date" in getInstance. The literal comes
     * first in the check, so a null argument does not throw.
     */
    private static Date parseDate(String stringDate) throws ParseException {
        if ("00/00/0000".equals(stringDate) || stringDate == null) {
            return null;
        } else{
            return dateFormat.parse(stringDate);
        }
    }

}
