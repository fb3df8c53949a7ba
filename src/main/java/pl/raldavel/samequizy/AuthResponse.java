package pl.raldavel.samequizy;

/**
 * Gson model of the JWT plugin's answer: token on success, code and message on failure.
 */
public class AuthResponse {

    private String token;
    private String code;
    private String message;

    public String getToken() {
        return token;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
