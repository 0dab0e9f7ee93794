/*
 * Nine field-less marker types grouped by name; none carries data, so a receiver can only tell
 * them apart by class.
 */
package jp.ne.d2c.venusr.event;

// Lock and Hide
public class HeaderFooterEvents {

    static public class HeaderLock {
    }

    static public class FooterLock {
    }

    static public class HeaderFooterLock {
    }

    static public class HeaderHide {
    }

    static public class FooterHide {
    }

    static public class HeaderFooterHide {
    }

    static public class HeaderFooterShow {
    }

    static public class HeaderFooterUnLock {
    }

    static public class HeaderFooterAllEnable {
    }
}
