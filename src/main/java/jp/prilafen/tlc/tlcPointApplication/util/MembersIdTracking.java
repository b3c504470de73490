/*
 * Adds a SHA-256 hash of the member ID and a fixed key to an Adjust event as a partner parameter,
 * so only the hex digest is added, not the ID itself.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import com.adjust.sdk.AdjustEvent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;

public class MembersIdTracking {

    // members_id ＋ 固定キーをSHA-256でハッシュ化し、16進数表現の文字列をパートナーパラメータ MembersId として渡す
    public static void addMembersIdParameter(AdjustEvent adjustEvent) {
        final String USER_KEY = "ExampleCorp";
        String membersId = AppDataManager.getInstance().getMemberCard().membersId;
        String encKey = membersId + USER_KEY;

        try {
            // When SHA-256 is unavailable, the catch below leaves the event without the parameter.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(encKey.getBytes(StandardCharsets.UTF_8));
            adjustEvent.addPartnerParameter("MembersId", toHex(digest));
        } catch (NoSuchAlgorithmException ignored) {
        }
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // Masking with 0xFF turns the signed byte into 0 to 255: byte -1 gives "ff", and byte
            // 10 gives "a", which the check below pads to "0a".
            String hexString = Integer.toHexString(0xFF & value);
            if (hexString.length() == 1) {
                sb.append('0');
            }
            sb.append(hexString);
        }
        // A 32-byte SHA-256 digest comes out as 64 lowercase hex characters.
        return sb.toString();
    }
}
