/*
 * String keys that name the token-sent and registration-complete state flags.
 */
package dalrilix.goles;

public class Preferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
