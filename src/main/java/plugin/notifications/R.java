package plugin.notifications;

public final class R {
    private R() {}


    public static final class string {
        private string(){}

        public static int default_channel_description=0x7f1200a7;

        public static int default_channel_id=0x7f1200a8;

        public static int default_channel_name=0x7f1200a9;
    }
}
