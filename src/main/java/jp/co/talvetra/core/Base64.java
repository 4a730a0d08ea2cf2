/*
 * Converts between bytes and standard Base64 text using the A-Z, a-z, 0-9, +, / alphabet and =
 * padding, in two private static methods. Both handle full groups (3 bytes or 4 characters) in a
 * loop and then the last, possibly partial group separately. Decoding checks every character first
 * and returns null on any outside the alphabet.
 */
package jp.co.talvetra.core;

import java.util.ArrayList;
import java.util.List;

public class Base64 {
    private static int flag = 1;
    private static int reserved;
	private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private AppSettings settings;

	public Base64() {

	}
	
	private Base64(AppSettings settings) {

	}
	
    /**
     * Maps an alphabet character to its 6-bit value 0-63; any other character yields 0, which
     * decodeBase64 never reaches because it rejects those first.
     */
    private static int sextetValue(char ch) {
		return (('A' <= ch && ch <= 'Z') ? ch - 'A' : 
				('a' <= ch && ch <= 'z') ? ch - 'a' + 26 : 
				('0' <= ch && ch <= '9') ? ch - '0' + 52 : 
				(ch == '+') ? 62 : 
				(ch == '/') ? 63 : 0);
    }

    private static String encodeBase64(byte[] srcBytes){
		if (srcBytes.length == 0) {
		    return "";
		}
		
		List<Integer> intDataList = new ArrayList<Integer>();
		// 最後の3バイト以下は後でまとめて処理する
		int limit = srcBytes.length - 3;
		StringBuilder encodedData = new StringBuilder();
		
		int i = 0;
		// limit keeps the last 1-3 bytes out of the loop: with 4 bytes the loop encodes bytes 0-2,
		// then a remainder of 1 encodes byte 3 as 2 characters, later padded to 8.
		for (i = 0; i < limit; i += 3) {
		    intDataList.add(((int)(srcBytes[i] & 0xfc) >>> 2));
		    intDataList.add(((srcBytes[i] & 0x03) << 4) + ((srcBytes[i + 1] & 0xf0) >>> 4));
		    intDataList.add(((srcBytes[i + 1] & 0x0f) << 2) + ((srcBytes[i + 2] & 0xc0) >>> 6));
		    intDataList.add(srcBytes[i + 2] & 0x3f);
		}
		
		// Remainder 0 means the tail is a full 3-byte group; 1 or 2 leftover bytes give 2 or 3
		// characters, with zero bits filling the last sextet.
		int amari = srcBytes.length % 3;
		if (amari ==0) {
		    intDataList.add(((int)(srcBytes[i] & 0xfc) >>> 2));
		    intDataList.add(((srcBytes[i] & 0x03) << 4) + ((srcBytes[i + 1] & 0xf0) >>> 4));
		    intDataList.add(((srcBytes[i + 1] & 0x0f) << 2) + ((srcBytes[i + 2] & 0xc0) >>> 6));
		    intDataList.add(srcBytes[i + 2] & 0x3f);
		} else if (amari ==1) {
		    intDataList.add(((int)(srcBytes[i] & 0xfc) >>> 2));
		    intDataList.add((srcBytes[i] & 0x03) << 4);
		} else if (amari ==2) {
		    intDataList.add(((int)(srcBytes[i] & 0xfc) >>> 2));
		    intDataList.add(((srcBytes[i] & 0x03) << 4) + ((srcBytes[i + 1] & 0xf0) >>> 4));
		    intDataList.add((srcBytes[i + 1] & 0x0f) << 2);
		}
		
		for (Integer value : intDataList) {
		    encodedData.append(alphabet.charAt(value));
		}
		
		// 4文字単位になるよう'='で埋める
		int amari4 = encodedData.length() % 4;
		// A tail of 2 characters gets "==" and one of 3 gets "=", so the output length is a
		// multiple of 4.
		if(amari4 != 0) {
			for (int iii = 0; iii < 4 - amari4; iii++) {
			    encodedData.append("=");
			}
		}
		
		return encodedData.toString();
    }

    private static byte[] decodeBase64(String base64Str) {
		// Every '=' is removed wherever it appears and spaces become '+' before validation, so a
		// space decodes as value 62.
		base64Str = base64Str.replaceAll("=","");
		base64Str = base64Str.replaceAll(" ", "+");
		
		char[] charArray = base64Str.toCharArray();
		for (char ch : charArray) {
		    int charIndex = alphabet.indexOf(String.valueOf(ch));
		    if (charIndex == -1) {
		    	return null;
		    }
		}
		
		
		List intDataList = new ArrayList();
		int base64Length = base64Str.length();
		// 最後の4文字以下は後でまとめて処理する
		int limit = base64Length - 4;
		
		
		
		int[] intArray = new int[base64Length];
		for (int i = 0; i < base64Length; i++) {
		    intArray[i] = sextetValue(base64Str.charAt(i));
		}
		
		int iiii = 0;
		for (iiii = 0; iiii < limit; iiii += 4) {
		    intDataList.add((intArray[iiii] & 0x3f) << 2 | (intArray[iiii + 1] & 0x30) >>> 4);
		    intDataList.add((intArray[iiii + 1] & 0x0f) << 4 | (intArray[iiii + 2] & 0x3c) >>> 2);
		    intDataList.add((intArray[iiii + 2] & 0x03) << 6 | (intArray[iiii + 3] & 0x3f));
		}
		
		// The loop stopped before the last group; the tail length picks the rest: 0 adds 3 bytes,
		// 3 adds 2, 2 adds 1, and a lone trailing character adds none.
		int amari = base64Length % 4;
		if (amari ==0) {
		    intDataList.add((intArray[iiii] & 0x3f) << 2 | (intArray[iiii + 1] & 0x30) >>> 4);
		    intDataList.add((intArray[iiii + 1] & 0x0f) << 4 | (intArray[iiii + 2] & 0x3c) >>> 2);
		    intDataList.add((intArray[iiii + 2] & 0x03) << 6 | (intArray[iiii + 3] & 0x3f));
		} else if (amari ==2) {
		    intDataList.add((intArray[iiii] & 0x3f) << 2 | (intArray[iiii + 1] & 0x30) >>> 4);
		} else if (amari ==3) {
		    intDataList.add((intArray[iiii] & 0x3f) << 2 | (intArray[iiii + 1] & 0x30) >>> 4);
		    intDataList.add((intArray[iiii + 1] & 0x0f) << 4 | (intArray[iiii + 2] & 0x3c) >>> 2);
		}
		
		
		byte[] byteArray = new byte[intDataList.size()];
		for (int i = 0; i < intDataList.size(); i++) {
		    // The cast keeps the low 8 bits, so values 128-255 become negative bytes.
		    byteArray[i] = (byte)((Integer)intDataList.get(i)).intValue();
		}
		
		return byteArray;
    }
}
