package kd.hr.hom.business.application.impl.cvp;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hom.business.application.cvp.IHomFaceDetectService;
import kd.hr.hom.common.entity.ocr.FaceDetectResult;
import kd.hr.hom.common.util.FileServiceUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class HomFaceDetectServiceImpl implements IHomFaceDetectService {
    private static final Log logger = LogFactory.getLog(HomFaceDetectServiceImpl.class);

    /**
     * Created once when the class loads and shared by every request made through this class.
     */
    private static CloseableHttpClient httpClient = HttpClients.createDefault();

    public static String kdCloudHttpClientTraceIdPost(String url, String api, HttpEntity httpEntity, String traceId)
            throws Exception {
        String method = "POST", resShowResults = "";
        Header[] headers = kdCloudPlatformHeader(method, api, null, traceId);// 生成签名请求头
        String respStr = httpClientPostByHttpEntity(httpClient, url, httpEntity, headers);
        resShowResults = unicodeDecode(respStr);
        return resShowResults;
    }

    /**
     * 请求处理方法
     *
     * @param url
     * @param httpEntity 传参
     * @param header header参数
     * @return String
     * @throws Exception
     * @description: 传参post请求
     */
    public static String httpClientPostByHttpEntity(CloseableHttpClient httpClient, String url,
                                                    HttpEntity httpEntity, Header[] header) throws Exception {
        // 创建httpPost
        String result;
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(httpEntity);
        httpPost.setHeaders(header);
        // Try-with-resources closes the response after the body is read; an IOException becomes a
        // localized KDBizException asking the user to retry.
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            result = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("视觉识别服务请求异常,请重试", "OcrHttpClientUtils_0", "hr-hom-business",
                    new Object[0]));
        }
        logger.info(String.format("%s 接口,调用云平台算法识别返回信息: %s", url, result));
        return result;
    }

    /**
     * 将字符串中的unicode转义序列还原为字符
     */
    public static String unicodeDecode(String string) {
        // Group 1 is the whole escape, a backslash, u and four hex digits; group 2 is the four
        // digits alone.
        StringBuilder unicodeRegex = new StringBuilder();
        unicodeRegex.append("(\\\\u(\\p{XDigit}");
        unicodeRegex.append("{4}))");
        Pattern pattern = Pattern.compile(unicodeRegex.toString());
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            // The hex digits are parsed base 16, e.g. 0041 gives 65, which is 'A'.
            char ch = (char)Integer.parseInt(matcher.group(2), 16);
            // replace swaps every copy of this exact escape at once, while the matcher keeps
            // scanning the original input, so later matches of the same escape change nothing.
            string = string.replace(matcher.group(1), ch + "");
        }
        return string;
    }

    private static Header[] kdCloudPlatformHeader(String method, String url, TreeMap<String, String> paramMap,
                                                  String traceId) throws Exception {
        // Client id comes from the system property hr.client.id, with the given default when the
        // property is unset.
        String xApiClientID = System.getProperty("hr.client.id", "<client-id>");
        String xApiAuthVersion = "2.0";
        // Whole seconds since the epoch, e.g. 1700000000123 ms gives "1700000000".
        String xApiTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // A random UUID with its hyphens removed, leaving 32 hex characters.
        String xApiNonce = UUID.randomUUID().toString().replace("-", "");
        // TreeMap keeps the keys sorted, so the nonce line is signed before the timestamp line.
        TreeMap<String, String> xApiSignHeaders = new TreeMap<String, String>() {
            private static final long serialVersionUID = 3083723355901877770L;

            {
                put("X-Api-Nonce", xApiNonce);
                put("X-Api-TimeStamp", xApiTimeStamp);
            }
        };
        // Read with no default; if it is unset, hmac's key.getBytes throws a NullPointerException,
        // which detectFaceImage catches.
        String xApiSecretID = System.getProperty("hr.client.secret");
        // Any %0D%0A in the encoded signature becomes %20, which decodes to a space; header
        // construction below then removes every space.
        String signature = URLEncoder
                .encode(sign(method, url, paramMap, xApiSignHeaders, xApiSecretID), "utf-8")
                .replaceAll("%0D%0A", "%20");
        Header[] headers = new BasicHeader[] {
                new BasicHeader("X-Api-ClientID", xApiClientID),
                new BasicHeader("X-Api-Auth-Version", xApiAuthVersion),
                new BasicHeader("X-Api-TimeStamp", String.valueOf(xApiTimeStamp)),
                new BasicHeader("X-Api-Nonce", String.valueOf(xApiNonce)),
                new BasicHeader("X-Api-SignHeaders", "X-Api-TimeStamp,X-Api-Nonce"),
                new BasicHeader("X-Request-Id", traceId),
                new BasicHeader("X-Api-Signature",
                        URLDecoder.decode(signature, "utf-8").replaceAll(" ", "")),
                new BasicHeader("accept", "*/*"), new BasicHeader("connection", "Keep-Alive")};
        return headers;
    }

    public static String sign(String method, String url, TreeMap<String, String> params,
                              TreeMap<String, String> headers, String key) throws Exception {

        // The canonical string is the upper-cased method, the URL-encoded path, a parameter line
        // and one lower-case key:trimmed-value line per signed header. With null params, as passed
        // by kdCloudPlatformHeader, it starts "POST\n%2Fface%2Fdetect\n\n".
        String source = method.toUpperCase() + "\n";
        source = source + URLEncoder.encode(url, "utf-8") + "\n";

        StringBuilder sb = new StringBuilder();
        if (params != null)
        {
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                sb.append(URLEncoder.encode(entry.getKey(), "utf-8")).append('=').append(URLEncoder.encode(entry.getValue(), "utf-8")).append('&');
            }
        }
        String paramsString = sb.toString();
        // Removes the trailing '&', so {a=1, b=2} gives the line "a=1&b=2"; both branches end the
        // line with "\n".
        if (paramsString.length() > 0) {
            paramsString = paramsString.substring(0, paramsString.length() - 1);
            source = source + paramsString + "\n";
        } else {
            source = source + paramsString + "\n";
        }

        sb = new StringBuilder();
        for (Map.Entry<String, String> entry : headers.entrySet())
        {
            sb.append(entry.getKey().toLowerCase()).append(':').append(entry.getValue().trim()).append('\n');
        }
        return hmac(source + sb, key);
    }

    private static String hmac(String source, String key) throws Exception {
        // Key and message are converted with ISO-8859-1, so characters outside Latin-1 become '?'
        // before hashing.
        byte[] keyBytes = key.getBytes(StandardCharsets.ISO_8859_1);
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(source.getBytes(StandardCharsets.ISO_8859_1));
        // The 32-byte MAC becomes 64 lowercase hex characters, and Base64 of those 64 ASCII bytes
        // yields an 88-character signature.
        byte[] hexBytes = bytesToHex(rawHmac);
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] bytes = encoder.encode(hexBytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] bytesToHex(byte[] hashInBytes)
    {
        StringBuilder sb = new StringBuilder();

        for (byte hashInByte : hashInBytes) {
            // & 0xFF maps the signed byte into 0–255, e.g. -1 gives "ff"; single digits get a
            // leading 0, so 10 gives "0a".
            String hex = Integer.toHexString(hashInByte & 0xFF);
            if (hex.length() < 2) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }

        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * 人脸检测
     * @param imageUrl 照片url
     */
    @Override
    public FaceDetectResult detectFaceImage(String imageUrl){
        try{
            HttpEntity httpEntity = this.getHttpFileEntity(imageUrl);
            // The same path is appended to the base address and signed as the api, so the two have
            // to stay in step.
            String url = getOcrServiceIp() + "/face/detect";
            String api = "/face/detect";
            // The trace id is sent as X-Request-Id and reused in the error result below.
            String traceId = RequestContext.get().getTraceId();
            String respStr = kdCloudHttpClientTraceIdPost(url, api, httpEntity, traceId);
            logger.info(respStr);
            return JSONObject.parseObject(respStr, FaceDetectResult.class);
        }catch (Exception exception){
            logger.error(exception);
            // Any failure, including a KDBizException from the HTTP call or the address lookup,
            // returns a result with code 40000 and the exception message instead of throwing.
            return new FaceDetectResult(RequestContext.get().getTraceId(),40000,exception.getMessage());
        }
    }

    /**
     * 构造包含图片文件的multipart请求体
     */
    private HttpEntity getHttpFileEntity(String imageUrl) throws IOException {
        // 后端调接口封装二进制文件类型
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The downloaded image arrives as Base64 and is decoded back to raw bytes.
        byte[] imageData = Base64.getDecoder().decode(FileServiceUtils.imageToBase64ByOnline(imageUrl));
        InputStreamBody bin;
        if (imageData != null && imageData.length > 0) {
            // The part is named image_file, with the current epoch milliseconds plus ".png" as its
            // file name whatever the real format.
            bin = new InputStreamBody(new ByteArrayInputStream(imageData),
                    new Date().getTime() + ".png");
            multipartEntityBuilder.addPart("image_file", bin);
            return multipartEntityBuilder.build();
        }

        // Reached when the decoded image is empty; the null is then set as the request entity, so
        // the post carries no body.
        return null;
    }

    /**
     * 获取ocr识别服务IP
     */
    private static String getOcrServiceIp() {
        StringBuilder servicePath = new StringBuilder();
        String ip = System.getProperty("hr.algo.ocr.service.ip",
                "http://algo-service.example");
        // Because of the default, this error only occurs when the property is set to an empty
        // value.
        if (StringUtils.isEmpty(ip)) {
            throw new KDBizException(ResManager.loadKDString("视觉识别服务地址未配置,请联系管理员配置",
                    "OcrHttpClientUtils_1", "hr-hom-business", new Object[0]));
        } else {
            ip = ip.trim();
            // Only one trailing slash is removed, e.g. "svc/" becomes "svc" but "svc//" becomes
            // "svc/".
            if (ip.endsWith("/")) {
                ip = ip.substring(0, ip.lastIndexOf('/'));
            }
        }

        servicePath.append(ip);
        return servicePath.toString();
    }
}
