/*
 * Nine fieldless nested classes, each a distinct signal for locking, unlocking, hiding, showing or
 * enabling the header and footer; only the type tells them apart.
 */
package jp.ne.d2c.venusr.pro.event;

/**
 * ヘッダー・フッターイベント定義
 */
public class HeaderFooterEvents {

    public static class FooterLock {
    }

    public static class FooterHide {
    }

    public static class HeaderLock {
    }

    public static class HeaderHide {
    }

    public static class HeaderFooterLock {
    }

    public static class HeaderFooterUnLock {
    }

    public static class HeaderFooterHide {
    }

    public static class HeaderFooterShow {
    }

	public static class HeaderFooterAllEnable {
	}

}
