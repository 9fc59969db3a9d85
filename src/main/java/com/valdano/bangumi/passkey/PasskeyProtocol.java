/*
 * Validates WebAuthn passkey sign-in data exchanged with a fixed relying party and rewrites it
 * into a normalised form. parseRequest must run first: it checks the request options JSON and
 * returns a Request that holds the challenge, the allowed credential ids, the user-verification
 * flag and the expected client data with its SHA-256 hash. validateResponse then uses that Request
 * to check an assertion response and returns the response with padding stripped and client data
 * settled. Every failed check goes through require, so any bad input ends in the same
 * IllegalArgumentException.
 */
package com.valdano.bangumi.passkey;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PasskeyProtocol {
    static final String RP_ID = "bgm.tv";
    static final String ORIGIN = "https://bgm.tv";

    /**
     * Upper bound, in chars, on any raw JSON string accepted by object().
     */
    private static final int MAX_JSON = 128 * 1024;
    private static final int MIN_TIMEOUT_MS = 60_000;
    private static final int DEFAULT_TIMEOUT_MS = 180_000;
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private PasskeyProtocol() {
    }

    /**
     * Snapshot of a parsed request that validateResponse compares the response against;
     * clientDataHash is computed once here so each response check only hashes the received bytes.
     */
    static final class Request {
        final String optionsJson;
        final String challenge;
        final Set<String> allowedIds;
        final boolean requireUv;
        final int timeout;
        final String clientDataJson;
        final byte[] clientDataHash;

        Request(JSONObject options, String challenge, Set<String> allowedIds) throws Exception {
            optionsJson = options.toString();
            this.challenge = challenge;
            this.allowedIds = allowedIds;
            requireUv = "required".equals(options.optString("userVerification"));
            // Clamps the requested timeout to 60–180 seconds, so 30000 becomes 60000, 300000
            // becomes 180000 and a missing value gives 180000.
            timeout = Math.max(MIN_TIMEOUT_MS, Math.min(options.optInt("timeout", DEFAULT_TIMEOUT_MS), DEFAULT_TIMEOUT_MS));
            // The client data JSON the app expects to be signed, with type, challenge, origin and
            // crossOrigin set from the request and fixed constants.
            clientDataJson = new JSONObject().put("type", "webauthn.get").put("challenge", challenge)
                    .put("origin", ORIGIN).put("crossOrigin", false).toString();
            clientDataHash = sha256(clientDataJson.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Parses request options, rejects unknown keys and bad values, and writes canonical credential
     * ids back into the options before building a Request.
     */
    static Request parseRequest(String raw) throws Exception {
        JSONObject options = object(raw);
        Set<String> fields = new HashSet<>(Arrays.asList("rpId", "challenge", "timeout", "allowCredentials", "userVerification", "extensions"));
        for (Iterator<String> it = options.keys(); it.hasNext(); ) require(fields.contains(it.next()));

        require(RP_ID.equals(string(options, "rpId")));
        String challenge = string(options, "challenge");
        // The challenge must be unpadded-or-paddable base64url that decodes to 16–1024 bytes.
        decode(challenge, 16, 1024);

        if (options.has("timeout")) {
            Object value = options.get("timeout");
            require(value instanceof Number);
            double number = ((Number) value).doubleValue();
            // The raw timeout must be a whole number from 1 to 600000; the Request constructor
            // then narrows it further.
            require(!Double.isInfinite(number) && !Double.isNaN(number)
                    && number >= 1 && number <= 600_000 && number == Math.floor(number));
        }
        if (options.has("userVerification")) {
            require(Arrays.asList("required", "preferred", "discouraged").contains(string(options, "userVerification")));
        }
        if (options.has("extensions")) {
            require(options.get("extensions") instanceof JSONObject);
            // Only an empty extensions object is accepted.
            require(options.getJSONObject("extensions").length() == 0);
        }

        Set<String> ids = new HashSet<>();
        if (options.has("allowCredentials")) {
            require(options.get("allowCredentials") instanceof JSONArray);
            JSONArray list = options.getJSONArray("allowCredentials");
            require(list.length() <= 128);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                require("public-key".equals(string(item, "type")));
                // Ids are stored without '=' padding so the allowed set matches the canonical id
                // taken from a response.
                String id = canonical(string(item, "id"));
                decode(id, 1, 1024);
                item.put("id", id);
                ids.add(id);
                for (Iterator<String> it = item.keys(); it.hasNext(); )
                    require(Arrays.asList("type", "id", "transports").contains(it.next()));
                if (item.has("transports")) {
                    JSONArray transports = item.getJSONArray("transports");
                    require(transports.length() <= 6);
                    for (int j = 0; j < transports.length(); j++) {
                        require(transports.get(j) instanceof String);
                        require(Arrays.asList("usb", "nfc", "ble", "internal", "hybrid", "smart-card").contains(transports.getString(j)));
                    }
                }
            }
        }
        return new Request(options, challenge, ids);
    }

    /**
     * Checks an assertion response against the request and the calling package, and returns the
     * normalised response JSON.
     */
    static String validateResponse(String raw, Request request, String callerPackage) throws Exception {
        JSONObject publicKey = object(raw);
        require("public-key".equals(string(publicKey, "type")));
        String id = canonical(string(publicKey, "id"));
        String rawId = canonical(string(publicKey, "rawId"));
        byte[] rawIdBytes = decode(rawId, 1, 1024);
        // id and rawId may differ only in padding; both must decode to the same bytes.
        require(MessageDigest.isEqual(decode(id, 1, 1024), rawIdBytes));
        // An empty allow list means any credential id is accepted.
        require(request.allowedIds.isEmpty() || request.allowedIds.contains(id));
        publicKey.put("id", id);
        publicKey.put("rawId", rawId);

        JSONObject response = publicKey.getJSONObject("response");
        // Only assertions are accepted, never registration responses.
        require(!response.has("attestationObject"));
        String authenticatorData = canonical(string(response, "authenticatorData"));
        // Authenticator data is at least 37 bytes: a 32-byte RP ID hash, one flags byte and a
        // 4-byte counter; the hash must match SHA-256 of RP_ID.
        byte[] auth = decode(authenticatorData, 37, 65536);
        require(MessageDigest.isEqual(Arrays.copyOf(auth, 32), sha256(RP_ID.getBytes(StandardCharsets.UTF_8))));
        // Flag bit 0x01 is user presence and must always be set; bit 0x04, user verification, is
        // required only when the request asked for it.
        require((auth[32] & 0x01) != 0);
        if (request.requireUv) require((auth[32] & 0x04) != 0);

        String signature = canonical(string(response, "signature"));
        decode(signature, 1, 8192);
        String userHandle = null;
        if (response.has("userHandle") && !response.isNull("userHandle")) {
            userHandle = canonical(string(response, "userHandle"));
            // An empty user handle is allowed, hence the minimum of 0 bytes.
            decode(userHandle, 0, 1024);
        }
        response.put("authenticatorData", authenticatorData);
        response.put("signature", signature);
        if (userHandle != null) response.put("userHandle", userHandle);

        String clientDataJson = string(response, "clientDataJSON");
        // A client data value equal to this marker string is replaced with the encoded expected
        // client data before the checks below run on it.
        if ("<placeholder>".equals(clientDataJson)) {
            clientDataJson = encode(request.clientDataJson.getBytes(StandardCharsets.UTF_8));
            response.put("clientDataJSON", clientDataJson);
        }
        byte[] clientDataBytes = decode(clientDataJson, 1, 16384);
        // Strict UTF-8 decoding so malformed bytes throw instead of being replaced.
        String decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(clientDataBytes)).toString();
        JSONObject clientData = object(decoded);
        require("webauthn.get".equals(string(clientData, "type")));
        // Challenges are compared as decoded bytes, so padded and unpadded forms of the same value
        // match.
        require(MessageDigest.isEqual(decode(request.challenge, 16, 1024),
                decode(string(clientData, "challenge"), 16, 1024)));
        require(ORIGIN.equals(string(clientData, "origin")));
        if (clientData.has("crossOrigin")) require(Boolean.FALSE.equals(clientData.get("crossOrigin")));
        require(!clientData.has("topOrigin"));
        if (clientData.has("androidPackageName")) require(string(clientData, "androidPackageName").equals(callerPackage));

        // When the received client data hashes differently from the expected one, it is swapped
        // for the expected JSON; otherwise the received bytes are re-encoded unpadded.
        if (!MessageDigest.isEqual(sha256(clientDataBytes), request.clientDataHash)) {
            // Only known keys are allowed; type, challenge and origin were validated above
            // before the expected client data replaces the received one.
            for (Iterator<String> it = clientData.keys(); it.hasNext(); )
                require(Arrays.asList("type", "challenge", "origin", "crossOrigin", "androidPackageName").contains(it.next()));
            response.put("clientDataJSON", encode(request.clientDataJson.getBytes(StandardCharsets.UTF_8)));
        } else {
            response.put("clientDataJSON", encode(clientDataBytes));
        }
        // A missing clientExtensionResults gets an empty object; a present one must be an object.
        if (publicKey.has("clientExtensionResults")) require(publicKey.get("clientExtensionResults") instanceof JSONObject);
        else publicKey.put("clientExtensionResults", new JSONObject());
        if (publicKey.has("authenticatorAttachment") && !publicKey.isNull("authenticatorAttachment")) {
            require(Arrays.asList("platform", "cross-platform").contains(string(publicKey, "authenticatorAttachment")));
        }
        return publicKey.toString();
    }

    private static JSONObject object(String raw) throws JSONException {
        // Rejects null, empty and oversized input before any parsing work.
        require(raw != null && !raw.isEmpty() && raw.length() <= MAX_JSON);
        checkNesting(raw);
        JSONTokener tokener = new JSONTokener(raw);
        Object value = tokener.nextValue();
        // nextClean() returning 0 means nothing but whitespace follows the object, so trailing
        // data fails.
        require(value instanceof JSONObject && tokener.nextClean() == 0);
        return (JSONObject) value;
    }

    /**
     * Scans the raw text outside strings, tracking nesting depth (at most 32) and rejecting
     * unbalanced brackets or an unterminated string, before the tokener sees it.
     */
    private static void checkNesting(String raw) {
        int depth = 0;
        boolean string = false;
        boolean escape = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (string) {
                if (escape) escape = false;
                else if (c == '\\') escape = true;
                else if (c == '"') string = false;
            } else if (c == '"') string = true;
            else if (c == '{' || c == '[') require(++depth <= 32);
            else if (c == '}' || c == ']') require(--depth >= 0);
            else require(c != '\'' && c != '/' && c != '#'); // rejects lenient syntax JSONTokener would accept
        }
        require(depth == 0 && !string);
    }

    private static String string(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        require(value instanceof String);
        return (String) value;
    }

    /**
     * Strips trailing '=' padding only; other characters are left for decode() to check.
     */
    private static String canonical(String value) {
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == '=') end--;
        return value.substring(0, end);
    }

    private static byte[] decode(String value, int min, int max) {
        String canonical = canonical(value);
        // Bounds the text length before decoding, so for max 1024 at most (1026 / 3) * 4 = 1368
        // chars pass.
        require(canonical.length() <= ((max + 2) / 3) * 4);
        require(canonical.isEmpty() || canonical.matches("[A-Za-z0-9_-]+"));
        byte[] bytes = Base64.decode(canonical, BASE64_FLAGS);
        // Re-encoding must reproduce the input exactly, which rejects non-canonical strings whose
        // unused trailing bits are set.
        require(bytes.length >= min && bytes.length <= max && encode(bytes).equals(canonical));
        return bytes;
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, BASE64_FLAGS);
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    /**
     * Single failure path shared by every check in this class.
     */
    private static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException("Invalid Bangumi passkey data");
    }
}
