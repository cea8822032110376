/*
 * Links the companion to a relay over HTTP: a poll thread long-polls for pushed commands and
 * files, a send thread posts batches of queued results back, and an eval thread turns interpreter
 * return values into queue entries. Pulled items arrive as response headers plus gzipped
 * serialized objects, are packed into Properties and routed through handleRequest, which checks an
 * HMAC before evaluating block code with Kawa Scheme. The shared pendingQueue is guarded by
 * synchronizing on the queue itself, and the volatile disconnected flag stops all three loops. The
 * eval thread starts only when the first block code is run.
 */
package com.google.appinventor.components.runtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toast;

import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.NougatUtil;
import com.google.appinventor.components.runtime.util.RetValManager;

import gnu.expr.Language;
import gnu.expr.ModuleExp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kawa.standard.Scheme;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 数据包的连接和处理。
 *
 */
public class ReplConnection implements ReplChannel {
    /**
     * 存储安装包的文件夹
     */
    private java.io.File packageDir;
    /**
     * 用户屏幕对象
     */
    ReplForm form;
    /**
     * 服务器标识
     */
    private String serverTag;

    /**
     * Eval 循环线程
     */
    private Thread evalThread;
    /**
     * 指令拉取线程
     */
    private Thread pollThread;
    /**
     * 消息发送线程
     */
    private Thread sendThread;
    /**
     * 脚本引擎
     */
    private Language scheme;
    /**
     * 本地存储编辑
     */
    private final SharedPreferences.Editor prefsEditor;

    /**
     * 是否已启动
     */
    volatile boolean replStarted;

    /**
     * 缓存队列的大小
     */
    private final int queueCapacity = 100;

    /**
     * 指令缓存队列
     */
    final ArrayList pendingQueue = new ArrayList(queueCapacity);

    /**
     * 是否确认已失连
     */
    volatile boolean disconnected = false;

    /**
     * 推流序号
     */
    private int pushSeq = 0;

    /**
     * 等待服务器就绪的次数
     */
    private int waitCount = 0;

    /**
     * 构造函数
     */
    public ReplConnection(java.io.File packageDir, ReplForm form, String serverTag) {
        this.packageDir = packageDir;
        this.form = form;
        this.serverTag = serverTag;

        // Turns off Kawa's compiler so every later eval is interpreted rather than compiled.
        scheme = Scheme.getInstance("scheme");
        ModuleExp.compilerAvailable = false;

        // The editor is kept for pollServer, which stores a last-alive timestamp in this
        // preferences file after each successful pull.
        SharedPreferences prefs = form.getSharedPreferences("AppStatus", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The poll thread starts at once and calls pollServer back to back; pacing comes from the
        // server holding each request (read timeout two minutes) and from the 2-second sleep after
        // a failure.
        pollThread = new Thread(new Runnable() {
            public void run() {
                while (!disconnected) {
                    pollServer();
                }
            }
        });

        pollThread.setDaemon(true);
        pollThread.start();

        // 缓存队列发送线程
        sendThread = new Thread(new Runnable() {
            public void run() {
                while (!disconnected) {
                    final Object[] pending;
                    // The whole queue is copied and cleared under the lock so producers can keep
                    // adding while the network post runs outside it.
                    synchronized (pendingQueue) {
                        if (!pendingQueue.isEmpty()) {
                            pending = pendingQueue.toArray();
                            pendingQueue.clear();
                        } else {
                            pending = null;
                        }
                    }
                    if (pending != null) {
                        try {
                            // The batch is serialized twice: the Object[] of entries becomes the
                            // third field of a SCREEN-AUTO message, and postData serializes that
                            // whole message again. An empty queue sleeps 250 ms instead.
                            postData(new Object[]{"SCREEN-AUTO", null, serialize(pending)});
                        } catch (IOException e) {
                            showMessage("编码数据失败：" + e.getMessage());
                        }
                    } else {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        });
        sendThread.setDaemon(true);
        sendThread.start();

        // Created here but started in handleRequest when the first block code is evaluated, so
        // return values are collected only once the REPL is in use.
        evalThread = new Thread() {
            public void run() {
                while (!disconnected) {
                    // 本地公共数据中有没有存储计算结果
                    String[] contents = RetValManager.getReturnValues();
                    if (contents != null) {

                        String value = "(dict-set! dict $tag '$value)";
                        // 从缓冲区生成发送消息
                        for (int i = 0; i < contents.length; i += 3) {
                            String newEntry = value.replace("$tag", contents[i])
                                    .replace("$value", contents[i + 2]);
                            // Removes the quote before a string literal, e.g. tag 12 with value
                            // "ok" (quotes included) first gives (dict-set! dict 12 '"ok") and
                            // then (dict-set! dict 12 "ok"); a number 5 stays as '5.
                            newEntry = newEntry.replace("'\"", "\"").replace("\"'", "\"");
                            synchronized (pendingQueue) {
                                pendingQueue.ensureCapacity(pendingQueue.size() + 1);
                                pendingQueue.add(newEntry);
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        };

        evalThread.setDaemon(true);
    }

    /**
     * Copies the response body into a new temp file under java.io.tmpdir and returns its absolute
     * path; copyStream closes both streams, and a failed copy deletes the partial file before the
     * exception is rethrown.
     */
    private String saveToTempFile(InputStream content) throws IOException {
        String tmpDir = System.getProperty("java.io.tmpdir");
        java.io.File file = java.io.File.createTempFile("MyAppInvHTTPD", "", new java.io.File(tmpDir));

        BufferedInputStream bis = new BufferedInputStream(content);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        try {
            copyStream(bis, bos);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        // Set file path to uploaded temp file
        return file.getAbsolutePath();
    }

    /**
     * Called from worker threads, but toasts must be shown on the UI thread, so the message is
     * posted there.
     */
    private void showMessage(final String str) {
        form.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(form, str, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 版本更新通知
     */
    private void notifyUpdate() {
        // Setting disconnected first stops the poll, send and eval loops before the dialog
        // appears; confirming the dialog finishes the application.
        disconnected = true;
        form.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(form)
                        .setMessage("AI2伴侣需要更新，请退出后重新安装")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Form.finishApplication();
                            }
                        }).create().show();
            }
        });
    }

    /**
     * Gives the current worker thread the main thread's context class loader before evaluating
     * block code, so lookups that consult it resolve as they would on the main thread.
     */
    private void syncContextClassLoader() {
        ClassLoader mainLoader = Looper.getMainLooper()
                .getThread().getContextClassLoader();
        Thread me = Thread.currentThread();
        if (me.getContextClassLoader() != mainLoader) {
            me.setContextClassLoader(mainLoader);
        }
    }

    /**
     * Decompresses with a 32 KB buffer and reads one object through ValueInputStream, so only the
     * accepted plain types can come back; callers cast the result to the type its header implies,
     * and a mismatch raises ClassCastException, which pollServer's catch reports.
     */
    private Object readGzipObject(InputStream stream)
            throws IOException, ClassNotFoundException {
        GZIPInputStream gzipIn = new GZIPInputStream(stream, 1024 * 32);
        ObjectInputStream objIn = new ValueInputStream(gzipIn);
        Object obj = objIn.readObject();
        stream.close();
        return obj;
    }

    /**
     * Decodes payloads nested inside byte arrays that were already read; the same type
     * restrictions apply.
     */
    private Object deserialize(byte[] buffer) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        ObjectInputStream oin = new ValueInputStream(bis);
        return oin.readObject();
    }

    /** Reads only the plain values the relay sends: strings, numbers, booleans and arrays. */
    private static class ValueInputStream extends ObjectInputStream {
        ValueInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(java.io.ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
            // Accepted names are String and the listed java.lang boxes, byte[] ([B), and String[]
            // or Object[]; any other class, collections included, fails with InvalidClassException
            // before it is loaded.
            if (!desc.getName().matches("java\\.lang\\.(String|Boolean|Number|Integer|Long|Short"
                    + "|Byte|Double|Float)|\\[B|\\[Ljava\\.lang\\.(String|Object);")) {
                throw new java.io.InvalidClassException(desc.getName(), "不接受的数据类型");
            }
            return super.resolveClass(desc);
        }
    }

    /**
     * Decodes form encoding by hand: '+' becomes a space and each %XX becomes the single char with
     * that hex code, e.g. "a%3Db+c" gives "a=b c". A short or non-hex escape throws, and the input
     * is then returned undecoded.
     */
    private String urlDecode(String code) {
        try {
            StringBuilder sb = new StringBuilder();
            char ch;
            int i;
            for (i = 0; i < code.length(); i++) {
                ch = code.charAt(i);
                switch (ch) {
                    case '+':
                        sb.append(' ');
                        break;
                    case '%':
                        sb.append((char)
                                Integer.parseInt(code.substring(i + 1, i + 3), 16));
                        i += 2;
                        break;
                    default:
                        sb.append(ch);
                        break;
                }
            }

            return sb.toString();
        } catch (Exception e) {
            return code;
        }
    }

    /**
     * 导入扩展
     */
    private String loadExtensions(Properties params) {
        // Parses the extensions property as a JSON array of strings and hands the list to
        // form.loadComponents; returns null on success or a message for the caller to show. A
        // missing property parses as an empty array.
        String retValue = null;
        String rawString = params.getProperty("extensions", "[]");
        try {
            JSONArray json = new JSONArray(rawString);

            List<String> extensions = new ArrayList<String>();
            for (int i = 0; i < json.length(); i++) {
                String obj = json.optString(i);
                if (obj == null) {
                    return "数据格式错误：" + rawString;
                } else {
                    extensions.add(obj);
                }
            }
            form.loadComponents(extensions);
        } catch (JSONException je) {
            retValue = "JSON 格式错误：" + rawString;
        } catch (StringIndexOutOfBoundsException ignored) {
        } catch (Exception ex) {
            retValue = "未知错误：" + ex.getMessage();
        }
        return retValue;
    }

    /**
     * 构建数据校验指纹
     */
    private String computeHmac(byte[] key, String data) throws InvalidKeyException, NoSuchAlgorithmException {
        // Returns the HMAC-SHA1 of the data's default-charset bytes as lowercase hex, two digits
        // per byte, so the 20-byte digest becomes a 40-character string that handleRequest
        // compares with the pushed mac.
        Mac hmacSha1;
        hmacSha1 = Mac.getInstance("HmacSHA1");

        SecretKeySpec macKey = new SecretKeySpec(key, "RAW");
        hmacSha1.init(macKey);

        byte[] rawHmac = hmacSha1.doFinal(data.getBytes());

        StringBuilder sb = new StringBuilder(rawHmac.length * 2);
        java.util.Formatter formatter = new java.util.Formatter(sb);
        for (byte b : rawHmac) {
            formatter.format("%02x", b);
        }
        formatter.close();
        return sb.toString();
    }

    /**
     * Creates the destination's parent directories, then tries a rename and falls back to copying
     * the bytes; the caller deletes the source afterwards in either case.
     */
    private void moveFile(java.io.File inFile, java.io.File outFile) throws IOException {
        // Move file to new location
        java.io.File destDir = outFile.getParentFile();
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        if (!inFile.renameTo(outFile)) {
            // If the above doesn't work because of a partition boundary issue
            // then try stream operations
            InputStream fis = new FileInputStream(inFile);
            OutputStream fos = new FileOutputStream(outFile);
            copyStream(fis, fos);
        }
    }

    /**
     * Copies in 32 KB chunks until read returns no more bytes, then closes the input and, even if
     * that close fails, the output.
     */
    private void copyStream(InputStream fis, OutputStream fos) throws IOException {
        int byteRead;
        // Read and Write len bytes at a time
        byte[] buffer = new byte[32 * 1024];
        try {
            while ((byteRead = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, byteRead);
            }
        } finally {
            try {
                fis.close();
            } finally {
                fos.close();
            }
        }
    }

    /**
     * 异步发送指令
     */
    private void sendAsync(final String funcName, final String screen, final Object itemList) {
        // Posts a screen message off the calling thread: the value is serialized into the third
        // slot, and postData serializes the whole array again, the same shape the send thread uses
        // for SCREEN-AUTO batches.
        AsynchUtil.runAsynchronously(new Runnable() {
            public void run() {
                try {
                    postData(new Object[]{funcName, screen, serialize(itemList)});
                } catch (IOException e) {
                    showMessage("编码数据失败：" + e.getMessage());
                }
            }
        });
    }

    /**
     * 连续拉取失败的次数
     */
    private int errorCount = 0;

    /**
     * 交给本地请求处理
     */
    private void sendRequest(String cmdName, String filename, Properties params,
                             Properties data) {
        // Feeds pulled commands into the same handleRequest used for local requests, with no URL
        // params or socket; any response is dropped.
        handleRequest(cmdName, filename, null, params, data, null);
    }

    /**
     * Sends one serialized message as a POST to the channel's data endpoint. A 408 reply is
     * treated as a lost connection; other non-200 codes and network errors only show a toast, and
     * the message is not sent again.
     */
    private void postData(Object[] data) {
        byte[] bytes;
        try {
            bytes = serialize(data);
        } catch (Exception ex) {
            showMessage("编码数据失败：" + ex.getMessage());
            return;
        }
        try {
            URL url = new URL(getServerUrl() +
                    ReplCredentials.channelId + "?/_data");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000); // 30 seconds
            conn.setReadTimeout(60000); // 60 seconds

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream outputStream = conn.getOutputStream();
            try {
                outputStream.write(bytes);
            } finally {
                outputStream.close();
            }
            if (HttpURLConnection.HTTP_CLIENT_TIMEOUT == conn.getResponseCode()) {
                onDisconnect();
            } else if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                showMessage("传输失败：" + conn.getResponseMessage());
            }
        } catch (Exception ex) {
            showMessage("提交数据失败：" + ex.getMessage());
        }
    }

    /**
     * Plain Java serialization of one object into a byte array; it throws if the object graph
     * holds a type that is not serializable.
     */
    private byte[] serialize(Object item) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(item);
        return bos.toByteArray();
    }

    /**
     * 从服务器拉取一次指令并处理
     */
    final void pollServer() {
        // Performs one long-poll GET for the next push after pushSeq. On 200 it updates the
        // sequence, stamps the last-alive time and acts on the first header found in the order
        // PUT, NEWBLOCKS, EXTENSIONS, UPDATE, DATA; on 408 it disconnects, and any other status or
        // exception counts as an error.
        try {
            final URL queryURL = new URL(getServerUrl() +
                    ReplCredentials.channelId + "?/pull/" + pushSeq + "?v=3.31.0123");
            HttpURLConnection conn = (HttpURLConnection) queryURL.openConnection();
            conn.setConnectTimeout(30000); // 30 seconds
            conn.setReadTimeout(2 * 60000); // 2 minutes
            conn.setRequestMethod("GET");
            // The app's package name is sent in X-PACKAGE with every pull.
            conn.setRequestProperty("X-PACKAGE", form.getPackageName());
            int statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                errorCount = 0;

                // 取 X-PUSH-SEQ 头部
                String xpSeq = conn.getHeaderField("X-PUSH-SEQ");
                // With an X-PUSH-SEQ header the relay sets the sequence outright; without one the
                // client just advances it by one, e.g. 4 becomes 5.
                if (xpSeq != null) {
                    pushSeq = Integer.parseInt(xpSeq);
                    // A value of -2 means the relay is not ready: the sequence resets to 0 and
                    // nothing is handled. waitCount is compared before it grows, so a toast shows
                    // at counts 0, 2, 4 and 6, and the eleventh such reply in a row (count 10)
                    // disconnects.
                    if (pushSeq == -2) {
                        // 服务器还未准备好，继续
                        pushSeq = 0;
                        if (waitCount < 8 && waitCount % 2 == 0) {
                            showMessage("正在连接，请稍候");
                        }
                        if (waitCount++ == 10) {
                            onDisconnect();
                        }
                        return;
                    }
                    // 服务器已准备好，恢复对接
                    waitCount = 0;
                } else {
                    pushSeq++;
                }

                // apply writes the timestamp asynchronously, so the poll thread does not wait on
                // disk.
                prefsEditor.putLong("repl_last_alive",
                        System.currentTimeMillis()).apply();

                Properties params = new Properties();

                // 取 X-PUSH-PUT 头部
                String xpPut = conn.getHeaderField("X-PUSH-PUT");
                if (xpPut != null) {
                    // 有文件传输请求
                    // 若为最新版响应有一个 X-PUSH-UPDATE 头部
                    boolean updating = conn.getHeaderField("X-PUSH-UPDATE") != null;
                    // 若要进行升级则需要提醒
                    if (updating) {
                        showMessage("发现新版AI2伴侣，正在下载安装");
                    }
                    // 所有的 PUT 文件存储到一个临时文件夹
                    String tmpFileName = saveToTempFile(conn.getInputStream());
                    // 将临时文件在本应用中定位
                    params.setProperty("filename", xpPut);
                    Properties urlEncodedData = new Properties();
                    urlEncodedData.setProperty("content", tmpFileName);

                    // Goes to the PUT branch of handleRequest (cmdName "/", filename "PUT"), which
                    // checks the name and moves the temp file into packageDir.
                    sendRequest("/", "PUT", params, urlEncodedData);
                    if (updating) {
                        // For an update the same saved file is then opened with the system
                        // installer, all loops are stopped through releaseSemaphore, and the
                        // application finishes.
                        params.setProperty("package", xpPut);
                        sendRequest("/_package", "POST", params, null);
                        releaseSemaphore();
                        Form.finishApplication();
                    }
                } else if (conn.getHeaderField("X-PUSH-NEWBLOCKS") != null) {
                    // 有新版图形指令
                    String[] bulk = (String[]) readGzipObject(conn.getInputStream());
                    params.setProperty("mac", bulk[0]);
                    params.setProperty("seq", bulk[1]);
                    params.setProperty("blockid", bulk[2]);
                    params.setProperty("code", bulk[3]);
                    sendRequest("/_newblocks", "POST", params, null);
                } else if (conn.getHeaderField("X-PUSH-EXTENSIONS") != null) {
                    // 返回新版扩展配置
                    String text = (String) readGzipObject(conn.getInputStream());
                    // The payload has the form name=value; everything after the first '=' is
                    // URL-decoded into the JSON array, e.g. "ext=%5B%5D" yields "[]". Text with no
                    // '=' or starting with one is refused with a toast.
                    int sep = text.indexOf('=');
                    if (sep > 0) {
                        String data = text.substring(sep + 1);
                        params.setProperty("extensions", urlDecode(data));
                        sendRequest("/_extensions", "POST", params, null);
                    } else {
                        showMessage("参数错误：" + text);
                    }
                } else if (conn.getHeaderField("X-PUSH-UPDATE") != null) {
                    // 有版本更新
                    notifyUpdate();
                }
                // 服务端发来的屏幕切换数据
                else if (conn.getHeaderField("X-PUSH-DATA") != null) {
                    String dataType = conn.getHeaderField("X-PUSH-DATA");
                    // The body is a gzipped byte array holding a second serialized object. For
                    // type SCREEN that object is an array of action, screen name and serialized
                    // value; the value is decoded only when a third entry exists, otherwise null
                    // is passed on.
                    byte[] retValue = (byte[]) readGzipObject(conn.getInputStream());
                    Object updatedValue = deserialize(retValue);
                    if ("SCREEN".equals(dataType)) {
                        Object[] result = (Object[]) updatedValue;
                        Object retData = null;
                        if (result.length > 2) {
                            retData = deserialize((byte[]) result[2]);
                        }
                        if ("SCREEN-PUSH".equals(result[0])) {
                            // 【下一屏】的启动值
                            form.setStartValue(retData);
                        } else if ("SCREEN-POP".equals(result[0])) {
                            // 【上一屏】的返回值
                            form.setResult((String)result[1], retData);
                        }
                    }
                }
            } else if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                onDisconnect();
            } else {
                // Other statuses are thrown so the catch below counts them together with network
                // failures.
                throw new RuntimeException(conn.getResponseMessage());
            }
        } catch (Exception e) {
            // errorCount is compared before it grows, so five failures in a row each sleep 2 s and
            // show a toast, and the sixth disconnects; any 200 reply resets the count.
            if (errorCount++ == 5) {
                onDisconnect();
            } else {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
                showMessage("获取数据失败：" + e.getMessage());
            }
        }
    }

    /**
     * 处理收到的请求
     */
    public ReplHttpServer.Response handleRequest(String cmdName, String filename,
                                                 Properties urlParams,
                                                 Properties params, Properties data,
                                                 Socket inSocket) {
        // Dispatches on cmdName and, for uploads, on filename equal to PUT. A Response is returned
        // only for a /_package request without a package name; every other path returns null and
        // reports problems as toasts.
        ReplHttpServer.Response resp = null;
        String content;
        // 数据校验密钥
        final byte[] hmacKey = ReplCredentials.hmacKey;

        if (cmdName.equals("/_newblocks")) {
            // Done before eval because this runs on whichever thread delivered the request, such
            // as the poll thread.
            syncContextClassLoader();
            String seq = params.getProperty("seq", "0");
            String blockid = params.getProperty("blockid");
            content = params.getProperty("code");
            // The mac must equal the HMAC of code, seq and blockid joined in that order, e.g. code
            // "(foo)", seq "3" and blockid "7" sign "(foo)37"; with no key, nothing is evaluated.
            if (hmacKey != null) {
                String mac;
                try {
                    mac = computeHmac(hmacKey, content + seq + blockid);
                } catch (Exception ex) {
                    showMessage("计算数据校验值出错");
                    return resp;
                }
                if (!params.getProperty("mac", "").equals(mac)) {
                    showMessage("数据校验不通过");
                    return resp;
                }

                // A clear-form command is not run at once; it sets clearFormPending so the clear
                // runs just before the next evaluated block.
                if ("(clear-current-form)".equals(content)) {
                    clearFormPending = true;
                } else {
                    try {
                        // "#f" is accepted but evaluates nothing and does not start the eval
                        // thread.
                        if (!"#f".equals(content)) {
                            // replStarted guards evalThread.start, since a Thread may be started
                            // only once.
                            if (!replStarted) {
                                evalThread.start();
                            }
                            replStarted = true;
                            if (clearFormPending) {
                                clearFormPending = false;
                                // The pending clear is evaluated with block id -2, ahead of the
                                // block's own code.
                                scheme.eval("(begin " +
                                        "(require <com.google.youngandroid.runtime>) " +
                                        "(process-repl-input -2 (clear-current-form) ))");
                            }

                            // The code is wrapped in begin and passed to process-repl-input with
                            // its block id; blockid is spliced in as raw text, so it must read as
                            // a Scheme literal.
                            scheme.eval("(begin " +
                                    "(require <com.google.youngandroid.runtime>) " +
                                    "(process-repl-input " + blockid + " (begin " + content + " ) ))");
                        }
                    } catch (Throwable ex) {
                        // Any failure, interpreter errors included, is recorded as a BAD return
                        // value for that block, which the eval thread later turns into a queued
                        // dict-set! entry.
                        RetValManager.appendReturnValue(blockid, "BAD", ex.toString());
                    }
                }
            } else {
                showMessage("缺少数据校验值");
            }
        } else if (cmdName.equals("/_package")) {
            // 打开系统界面安装下载的安装包
            content = params.getProperty("package", null);

            if (content == null) {
                resp = new ReplHttpServer.Response("200 OK", "text/plain", "NOT OK");
            } else {
                // The package name is resolved under packageDir; NougatUtil supplies the Uri, and
                // the read grant lets the installer opened in a new task read the file.
                java.io.File file = new java.io.File(packageDir, content);

                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(NougatUtil.getPackageUri(form, file),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                form.startActivity(intent);
            }
        } else if (cmdName.equals("/_extensions")) {
            // loadExtensions returns null on success, otherwise the message to show.
            content = loadExtensions(params);
            if (content != null) {
                showMessage(content);
            }
        } else if (filename.equals("PUT")) {
            // content holds the temp file path set by pollServer; on every path the temp file is
            // deleted, after the move when the name passes the check.
            content = data.getProperty("content", null);
            if (content != null) {

                java.io.File file = new java.io.File(content);
                filename = params.getProperty("filename", null);
                if (filename != null) {
                    // Make sure the filename contains no relative paths
                    if (filename.startsWith("..") || filename.endsWith("..")
                            || filename.indexOf("../") >= 0) {
                        content = "文件名不合法";
                        file.delete();
                    } else {
                        content = null;
                        try {
                            moveFile(file, new java.io.File(packageDir, filename));
                        } catch (IOException ioe) {
                            content = "保存文件失败：" + ioe.getMessage();
                        } finally {
                            file.delete();
                        }
                    }
                } else {
                    file.delete();
                    content = "文件名为空";
                }
            } else {
                content = "文件内容为空";
            }
            if (content != null) {
                showMessage(content);
            }
        }
        else
            showMessage("收到未能识别的数据");

        return resp;
    }

    /**
     * 重置传输序列
     */
    @Override
    public void resetPushSeq() {
        // Lets the next pull start again from sequence 0.
        pushSeq = 0;
    }

    /**
     * 下次执行指令前是否先清空当前屏幕
     */
    private boolean clearFormPending;

    /**
     * 异步通知服务器改变屏幕
     */
    public void pushScreen(String screen, Object value) {
        // Screen names are trimmed and must start with a letter followed by word characters, e.g.
        // " Screen2 " is sent as "Screen2" while "2nd" is refused with a toast.
        String trimmed = (screen == null)? null : screen.trim();
        if (trimmed == null || trimmed.length() == 0) {
            showMessage("屏幕名称不能为空");
        } else if (!trimmed.matches("^[a-zA-Z]\\w*$")) {
            showMessage("屏幕名称无效：" + trimmed);
        } else {
            sendAsync("SCREEN-PUSH", trimmed, value);
        }
    }

    /**
     * 异步通知服务器设置屏幕返回值
     */
    public void popScreen(String screen, Object value) {
        // Unlike pushScreen, the screen name is sent without any check and may be null.
        sendAsync("SCREEN-POP", screen, value);
    }

    /**
     * 唤醒信号量
     */
    @Override
    public void releaseSemaphore() {
        // Stops all loops and wakes every thread waiting on RetValManager's semaphore; notifyAll
        // requires holding that monitor, hence the synchronized block.
        disconnected = true;
        synchronized (RetValManager.SEMAPHORE) {
            try {
                RetValManager.SEMAPHORE.notifyAll();
            } catch (Exception ex) {
            }
        }
    }
    /**
     * 停止运行，重启动
     */
    private void onDisconnect() {
        // Stops all loops, then shows a dialog on the UI thread: reconnect starts a fresh instance
        // of the form's own activity class, and quit finishes the application.
        disconnected = true;
        form.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(form)
                        .setMessage("与服务器的连接已断开")
                        .setPositiveButton("重新连接",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        form.startActivity(new Intent(form, form.getClass()));
                                    }
                                })
                        .setNegativeButton("退出",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Form.finishApplication();
                                    }
                                })
                        .create().show();
            }
        });
    }

    /**
     * 获取数据服务器地址
     */
    private String getServerUrl() {
        // The companion.relay setting points it at a relay of one's own, such as this machine's.
        return System.getProperty("companion.relay") != null ? System.getProperty("companion.relay")
                : (serverTag == null) ? "https://app.push-relay.example/push/"
                : (serverTag.equals("vip") ? "https://vip.push-relay.example/push/"
                : (serverTag.equals("dev") ? "https://dev.push-relay.example/push/"
                : ("https://{sd}.relay-host.example/push/").replace("{sd}", serverTag)));
    }
}
