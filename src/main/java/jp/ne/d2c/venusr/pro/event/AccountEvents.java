/*
 * Groups the account flow's messages as nested static classes: requests that carry credentials or
 * ask for changes (login, account creation, password change, information update) and outcome
 * classes reporting success or failure. Each class is an immutable holder whose final fields are
 * assigned once in its constructor without any checks, so null or empty strings pass through
 * unchanged. All four failure outcomes carry the same title and message pair. PasswordChanged,
 * RequestUpdate and Updated have no fields, so a receiver can tell them apart only by their type.
 */
package jp.ne.d2c.venusr.pro.event;

/**
 * Events related to accounts 
 */
public class AccountEvents {
    
    /**
     * Request login
     */
    public static class RequestLogin {
        public final String userId;
        public final String password;
        
        public RequestLogin(String userId, String password) {
            this.userId = userId;
            this.password = password;
        }
    }
    
    /**
     * Request create account
     */
    public static class RequestCreateAccount {
        public final String userId;
        public final String password;
        /**
         * Third value sent with the creation request besides the credentials; it is stored exactly
         * as given, including null.
         */
        public final String invite;
        
        public RequestCreateAccount(String userId, String password, String invite) {
            this.userId = userId;
            this.password = password;
            this.invite = invite;
        }
    }

    /**
     * Login success
     */
    public static class LoginSuccess {
        /**
         * Nothing ties this userId to the one in an earlier RequestLogin; it holds whatever string
         * the constructor received.
         */
        public final String userId;
        
        public LoginSuccess(String userId) {
            this.userId = userId;
        }
    }
    
    /**
     * Login failed
     */
    public static class LoginFailed {
        /**
         * Title and message describe the failure for display; both are kept as passed, so either
         * may be null.
         */
        public final String title;
        public final String message;
        
        public LoginFailed(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }
    
    /**
     * Success creating an account
     */
    public static class Created {
        public final String userId;
        
        public Created(String userId) {
            this.userId = userId;
        }
    }
    
    /**
     * Failed to create an account
     */
    public static class CreationFailed {
        public final String title;
        public final String message;
        
        public CreationFailed(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }
    
    /**
     * Request to change the existing password
     */
    public static class RequestChangePassword {
        public final String password;
        /**
         * The constructor only stores both strings; nothing here compares password with confirm,
         * so an event can hold two different values.
         */
        public final String confirm;
        
        public RequestChangePassword(String password, String confirm) {
            this.password = password;
            this.confirm = confirm;
        }
    }
    
    /**
     * Password change failed
     */
    public static class PasswordChangeFailed {
        public final String title;
        public final String message;
        
        public PasswordChangeFailed(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }
    
    /**
     * Password changed
     */
    public static class PasswordChanged {
    }

    /**
     * Request for update account information from server
     */
    public static class RequestUpdate {
    }

    /**
     * Account information updated
     */
    public static class Updated {
    }

    /**
     * Account information update failed
     */
    public static class UpdateFailed {
        /**
         * Same title and message shape as the other failure classes in this group.
         */
        public final String title;
        public final String message;
        
        public UpdateFailed(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

}
