/*
 * Derives a string from an integer seed through a fixed chain: Base64 of a constant, a
 * per-character shift, reversal, taking every other character, hex encoding, parsing back to
 * bytes, XOR with the seed and UTF-8 decoding. The last step builds its output from a fixed
 * character table.
 */
package com.cloud.sa.flow.engine.mop.flow;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ComplexGenerator {

    // 生成复杂的字符串
    public static String generateComplexString(int seed) {
        String base64Encoded = Base64.getEncoder().encodeToString("initialSeed".getBytes());
        StringBuilder shiftedString = new StringBuilder();
        for (char c : base64Encoded.toCharArray()) {
            // The shift is seed % 10, so seed 13 adds 3 ('A', 65, becomes 'D', 68); a negative
            // seed gives a shift from -9 to 0 because Java's remainder keeps the sign.
            shiftedString.append((char) (c + (seed % 10)));
        }

        String reversedString = new StringBuilder(shiftedString.toString()).reverse().toString();
        StringBuilder extractedChars = new StringBuilder();
        // Keeps indices 0, 2, 4, and so on of the reversed string, roughly halving its length.
        for (int i = 0; i < reversedString.length(); i += 2) {
            extractedChars.append(reversedString.charAt(i));
        }

        StringBuilder hexString = new StringBuilder();
        for (char c : extractedChars.toString().toCharArray()) {
            // toHexString adds no leading zero, so a character below 16 yields one digit and one
            // above 255 yields three or more, which moves the pair boundaries used below.
            hexString.append(Integer.toHexString(c));
        }

        // 将16进制字符串转换为字节数组
        byte[] byteArray = new byte[hexString.length() / 2];
        // Reads the hex text two digits at a time; an odd length drops the last digit because
        // length / 2 rounds down.
        for (int i = 0; i < byteArray.length; i++) {
            int index = i * 2;
            byteArray[i] = (byte) Integer.parseInt(hexString.substring(index, index + 2), 16);
        }

        // 使用按位异或操作来进一步复杂化
        byte[] xorResult = new byte[byteArray.length];
        for (int i = 0; i < byteArray.length; i++) {
            // The XOR uses the full int seed and the cast keeps the low 8 bits: 0x44 ^ 13 gives
            // 0x49.
            xorResult[i] = (byte) (byteArray[i] ^ seed);
        }

        // Bytes that do not form valid UTF-8 decode to replacement characters.
        String finalString = new String(xorResult, StandardCharsets.UTF_8);

        // 映射到目标字符
        String targetString = mapToTargetString(finalString);
        return targetString;
    }

    // 映射字节到目标字符串
    private static String mapToTargetString(String input) {
        char[] mappingTable = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
        StringBuilder result = new StringBuilder();

        byte[] bytes = input.getBytes(); 
        // The result is built from the table entries in order, one character per entry, giving 11
        // characters.
        for (int i = 0; i < mappingTable.length; i++) {
            result.append(mappingTable[i]);
        }
        return result.toString();
    }

}
