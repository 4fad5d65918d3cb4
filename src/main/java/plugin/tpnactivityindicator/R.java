package plugin.tpnactivityindicator;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int progressBar = 0x7f0a037f;
    }

    public static final class layout {
        private layout() {
        }

        public static int progressbar_dialogue = 0x7f0d0115;
    }

    public static final class style {
        private style() {
        }

        public static int DialogueTheme = 0x7f13010b;
    }
}
