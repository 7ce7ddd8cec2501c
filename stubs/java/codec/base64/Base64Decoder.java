/*
 * Stand-in for a Base64 codec library's decoder, written for this project from the app's calls;
 * it hands the work on to java.util.Base64 (line breaks in the input are skipped).
 */
package codec.base64;

import java.util.Base64;

public class Base64Decoder {
    public Base64Decoder() {
    }

    public byte[] decode(String encoded) {
        return Base64.getMimeDecoder().decode(encoded);
    }
}
