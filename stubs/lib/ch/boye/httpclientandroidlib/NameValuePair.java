// Stand-in for httpclientandroidlib's NameValuePair, which is not served here: a request parameter.
package ch.boye.httpclientandroidlib;

public interface NameValuePair {

    String getName();

    String getValue();
}
