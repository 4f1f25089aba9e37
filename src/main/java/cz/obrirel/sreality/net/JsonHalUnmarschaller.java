/*
 * Lets the JSON unmarshaller also accept responses sent with the exact HAL content type
 * application/hal+json.
 */
package cz.obrirel.sreality.net;

import cz.obrirel.anuc.json.JsonUnmarschaller;

public class JsonHalUnmarschaller extends JsonUnmarschaller {
    @Override
    public boolean checkContentType(String contentType) {
        boolean isHalJson = "application/hal+json".equals(contentType);
        return super.checkContentType(contentType) | isHalJson;
    }
}
