/*
 * Holds one goods line with its marking codes, and reads or writes its marking block in a fixed
 * binary layout on a ByteBuffer that the caller supplies. MarkType is a bit set (1 SI, 2 UKZ, 4
 * CODE1, 8 CODE2, 16 GTIN14), and it decides which blocks appear. A 256-byte SI code appears when
 * SI or CODE1 is set, and a 64-byte UKZ code when UKZ or CODE2 is set. Then comes an optional
 * 7-byte BCD goods code and, always, a 50-byte Windows-1251 title. putMarkInformation and
 * getMarkInformation must be given the same withGtin flag, because nothing in the bytes records
 * whether the code block is present.
 */
package by.calrimex.skodocumens;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;

public class MGoodsRecBase {
    protected static final String DEFAULT_CHARSET_NAME = "Windows-1251";

    public Byte MarkType;
    public String MarkSI;
    public String MarkUKZ;
    public String Title;
    public Byte Section;
    public Integer CodeType = 0;
    public BigInteger Code;
    public BigDecimal Count;
    private static final Byte MARK_SI = 1;
    private static final Byte MARK_UKZ = 2;
    private static final Byte MARK_CODE1 = 4;
    private static final Byte MARK_CODE2 = 8;
    private static final Byte MARK_CODE12 = 12;
    private static final Byte MARK_GTIN14 = 16;
    /**
     * This is the largest 13-digit value; a non-GTIN14 code above it fails checkGtin14Correct.
     */
    private static BigInteger MAX_CODE_EAN13 = BigInteger.valueOf(9999999999999L);

    public MGoodsRecBase() {
        MarkType = 0;
        MarkSI = "";
        MarkUKZ = "";
        Title = "";
        Section = 0;
        Code = BigInteger.ZERO;
        Count = BigDecimal.ZERO;
    }

    @JsonIgnore
    public boolean isMarkCODE1() {
        return (MarkType & MARK_CODE1) != 0;
    }

    @JsonIgnore
    public boolean isMarkSI() {
        return (MarkType & MARK_SI) != 0;
    }

    @JsonIgnore
    public boolean isMarkCODE2() {
        return (MarkType & MARK_CODE2) != 0;
    }

    @JsonIgnore
    public boolean isMarkUKZ() {
        return (MarkType & MARK_UKZ) != 0;
    }

    @JsonIgnore
    public boolean isMarkCODE12() {
        // Mask 12 covers both CODE1 and CODE2, so this is true when either bit is set.
        return (MarkType & MARK_CODE12) != 0;
    }

    @JsonIgnore
    public boolean isMarkGTIN14() {
        return (MarkType & MARK_GTIN14) != 0;
    }


    /**
     * Decodes 14 packed BCD digits, two per byte, starting at the last byte and multiplying each
     * pair by a growing power of 100. Unless GTIN14 is set, the high nibble of the first byte is
     * masked off the code and returned as CodeType. For example, bytes 30 00 00 00 01 23 45 give
     * Code 12345 and CodeType 3.
     */
    private void readGTIN(MGoodsRecBase goods, ByteBuffer buf) {
        goods.Code = BigInteger.ZERO;
        goods.CodeType = 0;
        byte[] b_value = new byte[7];
        buf.get(b_value);
        BigInteger m = BigInteger.ONE;
        // 7 байт BCD, в старшей тетраде первого байта - тип кода (если не GTIN14)
        for (int idx = 6; idx >= 0; idx--) {
            int c = b_value[idx] & 0xFF;
            if (idx == 0 && !isMarkGTIN14()) {
                c = c & 0x0F;
            }
            int high = (c & 0xF0) >> 4;
            int low = c & 0xF;
            BigInteger big_c = BigInteger.valueOf(high * 10 + low).multiply(m);
            m = m.multiply(BigInteger.valueOf(100));
            goods.Code = goods.Code.add(big_c);
        }
        if (!goods.isMarkGTIN14()) {
            goods.CodeType = (b_value[0] & 0xFF) >> 4;
        }
    }

    /**
     * Inverse of readGTIN: takes two decimal digits at a time with divideAndRemainder by 100 and
     * packs tens in the high nibble and units in the low one, filling from the last byte. Code
     * 12345 gives 00 00 00 00 01 23 45, and with CodeType 3 the first byte becomes 30. The high
     * nibble that CodeType goes into is zero for codes of 13 digits or fewer.
     */
    public void writeGTIN(MGoodsRecBase goods, ByteBuffer buf) {
        BigInteger code = goods.Code;
        byte[] b_value = new byte[7];
        for (int idx = 6; idx >= 0; idx--) {
            BigInteger[] dr = code.divideAndRemainder(BigInteger.valueOf(100));
            code = dr[0];
            int i = dr[1].intValue();
            byte b = (byte) ((i % 10) + ((i / 10) * 16));
            b_value[idx] = b;
        }
        if (!goods.isMarkGTIN14()) {
            byte b = (byte) (b_value[0] + (byte) (goods.CodeType << 4));
            b_value[0] = b;
        }
        buf.put(b_value);
    }

    public String convertToText() {

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Title:[%s]  ", Title));
        sb.append(String.format("Section:%d  ", Section));
        sb.append(String.format("CType:%d  ", CodeType));
        sb.append(String.format("Code:[%d]  ", Code));
        sb.append(String.format("Count:%.3f  ", Count));
        sb.append(String.format("  M:%d  ", MarkType));
        sb.append(String.format("SI:[%s]  ", MarkSI));
        sb.append(String.format("UKZ:[%s]", MarkUKZ));

        return sb.toString();
    }

    /**
     * Writes the block in the order getMarkInformation reads it. Each code field holds base64; the
     * decoded bytes are zero-padded to the fixed width. A code that is too long raises an
     * Exception naming the code and title instead of being cut. Only the decoder's
     * IllegalArgumentException is caught and rethrown, so the length Exception passes straight
     * through.
     */
    public void putMarkInformation(ByteBuffer buf, boolean withGtin) throws Exception {
        Base64.Decoder decoder = Base64.getDecoder();

        buf.put(MarkType);

        if ((isMarkCODE1()) || (isMarkSI())) {
            try {
                byte[] b_si = decoder.decode(MarkSI);
                if (b_si.length > 256)
                    throw new Exception(String.format("Код маркировки товара СИ %d [%s] длиннее 256 байт", Code, Title));
                b_si = Arrays.copyOf(b_si, 256);
                buf.put(b_si);

            } catch (IllegalArgumentException e) {
                throw new Exception(String.format("Код маркировки товара СИ %d [%s] не является корректным base64 значением", Code, Title));
            }
        }
        if ((isMarkCODE2()) || (isMarkUKZ())) {
            try {
                byte[] b_ukz = decoder.decode(MarkUKZ);
                if (b_ukz.length > 64)
                    throw new Exception(String.format("Код маркировки товара УКЗ %d [%s] длиннее 64 байт", Code, Title));
                b_ukz = Arrays.copyOf(b_ukz, 64);
                buf.put(b_ukz);

            } catch (IllegalArgumentException e) {
                throw new Exception(String.format("Код маркировки товара УКЗ %d [%s] не является корректным base64 значением", Code, Title));
            }
        }
        if (withGtin) {
            writeGTIN(this, buf);
        }
        // The title is cut or zero-padded to exactly 50 bytes, so a longer title loses its tail.
        byte[] b_title = Arrays.copyOf(Title.getBytes("Windows-1251"), 50);
        buf.put(b_title);
    }

    /**
     * MarkType is read first because it decides which blocks follow. Any failure, such as a
     * BufferUnderflowException on a short buffer, is replaced by an Exception naming the field in
     * context and the caller's item index; the original message is not kept.
     */
    public void getMarkInformation(ByteBuffer buf, boolean withGtin, int idxContext) throws Exception {
        String context = "";
        Base64.Encoder encoder = Base64.getEncoder();
        try {
            context = "MarkType";
            MarkType = buf.get();

            if ((isMarkCODE1()) || (isMarkSI())) {
                context = "MarkSI";
                byte[] b_si = new byte[256];
                buf.get(b_si);
                // Cuts off trailing zero padding after the last non-zero byte. If every byte is
                // zero the loop never cuts, so the whole block is encoded.
                for (int idx_of_0 = b_si.length - 1; idx_of_0 >= 0; idx_of_0--) {
                    if (b_si[idx_of_0] == 0) continue;

                    b_si = Arrays.copyOf(b_si, idx_of_0 + 1);
                    break;
                }
                MarkSI = encoder.encodeToString(b_si);
            }
            if ((isMarkCODE2()) || (isMarkUKZ())) {
                context = "MarkUKZ";
                byte[] b_ukz = new byte[64];
                buf.get(b_ukz);
                for (int idx_of_0 = b_ukz.length - 1; idx_of_0 >= 0; idx_of_0--) {
                    if (b_ukz[idx_of_0] == 0) continue;

                    b_ukz = Arrays.copyOf(b_ukz, idx_of_0 + 1);
                    break;
                }
                MarkUKZ = encoder.encodeToString(b_ukz);
            }
            if (withGtin) {
                context = "Gtin";
                readGTIN(this, buf);
            }

            context = "Title";
            byte[] b_title = new byte[50];
            buf.get(b_title);
            // trim removes the zero padding (it strips characters up to space) as well as leading
            // and trailing spaces.
            Title = new String(b_title, Charset.forName("Windows-1251")).trim();

        } catch (Exception e) {
            throw new Exception(String.format("Ошибка сериализации %s товара %d", context, idxContext));
        }
    }

    /**
     * A negative code is rejected, and with the GTIN14 flag any non-negative value passes.
     * Otherwise CodeType must be 0, 1, 3 or 4, and the code must fit in 13 digits.
     */
    public boolean checkGtin14Correct() {
        // GTIN14
        if (Code.compareTo(BigInteger.ZERO)<0) return false;

        if (isMarkGTIN14()) return true;
        // EAN13
        if ((CodeType<0) || (CodeType==2) || (CodeType>4)) return false;
        return Code.compareTo(MAX_CODE_EAN13)<=0;


    }


    /**
     * Checks that the MarkType bits and the two code strings agree both ways. When it passes,
     * every set code bit has a non-empty string and every non-empty string has its bit set.
     */
    public boolean checkMarkTypeCorrect() {

        // Признаки СИ/УКЗ нельзя сочетать с признаками CODE1/CODE2
        if ((isMarkSI() || isMarkUKZ()) && (isMarkCODE1() || isMarkCODE2())) return false;
        // CODE2 допустим только вместе с CODE1
        if ((isMarkCODE2()) && (!(isMarkCODE1())) ) return false;
        // Если признак кода установлен, код должен быть задан
        if (((isMarkCODE1()) || (isMarkSI())) && (MarkSI.isEmpty())) return false;
        if (((isMarkCODE2()) || (isMarkUKZ())) && (MarkUKZ.isEmpty())) return false;
        // Если код подлинности задан, признаки кода не должны быть сброшены
        if ((!(MarkSI.isEmpty())) && (!((isMarkCODE1()) || (isMarkSI())) )) return false;
        if ((!(MarkUKZ.isEmpty())) && (!((isMarkCODE2()) || (isMarkUKZ())) )) return false;

        return true;
    }
}
