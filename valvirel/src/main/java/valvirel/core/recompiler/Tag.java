/*
 * Mutable per-object record: a volatile reference and value, an access kind, and a next-Tag link.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import valvirel.core.utils.TagAccess;

@Inaccessible
final public class Tag {
    public volatile Object reference;
    public volatile long value;
    public TagAccess accessType;
    public Tag nextTag;
}
