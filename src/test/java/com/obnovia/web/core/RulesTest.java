/*
 * Checks core rules without a device: CIDRIP turns dotted masks into prefix lengths and clears
 * host bits, LineParser escapes values so that they parse back unchanged, and ConfigurationManager
 * cuts the webnode block out of a profile for WebNodeProfile to read.
 */
package com.obnovia.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The address, quoting and profile rules that the service and the launch rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void masksBecomePrefixesAndRoutesAreNormalized() {
		assertEquals(24, new CIDRIP("10.8.0.2", "255.255.255.0").nLen);
		// A mask whose one bits are not contiguous is expected to give 32.
		assertEquals(32, new CIDRIP("10.8.0.2", "255.0.255.0").nLen);
		assertEquals(0, new CIDRIP("0.0.0.0", "0.0.0.0").nLen);
		CIDRIP route = new CIDRIP("192.168.77.5", "255.255.240.0");
		// The third octet 77 is 01001101 and the mask octet 240 is 11110000, so 77 & 240 = 64, and
		// the last octet is cleared to 0.
		route.normalize();
		assertEquals("192.168.64.0", route.mIp);
		assertTrue(route.isNormalized());
		CIDRIP net = new CIDRIP("10.20.0.0", 16);
		net.normalize();
		assertFalse(net.isNormalized());
	}

	@Test
	public void escapedValuesParseBackToThemselves() throws Exception {
		assertEquals("alice", LineParser.escape("alice"));
		assertNull(LineParser.escape(null));
		for (String value : Arrays.asList("pass word", "a\"b\\c", "x#y")) {
			assertEquals(Arrays.asList("password", "Auth", value),
					LineParser.parseLine("password 'Auth' " + LineParser.escape(value)));
		}
		assertEquals(Arrays.asList("remote", "a b"), LineParser.parseLine("remote a\\ b # comment"));
		assertEquals(0, LineParser.parseLine("; comment").size());
		try {
			// \x is not a known escape, so parsing must throw. Reaching the next line fails the
			// test.
			LineParser.parseLine("bad a\\x");
			throw new AssertionError("bad backslash accepted");
		} catch (LineParser.ConfigParseErrorException expected) {
		}
	}

	@Test
	public void profileSplitsAndOptionsFollowTheirRules() {
		String profile = "remote a 1\n<webnode>\nbattery-saver no\nbytecount x\n</webnode>\n";
		assertEquals("remote a 1\n", ConfigurationManager.getVpnProfile(profile));
		// Without a webnode block, the VPN part is empty rather than the whole profile.
		assertEquals("", ConfigurationManager.getVpnProfile("remote a 1\n"));
		assertEquals("", ConfigurationManager.getWebNodeProfile("remote a 1\n<webnode>\nx\n"));
		WebNodeProfile webnode = WebNodeProfile.parseWebNodeProfile(ConfigurationManager.getWebNodeProfile(profile));
		assertFalse(webnode.isBatterySaver());
		assertTrue(webnode.isCaptivePortalEnabled());
		// A non-numeric bytecount falls back to 10, and options that are not given keep their
		// defaults.
		assertEquals(10, webnode.getBytecount());
		assertEquals(60000, webnode.getScreenTimeout());
		assertNull(VpnProfile.parseConfig("remote a\\x"));
		assertEquals("", VpnProfile.parseConfig("client\n").getRemote());
	}
}
