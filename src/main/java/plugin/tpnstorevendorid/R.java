package plugin.tpnstorevendorid;

public final class R
{
	private R() {}
}
