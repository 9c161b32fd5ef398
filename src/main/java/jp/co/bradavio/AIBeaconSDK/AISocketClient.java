package jp.co.bradavio.AIBeaconSDK;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * The `AISocketClient` class is used to establish a socket connection.<br>
 * This is a wrapper class of Socket. (internal use)<br>
 */
class AISocketClient {

    @Nullable
    private InputStream inputStream;
    @Nullable
    private BufferedReader reader;
    @Nullable
    private OutputStream outputStream;
    @Nullable
    private Socket socket;
    @NonNull
    private String hostName;
    private int port;

    /**
     * Constructor.<br>
     * When this constructor is used, connect to the server using open() another time.<br>
     *
     * @param hostName
     * host name
     * @param port
     * port number
     */
    AISocketClient(@NonNull String hostName, int port) {
        AILog.d("instance created");
        this.hostName = hostName;
        this.port = port;
    }

    /**
     * Closes the connection.
     */
    void close() {
        AILog.d("invoke");
        try {
            if (inputStream != null) {
                inputStream.close();
                AILog.d("inputStream closed");
            } else {
                AILog.d("inputStream is null");
            }
            if (outputStream != null) {
                outputStream.close();
                AILog.d("outputStream closed");
            } else {
                AILog.d("outputStream is null");
            }
            if (socket != null) {
                socket.close();
                AILog.d("tcpSocket closed");
            } else {
                AILog.d("tcpSocket is null");
            }
        } catch (IOException e) {
            AILog.e("IOException: message = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Connects to server.
     *
     * @param timeout
     * timeout
     * @param callback
     * completion callback
     */
    void open(final int timeout, @Nullable final OpenCallback callback) {
        AILog.d("invoke");
        AILog.d("connect to " + hostName + ":" + port);
        AILog.d("timeout = " + timeout);

        // The AsyncTasks capture this reference so that the connection fields they set are visible
        // on the same instance.
        final AISocketClient instance = this;

        // Connecting on a background thread keeps network work off the main thread, and
        // onPostExecute then delivers the callback on the main thread.
        new AsyncTask<Void, Integer, Errno>() {
            @Override
            protected Errno doInBackground(Void... params) {
                try {
                    // A new Socket replaces any earlier one without closing it, so calling open
                    // twice leaves the first socket open.
                    instance.socket = new Socket();
                    // timeout is in milliseconds; zero means waiting with no limit, as
                    // java.net.Socket defines it.
                    instance.socket.connect(
                        new InetSocketAddress(instance.hostName, instance.port), timeout);
                    instance.inputStream = instance.socket.getInputStream();
                    instance.reader = new BufferedReader(new InputStreamReader(instance.inputStream, "UTF-8"));
                    instance.outputStream = instance.socket.getOutputStream();
                } catch (SocketTimeoutException e) {
                    AILog.e("SocketTimeoutException: message = " + e.getMessage());
                    e.printStackTrace();
                    return Errno.TIMEOUT;
                } catch (UnknownHostException e) {
                    AILog.e("UnknownHostException: message = " + e.getMessage());
                    e.printStackTrace();
                    return Errno.CONNECTION_FAILED;
                } catch (IOException e) {
                    AILog.e("IOException: message = " + e.getMessage());
                    e.printStackTrace();
                    return Errno.CONNECTION_FAILED;
                }
                AILog.d("connection succeeded");
                return Errno.OK;
            }

            @Override
            protected void onPostExecute(Errno errno) {
                AILog.d("onPostExecute: errno = " + errno);

                if (callback != null) {
                    callback.completion(errno);
                }
            }
        }.execute();
    }

    /**
     * Connects to server.
     * [Adapter method] Default value of `timeout` is 5000.<br>
     *
     * @param callback
     * completion callback
     */
    void open(@Nullable final OpenCallback callback) {
        open(5000, callback);
    }

    /**
     * Reads data.
     *
     * @param maxLength
     * read data's max length
     * @param callback
     * completion callback
     */
    void readData(final int maxLength, @Nullable final ReadDataCallback callback) {
        AILog.d("invoke");
        AILog.d("maxLength = " + maxLength);

        final AISocketClient instance = this;

        new AsyncTask<Void, Integer, ReadDataResult>() {
            @Override
            protected ReadDataResult doInBackground(Void... params) {
                int readSize = 0;

                try {
                    if (instance.inputStream == null) {
                        AILog.e("inputStream is null");
                        return new ReadDataResult(null, 0, Errno.NO_INPUT_STREAM);
                    }

                    // The connection's one reader keeps what it buffered past maxLength for the
                    // next call.
                    BufferedReader reader = instance.reader;

                    // maxLength counts UTF-8 decoded characters, not bytes.
                    char[] buff = new char[maxLength];
                    // A single read may return fewer than maxLength characters; it returns -1 at
                    // end of stream.
                    readSize = reader.read(buff, 0, maxLength);
                    AILog.d("readSize = " + readSize);

                    // Both end of stream (-1) and zero characters are treated as READ_FAILED.
                    if (readSize <= 0) {
                        AILog.e("read failure");
                        return new ReadDataResult(null, 0, Errno.READ_FAILED);
                    }
                    // Only the characters actually read are copied, so data.length always equals
                    // readSize on success.
                    char[] data = Arrays.copyOfRange(buff, 0, readSize);
                    AILog.d("data (string) = " + String.valueOf(data));

                    AILog.d("read completed");
                    return new ReadDataResult(data, readSize, Errno.OK);
                } catch (IOException e) {
                    AILog.e("IOException: message = " + e.getMessage());
                    e.printStackTrace();
                    return new ReadDataResult(null, 0, Errno.READ_FAILED);
                }
            }

            @Override
            protected void onPostExecute(ReadDataResult result) {
                AILog.d("onPostExecute: result = " + result);

                if (callback != null) {
                    callback.completion(result.data, result.readSize, result.errno);
                }
            }
        }.execute();
    }

    /**
     * Reads data.
     * [Adapter method] Default value of `maxLength` is 1024.<br>
     *
     * @param callback
     * completion callback
     */
    void readData(@Nullable final ReadDataCallback callback) {
        readData(1024, callback);
    }

    /**
     * Writes data.
     *
     * @param data
     * datas to write
     * @param callback
     * completion callback
     */
    void writeData(@NonNull final char[] data, @Nullable final WriteDataCallback callback) {
        AILog.d("invoke");
        // An empty array is rejected on the calling thread, and the callback runs at once, before
        // this method returns.
        if (data.length == 0) {
            AILog.e("data is empty");
            if (callback != null) {
                callback.completion(0, Errno.INVALID_DATA);
            }
            return;
        }
        AILog.d("data (string) = " + String.valueOf(data));

        final AISocketClient instance = this;

        new AsyncTask<Void, Integer, WriteDataResult>() {
            @Override
            protected WriteDataResult doInBackground(Void... params) {
                try {
                    if (instance.outputStream == null) {
                        AILog.e("outputStream is null");
                        return new WriteDataResult(0, Errno.NO_OUTPUT_STREAM);
                    }

                    // The writer is flushed but not closed, because closing it would also close
                    // the socket's output stream.
                    BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(instance.outputStream, "UTF-8"));
                    writer.write(data);
                    writer.flush();

                    AILog.d("write completed");
                    // The size reported is the number of characters written, which can differ from
                    // the UTF-8 byte count for non-ASCII text.
                    return new WriteDataResult(data.length, Errno.OK);
                } catch (IOException e) {
                    AILog.e("IOException: message = " + e.getMessage());
                    e.printStackTrace();
                    return new WriteDataResult(0, Errno.WRITE_FAILED);
                }
            }

            @Override
            protected void onPostExecute(WriteDataResult result) {
                AILog.d("onPostExecute: result = " + result);

                if (callback != null) {
                    callback.completion(result.writeSize, result.errno);
                }
            }
        }.execute();
    }

    /**
     * Enum of error numbers.
     */
    enum Errno {

        /** 正常終了. */
        OK,

        /** タイムアウト. */
        TIMEOUT,

        /** 接続失敗. */
        CONNECTION_FAILED,

        /** データが無効. */
        INVALID_DATA,

        /** 入力ストリームが無い. */
        NO_INPUT_STREAM,

        /** 出力ストリームが無い. */
        NO_OUTPUT_STREAM,

        /** 読み込み失敗. */
        READ_FAILED,

        /** 書き込み失敗. */
        WRITE_FAILED,

        /** 未定義. */
        UNKNOWN;
    }

    /**
     * Struct of read data result.
     */
    class ReadDataResult {
        /**
         * These are inner classes rather than static ones, so every result object holds a
         * reference to its AISocketClient.
         */
        int readSize = 0;
        @Nullable
        char[] data;
        @NonNull
        Errno errno = Errno.UNKNOWN;

        /**
         * Constructor.
         *
         * @param data
         * received data
         * @param readSize
         * received data's size
         * @param errno
         * errno
         */
        ReadDataResult(@Nullable char[] data, int readSize, @NonNull Errno errno) {
            this.data = data;
            this.readSize = readSize;
            this.errno = errno;
        }
    }

    /**
     * Struct of Write data result.
     */
    class WriteDataResult {
        int writeSize = 0;
        @NonNull
        Errno errno = Errno.UNKNOWN;

        /**
         * Constructor.
         *
         * @param writeSize
         * send data's size
         * @param errno
         * errno
         */
        WriteDataResult(int writeSize, @NonNull Errno errno) {
            this.writeSize = writeSize;
            this.errno = errno;
        }
    }

    /**
     * Callback interface for open().<br>
     */
    interface OpenCallback {

        /**
         * The completion routine.
         *
         * @param errno
         * errno
         */
        void completion(@NonNull Errno errno);
    }

    /**
     * Callback interface for readData().<br>
     */
    interface ReadDataCallback {

        /**
         * The completion routine.
         *
         * @param data
         * the data
         * @param readSize
         * the actual number of received characters
         * @param errno
         * errno
         */
        void completion(@Nullable char[] data, int readSize, Errno errno);
    }

    /**
     * Callback interface for writeData().<br>
     */
    interface WriteDataCallback {

        /**
         * The completion routine.
         *
         * @param writeSize
         * the actual number of sent characters
         * @param errno
         * errno
         */
        void completion(int writeSize, Errno errno);
    }
}
