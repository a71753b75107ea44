package com.dorsara.libsldp;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;

/**
 * A connection over TCP, optionally with TLS. The socket is a non-blocking SocketChannel
 * registered on ConnectionManager's selector, and every event is handled on its thread:
 * ConnectionManager calls connect() and then processEvent() for each ready key. Subclasses get
 * onConnect() once the connection (and the TLS handshake) is up, and onRecv() with the received
 * bytes; they send with Append() (buffered) and Send() (buffered, then written). Bytes that onRecv
 * leaves in the buffer are handed to it again, with the next bytes behind them.
 */
abstract class TcpConnection extends Connection {
    private static final String TAG = "TcpConnection";
    /**
     * A connection that receives nothing for this long is closed.
     */
    static final long INACTIVITY_TIMEOUT_MS = 10_000;
    private static final int RECV_BUFFER_SIZE = 256 * 1024;
    private static final int MAX_RECV_BUFFER_SIZE = 16 * 1024 * 1024;
    private static final int SEND_BUFFER_SIZE = 16 * 1024;

    /**
     * Where to connect and what to ask for, filled from the stream URI by ConnectionManager.
     */
    static class Config {
        int connectionId;
        String host;
        int port;
        boolean ssl;
        String user;
        String pass;
        String app;
        String stream;
        int steadyDelayMs;
    }

    final String host_;
    final int port_;
    final boolean ssl_;

    private SocketChannel channel_;
    private SelectionKey key_;
    private final SSLEngine sslEngine_;
    private ByteBuffer netIn_;   // TLS records received, write mode
    private ByteBuffer netOut_;  // TLS records to send, read mode
    private ByteBuffer recvBuffer_ = ByteBuffer.allocate(RECV_BUFFER_SIZE); // write mode
    private ByteBuffer sendBuffer_ = ByteBuffer.allocate(SEND_BUFFER_SIZE); // write mode
    private boolean connected_;
    private volatile boolean closed_;
    private volatile long bytesRecv_;
    private volatile long bytesSent_;
    private volatile long lastActivityMs_ = SystemClock.uptimeMillis();

    TcpConnection(Config config) throws IOException {
        connectionId_ = config.connectionId;
        host_ = config.host;
        port_ = config.port;
        ssl_ = config.ssl;
        if (ssl_) {
            try {
                sslEngine_ = SSLContext.getDefault().createSSLEngine(host_, port_);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            sslEngine_.setUseClientMode(true);
            SSLParameters parameters = sslEngine_.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslEngine_.setSSLParameters(parameters);
            netIn_ = ByteBuffer.allocate(sslEngine_.getSession().getPacketBufferSize());
            netOut_ = ByteBuffer.allocate(sslEngine_.getSession().getPacketBufferSize());
            ((Buffer) netOut_).flip();
        } else {
            sslEngine_ = null;
        }
    }

    /**
     * The connection (and the TLS handshake) is up; requests may be sent.
     */
    abstract void onConnect();

    /**
     * Received bytes from position 0 to the limit. What is consumed is marked by moving the
     * position; the rest comes again with the next bytes.
     */
    abstract void onRecv(ByteBuffer buffer);

    /**
     * Called about 5 times per second while nothing waits to be sent.
     */
    void onSend() {
    }

    @Override
    long getBytesRecv() {
        return bytesRecv_;
    }

    @Override
    long getBytesSent() {
        return bytesSent_;
    }

    @Override
    void release() {
        close();
    }

    /**
     * Opens the socket and starts connecting; called on the selector thread. A failure closes the
     * connection, which the subclass reports.
     */
    void connect() throws IOException {
        if (closed_) {
            return;
        }
        Log.v(TAG, "connect " + host_ + ":" + port_ + " ssl=" + ssl_);
        lastActivityMs_ = SystemClock.uptimeMillis();
        notifyOnStateChange(SldpPlayer.ConnectionState.INITIALIZED, SldpPlayer.Status.SUCCESS);
        try {
            synchronized (this) {
                channel_ = SocketChannel.open();
                channel_.configureBlocking(false);
                channel_.socket().setTcpNoDelay(true);
                key_ = channel_.register(ConnectionManager.INSTANCE.getSelector(), SelectionKey.OP_CONNECT, this);
                if (channel_.connect(new InetSocketAddress(host_, port_))) {
                    onTcpConnected();
                }
            }
        } catch (IOException | UnresolvedAddressException | SecurityException e) {
            Log.e(TAG, "connect failed: " + e);
            close();
        }
    }

    /**
     * Handles a ready key of this connection on the selector thread. Any failure, including one
     * thrown by the subclass while it parses, closes the connection.
     */
    synchronized void processEvent(SelectionKey key) {
        if (closed_) {
            return;
        }
        try {
            if (key.isConnectable()) {
                if (!channel_.finishConnect()) {
                    return;
                }
                onTcpConnected();
            }
            if (!closed_ && key.isValid() && key.isWritable()) {
                if (ssl_ && !connected_) {
                    // the rest of a handshake message
                    if (writeNetOut()) {
                        key_.interestOps(SelectionKey.OP_READ);
                        handshake();
                    }
                } else {
                    flush();
                }
            }
            if (!closed_ && key.isValid() && key.isReadable()) {
                read();
            }
        } catch (Exception e) {
            Log.e(TAG, "connection " + connectionId_ + " failed: " + e);
            close();
        }
    }

    /**
     * Closes the connection when it received nothing for INACTIVITY_TIMEOUT_MS.
     */
    void verifyInactivity() {
        if (closed_) {
            return;
        }
        final long idleMs = SystemClock.uptimeMillis() - lastActivityMs_;
        if (idleMs > INACTIVITY_TIMEOUT_MS) {
            Log.w(TAG, "connection " + connectionId_ + " inactive for " + idleMs + "ms");
            close();
        }
    }

    /**
     * Bytes waiting to be written to the socket.
     */
    synchronized int getSendBufferRemaining() {
        return sendBuffer_.position() + (netOut_ != null ? netOut_.remaining() : 0);
    }

    /**
     * Closes the socket; later events and sends are ignored. Subclasses report the disconnect.
     */
    synchronized void close() {
        if (closed_) {
            return;
        }
        closed_ = true;
        connected_ = false;
        Log.v(TAG, "close connection " + connectionId_);
        if (key_ != null) {
            key_.cancel();
        }
        if (sslEngine_ != null) {
            sslEngine_.closeOutbound();
        }
        if (channel_ != null) {
            try {
                channel_.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e);
            }
        }
    }

    synchronized void Append(byte[] data, int offset, int length) {
        if (sendBuffer_.remaining() < length) {
            int capacity = sendBuffer_.capacity();
            while (capacity - sendBuffer_.position() < length) {
                capacity *= 2;
            }
            ByteBuffer bigger = ByteBuffer.allocate(capacity);
            ((Buffer) sendBuffer_).flip();
            bigger.put(sendBuffer_);
            sendBuffer_ = bigger;
        }
        sendBuffer_.put(data, offset, length);
    }

    void Append(byte[] data) {
        Append(data, 0, data.length);
    }

    void Append(String text) {
        Append(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Appends the bytes and writes what the socket takes; the rest follows when it is writable.
     * Before the connection is up, the bytes wait.
     */
    synchronized void Send(byte[] data, int offset, int length) throws IOException {
        Append(data, offset, length);
        flush();
    }

    void Send(byte[] data) throws IOException {
        Send(data, 0, data.length);
    }

    void Send(String text) throws IOException {
        Send(text.getBytes(StandardCharsets.UTF_8));
    }

    private void onTcpConnected() throws IOException {
        Log.v(TAG, "connected " + host_ + ":" + port_);
        lastActivityMs_ = SystemClock.uptimeMillis();
        key_.interestOps(SelectionKey.OP_READ);
        if (ssl_) {
            sslEngine_.beginHandshake();
            handshake();
        } else {
            onConnected();
        }
    }

    private void onConnected() throws IOException {
        connected_ = true;
        onConnect();
        if (!closed_) {
            flush();
        }
    }

    private void read() throws IOException {
        final int count;
        if (ssl_) {
            if (!netIn_.hasRemaining()) {
                netIn_ = grow(netIn_);
            }
            count = channel_.read(netIn_);
        } else {
            if (!recvBuffer_.hasRemaining()) {
                recvBuffer_ = grow(recvBuffer_);
            }
            count = channel_.read(recvBuffer_);
        }
        if (count > 0) {
            bytesRecv_ += count;
            lastActivityMs_ = SystemClock.uptimeMillis();
        }
        if (ssl_) {
            if (!connected_) {
                handshake();
            }
            if (connected_) {
                unwrap();
            }
        }
        if (connected_ && !closed_) {
            deliver();
        }
        if (count < 0 && !closed_) {
            Log.v(TAG, "connection " + connectionId_ + " closed by peer");
            close();
        }
    }

    /**
     * Hands the received bytes to onRecv until it consumes nothing more.
     */
    private void deliver() {
        ((Buffer) recvBuffer_).flip();
        while (recvBuffer_.hasRemaining() && !closed_) {
            final int before = recvBuffer_.remaining();
            onRecv(recvBuffer_);
            final int after = recvBuffer_.remaining();
            if (after == 0 || after >= before) {
                break;
            }
            recvBuffer_.compact();
            ((Buffer) recvBuffer_).flip();
        }
        recvBuffer_.compact();
    }

    private static ByteBuffer grow(ByteBuffer buffer) throws IOException {
        if (buffer.capacity() >= MAX_RECV_BUFFER_SIZE) {
            throw new IOException("receive buffer full");
        }
        ByteBuffer bigger = ByteBuffer.allocate(buffer.capacity() * 2);
        ((Buffer) buffer).flip();
        bigger.put(buffer);
        return bigger;
    }

    /**
     * Decrypts the received TLS records into the receive buffer. Returns the last result, or null
     * when no record was complete.
     */
    private SSLEngineResult unwrap() throws IOException {
        SSLEngineResult result = null;
        ((Buffer) netIn_).flip();
        try {
            while (netIn_.hasRemaining()) {
                result = sslEngine_.unwrap(netIn_, recvBuffer_);
                final SSLEngineResult.Status status = result.getStatus();
                if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    recvBuffer_ = grow(recvBuffer_);
                    continue;
                }
                if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    if (netIn_.limit() == netIn_.capacity() && netIn_.position() == 0) {
                        // a record larger than the buffer
                        netIn_.compact();
                        netIn_ = grow(netIn_);
                        ((Buffer) netIn_).flip();
                        continue;
                    }
                    break;
                }
                if (status == SSLEngineResult.Status.CLOSED) {
                    throw new IOException("TLS closed by peer");
                }
                if (result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                        && result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.FINISHED
                        && connected_) {
                    // renegotiation or post-handshake messages
                    runHandshakeSteps();
                }
                if (!connected_) {
                    break;
                }
            }
        } finally {
            netIn_.compact();
        }
        return result;
    }

    /**
     * Drives the TLS handshake as far as the received bytes allow; once it is done the
     * connection is up.
     */
    private void handshake() throws IOException {
        while (!closed_) {
            final SSLEngineResult.HandshakeStatus status = sslEngine_.getHandshakeStatus();
            switch (status) {
                case NEED_WRAP:
                    if (!wrap(ByteBuffer.allocate(0))) {
                        // continue when the socket is writable
                        key_.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        return;
                    }
                    break;
                case NEED_TASK:
                    runDelegatedTasks();
                    break;
                case FINISHED:
                case NOT_HANDSHAKING:
                    Log.v(TAG, "TLS handshake done: " + sslEngine_.getSession().getProtocol());
                    onConnected();
                    return;
                default: // NEED_UNWRAP
                    final SSLEngineResult result = unwrap();
                    if (result == null || result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        return; // wait for more bytes
                    }
                    if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
                        Log.v(TAG, "TLS handshake done: " + sslEngine_.getSession().getProtocol());
                        onConnected();
                        return;
                    }
                    break;
            }
        }
    }

    private void runHandshakeSteps() throws IOException {
        SSLEngineResult.HandshakeStatus status = sslEngine_.getHandshakeStatus();
        while (status == SSLEngineResult.HandshakeStatus.NEED_TASK
                || status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                runDelegatedTasks();
            } else {
                wrap(ByteBuffer.allocate(0));
            }
            status = sslEngine_.getHandshakeStatus();
        }
    }

    private void runDelegatedTasks() {
        Runnable task;
        while ((task = sslEngine_.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /**
     * Encrypts from the source into TLS records and writes them. Returns false when the socket
     * did not take all of them.
     */
    private boolean wrap(ByteBuffer source) throws IOException {
        do {
            if (!writeNetOut()) {
                return false;
            }
            netOut_.clear();
            final SSLEngineResult result = sslEngine_.wrap(source, netOut_);
            ((Buffer) netOut_).flip();
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                netOut_ = ByteBuffer.allocate(netOut_.capacity() * 2);
                ((Buffer) netOut_).flip();
                continue;
            }
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                throw new IOException("TLS closed");
            }
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                runDelegatedTasks();
            }
            if (result.bytesProduced() == 0 && result.bytesConsumed() == 0) {
                break;
            }
        } while (source.hasRemaining());
        return writeNetOut();
    }

    private boolean writeNetOut() throws IOException {
        while (netOut_.hasRemaining()) {
            final int count = channel_.write(netOut_);
            if (count <= 0) {
                return false;
            }
            bytesSent_ += count;
        }
        return true;
    }

    /**
     * Writes the send buffer as far as the socket takes it and asks for a write event when bytes
     * remain.
     */
    private void flush() throws IOException {
        if (!connected_ || closed_ || channel_ == null) {
            return;
        }
        ((Buffer) sendBuffer_).flip();
        try {
            if (ssl_) {
                wrap(sendBuffer_);
            } else {
                while (sendBuffer_.hasRemaining()) {
                    final int count = channel_.write(sendBuffer_);
                    if (count <= 0) {
                        break;
                    }
                    bytesSent_ += count;
                }
            }
        } finally {
            sendBuffer_.compact();
        }
        if (key_ != null && key_.isValid()) {
            final boolean pending = sendBuffer_.position() > 0 || (netOut_ != null && netOut_.hasRemaining());
            key_.interestOps(pending ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
        }
    }
}
