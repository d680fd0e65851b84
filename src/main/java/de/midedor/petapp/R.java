package de.midedor.petapp;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_launcher_round = 0x7f010001;
    }
    public static final class xml {
        public static final int backup_local04 = 0x7f020000;
        public static final int extraction_local04 = 0x7f020001;
    }
}
