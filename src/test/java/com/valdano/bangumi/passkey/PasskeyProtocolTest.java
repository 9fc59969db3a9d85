/*
 * Checks PasskeyProtocol's two steps against inputs built by PasskeyExample. parseRequest turns a
 * sign-in page's options into a Request, and validateResponse checks an authenticator's assertion
 * against that Request and the app package, returning JSON text. The positive tests trace what
 * each step keeps, rewrites or derives. Each negative test changes one field of a good input and
 * expects IllegalArgumentException. validated parses the options afresh each time, so every
 * Request it uses carries PasskeyExample's fixed challenge.
 */
package com.valdano.bangumi.passkey;

import static com.valdano.bangumi.passkey.PasskeyExample.CHALLENGE;
import static com.valdano.bangumi.passkey.PasskeyExample.PACKAGE;
import static com.valdano.bangumi.passkey.PasskeyExample.assertion;
import static com.valdano.bangumi.passkey.PasskeyExample.authenticatorData;
import static com.valdano.bangumi.passkey.PasskeyExample.base64url;
import static com.valdano.bangumi.passkey.PasskeyExample.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasskeyProtocolTest {
    /**
     * Builds base64url client data for webauthn.get with a chosen challenge and one extra key, so
     * an assertion can bring client data other than what parseRequest made.
     */
    private static String clientData(String challenge, String extraKey, Object extraValue) throws Exception {
        return base64url(new JSONObject().put("type", "webauthn.get").put("challenge", challenge)
                .put("origin", "https://bgm.tv").put(extraKey, extraValue).toString());
    }

    private static JSONObject validated(JSONObject assertion) throws Exception {
        PasskeyProtocol.Request request = PasskeyProtocol.parseRequest(options().toString());
        return new JSONObject(PasskeyProtocol.validateResponse(assertion.toString(), request, PACKAGE));
    }

    /**
     * The unpadded base64url form of the client data that parseRequest builds; a validated
     * assertion is expected to carry exactly this text.
     */
    private static String expectedClientData() throws Exception {
        return base64url(PasskeyProtocol.parseRequest(options().toString()).clientDataJson);
    }

    @Test
    public void parseGivesUnpaddedIdsClampedTimeoutAndClientData() throws Exception {
        PasskeyProtocol.Request request = PasskeyProtocol.parseRequest(options().toString());
        // The padded id "QUI=" becomes "QUI", both in allowedIds and in the options JSON passed
        // on.
        assertEquals(Collections.singleton("QUI"), request.allowedIds);
        assertEquals("QUI", new JSONObject(request.optionsJson).getJSONArray("allowCredentials").getJSONObject(0).get("id"));
        // A 30000 ms timeout is raised to 60000.
        assertEquals(60000, request.timeout);
        assertTrue(request.requireUv);
        JSONObject clientData = new JSONObject(request.clientDataJson);
        assertEquals(CHALLENGE, clientData.get("challenge"));
        assertEquals("https://bgm.tv", clientData.get("origin"));
        // clientDataHash is SHA-256 over the UTF-8 bytes of clientDataJson.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(request.clientDataJson.getBytes(StandardCharsets.UTF_8)),
                request.clientDataHash);

        // 600000 is lowered to 180000, and "preferred" leaves requireUv false.
        request = PasskeyProtocol.parseRequest(options().put("timeout", 600000).put("userVerification", "preferred").toString());
        assertEquals(180000, request.timeout);
        assertFalse(request.requireUv);
    }

    @Test
    public void parseRefusesBrokenOptions() throws Exception {
        String good = options().toString();
        // Refused inputs include an unknown "user" key, a foreign rpId and a 15-byte challenge
        // where the good one has 32.
        assertParseRefused(options().put("user", "x").toString());
        assertParseRefused(options().put("rpId", "example.com").toString());
        assertParseRefused(options().put("challenge", base64url(new byte[15], (byte) 7)).toString());
        // A timeout of 0, one of 600001 (just past the 600000 that is clamped), and a fractional
        // one are all refused.
        assertParseRefused(options().put("timeout", 0).toString());
        assertParseRefused(options().put("timeout", 600001).toString());
        assertParseRefused(options().put("timeout", 1000.5).toString());
        // Only strict JSON is accepted: single-quoted strings and trailing text after the object
        // are refused.
        assertParseRefused(good.replace("\"bgm.tv\"", "'bgm.tv'"));
        assertParseRefused(good + "{}");
    }

    private static void assertParseRefused(String raw) {
        assertThrows(raw, IllegalArgumentException.class, () -> PasskeyProtocol.parseRequest(raw));
    }

    @Test
    public void validateFillsKeepsOrReplacesClientData() throws Exception {
        String expected = expectedClientData();
        JSONObject result = validated(assertion());
        // The placeholder client data is replaced by parseRequest's, rawId stays "QUI", and an
        // empty clientExtensionResults object is added.
        assertEquals(expected, result.getJSONObject("response").get("clientDataJSON"));
        assertEquals("QUI", result.get("rawId"));
        assertEquals(0, result.getJSONObject("clientExtensionResults").length());

        // Supplied client data that differs only by a trailing "=" comes back unpadded.
        assertEquals(expected, validated(assertion("clientDataJSON", expected + "="))
                .getJSONObject("response").get("clientDataJSON"));

        // Client data with the right challenge but different content is replaced by the expected
        // text.
        String other = clientData(CHALLENGE, "androidPackageName", PACKAGE);
        assertEquals(expected, validated(assertion("clientDataJSON", other)).getJSONObject("response").get("clientDataJSON"));
    }

    @Test
    public void validateRefusesBrokenAssertions() throws Exception {
        // "QUJD" is not in allowedIds.
        assertValidateRefused(assertion().put("id", "QUJD").put("rawId", "QUJD"));
        // The RP id hash is of example.com, not bgm.tv.
        assertValidateRefused(assertion("authenticatorData", authenticatorData("example.com", 0x05)));
        // Flags 0x04 lack the WebAuthn user-present bit, and 0x01 lacks the user-verified bit that
        // "required" demands.
        assertValidateRefused(assertion("authenticatorData", authenticatorData("bgm.tv", 0x04)));
        assertValidateRefused(assertion("authenticatorData", authenticatorData("bgm.tv", 0x01)));
        // Unlike the case at 195, a supplied client data with a different challenge is refused
        // rather than replaced.
        assertValidateRefused(assertion("clientDataJSON", clientData(base64url(new byte[32], (byte) 8), "crossOrigin", false)));
        // The client data names another Android package.
        assertValidateRefused(assertion("clientDataJSON", clientData(CHALLENGE, "androidPackageName", "com.other")));
        assertValidateRefused(assertion("signature", "AB"));
        // The assertion takes unknown keys, so only the depth cap refuses 33 nested arrays.
        String deep = "[".repeat(33) + "]".repeat(33);
        assertValidateRefused(assertion().put("extra", new JSONArray(deep)));
    }

    private static void assertValidateRefused(JSONObject assertion) {
        assertThrows(assertion.toString(), IllegalArgumentException.class, () -> validated(assertion));
    }
}
