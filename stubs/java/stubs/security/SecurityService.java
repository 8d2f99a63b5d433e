/*
 * Both issue and isValid rebuild tickets through ticket() from the clock, and nothing is stored,
 * so a matching ticket passes repeatedly; userid is uppercased but applid is used as given.
 */
package stubs.security;

import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the z/OS security service's pass tickets. A ticket is 8 characters of A-Z and 0-9
 * taken from HMAC-SHA256(key, "USER/APPLID/minute"), the minute counted from the epoch. The key is
 * the setting PASSTICKET_KEY (environment; "stand-in-key" when unset), read by the issuer and by
 * the JMON stand-in alike. A ticket is accepted in the minute it was issued and in the next one.
 */
public final class SecurityService {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private SecurityService() {
    }

    public static String issue(String userid, String applid) {
        return ticket(userid, applid, currentMinute());
    }

    public static boolean isValid(String userid, String applid, String ticket) {
        long minute = currentMinute();
        return ticket.equals(ticket(userid, applid, minute)) || ticket.equals(ticket(userid, applid, minute - 1));
    }

    private static long currentMinute() {
        return System.currentTimeMillis() / 60000;
    }

    private static String ticket(String userid, String applid, long minute) {
        String key = System.getenv("PASSTICKET_KEY") == null ? "stand-in-key" : System.getenv("PASSTICKET_KEY");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal((userid.toUpperCase() + "/" + applid + "/" + minute).getBytes(StandardCharsets.UTF_8));
            StringBuilder ticket = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                ticket.append(CHARACTERS.charAt((hash[i] & 0xff) % CHARACTERS.length()));
            }
            return ticket.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
