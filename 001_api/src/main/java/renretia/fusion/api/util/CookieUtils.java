package renretia.fusion.api.util;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CookieUtils {

  private static final Logger logger = LoggerFactory.getLogger(CookieUtils.class);

  public static final String DEFAULT_COOKIE_DOMAIN = "localhost";

  // date patterns passed to the cookie spec when formatting cookie headers
  public static final String[] DATE_PATTERNS = {
    "EEE, dd-MMM-yy HH:mm:ss z",
    "EEE, dd MMM yyyy HH:mm:ss zzz",
    "EEE, dd-MMM-yy HH:mm:ss zzz",
    "EEE MMM d HH:mm:ss yyyy"
  };


  /**
   * Give a servlet {@link javax.servlet.http.Cookie}, convert it to the Apache
   * {@link org.apache.http.cookie.Cookie} equivalent.
   *
   * @param cookie The servlet cookie to convert.
   * @return The Apache cookie, if cookie was not null.
   */
  public static Cookie apacheCookieFromServletCookie(javax.servlet.http.Cookie cookie) {
    if (cookie == null) {
      return null;
    }
    String value = cookie.getValue();
    // The value variable is reused below for each optional attribute.
    BasicClientCookie apacheCookie = new BasicClientCookie(cookie.getName(), value);
    // some values my be null, and in the case that they are it could break
    // the cookie if we set them unconditionally, so check and set it
    // only when not null
    value = cookie.getDomain();
    if (value != null)
      apacheCookie.setDomain(value);

    value = cookie.getPath();
    if (value != null)
      apacheCookie.setPath(cookie.getPath());

    // a negative max age marks a session cookie, which has no expiry date
    int maxAge = cookie.getMaxAge();
    // Zero gives an expiry of now, so the cookie is already expired. For example, 3600 gives now
    // plus 3,600,000 ms. The 1000L keeps the product in long arithmetic so a large max age cannot
    // overflow int.
    if (maxAge >= 0)
      apacheCookie.setExpiryDate(new Date(System.currentTimeMillis() + (maxAge * 1000L)));

    apacheCookie.setSecure(cookie.getSecure());
    value = cookie.getComment();
    if (value != null)
      apacheCookie.setComment(value);

    apacheCookie.setVersion(cookie.getVersion());
    return apacheCookie;
  }

  /**
   * The Apache client enforces the domain to not be null, so this is a helper method to make sure the cookie
   * passed has a valid domain, using a default if needed.
   *
   * @param cookie The cookie to check.
   * @return The cookie if it already had a domain, a new cookie with a fallback after copying the old one, if the
   * domain was missing.
   */
  public static Cookie ensureValidCookieDomain(Cookie cookie) {
    return ensureValidCookieDomain(cookie, DEFAULT_COOKIE_DOMAIN);
  }

  /**
   * The Apache client enforces the domain to not be null, so this is a helper method to make sure the cookie
   * passed has a valid domain, using a fallback provided.
   *
   * @param cookie         The cookie to check.
   * @param defaultFallback The default value to use in case the cookie passed has no domain.
   * @return The cookie if it already had a domain, a new cookie with a fallback after copying the old one, if the
   * domain was missing.
   */
  public static Cookie ensureValidCookieDomain(Cookie cookie, String defaultFallback) {
    if (cookie == null) {
      logger.trace("Cookie was null, returning null");
      return null;
    }
    if (cookie.getDomain() != null) {
      logger.trace("Cookie already has domain");
      return cookie;
    }
    // A null fallback still ends in a copy with DEFAULT_COOKIE_DOMAIN, so a cookie without a
    // domain never comes back unchanged.
    if (defaultFallback != null) {
      logger.trace("Cookie did not have domain, using fallback of {}", defaultFallback);
      return copyCookieAndSetDomain(cookie, defaultFallback);
    }
    logger.trace("Cookie did not have domain, using default");
    return copyCookieAndSetDomain(cookie, DEFAULT_COOKIE_DOMAIN);
  }

  /**
   * Copies the name, value, path, secure, and expiry date from the given cookie into a new cookie and
   * assigns it the domain given.
   *
   * @param cookie The cookie to copy.
   * @param domain The domain to set on the newly copied cooked.
   * @return A new cookie object with the domain set.
   */
  public static BasicClientCookie copyCookieAndSetDomain(Cookie cookie, String domain) {
    // Comment and version are not copied, so the returned cookie loses them.
    BasicClientCookie cookieWithDomain = new BasicClientCookie(cookie.getName(), cookie.getValue());
    cookieWithDomain.setPath(cookie.getPath());
    cookieWithDomain.setSecure(cookie.isSecure());
    cookieWithDomain.setExpiryDate(cookie.getExpiryDate());
    cookieWithDomain.setDomain(domain);
    return cookieWithDomain;
  }

  /**
   * Adds the given cookie to the Apache {@link org.apache.http.client.protocol.HttpClientContext}.
   *
   * @param cookie  The cookie to add.
   * @param context The context to add the cookie to.
   */
  public static void addCookieToContext(Cookie cookie, HttpClientContext context) {
    if (cookie == null)
      throw new IllegalArgumentException("Cookie must not be null");
    if (context == null)
      throw new IllegalArgumentException("Context must not be null");
    // create a cookie store and register this cookie with it, and attach the cookie store to the context
    CookieStore cookieStore = new BasicCookieStore();
    cookieStore.addCookie(cookie);
    context.setCookieStore(cookieStore);
  }

  /**
   * Formats the given cookie into Cookie headers and sets them onto the request passed. This is different to just setting
   * the cookies onto a {@link org.apache.http.client.protocol.HttpClientContext} via {@link CookieUtils#addCookieToContext(Cookie, HttpClientContext)},
   * as the context is only used when it performs it own internal cookie negotiation. It would not effect any
   * existing Cookie headers already set on the request, so this static methods helps to fill that gap.
   *
   * @param request The request to set the cookie headers onto.
   * @param cookie The cookie to format according to the {@link org.apache.http.impl.cookie.DefaultCookieSpec}.
   */
  public static void setCookieHeaderOnRequest(HttpUriRequest request, Cookie cookie) {
    // With false, each cookie gets its own header. A single cookie yields one header.
    List<Header> headers = new DefaultCookieSpec(DATE_PATTERNS, false).formatCookies(Collections.singletonList(cookie));
    for (Header header : headers) {
      // setHeader replaces any Cookie header already on the request rather than adding another.
      request.setHeader(header);
    }
  }


}
