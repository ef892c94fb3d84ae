package com.obnovia.web.core;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in for VpnService.Builder: records what the interface is given and establishes it
 * on a file (Robolectric's returns null and has no package manager for disallowed apps), unless
 * a test asks it to fail.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	static final List<String> calls = new CopyOnWriteArrayList<>();
	static volatile boolean fail;
	@RealObject
	private VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addAddress(InetAddress address, int prefix) {
		calls.add("address " + address.getHostAddress() + "/" + prefix);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(InetAddress address, int prefix) {
		calls.add("route " + address.getHostAddress() + "/" + prefix);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String app) {
		calls.add("disallow " + app);
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		calls.add("establish");
		return fail ? null : ParcelFileDescriptor.open(File.createTempFile("tun", null),
				ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
