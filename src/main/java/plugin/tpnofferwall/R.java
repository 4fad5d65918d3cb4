package plugin.tpnofferwall;

public final class R {
	private R() {}
}
