package plugin.tpngooglelogin;

public final class R
{
	private R() {}

	public static final class string
	{
		public static int google_sign_in_server_client_id = 2131886351;
		private string() {}
	}
}
