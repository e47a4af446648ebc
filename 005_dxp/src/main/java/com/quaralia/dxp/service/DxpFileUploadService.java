/*
 * Supports resumable chunked uploads into a folder. A client first calls queryFileStatus, which
 * either finds the finished file with a matching MD5 or creates a data temp file and an info file,
 * both named from the MD5 plus the flow id, and reports which chunks already hold data. saveBlocks
 * writes each chunk into the temp file at block number times sliceSize, and stores its byte length
 * as a 4-byte int at block number times 4 in the info file. finishUpload checks the temp file's
 * MD5, renames it to the target name and deletes the info file. Every path goes through
 * resolveInFolder, which rejects names whose canonical path lies outside the folder.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.util.MD5AsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class DxpFileUploadService
{
    /**
     * 获取上传文件状态
     * 
     * @param folderName
     * @param fileMD5
     * @param flowGuid
     * @param fileName
     * @return
     */
    public String queryFileStatus(String folderName, String fileMD5, String flowGuid, String fileName)
    {
        // The map becomes a JSON object with two keys: existFileParts holds comma-separated chunk
        // numbers, and uploadSuccess is "1" when the final file is already complete, otherwise
        // "0".
        Map<String, Object> map = new HashMap<>();
        try {
            // This creates the folder. Its normalized return value is ignored, so the lookups
            // below use folderName as passed in.
            checkFileDir(folderName);
            if (!isExists(folderName, fileMD5, fileName)) {
                String tempFileName = getTempFileName(fileMD5, flowGuid);
                String tempFileInfoName = getTempFileInfoName(fileMD5, flowGuid);
                File tempFile = getFile(folderName, tempFileName);
                File tempInfoFile = getFile(folderName, tempFileInfoName);

                // When resuming, isFileCreateOk starts true, so the failure check further down
                // only matters for a fresh upload.
                boolean isFileCreateOk = tempFile.exists();
                // An existing temp file means an earlier attempt began, so the info file is read
                // to tell the client which chunks it can skip.
                if (tempFile.exists()) {
                    map.put("existFileParts", getSliceNumStr(tempInfoFile));
                }
                else {
                    try {
                        // createNewFile returns false if the file already exists, for example when
                        // another request created it after the check above.
                        isFileCreateOk = tempFile.createNewFile();
                        if (!isFileCreateOk) {
                            // That case is treated as success by rechecking existence rather than
                            // failing.
                            isFileCreateOk = tempFile.exists();
                        }
                        if (isFileCreateOk) {
                            // The info file is created only after the temp file succeeds, and
                            // saveBlocks throws unless both exist.
                            isFileCreateOk = tempInfoFile.createNewFile();
                            if (!isFileCreateOk) {
                                isFileCreateOk = tempInfoFile.exists();
                            }
                        }
                    }
                    catch (IOException e) {
                        isFileCreateOk = false;
                        e.printStackTrace();
                        throw new RuntimeException(e.getMessage());
                    }
                    if (!isFileCreateOk) {
                        throw new RuntimeException(
                                "未能成功创建保存文件:" + tempFile.getPath() + "或者或者未能成功创建信息文件:" + tempInfoFile.getPath());
                    }
                }
                // putIfAbsent keeps the chunk list of a resumed upload and sets an empty list for
                // a new one.
                map.putIfAbsent("existFileParts", "");
                map.put("uploadSuccess", "0");
            }
            else {
                map.put("existFileParts", "");
                map.put("uploadSuccess", "1");
            }
        }
        catch (Exception e) {
            // Every exception, including the ones thrown above, is rethrown as a RuntimeException
            // that carries only the message.
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * 根据md5判断文件是否存在
     * 
     * @param folderName
     * @param fileMD5
     * @param fileName
     * @return
     */
    public boolean isExists(String folderName, String fileMD5, String fileName)
    {
        // The result is true only when the file exists inside the folder and its MD5 from
        // MD5AsUtil equals fileMD5 exactly; a difference in letter case counts as a mismatch.
        File file = resolveInFolder(folderName, fileName);
        if (file.exists()) {
            String localMD5 = MD5AsUtil.getMD5(file);
            // 校验MD5值
            if (fileMD5.equals(localMD5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查文件目录
     * 
     * @param folderName
     */
    public String checkFileDir(String folderName)
    {
        // A blank name is returned unchanged and no directory is created.
        if (StringUtil.isNotBlank(folderName)) {
            if (folderName.endsWith("\\")) {
                folderName = folderName.substring(0, folderName.length() - 1);
            }
            folderName = folderName.replace("\\", File.separator);
            File dir = FileManagerUtil.createFile(folderName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return folderName;
    }

    /**
     * 根据md5判断文件是否存在
     * 
     * @param folderName
     * @param fileMD5
     * @return
     */
    public boolean isExists(String folderName, String fileMD5)
    {
        // Unlike the three-argument form, folderName here is the full file path and is not checked
        // against any folder.
        File file = FileManagerUtil.createFile(folderName);
        if (file.exists()) {
            String localMD5 = MD5AsUtil.getMD5(file);
            // 校验MD5值
            if (fileMD5.equals(localMD5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 返回临时文件
     * 
     * @param md5
     * @param flowGuid
     * @return
     */
    public String getTempFileName(String md5, String flowGuid)
    {
        // For example, md5 "abc" and flowGuid "f1" give "abcf1.~Temp". The same pair always maps
        // to the same temp file, which is what lets a later request resume it.
        return md5 + flowGuid + ".~Temp";
    }

    /**
     * 返回存储文件的信息文件
     * 
     * @param md5
     * @param flowGuid
     * @return
     */
    public String getTempFileInfoName(String md5, String flowGuid)
    {
        // This uses the same prefix as the temp file, for example "abcf1.uif", so the two are
        // always found as a pair.
        return md5 + flowGuid + ".uif";
    }

    /**
     * 获取文件
     * 
     * @param folderName
     * @param fileName
     * @return
     */
    public File getFile(String folderName, String fileName)
    {
        File dir = FileManagerUtil.createFile(folderName);
        if (!dir.exists()) {
            // mkdir creates only the last level, unlike mkdirs in checkFileDir, so callers run
            // checkFileDir first when parent folders may be missing.
            dir.mkdir();
        }
        return resolveInFolder(folderName, fileName);
    }

    /**
     * 获取目录下的文件,文件路径须位于该目录内
     * 
     * @param folderName
     * @param fileName
     * @return
     */
    private File resolveInFolder(String folderName, String fileName)
    {
        File file = FileManagerUtil.createFile(folderName + File.separator + fileName);
        try {
            // The separator is appended so that a sibling such as "/data/up2/x" does not pass a
            // prefix check against "/data/up".
            String basePath = FileManagerUtil.createFile(folderName + File.separator).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // Canonical paths resolve ".." and links, so a fileName such as "../x" that leaves the
            // folder throws here.
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new RuntimeException("文件路径不在目录内:" + fileName);
            }
        }
        catch (IOException e) {
            // An IOException from canonicalization is rethrown unchecked, with only its message.
            throw new RuntimeException(e.getMessage());
        }
        return file;
    }

    /**
     * 返回某上传文件的所有含有内容的块号
     * 
     * @param tempInfoFile
     * @return
     */
    public String getSliceNumStr(File tempInfoFile)
    {
        // The info file is read as consecutive big-endian ints, and the indexes of the nonzero
        // ones are returned. For example, sizes [2048000, 0, 512] give "0,2".
        StringBuilder resultMessage = new StringBuilder();

        RandomAccessFile fr = null;
        FileChannel fc = null;

        try {
            fr = new RandomAccessFile(tempInfoFile, "r");

            // An info file of 2 GiB or more cannot fit an int, and that exception is caught below,
            // which yields an empty result.
            int iSizeToRead = Integer.parseInt(String.valueOf(fr.length()));

            byte[] tempBuf = new byte[iSizeToRead];
            ByteBuffer bf = ByteBuffer.wrap(tempBuf);

            fc = fr.getChannel();

            int bytesRead = 0;
            bytesRead = fc.read(bf);
            int curSize = 0;
            boolean isFirst = true;
            // A trailing partial int is dropped. A gap left by skipped chunks reads as zeros, so
            // those chunks are reported as missing.
            for (int i = 0; i < bytesRead / 4; i++) {
                curSize = bf.getInt(i * 4);
                if (0 != curSize) {
                    if (isFirst) {
                        resultMessage.append(i);
                        isFirst = false;
                    }
                    else {
                        resultMessage.append(",").append(i);
                    }
                }
            }
        }
        catch (Exception e) {
            // Errors are only printed, so an unreadable info file reports no chunks instead of
            // failing.
            e.printStackTrace();
        }
        finally {
            if (fr != null) {
                try {
                    fr.close();
                    fr = null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                fr = null;
            }
            if (fc != null) {
                try {
                    fc.close();
                    fc = null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultMessage.toString();
    }

    /**
     * 从请求流里面获取文件
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public InputStream getFileFromRequest(HttpServletRequest request)
            throws Exception
    {
        // 创建磁盘工厂
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload fileUpload = new ServletFileUpload(factory);
        // 设置文件大小无限制
        fileUpload.setSizeMax(-1);
        List items = new ArrayList();
        try {
            // If parsing fails, the error is printed and items stays empty, so the method returns
            // null.
            items = fileUpload.parseRequest(request);
        }
        catch (FileUploadException e) {
            e.printStackTrace();
        }
        Iterator iterator = items.iterator();
        // Only the first multipart item is used, whether it is a form field or a file.
        if (iterator.hasNext()) {
            FileItem fileItem = (FileItem) iterator.next();
            return fileItem.getInputStream();
        }
        return null;
    }

    /**
     * 保存到临时文件
     * 
     * @param in
     * @param folderName
     * @param flowGuid
     * @param fileName
     * @param fileMD5
     * @param fileBlockSqNo
     * @return
     */
    public String saveBlocks(InputStream in, String folderName, String flowGuid, String fileName, String fileMD5,
            String fileBlockSqNo)
    {
        // queryFileStatus must already have created both files; if either is missing, this method
        // throws.
        String result = "false";
        checkFileDir(folderName);

        String tempFileName = getTempFileName(fileMD5, flowGuid);
        String tempFileInfoName = getTempFileInfoName(fileMD5, flowGuid);
        File tempFile = getFile(folderName, tempFileName);
        File tempInfoFile = getFile(folderName, tempFileInfoName);
        if (!tempFile.exists()) {
            throw new RuntimeException("服务器数据不一致,文件不存在:" + tempFile.getPath());
        }
        if (!tempInfoFile.exists()) {
            throw new RuntimeException("服务器数据不一致,文件不存在:" + tempInfoFile.getPath());
        }
        // The result is null only when reading fails. An empty stream gives a zero-length array,
        // which is recorded as size 0, so that chunk is later reported as missing.
        byte[] filebytes = inputStreamToByteArray(in);
        if (filebytes == null) {
            throw new RuntimeException("无内容传入");
        }
        boolean isWriteFileOk = writeToFile(filebytes, fileBlockSqNo, tempFile, tempInfoFile);
        if (!isWriteFileOk) {
            throw new RuntimeException("未能成功保存文件块");
        }

        // Every failure throws before this point, so the returned string is always "true".
        result = String.valueOf(Boolean.valueOf(isWriteFileOk));
        return result;
    }

    /**
     * 将输入流转换为byte数组
     * 
     * @param in
     * @return
     */
    public byte[] inputStreamToByteArray(InputStream in)
    {
        byte[] bytes = null;
        ByteArrayOutputStream swapStream = null;
        try {
            swapStream = new ByteArrayOutputStream();
            byte[] buff = new byte[100];
            int rc = 0;
            // The loop stops when read returns -1 or 0. The caller's stream is not closed here.
            while ((rc = in.read(buff, 0, 100)) > 0) {
                swapStream.write(buff, 0, rc);
            }
            bytes = swapStream.toByteArray();
        }
        catch (IOException e) {
            // On an IOException, bytes stays null and the caller treats that as no content.
            e.printStackTrace();
        }
        finally {
            if (swapStream != null) {
                try {
                    swapStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * 每次文件块
     */
    public int	sliceSize	= 2048000;

    /**
     * 写入文件
     * 
     * @param filebytes
     * @param fileBlockSqNo
     * @param tempFile
     * @param tempInfoFile
     * @return
     */
    public boolean writeToFile(byte[] filebytes, String fileBlockSqNo, File tempFile, File tempInfoFile)
    {
        /* 没有内容的文件块就只把块号写入信息文件,姑不记录其大小,为0.方法会跳过没有内容的块 */
        int blockSize = 0;
        // The whole payload length is recorded, so a last chunk shorter than sliceSize keeps its
        // true size.
        blockSize = filebytes.length;
        // fileBlockSqNo must parse as an int. A NumberFormatException is outside the try block, so
        // it reaches the caller.
        int sqlNo = Integer.parseInt(fileBlockSqNo);
        RandomAccessFile fr = null;
        FileChannel fc = null;
        boolean isWriteFileOk = false;
        try {
            fr = new RandomAccessFile(tempFile, "rw");
            fc = fr.getChannel();
            ByteBuffer bf = ByteBuffer.wrap(filebytes);
            // Every chunk except the last must be exactly sliceSize bytes for the offsets to line
            // up. For example, block 3 starts at 3 * 2048000 = 6144000. The long cast keeps large
            // block numbers from overflowing int, and writing past the end extends the file.
            long writePosition = (long) sqlNo * sliceSize;
            fc.write(bf, writePosition);
            // The chunk's content is forced to disk before its info entry is written, so a chunk
            // is never listed as present before its bytes are stored.
            fc.force(false);
            isWriteFileOk = true;
        }
        catch (Exception e) {
            isWriteFileOk = false;
            e.printStackTrace();
        }
        finally {
            if (fr != null) {
                try {
                    fr.close();
                    fr = null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                    fc = null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The info entry is written only after the data write succeeds.
        if (isWriteFileOk) {
            RandomAccessFile fir = null;
            try {
                fir = new RandomAccessFile(tempInfoFile, "rw");

                byte[] fBytes = new byte[4];
                fc = fir.getChannel();
                ByteBuffer bf = ByteBuffer.wrap(fBytes);
                // The absolute putInt is big-endian, which matches the getInt reads in
                // getSliceNumStr.
                bf.putInt(0, blockSize);
                // For example, block 3's size goes at byte 12 of the info file.
                long writePosition = sqlNo * 4L;
                fc.write(bf, writePosition);
                fc.force(false);
                isWriteFileOk = true;
            }
            catch (Exception e) {
                isWriteFileOk = false;
                e.printStackTrace();
            }
            finally {
                if (fir != null) {
                    try {
                        fir.close();
                        fir = null;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fc != null) {
                    try {
                        fc.close();
                        fc = null;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return isWriteFileOk;
    }

    /**
     * 修改上传状态
     * 
     * @param folderName
     * @param flowGuid
     * @param fileMD5
     * @param fileName
     * @return
     */
    public String finishUpload(String folderName, String flowGuid, String fileMD5, String fileName)
    {
        // The result is "1" after the rename. It is "0" when the temp file is absent or its MD5
        // does not match, and in that case both files are left in place so more chunks can be
        // sent.
        String result = "0";
        checkFileDir(folderName);
        if (isTempFileExists(folderName, fileMD5, flowGuid)) {
            String tempFileName = getTempFileName(fileMD5, flowGuid);
            String tempFileInfoName = getTempFileInfoName(fileMD5, flowGuid);
            File tempFile = getFile(folderName, tempFileName);
            File tempInfoFile = getFile(folderName, tempFileInfoName);
            if (!tempFile.exists()) {
                throw new RuntimeException("服务器数据不一致,文件不存在");
            }

            renameTempFile(tempFile, folderName, fileName);
            // Once the final file exists with the right MD5, a later queryFileStatus reports
            // uploadSuccess "1" without needing the info file.
            tempInfoFile.delete();

            result = "1";
        }

        return result;
    }

    /**
     * 检查临时文件是否存在,并且MD5校验是否成功
     * 
     * @param folderName
     * @param fileMD5
     * @param flowGuid
     * @return
     */
    public boolean isTempFileExists(String folderName, String fileMD5, String flowGuid)
    {
        // The whole temp file is hashed, so the check passes only when every chunk has been
        // written with exactly the expected content.
        File file = resolveInFolder(folderName, getTempFileName(fileMD5, flowGuid));
        if (file.exists()) {
            String localMD5 = MD5AsUtil.getMD5(file);
            // 校验MD5值
            if (fileMD5.equals(localMD5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 修改临时文件名为目标文件名
     * 
     * @param tempFile
     * @param folderName
     * @param fileName
     * @return
     */
    public File renameTempFile(File tempFile, String folderName, String fileName)
    {
        // The target is resolved inside the folder, and an existing file with that name is deleted
        // first so the upload replaces it.
        File newFile = resolveInFolder(folderName, fileName);
        if (newFile.exists()) {
            newFile.delete();
        }
        tempFile.renameTo(newFile);
        return newFile;
    }

}
