package cz.obrirel.anuc.json;

import cz.obrirel.anuc.ResponseData;

/** A JSON payload: data is the JsonAnucStruct of the body's object. */
public class JsonResponseData extends ResponseData {

    public Object data;
}
