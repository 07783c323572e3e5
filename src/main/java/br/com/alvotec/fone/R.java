package br.com.alvotec.fone;

public final class R {
    private R() {}
    public static final class layout { public static int activity_main = 2131427356; private layout() {} }
    public static final class id { public static int root = 2131230837; private id() {} }
    public static final class string {
        public static int app_name = 2131623965;
        public static int incoming_call = 2131623977;
        public static int answer = 2131623964;
        public static int decline = 2131623976;
        public static int channel_calls = 2131623973;
        public static int channel_service = 2131623975;
        public static int channel_messages = 2131623974;
        public static int notif_service_title = 2131623979;
        public static int notif_service_text = 2131623978;
        private string() {}
    }
    public static final class drawable { public static int ic_notify = 2131165277; private drawable() {} }
    public static final class mipmap { public static int ic_launcher = 2131492864; private mipmap() {} }
    public static final class style { public static int Theme_Fone = 2131689738; private style() {} }
    public static final class raw { public static int alvotec_ca = 2131558400; private raw() {} }
    public static final class xml { public static int network_security_config = 2131820544; private xml() {} }
}
