package ata.core.licensing;

/**
 * Stand-in for the Play licensing library's ResponseData: the signed answer of the licensing
 * server and its signature.
 */
public class ResponseData {
	public String signedData;
	public String signature;
}
