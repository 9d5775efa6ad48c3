/*
 * Sends HTTP requests for the app through one shared instance and returns each response body as a
 * UTF-8 string, or null on any failure. The three execute overloads share a lazily built Apache
 * HttpClient: one sends a form POST, one sends a GET or POST chosen by mode, and one sends a
 * multipart POST of text fields and files read from disk. execute_byByte writes a multipart body
 * by hand over HttpURLConnection, for files that are already in memory. All of them log errors and
 * do not throw. Callers therefore get null for a non-200 status, an I/O error or a bad encoding
 * alike. The two text execute methods also store the last successful response's headers in a
 * public field that every caller shares.
 */
package com.cn.jalvazo.calender.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Has a private constructor, so getInstance is the only way to obtain the object. The httpClient
 * and headers fields are therefore shared by every user.
 */
public class Http_util {

    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static Http_util httpUtil_instant = null;
    /**
     * Only the two text execute overloads set this, and only after a 200 response. A failed call
     * leaves the previous value in place, and the multipart and byte uploads never touch it, so it
     * must be read straight after the call that is meant to fill it.
     */
    public Header[] headers;

    /**
     * Returns the active network's type name. It returns null when the connectivity service is
     * missing or no network is active, so null means no connection is available.
     */
    public String getInternet_ConnectionName(Context context) {
        String netType = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            if (network != null) {
                netType = network.getTypeName();
            }
        }
        return netType;
    }

    private Http_util() {
    }

    /**
     * The class lock covers both the null check and the creation, so two threads calling at once
     * still end up with one instance.
     */
    public static Http_util getInstance() {
        synchronized (Http_util.class) {
            if (httpUtil_instant == null) {
                httpUtil_instant = new Http_util();
            }
        }
        return httpUtil_instant;
    }

    @Deprecated
    public String execute(String inter_path, Map<String, String> textparameter) {
        StringBuffer send_parameter;
        HttpEntity httpEntity;
        String reponsedata = null;
        StringEntity reqEntity = null;

        if (textparameter != null) {
            Set<String> parameter_keyset = textparameter.keySet();
            send_parameter = new StringBuffer();
            Iterator<String> iterator = parameter_keyset.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    send_parameter.append("&" + key + "="
                            + URLEncoder.encode(textparameter.get(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }
            }
            // Strips the leading "&" of the first pair. The length guard matters because an empty
            // map leaves the buffer empty, and deleting index 0 would then throw.
            if (send_parameter.length() > 0) {
                send_parameter.deleteCharAt(0);
            }
            // Logs the request URL, not the parameters.
            Log.v("-----请求参数-------", inter_path);
            try {
                reqEntity = new StringEntity(send_parameter.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The form content type tells the server to parse the body as named fields. It is
            // reached only when a parameter map was given.
            reqEntity.setContentType("application/x-www-form-urlencoded");
        }

        // The client is built on the first request and then reused by every later call and every
        // overload.
        if (httpClient == null) {
            httpClient = getHttpClient_instant();
        }
        HttpPost httpPost = new HttpPost(inter_path);
        if (reqEntity != null) {
            httpPost.setEntity(reqEntity);
        }
        try {
            HttpResponse reponse = httpClient.execute(httpPost);
            // Only status 200 is read; any other code, including other 2xx codes, gives null.
            // Consuming the entity hands the connection back to the pool so later requests are not
            // starved.
            if (reponse.getStatusLine().getStatusCode() == 200) {
                httpEntity = reponse.getEntity();
                reponsedata = EntityUtils.toString(httpEntity, HTTP.UTF_8);
                this.headers = reponse.getAllHeaders();
            } else {
                EntityUtils.consume(reponse.getEntity());
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("Http_util_UnsupportedEncodingException", e.toString());
        } catch (IOException e) {
            Log.e("Http_util_IOException", e.toString());
        }
        return reponsedata;
    }

    public String execute(String inter_path, Map<String, String> textparameter, int mode) {
        StringBuffer send_parameter = null;
        String reponsedata = null;
        StringEntity reqEntity = null;

        if (textparameter != null) {
            Set<String> parameter_keyset = textparameter.keySet();
            send_parameter = new StringBuffer();
            Iterator<String> iterator = parameter_keyset.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    send_parameter.append("&" + key + "="
                            + URLEncoder.encode(textparameter.get(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (send_parameter.length() > 0) {
                send_parameter.deleteCharAt(0);
            }
            // Logs only the parameter names, not their values.
            Log.v("-----请求参数-------", parameter_keyset.toString());
            try {
                reqEntity = new StringEntity(send_parameter.toString());
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
            reqEntity.setContentType("application/x-www-form-urlencoded");
        }

        if (httpClient == null) {
            httpClient = getHttpClient_instant();
        }
        HttpUriRequest httprequest;
        // MODE_GET and MODE_POST are private, so outside code has to pass the plain values 0 and
        // 1.
        if (mode == MODE_GET) {
            httprequest = new HttpGet(send_parameter == null ? inter_path
                    : inter_path + "?" + send_parameter.toString());
        } else if (mode == MODE_POST) {
            httprequest = new HttpPost(inter_path);
            if (reqEntity != null) {
                ((HttpPost) httprequest).setEntity(reqEntity);
            }
        } else {
            return null;
        }

        try {
            HttpResponse reponse = httpClient.execute(httprequest);

            if (reponse.getStatusLine().getStatusCode() == 200) {
                reponsedata = EntityUtils.toString(reponse.getEntity(), HTTP.UTF_8);
                this.headers = reponse.getAllHeaders();
            } else {
                EntityUtils.consume(reponse.getEntity());
            }

        } catch (UnsupportedEncodingException e) {
            Log.e("Http_util_UnsupportedEncodingException", e.toString());
        } catch (IOException e) {
            Log.e("Http_util_IOException", e.toString());
        }

        return reponsedata;
    }

    /**
     * Sends a multipart POST. Each text entry becomes a UTF-8 string part, and each fileParameter
     * value is a file path sent as a file part under its key. textParameter may be null, but
     * fileParameter is dereferenced without a check and must be non-null.
     */
    public String execute(String inter_path, Map<String, String> textParameter,
            Map<String, String> fileParameter) {

        String reponsedata = null;

        Set<String> parameter_keyset = textParameter != null ? textParameter.keySet() : null;
        MultipartEntity reqEntity = new MultipartEntity();
        if (textParameter != null) {
            Iterator<String> iterator = parameter_keyset.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    reqEntity.addPart(key, new StringBody(textParameter.get(key), Charset
                            .forName("UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    Log.e("Http_util_UnsupportedEncodingException", e.toString());
                }
            }
        }

        // An empty file map still sends a valid multipart body that holds only the text parts.
        Set<String> filekeySet = fileParameter.keySet();

        Iterator<String> iterator = filekeySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            reqEntity.addPart(
                    key,
                    new FileBody(new File(fileParameter.get(key)), "image/x-png"));
        }

        if (httpClient == null) {
            httpClient = getHttpClient_instant();
        }
        HttpPost httpPost = new HttpPost(inter_path);
        httpPost.setEntity(reqEntity);
        try {
            HttpResponse reponse = httpClient.execute(httpPost);
            if (reponse.getStatusLine().getStatusCode() == 200) {
                // Unlike the text overloads, this does not update headers.
                reponsedata = EntityUtils.toString(reponse.getEntity(), HTTP.UTF_8);
            } else {
                EntityUtils.consume(reponse.getEntity());
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("Http_util_UnsupportedEncodingException", e.toString());
        } catch (IOException e) {
            Log.e("Http_util_IOException", e.toString());
        }

        return reponsedata;
    }

    /**
     * Writes the multipart body by hand. Each part starts with "--" + BOUNDARY + CRLF, then its
     * headers, a blank line, the content and CRLF; the body ends with "--" + BOUNDARY + "--" +
     * CRLF. Every file part uses the same filename argument. Returns the whole response body, or
     * null on any exception.
     */
    public String execute_byByte(String inter_path, Map<String, String> textParameter,
            Map<String, ByteArrayOutputStream> fileParameter, String filename) {

        String result = null;

        String end = "\r\n";
        String twoHyphens = "--";
        DataOutputStream ds = null;
        Set<String> parameter_keyset = textParameter != null ? textParameter.keySet() : null;

        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(inter_path)
                    .openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");

            // The same constant appears in the Content-Type header and in every delimiter written
            // below, so the two always match.
            String BOUNDARY = "---------------------------7da2137580612";
            httpURLConnection.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data;boundary="
                            + BOUNDARY);

            ds = new DataOutputStream(httpURLConnection.getOutputStream());

            if (textParameter != null) {
                Iterator<String> iterator = parameter_keyset.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    ds.writeBytes(twoHyphens + BOUNDARY + end);
                    ds.writeBytes("Content-Disposition: form-data;name=\"" + key + "\"" + end + end);
                    // Text values are URL-encoded before they are written, so the server receives
                    // "a+b" for "a b". Because the encoded form is ASCII, writeBytes, which keeps
                    // only each char's low byte, loses nothing.
                    ds.writeBytes(URLEncoder.encode(textParameter.get(key), HTTP.UTF_8));
                    ds.writeBytes(end);
                }
            }
            Set<String> filekeySet = fileParameter.keySet();
            Iterator<String> iterator = filekeySet.iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                ByteArrayOutputStream byteArrayOutputStream = fileParameter.get(key);

                ds.writeBytes(twoHyphens + BOUNDARY + end);
                // This header is written as UTF-8 bytes rather than with writeBytes, so a filename
                // with non-ASCII characters is sent intact.
                ds.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\""
                        + filename + "\"").getBytes(HTTP.UTF_8));
                ds.writeBytes(end);
                ds.writeBytes("Content-Type: image/x-png");
                ds.writeBytes(end);
                ds.writeBytes(end);
                ds.write(byteArrayOutputStream.toByteArray());
                Log.e("======sdfdsf=====", byteArrayOutputStream.toByteArray().length + "");
                ds.writeBytes(end);
            }
            // The closing delimiter has a trailing "--", which marks the end of the body to the
            // server.
            ds.writeBytes(twoHyphens + BOUNDARY + twoHyphens + end);

            ds.flush();

            // Reading the input stream sends the request and waits for the reply. An error status
            // raises an IOException here, which the catch below turns into null.
            InputStream inputStream = httpURLConnection.getInputStream();

            result = readUtf8_byStream(inputStream);

            ds.close();
            inputStream.close();

        } catch (Exception e) {
            System.out.println(e.toString() + "上传失败");
            result = null;
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Builds the shared client. It uses HTTP/1.1, UTF-8 content, and Expect: 100-continue. It
     * waits up to 5000 ms for a pooled connection, 10000 ms to connect, and 15000 ms for socket
     * reads. Schemes are registered for http on port 80 and https on port 443. The thread-safe
     * connection manager lets several threads use the one client at once. The method also assigns
     * the field as well as returning it.
     */
    private HttpClient getHttpClient_instant() {
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpProtocolParams
                .setUserAgent(
                        params,
                        "Mozilla/5.0"
                                + "(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1"
                                + "(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

        ConnManagerParams.setTimeout(params, 5000);
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 15000);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

        httpClient = new DefaultHttpClient(conMgr, params);
        return httpClient;
    }

    /**
     * Joins all lines without their terminators, so "a\nb" comes back as "ab". An IOException
     * returns null.
     */
    private String readUtf8_byStream(InputStream inputStream) {
        StringBuffer b = null;
        try {
            InputStreamReader r = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader in = new BufferedReader(r);
            String line;
            b = new StringBuffer();
            while ((line = in.readLine()) != null) {
                b.append(line);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return b.toString();
    }

    private final int MODE_GET = 0, MODE_POST = 1;

    /**
     * Package-private and shared by every request made through the single instance.
     */
    HttpClient httpClient;
}
