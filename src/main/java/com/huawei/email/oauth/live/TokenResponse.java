/*
 * Parses a token endpoint JSON reply into a TokenMessage and reports it to a Receiver. An error
 * key takes priority even when token fields are also present. Otherwise both access_token and
 * token_type are required. Any other shape, or a field of the wrong JSON type, makes the
 * constructor throw LiveAuthException.
 */
package com.huawei.email.oauth.live;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponse extends LiveResponse {
    private final TokenMessage mTokenMessage;

    TokenResponse(JSONObject json) throws LiveAuthException {
        try {
            if (isErrorResponse(json)) {
                // handle the error response
                String error = json.getString("error");
                // Missing optional error fields default to empty strings, unlike the query-string
                // path in LiveAuthClient, where they stay null.
                String errorDes = json.has("error_description") ? json
                        .getString("error_description") : "";

                String errorUri = json.has("error_uri") ? json.getString("error_uri")
                        : "";

                this.mTokenMessage = new TokenMessage(error, errorDes, errorUri);
            } else if (isSuccessfulResponse(json)) {
                // handle the successful response
                String accessToken = json.getString("access_token");
                String tokenType = json.getString("token_type");

                mTokenMessage = new TokenMessage(accessToken, tokenType);

                if (json.has("refresh_token")) {
                    mTokenMessage.setRefreshToken(json.getString("refresh_token"));
                }
                if (json.has("expires_in")) {
                    // If expires_in cannot be read as a number, getInt throws JSONException and
                    // the whole reply is rejected.
                    mTokenMessage.setExpiresIn(json.getInt("expires_in"));
                }
                if (json.has("scope")) {
                    mTokenMessage.setScope(json.getString("scope"));
                }
            } else {
                // neither an error nor a token: the data is invalid
                throw new LiveAuthException("The data from server is invalid");
            }
        } catch (JSONException e) {
            throw new LiveAuthException("An error occurred while communicating with the server during the operation", e);
        }
    }

    public TokenMessage getTokenMessage() {
        return mTokenMessage;
    }

    @Override
    void notifyResult(Receiver results) {
        // A parsed error reply has an empty access token, so it goes to onError with text such as
        // TokenMessage: {Error=invalid_grant; Des=; Uri=}.
        if (mTokenMessage.hasAccessToken()) {
            results.onAuthSuccess(mTokenMessage);
        } else {
            results.onError(mTokenMessage.toString());
        }
    }

    @Override
    public String toString() {
        return mTokenMessage.toString();
    }

    private boolean isErrorResponse(JSONObject json) {
        return json.has("error");
    }

    /**
     * Returns true iff the server completed the request without errors.
     */
    private boolean isSuccessfulResponse(JSONObject json) {
        return json.has("access_token") && json.has("token_type");
    }
}
