package org.welrilor.util;

import java.util.Arrays;

public class Base64 {
    /**
     * The *AB arrays map a value 0..63 to its character. The *AC arrays map a character code below
     * 256 to its value, and hold -1 for characters outside the alphabet.
     */
    public static final char [] STDAB;
    public static final char [] URLAB;
    public static final int [] STDAC;
    public static final int [] URLAC;
    
    static {
        STDAB = new char[64];
        URLAB = new char[64];
        STDAC = new int[256];
        URLAC = new int[256];
        Arrays.fill(STDAC, -1);
        Arrays.fill(URLAC, -1);
        char init = 'A';
        // Fills A-Z as 0-25, a-z as 26-51 and 0-9 as 52-61. init jumps after indexes 25 and 51.
        for (int i=0; i<62; i++) {
            STDAB[i] = init;
            URLAB[i] = init;
            STDAC[init] = i;
            URLAC[init] = i;
            if (i == 25) {
                init = 'a';
            }
            else if (i == 51) {
                init = '0';
            }
            else
                init++;
        }
        STDAB[62] = '+';
        STDAB[63] = '/';
        STDAC['+'] = 62;
        STDAC['/'] = 63;
        URLAB[62] = '-';
        URLAB[63] = '_';
        URLAC['-'] = 62;
        URLAC['_'] = 63;
    }
    
    public static String encode(byte [] data) {
        
        return encode(data, STDAB, '=');
    }
    
    public static byte [] decode(String text) {
        
        return decode(text, STDAC);
    }
    
    public static String encodeForURL(byte [] data) {
        
        // (char)0 means no padding, so URL output has no trailing '='.
        return encode(data, URLAB, (char)0);
    }
    
    public static byte [] decodeForURL(String text) {
        
        return decode(text, URLAC);
    }
    
    private static String encode(byte [] data, char [] alphabet, char padding) {
        
        // Empty input is rejected rather than encoded as an empty string.
        if (data == null || data.length == 0 || alphabet == null || alphabet.length != 64) {
            throw new IllegalArgumentException();
        }
        
        int DL = data.length;
        int DU = DL / 3;
        int DT = DL % 3;
        
        // For example, 5 bytes give DU=1 and DT=2, which is 8 characters padded or 4+1+2=7
        // unpadded.
        int CL = 0;
        if (DT == 0) {
            CL = 4 * DU;
        }
        else {
            if (padding != 0) {
                CL = 4 * (DU+1);
            }
            else {
                CL = (DU * 4) + 1 + DT;
            }
        }
        
        char [] ET = new char[CL];
        
        int j = 0;
        int i = 0;
        for (int k=0; k<DU; k++) {
            // Shifting left by 24 and then unsigned right drops the sign extension of negative
            // bytes, so three bytes fill exactly bits 0-23.
            int I = (((data[i++] << 24) >>> 8) | ((data[i++] << 24) >>> 16) | (data[i++] & 0xFF));
            // Each character takes 6 bits, from the top down. For example, (I<<14)>>>26 takes bits
            // 12-17.
            ET[j++] = alphabet[(I >>> 18)];
            ET[j++] = alphabet[(I << 14) >>> 26];
            ET[j++] = alphabet[(I << 20) >>> 26];
            ET[j++] = alphabet[(I & 0x3F)];
        }
        
        if (DT == 1) {
            // One leftover byte gives two characters: its top 6 bits, then its low 2 bits moved up
            // by 4.
            int I = (data[i++] & 0xFF);
            ET[j++] = alphabet[(I >>> 2)];
            ET[j++] = alphabet[(I << 30) >>> 26];
            if (padding != 0) {
                ET[j++] = padding;
                ET[j++] = padding;
            }
        }
        else if (DT == 2) {
            // Two leftover bytes hold 16 bits and give three characters. The last character
            // carries two zero bits.
            int I = (((data[i++] << 24) >>> 16) | (data[i++] & 0xFF));
            ET[j++] = alphabet[(I >>> 10)];
            ET[j++] = alphabet[(I << 22) >>> 26];
            ET[j++] = alphabet[(I << 28) >>> 26];
            if (padding != 0) {
                ET[j++] = padding;
            }
        }
        
        return String.valueOf(ET);
    }
    
    private static byte[] decode(String text, int [] codes) {
        
        if (text == null || codes == null || codes.length != 256) {
            throw new IllegalArgumentException();
        }
        
        char [] ET = text.toCharArray();
        
        int len = ET.length;
        // skip trailing padding and other non-alphabet characters
        int i = len-1;
        while (!(i<0||(codes[ET[i]]>=0 && codes[ET[i]]<=63))) {
            i--;
        }
        
        // TL counts characters up to the last alphabet character.
        int TL = i + 1;
        
        int TU = TL / 4;
        int TT = TL % 4;
        // A lone leftover character carries only 6 bits, less than a byte, so it is dropped. For
        // example, TL=7 gives TU=1 and TT=3, which is 5 bytes.
        if (TT == 1) {
            TT = 0;
        }
        int DL = 0;
        if (TT == 0) {
            DL = TU * 3;
        }
        else {
            DL = TU * 3 + TT - 1;
        }
        
        byte [] data = new byte[DL];
        
        i = 0;
        int j = 0;
        for (int k=0; k<TU; k++) {
            int I = ((codes[ET[i++]] << 18) | (codes[ET[i++]] << 12) 
             | (codes[ET[i++]] << 6) | codes[ET[i++]]);
            data[j++] = (byte)(I >>> 16);
            data[j++] = (byte)(I >>> 8);
            data[j++] = (byte)I;
        }
        
        if (TT == 2) {
            // Two characters hold 12 bits, and the top 8 form one byte. The byte cast discards the
            // higher bits.
            int I = ((codes[ET[i++]] << 2) | (codes[ET[i++]] >> 4));
            data[j++] = (byte)I;
        }
        else if (TT == 3) {
            // Three characters hold 18 bits, and the top 16 form two bytes.
            int I = ((codes[ET[i++]] << 10) | (codes[ET[i++]] << 4)
             | (codes[ET[i++]] >> 2));
            data[j++] = (byte)(I >>> 8);
            data[j++] = (byte)I;
        }
        
        return data;
    }
}
