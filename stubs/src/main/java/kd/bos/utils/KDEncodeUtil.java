// Stands in for the platform class kd.bos.utils.KDEncodeUtil.
package kd.bos.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 客户端传来的编码文本的解码（URL 编码，UTF-8）
 */
public class KDEncodeUtil {

    public static String kdDecoding(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return encoded;
        }
    }
}
