package com.flickr4java.flickr;

public final class R {
	
    public static final class drawable {
        public static final int ic_launcher=0x7f020087;
    }

    public static final class style {
        public static final int AppBaseTheme=0x7f090085;
        public static final int AppTheme=0x7f090086;
    }

}
