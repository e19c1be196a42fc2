/*
 * Helpers for files and paths: creating directories, copying, saving bytes or text, turning file
 * contents into Base64 and back, and extracting zip archives. The string helpers
 * getFilePathFromUrl, getFileNameFromUrl and getFilePrefix split a path at its last '/' or '.',
 * and copyFile and getGuidFileNameFromUrl build on them. Base64 data may be one string or several
 * segments joined by '|'; getFileContent4KBase64 writes that form, and base64StringTobyte and
 * Base64StringToBinFile read it. Errors are caught inside each method and reported as false, null
 * or "".
 */
package com.galtedex.coshipdialer.utils;

import android.text.TextUtils;

import de.timroes.base64.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;

public class FileUtils
{
    /**
    * The default buffer size
    */
    public static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Returns true if the directory already exists or mkdirs creates it; a plain file at that path
     * makes mkdirs fail and gives false.
     */
    public static boolean createDirectory(String strDirectory)
    {
        boolean bRet = false;
        
        File file = new File(strDirectory);
        if (file.exists() && file.isDirectory()) {
            bRet = true;
        } else {
            bRet = file.mkdirs();
        }
        
        return bRet;
    }

    /**
     * A missing path or a directory counts as success, so true only means no regular file was left
     * unremoved by this call.
     */
    public static boolean deleteFile(String strFile)
    {
        boolean bRet = true;
        
        File file = new File(strFile);
        if (file.exists() && !file.isDirectory()) {
            bRet = file.delete();
        }
        
        return bRet;
    }

    /**
     * The destination's parent is derived with getFilePathFromUrl and created first:
     * "/sdcard/a/b.txt" gives "/sdcard/a". A destination without any '/' gives "" and the copy is
     * skipped with false.
     */
    public static boolean copyFile(String strDesFile, String strSrcFile)
    {
        boolean bRet = false;

        try
        {
            if (!TextUtils.isEmpty(strDesFile) && !TextUtils.isEmpty(strSrcFile)) {
                String strPath = getFilePathFromUrl(strDesFile);
                if (!TextUtils.isEmpty(strPath)) {
                    if (createDirectory(strPath)) {
                        FileInputStream fileInputStream = new FileInputStream(strSrcFile);
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(strDesFile);
                            try {
                                int nRead = 0;
                                byte byBuffer[] = new byte[DEFAULT_BUFFER_SIZE];

                                // Copies in buffer-sized chunks until read reports end of stream;
                                // both streams are closed in finally blocks even when a write
                                // throws.
                                while ((nRead = fileInputStream.read(byBuffer)) > 0)
                                {
                                    fileOutputStream.write(byBuffer, 0, nRead);
                                }
                                fileOutputStream.flush();
                            } finally {
                                fileOutputStream.close();
                            }
                        } finally {
                            fileInputStream.close();
                        }
                        
                        bRet = true;
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            bRet = false;
        }

        return bRet;
    }
    
    public static String getFilePathFromUrl(String strUrl)
    {
        String strRet = null;

        try
        {
            strRet = "";
            if(TextUtils.isEmpty(strUrl))
            {
                strRet = "";
            }
            else
            {
                int nIndex = strUrl.lastIndexOf("/");
                if (nIndex >= 0)
                {
                    strRet = strUrl.substring(0, nIndex);
                }
            }

        }
        catch (Exception e)
        {
        }

        return strRet;
    }

    public static boolean saveXml(String strFile, String strXml)
    {
        boolean bRet = false;

        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(strFile);

            // getBytes() encodes with the platform's default charset.
            fileOutputStream.write(strXml.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
            
            bRet = true;
        }
        catch (Exception e)
        {
            bRet = false;
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * A null array still creates or truncates the file and returns true, leaving an empty file.
     */
    public static boolean saveFile(String strFile, byte[] byData)
    {
        boolean bRet = false;

        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(strFile);

            if (byData != null)
            {
                fileOutputStream.write(byData);
                fileOutputStream.flush();
            }
            fileOutputStream.close();
            
            bRet = true;
        }
        catch (Exception e)
        {
            bRet = false;
            e.printStackTrace();
        }

        return bRet;
    }

    // Ð¡ÎÄ¼þ½øÐÐbase64±àÂë
    public static String getFileContentBase64(String strFile) {
        // The buffer is sized from available() and filled by one read; any exception returns "".
        String strRet = "";

        try {
            FileInputStream fileInputStream = new FileInputStream(strFile);
            byte byData[] = new byte[fileInputStream.available()];
            fileInputStream.read(byData);
            fileInputStream.close();

            strRet = Base64.encode(byData);
        }
        catch (Exception e) {
        }

        return strRet;
    }
    
    //4KbaseÎÄ¼þ×ªbase64±àÂë
    public static String getFileContent4KBase64(String strFile) {
        // Reads in chunks of up to DEFAULT_BUFFER_SIZE bytes and Base64-encodes each chunk
        // separately, joining them with '|'. A 20000-byte file read in full chunks gives segments
        // of 8192, 8192 and 3616 bytes, so "A|B|C". An empty file gives "".
        int nCounter = 0;
        String strRet = "";

        try {
            StringBuffer stringBuffer = new StringBuffer();

            FileInputStream fileInputStream = new FileInputStream(strFile);
            byte byData[] = new byte[DEFAULT_BUFFER_SIZE];
            byte byRead[] = null;

            int nRead = 0;
            while ((nRead = fileInputStream.read(byData)) > 0)
            {
                byRead = new byte[nRead];
                System.arraycopy(byData, 0, byRead, 0, nRead);

                if (nCounter > 0) {
                    stringBuffer.append("|");
                }

                stringBuffer.append(Base64.encode(byRead));

                nCounter++;
            }
            fileInputStream.close();

            strRet = stringBuffer.toString();
        }
        catch (Exception e) {
        }
        
        return strRet;
    }

    // ½«Ð¡ÎÄ¼þµÄÄÚÈÝ×ªÎªbyte[]
    public static byte[] getFileBytes(String strFile) {
        // Returns null on any failure, unlike the Base64 readers which return "".
        byte[] byData = null;
        
        try {
            FileInputStream fileInputStream = new FileInputStream(strFile);
            byData = new byte[fileInputStream.available()];
            fileInputStream.read(byData);
            fileInputStream.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            byData = null;
        }
        return byData;
    }
    
    /**
     * Decodes the whole file as one Base64 string and overwrites the same path with the binary
     * result; '|'-joined segments are not split here.
     */
    public static boolean Base64FileToBinFile(String strFile) {
        boolean bRet = false;

        try {
            InputStream inputStream = new FileInputStream(strFile);
            byte byData[] = new byte[inputStream.available()];
            inputStream.read(byData);
            inputStream.close();

            String strContent = new String(byData, "UTF-8");
            byData = Base64.decode(strContent);

            OutputStream outputStream = new FileOutputStream(strFile);
            outputStream.write(byData);
            outputStream.flush();
            outputStream.close();

            bRet = true;
        }
        catch (Exception e) {
            bRet = false;
            e.printStackTrace();
        }

        return bRet;
    }

    // base64×ª»»Îªbyte[]
    public static byte[] base64StringTobyte(String strBase64)
    {
        // The regex "[|]" matches a literal '|', since '|' is not an alternation inside a
        // character class. Each segment is decoded on its own and appended to a growing buffer, so
        // "A|B" rebuilds the bytes of both chunks in order. Empty input or a decode error gives
        // null.
        byte[] byRet = null;

        try
        {
            if (!TextUtils.isEmpty(strBase64))
            {
                ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(DEFAULT_BUFFER_SIZE);

                String strValue[] = strBase64.split("[|]");
                if (strValue.length > 0) {
                    byte byData[] = null;
                    for (int i = 0; i < strValue.length; i++)
                    {
                        byData = Base64.decode(strValue[i]);
                        byteArrayBuffer.append(byData, 0, byData.length);
                    }
                    byRet = byteArrayBuffer.toByteArray();
                }
            }

        } catch (Exception e) {
            byRet = null;
            e.printStackTrace();
        }
        
        return byRet;
    }
    
    /**
     * Decodes each '|' segment and writes it in order to strFile. Empty input returns false
     * without creating the file; a bad segment leaves the bytes already written and returns false.
     */
    public static boolean Base64StringToBinFile(String strBase64, String strFile) {
        boolean bRet = false;

        try
        {
            if (!TextUtils.isEmpty(strBase64))
            {              
                String strValue[] = strBase64.split("[|]");
                if (strValue.length > 0) {
                    OutputStream outputStream = new FileOutputStream(strFile);
                    try {
                        byte byData[] = null;
                        
                        for (int i = 0; i < strValue.length; i++)
                        {
                            byData = Base64.decode(strValue[i]);
                            outputStream.write(byData);
                            outputStream.flush();
                        }
                    } finally {
                        outputStream.close();
                    }
                    bRet = true;
                }
            }

        } catch (Exception e) {
            bRet = false;
            e.printStackTrace();
        }
        
        return bRet;
    }
    
    /**
     * Returns the text after the last '/': "a/b/c.jpg" gives "c.jpg". Input with no '/' gives "",
     * not the whole string.
     */
    public static String getFileNameFromUrl(String strUrl) {
        String strRet = null;

        try
        {
            strRet = "";
            if(TextUtils.isEmpty(strUrl))
            {
                strRet = "";
            }
            else
            {
                int nIndex = strUrl.lastIndexOf("/");
                if (nIndex >= 0)
                {
                    strRet = strUrl.substring(nIndex + 1);
                }
            }

        }
        catch (Exception e)
        {
        }

        return strRet;
    }
    
    /**
     * Returns the text after the last '.', which is the extension: "c.jpg" gives "jpg" and
     * "x.tar.gz" gives "gz". No '.' gives "".
     */
    public static String getFilePrefix(String strFile) {
        String strRet = null;

        try
        {
            strRet = "";
            if(TextUtils.isEmpty(strFile))
            {
                strRet = "";
            }
            else
            {
                int nIndex = strFile.lastIndexOf(".");
                if (nIndex >= 0)
                {
                    strRet = strFile.substring(nIndex + 1);
                }
            }

        }
        catch (Exception e)
        {
        }

        return strRet;
    }
    
    public static String getGuidFileNameFromUrl(String strUrl) {
        String strRet = "";

        try
        {
            if(TextUtils.isEmpty(strUrl))
            {
                strRet = "";
            }
            else
            {
                String strFilePrefix = getFilePrefix(getFileNameFromUrl(strUrl));
                if (TextUtils.isEmpty(strFilePrefix)) {
                    strRet = Utils.getGUID();
                } else {
                    strRet = Utils.getGUID() + "." + strFilePrefix;
                }
            }

        }
        catch (Exception e)
        {
        }

        return strRet;
    }

    /**
     * Extracts every entry under strPath, creating parent directories as needed. The first failure
     * stops extraction and returns false, leaving the files already written in place.
     */
    public static boolean unZipFile(String strFile, String strPath) {
        boolean bRet = true;
        byte byData[] = new byte[4096];
        
        try {
            InputStream inputStream = new FileInputStream(strFile);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            try {
                File baseDir = new File(strPath + File.separator);
            
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    File file = new File(strPath + File.separator + zipEntry.getName());
                    // An entry whose resolved path leaves strPath aborts the whole extraction with
                    // an IOException, which becomes a false result.
                    if (!isInsideDirectory(baseDir, file)) {
                        zipInputStream.close();
                        throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                    }
                    if (zipEntry.isDirectory()) {
                        file.mkdir();
                    } else {
                        File fileDir = file.getParentFile();
                        if (!fileDir.exists()) {
                            fileDir.mkdirs();
                        }

                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            int nByte = 0;
                            while ((nByte = zipInputStream.read(byData)) > 0) {
                                fileOutputStream.write(byData, 0, nByte);
                            }
                            fileOutputStream.flush();
                        } finally {
                            fileOutputStream.close();
                        }
                    }
                    zipInputStream.closeEntry();
                }
            } finally {
                zipInputStream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            bRet = false;
        }
        
        return bRet;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * stops a sibling such as "/data/outside" from matching the base "/data/out". An entry "../x"
     * under "/data/out" resolves to "/data/x" and is rejected, while the second test accepts the
     * base directory itself.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return filePath.startsWith(basePath) || (filePath + File.separator).equals(basePath);
    }
    
    /**
     * True for directories as well as regular files.
     */
    public static boolean fileIsExists(String file)
    {
        boolean IfExist = false;
        try
        {
            File f=new File(file);
            if (f.exists())
            {
                IfExist=true;
            }
        }
        catch (Exception e)
        {
        }
        return IfExist;
    }
    
}
