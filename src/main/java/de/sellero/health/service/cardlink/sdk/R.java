package de.sellero.health.service.cardlink.sdk;

public final class R {

	private R() {
		// no op
	}
}
