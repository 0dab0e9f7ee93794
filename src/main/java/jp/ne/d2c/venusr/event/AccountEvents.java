/*
 * Account event types in three shapes: requests carrying credentials, results naming a user, and
 * failures with a title and message. Every field is final and set once in its constructor. Three
 * types carry no data at all and can only be told apart by class.
 */
package jp.ne.d2c.venusr.event;

public class AccountEvents {

    static public class RequestLogin {
        public final String userId;
        public final String password;

        public RequestLogin(String userId, String password) {
            this.userId = userId;
            this.password = password;
        }
    }

    static public class LoginSuccess {
        public final String userId;

        public LoginSuccess(String userId) {
            this.userId = userId;
        }

    }

    static public class LoginFailed {
        /**
         * All four failure types share this same title and message shape.
         */
        public final String title;
        public final String message;

        public LoginFailed(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    static public class RequestCreateAccount {
        public final String userId;
        public final String password;
        /**
         * A third string beside the id and password; nothing here validates or requires it.
         */
        public final String invite;

        public RequestCreateAccount(String userId, String password, String invite) {
            this.userId = userId;
            this.password = password;
            this.invite = invite;
        }
    }

    static public class Created {
        public final String userId;

        public Created(String userId) {
            this.userId = userId;
        }
    }

    static public class CreationFailed {
        public final String title;
        public final String message;

        public CreationFailed(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Has no fields, so whatever is to be updated is not carried by this event.
     */
    static public class RequestUpdate {

    }

    static public class Updated {

    }

    static public class UpdateFailed {
        public final String title;
        public final String message;

        public UpdateFailed(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    static public class RequestChangePassword {
        /**
         * Both values are carried as given; nothing in this class checks that they are equal.
         */
        public final String password;
        public final String confirm;

        public RequestChangePassword(String password, String confirm) {
            this.password = password;
            this.confirm = confirm;
        }
    }

    static public class PasswordChanged {

    }

    static public class PasswordChangeFailed {
        public final String title;
        public final String message;

        public PasswordChangeFailed(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }
}
