package cz.obrirel.anuc.json;

import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.anuc.exceptions.AnucException;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns a JSON body into {@link JsonResponseData}. */
public class JsonUnmarschaller {

    /** Whether a body of this content type can be read: application/json, with or without parameters. */
    public boolean checkContentType(String contentType) {
        return contentType != null && contentType.split(";")[0].trim().equalsIgnoreCase("application/json");
    }

    public JsonResponseData unmarschall(String contentType, String body) throws AnucException {
        if (!checkContentType(contentType)) {
            throw new AnucException("Unsupported content type: " + contentType);
        }
        JsonResponseData result = new JsonResponseData();
        try {
            result.data = JsonAnucStruct.fromJsonObject(new JSONObject(body));
        } catch (JSONException e) {
            throw new AnucException("Malformed JSON: " + e.getMessage());
        }
        return result;
    }
}
