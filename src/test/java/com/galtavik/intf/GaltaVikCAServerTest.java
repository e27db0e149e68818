package com.galtavik.intf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GaltaVikCAServerTest {

	@Test
	void getPartFromDNFindsThePartWhateverItsCase() {
		assertEquals("y", GaltaVikCAServer.getPartFromDN("UID=x,CN=y,O=z", "cn"));
		assertNull(GaltaVikCAServer.getPartFromDN("UID=x,CN=y,O=z", "OU"));
	}
}
