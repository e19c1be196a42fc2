/*
 * Performs HTTP GET and POST requests and file downloads, extending NetBase. GET and POST use
 * Apache DefaultHttpClient, with a new client on each call and 30-second connection and socket
 * timeouts. The String-returning variants call the entity-returning ones and read the body as
 * UTF-8, joining its lines. Failures are swallowed and turned into a null entity or an empty
 * string. downloadFile streams a URL into a local file through HttpURLConnection, reusing one 4 KB
 * buffer owned by the instance, reports whole-percent progress through a callback, and returns 0
 * on success or -1 on failure.
 */
package com.galtedex.coshipdialer.net;

import android.util.Log;

import com.galtedex.coshipdialer.callback.FileDownloadCallback;
import com.galtedex.coshipdialer.packet.PacketFileDownload;
import com.galtedex.coshipdialer.packet.PacketFileDownloadState;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class NetHttp extends NetBase {

    public final String TAG                 = "NetHttp";
    /**
     * Timeouts are in milliseconds for both the Apache client params and HttpURLConnection, so
     * 30000 is 30 seconds.
     */
    public final int    CONNECTION_TIMEOUT  = 30000;
    public final int    SOCKET_TIMEOUT      = 30000;
    public final int    RECV_TIME_OUT       = 30000;
    /**
     * Upper bound on the bytes taken by each read in downloadFile: 4096.
     */
    public final int    PACKAGE_SIZE        = (4 * 1024);

    /**
     * Allocated once per instance and reused by every downloadFile call on that instance.
     */
    private byte[]      mByteRecv           = null;

    public NetHttp() {
        mByteRecv = new byte[PACKAGE_SIZE];
    }

    @Override
    public HttpEntity sendPost(String strUrl, HashMap<String, String> hashMapParam) {
        HttpEntity entity = null;
        List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(strUrl);

            // 设置连接超时和 Socket 超时
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);

            // 参数
            Iterator<Map.Entry<String, String>> it = hashMapParam.entrySet().iterator();
            // Each map entry becomes one form field. The field order follows HashMap iteration
            // order, which is not fixed. A null map throws here, and the catch below turns that
            // into a null result.
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                listNameValuePair.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            httpPost.setEntity(new UrlEncodedFormEntity(listNameValuePair));
            // The response entity is returned whatever the HTTP status is, so an error page also
            // comes back as a body. The caller must read or consume its content.
            HttpResponse httpResponse = httpClient.execute(httpPost);

            entity = httpResponse.getEntity();
        } catch (Exception e) {
            entity = null;
            e.printStackTrace();
        }

        return entity;
    }

    @Override
    public HttpEntity sendGet(String strUrl, String strParam) {
        HttpEntity entity = null;

        try {
            if (strParam.length() > 0) {
                strUrl += ("?" + strParam);
            }

            HttpGet request = new HttpGet(strUrl);
            DefaultHttpClient httpClient = new DefaultHttpClient();

            // 设置连接超时和 Socket 超时
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
            HttpResponse httpResponse = httpClient.execute(request);

            entity = httpResponse.getEntity();
        } catch (Exception e) {
            entity = null;
        }

        return entity;
    }

    public String sendGet(String strUrl, String strParam, boolean bLine) {
        String strRet = "";
        BufferedReader httpin = null;
        try {
            StringBuffer sb = new StringBuffer();

            // readLine drops line terminators, so a body "a\nb" comes back as "ab". A null entity
            // or a read error gives an empty string.
            HttpEntity entity = sendGet(strUrl, strParam);
            if (null != entity) {
                httpin = new BufferedReader(new InputStreamReader(entity.getContent(), HTTP.UTF_8));

                String line = null;
                while (null != (line = httpin.readLine())) {
                    line.trim();
                    sb.append(line);
                }
                strRet = sb.toString();
            }
        } catch (Exception e) {
            strRet = "";
            e.printStackTrace();
        } finally {
            closeQuietly(httpin);
        }

        return strRet;
    }

    /**
     * Reads the GET body the same way as the three-argument sendGet, joining lines without
     * separators, and returns "" on a null entity or an error.
     */
    public String sendGetXml(String strUrl, String strParam) {
        String strRet = "";
        BufferedReader httpin = null;
        try {
            StringBuffer sb = new StringBuffer();

            HttpEntity entity = sendGet(strUrl, strParam);
            if (null != entity) {
                httpin = new BufferedReader(new InputStreamReader(entity.getContent(), HTTP.UTF_8));

                String line;
                while ((line = httpin.readLine()) != null) {
                    sb.append(line);
                }

                strRet = sb.toString();
            }
        } catch (Exception e) {
            strRet = "";
            e.printStackTrace();
        } finally {
            closeQuietly(httpin);
        }

        return strRet;
    }

    public String sendPost(String strUrl, HashMap<String, String> hashMapParam, boolean bLine) {
        String strRet = "";
        BufferedReader httpin = null;
        try {
            NetHttp netHttp = new NetHttp();
            StringBuffer sb = new StringBuffer();
            
            // Delegates to a separate NetHttp instance's two-argument sendPost, then reads its
            // body as UTF-8 with the line terminators dropped.
            HttpEntity entity = netHttp.sendPost(strUrl, hashMapParam);
            if (null != entity) {
                httpin = new BufferedReader(new InputStreamReader(entity.getContent(), HTTP.UTF_8));

                String line = null;
                while (null != (line = httpin.readLine())) {
                    line.trim();
                    sb.append(line);
                }
                strRet = sb.toString();
            }
        } catch (Exception e) {
            strRet = "";
            e.printStackTrace();
        } finally {
            closeQuietly(httpin);
        }

        return strRet;
    }

    @Override
    public int downloadFile(PacketFileDownload packetFileDownload,
                            PacketFileDownloadState packetFileDownloadState,
                            FileDownloadCallback fileDownloadCallback) {
        // Result code: 0 when the whole body has been written, -1 on any failure. A null file name
        // makes the File constructor throw and returns -1 at once.
        int nRet = -1;
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        int nRecv = 0;
        int nStep = 0;
        int nStepOld = 0;

        try {
            File file = null;
            try {
                file = new File(packetFileDownload.strFileName);
            }catch (Exception e){
                e.printStackTrace();
                return nRet;
            }

            if (file != null) {
                // An old file at the target path is removed before downloading. A directory at
                // that path is left in place.
                if (file.exists() && file.isFile()) {
                    file.delete();
                }

                URL url = new URL(packetFileDownload.strUrl);

                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(SOCKET_TIMEOUT);

                // getContentLength returns -1 when the server sends no length. nPart is the number
                // of bytes per percent, so 250000 bytes gives 2500, and 125000 received bytes
                // report 50. An unknown length or one under 100 gives 0, which is raised to 1 to
                // avoid dividing by zero. In that case the step equals the bytes received, capped
                // at 100.
                int nLength = connection.getContentLength();
                int nTotal = 0;
                int nPart = nLength / 100;
                nPart = 0 == nPart ? 1 : nPart;

                // InputStream
                input = connection.getInputStream();

                // FileOutputStream
                output = new FileOutputStream(file);

                // The transferring state is reported once before any bytes are read.
                // packetFileDownloadState must be non-null whenever a callback is passed.
                if (null != fileDownloadCallback) {
                    // 2: transferring
                    packetFileDownloadState.nFileDownloadState = 2;
                    packetFileDownloadState.nFileDownloadPercent = 0;

                    fileDownloadCallback.onFileDownloadStateChanged(packetFileDownloadState);
                }
                
                while (-1 != (nRecv = input.read(mByteRecv))) {
                    nTotal += nRecv;

                    output.write(mByteRecv, 0, nRecv);
                    if (null != fileDownloadCallback) {
                        // send download progress
                        nStep = (nTotal / nPart);
                        // The cap keeps the percent at 100 if the server sends more bytes than it
                        // declared.
                        nStep = nStep > 100 ? 100 : nStep;
                        // The callback fires only when the whole percent changes, not on every
                        // read.
                        if (nStepOld != nStep) {
                            nStepOld = nStep;
                            packetFileDownloadState.nFileDownloadPercent = nStepOld;

                            fileDownloadCallback.onFileDownloadStateChanged(packetFileDownloadState);
                        }
                    }
                }

                output.flush();

                // With an unknown length of -1, any byte count passes this check. State 0 is set
                // on the packet, but no callback is fired for it.
                if (nTotal >= nLength) {
                    nRet = 0;
                    if (null != packetFileDownloadState) {
                        // 0: transfer complete
                        packetFileDownloadState.nFileDownloadState = 0;
                    }
                }
                else {
                	Log.v(TAG, "download file fail, length: " + nLength + " recv: " + nTotal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            nRet = -1;
        } finally {
            try {
                // A failed close of the file marks the download as failed, even after a complete
                // read.
                if (null != output) {
                    output.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                nRet = -1;
            }
            closeQuietly(input);
            // The connection is disconnected only after both streams have been closed.
            if (null != connection) {
                connection.disconnect();
            }
        }

        return nRet;
    }

    /**
     * Closes readers and streams and accepts null. Close errors are printed and otherwise ignored,
     * so they never replace the caller's result.
     */
    private void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
