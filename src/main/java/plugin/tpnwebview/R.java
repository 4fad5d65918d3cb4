package plugin.tpnwebview;

public final class R
{
	private R() {}
	
	public static final class drawable
	{
		private drawable() {}
		
		public static int btn_close = 0x7f0800ed;
        public static int loading4 = 0x7f0801c5;
	}
}
