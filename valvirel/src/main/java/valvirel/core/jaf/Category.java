/*
 * Enumerates the rule categories: file, network, XSS, path, header and deserialization.
 */
package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

@Inaccessible
@KeepClass
public enum Category
{
    FILE,
    NETWORK,
    XSS,
    PATH,
    HEADER,
    DESERIAL,
}
