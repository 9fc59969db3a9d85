package com.valdano.bangumi.passkey;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Signs in as the app does: a sign-in page's options go through parseRequest, an authenticator's
 * assertion through validateResponse. Robolectric stands in for Android's runtime (Base64, org.json);
 * the inputs are built here as the page and the authenticator would send them.
 * Run with: mvn -q test -Dtest=PasskeyExample
 */
@RunWith(RobolectricTestRunner.class)
public class PasskeyExample {
    static final String PACKAGE = "com.valdano.bangumi";
    static final String CHALLENGE = base64url(new byte[32], (byte) 7);

    static String base64url(byte[] bytes, byte fill) {
        Arrays.fill(bytes, fill);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static String base64url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Request options as the sign-in page sends them; the credential id "QUI=" keeps its padding. */
    static JSONObject options() throws Exception {
        JSONObject credential = new JSONObject().put("type", "public-key").put("id", "QUI=")
                .put("transports", new JSONArray().put("internal"));
        return new JSONObject().put("rpId", "bgm.tv").put("challenge", CHALLENGE)
                .put("userVerification", "required").put("timeout", 30000)
                .put("allowCredentials", new JSONArray().put(credential));
    }

    /** Authenticator data: SHA-256 of the RP id, the flags byte and a 4-byte counter. */
    static String authenticatorData(String rpId, int flags) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(ByteBuffer.allocate(37).put(hash).put((byte) flags).putInt(5).array(),
                Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The assertion an authenticator returns for credential "QUI", with one response field set. */
    static JSONObject assertion(String field, Object value) throws Exception {
        JSONObject response = new JSONObject().put("authenticatorData", authenticatorData("bgm.tv", 0x05))
                .put("signature", base64url(new byte[70], (byte) 0x30)).put("userHandle", base64url("user-1"))
                .put("clientDataJSON", "<placeholder>").put(field, value);
        return new JSONObject().put("type", "public-key").put("id", "QUI").put("rawId", "QUI")
                .put("authenticatorAttachment", "platform").put("response", response);
    }

    static JSONObject assertion() throws Exception {
        return assertion("clientDataJSON", "<placeholder>");
    }

    @Test
    public void signIn() throws Exception {
        PasskeyProtocol.Request request = PasskeyProtocol.parseRequest(options().toString());
        System.out.println("timeout: " + request.timeout);
        System.out.println("allowed ids: " + request.allowedIds);
        System.out.println("client data JSON: " + request.clientDataJson);

        String result = PasskeyProtocol.validateResponse(assertion().toString(), request, PACKAGE);
        System.out.println("validated assertion: " + result);

        try {
            PasskeyProtocol.parseRequest(options().put("rpId", "example.com").toString());
        } catch (IllegalArgumentException refused) {
            System.out.println("rpId example.com refused: " + refused.getMessage());
        }
    }
}
