/*
 * BillingRetry carries a final title and text pair; RegistrationError has no fields, so only its
 * type matters.
 */
package jp.ne.d2c.venusr.event;

public class DialogEvents {

    static public class BillingRetry {
        public final String title;
        public final String text;

        public BillingRetry(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    static public class RegistrationError {
    }
}
