package cz.obrirel.anuc;

/** Base type of the unmarshalled payload of a response. */
public class ResponseData {
}
