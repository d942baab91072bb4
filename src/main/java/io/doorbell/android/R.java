package io.doorbell.android;

public final class R {

    public static final class dimen {
        public static final int form_side_padding = 2131361818;
    }

    public static final class string {
        public static final int doorbell_cancel = 2131296359;
        public static final int doorbell_email_hint = 2131296360;
        public static final int doorbell_message_hint = 2131296361;
        public static final int doorbell_send = 2131296362;
        public static final int doorbell_sending = 2131296363;
        public static final int doorbell_title = 2131296364;
        public static final int doorbell_version = 2131296365;
    }
}
