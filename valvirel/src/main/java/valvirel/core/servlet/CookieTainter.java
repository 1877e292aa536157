/*
 * Marks servlet cookies as HTTP-cookie taint sources by replacing each cookie in an array with a
 * new cookie. The new cookie carries tainted copies of the name and value, and of the domain, path
 * and comment when those are set.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import valvirel.core.access.CookieAccess;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;

@Inaccessible
class CookieTainter extends Tainter
{
    public CookieTainter()
    {
        super(TaintSource.HTTP_COOKIE);
    }

    void setTainted(Object[] servletCookies)
    {
        // Nothing happens for a null array or when tainting is off, and the caller's cookies then
        // stay as they were.
        if((null != servletCookies) && isTaintingEnabled() )
        {
            taintCookies(servletCookies);
        }
    }

    void taintCookies(Object[] servletCookies)
    {
        for(int i = 0; i < servletCookies.length; ++i)
        {
            // The tainted copy is written back into the caller's own array, so whoever holds that
            // array afterwards sees tainted cookies.
            servletCookies[i] = taintCookie(servletCookies[i]);
        }
    }

    Object taintCookie(Object codeCookie)
    {
        // Null entries stay null in the array.
        if(null == codeCookie) return codeCookie;

        Object taintedCookie = CookieAccess.get().newCookie(codeCookie,
                        setTainted( CookieAccess.get().getName(codeCookie) ),
                        setTainted( CookieAccess.get().getValue(codeCookie) ) );

        // The domain, path and comment are copied only when present, which leaves the new cookie's
        // defaults in place for absent ones.
        String codeTemp = CookieAccess.get().getDomain(codeCookie);
        if(null != codeTemp) CookieAccess.get().setDomain(taintedCookie, setTainted(codeTemp) );

        codeTemp = CookieAccess.get().getPath(codeCookie);
        if(null != codeTemp) CookieAccess.get().setPath(taintedCookie, setTainted(codeTemp) );

        codeTemp = CookieAccess.get().getComment(codeCookie);
        if(null != codeTemp) CookieAccess.get().setComment(taintedCookie, setTainted(codeTemp) );

        return taintedCookie;
    }
}
