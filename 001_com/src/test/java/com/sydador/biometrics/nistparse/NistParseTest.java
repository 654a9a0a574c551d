/*
 * Builds ANSI/NIST-ITL transactions byte by byte and checks that NistParse reads them, writes them
 * back unchanged, recomputes LEN and CNT after edits, answers compliance lookups by TOT and
 * refuses broken input. tagged and binary each make one record, transaction puts a Type-1 record
 * whose CNT lists the other records before them, and concat lays records end to end. The WSQ image
 * is encoded once and kept in a static field, so every transaction in a run carries identical
 * Type-4 bytes and round-trip comparisons can be exact.
 */
package com.sydador.biometrics.nistparse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydador.biometrics.nistparse.compliance.NistCompliance;
import com.sydador.biometrics.nistparse.compliance.NistFieldRequirement;
import com.sydador.biometrics.nistparse.compliance.NistItemRequirement;
import com.sydador.biometrics.nistparse.compliance.NistTransactionType;
import com.sydador.biometrics.vectorparse.EBTSVectorDecoderTest;
import com.sydador.biometrics.wsqparse.RawImage;
import com.sydador.biometrics.wsqparse.WsqEncoderJava;
import com.sydador.image.utils.ImageFormat;
import com.sydador.image.utils.PortableBufferedImage;
import com.sydador.image.utils.PortableImage;
import com.sydador.image.utils.PortableImageFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

public class NistParseTest {

  /**
   * US (0x1F) divides the items of a subfield and RS (0x1E) divides subfields, as in field 20 of
   * the Type-2 record and in the CNT that transaction builds.
   */
  static final char US = 0x1F;
  static final char RS = 0x1E;

  /** A tagged record: field numbers and values (String or byte[]), LEN (field 1) computed. */
  static byte[] tagged(int type, Object... fields) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Every field, including the first one after LEN, starts with GS (0x1D), and FS (0x1C) ends
    // the record. Strings go in as UTF-8, so a non-ASCII value counts its bytes, not its
    // characters.
    for (int i = 0; i < fields.length; i += 2) {
      body.write(0x1D);
      // The field number is padded to three digits, so field 18 of Type-2 becomes "2.018:" and
      // field 999 of Type-14 becomes "14.999:".
      String tag = String.format("%d.%03d:", type, (Integer) fields[i]);
      body.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
      Object value = fields[i + 1];
      body.writeBytes(value instanceof byte[] ? (byte[]) value : ((String) value).getBytes(StandardCharsets.UTF_8));
    }
    body.write(0x1C);
    String head = String.format("%d.001:", type);
    // LEN counts its own digits, so its value is found as a fixed point. With base 98 the loop
    // tries 99, then 100 (98 + 2), then 101 (98 + 3), and stops because 101 has three digits.
    int base = head.length() + body.size();
    int length = base + 1;
    while (length != base + String.valueOf(length).length()) {
      length = base + String.valueOf(length).length();
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes((head + length).getBytes(StandardCharsets.US_ASCII));
    out.writeBytes(body.toByteArray());
    return out.toByteArray();
  }

  /** A binary record: LEN (4 bytes) then the given header bytes after it, then the data. */
  static byte[] binary(int[] header, int[] sizes, byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The total is LEN's own 4 bytes, the header sizes and the data. Only the low two bytes are
    // written and the top two stay zero, so a record built here must stay under 65536 bytes.
    int length = 4 + data.length;
    for (int size : sizes) {
      length += size;
    }
    out.writeBytes(new byte[] {0, 0, (byte) (length >> 8), (byte) length});
    for (int i = 0; i < header.length; i++) {
      // A 2-byte value is written high byte first. out.write keeps only the low 8 bits of its int,
      // so a 1-byte slot holds values up to 255.
      if (sizes[i] == 2) {
        out.write(header[i] >> 8);
      }
      out.write(header[i]);
    }
    out.writeBytes(data);
    return out.toByteArray();
  }

  static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.writeBytes(part);
    }
    return out.toByteArray();
  }

  static final int W = 96;
  static final int H = 100;

  static byte[] fingerprint() {
    byte[] pixels = new byte[W * H];
    // A sine pattern running across and down the rows gives ridge-like grey values from 28 to 228,
    // which fit in one unsigned byte, for the WSQ encoder to work on.
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = (byte) (128 + 100 * Math.sin((i % W) / 2.0 + (i / W) / 5.0));
    }
    return pixels;
  }

  /** Raw image bytes that hold every separator byte. */
  static byte[] rawWithSeparators() {
    byte[] pixels = new byte[20 * 10];
    // The bytes cycle through 28 to 31, which are FS, GS, RS and US, so reading back field 999
    // whole shows that image data holding every separator survives parsing.
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = (byte) (28 + i % 4);
    }
    return pixels;
  }

  static byte[] wsq;

  static byte[] transaction(String tot, int... recordTypes) throws Exception {
    // Encoded on first use and then reused, so every transaction shares the same WSQ bytes.
    if (wsq == null) {
      wsq = WsqEncoderJava.getInstance().encode(new RawImage(fingerprint(), W, H, 500));
    }
    // CNT's first subfield holds "1" and the count of the other records, and each record then adds
    // its type and IDC. Every record built here has IDC 1, so this is the same CNT that write
    // rebuilds, which lets the output match byte for byte.
    StringBuilder cnt = new StringBuilder("1" + US + recordTypes.length);
    ByteArrayOutputStream rest = new ByteArrayOutputStream();
    for (int type : recordTypes) {
      cnt.append(RS).append(type).append(US).append('1');
      switch (type) {
        case 2:
          rest.writeBytes(tagged(2, 2, "1", 18, "DOE,JOHN", 20, "A" + US + "B" + RS + "C"));
          break;
        case 4:
          // The header bytes after LEN are IDC 1, IMP 0, FGP 2 followed by five unused positions
          // of 255, ISR 0, HLL W and VLL H as 2 bytes each, and GCA 1. That makes 14 header bytes
          // before the WSQ data.
          rest.writeBytes(binary(new int[] {1, 0, 2, 255, 255, 255, 255, 255, 0, W, H, 1}, new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1}, wsq));
          break;
        case 8:
          // The Type-8 header is IDC 1, SIG 0, SRT 2 (the vector form that EBTSVectorDecoder
          // reads), ISR 0, then HLL and VLL 0, followed by the signature points.
          rest.writeBytes(binary(new int[] {1, 0, 2, 0, 0, 0}, new int[] {1, 1, 1, 1, 2, 2}, EBTSVectorDecoderTest.signaturePoints()));
          break;
        case 14:
          // Fields 6 and 7 give 20 and 10, the size of the 200-byte raw image in field 999.
          rest.writeBytes(tagged(14, 2, "1", 6, "20", 7, "10", 11, "NONE", 999, rawWithSeparators()));
          break;
        default:
          rest.writeBytes(tagged(type, 2, "1"));
      }
    }
    return concat(tagged(1, 2, "0500", 3, cnt.toString(), 4, tot), rest.toByteArray());
  }

  @Test
  public void readsRecordsFieldsAndItems() throws Exception {
    // Goes through a temporary file, so the File constructor and its stream reading are covered
    // too.
    File file = File.createTempFile("transaction", ".eft");
    try {
      Files.write(file.toPath(), transaction("CAR", 2, 4, 14, 8));
      NistParse parse = new NistParse(file);
      assertEquals("CAR", parse.getTot());
      NistRecord type2 = parse.getRecord(2, 1);
      assertEquals("DOE,JOHN", type2.getItemValue(18, 1, 1));
      // Field 20 was written as A US B RS C: item 2 of subfield 1 is B, and subfield 2 holds C
      // alone.
      assertEquals("B", type2.getItemValue(20, 1, 2));
      assertEquals("C", type2.getField(20).getItemValue(2, 1));
      NistRecord type4 = parse.getRecord(4, 1);
      assertEquals(String.valueOf(W), type4.getItemValue(6, 1, 1));
      assertEquals(1, type4.getField(4).getNumSubfields()); // the unused FGP positions (255) are left out
      assertEquals(ImageFormat.WSQ, type4.getImageType());
      assertArrayEquals(wsq, type4.getImageData());
      assertEquals(W, type4.getPortableImage().getWidth());
      NistRecord type14 = parse.getRecord(14, 1);
      assertArrayEquals(rawWithSeparators(), type14.getItemRawValue(999, 1, 1));
      assertArrayEquals(rawWithSeparators(), type14.getPortableImage().getData());
      assertArrayEquals(EBTSVectorDecoderTest.signaturePoints(), parse.getRecord(8, 1).getImageData());
      assertEquals(1, type14.getRecordIndex());
      // Type-14 counts as an image record and the binary Type-4 does not, matching the 10 and 13
      // to 17 that NistParse.isImageRecord accepts.
      assertTrue(type14.isImageRecord());
      assertFalse(type4.isImageRecord());
    } finally {
      file.delete();
    }
  }

  @Test
  public void writesTheSameBytesBack() throws Exception {
    // A second Type-4 record checks that repeated record types keep their order and their bytes.
    byte[] data = transaction("CAR", 2, 4, 14, 8, 4);
    assertArrayEquals(data, new NistParse(new ByteArrayInputStream(data)).toByteArray());
    // Setting a compliance profile must not change the bytes that are written.
    NistParse withCompliance = new NistParse(data);
    withCompliance.setNistCompliance(compliance());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    withCompliance.write(out);
    assertArrayEquals(data, out.toByteArray());
  }

  @Test
  public void editedTransactionsGetRightLenAndCnt() throws Exception {
    NistParse parse = new NistParse(transaction("CAR", 2, 8, 14));
    // Each edit changes what LEN or CNT must say: a replaced name, a new field 19 whose ë takes
    // two UTF-8 bytes, a removed Type-8 record, a shorter 14.011 value and a dropped subfield.
    parse.getRecord(2, 1).setItem("ROE,JANE", 18, 1, 1);
    parse.getRecord(2, 1).setItem("Zoë", 19, 1, 1);
    parse.getRecord(8, 1).remove();
    parse.getRecord(14, 1).getField(11).getItem(1, 1).setValue("RAW");
    parse.getRecord(2, 1).getField(20).getSubfield(2).remove();
    byte[] written = parse.toByteArray();

    NistParse again = new NistParse(written);
    assertEquals("ROE,JANE", again.getRecord(2, 1).getItemValue(18, 1, 1));
    assertEquals("Zoë", again.getRecord(2, 1).getItemValue(19, 1, 1));
    assertEquals(1, again.getRecord(2, 1).getField(20).getNumSubfields());
    assertEquals("RAW", again.getRecord(14, 1).getItemValue(11, 1, 1));
    // With the Type-8 record gone, CNT has three subfields: "1" with a count of 2, then Type-2,
    // then Type-14, so subfield 3 starts with "14".
    NistField cnt = again.getRecord(1, 1).getField(3);
    assertEquals(3, cnt.getNumSubfields());
    assertEquals("2", cnt.getItemValue(1, 2));
    assertEquals("14", cnt.getItemValue(3, 1));
    // each LEN is the byte count of its record, the separator included
    int start = 0;
    // Walks the output record by record using each LEN. The 6 bytes at the start must begin with
    // the record's type and a dot, the last counted byte must be FS, and the lengths must add up
    // to the whole output.
    for (int type : new int[] {1, 2, 14}) {
      int length = Integer.parseInt(again.getRecord(type, 1).getItemValue(1, 1, 1));
      String tag = new String(written, start, 6, StandardCharsets.US_ASCII);
      assertTrue(tag, tag.startsWith(type + "."));
      assertEquals(0x1C, written[start + length - 1]);
      start += length;
    }
    assertEquals(written.length, start);
    try {
      again.getRecord(8, 1);
      fail("the Type-8 record was removed");
    } catch (NistParseException e) {
      assertEquals(NistParseErrorCode.INVALID_RECORD_INDEX, e.getErrorCode());
    }
  }

  @Test
  public void importedPngComesBackFromTheWrittenFile() throws Exception {
    // The channel values stay under 256 (red up to 232, green up to 228, blue 77), so none spills
    // into another channel. Because PNG is lossless, every pixel can compare exactly after import,
    // write and re-read.
    BufferedImage png = new BufferedImage(30, 20, BufferedImage.TYPE_3BYTE_BGR);
    for (int y = 0; y < 20; y++) {
      for (int x = 0; x < 30; x++) {
        png.setRGB(x, y, (x * 8) << 16 | (y * 12) << 8 | 77);
      }
    }
    ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
    ImageIO.write(png, "png", pngBytes);

    NistParse parse = new NistParse(transaction("CAR", 14));
    parse.getRecord(14, 1).importImage(new ByteArrayInputStream(pngBytes.toByteArray()), ImageFormat.PNG);
    NistRecord back = new NistParse(parse.toByteArray()).getRecord(14, 1);
    assertEquals(ImageFormat.PNG, back.getImageType());
    PortableImage<?> image = back.getPortableImage();
    assertEquals(30, image.getWidth());
    assertEquals(20, image.getHeight());
    for (int y = 0; y < 20; y++) {
      for (int x = 0; x < 30; x++) {
        assertEquals(png.getRGB(x, y), ((PortableBufferedImage) image).getImage().getRGB(x, y));
      }
    }
  }

  @Test
  public void newImageDataReplacesTheCachedImage() throws Exception {
    NistRecord record = new NistParse(transaction("CAR", 14)).getRecord(14, 1);
    assertArrayEquals(rawWithSeparators(), record.getPortableImage().getData());
    // The copy is cut to 200 bytes to fit the 20 by 10 size in fields 6 and 7 while differing from
    // the separator pattern, so a stale cached image would fail the next check.
    byte[] other = Arrays.copyOf(fingerprint(), 200);
    record.setImageData(other);
    assertArrayEquals(other, record.getPortableImage().getData());
  }

  static NistCompliance compliance() {
    // The profile covers the image field 14.999, the non-image field 2.018, and item 2 of field
    // 2.020, which is the B in the Type-2 test data.
    NistTransactionType car = new NistTransactionType("CAR");
    car.addFieldRequirement(new NistFieldRequirement(14, 999, "T14_DATA", true));
    car.addFieldRequirement(new NistFieldRequirement(2, 18, "T2_NAM", false));
    car.addItemRequirement(new NistItemRequirement(2, 20, 2, "T2_B"));
    NistCompliance compliance = new NistCompliance();
    compliance.addTransactionType(car);
    return compliance;
  }

  @Test
  public void complianceLookupsFollowTheTot() throws Exception {
    NistParse parse = new NistParse(transaction("CAR", 2, 14));
    assertNull(parse.getFieldRequirement(14, 999)); // nothing handed in yet
    parse.setNistCompliance(compliance());
    assertEquals("T14_DATA", parse.getFieldRequirement(14, 999).getMnemonic());
    assertTrue(parse.getRecord(14, 1).getField(999).isImageData());
    assertFalse(parse.getRecord(2, 1).getField(18).isImageData());
    assertEquals("T2_B", parse.getRecord(2, 1).getField(20).getItemRequirement(2).getMnemonic());
    // Only item 2 of field 20 has a requirement, so item 3 gives null.
    assertNull(parse.getItemRequirement(2, 20, 3));
    assertArrayEquals(rawWithSeparators(), parse.getRecord(14, 1).getImageData());

    // With a TOT the profile does not know, the lookups give null, yet 14.999 is still expected to
    // count as image data and its bytes to come back as the image.
    NistParse unknown = new NistParse(transaction("XYZ", 14));
    unknown.setNistCompliance(compliance());
    assertNull(unknown.getFieldRequirement(14, 999));
    assertTrue(unknown.getRecord(14, 1).getField(999).isImageData());
    assertArrayEquals(rawWithSeparators(), unknown.getRecord(14, 1).getImageData());
  }

  @Test
  public void brokenFilesAreRefused() throws Exception {
    byte[] data = transaction("CAR", 2, 4);
    // Cutting 10 bytes leaves the last record, a binary Type-4, with a LEN longer than the bytes
    // that remain.
    assertRefused(Arrays.copyOf(data, data.length - 10), NistParseErrorCode.INVALID_RECORD_LEN);
    byte[] longLen = transaction("CAR", 2);
    // The index lands on the first LEN digit. This Type-2 record holds only 2.002, so its LEN is
    // 17 (6 bytes of head, 9 of body and 2 digits), and changing the first digit makes it 97.
    int len = new String(longLen, StandardCharsets.US_ASCII).indexOf("2.001:") + 6;
    longLen[len] = '9'; // the Type-2 LEN now runs past the end of the file
    assertRefused(longLen, NistParseErrorCode.INVALID_RECORD_LEN);
    // CNT names type 100, which lies outside the record types 1 to 99.
    assertRefused(transaction("CAR", 100), NistParseErrorCode.INVALID_RECORD_TYPE);
    assertRefused(null, NistParseErrorCode.NULL_INPUT);
  }

  private static void assertRefused(byte[] data, NistParseErrorCode code) {
    try {
      // A null here reaches the byte[] constructor, whose null check gives NULL_INPUT.
      new NistParse(data);
      fail("read a broken file, expected " + code);
    } catch (NistParseException e) {
      assertEquals(code, e.getErrorCode());
    }
  }

  @Test
  public void signatureVectorsFromAType8RecordDecode() throws Exception {
    byte[] points = new NistParse(transaction("CAR", 8)).getRecord(8, 1).getImageData();
    PortableImage<?> fromRecord = PortableImageFactory.create(new ByteArrayInputStream(points), -1, -1, ImageFormat.VECTOR);
    PortableImage<?> direct = PortableImageFactory.create(new ByteArrayInputStream(EBTSVectorDecoderTest.signaturePoints()), -1, -1, ImageFormat.VECTOR);
    // EBTSVectorDecoder makes its image one pixel wider and taller than the largest X and Y, so a
    // size of 81 by 51 fits points that reach X 80 and Y 50.
    assertEquals(81, fromRecord.getWidth());
    assertEquals(51, fromRecord.getHeight());
    // Both routes must give the same pixels, so the record hands back the signature points
    // unchanged.
    assertArrayEquals(direct.getData(), fromRecord.getData());
  }
}
