/*
 * Backs LocalSocket with JDK Unix-domain channels. bind listens on the address name, used as a
 * filesystem path, and publishes the listener under this socket's descriptor for
 * ShadowLocalServerSocket. That class's accept fills in channel, which both streams then read and
 * write.
 */
package com.obnovia.web.core;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: Robolectric's LocalSocket creates no socket, so this one runs over JDK 17's
 * Unix-domain socket channels. Descriptors handed on for sending are kept in sentDescriptors.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	/**
	 * The map is static so that the server-socket shadow, a separate object, can find the
	 * listener. It is keyed by descriptor identity, since FileDescriptor does not override equals.
	 */
	static final Map<FileDescriptor, ServerSocketChannel> bound = new ConcurrentHashMap<>();
	static volatile FileDescriptor[] sentDescriptors;
	/**
	 * A new, unopened FileDescriptor that serves only as this socket's key in bound.
	 */
	private final FileDescriptor fd = new FileDescriptor();
	private ServerSocketChannel server;
	/**
	 * Set by ShadowLocalServerSocket.accept. A socket that was only bound has no channel, so its
	 * streams cannot be used.
	 */
	SocketChannel channel;

	@Implementation
	protected void bind(LocalSocketAddress address) throws IOException {
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(address.getName()));
		bound.put(fd, server);
	}

	@Implementation
	protected FileDescriptor getFileDescriptor() {
		return fd;
	}

	@Implementation
	protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
		// A null array leaves the last recorded descriptors in place.
		if (fds != null) {
			sentDescriptors = fds;
		}
	}

	@Implementation
	protected InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				// End of stream (-1) stays -1. The mask turns a byte such as -1 into 255, as the
				// InputStream contract requires.
				return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return channel.read(ByteBuffer.wrap(b, off, len));
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
				// A single channel write may take only part of the buffer, so the write repeats
				// until nothing remains.
				while (buffer.hasRemaining()) {
					channel.write(buffer);
				}
			}
		};
	}

	@Implementation
	protected void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
		if (server != null) {
			server.close();
		}
	}
}
